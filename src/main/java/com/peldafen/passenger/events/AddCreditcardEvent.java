/*
 * The two-argument constructor leaves the message null; the three-argument one chains to it and
 * then sets the message.
 */
package com.peldafen.passenger.events;

/**
 * Result of adding a credit card. On success mPaymentDataId is the new payment data, on failure
 * mMessage tells why.
 */
public class AddCreditcardEvent {
    private final boolean mSuccess;
    private final String mPaymentDataId;
    /**
     * Not final, because the two-argument constructor leaves it unassigned and the chained
     * constructor assigns it afterwards.
     */
    private String mMessage;

    public AddCreditcardEvent(boolean success, String paymentDataId) {
        mSuccess = success;
        mPaymentDataId = paymentDataId;
    }

    public AddCreditcardEvent(boolean success, String paymentDataId, String message) {
        this(success, paymentDataId);
        mMessage = message;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getPaymentDataId() {
        return mPaymentDataId;
    }

    public String getMessage() {
        return mMessage;
    }
}
