/*
 * Stand-in for Braintree 1.x's PayPalAccount. Not the library's code: written for this project from
 * how the app calls it.
 */
package com.braintreepayments.api.models;

public class PayPalAccount extends PaymentMethod {

    private final String email;

    public PayPalAccount(String nonce, String email) {
        super(nonce);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
