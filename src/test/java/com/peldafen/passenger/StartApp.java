/*
 * Launches the login activity against the backend, waits until its window shows any text, and
 * prints that text under the activity's simple class name.
 */
package com.peldafen.passenger;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): the backend stand-in starts, the launcher activity starts as a user starts it,
 * and what the screen shows is printed. Not a test of its own: surefire runs it only when asked by name.
 */
public class StartApp extends Harness {

    @Test
    public void start() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        waitUntil("the first screen", () -> screen(login.get()).length() > 0);
        System.out.println("== " + login.get().getClass().getSimpleName() + " ==\n" + screen(login.get()));
        // Can fail only if the screen became empty again after the wait; an empty first screen
        // already fails through the wait's timeout.
        assertTrue(screen(login.get()).length() > 0);
    }
}
