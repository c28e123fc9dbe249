/*
 * Stand-in for BitmapDescriptor of the Google Play services maps library. Nothing is drawn here (no
 * map renderer), so it only keeps the drawable resource id it was made from. Own code.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
