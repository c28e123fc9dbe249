/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.loopback;

/**
 * The login reply: its id is the access token, userId the logged-in user.
 */
public class AccessToken extends Model {

    private Object userId;

    public Object getUserId() {
        return userId;
    }

    public void setUserId(Object userId) {
        this.userId = userId;
    }
}
