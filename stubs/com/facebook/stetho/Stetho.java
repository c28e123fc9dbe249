/*
 * Stand-in for Stetho (a bridge to a desktop browser's developer tools). Not the library's code:
 * written for this project from how the app calls it. There is no desktop browser here, so
 * initialising does nothing.
 */
package com.facebook.stetho;

import android.content.Context;

public final class Stetho {

    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
    }
}
