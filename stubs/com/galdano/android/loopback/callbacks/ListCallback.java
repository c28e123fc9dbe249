/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.loopback.callbacks;

import java.util.List;

/**
 * The list handed over is always a java.util.ArrayList.
 */
public interface ListCallback<T> {
    void onSuccess(List<T> objects);

    void onError(Throwable t);
}
