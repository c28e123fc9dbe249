/*
 * Stand-in for Adyen Checkout 2.x's PaymentSetupParametersHandler. Not the library's code: written for this project from how
 * the app calls it.
 */
package com.adyen.checkout.core.handler;

import com.adyen.checkout.core.CheckoutException;
import com.adyen.checkout.core.PaymentSetupParameters;

public interface PaymentSetupParametersHandler {

    void onRequestPaymentSession(PaymentSetupParameters paymentSetupParameters);

    void onError(CheckoutException checkoutException);
}
