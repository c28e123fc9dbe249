/*
 * Base for the payment tests: helpers that walk the payment screens as a user does, from login
 * through the payment list, the add-method chooser and its forms, to an order summary and a hosted
 * bank page. loginAnna must run first, since it sets controller and main, which top(), tap(),
 * await(), hostedPage() and returnFromHostedPage() read. It also deletes payment rows that earlier
 * tests left in the backend. Each step waits on the fragment on top of the container or on stored
 * rows. Static card-form flags and provider approvals are reset around every test so no state
 * leaks between tests.
 */
package com.peldafen.passenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.adyen.checkout.core.PaymentController;
import com.adyen.checkout.core.PaymentMethodHandler;
import com.adyen.checkout.core.PaymentReference;
import com.adyen.checkout.core.handler.StartPaymentParametersHandler;
import com.adyen.checkout.core.CheckoutException;
import com.adyen.checkout.core.StartPaymentParameters;
import com.braintreepayments.api.Braintree;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.Harness;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.CreditcardFormFragment;
import com.peldafen.passenger.fragments.IdealBankSelectFragment;
import com.peldafen.passenger.fragments.IdealSetupFragment;
import com.peldafen.passenger.fragments.OnAccountRequestFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import app.checkout.sdk.ui.methods.base.common.CheckoutHost;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Steps of the payment screens as a user takes them, for the payment job and rule tests. */
public abstract class PaymentFlows extends Harness {

    /**
     * Payment method ids compared with the paymentMethodId of stored rows; ADYEN_CC must be among
     * the app's loaded methods before login counts as done.
     */
    static final String ADYEN_CC = "5a00000000000000000000b4";
    static final String ON_ACCOUNT = "5a00000000000000000000b9";

    /**
     * Set by loginAnna; returnFromHostedPage delivers new intents through it, and main is taken
     * from it.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void freshPaymentCaches() throws Exception {
        // a new process: the card form's static flags start unset (Harness clears the app's caches)
        for (String name : new String[]{"mValidCardNumber", "mValidCvc", "mValidExpiryDate"}) {
            // The flags are private static fields, so they are reached by reflection and written
            // with a null target.
            java.lang.reflect.Field f = CreditcardFormFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, false);
        }
    }

    @After
    public void resetProviders() {
        // Both SDKs' test approval switches go back to false after each test, so a test that
        // approved payments cannot make the next one succeed.
        PaymentController.approveForTest(false);
        Braintree.approveForTest(false);
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in as Anna through the login screen and builds the main screen it starts. */
    MainActivity loginAnna() {
        controller = logInAs("anna@example.com", "secret123");
        main = controller.get();
        waitUntil("payment methods", () -> Application.checkPaymentData(ADYEN_CC));
        // the backend stand-in lives as long as the class: earlier tests' accounts go first
        for (Map<String, Object> row : backend.stored("paymentData")) {
            // Each delete goes through the app's repository and is awaited; a failed delete
            // returns its Throwable, which is not checked here.
            done("old account deleted", callback -> Backend.getDefault().getPaymentManager().getPaymentDataRepository().delete((String) row.get("id"), callback));
        }
        return main;
    }

