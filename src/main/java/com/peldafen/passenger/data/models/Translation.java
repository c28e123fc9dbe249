/*
 * A string map whose contains is containsKey under a shorter name; lookups are case-sensitive.
 */
package com.peldafen.passenger.data.models;

import java.util.HashMap;

/**
 * The texts of one language, by lower-case key. Stored with Gson as a plain JSON object.
 */
public class Translation extends HashMap<String, String> {

    public boolean contains(String key) {
        return containsKey(key);
    }
}
