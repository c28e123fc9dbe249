/*
 * Stand-in for Firebase's FirebaseInstanceId (getInstance, getToken = the push token). Not the
 * library's code: written for this project from how the app calls it. There is no Firebase server:
 * the token is generated once per process, and a test may replace it with setTestToken (null = no
 * token yet).
 */
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;
    private static String sToken = "standin-" + UUID.randomUUID().toString().replace("-", "");

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            return sToken;
        }
    }

    /** For tests: the token getToken() returns from now on; null means no token yet. */
    public static synchronized void setTestToken(String token) {
        sToken = token;
    }
}
