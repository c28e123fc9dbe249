/*
 * Stand-in for LocationRequest of the Google Play services location library (its host, Google Play
 * services on a device, does not exist here). The app only makes default requests. Own code.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public LocationRequest() {
    }
}
