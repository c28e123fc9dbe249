/*
 * Checks the ride-screen rules against the backend: cancelling is refused once paid, a rating
 * needs at least one star, polling stops when a ride ends, a ride without amount or date shows as
 * pending, and leaving a screen early behaves as described. Rides are booked through the REST
 * helpers of RidesBase, then opened through the UI with openRides and tapRide. Time moves by
 * waitUntil with a SECOND step, and polls are counted from OrderManager log lines starting with
 * "ACTIVE:". Synchronized blocks on backend let a test leave a screen while its request is still
 * unanswered.
 */
package com.peldafen.passenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.RateFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class RideRulesTest extends RidesBase {

    @Test
    public void cancelIsRefusedOnceThePaymentIsProcessed() {
        // One prebooked ride whose payment is captured at once, so the refusal applies.
        String id = book(1, false, true)[0];
        MainActivity main = logIn();
        tapRide(main, openRides(main), id);
        main.findViewById(R.id.active_ride_cancel).performClick();
        // Confirms the cancel dialog with its positive button, which sends the cancellation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the refusal", () -> "This ride can no longer be cancelled because it has already been paid.".equals(dialogMessage()));
        // Any status starting with "cancel" fails the check, so no form of cancellation may have
        // been stored.
        assertFalse(String.valueOf(stored("rides", id).get("status")).startsWith("cancel"));
    }

    /**
     * A completed ride without a rating (the backend answers 404) shows no error and opens the rating, which needs a
     * star, also when one was chosen and taken back.
     */
    @Test
    public void unratedRideAsksForARatingOfAtLeastOneStar() {
        MainActivity main = logIn();
        tapRide(main, openRides(main), "5a0000000000000000000e01");
        // The SECOND step advances the app clock at each look, so the delayed rating screen comes
        // due.
        waitUntil("the rating screen", SECOND, () -> rateScreen(main) != null);
        assertNull(dialogMessage());
        ((RatingBar) main.findViewById(R.id.rate_ride_ratebar)).setRating(3);
        // Zero stars after three were chosen must show the refusal dialog and store no rating.
        sendRating(main, 0, "");
        AlertDialog noStars = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No rating", shadowOf(noStars).getTitle().toString());
        assertEquals("Please choose 1 to 5 stars", shadowOf(noStars).getMessage().toString());
        assertTrue(backend.stored("ratings").isEmpty());
        noStars.dismiss();
        main.onBackPressed();
        waitUntil("the ride again", () -> main.findViewById(R.id.active_ride_rate) != null);
        // Back on the ride, the prompt to rate still shows and the rated marker stays hidden,
        // since nothing was stored.
        assertEquals(View.VISIBLE, main.findViewById(R.id.active_ride_rate_text).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.active_ride_rated).getVisibility());
    }

    /** Polling ends once a ride is completed, or cancelled by someone else or by the driver (seen at the next poll). */
    @Test
    public void pollingStopsWhenTheRideEnds() {
        // Three separate bookings, one ride each, one for each way a ride can end.
        String[] ids = {book(1, false, false)[0], book(1, false, false)[0], book(1, false, false)[0]};
        MainActivity main = logIn();
        tapRide(main, openRides(main), ids[0]);
        // Each poll waits until its title shows, so the statuses must appear in this order.
        for (String title : new String[] {"Reserved", "Taxi on its way", "To destination", "Completed"}) {
            poll(main, title);
        }
        assertPollingStopped();

        main.onBackPressed();
        tapRide(main, openRides(main), ids[1]);
        // Cancelled through the REST API with Anna's token, outside the app; the screen learns of
        // it only by polling.
        call("POST", "/rides/" + ids[1] + "/cancel", token(), "{}");
        poll(main, "Cancelled");
        assertPollingStopped();

        main.onBackPressed();
        tapRide(main, openRides(main), ids[2]);
        backend.driverCancel(ids[2]);
        poll(main, "Cancelled");
        assertPollingStopped();
    }

    /** A booked ride without a quoted amount (paid on the meter) and without a requested date shows as pending. */
    @Test
    public void rideWithoutAmountOrDateShowsOnMeter() {
        String id = book(1, false, false)[0];
        // Clears amount and requested date on the stored ride before the app loads it.
        call("PATCH", "/rides/" + id, token(), "{\"amount\":null,\"requestedDate\":null}");
        MainActivity main = logIn();
        tapRide(main, openRides(main), id);
        assertTrue(screen(main).contains("Pending"));
        // The newline means the payment text and the meter text are adjacent lines in the screen
        // text.
        assertTrue(screen(main).contains("Cash in the taxi\nOn meter"));
    }

    /**
     * Leaving a completed, unrated ride within the half second before its rating opens: by Back it never opens, by
     * Home it opens on return.
     */
    @Test
    public void leavingACompletedRideBeforeItsRatingOpens() {
        // Keeps the controller so the test can drive pause, stop, restart and resume itself.
        ActivityController<MainActivity> app = logInAs("anna@example.com", "secret123");
        MainActivity main = app.get();
        tapRide(main, openRides(main), RidesTest.SEED_RIDE);
        main.onBackPressed();
        // Two seconds pass, well beyond the half second, yet after Back neither the ride nor its
        // rating may be showing.
        passSeconds(2);
        assertFalse(container(main) instanceof ActiveRideFragment);
        assertNull(rateScreen(main));

        tapRide(main, openRides(main), RidesTest.SEED_RIDE);
        // Pause, save state and stop act as Home; the rating falls due while stopped and must open
        // once the activity resumes.
        app.pause().saveInstanceState(new Bundle()).stop();
        passSeconds(2);
        app.restart().resume();
        waitUntil("the rating screen", SECOND, () -> rateScreen(main) != null);
    }

    /**
     * Leaving the rating while it is sent, or a rated ride before its rating arrives: the rating is kept, nothing more
     * shows.
     */
    @Test
    public void leavingBeforeTheRatingAnswers() {
        String id = book(1, false, false)[0];
        for (int i = 0; i < 5; i++) { // five polls move it on to completed
            call("GET", "/rides/" + id + "/activeData", token(), null);
        }
        MainActivity main = logIn();
        ActiveRideFragment ride = tapRide(main, openRides(main), id);
        waitUntil("the rating screen", SECOND, () -> rateScreen(main) != null);
        RateFragment rating = rateScreen(main);
        // the backend stand-in answers once the block has let go of its lock
        synchronized (backend) {
            sendRating(main, 4, "");
            main.onBackPressed();
            // Waits while still holding the lock, so the rating screen closes before its answer
            // can arrive.
            waitUntil("the rating closed", SECOND, () -> rating.getActivity() == null);
        }
        // After the lock is released the rating is stored all the same.
        waitUntil("the rating stored", () -> stored("ratings", id) != null);
        waitUntil("the ride again", () -> main.findViewById(R.id.active_ride_rate) != null);
        assertNull(dialogMessage());
        // The same ActiveRideFragment instance must be back, not a new one.
        assertSame(ride, container(main));

        main.onBackPressed();
        ExpandableListView list = openRides(main);
        synchronized (backend) {
            // The data container of the ride screen holds the rating view whose answer is held
            // back by the lock.
            Fragment data = tapRide(main, list, id).getChildFragmentManager().findFragmentById(R.id.data_container);
            main.onBackPressed();
            waitUntil("the ride closed", SECOND, () -> data.getActivity() == null);
        } // its rating arrives now, at the latest while the test ends (awaitWorkInFlight)
    }

    private static void passSeconds(int count) {
        int[] seconds = {0};
        // The array lets the lambda count looks; with a SECOND step each look is one second, so
        // passSeconds(2) ends at the second look.
        waitUntil(count + " s", SECOND, () -> ++seconds[0] >= count);
    }

    /** No poll answer arrives during five poll intervals. */
    private static void assertPollingStopped() {
        long polls = polls();
        // At least one poll must have been seen, or an unchanged count would prove nothing.
        assertTrue(polls > 0);
        // 150 s covers the five poll intervals, so one more poll would show up in the count.
        passSeconds(150);
        assertEquals(polls, polls());
    }

    private static long polls() {
        // Each log line of tag OrderManager starting with "ACTIVE:" counts as one poll answer.
        return ShadowLog.getLogsForTag("OrderManager").stream().filter(l -> l.msg.startsWith("ACTIVE:")).count();
    }
}
