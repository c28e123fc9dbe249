/*
 * Stand-in for Polyline of the Google Play services maps library. Its host (Google Play services on
 * a device) and the map renderer do not exist here: a line keeps its options and leaves its map's
 * line list on remove(). Own code from the app's calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> mOwner;
    private final PolylineOptions mOptions;

    /** Made by GoogleMap.addPolyline; owner is the map's line list. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        mOptions = options;
        mOwner = owner;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mOptions.getPoints());
    }

    public float getWidth() {
        return mOptions.getWidth();
    }

    public int getColor() {
        return mOptions.getColor();
    }

    public void remove() {
        mOwner.remove(this);
    }
}
