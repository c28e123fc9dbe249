/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, under the short name the app calls it
 * by (a_2.a() = the instance, a(String) = subscribe to a topic). Not the library's code: written for
 * this project from how the app calls it. There is no push server: subscriptions are only recorded,
 * in order, so a test can read them with getSubscribedTopics().
 */
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {

    private static a_2 sInstance;

    private final List<String> topics = new ArrayList<>();

    private a_2() {
    }

    public static synchronized a_2 a() {
        if (sInstance == null) {
            sInstance = new a_2();
        }
        return sInstance;
    }

    public synchronized void a(String topic) {
        topics.add(topic);
    }

    /** For tests: the topics subscribed so far, as the app passed them. */
    public synchronized List<String> getSubscribedTopics() {
        return new ArrayList<>(topics);
    }
}
