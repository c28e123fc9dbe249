/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (getFrom = sender, getData = data). Not the
 * library's code: written for this project from how the app calls it. A test builds one from a
 * Bundle (key "from" = sender, every other string extra = data) or from a sender and a data map.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only "from" is kept out of data; the library also drops reserved keys such as
            // "google."-prefixed ones and collapse_key.
            if (!"from".equals(key) && value != null) {
                data.put(key, String.valueOf(value));
            }
        }
    }

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        if (data != null) {
            this.data.putAll(data);
        }
    }

    /** The sender: a sender id or "/topics/<name>". */
    public String getFrom() {
        return from;
    }

    /** The data pairs of the push. */
    public Map<String, String> getData() {
        return data;
    }
}
