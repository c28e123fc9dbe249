/*
 * Stand-in for the Facebook SDK's AppEventsLogger (activateApp, deactivateApp). Not the library's
 * code: written for this project from how the app calls it. App events go to a Facebook server, so
 * both do nothing.
 */
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
