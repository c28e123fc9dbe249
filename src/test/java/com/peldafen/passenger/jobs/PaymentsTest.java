package com.peldafen.passenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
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
import com.adyen.checkout.core.model.PaymentSession;
import com.adyen.checkout.wechatpay.WeChatPayHandler;
import com.braintreepayments.api.Braintree;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.Harness;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.PaymentWebviewActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.CreditcardDetailFragment;
import com.peldafen.passenger.fragments.CreditcardFormFragment;
import com.peldafen.passenger.fragments.IdealBankSelectFragment;
import com.peldafen.passenger.fragments.IdealSetupFragment;
import com.peldafen.passenger.fragments.OnAccountRequestFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.checkout.sdk.ui.methods.base.common.CheckoutHost;
import app.checkout.sdk.ui.methods.base.common.CheckoutMethod;
import app.wechatpay.WeChatPayProvider;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Payments P1-P12, each started as the user (or, for P12, the checkout host) starts it. */
public class PaymentsTest extends Harness {

    static final String ADYEN_CC = "5a00000000000000000000b4";
    static final String ON_ACCOUNT = "5a00000000000000000000b9";

    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void freshPaymentCaches() throws Exception {
        // a new process: the app's static caches and the card form's static flags start empty
        for (String name : new String[]{"mAllPaymentData", "mBanks", "mAllPaymentMethods", "sharedPref"}) {
            java.lang.reflect.Field f = Application.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        for (String name : new String[]{"mValidCardNumber", "mValidCvc", "mValidExpiryDate"}) {
            java.lang.reflect.Field f = CreditcardFormFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, false);
        }
    }

