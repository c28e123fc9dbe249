/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.remoting.adapters;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps method names ("className.method", "className.prototype.method") to routes. A method with
 * no route is sent as POST to "/" + the method name with dots turned into slashes.
 */
public class RestContract {

    private final Map<String, RestContractItem> items = new HashMap<>();

    public void addItem(RestContractItem item, String method) {
        items.put(method, item);
    }

    public void addItemsFromContract(RestContract contract) {
        items.putAll(contract.items);
    }

    public String getPatternForMethod(String method) {
        RestContractItem item = items.get(method);
        return item != null ? item.getPattern() : "/" + method.replace('.', '/');
    }

    public String getVerbForMethod(String method) {
        RestContractItem item = items.get(method);
        return item != null ? item.getVerb() : "POST";
    }
}
