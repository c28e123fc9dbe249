/*
 * Stand-in for FusedLocationProviderApi of the Google Play services location library. Its host (the
 * fused location provider in Google Play services on a device) does not exist here, so this hands on
 * to Android's LocationManager with the client's context: the newest last known GPS/network fix, and
 * updates from the GPS and network providers bridged to the app's listener (the newest last known
 * fix, if any, is delivered first, as the fused provider would). Own code from the app's calls.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> mBridges = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location newest = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider: no fix from it
            }
        }
        return newest;
    }

    /**
     * The LocationRequest is ignored: every present provider sends updates with no minimum time or
     * distance, whereas the fused provider follows the request's interval and priority.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener, Looper looper) {
        removeLocationUpdates(client, listener);
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        android.location.LocationListener bridge = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        mBridges.put(listener, bridge);
        LocationManager manager = manager(client);
        for (String provider : PROVIDERS) {
            try {
                if (manager.getAllProviders().contains(provider)) {
                    manager.requestLocationUpdates(provider, 0L, 0f, bridge, looper);
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider: no updates from it
            }
        }
        final Location last = getLastLocation(client);
        if (last != null) {
            new Handler(looper).post(() -> {
                if (mBridges.get(listener) == bridge) {
                    listener.onLocationChanged(last);
                }
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener bridge = mBridges.remove(listener);
        if (bridge != null) {
            manager(client).removeUpdates(bridge);
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
