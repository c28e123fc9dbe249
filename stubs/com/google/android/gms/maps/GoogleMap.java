/*
 * Stand-in for GoogleMap of the Google Play services maps library. Its host (Google Play services on
 * a device) and the map renderer do not exist here. This map draws nothing but keeps what a map
 * keeps: the camera, zoom limits, padding, markers, lines, settings and the listeners the app sets.
 * moveCamera/animateCamera set the camera at once; the camera-change listener then runs on the main
 * thread (after the animation time for animateCamera, followed by the callback's onFinish). A new
 * camera move during an animation calls the old callback's onCancel. Own code from the app's calls.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private static final int DEFAULT_ANIMATION_MS = 300;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private float mMinZoom = 2f;
    private float mMaxZoom = 21f;
    private int mMapType = MAP_TYPE_NORMAL;
    private final int[] mPadding = new int[4];
    private boolean mMyLocationEnabled;
    private OnCameraChangeListener mCameraChangeListener;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private CancelableCallback mAnimationCallback;
    private Runnable mAnimationEnd;

    GoogleMap(View view) {
        mView = view;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        mCamera = resolve(update);
        mHandler.post(this::notifyCameraChange);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelAnimation();
        mCamera = resolve(update);
        mAnimationCallback = callback;
        mAnimationEnd = () -> {
            CancelableCallback finished = mAnimationCallback;
            mAnimationCallback = null;
            mAnimationEnd = null;
            notifyCameraChange();
            if (finished != null) {
                finished.onFinish();
            }
        };
        // The library throws IllegalArgumentException for a duration that is not positive; here
        // zero or less just ends the animation on the next main-thread message.
        mHandler.postDelayed(mAnimationEnd, Math.max(0, durationMs));
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.getWidth(), mView.getHeight(), density());
    }

    public void setMinZoomPreference(float zoom) {
        mMinZoom = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        mMaxZoom = zoom;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    /**
     * Padding is only kept here: unlike the library, it does not shift the camera centre or the
     * projection.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    /**
     * There is no permission check here; the library throws SecurityException when no location
     * permission is granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    /**
     * Stored only: with no touch handling, the map-click and marker-click listeners are never
     * called here, unlike taps on the library's map.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, mPolylines);
        mPolylines.add(line);
        return line;
    }

    // ---- For tests: what the map holds ----

    /** Markers on the map (removed ones are gone). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    /** Lines on the map (removed ones are gone). */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    // ---- internals ----

    void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        mAnimationEnd = null;
        mAnimationCallback = null;
    }

    private void cancelAnimation() {
        if (mAnimationEnd != null) {
            mHandler.removeCallbacks(mAnimationEnd);
            CancelableCallback cancelled = mAnimationCallback;
            mAnimationEnd = null;
            mAnimationCallback = null;
            if (cancelled != null) {
                cancelled.onCancel();
            }
        }
    }

    private void notifyCameraChange() {
        if (mCameraChangeListener != null) {
            mCameraChangeListener.onCameraChange(mCamera);
        }
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    private CameraPosition resolve(CameraUpdate update) {
        LatLng target = update.mTarget;
        double zoom = update.mZoom;
        if (update.mBounds != null) {
            LatLngBounds b = update.mBounds;
            target = b.getCenter();
            double world = Projection.worldSize(0f, density());
            double w = Math.max(1, update.mWidth - 2 * update.mPadding);
            double h = Math.max(1, update.mHeight - 2 * update.mPadding);
            double lngFraction = (b.northeast.longitude - b.southwest.longitude) / 360.0;
            double latFraction = (Projection.mercatorY(b.northeast.latitude)
                    - Projection.mercatorY(b.southwest.latitude)) / (2 * Math.PI);
            zoom = mMaxZoom;
            if (lngFraction > 0) zoom = Math.min(zoom, log2(w / (world * lngFraction)));
            if (latFraction > 0) zoom = Math.min(zoom, log2(h / (world * latFraction)));
        }
        float clamped = (float) Math.max(mMinZoom, Math.min(mMaxZoom, zoom));
        return new CameraPosition(target, clamped, 0f, 0f);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