    @After
    public void resetProviders() {
        PaymentController.approveForTest(false);
        Braintree.approveForTest(false);
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in as Anna through the login screen and builds the main screen it starts. */
    MainActivity loginAs(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil("the login/register choice", () -> login.findViewById(R.id.login) != null && login.findViewById(R.id.login).isShown());
        login.findViewById(R.id.login).performClick();
        waitUntil("the login form", () -> login.findViewById(R.id.login_email) != null);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_email_password)).setText(password);
        login.findViewById(R.id.login_email_button).performClick();
        waitUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        main = controller.get();
        waitUntil("payment methods", () -> Application.checkPaymentData(ADYEN_CC));
        // the backend stand-in lives as long as the class: earlier tests' accounts go first
        for (Map<String, Object> row : backend.stored("paymentData")) {
            AtomicReference<Object> done = new AtomicReference<>();
            Backend.getDefault().getPaymentManager().getPaymentDataRepository().delete((String) row.get("id"), new VoidCallback() {
                @Override
                public void onSuccess() {
                    done.set(true);
                }

                @Override
                public void onError(Throwable t) {
                    done.set(t);
                }
            });
            waitUntil("old account deleted", () -> done.get() != null);
        }
        return main;
    }

    MainActivity loginAnna() {
        return loginAs("anna@example.com", "secret123");
    }

    /** Drawer item "payments": the payment settings with its list loaded. */
    void openPayments() {
        main.findViewById(R.id.nav_payments).performClick();
        waitUntil("payment settings", () -> top() instanceof PaymentSettingsFragment && list() != null && list().getAdapter() != null);
    }

    Fragment top() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    <T extends Fragment> T await(Class<T> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(top()) && top().getView() != null);
        return type.cast(top());
    }

    ListView list() {
        return top() == null || top().getView() == null ? null : (ListView) top().getView().findViewById(R.id.payment_mothodlist);
    }

    /** The rows of the payment list as shown. */
    List<String> rows() {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((TextView) adapter.getView(i, null, list()).findViewById(R.id.row_text)).getText().toString());
        }
        return out;
    }

    void tap(int id) {
        View view = top().getView().findViewById(id);
        assertEquals("visible " + main.getResources().getResourceEntryName(id), View.VISIBLE, view.getVisibility());
        view.performClick();
        idle();
    }

    void type(int id, String text) {
        EditText field = top().getView().findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's delayed posts (BackgroundExecutor) become due. */
    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps "yes" in the full-screen add-payment explanation. */
    static void confirmAddDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.yes).performClick();
        idle();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.getWindow().getDecorView().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static String text(String key) {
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
        PaymentData card = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<>());
        HashMap<String, Object> data = new HashMap<>();
        data.put("token", "8415000000000000");
        data.put("label", label);
        data.put("brand", "visa");
        data.put("card", new JSONObject().put("holderName", "Anna Jansen").put("number", number).put("expiryMonth", 3).put("expiryYear", 2030));
        card.setData(data);
        card.setStatus("completed");
        card.setPaymentMethodId(ADYEN_CC);
        card.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
        AtomicReference<Object> done = new AtomicReference<>();
        card.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onError(Throwable t) {
                done.set(t);
            }
        });
        waitUntil("the card saved", () -> done.get() != null);
        assertEquals(true, done.get());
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

    // ------------------------------------------------------------------ jobs

    @Test
    public void p1ListsSavedPaymentMethods() throws Exception {
        loginAnna();
        saveCard("Private card", "1111");
        openPayments();
        waitUntil("the saved card listed", () -> rows().size() == 1);
        assertEquals("Private card\n**** **** **** 1111", rows().get(0));
        assertEquals(View.GONE, top().getView().findViewById(R.id.payment_skip).getVisibility());
    }

    @Test
    public void p1SkipsPaymentSetupAfterSignUp() {
        loginAnna();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // after sign-up the phone check shows the payment settings in the login screen
        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_paymentsettings_fragment, R.id.container, null, false));
        waitUntil("payment settings", () -> login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PaymentSettingsFragment);
        TextView skip = login.findViewById(R.id.payment_skip);
        assertEquals(text("payment_skip"), skip.getText().toString());
        skip.performClick();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void p2RenamesDefaultsAndDeletesASavedCard() throws Exception {
        loginAnna();
        PaymentData card = saveCard("Private card", "4444");
        openPayments();
        waitUntil("the card listed", () -> rows().size() == 1);
        list().performItemClick(null, 0, 0);
        await(CreditcardDetailFragment.class);
        assertTrue(screen(main).contains("**** **** **** 4444"));
        type(R.id.description, "Work card");
        tap(R.id.button2);
        await(PaymentSettingsFragment.class);
        waitUntil("the new label", () -> list().getAdapter() != null && rows().size() == 1 && rows().get(0).startsWith("Work card"));
        assertEquals("Work card", ((Map<?, ?>) stored(ADYEN_CC).get(0).get("data")).get("label"));

        list().performItemClick(null, 0, 0);
        await(CreditcardDetailFragment.class);
        tap(R.id.is_default_switch);
        assertEquals(card.getId(), Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""));
        tap(R.id.remove_container);
        assertEquals(text("delete_paymentdata"), dialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(PaymentSettingsFragment.class);
        waitUntil("the card gone", () -> stored(ADYEN_CC).isEmpty() && list().getAdapter() != null && rows().isEmpty());
        assertEquals("", Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""));
    }

    @Test
    public void p3OpensTheAddPaymentChooser() {
        loginAnna();
        openPayments();
        tap(R.id.add_payment_data);
        AddPaymentDataFragment chooser = await(AddPaymentDataFragment.class);
        waitUntil("the methods", () -> chooser.getView().findViewById(R.id.creditcard_container_adyen).getVisibility() == View.VISIBLE);
        for (int id : new int[]{R.id.creditcard_container_adyen, R.id.creditcard_container_braintree, R.id.ideal_container,
                R.id.on_account_container, R.id.paypal_adyen_container, R.id.paypal_braintree_container, R.id.sign2pay_container}) {
            assertEquals(main.getResources().getResourceEntryName(id), View.VISIBLE, chooser.getView().findViewById(id).getVisibility());
        }
    }

    void openChooser() {
        openPayments();
        tap(R.id.add_payment_data);
        AddPaymentDataFragment chooser = await(AddPaymentDataFragment.class);
        waitUntil("the methods", () -> chooser.getView().findViewById(R.id.sign2pay_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void p4AddsACardThroughAdyen() {
        loginAnna();
        openChooser();
        tap(R.id.creditcard_container_adyen);
        confirmAddDialog();
        fillCard("4111 1111 1111 1111");
        PaymentController.approveForTest(true);
        tap(R.id.add_creditcard);
        await(PaymentSettingsFragment.class);
        waitUntil("the card listed", () -> list().getAdapter() != null && rows().contains("Business\n**** **** **** 1111"));
        Map<?, ?> data = (Map<?, ?>) stored(ADYEN_CC).get(0).get("data");
        assertEquals("visa", data.get("brand"));
        assertEquals("1111", ((Map<?, ?>) data.get("card")).get("number"));
    }

    @Test
    public void p5AddsACardThroughBraintree() {
        loginAnna();
        openChooser();
        tap(R.id.creditcard_container_braintree);
        confirmAddDialog();
        fillCard("5555 5555 5555 4444");
        Braintree.approveForTest(true);
        waitUntil("braintree set up", () -> readField(top(), "mBraintree") != null);
        tap(R.id.add_creditcard);
        waitUntil("the card stored", () -> !stored("5a00000000000000000000b5").isEmpty());
        Map<?, ?> card = (Map<?, ?>) ((Map<?, ?>) stored("5a00000000000000000000b5").get(0).get("data")).get("card");
        assertEquals("4444", card.get("number"));
        assertEquals("2030", card.get("expiryYear"));
        main.onBackPressed();
        await(AddPaymentDataFragment.class);
        main.onBackPressed();
        await(PaymentSettingsFragment.class);
        waitUntil("the card listed", () -> list().getAdapter() != null && rows().size() == 1);
    }

    static Object readField(Object target, String name) {
        try {
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The hosted payment page the app opened in the browser. */
    Uri hostedPage() {
        AtomicReference<Uri> page = new AtomicReference<>();
        waitUntil("the hosted page opened", () -> {
            for (Intent next; page.get() == null && (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                page.set(next.getData());
            }
            return page.get() != null;
        });
        return page.get();
    }

    /** Comes back from the hosted payment page through the app's link, as the browser does. */
    void returnFromHostedPage(String query) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(main.getString(R.string.adyen_callback_scheme) + "://result?" + query)));
        idle();
    }

    @Test
    public void p6AddsAnIdealBank() {
        loginAnna();
        openChooser();
        tap(R.id.ideal_container);
        confirmAddDialog();
        IdealBankSelectFragment banks = await(IdealBankSelectFragment.class);
        ListView bankList = banks.getView().findViewById(R.id.ideal_banks_list);
        bankList.performItemClick(null, 1, 1);
        await(IdealSetupFragment.class);
        Uri page = hostedPage();
        assertEquals("1002", page.getQueryParameter("issuerId"));
        assertEquals("RECURRING", page.getQueryParameter("recurringContract"));
        String reference = page.getQueryParameter("merchantReference");
        Map<String, String> bank = new HashMap<>();
        bank.put("iban", "NL02INGB0001234567");
        bank.put("ownerName", "A. Jansen");
        bank.put("bankName", "ING");
        backend.adyenNotification(reference, true, bank);
        returnFromHostedPage("authResult=AUTHORISED&merchantReference=" + reference);
        later(3);
        await(PaymentSettingsFragment.class);
        waitUntil("the bank listed", () -> list().getAdapter() != null && rows().size() == 1);
        assertEquals("iDEAL\n**************4567", rows().get(0));
    }

    @Test
    public void p7PaysAnOrderWithIdeal() {
        loginAnna();
        OrderSummaryFragment summary = openSummary();
        choose(summary, "adyen_ideal_direct");
        tap(R.id.confirm_button);
        IdealBankSelectFragment banks = await(IdealBankSelectFragment.class);
        ((ListView) banks.getView().findViewById(R.id.ideal_banks_list)).performItemClick(null, 0, 0);
        await(IdealSetupFragment.class);
        Uri page = hostedPage();
        assertEquals("2500", page.getQueryParameter("paymentAmount"));
        backend.adyenNotification(page.getQueryParameter("merchantReference"), true, null);
        // the page polls the payment every 15 s until Adyen's answer is in
        waitUntil("back in the summary", () -> {
            later(1);
            return top() instanceof OrderSummaryFragment;
        });
        waitUntil("the payment captured", () -> "captured".equals(backend.stored("payments").get(backend.stored("payments").size() - 1).get("status")));
    }

    /** The order summary of a new ride, as the vehicle list opens it (O8/O10). */
    OrderSummaryFragment openSummary() {
        // the order screen makes the draft ride when the main screen opens
        waitUntil("the draft ride", () -> Backend.getDefault().getOrderManager().getCurrentRideId() != null);
        for (int i = 0; i < 20; i++) {
            idle();
        }
        Bundle extras = new Bundle();
        extras.putString(main.getString(R.string.bundle_rideid), Backend.getDefault().getOrderManager().getCurrentRideId());
        extras.putString(main.getString(R.string.bundle_orderid), Backend.getDefault().getOrderManager().getCurrentOrderId());
        extras.putString(main.getString(R.string.bundle_vehicle_type), "saloon");
        extras.putLong(main.getString(R.string.bundle_price), 2500L);
        extras.putInt(main.getString(R.string.vehicle_max), 4);
        extras.putInt(main.getString(R.string.vehicle_min), 1);
        extras.putBoolean(main.getString(R.string.bundle_fixed_price), true);
        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, null, true, extras));
        OrderSummaryFragment summary = await(OrderSummaryFragment.class);
        waitUntil("the summary filled", () -> readField(summary, "mRide") != null && readField(summary, "mPaymentMethods") != null);
        return summary;
    }

    /** Taps the payment row of the summary and picks the method with this tag in the list. */
    void choose(OrderSummaryFragment summary, String label) {
        tap(R.id.summary_payment_methode_container);
        await(PaymentSettingsFragment.class);
        waitUntil("the choices", () -> list() != null && list().getAdapter() != null && rows().contains(text(label)));
        int row = rows().indexOf(text(label));
        list().performItemClick(null, row, row);
        await(OrderSummaryFragment.class);
    }

    @Test
    public void p8AddsPaypalThroughBraintree() {
        loginAnna();
        openChooser();
        Braintree.approveForTest(true);
        tap(R.id.paypal_braintree_container);
        waitUntil("the PayPal flow started", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult paypal = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddPaymentDataFragment.PAYPAL_REQUEST_CODE, paypal.requestCode);
        shadowOf(main).receiveResult(paypal.intent, Activity.RESULT_OK, new Intent().putExtra(Braintree.EXTRA_PAYPAL_EMAIL, "anna.pp@example.com"));
        waitUntil("PayPal stored", () -> !stored("5a00000000000000000000b8").isEmpty());
        waitUntil("the loader hidden", () -> !((AddPaymentDataFragment) top()).isLoaderShowing("loading"));
        main.onBackPressed();
        await(PaymentSettingsFragment.class);
        waitUntil("PayPal listed", () -> list().getAdapter() != null && rows().equals(java.util.Collections.singletonList("PayPal")));
    }

    @Test
    public void p9RequestsOnAccount() {
        loginAnna();
        openChooser();
        tap(R.id.on_account_container);
        confirmAddDialog();
        await(OnAccountRequestFragment.class);
        type(R.id.debtor_name, "GLOBEX");
        tap(R.id.request_button);
        await(PaymentSettingsFragment.class);
        waitUntil("the request listed", () -> list().getAdapter() != null && rows().equals(java.util.Collections.singletonList("Globex Travel")));
        assertEquals("pending", ((Map<?, ?>) stored(ON_ACCOUNT).get(0).get("data")).get("status"));
    }

    @Test
    public void p10SetsUpSign2Pay() throws Exception {
        loginAnna();
        openChooser();
        tap(R.id.sign2pay_container);
        ShadowActivity.IntentForResult setup = shadowOf(main).getNextStartedActivityForResult();
        PaymentWebviewActivity web = Robolectric.buildActivity(PaymentWebviewActivity.class, setup.intent).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // the user's browser shows the page and sends its form back
        String page;
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"code\" value=\"([^\"]+)\"", Pattern.DOTALL).matcher(page);
        assertTrue(form.find());
        String callback = form.group(1) + "?code=" + form.group(2) + "&iban=NL91ABNA0417164300";
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback));
        waitUntil("the page closed", web::isFinishing);
        shadowOf(main).receiveResult(setup.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        await(PaymentSettingsFragment.class);
        waitUntil("the account listed", () -> list().getAdapter() != null && rows().size() == 1);
        assertEquals("Sign2Pay\n**************4300", rows().get(0));
    }

    @Test
    public void p11ChoosesHowToPayWhileOrdering() throws Exception {
        loginAnna();
        saveCard("Private card", "1111");
        OrderSummaryFragment summary = openSummary();
        choose(summary, "cash_in_cab");
        assertTrue(screen(main).contains(text("cash_in_cab")));
        tap(R.id.summary_payment_methode_container);
        await(PaymentSettingsFragment.class);
        waitUntil("the card offered", () -> list().getAdapter() != null && rows().contains("Private card\n**** **** **** 1111"));
        list().performItemClick(null, 0, 0);
        await(OrderSummaryFragment.class);
        assertTrue(screen(main).contains("**** **** **** 1111"));
        assertTrue(screen(main).contains("Private card"));
    }

    /** A checkout screen offering the methods of WeChat Pay's provider. */
    static class Host implements CheckoutHost {
        final PaymentReference reference;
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
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentController.handlePaymentSessionResponse(activity, json, new StartPaymentParametersHandler() {
            @Override
            public void onPaymentInitialized(StartPaymentParameters parameters) {
                ref.set(parameters.getPaymentReference());
            }

            @Override
            public void onError(CheckoutException e) {
            }
        });
        idle();
        return ref.get();
    }

    static void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(Application.getSharedInstance().getPackageManager()).installPackage(weChat);
    }

    @Test
    public void p12OffersWeChatPayToTheCheckoutHost() throws Exception {
        installWeChat();
        String json = "{\"paymentMethods\":[{\"type\":\"card\"},{\"type\":\"wechatpaySDK\"}]}";
        List<CheckoutMethod> methods = new WeChatPayProvider(Application.getSharedInstance())
                .createLoader(PaymentSession.fromEncoded(json)).call();
        assertEquals(1, methods.size());
        assertEquals("wechatpaySDK", methods.get(0).getPaymentMethod().getType());
        Host host = new Host(session(json));
        methods.get(0).startPayment(host);
        assertTrue(host.handler instanceof WeChatPayHandler);
    }
}
