/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.loopback.callbacks;

import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.Repository;
import com.galdano.android.remoting.VirtualObject;
import com.galdano.android.remoting.adapters.Adapter;

import org.json.JSONObject;

/**
 * Turns a JSON object reply into an object of the repository (null for a null reply).
 */
public class JsonObjectParser<T extends VirtualObject> extends Adapter.JsonObjectCallback {

    private final Repository<T> repository;
    private final ObjectCallback<T> callback;

    public JsonObjectParser(Repository<T> repository, ObjectCallback<T> callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
        callback.onSuccess(response == null ? null : repository.createObject(JsonUtil.fromJson(response)));
    }

    @Override
    public void onError(Throwable t) {
        callback.onError(t);
    }
}
