/*
 * Stand-in for Fabric (Fabric.with(Context, kits) = start the kits). Not the library's code: written
 * for this project from how the app calls it. Crash reports would go to a server, so starting does
 * nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
