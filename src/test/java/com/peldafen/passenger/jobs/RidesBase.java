package com.peldafen.passenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldafen.passenger.Harness;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.RateFragment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Rides tests: Anna logged in through the login screen, rides booked through the backend's own REST API. */
public abstract class RidesBase extends Harness {

    static final String PICKUP = "{\"streetName\":\"Damrak\",\"houseNumber\":\"1\",\"city\":\"Amsterdam\",\"latitude\":52.3759,\"longitude\":4.8975}";
    static final String DROP_OFF = "{\"streetName\":\"Museumplein\",\"houseNumber\":\"6\",\"city\":\"Amsterdam\",\"latitude\":52.3579,\"longitude\":4.8813}";

    /** One call to the backend as another client would make it; returns the JSON reply. */
    static JsonObject call(String method, String path, String token, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/v3/api" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Api-Key", "YOUR_API_KEY");
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) c.setRequestProperty("X-Access-Token", token);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Books Anna's order of `count` rides paid in cash (captured = paid at once), prebooked or requested
     * ASAP; returns the ride ids.
     */
    static String[] book(int count, boolean asap, boolean captured) {
        String token = token();
        String order = call("POST", "/orders", token, "{}").get("id").getAsString();
        String[] rides = new String[count];
        for (int i = 0; i < count; i++) {
            rides[i] = call("POST", "/rides", token, "{\"orderId\":\"" + order + "\",\"departure\":" + PICKUP + ",\"destination\":" + DROP_OFF
                    + ",\"requestedDate\":\"2030-01-0" + (i + 1) + "T10:00:00.000+0100\",\"onDemand\":" + asap + ",\"paymentTrigger\":\"pickupTime\",\"amount\":\"2500\"}").get("id").getAsString();
        }
        String payment = call("POST", "/orders/" + order + "/payments", token, "{\"paymentMethodId\":\"5a00000000000000000000b1\",\"amount\":\"2500\"}").get("id").getAsString();
        call("POST", "/payments/" + payment + (captured ? "/process" : "/authorize"), token, "{}");
        call("POST", "/orders/" + order + (asap ? "/processRequest" : "/process"), token, "{}");
        return rides;
    }

    static Map<String, Object> stored(String model, String id) {
        for (Map<String, Object> row : backend.stored(model)) {
            if (id.equals(row.get("id")) || id.equals(row.get("rideId"))) return row;
        }
        return null;
    }

    /** Anna logs in with e-mail and password and reaches the main screen. */
    static MainActivity logIn() {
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
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Menu → rides: the overview with its list filled. */
    static ExpandableListView openRides(MainActivity main) {
        main.findViewById(R.id.nav_rides).performClick();
        waitUntil("the rides list", () -> main.findViewById(R.id.orders_overview_list) != null
                && ((ExpandableListView) main.findViewById(R.id.orders_overview_list)).getExpandableListAdapter() != null
                && !main.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName().equals("MainFragment")
                && ((ExpandableListView) main.findViewById(R.id.orders_overview_list)).getExpandableListAdapter().getChildrenCount(1) > 0);
        return main.findViewById(R.id.orders_overview_list);
    }

    /** Taps this ride in the rides list (scrolled to when on a later page) and waits for its screen. */
    static ActiveRideFragment tapRide(MainActivity main, ExpandableListView list, String id) {
        long[] place = new long[1];
        passTime("ride " + id + " in the list", () -> {
            list.setSelection(list.getCount() - 1);
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            for (int group = 0; group < 2; group++) {
                for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                    if (id.equals(((Ride) adapter.getChild(group, child)).getId())) {
                        place[0] = ExpandableListView.getPackedPositionForChild(group, child);
                        return true;
                    }
                }
            }
            return false;
        });
        list.performItemClick(null, list.getFlatListPosition(place[0]), 0);
        waitUntil("the ride screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ActiveRideFragment);
        return (ActiveRideFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Lets time pass, a second at a time, until the screen shows what a later poll brings. */
    static void poll(MainActivity main, String expected) {
        passTime(expected, () -> screen(main).contains(expected));
    }

    /** Like waitUntil, with the app's clock moving on a second at each look. */
    static void passTime(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    static GoogleMap map(Fragment ride) {
        return (GoogleMap) ((MapFragment) ride.getChildFragmentManager().findFragmentById(R.id.map_container)).getMap();
    }

    static String token() {
        return call("POST", "/users/login", null, "{\"email\":\"anna@example.com\",\"password\":\"secret123\"}").get("id").getAsString();
    }

    static RateFragment rateScreen(MainActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.data_container);
        return f instanceof RateFragment && f.getView() != null ? (RateFragment) f : null;
    }

    /** On the rating screen: chooses the stars, writes the note and sends. */
    static void sendRating(MainActivity main, int stars, String note) {
        ((RatingBar) main.findViewById(R.id.rate_ride_ratebar)).setRating(stars);
        ((EditText) main.findViewById(R.id.rate_ride_note)).setText(note);
        main.findViewById(R.id.rate_ride_button).performClick();
    }

    /** The message of the dialog on top (androidx or platform). */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
