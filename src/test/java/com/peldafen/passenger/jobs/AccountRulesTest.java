/*
 * Tests the checks and error paths of login, registration, phone validation, password reset and
 * profile editing by driving the screens and then reading the dialog messages and what the backend
 * stored. Small helpers build the states these tests share: a register form, a filled form, a
 * Google sign-in and a relaunch that keeps stored data. Several tests leave a screen while a reply
 * is still on its way, to check that a late reply shows nothing and starts nothing. Tests that
 * change the default locale or the API URL restore them in finally blocks, because the next tests
 * run in the same process.
 */
package com.peldafen.passenger.jobs;

import static com.peldafen.passenger.jobs.StartAndAccountTest.dialog;
import static com.peldafen.passenger.jobs.StartAndAccountTest.next;
import static com.peldafen.passenger.jobs.StartAndAccountTest.press;
import static com.peldafen.passenger.jobs.StartAndAccountTest.profileOf;
import static com.peldafen.passenger.jobs.StartAndAccountTest.showingDialog;
import static com.peldafen.passenger.jobs.StartAndAccountTest.storedUser;
import static com.peldafen.passenger.jobs.StartAndAccountTest.toPhoneValidation;
import static com.peldafen.passenger.jobs.StartAndAccountTest.tap;
import static com.peldafen.passenger.jobs.StartAndAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.peldafen.passenger.Harness;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.CompanyManager;
import com.peldafen.passenger.data.managers.UserManager;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.RegisterEmailFragment;
import com.peldafen.passenger.fragments.ValidateFBFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The rules and error paths the start and account jobs rest on. */
public class AccountRulesTest extends Harness {

