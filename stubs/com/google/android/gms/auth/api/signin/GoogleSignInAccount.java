/*
 * Stand-in for GoogleSignInAccount of the Google Play services auth library (Google sign-in). Its
 * host, Google Play services on a device, does not exist here. Own code from the app's calls.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {

    private final String mId;
    private final String mIdToken;
    private final String mDisplayName;
    private final String mEmail;

    GoogleSignInAccount(String id, String idToken, String displayName, String email) {
        mId = id;
        mIdToken = idToken;
        mDisplayName = displayName;
        mEmail = email;
    }

    public String getId() {
        return mId;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }
}
