/*
 * Checks the rules and failure paths behind adding, choosing and removing payment methods. Each
 * case drives the real screens through helpers inherited from PaymentFlows: it taps views by id,
 * waits for a fragment or a condition, then asserts on dialog text, list rows or the records the
 * fake backend holds. Provider outcomes are set with the approveForTest switches before the tap
 * that sends a card. Some cases use reflection to reach states the UI cannot easily produce, such
 * as an emptied payment-method cache or an on-demand ride.
 */
package com.peldafen.passenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.adyen.checkout.core.PaymentController;
import com.adyen.checkout.core.model.PaymentSession;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.AddPaymentDataFragment;
import com.peldafen.passenger.fragments.CreditcardFormFragment;
import com.peldafen.passenger.fragments.IdealBankSelectFragment;
import com.peldafen.passenger.fragments.IdealSetupFragment;
import com.peldafen.passenger.fragments.OnAccountDetailsFragment;
import com.peldafen.passenger.fragments.OnAccountRequestFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.PaypalSetupFragment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.wechatpay.WeChatPayProvider;

/** The rules and error paths the payment jobs rest on. */
public class PaymentRulesTest extends PaymentFlows {

    /** An invalid number is not sent (though Adyen would take it); a valid one Adyen refuses is not stored. */
    @Test
    public void invalidOrRefusedCardStoresNothing() {
        openAddForm(R.id.creditcard_container_adyen);
        // The number differs from the valid one used below only in its last digit, so it fails the
        // Luhn check digit; the invalid-card dialog still appears with approval switched on, which
        // shows the form rejects it before anything is sent.
        fillCard("4111 1111 1111 1112");
        PaymentController.approveForTest(true);
        tap(R.id.add_creditcard);
        assertEquals(text("creditcard_invalid_card"), dialogMessage());
        // Asserting that nothing was stored is only meaningful once queued work has had its
        // chance, so the looper is idled repeatedly rather than once.
        for (int i = 0; i < 20; i++) {
            idle();
        }
        assertTrue(stored(ADYEN_CC).isEmpty());

        // The old dialog is dismissed so that the next dialogMessage() reads the refusal, not the
        // invalid-card message.
        ShadowDialog.getLatestDialog().dismiss();
        // Approval is off and the number entered next passes the Luhn check, so the refusal can
        // only come from the provider.
        PaymentController.approveForTest(false);
        type(R.id.edit_text_card_number, "4111 1111 1111 1111");
        type(R.id.edit_text_cvc, "737");
        tap(R.id.add_creditcard);
        // The refusal arrives asynchronously after the request, so this polls instead of asserting
        // at once.
        waitUntil("the refusal", () -> text("creditcard_refused").equals(dialogMessage()));
        assertTrue(stored(ADYEN_CC).isEmpty());
        // After a refusal the user stays on the form and can correct the card.
        assertTrue(top() instanceof CreditcardFormFragment);
    }

    /**
     * A card whose last four digits match a card already saved ends in a single list row and a
     * single stored record.
     */
    @Test
    public void aCardAlreadySavedIsNotStoredTwice() throws Exception {
        loginAnna();
        saveCard("Private card", "1111");
        openChooser();
        tap(R.id.creditcard_container_adyen);
        confirmAddDialog();
        fillCard("4111 1111 1111 1111");
        PaymentController.approveForTest(true);
        tap(R.id.add_creditcard);
        await(PaymentSettingsFragment.class);
        // The list is refilled asynchronously, so the adapter may still be null right after the
        // fragment appears.
        waitUntil("the list", () -> list().getAdapter() != null && rows().size() == 1);
        assertEquals(1, stored(ADYEN_CC).size());
    }

