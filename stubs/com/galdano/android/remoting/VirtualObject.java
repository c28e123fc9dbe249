/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.remoting;

import com.galdano.android.remoting.adapters.Adapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An object living on the server, reached through its repository. The repository is not
 * serialized, so a model put into a Bundle comes back without one.
 */
public class VirtualObject implements Serializable {

    private transient Repository repository;
    protected Map<String, Object> creationParameters = new HashMap<>();

    public VirtualObject() {
    }

    public VirtualObject(Repository repository, Map<String, ? extends Object> creationParameters) {
        this.repository = repository;
        setCreationParameters(creationParameters);
    }

    @Transient
    public Repository getRepository() {
        return repository;
    }

    @Transient
    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    @Transient
    public Map<String, Object> getCreationParameters() {
        return creationParameters;
    }

    @Transient
    public void setCreationParameters(Map<String, ? extends Object> creationParameters) {
        this.creationParameters = creationParameters == null
                ? new HashMap<String, Object>() : new HashMap<String, Object>(creationParameters);
    }

    /**
     * The bean properties of this object, without the @Transient ones.
     */
    public Map<String, ? extends Object> toMap() {
        return BeanUtil.getProperties(this, true, false);
    }

    /**
     * Calls "<className>.prototype.<method>" with the creation parameters and the given ones.
     */
    public void invokeMethod(String method, Map<String, ? extends Object> parameters, Adapter.Callback callback) {
        if (repository == null || repository.getAdapter() == null) {
            callback.onError(new IllegalStateException("No repository/adapter for " + getClass().getSimpleName()));
            return;
        }
        repository.getAdapter().invokeInstanceMethod(repository.getClassName() + ".prototype." + method,
                creationParameters, parameters, callback);
    }
}
