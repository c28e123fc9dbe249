/*
 * Stand-in for LocationSource of the Google Play services maps library (its host, Google Play
 * services on a device, does not exist here). The app only implements the nested listener. Own code.
 */
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Lacks the library's activate and deactivate methods.
 */
public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