    /** Runs a call of the app's repositories and waits for its answer: true, or the error. */
    static Object done(String what, Consumer<VoidCallback> call) {
        // AtomicReference lets the polling wait see a value set from whichever thread runs the
        // callback; null means no answer yet.
        AtomicReference<Object> done = new AtomicReference<>();
        call.accept(new VoidCallback() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onError(Throwable t) {
                done.set(t);
            }
        });
        waitUntil(what, () -> done.get() != null);
        // Returns true on success or the Throwable from onError, so callers can assert on either.
        return done.get();
    }

    /** Drawer item "payments": the payment settings with its list loaded. */
    void openPayments() {
        main.findViewById(R.id.nav_payments).performClick();
        // The settings count as open only once they are on top and their list has an adapter.
        waitUntil("payment settings", () -> top() instanceof PaymentSettingsFragment && list() != null && list().getAdapter() != null);
    }

    Fragment top() {
        return container(main);
    }

    <T extends Fragment> T await(Class<T> type) {
        // Polls until the top fragment has the type and a created view, since helpers look up
        // child views right after.
        waitUntil(type.getSimpleName(), () -> type.isInstance(top()) && top().getView() != null);
        return type.cast(top());
    }

    ListView list() {
        // Returns null while no screen or view exists, so wait conditions can call it before the
        // screen appears.
        return top() == null || top().getView() == null ? null : (ListView) top().getView().findViewById(R.id.payment_mothodlist);
    }

    /** The rows of the payment list as shown. */
    List<String> rows() {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each row through adapter.getView, so rows not laid out on screen are read
            // too, unlike getChildAt.
            out.add(((TextView) adapter.getView(i, null, list()).findViewById(R.id.row_text)).getText().toString());
        }
        return out;
    }

    void tap(int id) {
        View view = top().getView().findViewById(id);
        // performClick works on hidden views as well, so visibility is asserted first, naming the
        // view's resource entry in the failure.
        assertEquals("visible " + main.getResources().getResourceEntryName(id), View.VISIBLE, view.getVisibility());
        view.performClick();
        // Idling runs the work the click posted before the next step.
        idle();
    }

    void type(int id, String text) {
        EditText field = top().getView().findViewById(id);
        // Focus moves to the field before typing, as a user moving between fields does.
        field.requestFocus();
        field.setText(text);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "yes" in the full-screen add-payment explanation. */
    static void confirmAddDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yes).performClick();
        idle();
    }

    static String text(String key) {
        // Looks up a string resource by its key name through the app's Application.
        return Application.getSharedInstance().getString(key);
    }

    List<Map<String, Object>> stored(String paymentMethodId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : backend.stored("paymentData")) {
            if (paymentMethodId.equals(row.get("paymentMethodId"))) {
                out.add(row);
            }
        }
        return out;
    }

    /** A card stored as the card form stores it, through the app's own repository. */
    static PaymentData saveCard(String label, String number) throws Exception {
        // The object is created empty through the repository, then filled in field by field before
        // saving.
        PaymentData card = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<>());
        HashMap<String, Object> data = new HashMap<>();
        data.put("token", "8415000000000000");
        data.put("label", label);
        data.put("brand", "visa");
        // Card details nest as a JSON object: holder name, number, expiry month 3 and year 2030.
        data.put("card", new JSONObject().put("holderName", "Anna Jansen").put("number", number).put("expiryMonth", 3).put("expiryYear", 2030));
        card.setData(data);
        card.setStatus("completed");
        card.setPaymentMethodId(ADYEN_CC);
        card.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
        // done returns true only on success; an error returns its Throwable, which fails this
        // equality.
        assertEquals(true, done("the card saved", card::save));
        return card;
    }

    /** The Adyen card form filled in as a user does, moving from field to field. */
    void fillCard(String number) {
        await(CreditcardFormFragment.class);
        type(R.id.edit_text_card_holder, "Anna Jansen");
        type(R.id.edit_text_card_number, number);
        type(R.id.edit_text_expire_date, "03/30");
        type(R.id.edit_text_cvc, "737");
        type(R.id.description, "Business");
    }

    /** Fills the card form and adds the card (the provider approving): back in the list with its row. */
    void addCard(String number, String row) {
        fillCard(number);
        // After the add button, the list must be back on top and show the new row's text.
        tap(R.id.add_creditcard);
        await(PaymentSettingsFragment.class);
        waitUntil(row + " listed", () -> list().getAdapter() != null && rows().contains(row));
    }

    void openChooser() {
        openPayments();
        showChooser();
    }

    /** From the payment list: the add button, and the chooser with its methods. */
    void showChooser() {
        tap(R.id.add_payment_data);
        AddPaymentDataFragment chooser = await(AddPaymentDataFragment.class);
        // The container becoming visible is taken as the sign that the chooser's methods have
        // loaded.
        waitUntil("the methods", () -> chooser.getView().findViewById(R.id.sign2pay_container).getVisibility() == View.VISIBLE);
    }

    /** Anna adds a payment method of this row of the chooser and confirms the explanation. */
    void openAddForm(int container) {
        // Login, list, chooser, method row, then the explanation's yes: each step needs the screen
        // the one before opened.
        loginAnna();
        openChooser();
        tap(container);
        confirmAddDialog();
    }

    /** Anna asks to pay on account with this debtor code. */
    void requestOnAccount(String code) {
        openAddForm(R.id.on_account_container);
        await(OnAccountRequestFragment.class);
        type(R.id.debtor_name, code);
        tap(R.id.request_button);
    }

    static Object readField(Object target, String name) {
        try {
            // getDeclaredField sees only fields declared on the runtime class itself, not
            // inherited ones; any reflection failure becomes an AssertionError that fails the
            // test.
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Anna confirms an order paid with iDEAL and picks the first bank: the hosted payment page it opens. */
    Uri orderWithIdeal() {
        loginAnna();
        OrderSummaryFragment summary = openSummary(true);
        // choose takes a string key; the list row shows its translated text.
        choose(summary, "adyen_ideal_direct");
        tap(R.id.confirm_button);
        IdealBankSelectFragment banks = await(IdealBankSelectFragment.class);
        ((ListView) banks.getView().findViewById(R.id.ideal_banks_list)).performItemClick(null, 0, 0);
        // The first bank is picked at position 0 without a row view; the setup screen then opens
        // the hosted page.
        await(IdealSetupFragment.class);
        return hostedPage();
    }

    /** The hosted payment page the app opened in the browser. */
    Uri hostedPage() {
        AtomicReference<Uri> page = new AtomicReference<>();
        waitUntil("the hosted page opened", () -> {
            // Drains started activities in order and keeps the data Uri of the first that has one;
            // intents without data are skipped.
            for (Intent next; page.get() == null && (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                page.set(next.getData());
            }
            return page.get() != null;
        });
        return page.get();
    }

    /** Comes back from the hosted payment page through the app's link, as the browser does. */
    void returnFromHostedPage(String query) {
        // Builds the callback scheme from resources plus ://result? and the query, and delivers it
        // as a new intent to the running activity, as a browser redirect would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.adyen_callback_scheme) + "://result?" + query)));
        idle();
    }

    /** The order summary of a new ride, as the vehicle list opens it (O8/O10). */
    OrderSummaryFragment openSummary(boolean fixedPrice) {
        // the order screen makes the draft ride when the main screen opens
        waitUntil("the draft ride", () -> Backend.getDefault().getOrderManager().getCurrentRideId() != null);
        // Runs the main looper twenty more times so work queued after the draft settles before the
        // summary opens.
        for (int i = 0; i < 20; i++) {
            idle();
        }
        // Fills the extras the vehicle list passes: saloon, price 2500, one to four passengers,
        // and whether the price is fixed.
        Bundle extras = new Bundle();
        extras.putString(main.getString(R.string.bundle_rideid), Backend.getDefault().getOrderManager().getCurrentRideId());
        extras.putString(main.getString(R.string.bundle_orderid), Backend.getDefault().getOrderManager().getCurrentOrderId());
        extras.putString(main.getString(R.string.bundle_vehicle_type), "saloon");
        extras.putLong(main.getString(R.string.bundle_price), 2500L);
        extras.putInt(main.getString(R.string.vehicle_max), 4);
        extras.putInt(main.getString(R.string.vehicle_min), 1);
        extras.putBoolean(main.getString(R.string.bundle_fixed_price), fixedPrice);
        // Replacing the fragment in the container puts the summary on top, where await finds it.
        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, null, true, extras));
        OrderSummaryFragment summary = await(OrderSummaryFragment.class);
        // mRide and mPaymentMethods are private; once both are set, the summary has loaded the
        // ride and the payment methods.
        waitUntil("the summary filled", () -> readField(summary, "mRide") != null && readField(summary, "mPaymentMethods") != null);
        return summary;
    }

    /** Taps the payment row of the summary and picks the method with this tag in the list. */
    void choose(OrderSummaryFragment summary, String label) {
        tap(R.id.summary_payment_methode_container);
        await(PaymentSettingsFragment.class);
        waitUntil("the choices", () -> list() != null && list().getAdapter() != null && rows().contains(text(label)));
        // Finds the position of the translated label in the shown list; performItemClick with no
        // view selects that method.
        int row = rows().indexOf(text(label));
        list().performItemClick(null, row, row);
        // Choosing a method returns to the summary.
        await(OrderSummaryFragment.class);
    }

    /** A checkout screen offering the methods of WeChat Pay's provider. */
    static class Host implements CheckoutHost {
        /**
         * Handed to the checkout UI as the payment reference of its session.
         */
        final PaymentReference reference;
        /**
         * Captures the handler the checkout UI passes in, so tests can drive it; null until then.
         */
        PaymentMethodHandler handler;

        Host(PaymentReference reference) {
            this.reference = reference;
        }

        @Override
        public PaymentReference getPaymentReference() {
            return reference;
        }

        @Override
        public void setPaymentHandler(PaymentMethodHandler paymentMethodHandler) {
            handler = paymentMethodHandler;
        }
    }

    static PaymentReference session(String json) {
        AtomicReference<PaymentReference> ref = new AtomicReference<>();
        // A bare activity, built only to give the controller a context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentController.handlePaymentSessionResponse(activity, json, new StartPaymentParametersHandler() {
            @Override
            public void onPaymentInitialized(StartPaymentParameters parameters) {
                ref.set(parameters.getPaymentReference());
            }

            // Errors are ignored, so a failing session leaves the reference null.
            @Override
            public void onError(CheckoutException e) {
            }
        });
        // Idling lets a callback posted on the main looper run before the reference is read.
        idle();
        return ref.get();
    }

    static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        // Registers a package under this name in the shadowed package manager, so checks for the
        // installed app find it.
        weChat.packageName = "com.tencent.mm";
        shadowOf(Application.getSharedInstance().getPackageManager()).installPackage(weChat);
    }

}
