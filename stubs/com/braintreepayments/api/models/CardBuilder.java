/*
 * Stand-in for Braintree 1.x's CardBuilder (the card fields to tokenize). Not the library's code:
 * written for this project from how the app calls it. The stand-in Braintree does not look at the
 * fields, so they are accepted and not kept.
 */
package com.braintreepayments.api.models;

public class CardBuilder {

    public CardBuilder cardholderName(String cardholderName) {
        return this;
    }

    public CardBuilder cardNumber(String cardNumber) {
        return this;
    }

    public CardBuilder expirationMonth(String expirationMonth) {
        return this;
    }

    public CardBuilder expirationYear(String expirationYear) {
        return this;
    }

    public CardBuilder cvv(String cvv) {
        return this;
    }
}
