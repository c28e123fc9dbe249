/*
 * Stand-in for GoogleSignInOptions of the Google Play services auth library (Google sign-in). Its
 * host, Google Play services on a device, does not exist here; the options are only kept. Own code.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GoogleSignInOptions {

    /**
     * Starts with no scopes, while the library's default options already ask for the user's id and
     * basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<>(), false, null);

    private final List<Scope> mScopes;
    private final boolean mRequestEmail;
    private final String mServerClientId;

    private GoogleSignInOptions(List<Scope> scopes, boolean requestEmail, String serverClientId) {
        mScopes = scopes;
        mRequestEmail = requestEmail;
        mServerClientId = serverClientId;
    }

    public static final class Builder {
        private final List<Scope> mScopes;
        private boolean mRequestEmail;
        private String mServerClientId;

        public Builder(GoogleSignInOptions options) {
            mScopes = new ArrayList<>(options.mScopes);
            mRequestEmail = options.mRequestEmail;
            mServerClientId = options.mServerClientId;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope);
            mScopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder requestEmail() {
            mRequestEmail = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mScopes, mRequestEmail, mServerClientId);
        }
    }
}
