/*
 * Stand-in for MapView of the Google Play services maps library. Its host (Google Play services on a
 * device) and the map renderer do not exist here: this is a plain FrameLayout (usable from XML) that
 * draws nothing, takes the lifecycle calls the app makes, and hands out one GoogleMap that keeps the
 * camera, markers, lines and listeners. Own code written from the app's calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private GoogleMap mMap;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * These lifecycle calls do nothing here, as nothing is drawn; the library forwards them to its
     * renderer.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    /** Pending camera callbacks of the map are dropped. */
    public void onDestroy() {
        if (mMap != null) {
            mMap.onDestroy();
        }
    }

    /** Delivers the map on the main thread, after the current message. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }
}
