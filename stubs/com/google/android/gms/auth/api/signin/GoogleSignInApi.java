/*
 * Stand-in for GoogleSignInApi of the Google Play services auth library. Google sign-in runs in its
 * host, Google Play services on a device, which does not exist here, so nobody can sign in: every
 * result is "sign-in required" (status 4) unless a test has set an account with
 * setSignedInAccount(...) beforehand. Own code from the app's calls.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_REQUIRED = 4;

    private static GoogleSignInAccount sAccount;

    public GoogleSignInApi() {
    }

    /**
     * For tests: the account the next sign-in results report (a null id clears it, so results say
     * "not signed in" again).
     */
    public static void setSignedInAccount(String id, String idToken, String displayName, String email) {
        sAccount = id == null ? null : new GoogleSignInAccount(id, idToken, displayName, email);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * The intent passed in is ignored and the result depends only on the account set with
     * setSignedInAccount, whereas Google Play services reads the account and status from the
     * returned intent's extras.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (sAccount == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED, "SIGN_IN_REQUIRED"));
        }
        return new GoogleSignInResult(sAccount, new Status(0, null));
    }
}
