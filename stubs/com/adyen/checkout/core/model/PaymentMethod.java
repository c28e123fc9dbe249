/*
 * Stand-in for Adyen Checkout 2.x's PaymentMethod. Not the library's code: written for this project from how
 * the app calls it.
 */
package com.adyen.checkout.core.model;

public interface PaymentMethod {

    /** The method's type, e.g. "card". */
    String getType();
}
