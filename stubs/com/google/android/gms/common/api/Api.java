/*
 * Stand-in for Api of the Google Play services client library: a named service a GoogleApiClient is
 * built with. Its host, Google Play services on a device, does not exist here. Own code.
 */
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
