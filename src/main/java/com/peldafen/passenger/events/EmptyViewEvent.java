/*
 * The only state is the final flag given to the constructor: true means the loader is shown, false
 * means the text.
 */
package com.peldafen.passenger.events;

/**
 * Switches the empty view of the result list between its loader and its text.
 */
public class EmptyViewEvent {
    private final boolean mShowLoader;

    public EmptyViewEvent(boolean showLoader) {
        mShowLoader = showLoader;
    }

    public boolean isShowLoader() {
        return mShowLoader;
    }
}
