/*
 * Stand-in for Firebase Analytics (FirebaseAnalytics). Not the library's code: written for this
 * project from how the app calls it. Analytics goes to a Google server, so this stand-in keeps the
 * logged events in memory, in order, where a test can read them with getLoggedEvents().
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // No check of the library's name and parameter limits is made, so events the library would
        // drop are kept.
        events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
    }

    /** For tests: the events logged so far, as (name, parameters). */
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
