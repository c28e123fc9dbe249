/*
 * Stand-in for OnSuccessListener of the Google Play services tasks library (its host, Google Play
 * services on a device, does not exist here). Own code from the app's calls.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
