/*
 * Stand-in for Adyen Checkout 2.x's Observable (a value of a payment handler that observers follow).
 * Not the library's code: written for this project from how the app calls it. Each new value, and the
 * current one for a new observer, reaches the observers on the main thread.
 */
package com.adyen.checkout.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class Observable<T> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Observer<T>> observers = new ArrayList<>();
    private T value;

    Observable() {
    }

    /** The activity is not followed: observers stay until the handler is dropped. */
    public synchronized void observe(Activity activity, Observer<T> observer) {
        observers.add(observer);
        final T current = value;
        if (current != null) {
            mainHandler.post(() -> observer.onChanged(current));
        }
    }

    synchronized void setValue(T newValue) {
        value = newValue;
        for (Observer<T> observer : new ArrayList<>(observers)) {
            mainHandler.post(() -> observer.onChanged(newValue));
        }
    }
}
