/*
 * Stand-in for OnCompleteListener of the Google Play services tasks library (its host, Google Play
 * services on a device, does not exist here). Own code.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
