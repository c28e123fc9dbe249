/*
 * Fetches travel-time estimates from the backend's REST API. ETAManager builds one ETARepository
 * through Backend's shared rest adapter, and its contract adds two GET routes: "/eta" for an
 * estimate between two points and "/eta/:rideId" for an existing ride. getEta and getRideEta fill
 * a parameter map and invoke these routes by name. Both turn a JSON reply into an Eta with
 * createObject, and both report a null reply as a successful null result.
 */
package com.peldafen.passenger.data.managers;

import com.google.android.gms.maps.model.LatLng;
import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.BuildConfig;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Eta;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ETAManager {
    private ETARepository mETARepository;


    ETAManager(Backend backend){
        mETARepository = backend.getRestAdapter().createRepository(ETARepository.class);
    }

    public ETARepository getmETARepository() {
        return mETARepository;
    }

    public static class ETARepository extends PersistedModelRepository<Eta> {
        public ETARepository() {
            super("eta", null, Eta.class);
        }
        @Override
        public RestContract createContract() {
            RestContract rc = super.createContract();
            String className = getClassName();
            // The names "eta" and "rideEta" after the class name must match the strings passed to
            // invokeStaticMethod in getEta and getRideEta.
            rc.addItem(new RestContractItem("/eta", "GET"),
                    className + ".eta");
            // The ":rideId" segment names the same key that getRideEta puts into its parameters.
            rc.addItem(new RestContractItem("/eta/:rideId", "GET"),
                    className + ".rideEta");
            return rc;
        }

        /**
         * Gets the ETA between the given points; either point may be null
         */
        public void getEta(LatLng origin, LatLng destination, final ObjectCallback<Eta> callback) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            // Each point adds its own pair of keys only when it is non-null. For example, an
            // origin with a null destination sends departureLat and departureLng and no arrival
            // keys; with both null, only the optional backend key remains.
            if (origin != null) {
                parameters.put("departureLat", origin.latitude);
                parameters.put("departureLng", origin.longitude);
            }
            if (destination != null) {
                parameters.put("arrivalLat", destination.latitude);
                parameters.put("arrivalLng", destination.longitude);
            }
            // The build-time DISPATCH_BACKEND value is added as "backend" only when Utils.isNull
            // is false for it; otherwise the server gets no such key.
            if (!Utils.isNull(BuildConfig.DISPATCH_BACKEND)) {
                parameters.put("backend", BuildConfig.DISPATCH_BACKEND);
            }
            invokeStaticMethod("eta", parameters, new Adapter.JsonObjectCallback() {
                @Override
                public void onError(Throwable error) {
                    callback.onError(error);
                }
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // A null reply reaches the callback as onSuccess(null), not as an error, so
                    // callers must handle a null Eta.
                    Eta eta = null;
                    if (jsonObject != null) {
                        eta = createObject(JsonUtil.fromJson(jsonObject));
                    }

                    callback.onSuccess(eta);
                }
            });
        }

        /**
         * Gets the ETA for a ride
         */
        public void getRideEta(String rideId, final ObjectCallback<Eta> callback) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            // The ride id is sent as given, and a null id is still put into the map.
            parameters.put("rideId", rideId);
            invokeStaticMethod("rideEta", parameters, new Adapter.JsonObjectCallback() {
                @Override
                public void onError(Throwable error) {
                    callback.onError(error);
                }
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // As in getEta, a null reply gives onSuccess(null).
                    Eta eta = null;
                    if (jsonObject != null) {
                        eta = createObject(JsonUtil.fromJson(jsonObject));
                    }

                    callback.onSuccess(eta);
                }
            });
        }
    }

}
