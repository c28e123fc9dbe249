/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.loopback;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.Repository;
import com.galdano.android.remoting.VirtualObject;
import com.galdano.android.remoting.adapters.Adapter;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A model with an id. Values the bean has no property for are kept in overflow and sent back in
 * toMap().
 */
public class Model extends VirtualObject {

    protected Map<String, Object> overflow = new HashMap<>();
    private Object id;

    public Model() {
    }

    public Model(Repository repository, Map<String, ? extends Object> creationParameters) {
        super(repository, creationParameters);
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    /**
     * overflow, then the bean properties, then the id, in one new mutable map.
     */
    @Override
    public Map<String, ? extends Object> toMap() {
        Map<String, Object> map = new HashMap<>(overflow);
        map.putAll(super.toMap());
        map.put("id", getId());
        return map;
    }

    /**
     * Creates the model on the server when it has no id (prototype.create), otherwise updates it
     * (prototype.save); an id in the reply becomes the model's id.
     */
    public void save(final VoidCallback callback) {
        invokeMethod(getId() == null ? "create" : "save", toMap(), new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Object id = response != null ? response.opt("id") : null;
                if (id != null && id != JSONObject.NULL) {
                    setId(String.valueOf(id));
                }
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * Deletes the model on the server (prototype.remove); the reply body is not read.
     */
    public void destroy(final VoidCallback callback) {
        invokeMethod("remove", toMap(), new Adapter.Callback() {
            @Override
            public void onSuccess(String response) {
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }
}
