/*
 * Drives the push paths end to end under Robolectric: messages go straight into
 * MyGcmListenerService.onMessageReceived, and registration runs RegistrationIntentService
 * synchronously through handleIntent. Results are then read from the backend's stored
 * installations, the subscribed Firebase topics and the default shared preferences. Tests that
 * need a user log Anna in through Backend.getDefault() first, and mainOfAnna also waits until
 * MainActivity has a container. Registration is counted through local REGISTRATION_COMPLETE
 * broadcasts, so each wait compares that counter with the number of registrations run so far. The
 * Firebase test token is restored after every test because some tests replace it.
 */
package com.peldafen.passenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galdano.android.loopback.AccessToken;
import com.galdano.android.loopback.LocalInstallation;
import com.galdano.android.loopback.UserRepository;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.peldafen.passenger.Harness;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.MyGcmListenerService;
import com.peldafen.passenger.R;
import com.peldafen.passenger.RegistrationIntentService;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.fragments.ActiveRideFragment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** N1 receive a push, N2 register the device for push, N3 store a refreshed push token. */
public class PushTest extends Harness {

    /**
     * Ride id carried by the push in the first test; the ride screen that opens must hold this
     * same id.
     */
    private static final String ANNAS_RIDE = "5a0000000000000000000e01";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so this reads the token as it stands
     * before that test changes it.
     */
    private final String firebaseToken = FirebaseInstanceId.getInstance().getToken();

    @After
    public void resetToken() {
        // Puts back the token read at construction, so a token set by one test does not leak into
        // the next.
        FirebaseInstanceId.setTestToken(firebaseToken);
    }

    @Test
    public void pushWhileMainShowsDialogAndOpensTheRide() {
        MainActivity main = mainOfAnna();
        // Arguments are key/value pairs for the message data; the rideId entry is what must lead
        // MainActivity to open that ride.
        push("title", "Your driver", "message", "Arrives in 2 minutes", "rideId", ANNAS_RIDE);
        // dialogs() joins the texts of all showing dialogs, so a substring check finds the message
        // whichever dialog holds it.
        waitUntil("the push dialog", () -> dialogs().contains("Arrives in 2 minutes"));
        assertTrue(dialogs().contains("Your driver"));
        waitUntil("the ride", () -> container(main) instanceof ActiveRideFragment);
        // The opened fragment receives the ride as a Serializable argument under the key named by
        // R.string.bundle_ride.
        Ride ride = (Ride) container(main).getArguments().getSerializable(main.getString(R.string.bundle_ride));
        assertEquals(ANNAS_RIDE, String.valueOf(ride.getId()));
    }

    @Test
    public void pushWithNoScreenPostsNotificationThatOpensMain() {
        // No activity is built here and no rideId is sent, so the service has no screen to show a
        // dialog on and must post a notification instead.
        push("title", "Your driver", "message", "Arrives in 2 minutes");
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Arrives in 2 minutes", shadowOf(shown.get(0)).getContentText());
        // getSavedIntent returns the Intent wrapped in the notification's PendingIntent, so the
        // test can launch it itself.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(shadowOf(shown.get(0).contentIntent).isImmutable());

        logInAnna();
        // Launching MainActivity with that saved intent must replay the push text as a dialog.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        waitUntil("the push dialog", () -> dialogs().contains("Arrives in 2 minutes"));
    }

