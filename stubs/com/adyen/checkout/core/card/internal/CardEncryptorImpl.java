/*
 * Stand-in for Adyen Checkout 2.x's CardEncryptorImpl. Not the library's code: written for this
 * project from how the app calls it. There is no real encryption here: each "encrypted" field is the
 * Base64 of a small JSON object holding that card field (separators dropped from the number) and the
 * session's generation time, so the stand-in payment handler can read the number back.
 */
package com.adyen.checkout.core.card.internal;

import android.util.Base64;

import com.adyen.checkout.core.card.Card;
import com.adyen.checkout.core.card.EncryptedCard;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.Callable;

public final class CardEncryptorImpl {

    public Callable<EncryptedCard> encryptFields(Card card, Date generationTime, String publicKey) {
        return () -> {
            // The key is only checked for being present and never used to encrypt in this stub,
            // whereas the library encrypts each card field with it.
            if (publicKey == null || publicKey.isEmpty()) {
                throw new IllegalArgumentException("No public key");
            }
            String time = String.valueOf(generationTime.getTime());
            String number = card.getNumber() == null ? null : card.getNumber().replaceAll("[^0-9]", "");
            return new EncryptedCard(
                    field("number", number, time),
                    field("expiryMonth", card.getExpiryMonth(), time),
                    field("expiryYear", card.getExpiryYear(), time),
                    field("cvc", card.getSecurityCode(), time));
        };
    }

    private static String field(String name, Object value, String time) throws JSONException {
        if (value == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put(name, String.valueOf(value));
        json.put("generationtime", time);
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
