/*
 * Stand-in for Adyen Checkout 2.x's WeChatPayHandler. Not the library's code: written for this
 * project from how the app calls it. The factory supports the "wechatpaySDK" method type, which is
 * available to the shopper only when the WeChat app (package com.tencent.mm) is installed; it is not
 * installed here unless a test installs it.
 */
package com.adyen.checkout.wechatpay;

import android.app.Application;
import android.content.pm.PackageManager;

import com.adyen.checkout.core.PaymentMethodHandler;
import com.adyen.checkout.core.PaymentReference;
import com.adyen.checkout.core.model.PaymentMethod;
import com.adyen.checkout.core.model.PaymentSession;

public final class WeChatPayHandler implements PaymentMethodHandler {

    public static final PaymentMethodHandler.Factory FACTORY = new PaymentMethodHandler.Factory() {
        @Override
        public boolean supports(Application application, PaymentMethod paymentMethod) {
            return "wechatpaySDK".equals(paymentMethod.getType());
        }

        @Override
        public boolean isAvailableToShopper(Application application, PaymentSession paymentSession,
                                            PaymentMethod paymentMethod) {
            try {
                application.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    };

    public WeChatPayHandler(PaymentReference paymentReference, PaymentMethod paymentMethod) {
    }
}
