/*
 * Stand-in for Adyen Checkout 2.x's PaymentResult. Not the library's code: written for this project from how
 * the app calls it. The payload is the JSON text made by the stand-in
 * PaymentHandler.
 */
package com.adyen.checkout.core.model;

public final class PaymentResult {

    private final String payload;

    public PaymentResult(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
