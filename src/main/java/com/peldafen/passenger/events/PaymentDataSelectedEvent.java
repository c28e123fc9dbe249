/*
 * Immutable pair set by its only constructor, which takes both values as given without checking
 * them.
 */
package com.peldafen.passenger.events;

import com.peldafen.passenger.data.models.PaymentData;

/**
 * Posted (sticky) when a payment is picked for the order: stored payment data, or (paymentData
 * null) a payment method by its id.
 */
public class PaymentDataSelectedEvent {
    private final PaymentData mPaymentData;
    private final String mPaymentmethodId;

    public PaymentDataSelectedEvent(PaymentData paymentData, String paymentmethodId) {
        mPaymentData = paymentData;
        mPaymentmethodId = paymentmethodId;
    }

    public PaymentData getPaymentData() {
        return mPaymentData;
    }

    public String getPaymentmethodId() {
        return mPaymentmethodId;
    }
}
