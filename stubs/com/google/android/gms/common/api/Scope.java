/*
 * Stand-in for Scope of the Google Play services client library (its host, Google Play services on a
 * device, does not exist here). Own code from the app's calls.
 */
package com.google.android.gms.common.api;

public final class Scope {

    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
