/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. Not the library's code: written
 * for this project from how the app calls it. There is no push server here: a test delivers a push
 * by calling onMessageReceived (or a new token by calling onNewToken) on the service it created.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
