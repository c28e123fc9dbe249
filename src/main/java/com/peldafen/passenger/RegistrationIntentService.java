/*
 * Registers this device's push installation with the backend on the IntentService worker thread,
 * then subscribes to Firebase topics. onHandleIntent builds a LocalInstallation for the current
 * user and takes one of three paths. With a device token and an id, it first looks the record up.
 * With a token and no id, it saves directly. With no token, it saves using the token
 * MyGcmListenerService stored in shared preferences, as a record with no id. Finished saves write
 * the SENT_TOKEN_TO_SERVER flag and send the REGISTRATION_COMPLETE local broadcast through done().
 */
package com.peldafen.passenger;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdano.android.loopback.LocalInstallation;
import com.galdano.android.loopback.Model;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.google.firebase.messaging.FirebaseMessaging;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;

public class RegistrationIntentService extends IntentService {


    private static final String TAG = "RegIntentService";
    /**
     * Each name is prefixed with "/topics/" when subscribing.
     */
    private static final String[] TOPICS = {"global"};

    /**
     * Action of the local broadcast sent by done(); receivers register for it with
     * LocalBroadcastManager.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Preference key holding true after a successful save and false after a failed one.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public RegistrationIntentService() {
        // The name is used for the IntentService worker thread.
        super(TAG);
    }

    /**
     * The broadcast goes through LocalBroadcastManager, so only receivers inside this app's
     * process get it.
     */
    private void done() {
        Intent registrationEvent = new Intent(REGISTRATION_COMPLETE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationEvent);
    }

    /**
     * Subscribes to "/topics/global" for the single entry. Both branches make the same calls, so
     * the calling thread changes nothing.
     */
    private void subscribeTopics(String token) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()){
            for (String topic : TOPICS) {
                FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + topic);
            }
        } else {
            for (String topic : TOPICS) {
                FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + topic);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.i(TAG, "Register time!: ");
        // Captured by the save callbacks below to record the outcome flag.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        final LocalInstallation installation = new LocalInstallation(
                getApplicationContext(), Backend.getDefault().getRestAdapter());
        installation.setAppId("YOUR_APP_ID");
        installation.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());

        // A device token on the installation selects the lookup or direct save paths; without one
        // the stored preference token is used.
        if (installation.getDeviceToken() != null){
            if (!Utils.isNull(installation.getId())) {
                // findById checks that the backend still has this installation before it is saved
                // again under the same id.
                Backend.getDefault().getRestAdapter()
                        .createRepository("installation")
                        .findById(installation.getId(), new ObjectCallback<Model>() {
                            @Override
                            public void onSuccess(Model object) {
                                // The save callbacks run whenever the adapter delivers them,
                                // possibly after onHandleIntent has returned.
                                installation.save(new VoidCallback() {
                                    @Override
                                    public void onSuccess() {
                                        final String pushtoken = installation.getDeviceToken();
                                        // A topic subscription failure is caught so that it cannot
                                        // stop the flag and the completion broadcast.
                                        try {

                                            subscribeTopics(pushtoken);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                                        done();

                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        // A failed save still sends the broadcast, so listeners
                                        // hear about completion either way, with the flag false.
                                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();

                                        if ((t instanceof APIError)) {
                                            APIError apiE = (APIError) t;

                                        }
                                        done();
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable t) {
                                // Only a 404 APIError is handled. Any other lookup error writes no
                                // flag and sends no broadcast.
                                if ((t instanceof APIError)) {
                                    APIError apiE = (APIError) t;
                                    if (apiE.getStatusCode() == 404){
                                        // Clearing the id makes the save go out without the id the
                                        // backend no longer knows.
                                        installation.setId(null);
                                        installation.save(new VoidCallback() {
                                            @Override
                                            public void onSuccess() {
                                                final String pushtoken = installation.getDeviceToken();
                                                try {

                                                    subscribeTopics(pushtoken);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                                                done();

                                            }

                                            @Override
                                            public void onError(Throwable t) {
                                                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();

                                                if ((t instanceof APIError)) {
                                                    APIError apiE = (APIError) t;

                                                }
                                                done();
                                            }
                                        });
                                    }
                                }
                            }
                        });
            } else {
                // No stored id means this installation has not been saved before, so it is saved
                // without a lookup.
                installation.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        final String pushtoken = installation.getDeviceToken();
                        try {

                            subscribeTopics(pushtoken);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
                        done();

                    }

                    @Override
                    public void onError(Throwable t) {
                        sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();

                        if ((t instanceof APIError)) {
                            APIError apiE = (APIError) t;

                        }
                        done();
                    }
                });
            }

        }else {
            try {
                // MyGcmListenerService.onNewToken writes this key. The "BESTAAT NIET" default
                // marks that no token is stored, and it is compared ignoring case. In that case
                // nothing is saved and no flag or broadcast follows.
                String token = sharedPreferences.getString(getString(R.string.pushtoken), "BESTAAT NIET");
                if (!token.equalsIgnoreCase("BESTAAT NIET")) {
                    installation.setDeviceToken(token);
                    // The id is cleared so the record is saved without any earlier id.
                    installation.setId(null);
                    installation.save(new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            // Here the flag is set before subscribing; the order is harmless
                            // because subscription errors are caught.
                            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();

                            final String pushtoken = installation.getDeviceToken();
                            try {

                                subscribeTopics(pushtoken);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            done();

                        }

                        @Override
                        public void onError(Throwable t) {
                            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                            done();
                        }
                    });
                }
            } catch (Exception e) {
                // This catch covers only exceptions thrown while reading the preference or
                // starting the save; failures reported later arrive in onError instead.
                Log.d(TAG, "Failed to complete token refresh", e);
                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                done();
            }
        }
    }
}
