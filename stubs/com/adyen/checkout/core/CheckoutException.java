/*
 * Stand-in for Adyen Checkout 2.x's CheckoutException. Not the library's code: written for this
 * project from how the app calls it.
 */
package com.adyen.checkout.core;

public class CheckoutException extends Exception {

    public CheckoutException(String payload) {
        super(payload);
    }

    /** What went wrong, as text. */
    public String getPayload() {
        return getMessage();
    }
}
