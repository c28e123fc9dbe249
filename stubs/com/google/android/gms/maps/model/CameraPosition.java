/*
 * Stand-in for CameraPosition of the Google Play services maps library. Its host (Google Play
 * services on a device) and the map renderer do not exist here; this is own code written from the
 * app's calls.
 */
package com.google.android.gms.maps.model;

/**
 * No equals or hashCode here, so positions compare by identity, unlike the library's.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
