/*
 * Represents WeChat Pay as a checkout method. Starting a payment builds a WeChatPayHandler from
 * the host's payment reference and this method's payment method, then gives that handler to the
 * host.
 */
package app.wechatpay;

import android.app.Application;

import com.adyen.checkout.core.PaymentReference;
import com.adyen.checkout.core.model.PaymentMethod;
import com.adyen.checkout.wechatpay.WeChatPayHandler;

import app.checkout.sdk.ui.methods.base.common.CheckoutHost;
import app.checkout.sdk.ui.methods.base.common.CheckoutMethod;

public class WeChatPayMethod extends CheckoutMethod {

    /**
     * Package-private, so only code in this package, such as WeChatPayProvider's loader, can
     * create one.
     */
    WeChatPayMethod(Application application, PaymentMethod paymentMethod) {
        super(application, paymentMethod);
    }

    @Override
    public void startPayment(CheckoutHost activity) {
        PaymentReference paymentReference = activity.getPaymentReference();
        WeChatPayHandler weChatPayHandler = new WeChatPayHandler(paymentReference, getPaymentMethod());

        activity.setPaymentHandler(weChatPayHandler);
    }

}
