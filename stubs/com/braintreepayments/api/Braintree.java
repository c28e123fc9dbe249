/*
 * Stand-in for Braintree 1.x's Braintree client. Not the library's code: written for this project
 * from how the app calls it. There is no Braintree server or PayPal app here: setup succeeds for any
 * non-empty client token, and it answers as a provider that declines every card and PayPal account
 * (tokenize and finishPayWithPayPal deliver nothing to the listeners and log the decline), unless a
 * test has called approveForTest(true): then each gives a new nonce to the nonce listeners and a
 * PaymentMethod (PayPalAccount for PayPal) to the created listeners. Answers arrive on the main
 * thread.
 */
package com.braintreepayments.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PayPalAccount;
import com.braintreepayments.api.models.PaymentMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Braintree {

    /** The action of the intent startPayWithPayPal starts (no activity answers it here). */
    public static final String ACTION_PAY_WITH_PAYPAL = "com.braintreepayments.api.PAY_WITH_PAYPAL";
    /** Extra of the result intent a test may set: the PayPal account's e-mail. */
    public static final String EXTRA_PAYPAL_EMAIL = "email";

    private static volatile boolean sApproved;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();

    public interface Listener {
    }

    public interface PaymentMethodNonceListener extends Listener {
        void onPaymentMethodNonce(String nonce);
    }

    public interface PaymentMethodCreatedListener extends Listener {
        void onPaymentMethodCreated(PaymentMethod paymentMethod);
    }

    public interface BraintreeSetupFinishedListener {
        void onBraintreeSetupFinished(boolean setupSuccessful, Braintree braintree, String errorMessage,
                                      Exception exception);
    }

    private Braintree() {
    }

    /** For tests: true makes cards and PayPal accounts succeed, false (the default) declines them. */
    public static void approveForTest(boolean approved) {
        sApproved = approved;
    }

    public static void setup(Context context, String clientToken, BraintreeSetupFinishedListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (clientToken == null || clientToken.isEmpty()) {
            main.post(() -> listener.onBraintreeSetupFinished(false, null, "No client token",
                    new IllegalArgumentException("No client token")));
        } else {
            Braintree braintree = new Braintree();
            main.post(() -> listener.onBraintreeSetupFinished(true, braintree, null, null));
        }
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void tokenize(CardBuilder cardBuilder) {
        if (sApproved) {
            String nonce = UUID.randomUUID().toString();
            deliver(nonce, new PaymentMethod(nonce));
        } else {
            Log.i("Braintree", "Card declined (stand-in)");
        }
    }

    /** Starts the PayPal flow; the app gets its answer in onActivityResult under requestCode. */
    public void startPayWithPayPal(Activity activity, int requestCode) {
        // No activity answers this action in this stub, and Android throws
        // ActivityNotFoundException from startActivityForResult when none does, whereas the
        // library opens its own PayPal screen.
        activity.startActivityForResult(new Intent(ACTION_PAY_WITH_PAYPAL), requestCode);
    }

    public void finishPayWithPayPal(Activity activity, int resultCode, Intent data) {
        if (sApproved && resultCode == Activity.RESULT_OK) {
            String email = data == null ? null : data.getStringExtra(EXTRA_PAYPAL_EMAIL);
            String nonce = UUID.randomUUID().toString();
            deliver(nonce, new PayPalAccount(nonce, email == null ? "buyer@example.com" : email));
        } else {
            Log.i("Braintree", "PayPal account declined (stand-in)");
        }
    }

    private synchronized void deliver(String nonce, PaymentMethod paymentMethod) {
        for (Listener listener : new ArrayList<>(listeners)) {
            if (listener instanceof PaymentMethodNonceListener) {
                mainHandler.post(() -> ((PaymentMethodNonceListener) listener).onPaymentMethodNonce(nonce));
            }
            if (listener instanceof PaymentMethodCreatedListener) {
                mainHandler.post(() -> ((PaymentMethodCreatedListener) listener).onPaymentMethodCreated(paymentMethod));
            }
        }
    }
}
