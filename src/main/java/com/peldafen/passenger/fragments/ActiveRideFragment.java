/*
 * Shows a ride in progress. On creation it fills two child containers with a map and a ride-data
 * fragment. It then polls the backend for the ride's live data and redraws the toolbar title, the
 * request overlay and the map markers from the status that comes back. The poller reschedules
 * itself after each reply, and it is cancelled on pause, on destroy, on CancelPollerEvent and for
 * canceled or completed rides; onResume starts it again. The order matters: onCreate reads the
 * ride, onCreateView binds the views, and onActivityCreated builds the poller, because setStatus
 * needs the ride and the views.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.Vehicle;
import com.peldafen.passenger.events.CancelPollerEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.RideDataEvent;
import com.peldafen.passenger.views.MenuToolbar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ActiveRideFragment extends BaseFragment {

    /**
     * Ride being shown, read from the arguments in onCreate. Each poll reply overwrites only its
     * status, and setStatus branches on that status.
     */
    private Ride mRide;
    private MapFragment mMapFragment;
    private RideDataFragment mDataFragment;
    /**
     * Driver and vehicle from the latest reply; both stay null until the first reply arrives. A
     * null vehicle keeps the "active" and "started" branches from changing the map.
     */
    private Driver mDriver;
    private Vehicle mVehicle;
    /**
     * Self-rescheduling poll task, null until onActivityCreated. onResume reuses this same
     * instance, so its counters carry over between pauses.
     */
    private Runnable mPoller;

    private ViewGroup mRootView;
    private ViewGroup mRequestOverlay;
    private TextView mRequestedText;
    private ImageView mRequestIconRing;

    /**
     * Set when the status is "failed" and never cleared in this class. The spin loop reads it
     * before queueing its next turn.
     */
    private boolean mStopAnimating;

    /**
     * Created on the first "requested" status only; the null check stops a second spin loop from
     * being queued on later polls.
     */
    private Runnable animationRunnable;
    private MenuToolbar mMenuToolbar;

    /**
     * Draws departure and destination markers where both coordinates are present, then the route.
     * While the map is null it retries every 500 ms with no limit; if the map is ready but there
     * is no ride, or the fragment has left its activity, nothing happens.
     */
    private void addMarkers() {
        // addMarkers re-enters itself from a delayed main-thread task, so this guard stops the
        // retries once the activity has gone.
        if (getActivity() == null || getActivity().isFinishing()) return;

        // If the map exists but mRide is null, neither branch runs and no retry is queued.
        if (mMapFragment.getMap() != null && mRide != null) {

            if (mRide.getDeparture() != null && mRide.getDeparture().getLatitude() != null && mRide.getDeparture().getLongitude() != null) {
                LatLng departure = new LatLng(mRide.getDeparture().getLatitude(), mRide.getDeparture().getLongitude());
                // The flag picks the marker: true for departure, false for destination, matching
                // the calls in setStatus.
                mMapFragment.addMarker(departure, true);
            }

            if (mRide.getDestination() != null && mRide.getDestination().getLatitude() != null && mRide.getDestination().getLongitude() != null) {
                LatLng destination = new LatLng(mRide.getDestination().getLatitude(), mRide.getDestination().getLongitude());
                mMapFragment.addMarker(destination, false);
            }

            // The route is requested even when neither marker could be placed.
            mMapFragment.addRoute();
        } else if (mMapFragment.getMap() == null) {
            // map not ready yet, try again shortly
            BackgroundExecutor.executeOnMainThread(() -> {
                addMarkers();
            }, 500);
        }
    }

    /**
     * Returns a fragment with no arguments. Callers must set arguments holding the ride under
     * bundle_ride before it is created, because onCreate reads getArguments() directly.
     */
    public static ActiveRideFragment getInstance() {
        return new ActiveRideFragment();
    }

    /**
     * Runs only from onActivityCreated. setStatus touches views, so it waits until getView()
     * exists.
     */
    private void setRideData() {
        if (getActivity() == null || getActivity().isFinishing()) return;

        if (mRide != null && getView() != null) {
            setStatus();
        }
    }

    /**
     * Two independent if-chains run on the same status. The first handles the request overlay, the
     * second the title and map. "requested" and "failed" match nothing in the second chain, so the
     * title set in the first chain stays. Example: for "Active", the first chain hides a visible
     * overlay and cancels the spin; the second matches case-insensitively and shows the underway
     * title.
     */
    private void setStatus() {
        if (getActivity() != null && !getActivity().isFinishing() && mMapFragment!=null) {
            // Posted on every call, even when the status is unchanged since the last poll.
            EventBus.getDefault().post(new RideDataEvent(mRide, mDriver, mVehicle));

            if ("requested".equalsIgnoreCase(mRide.getStatus())) {
                mMenuToolbar.setTitle(getString("title_requested"));
                mRequestOverlay.setVisibility(View.VISIBLE);
                if (animationRunnable == null) {
                    AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
                    // Each turn rotates the ring 360 degrees over 750 ms and queues the next turn
                    // 1500 ms after this one starts. That gives about 750 ms of rest between
                    // spins.
                    animationRunnable = () -> {
                        mRequestIconRing.animate().rotationBy(360).setDuration(750).setInterpolator(interpolator).start();
                        if (!mStopAnimating) {
                            BackgroundExecutor.executeOnMainThread(animationRunnable, 1500);
                        }
                    };
                    BackgroundExecutor.executeOnMainThread(animationRunnable);
                }

            } else if ("failed".equalsIgnoreCase(mRide.getStatus())) {
                mMenuToolbar.setTitle(getString("title_request_failed"));
                mRequestOverlay.setVisibility(View.VISIBLE);
                // The red background and failure text are not restored by any other branch here. A
                // turn that is already queued still spins once, then stops on mStopAnimating.
                mRequestOverlay.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.refused_bg));
                TextView failedTextView = (TextView) mRequestOverlay.findViewById(R.id.requested_text);
                failedTextView.setText(getString("text_request_failed"));
                mStopAnimating = true;
            } else if (mRequestOverlay.getVisibility() == View.VISIBLE) {
                mRequestOverlay.setVisibility(View.GONE);
                BackgroundExecutor.cancel(animationRunnable);

            }

            // Pending and accepted rides show only departure, destination and route via
            // addMarkers.
            if ("processing".equalsIgnoreCase(mRide.getStatus())
                    || "matching".equalsIgnoreCase(mRide.getStatus())) {
                mMenuToolbar.setTitle(getString("title_pending"));
                addMarkers();
            } else if ("accepted".equalsIgnoreCase(mRide.getStatus())) {
                mMenuToolbar.setTitle(getString("title_reservation"));
                addMarkers();

            } else if ("active".equalsIgnoreCase(mRide.getStatus())) {
                mMenuToolbar.setTitle(getString("title_underway"));

                // Clears both markers and the route, then draws the pickup point and the taxi's
                // GPS position.
                if (mVehicle != null && mMapFragment.getMap() != null) {
                    mMapFragment.removeMarker(false);
                    mMapFragment.removeMarker(true);
                    mMapFragment.removeRoute();
                    mMapFragment.addMarker(new LatLng(mRide.getDeparture().getLatitude(), mRide.getDeparture().getLongitude()), true);
                    if (mVehicle.getGps() != null) {
                        mMapFragment.addMarkerTaxi(mVehicle.getGps());
                    }
                }
            } else if ("started".equalsIgnoreCase(mRide.getStatus())) {
                mMenuToolbar.setTitle(getString("title_to_destination"));

                // Swaps the pickup marker for the destination marker, when it has both
                // coordinates, plus the taxi.
                if (mVehicle != null && mMapFragment.getMap() != null) {
                    mMapFragment.removeMarker(true);
                    mMapFragment.removeMarker(false);
                    mMapFragment.removeRoute();
                    if (mRide.getDestination() != null && mRide.getDestination().getLongitude() != null && mRide.getDestination().getLatitude() != null) {
                        mMapFragment.addMarker(new LatLng(mRide.getDestination().getLatitude(), mRide.getDestination().getLongitude()), false);
                    }

                    if (mVehicle.getGps() != null) {
                        mMapFragment.addMarkerTaxi(mVehicle.getGps());
                    }
                }
            } else if ("canceled".equalsIgnoreCase(mRide.getStatus())
                    || "canceled_passenger".equals(mRide.getStatus())
                    || "canceled_driver".equals(mRide.getStatus())) {
                mMenuToolbar.setTitle(getString("title_canceled"));
                mMapFragment.removeMarkerTaxi();
                BackgroundExecutor.cancel(mPoller);
                addMarkers();
            } else if ("completed".equalsIgnoreCase(mRide.getStatus())) {
                mMenuToolbar.setTitle(getString("title_history"));
                mMapFragment.removeMarkerTaxi();
                BackgroundExecutor.cancel(mPoller);
                // A completed ride without a destination is fetched in full. Markers are drawn now
                // at once, then again when the reply arrives. On error nothing more happens, so
                // the map keeps what it already had.
                if (mRide.getDestination() == null) {
                    Backend.getDefault().getOrderManager().getRideRepository().findById(mRide.getId(), new ObjectCallback<Ride>() {
                        @Override
                        public void onSuccess(Ride object) {
                            // The destination is kept only when the reply has one; otherwise the
                            // event re-posts the ride unchanged.
                            if (object.getDestination() != null) {
                                mRide.setDestination(object.getDestination());
                            }
                            EventBus.getDefault().post(new RideDataEvent(mRide, mDriver, mVehicle));
                            addMarkers();
                        }

                        @Override
                        public void onError(Throwable t) {
                        }
                    });
                }

                addMarkers();

            }
        }
    }


    /**
     * Back handling goes in order: leave a child RateFragment, otherwise pop the activity's back
     * stack, otherwise ask the app to close.
     */
    public void backPressed() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentById(R.id.data_container) instanceof RateFragment) {
            fm.popBackStack();
        } else if (getActivity().getSupportFragmentManager().getBackStackEntryCount()>0 ) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {
            EventBus.getDefault().post(new CloseAppEvent());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The first draw uses only the arguments, with driver and vehicle still null, before any
        // poll reply.
        setRideData();

        mPoller = new Runnable() {
            // Counts successful replies since the last updateActiveCount. Because the check is
            // "run > 6", every seventh success triggers it: at a 30 s interval, that is about
            // every 3.5 minutes.
            int run = 0;
            int interval = 30000;
            int mininterval = 30 * 1000;
            int maxinterval = 120 * 1000;

            @Override
            public void run() {
                Backend.getDefault().getOrderManager().getRideRepository().activeData(mRide.getId(), new ObjectCallback<Ride>() {
                    @Override
                    public void onSuccess(Ride object) {
                        // A success resets any error backoff to the 30 s minimum.
                        interval = mininterval;
                        run++;

                        if (getActivity() != null && !getActivity().isFinishing()) {
                            if (run > 6) {
                                ((MainActivity) getActivity()).updateActiveCount();
                                run = 0;
                            }

                            mDriver = object.getDriver();
                            mVehicle = object.getVehicle();
                            mRide.setStatus(object.getStatus());
                            setStatus();

                            // Only the exact strings "canceled", "canceled_passenger", "canceled_driver"
                            // and "completed" end polling here, compared case-sensitively: setStatus has
                            // already cancelled mPoller for them, so it is not queued again.
                            if (!"canceled".equals(mRide.getStatus()) && !"canceled_passenger".equals(mRide.getStatus())
                                    && !"canceled_driver".equals(mRide.getStatus()) && !"completed".equals(mRide.getStatus())) {
                                BackgroundExecutor.executeOnBackground(mPoller, interval);
                            }
                        }

                        // The loader is hidden even when the activity is gone, because the reply
                        // may arrive late.
                        if (isLoaderShowing("loading")) {
                            hideLoader("loading");
                        }

                    }

                    @Override
                    public void onError(Throwable t) {
                        if (isLoaderShowing("loading")) {
                            hideLoader("loading");
                        }
                        showError(t);
                        // An error that arrives after the activity has gone ends polling.
                        // Otherwise the delay doubles: 30 s, 60 s, then 120 s, where it stays.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        // back off on errors, up to the maximum interval
                        interval *= 2;
                        if (interval > maxinterval) {
                            interval = maxinterval;
                        }
                        BackgroundExecutor.executeOnBackground(mPoller, interval);

                    }
                });
            }

        };

        // The loader stays up until the first reply, success or error.
        showLoader("loading");
        BackgroundExecutor.executeOnBackground(mPoller);

        // The toolbar shows a back arrow when the activity has entries to pop, matching what
        // backPressed will do.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0 ) {
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);
        } else {
            mMenuToolbar.setLogo(R.drawable.ic_action_menu);
            mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An existing mRide is kept; otherwise the serialized ride is taken from the arguments.
        if (mRide == null && getArguments().getSerializable(getString(R.string.bundle_ride)) != null) {
            mRide = (Ride) getArguments().getSerializable(getString(R.string.bundle_ride));
        }

        // On a fresh fragment, driver and vehicle are still null here, so only the ride reaches
        // the data fragment.
        mDataFragment = RideDataFragment.getInstance();
        Bundle args = new Bundle();
        if (mRide != null) {
            args.putSerializable(getString(R.string.bundle_ride), mRide);
        }
        if (mDriver != null) {
            args.putSerializable(getString(R.string.bundle_driver), mDriver);
        }
        if (mVehicle != null) {
            args.putSerializable(getString(R.string.bundle_vehicle), mVehicle);
        }
        mDataFragment.setArguments(args);

        mMapFragment = MapFragment.getInstance();
        Bundle mapArgs = new Bundle();
        // Passes false for "functionalMap" to the child map.
        mapArgs.putBoolean("functionalMap", false);
        mMapFragment.setArguments(mapArgs);

        // replace swaps out any child already in these containers, so a recreated fragment does
        // not stack duplicates.
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.replace(R.id.map_container, mMapFragment);
        t.replace(R.id.data_container, mDataFragment);
        t.commit();

        // Registered here and again in onResume. The isRegistered check there avoids registering
        // twice.
        EventBus.getDefault().register(this);
        EventMapTaxiSettings settings = new EventMapTaxiSettings();
        settings.setDontDraw(true);
        // Posted sticky so that subscribers registering later still receive the dontDraw setting.
        EventBus.getDefault().postSticky(settings);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setStatus relies on every view bound here, so it cannot run before onCreateView.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_active_ride, container, false);
        mRequestOverlay = (ViewGroup) mRootView.findViewById(R.id.requested_overlay);
        mRequestIconRing = (ImageView) mRootView.findViewById(R.id.requested_icon_ring);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mRequestedText = (TextView) mRootView.findViewById(R.id.requested_text);
        mRequestedText.setText(getString("taxi_requested_info"));
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling and spinning, so no queued task outlives the fragment.
        BackgroundExecutor.cancel(mPoller);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        BackgroundExecutor.cancel(animationRunnable);
        mRootView = null;
    }

    /**
     * Stops polling until the next onResume, and shows the ride as it now is.
     */
    @Subscribe
    public void onEvent(CancelPollerEvent event) {
        BackgroundExecutor.cancel(mPoller);
        updateData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering means CancelPollerEvent is not received while the fragment is paused.
        BackgroundExecutor.cancel(mPoller);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Before onActivityCreated there is no poller to start. Cancelling first leaves a single
        // queued copy, which runs at once instead of waiting out the current interval.
        if (mPoller != null) {
            BackgroundExecutor.cancel(mPoller);
            BackgroundExecutor.executeOnBackground(mPoller);
        }
    }

    /**
     * Fetches the live data once and applies it like a poll success. It does not count toward
     * updateActiveCount and does not reschedule anything.
     */
    public void updateData() {
        Backend.getDefault().getOrderManager().getRideRepository().activeData(mRide.getId(), new ObjectCallback<Ride>() {
            @Override
            public void onSuccess(Ride object) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    mDriver = object.getDriver();
                    mVehicle = object.getVehicle();
                    mRide.setStatus(object.getStatus());
                    setStatus();
                }

                if (isLoaderShowing("loading")) {
                    hideLoader("loading");
                }
            }

            @Override
            public void onError(Throwable t) {
                if (isLoaderShowing("loading")) {
                    hideLoader("loading");
                }
                showError(t);
            }
        });

    }

}
