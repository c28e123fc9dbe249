/*
 * Stand-in for ConnectionResult of the Google Play services client library (its host, Google Play
 * services on a device, does not exist here). Own code from the app's calls.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
}
