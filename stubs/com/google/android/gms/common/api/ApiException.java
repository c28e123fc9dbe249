/*
 * Stand-in for ApiException of the Google Play services client library (its host, Google Play
 * services on a device, does not exist here). Own code from the app's calls.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final Status mStatus;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        mStatus = status;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }
}
