/*
 * Stand-in for Marker of the Google Play services maps library. Its host (Google Play services on a
 * device) and the map renderer do not exist here: a marker only keeps its state and leaves its map's
 * marker list on remove(). Own code from the app's calls (getPosition/setPosition are public because
 * the app animates "position" through android.util.Property reflection).
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mOwner;
    private final BitmapDescriptor mIcon;
    private LatLng mPosition;

    /** Made by GoogleMap.addMarker; owner is the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        mOwner = owner;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    /** The icon it was added with (for tests). */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void remove() {
        mOwner.remove(this);
    }
}