    /** A new process on the same device: the stored session survives, the singletons do not. */
    private LoginActivity relaunch() throws Exception {
        // Clears the singletons and builds a new Backend default while the app's stored
        // preferences stay in place, so the new activity decides from the stored session alone.
        freshProcess();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * The register choice first asks only for the e-mail address; continue opens the details form,
     * which the wait recognises by its fragment class.
     */
    private LoginActivity registerForm(String email) {
        LoginActivity login = launch();
        tap(login, R.id.register);
        waitUntil("the register screen", () -> login.findViewById(R.id.register_email) != null);
        type(login, R.id.register_email, email);
        tap(login, R.id.register_continue);
        waitUntil("the details form", () -> container(login) instanceof RegisterEmailFragment);
        return login;
    }

    /** The details form filled in for this e-mail, the terms accepted, not yet sent. */
    private LoginActivity filledRegisterForm(String email) {
        // The terms box is ticked first, so the send step gets past the terms check that
        // registrationChecksEachField shows comes first.
        LoginActivity login = registerForm(email);
        tap(login, R.id.terms_checkbox);
        type(login, R.id.register_firstname, "Anna");
        type(login, R.id.register_lastname, "Bos");
        typePhone(login, R.id.register_phone_number, "0619191919", R.id.register_password);
        type(login, R.id.register_password, "geheim99");
        return login;
    }

    private static String tapAndRead(Activity activity, int button) {
        // Reads the message and then presses the positive button, so the next tap cannot find the
        // old dialog still showing.
        tap(activity, button);
        String message = dialog("a message");
        press(DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    private static void typePhone(Activity activity, int field, String number, int next) {
        // Focus goes to the field and then on to another one; in
        // profileKeepsTheRegionCheckOfThePhone the region check fires on that focus change, so a
        // number typed without moving focus on skips that handling.
        activity.findViewById(field).requestFocus();
        type(activity, field, number);
        activity.findViewById(next).requestFocus();
    }

    @After
    public void signOutOfGoogle() {
        // Clears the Google account that some tests set up, so the next test's Google taps start
        // without a signed-in account.
        GoogleSignInApi.setSignedInAccount(null, null, null, null);
    }

    @Test
    public void wrongPasswordSaysNoAccount() {
        logInWith("anna@example.com", "wrong-password");
        // endsWith, because the dialog text may carry more in front of the backend's message.
        assertTrue(dialog("the error").endsWith("no account found with these details"));
    }

    @Test
    public void blockedUserGetsBlockedDialogAtLoginAndAtNextStart() throws Exception {
        LoginActivity login = logInWith("blocked@example.com", "secret123");
        assertEquals("Your account has been blocked. Please contact us.", dialog("the blocked dialog"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Pressing the positive button on the blocked dialog finishes the login activity, so the
        // app closes.
        assertTrue(login.isFinishing());

        LoginActivity again = relaunch();
        // The stored session alone brings the blocked dialog back at the next start, before any
        // login.
        assertEquals("Your account has been blocked. Please contact us.", dialog("the blocked dialog"));
        // The negative button leads to the dialer: the intent below is read from the application's
        // queue, not the activity's.
        press(DialogInterface.BUTTON_NEGATIVE);
        Intent dial = shadowOf(again.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:020 555 1234", dial.getData().toString());
    }

    @Test
    public void storedSessionSkipsTheChoice() throws Exception {
        logInAs("anna@example.com", "secret123").get();
        // After a relaunch the choice screen is skipped and the main activity starts straight from
        // the stored session.
        next(relaunch(), MainActivity.class);
    }

    @Test
    public void storedSessionWithUnverifiedPhoneOpensValidationAndBackShowsChoice() throws Exception {
        toPhoneValidation("jan@example.com", "+31617171717");
        LoginActivity again = relaunch();
        waitUntil("phone validation", () -> container(again) instanceof ValidatePhoneNumberFragment && screen(again).contains("+31617171717"));
        // Back on the validation screen asks for confirmation first; only the positive press logs
        // out and returns to the choice.
        again.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the choice", () -> screen(again).contains("Log in") && screen(again).contains("Register"));
    }

    @Test
    public void googleSignInFailureAndUnknownAccount() {
        LoginActivity login = launch();
        tap(login, R.id.login);
        waitUntil("the login form", () -> login.findViewById(R.id.login_google) != null);
        tap(login, R.id.login_google);
        // A cancelled Google result, delivered to the activity as the sign-in screen's answer.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        assertEquals("Google sign-in failed.", dialog("the failure"));
        press(DialogInterface.BUTTON_NEUTRAL);

        // A three-word display name: the form below shows its first word as the first name and its
        // last word as the last name, and the middle word is dropped.
        GoogleSignInApi.setSignedInAccount("google-kim-1", "kim-token", "Kim de Boer", "kim@example.com");
        tap(login, R.id.login_google);
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        // An account the backend does not know turns into an offer to register; the positive
        // button opens the Google registration form filled from the account.
        assertEquals("no account found with these details", dialog("the offer to register"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the Google registration form", () -> container(login) instanceof ValidateFBFragment);
        assertEquals("Kim", ((TextView) login.findViewById(R.id.register_firstname)).getText().toString());
        assertEquals("Boer", ((TextView) login.findViewById(R.id.register_lastname)).getText().toString());
        assertEquals("kim@example.com", ((TextView) login.findViewById(R.id.register_email)).getText().toString());
    }

    @Test
    public void registrationChecksEachField() {
        LoginActivity login = registerForm("lisa@example.com");
        // The checks run one at a time, in this order: terms, then name length, then phone, then
        // password; each step fixes one field and shows the next message.
        assertEquals("Please accept the terms and conditions", tapAndRead(login, R.id.register_continue));
        tap(login, R.id.terms_checkbox);
        // A one-letter first name fails, because a name needs at least 2 characters.
        type(login, R.id.register_firstname, "L");
        type(login, R.id.register_lastname, "Smit");
        assertEquals("Please enter at least 2 characters", tapAndRead(login, R.id.register_continue));
        type(login, R.id.register_firstname, "Lisa");
        typePhone(login, R.id.register_phone_number, "abc", R.id.register_password);
        assertEquals("Invalid phone number", tapAndRead(login, R.id.register_continue));
        typePhone(login, R.id.register_phone_number, "0618181818", R.id.register_password);
        // Three characters are below the minimum of 6.
        type(login, R.id.register_password, "abc");
        assertEquals("The password needs at least 6 characters", tapAndRead(login, R.id.register_continue));
        // None of the refused sends reached the backend: no user exists for the address.
        assertEquals(null, storedUser("lisa@example.com"));
    }

    @Test
    public void registrationWithUsedEmailSaysInUse() {
        LoginActivity login = filledRegisterForm("anna@example.com");
        // The existing account keeps its phone number, so the refused registration changed
        // nothing.
        assertEquals("This e-mail address is already in use.", tapAndRead(login, R.id.register_continue));
        assertEquals("+31612345678", storedUser("anna@example.com").get("phoneNumber"));
    }

    @Test
    public void wrongSmsCodeSaysSo() {
        LoginActivity login = toPhoneValidation("mia@example.com", "+31620202020");
        // Picks a code that is sure to be wrong: 1111 when the real code is 0000, and 0000
        // otherwise. Typing alone starts the check, with no button.
        type(login, R.id.validate_code, "0000".equals(backend.smsCode("mia@example.com")) ? "1111" : "0000");
        assertEquals("The code is not correct", dialog("the error"));
        // The refused code leaves the stored flag at false.
        assertEquals(false, storedUser("mia@example.com").get("phoneVerified"));
    }

    @Test
    public void changeNumberFromValidationSavesTheNewNumber() {
        LoginActivity login = toPhoneValidation("noor@example.com", "+31621212121");
        tap(login, R.id.validate_change_number);
        waitUntil("the edit form", () -> container(login) instanceof RegisterEmailFragment && screen(login).contains("+31621212121"));
        // A national number with a leading 0 comes back in international form: the 0 is replaced
        // by +31, as the screen and the stored user show below.
        typePhone(login, R.id.register_phone_number, "0622222222", R.id.register_email);
        tap(login, R.id.register_continue);
        waitUntil("phone validation", () -> container(login) instanceof ValidatePhoneNumberFragment && screen(login).contains("+31622222222"));
        assertEquals("+31622222222", storedUser("noor@example.com").get("phoneNumber"));
    }

    @Test
    public void newNumberVerifiedInMainScreenAfterChangeLeadsHome() {
        MainActivity main = profileOf("olga@example.com", "+31623232323");
        typePhone(main, R.id.profile_cellnumber, "0624242424", R.id.profile_first_name);
        // Saving a changed number in the profile sends the user to phone validation for it.
        assertEquals("Your profile has been saved", tapAndRead(main, R.id.profile_save));
        waitUntil("phone validation", () -> container(main) instanceof ValidatePhoneNumberFragment);
        tap(main, R.id.validate_change_number);
        waitUntil("the edit form", () -> container(main) instanceof RegisterEmailFragment);
        typePhone(main, R.id.register_phone_number, "0625252525", R.id.register_email);
        tap(main, R.id.register_continue);
        waitUntil("phone validation", () -> container(main) instanceof ValidatePhoneNumberFragment && screen(main).contains("+31625252525"));
        // The real code from the backend finishes validation and leads to the main screen, with
        // the number marked as verified.
        type(main, R.id.validate_code, backend.smsCode("olga@example.com"));
        waitUntil("the main screen", () -> container(main) instanceof MainFragment);
        assertEquals(true, storedUser("olga@example.com").get("phoneVerified"));
    }

    @Test
    public void forgotPasswordRejectsUnknownAndMalformedEmail() {
        LoginActivity login = launch();
        tap(login, R.id.login);
        waitUntil("the login form", () -> login.findViewById(R.id.login_forgot_password) != null);
        tap(login, R.id.login_forgot_password);
        waitUntil("the reset form", () -> login.findViewById(R.id.forgot_password_email) != null);
        type(login, R.id.forgot_password_email, "nobody@example.com");
        // The unknown address is refused by the backend's reply.
        assertEquals("No account exists with this e-mail address", tapAndRead(login, R.id.forgot_password_button));
        type(login, R.id.forgot_password_email, "not-an-email");
        // The malformed address is refused with the app's own string resource.
        assertEquals(login.getString(R.string.error_invalid_email), tapAndRead(login, R.id.forgot_password_button));
    }

    @Test
    public void profileChecksEmailNameAndPasswords() {
        MainActivity main = profileOf("piet@example.com", "+31626262626");
        type(main, R.id.profile_email, "piet@");
        // An address without a domain fails the profile's e-mail check before any other field is
        // checked.
        assertEquals("Invalid e-mail address", tapAndRead(main, R.id.profile_save));
        type(main, R.id.profile_email, "piet@example.com");
        // An empty last name gives the same 2-character message as the register form.
        type(main, R.id.profile_last_name, "");
        assertEquals("Please enter at least 2 characters", tapAndRead(main, R.id.profile_save));
        type(main, R.id.profile_last_name, "User");
        type(main, R.id.profile_password, "nieuw123");
        type(main, R.id.profile_password_check, "nieuw124");
        assertEquals("The passwords do not match", tapAndRead(main, R.id.profile_save));
        type(main, R.id.profile_password_check, "nieuw123");
        assertEquals("Your password has been changed", tapAndRead(main, R.id.profile_save));
        // call() asserts success, so this login proves the backend now takes the new password.
        call("POST", "/users/login", null, "{\"email\":\"piet@example.com\",\"password\":\"nieuw123\"}");
    }

    @Test
    public void repositoryWithoutDatabaseStillAnswers() {
        // no screen has bound the local database
        PersistedModelRepository.unbindPersistency(null);
        // The POI repository of the company manager, reached through the Backend default that was
        // rebuilt for this test.
        CompanyManager.POIRepository pois = Backend.getDefault().getCompanyManager().getPOIRepository();
        // Without a bound database the cache has nothing to give, so the single lookup returns
        // null.
        assertNull(pois.fetchCache("5a00000000000000000000c1"));
        List<List<POI>> loaded = new ArrayList<>();
        // fetchCacheAll still answers: it passes the server's POIs to the callback, and any error
        // becomes an AssertionError.
        pois.fetchCacheAll(new ListCallback<POI>() {
            @Override
            public void onSuccess(List<POI> objects) {
                loaded.add(objects);
            }

            @Override
            public void onError(Throwable t) {
                throw new AssertionError(t);
            }
        });
        waitUntil("the POIs from the server", () -> !loaded.isEmpty());
        assertFalse(loaded.get(0).isEmpty());
    }

    @Test
    public void userUpdatesWithoutLoginReportAnError() {
        // No user has logged in during this test, because freshProcess rebuilt the Backend
        // default.
        UserManager.UserRepository users = Backend.getDefault().getUserManager().getUserRepository();
        List<Throwable> errors = new ArrayList<>();
        VoidCallback saved = new VoidCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable t) {
                errors.add(t);
            }
        };
        users.getUserLanguage(new ObjectCallback<String>() {
            @Override
            public void onSuccess(String language) {
            }

            @Override
            public void onError(Throwable t) {
                errors.add(t);
            }
        });
        users.updateUser("Anna", null, null, null, null, null, saved);
        users.updateUserLanguage("NL", saved);
        // Three calls, three errors, and the count is checked right away with no wait, so each
        // error has to be reported before its call returns.
        assertEquals(3, errors.size());
    }

    @Test
    public void refusedLanguageUpdateStillLogsInAndStarts() throws Exception {
        // A German device: the backend takes only the languages its texts are translated into.
        Locale device = Locale.getDefault();
        // A German default locale makes the app ask for a language the backend refuses; finally
        // puts the device locale back for the tests that follow.
        Locale.setDefault(Locale.GERMANY);
        try {
            logInAs("anna@example.com", "secret123");
            next(relaunch(), MainActivity.class);
        } finally {
            Locale.setDefault(device);
        }
        // The refused update leaves the stored language at EN, while login and the next start both
        // still reach the main activity.
        assertEquals("EN", storedUser("anna@example.com").get("language"));
    }

    @Test
    public void refusedLanguageUpdateStillLogsInWithGoogle() {
        Locale device = Locale.getDefault();
        // Same German locale, on the Google login path: the refused update must not stop the main
        // activity from starting.
        Locale.setDefault(Locale.GERMANY);
        try {
            GoogleSignInApi.setSignedInAccount("google-carol-1", "carol-token", "Carol Jansen", "carol@example.com");
            LoginActivity login = launch();
            tap(login, R.id.login);
            waitUntil("the login form", () -> login.findViewById(R.id.login_google) != null);
            tap(login, R.id.login_google);
            shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
            next(login, MainActivity.class);
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void googleLoginWithoutConnectionHidesLoaderAndSaysSo() {
        String api = System.getProperty("api.url");
        // the device is offline, so the backend is out of reach
        System.setProperty("api.url", "http://127.0.0.1:1/v3/api");
        try {
            GoogleSignInApi.setSignedInAccount("google-carol-1", "carol-token", "Carol Jansen", "carol@example.com");
            LoginActivity login = launch();
            tap(login, R.id.login);
            waitUntil("the login form", () -> login.findViewById(R.id.login_google) != null);
            // A null active network makes the app see no connection before it sends anything.
            shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            tap(login, R.id.login_google);
            shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
            assertEquals("No internet connection", dialog("the error"));
            // The loader has to be hidden again after the error, or it would stay over the login
            // form.
            assertFalse(login.getLoaderView().isShowing("loading"));
        } finally {
            System.setProperty("api.url", api);
        }
    }

    @Test
    public void leavingLoginWhileGoogleConnectsStartsNoSignIn() {
        LoginActivity login = launch();
        tap(login, R.id.login);
        waitUntil("the login form", () -> login.findViewById(R.id.login_google) != null);
        // Google Play services has not connected yet
        login.getGoogleApiClient().disconnect();
        // The tap comes while the client is disconnected; back then leaves the form before the
        // client connects again.
        tap(login, R.id.login_google);
        login.onBackPressed();
        // A null container means the choice screen is showing again.
        waitUntil("the choice", () -> container(login) == null);
        login.getGoogleApiClient().connect();
        // A second on the app's clock lets any sign-in held back until the connection run its
        // course.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void sessionEndingAfterTheScreenClosedStartsNothing() {
        ActivityController<MainActivity> main = logInAs("anna@example.com", "secret123");
        waitUntil("the main screen", () -> container(main.get()) instanceof MainFragment);
        // a reply says the session has ended, and the screen closes before the logout answers
        APIError expired = new APIError();
        // A 401 status is what marks the session as ended for showError.
        expired.setStatusCode(401);
        ((BaseFragment) container(main.get())).showError(expired);
        // The activity is destroyed before the logout reply arrives; the wait below checks that
        // the reply still clears the current user.
        main.pause().stop().destroy();
        waitUntil("logged out", () -> Backend.getDefault().getUserManager().getUserRepository().getCurrentUserId() == null);
        // Even though the logout finished, no activity is started from the destroyed screen.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /** Taps Register, then Google, signed in with this account; the app's login reply is still on its way. */
    private static LoginActivity registerWithGoogle(String id, String name, String email) {
        // The token is built from the id, so each account gets its own token.
        GoogleSignInApi.setSignedInAccount(id, id + "-token", name, email);
        LoginActivity login = launch();
        tap(login, R.id.register);
        waitUntil("the register screen", () -> login.findViewById(R.id.register_google) != null);
        tap(login, R.id.register_google);
        // An OK result from the sign-in screen sends the app's Google login request, and this
        // returns before its reply.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        return login;
    }

    /** The Google registration form, opened for an account the backend does not know. */
    private static LoginActivity googleRegistrationForm() {
        // This account is not known to the backend, so the login reply opens the registration
        // form.
        LoginActivity login = registerWithGoogle("google-sara-1", "Sara Visser", "sara@example.com");
        waitUntil("the Google registration form", () -> container(login) instanceof ValidateFBFragment);
        return login;
    }

    @Test
    public void googleRegistrationHasBackToolbarAndRechecksEditedEmail() {
        LoginActivity login = googleRegistrationForm();
        // The toolbar title is read from the fragment's own view, as the form has a toolbar of its
        // own.
        assertEquals("Register", ((TextView) container(login).getView().findViewById(R.id.toolbar_title)).getText().toString());
        type(login, R.id.register_email, "sara@");
        type(login, R.id.register_phone_number, "0628282828");
        tap(login, R.id.terms_checkbox);
        // The edited address is checked again on send, even though Google supplied a valid one.
        assertEquals("Invalid e-mail address", tapAndRead(login, R.id.register_continue));
        // Nothing was stored under the malformed address.
        assertEquals(null, storedUser("sara@"));
    }

    @Test
    public void simCountryWithoutFlagStillOpensThePhoneForms() {
        // A SIM country set before any form opens; each phone form below has to open with it
        // without throwing.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        registerForm("ravi@example.com");
        // The Google form asks for the phone number permission; taking that start out of the queue
        // keeps it from lingering for later checks.
        shadowOf(googleRegistrationForm()).getNextStartedActivity(); // the form's request for the phone number permission
        MainActivity main = profileOf("ravi@example.com", "+31629292929");
    }

    @Test
    public void profileKeepsTheRegionCheckOfThePhone() {
        MainActivity main = profileOf("rosa@example.com", "+31630303030");
        // A German number on this profile: moving focus away shows the region message.
        typePhone(main, R.id.profile_cellnumber, "+4930123456", R.id.profile_first_name);
        assertEquals("This phone number does not match the selected country", dialog("the region message"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Saving after dismissing the message is still refused, and the stored number stays as it
        // was.
        assertEquals("Invalid phone number", tapAndRead(main, R.id.profile_save));
        assertEquals("+31630303030", storedUser("rosa@example.com").get("phoneNumber"));
    }

    @Test
    public void googleLoginReplyAfterLeavingRegistrationShowsNothing() {
        LoginActivity login = registerWithGoogle("google-carol-1", "Carol Jansen", "carol@example.com");
        // Leaves the Google registration screen before the login reply comes back.
        login.getSupportFragmentManager().popBackStackImmediate();
        // Waiting until a user id is set means the reply has been handled, so the check below
        // comes after it.
        waitUntil("the login reply", () -> Backend.getDefault().getUserManager().getUserRepository().getCurrentUserId() != null);
        assertNull(showingDialog());
    }

    @Test
    public void codeReplyAfterLeavingValidationShowsNothing() {
        LoginActivity login = toPhoneValidation("rick@example.com", "+31631313131");
        type(login, R.id.validate_code, "0000".equals(backend.smsCode("rick@example.com")) ? "1111" : "0000");
        // Pops every back stack entry, down to and including the first, so the validation screen
        // is gone while the wrong code is still being checked.
        login.getSupportFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The code check is over once no progress dialog is showing.
        waitUntil("the code checked", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertNull(showingDialog());
    }

    @Test
    public void registrationReplyAfterLeavingTheFormShowsNothing() throws Exception {
        // This address is already in use, so the reply is an error that would normally show a
        // dialog.
        LoginActivity login = filledRegisterForm("anna@example.com");
        tap(login, R.id.register_continue);
        login.getSupportFragmentManager().popBackStackImmediate();
        // Waits for the reply and every task it posts, so the dialog check comes after the reply
        // has been handled.
        awaitWorkInFlight();
        assertNull(showingDialog());
    }
}