    /**
     * After each method added the list shows again: the app pops its back stack by entry position. A form opened again
     * checks its fields anew: an empty number, or a date whose year was deleted, is not sent.
     */
    @Test
    public void eachMethodAddedInOneSessionIsCheckedAnewAndReturnsToTheList() {
        openAddForm(R.id.creditcard_container_adyen);
        PaymentController.approveForTest(true);
        addCard("4111 1111 1111 1111", "Business\n**** **** **** 1111");

        showChooser();
        tap(R.id.creditcard_container_adyen);
        confirmAddDialog();
        await(CreditcardFormFragment.class);
        // Nothing has been typed into the reopened form yet, so this proves the form does not keep
        // the number from the earlier card.
        tap(R.id.add_creditcard);
        assertEquals(text("creditcard_invalid_card"), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // An explicitly emptied number field is rejected in the same way.
        fillCard("");
        tap(R.id.add_creditcard);
        assertEquals(text("creditcard_invalid_card"), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        fillCard("5555 5555 5555 4444");
        // Typing "03/" overwrites the expiry, leaving a month with no year, which is rejected
        // while the number itself is valid.
        type(R.id.edit_text_expire_date, "03/");
        tap(R.id.add_creditcard);
        assertEquals(text("creditcard_invalid_exp_date"), dialogMessage());
        // None of the rejected submissions added a record: only the first card is stored.
        assertEquals(1, stored(ADYEN_CC).size());
        ShadowDialog.getLatestDialog().dismiss();

        addCard("5555 5555 5555 4444", "Business\n**** **** **** 4444");
        // Both cards are listed, so after each add the back stack returned to the list.
        assertEquals(2, rows().size());
    }

    @Test
    public void declinedBraintreeCardStoresNothing() {
        openAddForm(R.id.creditcard_container_braintree);
        fillCard("5555 5555 5555 4444");
        // The add button only works once the fragment holds its Braintree client, which is read
        // from the private field by reflection.
        waitUntil("braintree set up", () -> readField(top(), "mBraintree") != null);
        // Unlike the Braintree add in PaymentsTest, Braintree.approveForTest(true) is not called
        // before this tap.
        tap(R.id.add_creditcard);
        // As above, the looper is idled repeatedly so that any late store would have happened
        // before the check.
        for (int i = 0; i < 20; i++) {
            idle();
        }
        assertTrue(stored("5a00000000000000000000b5").isEmpty());
    }

    @Test
    public void unknownDebtorCodeOffersToCallTheCompany() {
        // The code entered matches no debtor the backend knows.
        requestOnAccount("NOSUCH");
        waitUntil("the dialog", () -> text("no_debtor_found").equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The dial intent is taken from the application's shadow.
        Intent dial = shadowOf(Application.getSharedInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:020 555 1234", dial.getData().toString());
        // A failed lookup leaves no on-account record behind.
        assertTrue(stored(ON_ACCOUNT).isEmpty());
    }

    @Test
    public void cancelledHostedPayPalPageDropsTheAccount() {
        loginAnna();
        openChooser();
        tap(R.id.paypal_adyen_container);
        PaypalSetupFragment setup = await(PaypalSetupFragment.class);
        // The account record is created as soon as setup begins, before the hosted page returns
        // any result.
        waitUntil("the account started", () -> stored("5a00000000000000000000b7").size() == 1);
        WebView page = setup.getView().findViewById(R.id.webview);
        // The page's WebViewClient is attached asynchronously; calling it earlier would find none.
        waitUntil("the page", () -> shadowOf(page).getWebViewClient() != null);
        // Loading the app's callback scheme with authResult=CANCELLED plays the hosted page
        // returning a cancel.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, main.getString(R.string.adyen_callback_scheme) + "://result?authResult=CANCELLED");
        await(PaymentSettingsFragment.class);
        // On cancel the record started above is deleted, and the list it returns to is empty.
        waitUntil("the account dropped", () -> stored("5a00000000000000000000b7").isEmpty());
        waitUntil("the list", () -> list().getAdapter() != null && rows().isEmpty());
    }

    @Test
    public void estimatedPriceOffersOnlyMethodsAllowedForEstimates() {
        loginAnna();
        // With false the summary is for an estimated price, the case the test's name refers to.
        openSummary(false);
        tap(R.id.summary_payment_methode_container);
        await(PaymentSettingsFragment.class);
        // Waiting for the cash row ensures the choices are loaded before checking what is absent.
        waitUntil("the choices", () -> list().getAdapter() != null && rows().contains(text("cash_in_cab")));
        assertTrue(rows().contains(text("debitcard_in_cab")));
        assertFalse(rows().contains(text("adyen_ideal_direct")));
    }

    @Test
    public void firstAccountBecomesTheDefaultAndIsPreselected() {
        requestOnAccount("ACME01");
        await(PaymentSettingsFragment.class);
        // The single stored on-account record is the first account, so its id must be the saved
        // default.
        String id = (String) stored(ON_ACCOUNT).get(0).get("id");
        assertEquals(id, Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""));
        openSummary(true);
        // The default account's name shows in a new summary without the user choosing it.
        assertTrue(screen(main).contains("Acme B.V."));
    }

    @Test
    public void weChatPayIsNotOfferedWithoutTheWeChatApp() throws Exception {
        String json = "{\"paymentMethods\":[{\"type\":\"wechatpaySDK\"}]}";
        // installWeChat() is not called here, so the loader returns null even though the session
        // lists the WeChat Pay SDK method.
        assertNull(new WeChatPayProvider(Application.getSharedInstance()).createLoader(PaymentSession.fromEncoded(json)).call());
    }

    /** A summary for an estimate leaves out the methods not allowed for it there only: the chooser still offers iDEAL. */
    @Test
    public void anEstimateLeavesTheOtherMethodsToLaterScreens() {
        loginAnna();
        openSummary(false);
        openChooser();
        // iDEAL is still visible in the chooser opened after an estimate summary.
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.ideal_container).getVisibility());
    }

    /** When the app comes back after its process ended, the payment methods are not loaded yet: saved data still shows. */
    @Test
    public void savedDataShowsBeforeThePaymentMethodsAreLoaded() throws Exception {
        loginAnna();
        saveCard("Private card", "1111");
        // Clearing the static cache brings back the state after the process ended while the saved
        // card stays stored.
        forgetPaymentMethods();
        openPayments();
        // The saved card shows as a list row even though the methods it belongs to are not loaded.
        assertEquals(Collections.singletonList("Private card\n**** **** **** 1111"), rows());
    }

    /** An on-demand ride offers only payment in the taxi, whether the methods are fetched first or cached. */
    @Test
    public void onDemandRideOffersOnlyPaymentInTheTaxi() throws Exception {
        loginAnna();
        saveCard("Private card", "1111");
        OrderSummaryFragment summary = openSummary(true);
        ((Ride) readField(summary, "mRide")).setOnDemand(true);
        // With the cache cleared, the first pass below loads the methods and the second uses the
        // cached ones, covering both paths.
        forgetPaymentMethods();
        for (int i = 0; i < 2; i++) {
            tap(R.id.summary_payment_methode_container);
            await(PaymentSettingsFragment.class);
            waitUntil("the choices", () -> list().getAdapter() != null && rows().contains(text("cash_in_cab")));
            // The saved card is left out on both passes: only payment in the taxi is offered.
            assertFalse(rows().contains("Private card\n**** **** **** 1111"));
            // Going back to the summary lets the next pass start the choice again from there.
            main.onBackPressed();
            await(OrderSummaryFragment.class);
        }
    }

    /** A Sign2Pay account still being set up (no data yet) is offered while ordering, though other methods come first. */
    @Test
    public void sign2PayAccountBeingSetUpIsOfferedWhileOrdering() throws Exception {
        loginAnna();
        // Creating the object from an empty map leaves the account without data, as while it is
        // still being set up.
        PaymentData account = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<>());
        account.setPaymentMethodId("5a00000000000000000000ba");
        account.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
        // done() waits for the save callback; its result must be true before the summary opens.
        assertEquals(true, done("the account started", account::save));
        openSummary(true);
        tap(R.id.summary_payment_methode_container);
        await(PaymentSettingsFragment.class);
        waitUntil("the choices", () -> list().getAdapter() != null && rows().contains(text("cash_in_cab")));
        // The unfinished account appears as the in-progress row next to the in-cab choices.
        assertTrue(rows().contains(text("payment_in_progress")));
    }

