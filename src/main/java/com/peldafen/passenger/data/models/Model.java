/*
 * Base class for the app's persisted models. It keeps a String copy of the id next to the
 * library's own, and when converting to a map it drops an empty id and null values.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.PersistedModel;
import com.galdano.android.remoting.Repository;
import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Model extends PersistedModel implements Serializable {

    private String id;

    public Model() {
        this(null, null);
    }

    public Model(Repository repository, Map<String, ? extends Object> state) {
        super(repository, state);
    }

    /**
     * The parent stores the id first and the cast follows, so a non-String id throws
     * ClassCastException after the parent already holds it.
     */
    public void setId(Object id) {
        super.setId(id);
        this.id = (String) id;
    }


    @Override
    public String getId() {
        // The first call copies the parent's id as text and caches it; later calls return the
        // cached copy.
        if (id == null) {
            Object id = super.getId();
            if (id != null) {
                this.id = String.valueOf(id);

            }
        }
        return id;
    }


    @Override
    public Map<String, ? extends Object> toMap() {
        Map<String, ? extends Object> state = super.toMap();
        Map<String, Object> map = new HashMap<>();

        // An empty id is removed so the map does not carry an id entry.
        if (Utils.isNull(getId())) {
            state.remove("id");
        }

        // drop entries whose value is null
        for (Object key : state.keySet()) {
            if (state.get(key) != null) {
                map.put((String) key, state.get(key));
            }
        }

        return map;

    }

    /**
     * Returns a fixed constant; Order and Payment override it with their own field.
     */
    @Transient
    public String getCompanyId() {
        return "m2UOrEZMiAijFVC9PQ*LpzeZS**3mI+BHOZnDIk2buk=";
    }
}
