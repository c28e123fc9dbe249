/*
 * Stand-in for the Facebook SDK's AppEventsLogger, under the short names the app calls
 * (a(Context) = app activated, b(Context) = app deactivated). Not the library's code: written for
 * this project from how the app calls it. App events go to a Facebook server, so both do nothing.
 */
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void a(Context context) {
    }

    public static void b(Context context) {
    }
}
