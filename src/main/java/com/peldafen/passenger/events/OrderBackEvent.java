/*
 * Holds a single public flag set at construction.
 */
package com.peldafen.passenger.events;

/**
 * Back in the order flow; mDidBack tells that the sender has already handled it.
 */
public class OrderBackEvent {
    public boolean mDidBack;

    public OrderBackEvent(boolean didBack) {
        mDidBack = didBack;
    }
}
