/*
 * Stand-in for Adyen Checkout 2.x's observer of a payment handler's values. Not the library's code:
 * written for this project from how the app uses it (lambdas passed to Observable.observe).
 */
package com.adyen.checkout.core;

public interface Observer<T> {

    void onChanged(T value);
}
