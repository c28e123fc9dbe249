/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.remoting.adapters;

/**
 * One route: a URL pattern relative to the adapter's root, with ":name" tokens filled from the
 * call's parameters, and its HTTP verb.
 */
public class RestContractItem {

    private final String pattern;
    private final String verb;

    public RestContractItem(String pattern, String verb) {
        this.pattern = pattern;
        this.verb = verb;
    }

    public String getPattern() {
        return pattern;
    }

    public String getVerb() {
        return verb;
    }
}
