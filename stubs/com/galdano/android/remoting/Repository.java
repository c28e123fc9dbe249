/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.remoting;

import com.galdano.android.remoting.adapters.Adapter;

import java.util.Map;

/**
 * Creates the objects of one server class and calls its static methods through an adapter.
 */
public class Repository<T extends VirtualObject> {

    private final String className;
    private final Class<T> objectClass;
    private Adapter adapter;

    public Repository(String className) {
        this(className, null);
    }

    public Repository(String className, Class<T> objectClass) {
        this.className = className;
        this.objectClass = objectClass;
    }

    public String getClassName() {
        return className;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * A new object of the repository's class, tied to this repository, with the parameters kept as
     * creation parameters and copied onto its setters.
     */
    @SuppressWarnings("unchecked")
    public T createObject(Map<String, ? extends Object> parameters) {
        Class<?> type = objectClass != null ? objectClass : VirtualObject.class;
        T object = (T) BeanUtil.newInstance(type);
        object.setRepository(this);
        object.setCreationParameters(parameters);
        BeanUtil.setProperties(object, parameters, true);
        return object;
    }

    /**
     * Calls "<className>.<method>" on the adapter.
     */
    public void invokeStaticMethod(String method, Map<String, ? extends Object> parameters, Adapter.Callback callback) {
        if (adapter == null) {
            callback.onError(new IllegalStateException("No adapter for repository " + className));
            return;
        }
        adapter.invokeStaticMethod(className + "." + method, parameters, callback);
    }
}
