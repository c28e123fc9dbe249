/*
 * Stand-in for LocationServices of the Google Play services location library. Its host, Google Play
 * services on a device, does not exist here; FusedLocationApi hands on to Android's LocationManager.
 * Own code from the app's calls.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api<Void> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
