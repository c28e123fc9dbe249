/*
 * Stand-in for Adyen Checkout 2.x's PaymentMethodImpl. Not the library's code: written for this project from how
 * the app calls it.
 */
package com.adyen.checkout.core.internal.model;

import com.adyen.checkout.core.model.PaymentMethod;

import java.util.List;

public final class PaymentMethodImpl implements PaymentMethod {

    private final String type;

    public PaymentMethodImpl(String type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    /** The first method of the given type, or null. */
    public static PaymentMethod findByType(List<PaymentMethod> methods, String type) {
        if (methods != null) {
            for (PaymentMethod method : methods) {
                if (type.equals(method.getType())) {
                    return method;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return type;
    }
}
