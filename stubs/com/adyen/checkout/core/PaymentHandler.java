/*
 * Stand-in for Adyen Checkout 2.x's PaymentHandler (one payment of a session). Not the library's
 * code: written for this project from how the app calls it. initiatePayment answers at once, with no
 * redirect or extra details, with a PaymentResult whose payload is JSON text:
 *   {"resultCode":"Refused"|"Authorised","paymentMethod":<brand tx variant or method type>,
 *    "cardSummary":<last 4 digits>,"holderName":<holder>}
 * "Authorised" only after a test's PaymentController.approveForTest(true).
 */
package com.adyen.checkout.core;

import android.app.Activity;
import android.util.Base64;

import com.adyen.checkout.core.card.CardType;
import com.adyen.checkout.core.handler.AdditionalDetailsHandler;
import com.adyen.checkout.core.handler.RedirectHandler;
import com.adyen.checkout.core.model.CardDetails;
import com.adyen.checkout.core.model.PaymentMethod;
import com.adyen.checkout.core.model.PaymentResult;
import com.adyen.checkout.core.model.PaymentSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

public final class PaymentHandler {

    private final Observable<PaymentSession> sessionObservable = new Observable<>();
    private final Observable<PaymentResult> resultObservable = new Observable<>();
    private final Observable<NetworkingState> networkingObservable = new Observable<>();

    PaymentHandler(PaymentSession session) {
        sessionObservable.setValue(session);
        networkingObservable.setValue(new NetworkingState(false));
    }

    public Observable<PaymentSession> getPaymentSessionObservable() {
        return sessionObservable;
    }

    public Observable<PaymentResult> getPaymentResultObservable() {
        return resultObservable;
    }

    public Observable<NetworkingState> getNetworkingStateObservable() {
        return networkingObservable;
    }

    /** The stand-in never redirects. */
    public void setRedirectHandler(Activity activity, RedirectHandler redirectHandler) {
    }

    /** The stand-in never asks for extra details. */
    public void setAdditionalDetailsHandler(Activity activity, AdditionalDetailsHandler additionalDetailsHandler) {
    }

    public void initiatePayment(PaymentMethod paymentMethod, CardDetails cardDetails) {
        networkingObservable.setValue(new NetworkingState(true));
        String number = readNumber(cardDetails.getEncryptedCardNumber());
        List<CardType> types = CardType.estimate(number);
        JSONObject payload = new JSONObject();
        try {
            payload.put("resultCode", PaymentController.isApproved() ? "Authorised" : "Refused");
            payload.put("paymentMethod", types.isEmpty() ? paymentMethod.getType() : types.get(0).getTxVariant());
            payload.put("cardSummary", number.length() >= 4 ? number.substring(number.length() - 4) : number);
            payload.put("holderName", cardDetails.getHolderName());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        resultObservable.setValue(new PaymentResult(payload.toString()));
        networkingObservable.setValue(new NetworkingState(false));
    }

    /** Reads the number back from the stand-in CardEncryptorImpl's field; "" if it cannot. */
    private static String readNumber(String encryptedNumber) {
        if (encryptedNumber == null) {
            return "";
        }
        try {
            String json = new String(Base64.decode(encryptedNumber, Base64.DEFAULT), StandardCharsets.UTF_8);
            return new JSONObject(json).optString("number");
        } catch (IllegalArgumentException | JSONException e) {
            return "";
        }
    }
}
