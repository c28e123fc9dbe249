/*
 * Wraps a list of polyline options in a public field. The list is kept by reference, so the
 * receiver sees any later change the sender makes to it.
 */
package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * A route to draw: the map replaces its lines with these.
 */
public class AddPolyLineEvent {
    public List<PolylineOptions> mLineList;

    public AddPolyLineEvent(List<PolylineOptions> lineList) {
        mLineList = lineList;
    }
}
