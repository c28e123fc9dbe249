/*
 * Stand-in for Adyen Checkout 2.x's PaymentSetupParameters. Not the library's code: written for this
 * project from how the app calls it. The SDK token is made by the stand-in PaymentController.
 */
package com.adyen.checkout.core;

public final class PaymentSetupParameters {

    private final String sdkToken;

    PaymentSetupParameters(String sdkToken) {
        this.sdkToken = sdkToken;
    }

    public String getSdkToken() {
        return sdkToken;
    }
}
