/*
 * Stand-in for Adyen Checkout 2.x's StartPaymentParameters. Not the library's code: written for this
 * project from how the app calls it.
 */
package com.adyen.checkout.core;

public final class StartPaymentParameters {

    private final PaymentReference paymentReference;

    StartPaymentParameters(PaymentReference paymentReference) {
        this.paymentReference = paymentReference;
    }

    public PaymentReference getPaymentReference() {
        return paymentReference;
    }
}
