/*
 * Stand-in for Fabric, under the short name the app calls (c_2.a(Context, kits) = start the kits).
 * Not the library's code: written for this project from how the app calls it. Crash reports would go
 * to a server, so starting does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class c_2 {

    private c_2() {
    }

    public static void a(Context context, Object... kits) {
    }
}
