/*
 * Stand-in for the checkout UI's CheckoutMethod (one payment method offered to the shopper). Not the
 * library's code: written for this project from how app/wechatpay uses it.
 */
package app.checkout.sdk.ui.methods.base.common;

import android.app.Application;

import com.adyen.checkout.core.model.PaymentMethod;

public abstract class CheckoutMethod {

    private final PaymentMethod paymentMethod;

    protected CheckoutMethod(Application application, PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public abstract void startPayment(CheckoutHost checkoutHost);
}
