/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.remoting.adapters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Map;

/**
 * Calls methods of server classes: static ones ("className.method") and instance ones
 * ("className.prototype.method", with the object's creation parameters).
 */
public abstract class Adapter {

    /**
     * Receives the raw reply body, or the failure.
     */
    public interface Callback {
        void onSuccess(String response);

        void onError(Throwable t);
    }

    /**
     * Parses the body as JSON; an empty body or "null" gives null, a body that is not JSON an
     * error.
     */
    public static abstract class JsonCallback implements Callback {
        public abstract void onSuccess(Object response);

        @Override
        public void onSuccess(String response) {
            Object value;
            try {
                value = response == null || response.trim().length() == 0
                        ? null : new JSONTokener(response).nextValue();
            } catch (JSONException e) {
                onError(e);
                return;
            }
            onSuccess(value == JSONObject.NULL ? null : value);
        }
    }

    /**
     * Expects a JSON object (or null).
     */
    public static abstract class JsonObjectCallback extends JsonCallback {
        public abstract void onSuccess(JSONObject response);

        @Override
        public void onSuccess(Object response) {
            if (response == null || response instanceof JSONObject) {
                onSuccess((JSONObject) response);
            } else {
                onError(new JSONException("Expecting a JSON object: " + response));
            }
        }
    }

    /**
     * Expects a JSON array (or null).
     */
    public static abstract class JsonArrayCallback extends JsonCallback {
        public abstract void onSuccess(JSONArray response);

        @Override
        public void onSuccess(Object response) {
            if (response == null || response instanceof JSONArray) {
                onSuccess((JSONArray) response);
            } else {
                onError(new JSONException("Expecting a JSON array: " + response));
            }
        }
    }

    public abstract void invokeStaticMethod(String method, Map<String, ? extends Object> parameters, Callback callback);

    public abstract void invokeInstanceMethod(String method, Map<String, ? extends Object> constructorParameters,
                                              Map<String, ? extends Object> parameters, Callback callback);
}
