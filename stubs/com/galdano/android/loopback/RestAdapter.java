/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.loopback;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdano.android.remoting.BeanUtil;

/**
 * Adapter for LoopBack models. It keeps the access token in SharedPreferences and sends it as the
 * "Authorization" header; a stored token is restored at construction through setAccessToken, so
 * a session survives a restart.
 */
public class RestAdapter extends com.galdano.android.remoting.adapters.RestAdapter {

    private static final String SHARED_PREFERENCES_NAME = RestAdapter.class.getCanonicalName();
    private static final String PROPERTY_ACCESS_TOKEN = "accessToken";

    public RestAdapter(Context context, String url) {
        super(context, url);
        setAccessToken(getSharedPreferences().getString(PROPERTY_ACCESS_TOKEN, null));
    }

    private SharedPreferences getSharedPreferences() {
        return getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the token (null removes it) and sends it with every later request.
     */
    public void setAccessToken(String accessToken) {
        getSharedPreferences().edit().putString(PROPERTY_ACCESS_TOKEN, accessToken).commit();
        addHeader("Authorization", accessToken);
    }

    public void clearAccessToken() {
        getSharedPreferences().edit().remove(PROPERTY_ACCESS_TOKEN).commit();
        addHeader("Authorization", null);
    }

    /**
     * A repository of plain models for the class name, e.g. "installation" on /installations.
     */
    public ModelRepository<Model> createRepository(String name) {
        return attach(new ModelRepository<Model>(name, Model.class));
    }

    /**
     * An instance of the repository class (no-argument constructor) bound to this adapter, its
     * routes added to the adapter's contract.
     */
    public <U extends RestRepository> U createRepository(Class<U> repositoryClass) {
        return attach(BeanUtil.newInstance(repositoryClass));
    }

    private <U extends RestRepository> U attach(U repository) {
        repository.setAdapter(this);
        getContract().addItemsFromContract(repository.createContract());
        return repository;
    }
}
