/*
 * Shows a Google map with a fixed pin in the center, turns camera moves into reverse-geocoded
 * addresses posted on the EventBus, and draws pickup, destination and taxi markers with a route
 * between them. The map is set up asynchronously in onActivityCreated, and mMap stays null until
 * that callback runs; markers are then rebuilt from the arguments or from saved state. Other
 * screens drive the map through EventBus events, which arrive only between onResume, which
 * registers, and onPause, which unregisters. While resumed, a MapChangeChecker re-posts itself on
 * the main thread to lift and drop the pin as the camera moves. Geocoder lookups block, so they
 * run through BackgroundExecutor off the main thread, and their results are posted back.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Property;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetDirection;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.AddPolyLineEvent;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;
import com.peldafen.passenger.events.SetMyLocationEvent;
import com.peldafen.passenger.views.InterceptingRelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MapFragment extends BaseFragment implements GoogleMap.OnCameraChangeListener, LocationSource.OnLocationChangedListener, LocationListener {

    /**
     * The shadow is scaled to SHADOW_SCALE at full alpha while the pin rests, and drawn at full
     * size with SHADOW_ALPHA while the pin is lifted.
     */
    private static final float SHADOW_SCALE = 0.45f;
    private static final float SHADOW_ALPHA = 0.45f;
    /**
     * Request code that onRequestPermissionsResult matches before it reruns the location lookup.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 11;
    /**
     * Whether the pin is lifted; animateMarkerUp and animateMarkerDown check and flip it first, so
     * repeated calls for the same state do nothing, and it is volatile because those methods may
     * be entered off the main thread.
     */
    volatile boolean currentlyUp = false;
    private GoogleMap mMap;
    private ImageView mImgMarker;
    private ImageView mImgMarkerShadow;
    private ViewGroup mRootView;
    /**
     * True unless the arguments set "functionalMap" to false; it enables map padding, the center
     * pin, route drawing and the current-location lookup.
     */
    private boolean mFunctionalMap;
    private DisplayMetrics metrics;
    /**
     * Set when the camera is moved to a searched point, so that the next onCameraChange skips the
     * address lookup; onCameraChange clears it again.
     */
    private Boolean mDidJustSearch = false;
    /**
     * Set by setCurrentLocation to itself, so that timers and the permission callback can rerun
     * the lookup.
     */
    private Runnable retry;
    private MapView mMapView;
    /**
     * Last zoom seen by onCameraChange; a camera change that differs from it only records the new
     * zoom.
     */
    private float mZoomLevel = 15f;
    private Handler mHandler;
    private Runnable mCamerachangeRunnable;
    private List<Polyline> mPolyLineList;
    private String[] mPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private int mEtaUpdate;
    private boolean mDontDrawTaxis;
    /**
     * Taxi markers by key, removed all at once by the removetaxis case of EventMapTaxiSettings.
     */
    private HashMap<String, Marker> mTaxis;
    /**
     * Non-null only while resumed; onPause sets it to null, and the checker then stops
     * rescheduling itself.
     */
    private MapChangeChecker mMapChangeChecker;
    private Marker mPickupMarker;
    private Marker mDestinationMarker;
    /**
     * Blocks a second direction request while one is pending; cleared by AddPolyLineEvent and
     * removeRoute.
     */
    private boolean isGettingDirections;
    private Marker mTaxiMarker;
    private Geocoder mGeocoder;
    private boolean mIsLooping;
    private Runnable mTaxiRunnable;
    /**
     * Last point geocoded or centered on, written by both getAddress overloads and by the camera
     * handlers.
     */
    private LatLng currentLatLng;

    public static MapFragment getInstance() {
        return new MapFragment();
    }

    /**
     * Interpolates linearly between a and b for the marker animation, with null when either end is
     * missing. Example: a.lng 170, b.lng -170 gives delta -340, which becomes +20, so fraction 0.5
     * gives 180 rather than 0; values past 180 are wrapped back into range by LatLng.
     */
    private LatLng interpolate(float fraction, LatLng a, LatLng b) {
        if (a == null || b == null)
            return null;

        double lat = (b.latitude - a.latitude) * fraction + a.latitude;
        double lngDelta = b.longitude - a.longitude;

        // Take the shortest path across the 180th meridian.
        if (Math.abs(lngDelta) > 180) {
            lngDelta -= Math.signum(lngDelta) * 360;
        }
        double lng = lngDelta * fraction + a.longitude;

        return new LatLng(lat, lng);
    }

    private void hideTaxisOnMap() {
        setTaxisOnMap(false);
    }

    /**
     * Starts a one-shot fused location request once the activity's Google API client is connected,
     * and otherwise asks the client to connect and tries again one second later, with no limit on
     * attempts. onLocationChanged receives the fix and removes the request.
     */
    private void setCurrentLocation() {
        retry = this::setCurrentLocation;
        if (getActivity() != null && !getActivity().isFinishing() && ((MainActivity) getActivity()).getGoogleApiClient() != null
                && ((MainActivity) getActivity()).getGoogleApiClient().isConnected()) {

            // The permission request is made only when both fine and coarse location are denied;
            // the grant rerun comes from onRequestPermissionsResult through retry, and below
            // Android M this path returns without any retry.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    requestPermissions(mPermissions, REQUEST_LOCATION_PERMISSION);
                return;
            }

            // The map's own my-location layer is switched off because the fix is handled by this
            // fragment.
            if (mMap != null)
                mMap.setMyLocationEnabled(false);
            // Default LocationRequest with this fragment as listener; a null looper delivers the
            // callbacks on the calling thread's looper.
            LocationServices.FusedLocationApi.requestLocationUpdates(((MainActivity) getActivity()).getGoogleApiClient(), new LocationRequest(), this, null);
        } else {
            // A fragment restored with its activity runs before the activity has built its client.
            if (!Utils.isNull(getActivity()) && ((MainActivity) getActivity()).getGoogleApiClient() != null) {
                ((MainActivity) getActivity()).getGoogleApiClient().connect();
            }
            // Runs again after 1000 ms even when the connect call above was skipped because there
            // is no client yet.
            BackgroundExecutor.executeOnMainThread(retry, 1000);
        }

    }

    /**
     * Adds marker.
     *
     * @param latLng suggested latitude & longitude
     */
    public void addMarker(LatLng latLng, boolean mIsPickup) {
        // Each kind of marker is created only once: a call for a kind that already has a marker
        // leaves it where it is. mMap must be ready, since it is used without a check.
        MarkerOptions mMarkerOptions = new MarkerOptions();
        mMarkerOptions.draggable(false).position(latLng);

        if (mIsPickup && mPickupMarker == null) {
            mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_pickup));
            mPickupMarker = mMap.addMarker(mMarkerOptions);
        } else if (!mIsPickup && mDestinationMarker == null) {
            mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_destination));
            mDestinationMarker = mMap.addMarker(mMarkerOptions);
        }

        // Once any fixed marker exists, the center pin and its shadow are hidden and the
        // my-location button is disabled; with both markers present the camera is fitted to them.
        if (mPickupMarker != null || mDestinationMarker != null) {
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);

            if (mFunctionalMap) {
                addRoute();
            }

            if (mPickupMarker != null && mDestinationMarker != null) {
                fitZoomMap();
            }
        }
    }

    /**
     * Creates the taxi marker on the first call and, on later calls, slides the existing marker to
     * the new point over one second. While mMap is null no marker is created and animateMarker
     * gets a null marker and does nothing.
     */
    public void addMarkerTaxi(LatLng latLng) {
        MarkerOptions mMarkerOptions = new MarkerOptions();
        mMarkerOptions.draggable(false).position(latLng);

        if (mTaxiMarker == null && mMap != null) {
            mMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi));
            mTaxiMarker = mMap.addMarker(mMarkerOptions);
        } else {
            animateMarker(mTaxiMarker, latLng);
        }

        // The camera is refitted only when a pickup or destination marker shares the map with the
        // taxi.
        if (mTaxiMarker != null && (mPickupMarker != null || mDestinationMarker != null)) {
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);
            fitZoomMap();
        }
    }

    /************************************************
     * PolyLine
     ***********************************************/
    public void addRoute() {
        if (mPolyLineList != null && mPolyLineList.size() > 0) {
            for (Polyline mLine : mPolyLineList) {
                mMap.addPolyline(new PolylineOptions()
                        .add(mLine.getPoints().get(0), mLine.getPoints().get(1))
                        .width(getActivity().getResources().getInteger(R.integer.route_line_width))
                        .color(ContextCompat.getColor(getActivity(), R.color.route_color))
                        .geodesic(true));
            }
        } else if (mPickupMarker != null && mDestinationMarker != null && !isGettingDirections) {
            // Set before the request starts, so that calls made while it is running do not start
            // another.
            isGettingDirections = true;

            // Request the route between pickup and destination
            GetDirection mGetDirection = new GetDirection(getActivity(), mPickupMarker.getPosition(), mDestinationMarker.getPosition());
            mGetDirection.execute();
        }
    }

    /**
     * Forward-geocodes a place name to at most one address and, on success, stores its coordinates
     * in currentLatLng. Returns null when nothing is found or the lookup throws. The geocoder call
     * blocks, so callers run it on a background thread.
     */
    public Address getAddress(String name) {

        try {
            List<Address> addresses = mGeocoder.getFromLocationName(name, 1);

            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                currentLatLng = new LatLng(address.getLatitude(), address.getLongitude());

                return address;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        return null;
    }

    /**
     * Converts the bottom-left screen pixel (0, height) to the south-west corner and the top-right
     * pixel (width, 0) to the north-east corner. It uses the full display metrics, not the size of
     * the map view, and returns null until both the map and the metrics exist.
     */
    public LatLngBounds getBounds() {
        if (mMap != null && metrics != null) {
            LatLng mSouthWest = mMap.getProjection().fromScreenLocation(new Point(0, metrics.heightPixels));
            LatLng mNorthEast = mMap.getProjection().fromScreenLocation(new Point(metrics.widthPixels, 0));

            return new LatLngBounds(mSouthWest, mNorthEast);
        }

        return null;
    }

    public Object getMap() {
        return mMap;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {

            // Display metrics are read once and then reused by getBounds and fitZoomMap.
            if (metrics == null) {
                metrics = new DisplayMetrics();
                getActivity().getWindowManager()
                            .getDefaultDisplay()
                            .getMetrics(metrics);
            }

            // The callback parameter shadows the field, so the field is set through this.mMap.
            mMapView.getMapAsync(mMap -> {
                if (mMap != null && getActivity() != null) {
                    this.mMap = mMap;
                    TypedValue mType = new TypedValue();
                    getResources().getValue(R.dimen.max_zoom_level, mType, true);

                    // The maximum zoom comes from a dimen resource read as a float through
                    // TypedValue; the minimum zoom is fixed at 5.
                    this.mMap.setMaxZoomPreference(mType.getFloat());
                    this.mMap.setMinZoomPreference(5f);

                    this.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    if (mFunctionalMap) {
                        float mButtonSize = getResources().getDimension(R.dimen.min_height_button);
                        float mMapPadding = getResources().getDimension(R.dimen.default_margin);
                        float mMarginBot = getResources().getDimension(R.dimen.medium_margin);
                        // Reserves a button height plus a margin at the top and at the bottom, so
                        // fitted bounds and the map center stay within the space between them.
                        this.mMap.setPadding(0, (int) (mMapPadding + mButtonSize), 0, (int) (mMarginBot + mButtonSize));
                    }

                    this.mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                    this.mMap.getUiSettings().setMapToolbarEnabled(false);
                    this.mMap.getUiSettings().setTiltGesturesEnabled(false);
                    this.mMap.getUiSettings().setRotateGesturesEnabled(false);
                    this.mMap.getUiSettings().setMyLocationButtonEnabled(false);

                    this.mMap.setOnCameraChangeListener(this);

                    // Any tap on the map posts SearchClearFocusEvent.
                    this.mMap.setOnMapClickListener(latLng -> EventBus.getDefault().post(new SearchClearFocusEvent()));

                    // Returning true consumes marker taps, so the map opens no info window and
                    // does not move the camera.
                    this.mMap.setOnMarkerClickListener(marker -> true);
                }

                // Markers created on an earlier map are nulled and added again, because addMarker
                // only creates a marker whose field is null.
                if (mPickupMarker != null) {
                    LatLng mNewLatLng = mPickupMarker.getPosition();
                    mPickupMarker = null;
                    addMarker(mNewLatLng, true);
                }

                if (mDestinationMarker != null) {
                    LatLng mNewLatLng = mDestinationMarker.getPosition();
                    mDestinationMarker = null;
                    addMarker(mNewLatLng, false);
                }

                if (getArguments() != null && getArguments().getSerializable(getString(R.string.bundle_marker_list)) != null) {
                    // The argument list must hold at least two entries: index 0 is the pickup and
                    // index 1 is the destination.
                    ArrayList<LatLng> mMarkers = (ArrayList<LatLng>) getArguments().getSerializable(getString(R.string.bundle_marker_list));

                    addMarker(mMarkers.get(0), true);
                    addMarker(mMarkers.get(1), false);
                }

                if (savedInstanceState != null && getActivity() != null) {
                    // Entries are in the order written by onSaveInstanceState (pickup,
                    // destination, taxi), and null entries are skipped. A kind already added from
                    // the arguments is not duplicated, because addMarker creates only missing
                    // markers.
                    ArrayList<LatLng> mMarkers = (ArrayList<LatLng>) savedInstanceState.getSerializable(getString(R.string.bundle_marker_list));
                    if (mMarkers.get(0) != null) {
                        addMarker(mMarkers.get(0), true);
                    }

                    if (mMarkers.get(1) != null) {
                        addMarker(mMarkers.get(1), false);
                    }

                    if (mMarkers.get(2) != null) {
                        addMarkerTaxi(new LatLng(mMarkers.get(2).latitude, mMarkers.get(2).longitude));
                    }
                }

                // Redraws any cached route, or requests directions now that both markers may
                // exist.
                addRoute();
            });

            ((InterceptingRelativeLayout) mRootView).setDraggingListener(isDragging -> {
                if (isDragging) {
                    animateMarkerUp();
                } else if (!isDragging) {
                    animateMarkerDown();
                }
            });
        }
    }

    /**
     * Animates the marker's "position" property, reached through Property.of by reflection, from
     * its current point to toPosition over 1000 ms using interpolate. A null marker or target
     * starts nothing.
     */
    private void animateMarker(final Marker marker, final LatLng toPosition) {
        final TypeEvaluator<LatLng> latLngTypeEvaluator = (fraction, startValue, endValue) -> interpolate(fraction, startValue, endValue);

        if (latLngTypeEvaluator != null && marker != null && toPosition != null) {
            ObjectAnimator mObjectAnimator = ObjectAnimator.ofObject(marker, Property.of(Marker.class, LatLng.class, "position"), latLngTypeEvaluator, toPosition);
            mObjectAnimator.setDuration(1000);
            mObjectAnimator.start();
        }
    }

    private void animateMarkerDown() {
        // Only animate if the marker is currently up.
        if (!currentlyUp) {
            return;
        }
        // The flag is flipped before the animation runs, so a second call made before the posted
        // animation starts returns early.
        currentlyUp = false;
        if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            // Over 150 ms the pin returns to its rest offset and the shadow shrinks to 0.45 at
            // full alpha, the same state that onCreateView sets up.
            mImgMarker.animate().translationY(0f).setDuration(150).start();
            mImgMarkerShadow.animate().scaleX(SHADOW_SCALE).scaleY(SHADOW_SCALE).alpha(1.0f).setDuration(150).start();
        } else {
            // View animations must start on the main thread, so a call from another thread posts
            // the same steps there.
            BackgroundExecutor.executeOnMainThread(() -> {
                mImgMarker.animate().translationY(0f).setDuration(150).start();
                mImgMarkerShadow.animate().scaleX(SHADOW_SCALE).scaleY(SHADOW_SCALE).alpha(1.0f).setDuration(150).start();
            });
        }

    }

    private void animateMarkerUp() {
        // Only animate if the marker is currently down.
        if (currentlyUp) {
            return;
        }
        currentlyUp = true;
        if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            // Lifts the pin by the medium_padding dimension while its shadow grows to full size
            // and fades to 0.45 alpha, over 150 ms.
            mImgMarker.animate().translationY(-getResources().getDimension(R.dimen.medium_padding)).setDuration(150).start();
            mImgMarkerShadow.animate().scaleX(1).scaleY(1).alpha(SHADOW_ALPHA).setDuration(150).start();
        } else {
            // As in animateMarkerDown, a call from off the main thread is posted to the main
            // thread.
            BackgroundExecutor.executeOnMainThread(() -> {
                mImgMarker.animate().translationY(-getResources().getDimension(R.dimen.medium_padding)).setDuration(150).start();
                mImgMarkerShadow.animate().scaleX(1).scaleY(1).alpha(SHADOW_ALPHA).setDuration(150).start();
            });
        }
    }

    /**
     * ZOOM
     ***********************************************/
    private void fitZoomMap() {
        // Fits the camera to every placed marker plus one extra point. At least one marker must
        // exist, because LatLngBounds.Builder.build throws when no points were included; both
        // callers have a marker in place before they call.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        // Corner points of the rectangle to fit
        LatLng mStartPoint = null;
        LatLng mEndPoint = null;

        // Fill the points with the marker positions
        if (mPickupMarker != null) {
            // A taxi takes the place of the missing endpoint: with pickup and taxi the taxi is the
            // end point, and with taxi and destination the taxi is the start point.
            mStartPoint = mPickupMarker.getPosition();
        } else if (mTaxiMarker != null && mDestinationMarker != null) {
            mStartPoint = mTaxiMarker.getPosition();
        }

        if (mDestinationMarker != null) {
            mEndPoint = mDestinationMarker.getPosition();
        } else if (mTaxiMarker != null && mPickupMarker != null) {
            mEndPoint = mTaxiMarker.getPosition();
        }

        // Add a point mirrored below the lower marker to leave room at the bottom
        LatLng mFourthPoint = null;

        // The extra point lies as far below the lower marker as the two markers are apart.
        // Example: latitudes 10 and 12 give 10 - 2 = 8, so the bounds reach to 8 and the markers
        // sit in the upper part of the view. It takes the larger of the two longitudes.
        if (mEndPoint != null && mStartPoint != null) {
            double latitude;
            if (mStartPoint.latitude < mEndPoint.latitude) {
                latitude = mStartPoint.latitude - (mEndPoint.latitude - mStartPoint.latitude);
            } else {
                latitude = mEndPoint.latitude - (mStartPoint.latitude - mEndPoint.latitude);
            }


            double longitude = mStartPoint.longitude;
            if (mStartPoint.longitude < mEndPoint.longitude) {
                longitude = mEndPoint.longitude;
            }

            mFourthPoint = new LatLng(latitude, longitude);
        }

        if (mPickupMarker != null) {
            bounds.include(mPickupMarker.getPosition());
        }

        if (mDestinationMarker != null) {
            bounds.include(mDestinationMarker.getPosition());
        }

        if (mTaxiMarker != null) {
            bounds.include(mTaxiMarker.getPosition());
        }

        if (mFourthPoint != null) {
            bounds.include(mFourthPoint);
        }

        LatLngBounds mAllBounds = bounds.build();

        // Fit the bounds into a screen area that depends on the map mode
        if (mFunctionalMap) {
            double width = metrics.widthPixels;
            double height = metrics.heightPixels;
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(mAllBounds, (int) (width * 0.8D), (int) (height * 0.85D), 0);
            mMap.animateCamera(cameraUpdate);
        } else {
            double width = metrics.widthPixels;
            double height = metrics.heightPixels;
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(mAllBounds, (int) (width * 0.8D), (int) (height * 0.3D), 0);
            mMap.animateCamera(cameraUpdate);
        }

    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // A camera change whose zoom differs from the stored zoom only records it, so zooming
        // never triggers a lookup and leaves mDidJustSearch unchanged.
        if (mZoomLevel != position.zoom) {
            mZoomLevel = position.zoom;
            return;
        }

        // The lookup runs only when the pin is visible and the move did not come from a search.
        if (!mDidJustSearch && mImgMarker.getVisibility() == View.VISIBLE) {
            if (mHandler == null) {
                // Created lazily on the calling thread's looper; the callbacks run on the main
                // thread.
                mHandler = new Handler();
            }

            Point point = new Point();
            // The point under the pin is the center of the root view.
            point.set(mRootView.getWidth() / 2, mRootView.getHeight() / 2);
            currentLatLng = mMap.getProjection().fromScreenLocation(point);

            // Each camera change cancels the lookup still waiting from the last one, so only a
            // change followed by 250 ms with no further change is geocoded.
            mHandler.removeCallbacks(mCamerachangeRunnable);

            mCamerachangeRunnable = () -> {
                    // No lookup while a finger is still dragging; the next camera change schedules
                    // another.
                    if (mRootView != null && !((InterceptingRelativeLayout) mRootView).isDragging) {

                        BackgroundExecutor.executeOnBackground(() -> {
                            Address mAddress = getAddress(currentLatLng);

                            if (mAddress != null) {
                                // The exact point under the pin replaces the geocoder's
                                // coordinates, so the order uses the spot the user chose.
                                mAddress.setLatitude(currentLatLng.latitude);
                                mAddress.setLongitude(currentLatLng.longitude);
                                EventBus.getDefault().post(new OrderAddressEvent(mAddress));
                            } else {
                                BackgroundExecutor.executeOnMainThread(() -> {
                                        // The screen may have been left during the lookup.
                                        if (getActivity() != null) {
                                            showMessage(getString("no_address_found"));
                                        }
                                });
                            }
                        });

                    }
                };


            mHandler.postDelayed(mCamerachangeRunnable, 250);
        }

        // Cleared on every change that gets this far, so a search suppresses only the first change
        // after it.
        mDidJustSearch = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The geocoder uses only the language of the default locale.
        mGeocoder = new Geocoder(getActivity(), new Locale(Locale.getDefault().getLanguage()));

        mEtaUpdate = 0;
        mPolyLineList = new ArrayList<>();
        // A missing "functionalMap" argument counts as true.
        if (getArguments() == null || getArguments().getBoolean("functionalMap")) {
            mFunctionalMap = true;
        } else {
            mFunctionalMap = getArguments().getBoolean("functionalMap");
            Log.d("map", "arguments: functionalmap " + mFunctionalMap);
        }

        if (mFunctionalMap) {
            // Only a functional map starts the location lookup, and it does so before any view
            // exists.
            setCurrentLocation();
        }

        mTaxis = new HashMap<String, Marker>();
        mDontDrawTaxis = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.mapfragment_layout, container, false);

        mMapView = (MapView) mRootView.findViewById(R.id.map_container);
        // MapView needs the fragment lifecycle forwarded to it; the other lifecycle methods here
        // pass on resume, pause, low memory and destroy.
        mMapView.onCreate(savedInstanceState);

        mImgMarker = (ImageView) mRootView.findViewById(R.id.location_marker);

        if (mFunctionalMap) {
            // The pin shows the pickup drawable only when the parent is MainFragment; otherwise it
            // keeps the layout's image.
            if (getParentFragment() instanceof MainFragment) {
                mImgMarker.setImageResource(R.drawable.marker_pickup);
            }
        }

        mImgMarkerShadow = (ImageView) mRootView.findViewById(R.id.location_marker_shadow);
        // The shadow starts in the resting state that animateMarkerDown restores.
        mImgMarkerShadow.setScaleX(SHADOW_SCALE);
        mImgMarkerShadow.setScaleY(SHADOW_SCALE);
        mImgMarkerShadow.setAlpha(1.0f);

        if (!mFunctionalMap) {
            // GONE, not INVISIBLE, keeps the pin out of the layout; onCameraChange and
            // MapChangeChecker act only while it is VISIBLE.
            mImgMarker.setVisibility(View.GONE);
            mImgMarkerShadow.setVisibility(View.GONE);
        }

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mRootView = null;
        mImgMarker = null;

        if (mTaxiRunnable != null) {
            // Cancels a pending taxi runnable on the executor.
            BackgroundExecutor.cancel(mTaxiRunnable);
        }

        // Clean up the google map
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Moves the camera to the event's LatLng, or geocodes its location text on a background thread
     * first. MAIN_ORDERED queues delivery on the main thread even when the event is posted from
     * there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(final MapCameraEvent mMapCameraEvent) {
        LatLng mNewLatLng = null;

        TypedValue mTypedValue = new TypedValue();
        // The zoom is read once here and captured by the background lambda.
        getResources().getValue(R.dimen.zoom_level, mTypedValue, true);

        if (mMapCameraEvent.mLatLng != null) {
            mNewLatLng = mMapCameraEvent.mLatLng;
        } else {
            BackgroundExecutor.executeOnBackground(() -> {
                Address mAddress = getAddress(mMapCameraEvent.mLocation);

                if (mAddress != null) {
                    final LatLng mLatLng = new LatLng(mAddress.getLatitude(), mAddress.getLongitude());
                    // Set before the camera moves, so the camera change from this move skips the
                    // reverse lookup.
                    mDidJustSearch = true;
                    BackgroundExecutor.executeOnMainThread(() -> {
                            // The screen may have been left during the lookup.
                            if (getActivity() == null) {
                                return;
                            }
                            CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngZoom(mLatLng, mTypedValue
                                    .getFloat());
                            animateMarkerUp();
                            mMap.animateCamera(mCameraUpdate, getResources().getInteger(R.integer.camera_anim_time), new
                                    GoogleMap.CancelableCallback() {

                                        @Override
                                        public void onFinish() {
                                            animateMarkerDown();
                                        }

                                        @Override
                                        public void onCancel() {
                                            animateMarkerDown();
                                        }
                                    });
                    });
                    // Posted from the background thread straight after the camera move is queued,
                    // so subscribers may receive the address before the camera has moved.
                    EventBus.getDefault().post(new OrderAddressEvent(mAddress));
                }
            });
        }

        if (mNewLatLng != null) {
            // The pin is lifted for the camera animation and dropped on either finish or cancel,
            // so it never stays lifted.
            mDidJustSearch = true;
            currentLatLng = mNewLatLng;
            CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngZoom(mNewLatLng, mTypedValue.getFloat());
            animateMarkerUp();
            mMap.animateCamera(mCameraUpdate, getResources().getInteger(R.integer.camera_anim_time), new GoogleMap
                    .CancelableCallback() {

                @Override
                public void onFinish() {
                    animateMarkerDown();
                }

                @Override
                public void onCancel() {
                    animateMarkerDown();
                }
            });
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Handles the fix requested by setCurrentLocation: it announces the point with
        // BoundsEvent, animates the camera to it in 500 ms, and posts the reverse-geocoded address
        // once it is found.
        if (getActivity() != null && !getActivity().isFinishing()) {

            if (location != null && mMap != null) {

                EventBus.getDefault().post(new BoundsEvent(new LatLng(location.getLatitude(), location.getLongitude())));

                TypedValue mTypedValue = new TypedValue();
                getResources().getValue(R.dimen.zoom_level, mTypedValue, true);
                CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location
                        .getLongitude()), mTypedValue.getFloat());

                mMap.animateCamera(mCameraUpdate, 500, null);

                // The geocoder blocks, so it runs off the main thread, and only a found address is posted.
                BackgroundExecutor.executeOnBackground(() -> {
                    Address mAddress = getAddress(new LatLng(location.getLatitude(), location.getLongitude()));
                    if (mAddress != null) {
                        EventBus.getDefault().post(new OrderAddressEvent(mAddress));
                    }
                });

                // Removing updates after the first usable fix makes each setCurrentLocation call a
                // one-shot lookup.
                LocationServices.FusedLocationApi.removeLocationUpdates(((MainActivity) getActivity()).getGoogleApiClient(), this);

                // An existing point, such as one from a search, is not overwritten by the fix.
                if (currentLatLng == null) {
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                }

            } else {
                if (mMap == null) {
                    // With no map yet, setCurrentLocation runs again after 250 ms and requests a
                    // new fix; location updates stay registered on this path.
                    BackgroundExecutor.executeOnMainThread(retry, 250);
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister from the eventbus
        if (EventBus.getDefault().isRegistered(this)) {
            // Events after this point are not received until onResume registers again.
            EventBus.getDefault().unregister(this);
        }

        if (mMapView != null) {
            mMapView.onPause();
        }
        if (mHandler != null) {
            // Drops a pending reverse lookup so that none starts while paused.
            mHandler.removeCallbacks(mCamerachangeRunnable);
        }

        // Removes drawn route lines and clears the pending-request flag.
        removeRoute();

        // The running MapChangeChecker sees null on its next run and stops scheduling itself.
        mMapChangeChecker = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                BackgroundExecutor.cancel(retry);
                BackgroundExecutor.executeOnMainThread(retry);
            } else {
                // A denial stores false in the location preference.
                Application.setPrefBoolean(R.string.shared_pref_location, false);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && !getActivity().isFinishing()) {
            mMapChangeChecker = new MapChangeChecker();
            // Starts the camera-watching loop after 10 ms; it then repeats on its own interval.
            BackgroundExecutor.executeOnMainThread(mMapChangeChecker, 10);
        }

        if (!EventBus.getDefault().isRegistered(this)) {
            // Registering delivers any sticky EventMapTaxiSettings at once.
            EventBus.getDefault().register(this);
        }

        if (mMapView != null) {
            mMapView.onResume();

            // After 125 ms, a pickup-only state jumps the camera to the pickup at the standard
            // zoom, with no animation.
            BackgroundExecutor.executeOnMainThread(() -> {
                if (mPickupMarker != null && mDestinationMarker == null) {
                    TypedValue mTypedValue = new TypedValue();
                    getResources().getValue(R.dimen.zoom_level, mTypedValue, true);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPickupMarker.getPosition(), mTypedValue.getFloat()));
                }
            }, 125);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always three entries in the order pickup, destination, taxi, with null for a missing
        // marker, which is the layout onActivityCreated reads back.
        ArrayList<LatLng> markers = new ArrayList<>();
        for (Marker marker : new Marker[]{mPickupMarker, mDestinationMarker, mTaxiMarker}) {
            markers.add(marker == null ? null : marker.getPosition());
        }
        outState.putSerializable(getString(R.string.bundle_marker_list), markers);
    }

    /**
     * Remove marker.
     */
    public void removeMarker(boolean mPickupLocation) {
        // In a functional map the camera first moves to the removed marker, so the center pin
        // reappears on that spot. Both markers have to be present again before the route is
        // redrawn.
        if (getActivity() != null && !getActivity().isFinishing()) {

            if (mPickupLocation) {
                if (mFunctionalMap && mPickupMarker != null) {
                    TypedValue mTypedValue = new TypedValue();
                    getResources().getValue(R.dimen.zoom_level, mTypedValue, true);
                    CameraUpdate mCameraUpdate = CameraUpdateFactory.newLatLngZoom(mPickupMarker.getPosition(), mTypedValue
                            .getFloat());
                    mMap.animateCamera(mCameraUpdate, 250, null);
                }

                if (mPickupMarker != null) {
                    mPickupMarker.remove();
                }
                mPickupMarker = null;
            } else {
                if (mFunctionalMap && mDestinationMarker != null) {
                    TypedValue mTypedValue = new TypedValue();
                    getResources().getValue(R.dimen.zoom_level, mTypedValue, true);
                    CameraUpdate mCameraUpdate = CameraUpdateFactory
                            .newLatLngZoom(mDestinationMarker.getPosition(), mTypedValue.getFloat());
                    mMap.animateCamera(mCameraUpdate, 250, null);
                }

                if (mDestinationMarker != null) {
                    mDestinationMarker.remove();
                }
                mDestinationMarker = null;
            }

            // The pin and the my-location button come back when either marker is missing, but only
            // in a functional map.
            if ((mDestinationMarker == null || mPickupMarker == null) && mImgMarker.getVisibility() != View.VISIBLE && mFunctionalMap) {
                mImgMarker.setVisibility(View.VISIBLE);
                mImgMarkerShadow.setVisibility(View.VISIBLE);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
            }

            removeRoute();
        }
    }

    public void removeMarkerTaxi() {
        // Removes the taxi marker from the map and clears the field, so the next addMarkerTaxi
        // creates a new one.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mTaxiMarker != null) {
                mTaxiMarker.remove();
                mTaxiMarker = null;
            }
        }
    }

    public void removeRoute() {
        if (mPolyLineList != null) {
            // Walks from the end, so removing by index does not shift the entries still to be
            // visited.
            for (int mLoop = mPolyLineList.size() - 1; mLoop >= 0; mLoop--) {
                mPolyLineList.get(mLoop).remove();
                mPolyLineList.remove(mLoop);
            }
            // Lets the next addRoute start a new direction request.
            isGettingDirections = false;
        }
    }

    public void setTaxisOnMap(boolean mShow) {

    }

    public Address getAddress(LatLng latLng) {
        // Reverse-geocodes the point to at most one address and records the point in currentLatLng
        // before the lookup. It returns null when nothing is found, the result is rejected, or the
        // lookup throws. It blocks and is called from background threads.
        currentLatLng = latLng;
        try {
            List<Address> addresses = mGeocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);

            if (addresses.size() > 0) {
                Address mAddress = addresses.get(0);

                // A result needs coordinates, and an address line at index 0 is enough for the
                // remaining check to pass.
                if (mAddress.hasLatitude() && mAddress.hasLongitude() && (mAddress.getLocality() != null && mAddress.getLocality().isEmpty() || mAddress.getSubLocality() != null && mAddress.getSubLocality().isEmpty() || mAddress.getAddressLine(0) != null)) {
                    return mAddress;
                } else {
                    // The lookup runs on a background thread, and a toast needs the main thread.
                    BackgroundExecutor.executeOnMainThread(() -> {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        return null;
    }

    @Subscribe
    public void onEvent(AddMarkerEvent mAddMarkerEvent) {
        addMarker(mAddMarkerEvent.latLng, mAddMarkerEvent.mIsPickupLocation);
    }

    @Subscribe
    public void onEvent(RemoveMarkerEvent mRemoveMarkerEvent) {
        removeMarker(mRemoveMarkerEvent.mPickupLocation);
    }

    @Subscribe
    public void onEvent(AddPolyLineEvent mAddPolyLineEvent) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // A response clears the pending flag, so a later addRoute can request again.
            isGettingDirections = false;
        }
        // The new list holds only the lines drawn on the current map; with no map, the lines are
        // skipped.
        mPolyLineList = new ArrayList<>();
        for (PolylineOptions mPoly : mAddPolyLineEvent.mLineList) {
            if (mMap != null) {
                Polyline mLine = mMap.addPolyline(mPoly);
                mPolyLineList.add(mLine);
            }
        }
    }

    @Subscribe
    public void onEvent(SetMarkerImgEvent mSetMarkerImgEvent) {
        // An image resource takes precedence; the visibility flag applies only when no resource is
        // given.
        if (mSetMarkerImgEvent.resId != null) {
            mImgMarker.setImageResource(mSetMarkerImgEvent.resId);
        } else if (mSetMarkerImgEvent.hideMarker) {
            mImgMarker.setVisibility(View.INVISIBLE);
            mImgMarkerShadow.setVisibility(View.INVISIBLE);
        } else if (!mSetMarkerImgEvent.hideMarker) {
            mImgMarker.setVisibility(View.VISIBLE);
            mImgMarkerShadow.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onEvent(SetMyLocationEvent mSetMyLocationEvent) {
        setCurrentLocation();
    }

    /**
     * Sticky, so settings posted before registration are applied when onResume registers; removing
     * the sticky event afterwards keeps it from being applied again at the next registration.
     */
    @Subscribe(sticky = true)
    public void onEvent(EventMapTaxiSettings mMapTaxiSettings) {

        if (mMapTaxiSettings.dontDraw()) {
            mDontDrawTaxis = true;

        } else if (mMapTaxiSettings.removetaxis()) {
            mDontDrawTaxis = true;
            mIsLooping = false;
            // Keys are copied into an array first, so markers can be removed from the map while
            // the map itself changes.
            String[] mKeys = new String[mTaxis.size()];
            mTaxis.keySet().toArray(mKeys);

            for (int mLoop = mTaxis.size() - 1; mLoop >= 0; mLoop--) {
                mTaxis.get(mKeys[mLoop]).remove();
                mTaxis.remove(mKeys[mLoop]);
            }
        } else if (mDontDrawTaxis || mIsLooping) {

            mDontDrawTaxis = false;
            setTaxisOnMap(true);
        } else {
            mDontDrawTaxis = false;
            mIsLooping = true;
            setTaxisOnMap(false);
        }

        EventBus.getDefault().removeStickyEvent(mMapTaxiSettings);
    }

    /**
     * Polls the camera on the main thread and lifts or drops the pin when movement starts or
     * stops. It also catches moves that the dragging listener does not see, such as animated
     * camera moves.
     */
    private class MapChangeChecker implements Runnable {
        /**
         * Delay between polls, in milliseconds.
         */
        protected long interval = 100;

        private boolean wasStatic;
        private CameraPosition oldPos;

        @Override
        public void run() {
            if (mMap != null && mImgMarker != null && mImgMarker.getVisibility() == View.VISIBLE) {
                CameraPosition newPos = null;
                try {
                    // Any exception from getCameraPosition leaves newPos null, and the poll then
                    // counts the camera as static.
                    newPos = mMap.getCameraPosition();
                } catch (Exception ex) {
                }

                boolean isStatic = true;

                // Moving means the zoom changed by more than 0.01, or either coordinate by more
                // than 0.0001 degrees, about 11 m of latitude. Example: latitude 10.00000 to
                // 10.00020 gives 0.0002, so the camera counts as moving. The first poll has no old
                // position and counts as static.
                if (newPos != null && oldPos != null && newPos.target != null && oldPos.target != null) {
                    // The map counts as moving when zoom changes by more than 0.01 or the target
                    // moves more than 0.0001 degrees on either axis, about 11 m of latitude.
                    float zoomDelta = Math.abs(newPos.zoom - oldPos.zoom);
                    double lngDelta = Math.abs(newPos.target.longitude - oldPos.target.longitude);
                    double latDelta = Math.abs(newPos.target.latitude - oldPos.target.latitude);

                    if (zoomDelta > 0.01f)
                        isStatic = false;
                    if (lngDelta > 0.0001)
                        isStatic = false;
                    if (latDelta > 0.0001)
                        isStatic = false;
                }

                // Animates only on a change between moving and static, not on every poll.
                if (wasStatic != isStatic) {
                    if (isStatic)
                        animateMarkerDown();
                    else
                        animateMarkerUp();
                }

                oldPos = newPos;
                wasStatic = isStatic;
            }

            // Schedules the current value of the field, so the loop keeps going even while the pin
            // is hidden and ends only after onPause sets the field to null.
            if (mMapChangeChecker != null)
                BackgroundExecutor.executeOnMainThread(mMapChangeChecker, interval);
        }
    }
}
