/*
 * Stand-in for Adyen Checkout 2.x's RedirectDetails. Not the library's code: written for this project from how
 * the app calls it.
 */
package com.adyen.checkout.core.model;

import android.net.Uri;

public interface RedirectDetails {

    Uri getUri();
}
