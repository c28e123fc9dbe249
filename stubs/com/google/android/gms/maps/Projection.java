/*
 * Stand-in for Projection of the Google Play services maps library. Its host (Google Play services on
 * a device) and the map renderer do not exist here. It uses a plain Web Mercator view of the camera:
 * the centre of the map view is the camera target, 256 dp span the world at zoom 0, and other
 * screen points are offset from the centre at that scale (no tilt, bearing or padding). Own code.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final float mDensity;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mDensity = density;
    }

    /**
     * Only screen-to-map is offered; the library's toScreenLocation and getVisibleRegion are
     * absent.
     */
    public LatLng fromScreenLocation(Point point) {
        double worldPx = worldSize(mCamera.zoom, mDensity);
        double lng = mCamera.target.longitude + (point.x - mWidth / 2.0) / worldPx * 360.0;
        double y = mercatorY(mCamera.target.latitude) - (point.y - mHeight / 2.0) / worldPx * 2 * Math.PI;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(y))), lng);
    }

    /** Width of the whole world in px at the given zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * Math.pow(2, zoom) * density;
    }

    static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }
}