    @Test
    public void mainRegistersTheDeviceForPush() {
        // The token is set in FirebaseInstanceId and also delivered through onNewToken, which
        // stores it in preferences, so both sources agree on "token-anna".
        FirebaseInstanceId.setTestToken("token-anna");
        Robolectric.setupService(MyGcmListenerService.class).onNewToken("token-anna");
        // The receiver is registered before MainActivity starts, so a broadcast sent during
        // registration is not missed.
        AtomicInteger completed = listenForRegistrationComplete();
        MainActivity main = mainOfAnna();
        // Robolectric only records started services, so the test takes the intent MainActivity
        // started and runs the service itself.
        register(shadowOf(main).getNextStartedService());
        waitUntil("registrationComplete", () -> completed.get() == 1);
        // installation() also asserts that exactly one installation carries this token.
        Map<String, Object> installation = installation("token-anna");
        assertEquals(Backend.getDefault().getUserManager().getCurrentUserId(), installation.get("userId"));
        assertEquals("android", installation.get("deviceType"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("/topics/global"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, false));
    }

    @Test
    public void refreshedTokenIsStored() {
        FirebaseInstanceId.setTestToken("token-new");
        Robolectric.setupService(MyGcmListenerService.class).onNewToken("token-new");
        // onNewToken alone must store the token under the key named by R.string.pushtoken.
        assertEquals("token-new", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pushtoken), null));
    }

    // ------------------------------------------------------------------ branches of the registration

    @Test
    public void knownInstallationIsUpdatedUnknownOneCreatedAgain() {
        // The token is written straight into preferences, without onNewToken; commit() writes at
        // once, so the service reads it on its first run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.pushtoken), "token-known").commit();
        AtomicInteger completed = listenForRegistrationComplete();
        logInAnna();
        register(new Intent(app, RegistrationIntentService.class));
        waitUntil("registrationComplete", () -> completed.get() == 1);
        // The first run creates the installation; its backend id is kept for the comparisons
        // below.
        Object id = installation("token-known").get("id");

        register(new Intent(app, RegistrationIntentService.class));
        waitUntil("registrationComplete", () -> completed.get() == 2);
        // The second run finds the id kept locally and updates that row, so there is still exactly
        // one installation with the same id.
        assertEquals(id, installation("token-known").get("id"));

        // Replaces the locally kept id with one the backend does not hold; the next run must
        // create a new row rather than fail, leaving two rows for the token, with the local id now
        // pointing at the new one.
        installationPrefs().edit().putString("id", "5a00000000000000000dead0").commit();
        register(new Intent(app, RegistrationIntentService.class));
        waitUntil("registrationComplete", () -> completed.get() == 3);
        List<Object> ids = installations("token-known").stream().map(i -> i.get("id")).collect(Collectors.toList());
        assertEquals(2, ids.size());
        assertTrue(ids.contains(installationPrefs().getString("id", null)));
        assertNotEquals(id, installationPrefs().getString("id", null));
    }

    @Test
    public void withoutTokenNothingIsRegistered() {
        AtomicInteger completed = listenForRegistrationComplete();
        // Baselines taken before registering, so the checks below compare against them instead of
        // against zero.
        int before = backend.stored("installations").size();
        int topics = FirebaseMessaging.getInstance().getSubscribedTopics().size();
        logInAnna();
        register(new Intent(app, RegistrationIntentService.class));
        waitUntil("idle", () -> true);
        // No REGISTRATION_COMPLETE broadcast, no new installation, no new topic and no sent flag
        // in preferences.
        assertEquals(0, completed.get());
        assertEquals(before, backend.stored("installations").size());
        assertEquals(topics, FirebaseMessaging.getInstance().getSubscribedTopics().size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(RegistrationIntentService.SENT_TOKEN_TO_SERVER));
    }

    // ------------------------------------------------------------------ helpers

    private void push(String... pairs) {
        // The sender entry is always added; the other entries come from the arguments.
        Bundle data = new Bundle();
        data.putString("from", "1234567890");
        // Walks the arguments two at a time: push("title", "A", "message", "B") puts title=A and
        // message=B; an odd count reads past the end and throws.
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage(data));
    }

    private void register(Intent intent) {
        // Checks that the intent targets RegistrationIntentService, so a wrong started service
        // fails here instead of passing silently.
        assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's work synchronously on the test thread, so the backend
        // and preferences are updated when this returns.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
    }

    private AtomicInteger listenForRegistrationComplete() {
        AtomicInteger count = new AtomicInteger();
        // The counter only grows, once per broadcast, which is why repeated registrations in one
        // test wait for 1, then 2, then 3.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count.incrementAndGet();
            }
        }, new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
        return count;
    }

    private List<Map<String, Object>> installations(String token) {
        // Backend rows come as maps; an installation matches when its deviceToken equals the
        // token.
        return backend.stored("installations").stream().filter(i -> token.equals(i.get("deviceToken"))).collect(Collectors.toList());
    }

    private Map<String, Object> installation(String token) {
        List<Map<String, Object>> found = installations(token);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private SharedPreferences installationPrefs() {
        // The preferences file named after LocalInstallation, where the test reads and overwrites
        // the locally kept installation id.
        return app.getSharedPreferences(LocalInstallation.class.getCanonicalName(), Context.MODE_PRIVATE);
    }

    private void logInAnna() {
        // 0 while the login is pending, 1 on success, 2 on error.
        AtomicInteger done = new AtomicInteger();
        Backend.getDefault().bind(app);
        Backend.getDefault().getUserManager().loginDefault("anna@example.com", "secret123", new UserRepository.LoginCallback<User>() {
            @Override
            public void onSuccess(AccessToken token, User user) {
                done.set(1);
            }

            @Override
            public void onError(Throwable t) {
                done.set(2);
            }
        });
        // The wait ends on either callback; the assertion then fails the test if the login failed.
        waitUntil("the login", () -> done.get() != 0);
        assertEquals(1, done.get());
    }

    private MainActivity mainOfAnna() {
        logInAnna();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity counts as ready once its container holds a fragment.
        waitUntil("the main screen", () -> container(main) != null);
        return main;
    }

    /** The texts of the dialogs showing now. */
    private static String dialogs() {
        StringBuilder out = new StringBuilder();
        // Only dialogs still showing count; dismissed ones stay in ShadowDialog's list but are
        // skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // Texts are appended with no separator, so callers check for substrings only.
                out.append(texts(dialog.getWindow().getDecorView()));
            }
        }
        return out.toString();
    }
}
