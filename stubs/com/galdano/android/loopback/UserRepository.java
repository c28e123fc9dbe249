/*
 * Part of a small replacement of the outside LoopBack Android client (a stand-in), written for
 * this app from the way the app calls it.
 */
package com.galdano.android.loopback;

/**
 * Holds the login callback type (the login itself is in PersistedUserRepository).
 */
public class UserRepository {

    /**
     * In this stub UserRepository extends nothing and has no login or logout calls, unlike the
     * LoopBack class, a ModelRepository of users.
     */
    public interface LoginCallback<U> {
        void onSuccess(AccessToken token, U currentUser);

        void onError(Throwable t);
    }
}
