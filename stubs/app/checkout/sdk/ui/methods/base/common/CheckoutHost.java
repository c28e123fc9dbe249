/*
 * Stand-in for the checkout UI's CheckoutHost (the screen that runs a payment method). Not the
 * library's code: written for this project from how app/wechatpay calls it.
 */
package app.checkout.sdk.ui.methods.base.common;

import com.adyen.checkout.core.PaymentMethodHandler;
import com.adyen.checkout.core.PaymentReference;

public interface CheckoutHost {

    PaymentReference getPaymentReference();

    void setPaymentHandler(PaymentMethodHandler paymentMethodHandler);
}
