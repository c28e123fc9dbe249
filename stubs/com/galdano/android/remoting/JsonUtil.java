/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.remoting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts org.json values to plain Java ones (HashMap, ArrayList, null) and back.
 */
public class JsonUtil {

    /**
     * A HashMap of the object's entries, nested objects and arrays converted too; JSON null
     * becomes null. A null object gives null.
     */
    public static Map<String, Object> fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJsonValue(json.opt(key)));
        }
        return map;
    }

    /**
     * An ArrayList of the array's values, converted as in fromJson(JSONObject).
     */
    public static List<Object> fromJson(JSONArray json) {
        if (json == null) {
            return null;
        }
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            list.add(fromJsonValue(json.opt(i)));
        }
        return list;
    }

    private static Object fromJsonValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return fromJson((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return fromJson((JSONArray) value);
        }
        return value;
    }

    /**
     * The JSON form of a value: a Map gives a JSONObject, a collection or array a JSONArray, a
     * model its toMap(), another bean its properties, null JSONObject.NULL; strings, numbers and
     * booleans stay as they are and other JDK values become their text.
     */
    public static Object toJson(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            return value;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object o : (Collection<?>) value) {
                json.put(toJson(o));
            }
            return json;
        }
        if (value instanceof Object[]) {
            JSONArray json = new JSONArray();
            for (Object o : (Object[]) value) {
                json.put(toJson(o));
            }
            return json;
        }
        if (value instanceof VirtualObject) {
            return toJson(((VirtualObject) value).toMap());
        }
        if (BeanUtil.isPlain(value)) {
            return String.valueOf(value);
        }
        return toJson(BeanUtil.getProperties(value, true, false));
    }
}
