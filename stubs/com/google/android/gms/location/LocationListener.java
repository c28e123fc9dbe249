/*
 * Stand-in for LocationListener of the Google Play services location library (its host, Google Play
 * services on a device, does not exist here). Own code from the app's calls.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
