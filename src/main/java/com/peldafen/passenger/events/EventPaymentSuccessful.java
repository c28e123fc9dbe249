/*
 * The final paid flag is fixed at construction, so this one event class reports both outcomes.
 */
package com.peldafen.passenger.events;

/**
 * Posted (sticky) when a payment for a ride has finished, paid or not.
 */
public class EventPaymentSuccessful {
    private final boolean mPaid;

    public EventPaymentSuccessful(boolean paid) {
        mPaid = paid;
    }

    public boolean isPaid() {
        return mPaid;
    }
}
