/*
 * Stand-in for the Facebook SDK's LoginManager (getInstance, logInWithReadPermissions). Not the
 * library's code: written for this project from how the app calls it. There is no Facebook app or
 * server here: a log-in request is logged and nothing else happens, so the user stays not logged in.
 */
package com.facebook.login;

import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.Collection;

public final class LoginManager {

    private static LoginManager sInstance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Log.i("LoginManager", "Facebook log-in not available (stand-in); permissions " + permissions);
    }
}
