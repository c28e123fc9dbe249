/*
 * Stand-in for Adyen Checkout 2.x's PaymentReference (one payment session). Not the library's code:
 * written for this project from how the app calls it. It gives one payment handler per session.
 */
package com.adyen.checkout.core;

import android.app.Activity;

import com.adyen.checkout.core.model.PaymentSession;

public final class PaymentReference {

    private final PaymentSession session;
    private PaymentHandler handler;

    PaymentReference(PaymentSession session) {
        this.session = session;
    }

    public synchronized PaymentHandler getPaymentHandler(Activity activity) {
        if (handler == null) {
            handler = new PaymentHandler(session);
        }
        return handler;
    }
}
