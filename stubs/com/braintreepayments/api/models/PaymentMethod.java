/*
 * Stand-in for Braintree 1.x's PaymentMethod (a tokenized payment method and its nonce). Not the
 * library's code: written for this project from how the app calls it.
 */
package com.braintreepayments.api.models;

public class PaymentMethod {

    private final String nonce;

    public PaymentMethod(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
