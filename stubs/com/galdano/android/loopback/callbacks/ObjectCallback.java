/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.loopback.callbacks;

public interface ObjectCallback<T> {
    void onSuccess(T object);

    void onError(Throwable t);
}
