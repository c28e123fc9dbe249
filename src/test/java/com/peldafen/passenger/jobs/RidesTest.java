package com.peldafen.passenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.fragments.ActiveRideFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class RidesTest extends RidesBase {

    static final String SEED_RIDE = "5a0000000000000000000e01";

    /** R1: a booked ride is opened from the list; each poll shows the ride's next status, driver, taxi and ETA. */
    @Test
    public void trackRide() {
        String id = book(1, false, false)[0];
        MainActivity main = logIn();
        ActiveRideFragment ride = tapRide(main, openRides(main), id);
        assertTrue(screen(main).contains("Pending\n01 January 2030 - 10:00\nPickup location\nDamrak 1, Amsterdam\nDestination\nMuseumplein 6, Amsterdam\nCash in the taxi\n€ 25.00"));
        GoogleMap map = map(ride);
        waitUntil("pickup and destination markers and the route", () -> map.getMarkers().size() == 2 && map.getPolylines().size() > 0);
        poll(main, "Reserved");
        poll(main, "Taxi on its way");
        waitUntil("the ETA", () -> screen(main).contains("Arrival in"));
        Map<String, Object> booked = stored("rides", id);
        Map<String, Object> driver = stored("drivers", (String) booked.get("driverId"));
        Map<String, Object> taxi = stored("vehicles", (String) booked.get("vehicleId"));
        assertTrue(screen(main).contains(driver.get("fname") + " " + driver.get("lname") + "\nVehicle\n"
                + taxi.get("brand") + " " + taxi.get("model") + " " + taxi.get("licensePlate")));
        assertEquals("pickup and taxi", 2, map.getMarkers().size());
        poll(main, "To destination");
        poll(main, "Completed");
        assertEquals("completed", stored("rides", id).get("status"));
    }

    /** R2: the passenger cancels a booked ride; the backend cancels it and the screen shows it cancelled. */
    @Test
    public void cancelRide() {
        String id = book(1, false, false)[0];
        MainActivity main = logIn();
        tapRide(main, openRides(main), id);
        main.findViewById(R.id.active_ride_cancel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to cancel this ride?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the cancelled ride", () -> screen(main).contains("Cancelled"));
        assertEquals("canceled", stored("rides", id).get("status"));
        assertEquals(View.GONE, main.findViewById(R.id.active_ride_cancel).getVisibility());
    }

    /** R3: contact dials the company before pickup and the driver once the taxi is on its way; share sends the ride link. */
    @Test
    public void callAndShare() {
        String id = book(1, false, false)[0];
        MainActivity main = logIn();
        tapRide(main, openRides(main), id);
        main.findViewById(R.id.active_ride_contact).performClick();
        assertEquals("tel:020 555 1234", dialled());
        poll(main, "Taxi on its way");
        main.findViewById(R.id.active_ride_contact).performClick();
        assertEquals("tel:+31687654321", dialled());
        poll(main, "To destination");
        main.findViewById(R.id.active_ride_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Follow my taxi ride: https://trace.dispatch.example/v3/" + id + "/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static String dialled() {
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        return dial.getData().toString();
    }

    /** R4: Anna's past, unrated ride opens the rating; she rates it, sees her rating and updates it. */
    @Test
    public void rateRide() {
        MainActivity main = logIn();
        tapRide(main, openRides(main), SEED_RIDE);
        waitUntil("the rating screen", SECOND, () -> rateScreen(main) != null);
        sendRating(main, 4, "Friendly driver");
        waitUntil("the thanks", () -> "Thank you for your rating".equals(dialogMessage()));
        Map<String, Object> rating = stored("ratings", SEED_RIDE);
        assertEquals(4.0, rating.get("score"));
        assertEquals("Friendly driver", rating.get("comment"));

        ShadowAlertDialog.getLatestDialog().dismiss();
        waitUntil("back on the ride", () -> container(main) instanceof ActiveRideFragment);
        main.onBackPressed();
        tapRide(main, openRides(main), SEED_RIDE);
        waitUntil("her rating", () -> main.findViewById(R.id.active_ride_rated).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.active_ride_rate).performClick();
        waitUntil("the rating screen", SECOND, () -> rateScreen(main) != null);
        assertEquals(4f, ((RatingBar) main.findViewById(R.id.rate_ride_ratebar)).getRating(), 0f);
        sendRating(main, 2, "Friendly driver, but late");
        waitUntil("the update", () -> "Your rating has been updated".equals(dialogMessage()));
        rating = stored("ratings", SEED_RIDE);
        assertEquals(2.0, rating.get("score"));
        assertEquals("Friendly driver, but late", rating.get("comment"));
    }

    /** R5: the overview lists active and past rides, loads more past rides at the bottom, and opens a ride. */
    @Test
    public void browseRides() {
        String active = book(1, true, false)[0];
        for (String past : book(6, false, false)) {
            call("POST", "/rides/" + past + "/cancel", token(), "{}");
        }
        MainActivity main = logIn();
        ExpandableListView list = openRides(main);
        long pastRides = backend.stored("rides").stream().filter(r -> "5a0000000000000000000001".equals(r.get("userId"))
                && String.valueOf(r.get("status")).matches("completed|canceled.*")).count();
        assertTrue(pastRides > 5);
        assertTrue(screen(main).contains("My rides"));
        waitUntil("more past rides", Duration.ofMillis(100), () -> {
            list.setSelection(list.getCount() - 1);
            return list.getExpandableListAdapter().getChildrenCount(1) == pastRides;
        });
        List<String> activeGroup = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(0); i++) {
            activeGroup.add(((Ride) list.getExpandableListAdapter().getChild(0, i)).getId());
        }
        assertTrue("the requested ride is active", activeGroup.contains(active));
        tapRide(main, list, active);
        assertTrue(screen(main).contains("Ride number\n" + stored("rides", active).get("foreignId")));
    }
}
