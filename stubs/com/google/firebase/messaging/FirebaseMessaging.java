/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (getInstance, subscribeToTopic). Not the
 * library's code: written for this project from how the app calls it. There is no push server:
 * subscriptions are only recorded, in order, so a test can read them with getSubscribedTopics().
 */
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseMessaging {

    private static FirebaseMessaging sInstance;

    private final List<String> topics = new ArrayList<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    /**
     * Returns void here, where the library returns a Task<Void> that completes when the server
     * confirms.
     */
    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /** For tests: the topics subscribed so far, as the app passed them. */
    public synchronized List<String> getSubscribedTopics() {
        return new ArrayList<>(topics);
    }
}