    /** Going back from the choice of payment while its list still loads leaves the summary as it was. */
    @Test
    public void leavingTheChoiceOfPaymentWhileItLoads() throws Exception {
        loginAnna();
        openSummary(true);
        // the backend answers once the user has gone back
        synchronized (backend) {
            tap(R.id.summary_payment_methode_container);
            await(PaymentSettingsFragment.class);
            main.onBackPressed();
            await(OrderSummaryFragment.class);
        }
        // Only after the block is the pending reply let through; it must not change the screen the
        // user went back to.
        awaitWorkInFlight();
        assertTrue(top() instanceof OrderSummaryFragment);
    }

    /** As after the process ended: the app's cache of payment methods is empty. */
    private static void forgetPaymentMethods() throws Exception {
        // The field is static, so the reflection below passes null as its target object.
        java.lang.reflect.Field methods = Application.class.getDeclaredField("mAllPaymentMethods");
        methods.setAccessible(true);
        // Null, not an empty list, is what the app holds before the methods are loaded.
        methods.set(null, null);
    }

    /** A valid number whose brand the provider cannot tell is still sent and stored. */
    @Test
    public void validCardOfNoKnownBrandIsAdded() {
        openAddForm(R.id.creditcard_container_adyen);
        PaymentController.approveForTest(true);
        // The number passes the Luhn check (digit sum 60) though it starts with no known brand
        // prefix, and it is still stored and listed.
        addCard("1234 5678 1234 5670", "Business\n**** **** **** 5670");
    }

