/*
 * Stand-in for Adyen Checkout 2.x's PaymentSession. Not the library's code: written for this project
 * from how the app calls it. fromEncoded() reads the session text the app's backend hands over: if it
 * is JSON, or Base64 of JSON, its "paymentMethods" (objects with a "type"), "oneClickPaymentMethods"
 * and "publicKey" are used; anything missing falls back to one "card" method and a fixed key.
 */
package com.adyen.checkout.core.model;

import android.util.Base64;

import com.adyen.checkout.core.internal.model.PaymentMethodImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class PaymentSession {

    private final List<PaymentMethod> paymentMethods;
    private final List<PaymentMethod> oneClickPaymentMethods;
    private final String publicKey;
    private final Date generationTime = new Date();

    private PaymentSession(List<PaymentMethod> paymentMethods, List<PaymentMethod> oneClickPaymentMethods,
                           String publicKey) {
        this.paymentMethods = paymentMethods;
        this.oneClickPaymentMethods = oneClickPaymentMethods;
        this.publicKey = publicKey;
    }

    /** The session for the given text; null for a null or empty text. */
    public static PaymentSession fromEncoded(String encoded) {
        if (encoded == null || encoded.trim().isEmpty()) {
            return null;
        }
        JSONObject json = parse(encoded.trim());
        if (json == null) {
            try {
                json = parse(new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                json = null;
            }
        }
        List<PaymentMethod> methods = methods(json, "paymentMethods");
        if (methods.isEmpty()) {
            methods.add(new PaymentMethodImpl("card"));
        }
        String key = json == null ? "" : json.optString("publicKey");
        return new PaymentSession(methods, methods(json, "oneClickPaymentMethods"),
                key.isEmpty() ? "stand-in-public-key" : key);
    }

    public List<PaymentMethod> getPaymentMethods() {
        return Collections.unmodifiableList(paymentMethods);
    }

    public List<PaymentMethod> getOneClickPaymentMethods() {
        return Collections.unmodifiableList(oneClickPaymentMethods);
    }

    public Date getGenerationTime() {
        return generationTime;
    }

    public String getPublicKey() {
        return publicKey;
    }

    private static JSONObject parse(String text) {
        if (!text.startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static List<PaymentMethod> methods(JSONObject json, String name) {
        List<PaymentMethod> list = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject method = array.optJSONObject(i);
            if (method != null && method.has("type")) {
                list.add(new PaymentMethodImpl(method.optString("type")));
            }
        }
        return list;
    }
}
