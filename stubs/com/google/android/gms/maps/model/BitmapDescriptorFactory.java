/*
 * Stand-in for BitmapDescriptorFactory of the Google Play services maps library. Nothing is drawn
 * here (no map renderer); the descriptor keeps the resource id. Own code.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
