/*
 * Base repository over the REST adapter: it casts the remoting adapter to RestAdapter, takes the
 * Android context from it, and gives subclasses an empty contract that they extend with their
 * routes.
 */
package com.galdano.android.loopback;

import android.content.Context;

import com.galdano.android.remoting.Repository;
import com.galdano.android.remoting.VirtualObject;
import com.galdano.android.remoting.adapters.RestContract;

public class RestRepository<T extends VirtualObject> extends Repository<T> {

    public RestRepository(String className) {
        super(className);
    }

    public RestRepository(String className, Class<T> modelClass) {
        super(className, modelClass);
    }

    public RestContract createContract() {
        return new RestContract();
    }

    public RestAdapter getRestAdapter() {
        return (RestAdapter) getAdapter();
    }

    protected Context getApplicationContext() {
        return getRestAdapter().getApplicationContext();
    }
}
