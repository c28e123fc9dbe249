/*
 * Stand-in for OnFailureListener of the Google Play services tasks library (its host, Google Play
 * services on a device, does not exist here). Own code from the app's calls.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
