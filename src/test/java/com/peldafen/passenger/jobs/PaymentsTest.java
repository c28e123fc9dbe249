/*
 * Runs the payment jobs P1 to P12 end to end through the app's own screens. Most cases log in,
 * open the payment list or chooser, act through views, provider switches and simulated backend
 * notifications, then check both the list rows shown and the records the fake backend stored.
 * Hosted and external flows such as iDEAL, PayPal and Sign2Pay are played by calling the
 * WebViewClient or delivering activity results by hand. P12 calls the WeChat Pay provider
 * directly, as the checkout host would.
 */
package com.peldafen.passenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.adyen.checkout.core.PaymentController;
import com.adyen.checkout.core.model.PaymentSession;
import com.adyen.checkout.wechatpay.WeChatPayHandler;
import com.braintreepayments.api.Braintree;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.PaymentWebviewActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.CreditcardDetailFragment;
import com.peldafen.passenger.fragments.IdealBankSelectFragment;
import com.peldafen.passenger.fragments.IdealSetupFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.checkout.sdk.ui.methods.base.common.CheckoutMethod;
import app.wechatpay.WeChatPayProvider;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Payments P1-P12, each started as the user (or, for P12, the checkout host) starts it. */
public class PaymentsTest extends PaymentFlows {

    @Test
    public void p1ListsSavedPaymentMethods() throws Exception {
        loginAnna();
        saveCard("Private card", "1111");
        openPayments();
        // The list fills asynchronously after the screen opens.
        waitUntil("the saved card listed", () -> rows().size() == 1);
        assertEquals("Private card\n**** **** **** 1111", rows().get(0));
        // The skip link is hidden in the main app; it is only shown after sign-up.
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
        // Skipping finishes the login activity and starts the main one.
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
        // button2 saves the new description, and the screen goes back to the list.
        tap(R.id.button2);
        await(PaymentSettingsFragment.class);
        waitUntil("the new label", () -> list().getAdapter() != null && rows().size() == 1 && rows().get(0).startsWith("Work card"));
        // The renamed label is stored in the record's data map, not only shown in the list.
        assertEquals("Work card", ((Map<?, ?>) stored(ADYEN_CC).get(0).get("data")).get("label"));

        list().performItemClick(null, 0, 0);
        await(CreditcardDetailFragment.class);
        // Turning the switch on stores this card's id as the default method at once.
        tap(R.id.is_default_switch);
        assertEquals(card.getId(), Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""));
        tap(R.id.remove_container);
        // Removing asks for confirmation first.
        assertEquals(text("delete_paymentdata"), dialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(PaymentSettingsFragment.class);
        waitUntil("the card gone", () -> stored(ADYEN_CC).isEmpty() && list().getAdapter() != null && rows().isEmpty());
        // Deleting the card that was the default also clears the default preference to an empty
        // string.
        assertEquals("", Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""));
    }

    @Test
    public void p3OpensTheAddPaymentChooser() {
        loginAnna();
        openPayments();
        tap(R.id.add_payment_data);
        AddPaymentDataFragment chooser = await(AddPaymentDataFragment.class);
        // The method containers are shown only once the methods have loaded.
        waitUntil("the methods", () -> chooser.getView().findViewById(R.id.creditcard_container_adyen).getVisibility() == View.VISIBLE);
        for (int id : new int[]{R.id.creditcard_container_adyen, R.id.creditcard_container_braintree, R.id.ideal_container,
                R.id.on_account_container, R.id.paypal_adyen_container, R.id.paypal_braintree_container, R.id.sign2pay_container}) {
            // The resource entry name is the assertion message, so a failure names the container
            // that is hidden.
            assertEquals(main.getResources().getResourceEntryName(id), View.VISIBLE, chooser.getView().findViewById(id).getVisibility());
        }
    }

    @Test
    public void p4AddsACardThroughAdyen() {
        openAddForm(R.id.creditcard_container_adyen);
        PaymentController.approveForTest(true);
        addCard("4111 1111 1111 1111", "Business\n**** **** **** 1111");
        Map<?, ?> data = (Map<?, ?>) stored(ADYEN_CC).get(0).get("data");
        assertEquals("visa", data.get("brand"));
        // Only the last four digits are stored as the card's number.
        assertEquals("1111", ((Map<?, ?>) data.get("card")).get("number"));
    }

    @Test
    public void p5AddsACardThroughBraintree() throws Exception {
        openAddForm(R.id.creditcard_container_braintree);
        fillCard("5555 5555 5555 4444");
        // The provider's approval is set before the tap, because the add happens as part of it.
        Braintree.approveForTest(true);
        waitUntil("braintree set up", () -> readField(top(), "mBraintree") != null);
        tap(R.id.add_creditcard);
        waitUntil("the card stored", () -> !stored("5a00000000000000000000b5").isEmpty());
        // the reply reaches the app's list of payment data only after the backend stored the card
        awaitWorkInFlight();
        Map<?, ?> card = (Map<?, ?>) ((Map<?, ?>) stored("5a00000000000000000000b5").get(0).get("data")).get("card");
        assertEquals("4444", card.get("number"));
        assertEquals("2030", card.get("expiryYear"));
        // Two back presses lead from the form through the chooser to the list.
        main.onBackPressed();
        await(AddPaymentDataFragment.class);
        main.onBackPressed();
        await(PaymentSettingsFragment.class);
        waitUntil("the card listed", () -> list().getAdapter() != null && rows().size() == 1);
    }

    @Test
    public void p6AddsAnIdealBank() {
        openAddForm(R.id.ideal_container);
        IdealBankSelectFragment banks = await(IdealBankSelectFragment.class);
        ListView bankList = banks.getView().findViewById(R.id.ideal_banks_list);
        // Position 1 is the second bank; the issuerId on the page belongs to that bank.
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
        // The backend gets Adyen's authorised notification with the bank details before the app
        // returns from the page.
        backend.adyenNotification(reference, true, bank);
        returnFromHostedPage("authResult=AUTHORISED&merchantReference=" + reference);
        // Three seconds of main-looper time pass so delayed work after the return can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(PaymentSettingsFragment.class);
        waitUntil("the bank listed", () -> list().getAdapter() != null && rows().size() == 1);
        // The row masks the 18-character IBAN down to its last four digits: 14 stars, then 4567.
        assertEquals("iDEAL\n**************4567", rows().get(0));
    }

    @Test
    public void p7PaysAnOrderWithIdeal() {
        Uri page = orderWithIdeal();
        assertEquals("2500", page.getQueryParameter("paymentAmount"));
        backend.adyenNotification(page.getQueryParameter("merchantReference"), true, null);
        // the page polls the payment every 15 s until Adyen's answer is in
        waitUntil("back in the summary", Duration.ofSeconds(1), () -> top() instanceof OrderSummaryFragment);
        // The newest payment record must become captured once the notification has been handled.
        waitUntil("the payment captured", () -> "captured".equals(backend.stored("payments").get(backend.stored("payments").size() - 1).get("status")));
    }

    @Test
    public void p8AddsPaypalThroughBraintree() {
        loginAnna();
        openChooser();
        Braintree.approveForTest(true);
        tap(R.id.paypal_braintree_container);
        // starts recorded before (the login's) are passed over: the PayPal flow is the one for request code 8008
        ShadowActivity.IntentForResult[] paypal = {null};
        waitUntil("the PayPal flow started", () -> {
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            if (next != null && next.requestCode == AddPaymentDataFragment.PAYPAL_REQUEST_CODE) {
                paypal[0] = next;
            }
            return paypal[0] != null;
        });
        // Delivering RESULT_OK with the PayPal e-mail plays the user completing the Braintree
        // PayPal flow.
        shadowOf(main).receiveResult(paypal[0].intent, Activity.RESULT_OK, new Intent().putExtra(Braintree.EXTRA_PAYPAL_EMAIL, "anna.pp@example.com"));
        waitUntil("PayPal stored", () -> !stored("5a00000000000000000000b8").isEmpty());
        // The loader is waited out before going back from the chooser.
        waitUntil("the loader hidden", () -> !((AddPaymentDataFragment) top()).isLoaderShowing("loading"));
        main.onBackPressed();
        await(PaymentSettingsFragment.class);
        waitUntil("PayPal listed", () -> list().getAdapter() != null && rows().equals(java.util.Collections.singletonList("PayPal")));
    }

    @Test
    public void p9RequestsOnAccount() {
        requestOnAccount("GLOBEX");
        await(PaymentSettingsFragment.class);
        waitUntil("the request listed", () -> list().getAdapter() != null && rows().equals(java.util.Collections.singletonList("Globex Travel")));
        assertEquals("pending", ((Map<?, ?>) stored(ON_ACCOUNT).get(0).get("data")).get("status"));
    }

    @Test
    public void p10SetsUpSign2Pay() throws Exception {
        loginAnna();
        openChooser();
        tap(R.id.sign2pay_container);
        // Tapping Sign2Pay starts the web activity for a result; its intent is captured to build
        // that activity by hand.
        ShadowActivity.IntentForResult setup = shadowOf(main).getNextStartedActivityForResult();
        PaymentWebviewActivity web = Robolectric.buildActivity(PaymentWebviewActivity.class, setup.intent).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // the user's browser shows the page and sends its form back
        String page;
        // The page the WebView loaded is fetched directly, in place of the user's browser.
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // DOTALL lets .* span line breaks, so the form action and the code field's value are
        // matched across the whole page.
        Matcher form = Pattern.compile("action=\"([^\"]+)\".*name=\"code\" value=\"([^\"]+)\"", Pattern.DOTALL).matcher(page);
        assertTrue(form.find());
        String callback = form.group(1) + "?code=" + form.group(2) + "&iban=NL91ABNA0417164300";
        // Returning true shows the app handles the callback URL itself instead of loading it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback));
        waitUntil("the page closed", web::isFinishing);
        // The web activity's result is handed back to the main activity, as the framework would do
        // for startActivityForResult.
        shadowOf(main).receiveResult(setup.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        await(PaymentSettingsFragment.class);
        waitUntil("the account listed", () -> list().getAdapter() != null && rows().size() == 1);
        // The IBAN is masked the same way as iDEAL: 14 stars for the first 14 characters, then the
        // last four, 4300.
        assertEquals("Sign2Pay\n**************4300", rows().get(0));
    }

    @Test
    public void p11ChoosesHowToPayWhileOrdering() throws Exception {
        loginAnna();
        saveCard("Private card", "1111");
        OrderSummaryFragment summary = openSummary(true);
        // Paying cash in the cab is chosen first, so the change to the card afterwards is visible.
        choose(summary, "cash_in_cab");
        assertTrue(screen(main).contains(text("cash_in_cab")));
        tap(R.id.summary_payment_methode_container);
        await(PaymentSettingsFragment.class);
        waitUntil("the card offered", () -> list().getAdapter() != null && rows().contains("Private card\n**** **** **** 1111"));
        // The saved card is the first row, above the in-cab choices.
        list().performItemClick(null, 0, 0);
        await(OrderSummaryFragment.class);
        assertTrue(screen(main).contains("**** **** **** 1111"));
        assertTrue(screen(main).contains("Private card"));
    }

    @Test
    public void p12OffersWeChatPayToTheCheckoutHost() throws Exception {
        // WeChat must be installed, or the loader returns null as in PaymentRulesTest.
        installWeChat();
        String json = "{\"paymentMethods\":[{\"type\":\"card\"},{\"type\":\"wechatpaySDK\"}]}";
        List<CheckoutMethod> methods = new WeChatPayProvider(Application.getSharedInstance())
                .createLoader(PaymentSession.fromEncoded(json)).call();
        // Of the two methods in the session, only the WeChat Pay SDK method comes back from this
        // provider.
        assertEquals(1, methods.size());
        assertEquals("wechatpaySDK", methods.get(0).getPaymentMethod().getType());
        Host host = new Host(session(json));
        methods.get(0).startPayment(host);
        // Starting the payment gives the host a WeChatPayHandler, so the app is what handles the
        // payment.
        assertTrue(host.handler instanceof WeChatPayHandler);
    }
}
