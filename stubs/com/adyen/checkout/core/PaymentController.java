/*
 * Stand-in for Adyen Checkout 2.x's PaymentController (start of a payment). Not the library's code:
 * written for this project from how the app calls it. There is no Adyen server here: it answers as a
 * provider that refuses every payment, unless a test has called approveForTest(true) (see
 * PaymentHandler for the result payload). Answers arrive on the main thread.
 */
package com.adyen.checkout.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.adyen.checkout.core.handler.PaymentSetupParametersHandler;
import com.adyen.checkout.core.handler.StartPaymentParametersHandler;
import com.adyen.checkout.core.model.PaymentSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class PaymentController {

    private static volatile boolean sApproved;

    private PaymentController() {
    }

    /** For tests: true makes payments come back "Authorised", false (the default) "Refused". */
    public static void approveForTest(boolean approved) {
        sApproved = approved;
    }

    static boolean isApproved() {
        return sApproved;
    }

    /**
     * Asks for a payment session. The SDK token handed to the app is the Base64 of a JSON object
     * naming the platform and the app.
     */
    public static void startPayment(Activity activity, PaymentSetupParametersHandler handler) {
        String token;
        try {
            JSONObject json = new JSONObject();
            json.put("platform", "android");
            json.put("appId", activity.getPackageName());
            json.put("generationtime", System.currentTimeMillis());
            token = Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        PaymentSetupParameters parameters = new PaymentSetupParameters(token);
        new Handler(Looper.getMainLooper()).post(() -> handler.onRequestPaymentSession(parameters));
    }

    /** Opens the session the app's backend returned (see PaymentSession.fromEncoded). */
    public static void handlePaymentSessionResponse(Activity activity, String encodedPaymentSession,
                                                    StartPaymentParametersHandler handler) {
        PaymentSession session = PaymentSession.fromEncoded(encodedPaymentSession);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (session == null) {
                handler.onError(new CheckoutException("Empty payment session"));
            } else {
                handler.onPaymentInitialized(new StartPaymentParameters(new PaymentReference(session)));
            }
        });
    }
}
