/*
 * Stand-in for the checkout UI's CheckoutMethodFactory (makes the CheckoutMethods of one provider for
 * a payment session). Not the library's code: written for this project from how app/wechatpay uses it.
 */
package app.checkout.sdk.ui.methods.base.common;

import android.app.Application;

import com.adyen.checkout.core.model.PaymentSession;

import java.util.List;
import java.util.concurrent.Callable;

public abstract class CheckoutMethodFactory {

    private final Application application;

    protected CheckoutMethodFactory(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public abstract Callable<List<CheckoutMethod>> createLoader(PaymentSession paymentSession);

    public abstract Callable<List<CheckoutMethod>> createSecondaryLoader(PaymentSession paymentSession);
}
