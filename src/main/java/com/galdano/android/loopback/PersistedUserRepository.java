/*
 * Adds login state to the persisted user repository. The current user id lives in a private
 * SharedPreferences file, written as a one-element JSON array and read lazily once per instance.
 * loginUser sets the id from the returned access token, logout clears it, and setCurrentUserId
 * keeps the in-memory and stored copies together. The current user object is held in
 * cachedCurrentUser and is otherwise rebuilt from the local SnappyDB cache.
 */
package com.galdano.android.loopback;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersistedUserRepository<U extends User> extends PersistedModelRepository<U> {
    public static final String PROPERTY_CURRENT_USER_ID = "currentUserId";
    public static final String SHARED_PREFERENCES_NAME =RestAdapter.class.getCanonicalName();

    private AccessTokenRepository accessTokenRepository;
    private Object currentUserId;
    /**
     * Set before the read, so a missing or unparsable stored value is tried only once.
     */
    private boolean isCurrentUserIdLoaded;

    protected U cachedCurrentUser;

    public PersistedUserRepository(String className, Class<U> modelClass) {
        this(className, null, modelClass);
    }

    public PersistedUserRepository(String className, String nameForRestUrl, Class<U> modelClass) {
        super(className, nameForRestUrl, modelClass);
    }

    /**
     * Created through the rest adapter on first use and reused afterwards.
     */
    private AccessTokenRepository getAccessTokenRepository() {
        if (accessTokenRepository == null) {
            accessTokenRepository = getRestAdapter().createRepository(AccessTokenRepository.class);
        }
        return accessTokenRepository;
    }

    private SharedPreferences getSharedPreferences() {
        return getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private void loadCurrentUserIdIfNotLoaded() {
        if (isCurrentUserIdLoaded) return;
        isCurrentUserIdLoaded = true;

        // The one-element array keeps the id's JSON type, e.g. a stored [42] yields the number 42
        // and ["a1"] yields the string a1.
        String serialized = getSharedPreferences().getString(PROPERTY_CURRENT_USER_ID, null);
        if (serialized == null) return;
        try {
            JSONArray jsonArray = new JSONArray(serialized);
            // Going through setCurrentUserId writes the same value back and clears
            // cachedCurrentUser.
            setCurrentUserId(jsonArray.get(0));

        } catch (JSONException e) {
            Log.e("LoopBack", "Cannot parse current user id '" + serialized + "'",
                    e);
        }
    }

    /**
     * For id 42 this stores the string "[42]" under currentUserId; commit writes synchronously.
     */
    private void saveCurrentUserId() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        JSONArray json = new JSONArray();
        json.put(getCurrentUserId());
        editor.putString(PROPERTY_CURRENT_USER_ID, json.toString());
        editor.commit();
    }

    @Override
    public RestContract createContract() {
        RestContract contract = super.createContract();
        String className = getClassName();
        // For a REST name "users" the routes are POST /users/login?include=user and POST
        // /users/logout, registered under "<className>.login" and "<className>.logout".
        contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/login?include=user",
                        "POST"),
                className + ".login");
        contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/logout",
                        "POST"),
                className + ".logout");
        return contract;
    }


    public U createUser(String email,
                        String password) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("password", password);
        return createObject(params);
    }

    public U createUser(String email,
                        String password,
                        Map<String, ? extends Object> additionalProperties) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Extra properties go in first, so email and password win when the map holds the same
        // keys.
        params.putAll(additionalProperties);
        params.put("email", email);
        params.put("password", password);
        return createObject(params);
    }

    public void findCurrentUser(final ObjectCallback<U> callback) {
        // With no current user id the callback receives null and no request is made.
        if (getCurrentUserId() == null) {
            callback.onSuccess(null);
            return;
        }
        findById(getCurrentUserId(), new ObjectCallback<U>() {
            @Override
            public void onSuccess(U object) {
                cachedCurrentUser = object;
                callback.onSuccess(object);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public U getCachedCurrentUser() {
        if (cachedCurrentUser != null) return cachedCurrentUser;
        if (getCurrentUserId() != null){
            // Falls back to the SnappyDB entry keyed by the id as a string; the result stays null
            // when that entry is absent or no database is bound.
            cachedCurrentUser = fetchCache(String.valueOf(getCurrentUserId()));
        }
        return cachedCurrentUser;
    }

    public Object getCurrentUserId() {
        loadCurrentUserIdIfNotLoaded();
        return currentUserId;
    }


    public void loginUser(String username, String password, final UserRepository.LoginCallback<U> callback) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", username);
        params.put("password", password);
        invokeStaticMethod("login", params, new Adapter.JsonObjectCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                // The whole response body becomes the token, and the token id becomes the
                // adapter's access token. The nested "user" object, when present, is built through
                // createObject, which caches it locally if it has an id.
                AccessToken token = getAccessTokenRepository().createObject(JsonUtil.fromJson(body));

                getRestAdapter().setAccessToken(token.getId().toString());

                JSONObject userJson = body.optJSONObject("user");
                U user = null;
                if (userJson != null) {
                    user = createObject(JsonUtil.fromJson(userJson));
                }

                // setCurrentUserId clears cachedCurrentUser, so the user must be assigned after
                // this call.
                setCurrentUserId(token.getUserId());
                cachedCurrentUser = user;
                callback.onSuccess(token, user);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public void logout(final VoidCallback callback) {
        invokeStaticMethod("logout", null, new Adapter.Callback() {
            @Override
            public void onSuccess(String content) {
                // Local state is cleared only after the server accepts the logout; on error the
                // token and id stay as they were.
                getRestAdapter().clearAccessToken();
                setCurrentUserId(null);
                callback.onSuccess();
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * Clears the cached user and persists the new id; a null id is written as well.
     */
    protected void setCurrentUserId(Object userId) {
        currentUserId = userId;
        cachedCurrentUser=null;
        saveCurrentUserId();
    }
}
