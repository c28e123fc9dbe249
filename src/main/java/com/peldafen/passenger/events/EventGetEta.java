/*
 * Immutable pair of latitude and longitude as doubles, so the receiver gets a position without a
 * map type.
 */
package com.peldafen.passenger.events;

/**
 * Asks for the ETA to a position.
 */
public class EventGetEta {
    private final double mLatitude;
    private final double mLongitude;

    public EventGetEta(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
