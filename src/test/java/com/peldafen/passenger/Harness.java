/*
 * Starts one backend server for each test class, points the app's URL settings at it, and resets
 * the app's static state before every test so each test begins like a new process. After each test
 * it waits until no request, looper task or background job is left that could reach the next test.
 * The static helpers drive the app as a user would: launch, log in, read the screen or the top
 * dialog, and wait with the main looper running. Tests call these helpers on the main thread, and
 * replies from other threads are handled whenever a wait runs the looper.
 */
package com.peldafen.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStub;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.data.managers.Backend;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Starts the backend stand-in for each test class, points the app's settings at it, and gives each test a
 * fresh app: the process-wide singletons of the app and of EventBus are cleared, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    /**
     * Shared by every test of a class: started once before them and stopped after them; call() and
     * the subclasses use it directly.
     */
    protected static BackendStub backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start(0);
        // Every URL below is built from this one base, so all parts of the app reach the same
        // server, each under its own path.
        String url = backend.url();
        // The API and payment settings get the same path, and call() builds its requests on this
        // same /v3/api root.
        System.setProperty("api.url", url + "/v3/api");
        System.setProperty("payment.url", url + "/v3/api");
        System.setProperty("localisation.url", url + "/localisation/Projects/%s/nativeAppTranslations");
        System.setProperty("directions.url", url + "/directions");
    }

    @AfterClass
    public static void stopBackend() {
        // Runs once after the last test of the class, so the server outlives every per-test reset.
        backend.stop();
    }

    @Before
    public void freshProcess() throws Exception {
        // EventBus.getDefault() builds a new bus when this field is null, so subscribers
        // registered by an earlier test are dropped.
        clear(EventBus.class, "defaultInstance");
        clear(com.peldafen.passenger.managers.NavigationManager.class, "sInstance");
        clear(com.peldafen.passenger.data.managers.ManagerTranslations.class, "sManagerTranslation");
        // The fields are found by name; if one is renamed, getDeclaredField throws
        // NoSuchFieldException and every test fails in this setup.
        for (String name : new String[]{"sharedPref", "mAllPaymentData", "mAllPaymentMethods", "mBanks"}) {
            clear(com.peldafen.passenger.base.Application.class, name);
        }
        // DEFAULT is replaced rather than cleared: a new object is built through the two-string
        // constructor of the field's declared type, with the same key that call() sends as
        // X-Api-Key.
        Field backendField = com.peldafen.passenger.data.managers.Backend.class.getDeclaredField("DEFAULT");
        backendField.setAccessible(true);
        // The constructor is looked up on the field's declared type, not on Backend, and made
        // accessible because it need not be public.
        java.lang.reflect.Constructor<?> newBackend = backendField.getType().getDeclaredConstructor(String.class, String.class);
        newBackend.setAccessible(true);
        backendField.set(null, newBackend.newInstance("YOUR_API_KEY", "YOUR_COMPANY_ID"));
    }

    /**
     * Runs the main looper until the app has no request or background run in flight. After each test, as their replies
     * would otherwise reach the next test, which shares the main looper, EventBus.getDefault() and Backend.getDefault().
     */
    @After
    public void awaitWorkInFlight() throws Exception {
        // The REST adapter's OkHttp client is private; its dispatcher counts the app's API calls
        // that are still running.
        Field client = RestAdapter.class.getDeclaredField("client");
        client.setAccessible(true);
        Dispatcher api = ((OkHttpClient) client.get(Backend.getDefault().getRestAdapter())).dispatcher();
        // A second dispatcher for the requests the app sends through the client that
        // createClient() returns.
        Dispatcher web = Backend.getDefault().createClient().dispatcher();
        Field pool = BackgroundExecutor.class.getDeclaredField("sBackground");
        pool.setAccessible(true);
        // The app's own background executor and AsyncTask's shared pool: a job that is running or
        // still queued in either counts as work.
        ThreadPoolExecutor[] pools = {(ThreadPoolExecutor) pool.get(null), (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR};
        // An array, because the lambda may only capture effectively final locals but has to carry
        // the count from one look to the next.
        int[] quiet = {0};
        waitUntil("the work in flight", () -> {
            boolean busy = api.runningCallsCount() + web.runningCallsCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
            for (ThreadPoolExecutor p : pools) busy |= p.getActiveCount() > 0 || !p.getQueue().isEmpty();
            // Two quiet looks in a row are needed, because a reply landing just after one quiet
            // look posts to the looper and resets the count. Trace: busy gives 0; quiet gives 1
            // and returns false; quiet again gives 2 and returns true.
            quiet[0] = busy ? 0 : quiet[0] + 1;
            return quiet[0] > 1;
        });
    }

    /**
     * Works only on static fields: set is given a null target, which fails for an instance field.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds: replies of the backend arrive on other threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is 15000 ms after the first look; with a 20 ms sleep per round this allows
        // at most about 750 looks, fewer when idling takes time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs every task now due on the main looper, so callbacks that background threads
            // have posted are handled before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is what ends the loop on timeout.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Wrapped because BooleanSupplier and the callers declare no checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /** Like waitUntil, with the app's clock moving on by this step at each look: delayed posts and polls come due. */
    public static void waitUntil(String what, Duration step, BooleanSupplier condition) {
        waitUntil(what, () -> {
            // Each look moves the app's clock on by step before the condition is read. With a
            // one-second step, a post delayed by three seconds runs on the third look.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            return condition.getAsBoolean();
        });
    }

    /** The visible texts of the activity's window, one per line: what the user sees. */
    public static String screen(Activity activity) {
        // Starting at the decor view covers the whole window, including the toolbar and fragments,
        // but not dialogs, which have windows of their own.
        return texts(activity.getWindow().getDecorView());
    }

    /** The visible texts in this view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // INVISIBLE and GONE both stop the walk here, so children of a hidden group are skipped
        // even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents count; empty
        // texts add no blank line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Depth first, in child order, so texts appear in the order of the layout tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The fragment the activity shows in its container. */
    public static Fragment container(FragmentActivity activity) {
        // Null while no fragment sits in the container, which is how tests recognise the
        // login/register choice screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The message of the dialog on top, while it shows (androidx or platform). */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown, the latest one is no longer showing, or it has no
        // view with android.R.id.message.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Launches the app and waits for the login/register choice. */
    public static LoginActivity launch() {
        // setup() takes the activity through create, start and resume and makes it visible, as a
        // launch from the home screen does.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both labels are needed, because the screen can show one of them before the choice itself
        // appears.
        waitUntil("the login/register choice", () -> screen(login).contains("Log in") && screen(login).contains("Register"));
        return login;
    }

    /** Opens the login form from the choice and logs in with these details, as a user does. */
    public static LoginActivity logInWith(String email, String password) {
        LoginActivity login = launch();
        // performClick runs the click listener at once on this thread; only the fragment change it
        // starts needs the wait below.
        login.findViewById(R.id.login).performClick();
        waitUntil("the login form", () -> login.findViewById(R.id.login_email) != null);
        ((TextView) login.findViewById(R.id.login_email)).setText(email);
        ((TextView) login.findViewById(R.id.login_email_password)).setText(password);
        // Returns without waiting, so the caller decides what to wait for: the next activity or an
        // error dialog.
        login.findViewById(R.id.login_email_button).performClick();
        return login;
    }

    /** Waits for the activity the app starts next, checks which one it is and gives its intent. */
    public static Intent startedNext(Activity from, Class<?> expected) {
        // peekNextStartedActivity leaves the intent in the queue; the call after it removes the
        // intent, so a later check sees only newer starts.
        waitUntil("the next activity", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        // Compares class names from the intent's component, so an intent without a component
        // throws here instead of failing the assertion.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Logs in through the login screen and builds the main screen it starts. */
    public static ActivityController<MainActivity> logInAs(String email, String password) {
        // The login's own intent builds the main activity, so MainActivity receives exactly the
        // extras that login put into it.
        return Robolectric.buildActivity(MainActivity.class, startedNext(logInWith(email, password), MainActivity.class)).setup();
    }

    /** One call to the backend's REST API as another client makes it; it must succeed. Gives the JSON reply. */
    public static JsonObject call(String method, String path, String token, String body) {
        // A new OkHttpClient for each call, separate from the app's clients, so these requests
        // never show up in the dispatchers that awaitWorkInFlight counts.
        Request.Builder call = new Request.Builder().url(backend.url() + "/v3/api" + path).header("X-Api-Key", "YOUR_API_KEY")
                .method(method, body == null ? null : RequestBody.create(MediaType.parse("application/json"), body));
        // No X-Access-Token header is sent for a null token, which makes the call an anonymous
        // one, like a login.
        if (token != null) {
            call.header("X-Access-Token", token);
        }
        // try-with-resources closes the reply and its body even when the assertion below throws.
        try (Response reply = new OkHttpClient().newCall(call.build()).execute()) {
            // The failure message names the method and the path, so a rejected call shows which
            // request was refused.
            assertTrue(method + " " + path, reply.isSuccessful());
            return JsonParser.parseString(reply.body().string()).getAsJsonObject();
        } catch (java.io.IOException e) {
            // A network failure becomes an AssertionError, so the test fails instead of the method
            // declaring IOException.
            throw new AssertionError(e);
        }
    }
}
