/*
 * Groups rides under a quote together with its user, and asks the server to cancel some of those
 * rides through the model's remote "cancel" method.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.Transient;
import com.galdano.android.remoting.adapters.Adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Quote extends Model {

    ArrayList<Ride>                     rides;
    User                                user;

    /**
     * Sends the given numeric ride ids as the "rides" argument. The response body is ignored; only
     * success or the error is passed on to the callback.
     */
    @Transient
    public void cancelRides(long[] rides, final VoidCallback callback) {
        Map<String,Object> arguments = new HashMap<>();
        arguments.put("rides", rides);

        invokeMethod("cancel", arguments, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Makes the same remote call as the long[] overload, but first collects each ride's id as a
     * string. Every element of the list must therefore be non-null.
     */
    @Transient
    public void cancelRides(ArrayList<Ride> rides, final VoidCallback callback) {
        Map<String,Object> arguments = new HashMap<>();

        ArrayList<String> rideIds = new ArrayList<>();
        for (Ride ride : rides) {
            rideIds.add(ride.getId());
        }

        arguments.put("rides", rideIds);

        invokeMethod("cancel", arguments, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess();
            }
        });
    }

    public ArrayList<Ride> getRides() {
        return rides;
    }

    public User getUser() {
        return user;
    }

    public void setRides(ArrayList<Ride> rides) {
        this.rides = rides;
    }

    public void setUser(User user) {
        this.user = user;
    }

}
