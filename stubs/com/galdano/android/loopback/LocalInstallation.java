/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.loopback;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdano.android.loopback.callbacks.VoidCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * This device's record in the server's "installation" model. Its id and device token are kept in
 * SharedPreferences and loaded at construction; save() stores them again once the server has
 * accepted the record.
 */
public class LocalInstallation {

    private static final String SHARED_PREFERENCES_NAME = LocalInstallation.class.getCanonicalName();

    private final Context context;
    private final RestAdapter adapter;
    private Object id;
    private String appId;
    private String userId;
    private String deviceToken;

    public LocalInstallation(Context context, RestAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
        SharedPreferences preferences = getSharedPreferences();
        id = preferences.getString("id", null);
        deviceToken = preferences.getString("deviceToken", null);
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * POST /installations without an id, PUT /installations/:id with one.
     */
    public void save(final VoidCallback callback) {
        Map<String, Object> values = new HashMap<>();
        if (id != null) {
            values.put("id", id);
        }
        values.put("appId", appId);
        values.put("appVersion", appVersion());
        values.put("userId", userId);
        values.put("deviceType", "android");
        values.put("deviceToken", deviceToken);
        values.put("timeZone", TimeZone.getDefault().getID());
        values.put("status", "Active");
        final Model model = adapter.createRepository("installation").createObject(values);
        model.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                id = model.getId();
                getSharedPreferences().edit()
                        .putString("id", id != null ? String.valueOf(id) : null)
                        .putString("deviceToken", deviceToken)
                        .commit();
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    private String appVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
