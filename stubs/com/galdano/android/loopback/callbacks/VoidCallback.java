/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.loopback.callbacks;

public interface VoidCallback {
    void onSuccess();

    void onError(Throwable t);
}
