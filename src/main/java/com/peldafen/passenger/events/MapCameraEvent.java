/*
 * Each constructor fills one of the two public fields and leaves the other null, so the receiver
 * tells the two requests apart by which field is set.
 */
package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

/**
 * Moves the map camera to a position, or to a searched location text (geocoded by the map).
 */
public class MapCameraEvent {
    public LatLng mLatLng;
    public String mLocation;

    public MapCameraEvent(LatLng latLng) {
        mLatLng = latLng;
    }

    public MapCameraEvent(String location) {
        mLocation = location;
    }
}
