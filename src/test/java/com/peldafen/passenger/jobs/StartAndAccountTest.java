package com.peldafen.passenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.peldafen.passenger.Harness;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.fragments.AboutFragment;
import com.peldafen.passenger.fragments.ProfileFragment;
import com.peldafen.passenger.fragments.ValidateFBFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** One test per job of "Start and account", each started as a user starts it. */
public class StartAndAccountTest extends Harness {

    // ------------------------------------------------------------------ what a user does

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The showing message dialog, the newest first (loaders and progress are dialogs too). */
    static Dialog showingDialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).findViewById(android.R.id.message) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Waits for a dialog and gives its message. */
    static String dialog(String what) {
        waitUntil(what, () -> showingDialog() != null);
        return ((TextView) showingDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps a button of the showing dialog and lets the app react. */
    static void press(int which) {
        Dialog d = showingDialog();
        Button b = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        d.dismiss();
        waitUntil("the tap handled", () -> true);
    }

    /** Checks which activity the app starts next; the main screen is then started from its intent. */
    static MainActivity next(Activity from, Class<?> expected) {
        Intent next = startedNext(from, expected);
        return expected == MainActivity.class ? Robolectric.buildActivity(MainActivity.class, next).setup().get() : null;
    }

    /** A new account with an unverified phone logs in: the app asks for the SMS code. */
    static LoginActivity toPhoneValidation(String email, String phone) {
        newUser(email, phone, false);
        LoginActivity login = logInWith(email, "secret123");
        waitUntil("phone validation", () -> container(login) instanceof ValidatePhoneNumberFragment);
        return login;
    }

    /** Opens a drawer item of the main screen. */
    static void menu(MainActivity main, int item) {
        tap(main, item);
        waitUntil("the menu screen", () -> true);
    }

    /** A fixture: an account with an unverified phone (or a verified one), made straight on the backend. */
    static void newUser(String email, String phone, boolean verified) {
        String id = call("POST", "/users", null, "{\"email\":\"" + email + "\",\"password\":\"secret123\",\"fname\":\"Test\",\"lname\":\"User\","
                + "\"phoneNumber\":\"" + phone + "\",\"type\":\"password\",\"language\":\"EN\"}").get("id").getAsString();
        if (verified) {
            String token = call("POST", "/users/login", null, "{\"email\":\"" + email + "\",\"password\":\"secret123\"}").get("id").getAsString();
            call("POST", "/users/" + id + "/verifyPhone/" + backend.smsCode(email), token, "{}");
        }
    }

    /** A fixture: a verified account with this phone, logged in through the screens, on its profile. */
    static MainActivity profileOf(String email, String phone) {
        newUser(email, phone, true);
        MainActivity main = logInAs(email, "secret123").get();
        menu(main, R.id.nav_profile);
        waitUntil("the profile", () -> container(main) instanceof ProfileFragment && screen(main).contains(email));
        return main;
    }

    static Map<String, Object> storedUser(String email) {
        for (Map<String, Object> u : backend.stored("users")) {
            if (email.equals(u.get("email"))) {
                return u;
            }
        }
        return null;
    }

    @After
    public void signOutOfGoogle() {
        GoogleSignInApi.setSignedInAccount(null, null, null, null);
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void s1StartShowsLoginOrRegisterChoice() {
        LoginActivity login = launch();
        assertTrue(screen(login).contains("Your taxi, just a tap away"));
        assertEquals(View.GONE, login.findViewById(R.id.loader).getVisibility());
        assertNull(container(login));
    }

    @Test
    public void s2LogInWithEmailOpensMainScreen() {
        LoginActivity login = launch();
        tap(login, R.id.login);
        waitUntil("the login form", () -> login.findViewById(R.id.login_email) != null);
        type(login, R.id.login_email, "anna@example.com");
        type(login, R.id.login_email_password, "secret123");
        tap(login, R.id.login_email_button);
        MainActivity main = next(login, MainActivity.class);
        waitUntil("the order panel", () -> screen(main).contains("Pickup"));
    }

    @Test
    public void s3LogInWithGoogleOpensMainScreen() {
        GoogleSignInApi.setSignedInAccount("google-carol-1", "carol-token", "Carol Jansen", "carol@example.com");
        LoginActivity login = launch();
        tap(login, R.id.login);
        waitUntil("the login form", () -> login.findViewById(R.id.login_google) != null);
        tap(login, R.id.login_google);
        Intent signIn = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        next(login, MainActivity.class);
    }

    @Test
    public void s4RegisterWithEmailOpensPhoneValidation() {
        LoginActivity login = launch();
        tap(login, R.id.register);
        waitUntil("the register screen", () -> login.findViewById(R.id.register_email) != null);
        type(login, R.id.register_email, "dave@example.com");
        tap(login, R.id.register_continue);
        waitUntil("the details form", () -> login.findViewById(R.id.register_firstname).isShown());
        type(login, R.id.register_firstname, "Dave");
        type(login, R.id.register_lastname, "Bakker");
        login.findViewById(R.id.register_phone_number).requestFocus();
        type(login, R.id.register_phone_number, "0612121212");
        login.findViewById(R.id.register_password).requestFocus();
        type(login, R.id.register_password, "geheim99");
        tap(login, R.id.terms_checkbox);
        tap(login, R.id.register_continue);
        waitUntil("phone validation", () -> container(login) instanceof ValidatePhoneNumberFragment);
        waitUntil("the number", () -> screen(login).contains("+31612121212"));
        Map<String, Object> dave = storedUser("dave@example.com");
        assertEquals("Dave", dave.get("fname"));
        assertEquals("+31612121212", dave.get("phoneNumber"));
        assertEquals("password", dave.get("type"));
    }

    @Test
    public void s6VerifyPhoneWithSmsCodeOpensMainScreen() {
        LoginActivity login = toPhoneValidation("gina@example.com", "+31614141414");
        waitUntil("the number", () -> screen(login).contains("+31614141414"));
        tap(login, R.id.validate_resend);
        assertEquals("A new code has been sent by text message.", dialog("the resend notice"));
        press(DialogInterface.BUTTON_POSITIVE);
        type(login, R.id.validate_code, backend.smsCode("gina@example.com"));
        next(login, MainActivity.class);
        assertEquals(true, storedUser("gina@example.com").get("phoneVerified"));
    }

    @Test
    public void s7ForgotPasswordRequestsReset() {
        LoginActivity login = launch();
        tap(login, R.id.login);
        waitUntil("the login form", () -> login.findViewById(R.id.login_email) != null);
        type(login, R.id.login_email, "anna@example.com");
        tap(login, R.id.login_forgot_password);
        waitUntil("the reset form", () -> login.findViewById(R.id.forgot_password_email) != null);
        assertEquals("anna@example.com", ((TextView) login.findViewById(R.id.forgot_password_email)).getText().toString());
        tap(login, R.id.forgot_password_button);
        assertEquals("Check your e-mail to reset your password.", dialog("the reset message"));
        assertNotNull(storedUser("anna@example.com").get("_resetToken"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil("back on the login form", () -> login.findViewById(R.id.login_email) != null);
    }

    @Test
    public void s5FinishGoogleRegistrationOpensPhoneValidation() {
        GoogleSignInApi.setSignedInAccount("google-erik-1", "erik-token", "Erik van Dam", "erik@example.com");
        LoginActivity login = launch();
        tap(login, R.id.register);
        waitUntil("the register screen", () -> login.findViewById(R.id.register_google) != null);
        tap(login, R.id.register_google);
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        waitUntil("the Google registration form", () -> container(login) instanceof ValidateFBFragment);
        assertEquals("Erik", ((TextView) login.findViewById(R.id.register_firstname)).getText().toString());
        assertEquals("Dam", ((TextView) login.findViewById(R.id.register_lastname)).getText().toString());
        type(login, R.id.register_phone_number, "0613131313");
        tap(login, R.id.terms_checkbox);
        tap(login, R.id.register_continue);
        waitUntil("phone validation", () -> container(login) instanceof ValidatePhoneNumberFragment);
        Map<String, Object> erik = storedUser("erik@example.com");
        assertEquals("google", erik.get("type"));
        assertEquals("google-erik-1", erik.get("googleId"));
        assertEquals("+31613131313", erik.get("phoneNumber"));
    }

    @Test
    public void s8BackFromPhoneValidationLogsOut() {
        LoginActivity login = toPhoneValidation("hugo@example.com", "+31615151515");
        login.onBackPressed();
        assertEquals("Your phone number is not verified yet. Going back logs you out.", dialog("the warning"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil("back at the choice", () -> container(login) == null && screen(login).contains("Register"));
        assertNull(Backend.getDefault().getUserManager().getUserRepository().getCurrentUserId());
    }

    @Test
    public void s9LogOutFromDrawerOpensLogin() {
        MainActivity main = logInAs("anna@example.com", "secret123").get();
        tap(main, R.id.nav_logout);
        next(main, LoginActivity.class);
        assertNull(Backend.getDefault().getUserManager().getUserRepository().getCurrentUserId());
    }

    @Test
    public void s10BackOnFirstScreenClosesApp() {
        LoginActivity login = launch();
        login.onBackPressed();
        assertEquals("Do you want to close the app?", dialog("the close question"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    @Test
    public void s11EditProfileSavesAndVerifiesNewPhone() {
        MainActivity main = profileOf("ivy@example.com", "+31616161616");
        tap(main, R.id.profile_home_adres);
        waitUntil("the map", () -> main.findViewById(R.id.map_container).isShown());
        AutoCompleteTextView address = main.findViewById(R.id.profile_home_adres);
        address.setText("Dam Square");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("the suggestions", () -> address.getAdapter().getCount() > 0);
        address.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitUntil("the place fetched", () -> true);
        tap(main, R.id.profile_save);
        waitUntil("the form again", () -> !main.findViewById(R.id.map_container).isShown());
        type(main, R.id.profile_first_name, "Ivy");
        main.findViewById(R.id.profile_cellnumber).requestFocus();
        type(main, R.id.profile_cellnumber, "0687654321");
        main.findViewById(R.id.profile_first_name).requestFocus();
        tap(main, R.id.profile_save);
        assertEquals("Your profile has been saved", dialog("the saved message"));
        Map<String, Object> ivy = storedUser("ivy@example.com");
        assertEquals("Ivy", ivy.get("fname"));
        assertEquals("+31687654321", ivy.get("phoneNumber"));
        assertEquals("sp-dam", backend.stored("addresses").stream().filter(a -> a.get("id").equals(ivy.get("addressId"))).findFirst().get().get("placesId"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil("phone validation", () -> container(main) instanceof ValidatePhoneNumberFragment);
        type(main, R.id.validate_code, backend.smsCode("ivy@example.com"));
        waitUntil("back on the profile", () -> container(main) instanceof ProfileFragment);
        assertEquals(true, storedUser("ivy@example.com").get("phoneVerified"));
    }

    @Test
    public void s12AboutShowsTextAndLinks() {
        MainActivity main = logInAs("anna@example.com", "secret123").get();
        menu(main, R.id.nav_about);
        waitUntil("the about screen", () -> container(main) instanceof AboutFragment);
        assertTrue(screen(main).contains("Demo Taxi brings you from door to door, day and night."));
        assertTrue(screen(main).contains("Terms and conditions"));
    }
}
