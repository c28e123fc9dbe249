/*
 * Stand-in for Adyen Checkout 2.x's StartPaymentParametersHandler. Not the library's code: written for this project from how
 * the app calls it.
 */
package com.adyen.checkout.core.handler;

import com.adyen.checkout.core.CheckoutException;
import com.adyen.checkout.core.StartPaymentParameters;

public interface StartPaymentParametersHandler {

    void onPaymentInitialized(StartPaymentParameters startPaymentParameters);

    void onError(CheckoutException checkoutException);
}
