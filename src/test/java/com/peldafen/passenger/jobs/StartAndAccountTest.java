package com.peldafen.passenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.peldafen.passenger.Harness;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartAndAccountTest extends Harness {

    @Test
    public void logInWithEmailOpensMainScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil("the login/register choice", () -> screen(login).contains("Log in"));
        login.findViewById(R.id.login).performClick();
        waitUntil("the login form", () -> login.findViewById(R.id.login_email) != null);
        ((EditText) login.findViewById(R.id.login_email)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.login_email_password)).setText("secret123");
        login.findViewById(R.id.login_email_button).performClick();
        waitUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitUntil("the order panel", () -> main.findViewById(R.id.container) != null && screen(main).length() > 0);
        for (int i = 0; i < 50; i++) { waitUntil("x", () -> true); try { Thread.sleep(50); } catch (Exception e) {} }
        System.out.println("MAIN:\n" + screen(main));
    }
}
