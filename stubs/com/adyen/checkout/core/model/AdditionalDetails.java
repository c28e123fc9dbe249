/*
 * Stand-in for Adyen Checkout 2.x's AdditionalDetails. Not the library's code: written for this project from how
 * the app calls it.
 */
package com.adyen.checkout.core.model;

import java.util.List;

public interface AdditionalDetails {

    List<InputDetail> getInputDetails();
}
