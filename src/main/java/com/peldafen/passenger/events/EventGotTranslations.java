/*
 * Immutable result flag; false means the fetch ended without success, so translations may be
 * missing.
 */
package com.peldafen.passenger.events;

/**
 * Posted (sticky) when fetching the translations has finished.
 */
public class EventGotTranslations {
    private final boolean mSuccess;

    public EventGotTranslations(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
