/*
 * Stand-in for Adyen Checkout 2.x's RedirectHandler. Not the library's code: written for this project from how
 * the app calls it.
 */
package com.adyen.checkout.core.handler;

import com.adyen.checkout.core.model.RedirectDetails;

public interface RedirectHandler {

    void onRedirectRequired(RedirectDetails redirectDetails);
}
