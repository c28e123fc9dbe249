/*
 * Stand-in for OnMapReadyCallback of the Google Play services maps library (its host, Google Play
 * services on a device, does not exist here). Own code from the app's calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