    /** The hosted iDEAL page gets the values as they are: an e-mail with a plus, the ship date as yyyy-MM-dd. */
    @Test
    public void idealPageGetsTheEmailAndDateAsTheyAre() {
        openAddForm(R.id.ideal_container);
        // The e-mail is set on the cached user before the bank is picked, because the hosted page
        // is built from it.
        Backend.getDefault().getUserManager().getUserRepository().getCachedCurrentUser().setEmail("anna+taxi@example.com");
        IdealBankSelectFragment banks = await(IdealBankSelectFragment.class);
        // The Joda clock is fixed so that the ship date on the page is predictable.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2030, 3, 5, 8, 0, DateTimeZone.UTC).getMillis());
        try {
            ((ListView) banks.getView().findViewById(R.id.ideal_banks_list)).performItemClick(null, 1, 1);
            await(IdealSetupFragment.class);
        } finally {
            // The system clock is restored even if the wait fails, so later tests see real time.
            DateTimeUtils.setCurrentMillisSystem();
        }
        Uri page = hostedPage();
        assertEquals("anna+taxi@example.com", page.getQueryParameter("shopperEmail"));
        // The ship date is the fixed clock's own day in yyyy-MM-dd form, with no days added.
        assertEquals("2030-03-05", page.getQueryParameter("shipBeforeDate"));
    }

    /** A refused iDEAL payment brings the user back to the summary and says so, instead of polling on. */
    @Test
    public void refusedIdealPaymentReturnsToTheSummary() {
        // The backend's notification for this order's reference reports the payment as not
        // authorised.
        backend.adyenNotification(orderWithIdeal().getQueryParameter("merchantReference"), false, null);
        waitUntil("back in the summary", Duration.ofSeconds(1), () -> top() instanceof OrderSummaryFragment);
        // After a refusal the summary shows the payment_failed message instead of the page polling
        // on.
        waitUntil("the failure told", () -> text("payment_failed").equals(dialogMessage()));
    }

    /** The user leaves a payment screen right after its request goes out; the reply comes in after. */
    @Test
    public void paymentScreensLeftBeforeTheReply() throws Exception {
        openAddForm(R.id.ideal_container);
        IdealBankSelectFragment banks = await(IdealBankSelectFragment.class);
        ((ListView) banks.getView().findViewById(R.id.ideal_banks_list)).performItemClick(null, 0, 0);
        main.onBackPressed();
        awaitWorkInFlight();
        // The late reply does not move the user off the chooser they went back to.
        assertTrue(top() instanceof AddPaymentDataFragment);

        tap(R.id.on_account_container);
        confirmAddDialog();
        await(OnAccountRequestFragment.class);
        type(R.id.debtor_name, "GLOBEX");
        // The request button is clicked directly, and the screen is left on the very next line.
        top().getView().findViewById(R.id.request_button).performClick();
        main.onBackPressed();
        awaitWorkInFlight();
        // A second back press reaches the list from the chooser.
        main.onBackPressed();
        await(PaymentSettingsFragment.class);
        // Even though its screen was left, the request's reply still arrives and the request is
        // listed.
        waitUntil("the request listed", () -> list().getAdapter() != null && rows().equals(Collections.singletonList("Globex Travel")));
    }

    /** A delete the server refuses (the account was removed elsewhere) is told, not dropped. */
    @Test
    public void refusedDeleteOfAnAccountIsTold() {
        requestOnAccount("GLOBEX");
        await(PaymentSettingsFragment.class);
        waitUntil("the request listed", () -> list().getAdapter() != null && rows().size() == 1);
        list().performItemClick(null, 0, 0);
        await(OnAccountDetailsFragment.class);
        // The record is deleted straight through the repository, as another device would, while
        // this screen still shows it.
        done("deleted on another device", callback -> Backend.getDefault().getPaymentManager().getPaymentDataRepository().delete((String) stored(ON_ACCOUNT).get(0).get("id"), callback));
        tap(R.id.remove_container);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The failed delete is reported with the general error message, not silently dropped from
        // the list.
        waitUntil("the refusal told", () -> text("unknown_error").equals(dialogMessage()));
    }
}
