/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.loopback.callbacks;

import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.Repository;
import com.galdano.android.remoting.VirtualObject;
import com.galdano.android.remoting.adapters.Adapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns a JSON array reply into an ArrayList of objects of the repository (empty for a null
 * reply); elements that are not objects are left out.
 */
public class JsonArrayParser<T extends VirtualObject> extends Adapter.JsonArrayCallback {

    private final Repository<T> repository;
    private final ListCallback<T> callback;

    public JsonArrayParser(Repository<T> repository, ListCallback<T> callback) {
        this.repository = repository;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONArray response) {
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; response != null && i < response.length(); i++) {
            JSONObject object = response.optJSONObject(i);
            if (object != null) {
                list.add(repository.createObject(JsonUtil.fromJson(object)));
            }
        }
        callback.onSuccess(list);
    }

    @Override
    public void onError(Throwable t) {
        callback.onError(t);
    }
}
