/*
 * Stand-in for CameraUpdate of the Google Play services maps library. Its host (Google Play services
 * on a device) and the map renderer do not exist here; an update is either a target with a zoom or
 * bounds to fit into a box of pixels, worked out against the map when applied. Own code.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /**
     * Unlike the library's opaque update, it holds plain values; null bounds marks a
     * target-and-zoom move.
     */
    final LatLng mTarget;
    final float mZoom;
    final LatLngBounds mBounds;
    final int mWidth;
    final int mHeight;
    final int mPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mWidth = width;
        mHeight = height;
        mPadding = padding;
    }
}
