/*
 * Immutable wrapper of one Uri fixed at construction; reading its query is left to the receiver.
 */
package com.peldafen.passenger.events;

import android.net.Uri;

/**
 * The link the hosted payment pages return to the app with; its query carries the result.
 */
public class PaymentSetupCallbackEvent {
    private final Uri mUri;

    public PaymentSetupCallbackEvent(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }
}
