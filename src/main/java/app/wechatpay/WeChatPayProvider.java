/*
 * Offers WeChat Pay to the checkout when the session allows it. createLoader only builds a
 * Callable. When that Callable is called, it looks up the session's payment method of type
 * "wechatpaySDK", asks WeChatPayHandler's factory whether that method is supported and available
 * to the shopper, and returns a one-element list holding a WeChatPayMethod. Otherwise it returns
 * null, as createSecondaryLoader always does.
 */
package app.wechatpay;

import android.app.Application;
import android.util.Log;

import com.adyen.checkout.core.internal.model.PaymentMethodImpl;
import com.adyen.checkout.core.model.PaymentMethod;
import com.adyen.checkout.core.model.PaymentSession;
import com.adyen.checkout.wechatpay.WeChatPayHandler;

import app.checkout.sdk.ui.methods.base.common.CheckoutMethod;
import app.checkout.sdk.ui.methods.base.common.CheckoutMethodFactory;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class WeChatPayProvider extends CheckoutMethodFactory {

    public WeChatPayProvider(Application application) {
        super(application);
    }

    @Override
    public Callable<List<CheckoutMethod>> createLoader(PaymentSession paymentSession) {
        return new Loader(getApplication(), paymentSession);
    }

    @Override
    public Callable<List<CheckoutMethod>> createSecondaryLoader(PaymentSession paymentSession) {
        // WeChat Pay offers no secondary loader.
        return null;
    }

    private static final class Loader implements Callable<List<CheckoutMethod>> {
        private final static String TAG = "b$b";

        private final Application application;
        private final PaymentSession session;

        private Loader(Application application, PaymentSession session) {
            this.application = application;
            this.session = session;
        }

        @Override
        public List<CheckoutMethod> call() {
            PaymentMethod paymentMethod = PaymentMethodImpl.findByType(session.getPaymentMethods(), "wechatpaySDK");
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch. It
            // arises when WeChatPayHandler's classes can't be loaded at run time.
            try {
                // The checks short-circuit from left to right. A missing method never reaches the
                // factory, and availability is asked only once support is confirmed.
                if (paymentMethod != null && WeChatPayHandler.FACTORY.supports(application, paymentMethod) &&
                        WeChatPayHandler.FACTORY.isAvailableToShopper(application, session, paymentMethod)) {
                    return Collections.<CheckoutMethod>singletonList(new WeChatPayMethod(application, paymentMethod));
                }
            } catch (NoClassDefFoundError e) {
                // The WeChat Pay module is not on the classpath.
                Log.e(TAG, String.format("PaymentMethod with type %s is present, but the 'checkout-wechatpay' dependency is missing. Add the dependency to your dependency list.",
                        paymentMethod));
            } catch (Exception e) {
                // Any other exception is logged as a warning and swallowed, so the loader returns
                // null instead of throwing.
                Log.w(TAG, e);
            }
            return null;
        }

    }

}
