/*
 * Shared helpers for ride tests: book creates orders, rides and payments through REST calls, each
 * book call logging in again for a fresh token. stored looks up backend rows, while logIn,
 * openRides and tapRide drive the UI from login to a ride screen. poll and SECOND move the app
 * clock so the ride screen's polls come due. The ride tests book first and then walk through these
 * UI steps in order.
 */
package com.peldafen.passenger.jobs;

import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.peldafen.passenger.Harness;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.RateFragment;

import java.time.Duration;
import java.util.Map;

/** Rides tests: Anna logged in through the login screen, rides booked through the backend's own REST API. */
public abstract class RidesBase extends Harness {

    /**
     * Address JSON inserted verbatim as the departure and destination of every booked ride.
     */
    static final String PICKUP = "{\"streetName\":\"Damrak\",\"houseNumber\":\"1\",\"city\":\"Amsterdam\",\"latitude\":52.3759,\"longitude\":4.8975}";
    static final String DROP_OFF = "{\"streetName\":\"Museumplein\",\"houseNumber\":\"6\",\"city\":\"Amsterdam\",\"latitude\":52.3579,\"longitude\":4.8813}";
    /** The app's clock moves on a second at each look of waitUntil: the polls come due. */
    static final Duration SECOND = Duration.ofSeconds(1);

    /**
     * Books Anna's order of `count` rides paid in cash (captured = paid at once), prebooked or requested
     * ASAP; returns the ride ids.
     */
    static String[] book(int count, boolean asap, boolean captured) {
        String token = token();
        // The order is created first, since every ride and the payment refer to its id.
        String order = call("POST", "/orders", token, "{}").get("id").getAsString();
        String[] rides = new String[count];
        for (int i = 0; i < count; i++) {
            // Ride i asks for day i + 1 of the same month, so the rides of one order lie a day
            // apart in booking order; onDemand follows asap.
            rides[i] = call("POST", "/rides", token, "{\"orderId\":\"" + order + "\",\"departure\":" + PICKUP + ",\"destination\":" + DROP_OFF
                    + ",\"requestedDate\":\"2030-01-0" + (i + 1) + "T10:00:00.000+0100\",\"onDemand\":" + asap + ",\"paymentTrigger\":\"pickupTime\",\"amount\":\"2500\"}").get("id").getAsString();
        }
        // One payment covers the whole order, with the same amount each ride quotes.
        String payment = call("POST", "/orders/" + order + "/payments", token, "{\"paymentMethodId\":\"5a00000000000000000000b1\",\"amount\":\"2500\"}").get("id").getAsString();
        // captured chooses /process, taking the money at once; otherwise /authorize only reserves
        // it.
        call("POST", "/payments/" + payment + (captured ? "/process" : "/authorize"), token, "{}");
        // ASAP orders go through /processRequest, prebooked ones through /process.
        call("POST", "/orders/" + order + (asap ? "/processRequest" : "/process"), token, "{}");
        return rides;
    }

    static Map<String, Object> stored(String model, String id) {
        for (Map<String, Object> row : backend.stored(model)) {
            // Matches the row's own id or its rideId, so a ride id also finds a rating row; the
            // first match wins and null means none.
            if (id.equals(row.get("id")) || id.equals(row.get("rideId"))) return row;
        }
        return null;
    }

    /** Anna logs in with e-mail and password and reaches the main screen. */
    static MainActivity logIn() {
        return logInAs("anna@example.com", "secret123").get();
    }

    /** Menu → rides: the overview with its list filled. */
    static ExpandableListView openRides(MainActivity main) {
        main.findViewById(R.id.nav_rides).performClick();
        // Ready only when the list exists, its adapter is set, the container no longer holds
        // MainFragment and group 1 has rides.
        waitUntil("the rides list", () -> main.findViewById(R.id.orders_overview_list) != null
                && ((ExpandableListView) main.findViewById(R.id.orders_overview_list)).getExpandableListAdapter() != null
                && !container(main).getClass().getSimpleName().equals("MainFragment")
                && ((ExpandableListView) main.findViewById(R.id.orders_overview_list)).getExpandableListAdapter().getChildrenCount(1) > 0);
        return main.findViewById(R.id.orders_overview_list);
    }

    /** Taps this ride in the rides list (scrolled to when on a later page) and waits for its screen. */
    static ActiveRideFragment tapRide(MainActivity main, ExpandableListView list, String id) {
        // One-element array so the lambda can hand back the packed position it found.
        long[] place = new long[1];
        waitUntil("ride " + id + " in the list", SECOND, () -> {
            // Scrolls to the last item at each look, so a paged list loads its next page while the
            // clock moves by SECOND.
            list.setSelection(list.getCount() - 1);
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            // Only groups 0 and 1 are searched, and every child is cast to Ride.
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
        // The packed position is turned into a flat list position, which performItemClick needs.
        list.performItemClick(null, list.getFlatListPosition(place[0]), 0);
        waitUntil("the ride screen", () -> container(main) instanceof ActiveRideFragment);
        return (ActiveRideFragment) container(main);
    }

    /** Lets time pass, a second at a time, until the screen shows what a later poll brings. */
    static void poll(MainActivity main, String expected) {
        // Each look moves the clock a second, until a later poll puts the expected text on screen.
        waitUntil(expected, SECOND, () -> screen(main).contains(expected));
    }

    static GoogleMap map(Fragment ride) {
        return (GoogleMap) ((MapFragment) ride.getChildFragmentManager().findFragmentById(R.id.map_container)).getMap();
    }

    static String token() {
        // Logs Anna in over REST on every call; the id of the answer serves as the access token.
        return call("POST", "/users/login", null, "{\"email\":\"anna@example.com\",\"password\":\"secret123\"}").get("id").getAsString();
    }

    static RateFragment rateScreen(MainActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.data_container);
        // A RateFragment without a view counts as absent, so a closed rating screen yields null.
        return f instanceof RateFragment && f.getView() != null ? (RateFragment) f : null;
    }

    /** On the rating screen: chooses the stars, writes the note and sends. */
    static void sendRating(MainActivity main, int stars, String note) {
        ((RatingBar) main.findViewById(R.id.rate_ride_ratebar)).setRating(stars);
        ((EditText) main.findViewById(R.id.rate_ride_note)).setText(note);
        // The click sends the rating with the stars and note set just before.
        main.findViewById(R.id.rate_ride_button).performClick();
    }
}
