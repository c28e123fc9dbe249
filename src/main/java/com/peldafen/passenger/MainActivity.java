/*
 * Hosts the app's main screens and turns user actions into event-bus traffic: drawer rows, logout,
 * back presses and pushes all become NavigationEvents, which the NavigationManager set up with
 * this activity acts on. onCreate wires the drawer and connects a location-only GoogleApiClient
 * that screens reach through getGoogleApiClient. It then shows the main screen on a fresh start
 * and handles the launching intent. Pushes and payment return links from intents are re-posted as
 * sticky events, so a subscriber that registers later still gets them. The activity is subscribed
 * only between onResume and onPause, and it flags the app as backgrounded while paused.
 */
package com.peldafen.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.DrawerEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.PaymentSetupCallbackEvent;
import com.peldafen.passenger.events.PushNotificationEvent;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.managers.NavigationManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the main screens in R.id.container, inside a drawer with the menu.
 */
public class MainActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built in onCreate and disconnected in onDestroy; connection failures reach
     * onConnectionFailed, which ignores them.
     */
    private GoogleApiClient mGoogleApiClient;
    private DrawerLayout mDrawer;
    private TextView mRides;
    private CharSequence mRidesLabel;

    @Override
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        NavigationManager.getinstance(this);
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mRides = (TextView) findViewById(R.id.nav_rides);
        // Keeps the plain label once, so updateActiveCount appends the count to it rather than to
        // a count shown earlier.
        mRidesLabel = mRides.getText();
        menuItem(R.id.nav_main, R.string.nav_main_fragment);
        menuItem(R.id.nav_rides, R.string.nav_orders_overview_fragment);
        menuItem(R.id.nav_profile, R.string.nav_profile_fragment);
        menuItem(R.id.nav_payments, R.string.nav_paymentsettings_fragment);
        menuItem(R.id.nav_about, R.string.nav_about_fragment);
        // Logout returns to the login activity whether the backend call succeeds or fails, so both
        // callbacks post the same navigation.
        findViewById(R.id.nav_logout).setOnClickListener(view -> {
            mDrawer.closeDrawers();
            Backend.getDefault().getUserManager().logout(new VoidCallback() {
                @Override
                public void onSuccess() {
                    EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_login_activity, getApplicationContext()));
                }

                @Override
                public void onError(Throwable t) {
                    EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_login_activity, getApplicationContext()));
                }
            });
        });
        // Only the location API is added; the client is connected right away and shared through
        // getGoogleApiClient.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                .addOnConnectionFailedListener(this).build();
        mGoogleApiClient.connect();
        // A null state means a fresh start; after a recreation the fragment manager restores the
        // shown fragment, and posting the main screen again would replace it.
        if (savedInstanceState == null) {
            EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_main_fragment, R.id.container, animlist, false));
        }
        startService(new Intent(this, RegistrationIntentService.class));
        // The launching intent may already carry a push or a payment return link, so it goes
        // through the same handling as onNewIntent.
        handleIntent(getIntent());
        updateActiveCount();
    }

    /**
     * Binds a drawer row to a top-level screen: the drawer closes and a MENU navigation to navId
     * is posted for R.id.container, e.g. the profile row opens the screen named by
     * R.string.nav_profile_fragment.
     */
    private void menuItem(int viewId, int navId) {
        findViewById(viewId).setOnClickListener(view -> {
            mDrawer.closeDrawers();
            EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, navId, R.id.container, animlist, false));
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * A push tapped in the notifications, or the return link of a hosted payment page.
     */
    private void handleIntent(Intent intent) {
        PushNotificationEvent push = intent.getParcelableExtra("notification");
        if (push != null) {
            // Sticky posting keeps the event until a subscriber takes it; when this runs from
            // onCreate the activity is not yet registered, and the push arrives once onResume
            // registers it.
            EventBus.getDefault().postSticky(push);
        }
        // the hosted payment pages come back through the adyen_callback_scheme link
        if (intent.getData() != null) {
            // Any data URI is taken as a payment return link; the sticky event waits for whichever
            // subscriber handles PaymentSetupCallbackEvent.
            EventBus.getDefault().postSticky(new PaymentSetupCallbackEvent(intent.getData()));
        }
    }

    /**
     * The Braintree PayPal result (8008) is started from this activity: hand it to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded only when the payment fragment is the one currently in the container; any
        // other request code or fragment gets the default handling.
        if (requestCode == AddPaymentDataFragment.PAYPAL_REQUEST_CODE
                && getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddPaymentDataFragment) {
            getSupportFragmentManager().findFragmentById(R.id.container).onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the number of active rides beside the rides item of the menu.
     */
    public void updateActiveCount() {
        // Asks for the current user's active rides; e.g. with label "Rides" and 2 active rides the
        // row reads "Rides (2)", and with none just "Rides". An error leaves the label as it was.
        Backend.getDefault().getOrderManager().getRideRepository().getActiveRides(Backend.getDefault().getUserManager().getCurrentUserId(), new ListCallback<Ride>() {
            @Override
            public void onSuccess(List<Ride> rides) {
                // The reply is asynchronous and may arrive after the activity has begun finishing,
                // in which case the label is left alone.
                if (!isFinishing()) {
                    mRides.setText(mRidesLabel + (rides.isEmpty() ? "" : " (" + rides.size() + ")"));
                }
            }

            @Override
            public void onError(Throwable t) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        NavigationManager.getinstance(this);
        // Cleared while this activity is in front and set again in onPause.
        Application.APP_ON_BACKGROUND = false;
        // The isRegistered checks keep register and unregister balanced, since EventBus throws
        // when the same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Application.APP_ON_BACKGROUND = true;
        // Events posted while paused are not delivered here, except sticky ones, which arrive at
        // the next register.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does it become a BACK
        // navigation event.
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawers();
        } else {
            EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Subscribe
    public void onEvent(CloseAppEvent closeAppEvent) {
        // Asks before closing; confirming finishes this activity and every activity below it with
        // the same affinity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString("close_app"));
        builder.setPositiveButton(getString("ok"), (dialog, which) -> {
            finish();
            finishAffinity();
        });
        builder.setNegativeButton(getString("cancel"), (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Subscribe
    public void onEvent(DrawerEvent drawerEvent) {
        mDrawer.openDrawer(Gravity.START);
    }

    /**
     * Sticky and on the main thread, so a push stored by handleIntent is delivered when onResume
     * registers, and the dialog is built on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(PushNotificationEvent push) {
        // Removed first so the same push is not shown again at the next register after a pause.
        EventBus.getDefault().removeStickyEvent(push);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(push.getTitle()).setMessage(push.getMessage());
        builder.setPositiveButton(getString("ok"), null);
        builder.create().show();
        // A push tied to a ride also fetches that ride and opens the active-ride screen with it in
        // the bundle; a failed fetch leaves only the dialog.
        if (push.getRideId() != null) {
            Backend.getDefault().getOrderManager().getRideRepository().getPushRide(push.getRideId(), new ObjectCallback<Ride>() {
                @Override
                public void onSuccess(Ride ride) {
                    Bundle args = new Bundle();
                    args.putSerializable(getString(R.string.bundle_ride), ride);
                    EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_active_ride_fragment, R.id.container, animlist, false, args));
                }

                @Override
                public void onError(Throwable t) {
                }
            });
        }
    }
}
