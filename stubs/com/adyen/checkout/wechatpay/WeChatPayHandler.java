/*
 * Stand-in for Adyen Checkout 2.x's WeChatPayHandler. Not the library's code: written for this
 * project from how the app calls it. The WeChat app does not exist here, so the factory supports no
 * payment method and the method is never offered.
 */
package com.adyen.checkout.wechatpay;

import android.app.Application;

import com.adyen.checkout.core.PaymentMethodHandler;
import com.adyen.checkout.core.PaymentReference;
import com.adyen.checkout.core.model.PaymentMethod;
import com.adyen.checkout.core.model.PaymentSession;

public final class WeChatPayHandler implements PaymentMethodHandler {

    public static final PaymentMethodHandler.Factory FACTORY = new PaymentMethodHandler.Factory() {
        @Override
        public boolean supports(Application application, PaymentMethod paymentMethod) {
            return false;
        }

        @Override
        public boolean isAvailableToShopper(Application application, PaymentSession paymentSession,
                                            PaymentMethod paymentMethod) {
            return false;
        }
    };

    public WeChatPayHandler(PaymentReference paymentReference, PaymentMethod paymentMethod) {
    }
}
