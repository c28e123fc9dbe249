/*
 * Stand-in for Adyen Checkout 2.x's NetworkingState. Not the library's code: written for this project
 * from how the app calls it.
 */
package com.adyen.checkout.core;

public final class NetworkingState {

    private final boolean executingRequests;

    NetworkingState(boolean executingRequests) {
        this.executingRequests = executingRequests;
    }

    public boolean isExecutingRequests() {
        return executingRequests;
    }
}
