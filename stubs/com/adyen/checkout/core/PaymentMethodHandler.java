/*
 * Stand-in for Adyen Checkout 2.x's PaymentMethodHandler (the handler of one payment method, e.g.
 * WeChat Pay) and its Factory. Not the library's code: written for this project from how the app uses
 * it.
 */
package com.adyen.checkout.core;

import android.app.Application;

import com.adyen.checkout.core.model.PaymentMethod;
import com.adyen.checkout.core.model.PaymentSession;

public interface PaymentMethodHandler {

    interface Factory {

        boolean supports(Application application, PaymentMethod paymentMethod);

        boolean isAvailableToShopper(Application application, PaymentSession paymentSession,
                                     PaymentMethod paymentMethod);
    }
}
