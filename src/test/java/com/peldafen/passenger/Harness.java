package com.peldafen.passenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendStub;

/**
 * Starts the backend stand-in for each test class, points the app's settings at it, and gives each test a
 * fresh app: the process-wide singletons of the app and of EventBus are cleared, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

    protected static BackendStub backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start(0);
        String url = backend.url();
        System.setProperty("api.url", url + "/v3/api");
        System.setProperty("payment.url", url + "/v3/api");
        System.setProperty("localisation.url", url + "/localisation/Projects/%s/nativeAppTranslations");
        System.setProperty("directions.url", url + "/directions");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void freshProcess() throws Exception {
        clear(EventBus.class, "defaultInstance");
        clear(com.peldafen.passenger.managers.NavigationManager.class, "sInstance");
        clear(com.peldafen.passenger.data.managers.ManagerTranslations.class, "sManagerTranslation");
        Field backendField = com.peldafen.passenger.data.managers.Backend.class.getDeclaredField("DEFAULT");
        backendField.setAccessible(true);
        java.lang.reflect.Constructor<?> newBackend = backendField.getType().getDeclaredConstructor(String.class, String.class);
        newBackend.setAccessible(true);
        backendField.set(null, newBackend.newInstance("YOUR_API_KEY", "YOUR_COMPANY_ID"));
    }

    /**
     * Replies still on their way belong to this test: they are let in until the main looper has stayed quiet for a
     * while, so that none reaches the next test's app.
     */
    @After
    public void drainReplies() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 500 && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds: replies of the backend arrive on other threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The visible texts of the activity's window, one per line: what the user sees. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
