/*
 * Carries a position and a marker flag, both public and set once in the constructor; a false flag
 * means the destination marker.
 */
package com.peldafen.passenger.events;

import com.google.android.gms.maps.model.LatLng;

/**
 * Puts the pickup or destination marker on the map.
 */
public class AddMarkerEvent {
    public LatLng latLng;
    public boolean mIsPickupLocation;

    public AddMarkerEvent(LatLng latLng, boolean isPickupLocation) {
        this.latLng = latLng;
        mIsPickupLocation = isPickupLocation;
    }
}
