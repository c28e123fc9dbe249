/*
 * Reports the result of a setup request. It holds either the raw response string, from the first
 * constructor, or the Throwable, from the second. The response is parsed into a map only when
 * getData is first called.
 */
package com.peldafen.passenger.events;

import com.galdano.android.remoting.JsonUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FinishSetupEvent {
    private final boolean success;
    private Throwable error;
    private String response;
    private Map<String, Object> data;

    public FinishSetupEvent(boolean success, String response) {
        this.success = success;
        this.response = response;
    }

    public FinishSetupEvent(boolean success, Throwable error) {
        this.success = success;
        this.error = error;
    }

    /**
     * Returns null for a failed event or a parse error; otherwise the parsed map is cached in data
     * and returned on later calls without parsing again.
     */
    public Map<String, Object> getData() {
        if (!isSuccess()) {
            return null;
        }

        if (data != null) {
            return data;
        }

        Object obj = null;
        try {
            obj = new JSONTokener(response).nextValue();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // The parsed value is cast to JSONObject, so the response must hold a JSON object at its
        // top level.
        data = JsonUtil.fromJson((JSONObject) obj);

        return data;
    }

    public Throwable getError() {
        return error;
    }

    public String getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return success;
    }
}
