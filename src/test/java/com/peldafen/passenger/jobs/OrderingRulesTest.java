/*
 * Checks the ordering flow's edge rules on the real main screen under Robolectric. It covers pins
 * with no address, pickup times that became too early, refused vehicles, coupon and payment
 * errors, stale place suggestions, event-bus release and activity recreation. Each test reuses the
 * statically imported helpers of OrderingTest to log in, move the map and wait on the UI. The
 * geocoder shadow answers only from the addresses places() registers before every test. Assertions
 * read both the screen and the rows the backend stored, so each rule must hold in the UI and in
 * the saved ride.
 */
package com.peldafen.passenger.jobs;

import static com.peldafen.passenger.jobs.OrderingTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.peldafen.passenger.BuildConfig;
import com.peldafen.passenger.Harness;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.views.PickTimeDialog;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = OrderingTest.Geocoding.class)
public class OrderingRulesTest extends Harness {

    @Before
    public void places() {
        // Reuses OrderingTest's setup, so the static geocoder list is cleared and holds exactly
        // Dam, Museumstraat and Stationsplein; tests that append addresses rely on this reset
        // before each run.
        new OrderingTest().places();
    }

    @Test
    public void noAddressIsNeverAPickup() {
        MainActivity main = openMain();
        tap(main, R.id.prebook_button);
        // Right after login no position has been reported, so tapping the button with an empty
        // pickup must only raise the wrong-place toast.
        settle("the wrong place toast", () -> "Please choose a place on the road".equals(ShadowToast.getTextOfLatestToast()));
        pan(main, new double[]{52.35, 4.95});
        // 52.35, 4.95 lies outside the 0.0005-degree match window of every registered address, so
        // the geocoder shadow returns an empty list and the app must report that no address was
        // found.
        settle("no address found", () -> "No address found at this location".equals(dialogMessage()));
        // No time picker may open, because the pickup step never completed.
        assertNull(timeDialog());
        // No stored ride may carry a departure within 0.001 degrees of the panned latitude; the
        // instanceof check skips rides whose departure is not a map.
        assertNull(last("rides", r -> r.get("departure") instanceof java.util.Map && ((java.util.Map<?, ?>) r.get("departure")).containsKey("latitude")
                && Math.abs(((Number) ((java.util.Map<?, ?>) r.get("departure")).get("latitude")).doubleValue() - 52.35) < 1e-3));
    }

    @Test
    public void tooEarlyTimeOffersTheNextPossibleTime() {
        MainActivity main = atDam();
        tap(main, R.id.prebook_button);
        settle("the time picker", () -> timeDialog() != null);
        PickTimeDialog dialog = timeDialog();
        // The clock is read in the app's configured zone so its date and time fields line up with
        // what the app compares against.
        DateTime now = DateTime.now(DateTimeZone.forID(BuildConfig.TIME_ZONE));
        pickTooLate(dialog, now);
        // Cutting the fixed prefix leaves only the yyyy-MM-dd HH:mm part of the message, which
        // parses into the JVM default zone.
        DateTime next = DateTime.parse(dialogMessage().substring("The earliest possible pickup time is ".length()),
                org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm"));
        // A time at the current minute was refused, so the offered time must lie more than 25
        // minutes after now.
        assertTrue(next.isAfter(now.plusMinutes(25)));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the offer must open a new picker instance rather than leave the old one
        // showing.
        settle("the time picker again", () -> timeDialog() != null && timeDialog() != dialog);
        TimePicker picker = timeDialog().findViewById(R.id.pick_time);
        DatePicker day = timeDialog().findViewById(R.id.pick_date);
        // DatePicker months count from zero, so one is added before building the shown moment in
        // the app zone.
        DateTime shown = new DateTime(day.getYear(), day.getMonth() + 1, day.getDayOfMonth(), picker.getHour(), picker.getMinute(), now.getZone());
        // withZoneRetainFields keeps the parsed hour and minute but places them in the app zone,
        // so both sides compare wall-clock fields; the picker may show the offered time or later,
        // never earlier.
        assertFalse(shown.isBefore(next.withZoneRetainFields(now.getZone())));
    }

    /** Picks this time in the open time picker, as if it stayed open until the earliest time had passed; waits for the next possible time. */
    private static void pickTooLate(PickTimeDialog dialog, DateTime now) {
        // Lowering the dialog's minimal date to now lets the pickers accept the current minute,
        // which the app itself would not offer; updateDate takes a zero-based month, hence the
        // minus one.
        dialog.setmMinimalDate(now);
        ((DatePicker) dialog.findViewById(R.id.pick_date)).updateDate(now.getYear(), now.getMonthOfYear() - 1, now.getDayOfMonth());
        ((TimePicker) dialog.findViewById(R.id.pick_time)).setHour(now.getHourOfDay());
        ((TimePicker) dialog.findViewById(R.id.pick_time)).setMinute(now.getMinuteOfHour());
        // OK then makes the app refuse the time and answer with an alert naming the earliest
        // possible pickup.
        dialog.findViewById(R.id.pick_time_ok).performClick();
        // String.valueOf keeps the poll from throwing if no dialog message exists yet.
        settle("the next possible time", () -> String.valueOf(dialogMessage()).startsWith("The earliest possible pickup time is "));
    }

    @Test
    public void unavailableVehicleCannotBeChosen() throws Exception {
        MainActivity main = toVehicleStep();
        openVehicles(main);
        settle("the vehicle list", () -> screen(main).contains("Wheelchair taxi"));
        ListView list = main.findViewById(R.id.vehicle_list);
        // The fourth shown row is the vehicle the test expects the app to refuse; the click must
        // not advance the order.
        list.performItemClick(list.getChildAt(3), 3, 3);
        // Any save the click started must finish first, otherwise a late vehicleType write could
        // land after the assertions and go unseen.
        awaitWorkInFlight();
        assertNull(shown(main, OrderSummaryFragment.class));
        assertEquals(null, draft().get("vehicleType"));
    }

    @Test
    public void couponErrorsShowTheirMessage() {
        MainActivity main = toSummary("Saloon");
        tap(main, R.id.coupon_container);
        settle("the coupon screen", () -> main.findViewById(R.id.button_validate) != null);
        EditText code = main.findViewById(R.id.code);
        // Each pair is a code to type and the resource key of the text the app must show as the
        // field's hint for that failure.
        String[][] cases = {{"NOPE", "coupon_unavailable"}, {"spring2020", "coupon_expired"}, {"THANKYOU", "coupon_already_used"}};
        for (String[] c : cases) {
            code.requestFocus();
            code.setText(c[0]);
            tap(main, R.id.button_validate);
            String hint = com.peldafen.passenger.base.Application.getSharedInstance().getString(c[1]);
            // The hint is compared with the localized text for the key rather than a literal, so
            // only the chosen message matters.
            settle(c[1], () -> hint.equals(String.valueOf(code.getHint())));
        }
        // After three refused codes the Saloon price of € 10.00 must be unchanged.
        assertTrue(screen(main).contains("€ 10.00"));
    }

    @Test
    public void noPaymentMethodStopsTheOrder() {
        MainActivity main = toSummary("Saloon");
        tap(main, R.id.confirm_button);
        settle("the no payment method message", () -> "Please choose a payment method".equals(dialogMessage()));
        // The ride stays a draft and no payment row exists for its order, so the refusal happened
        // before anything was sent.
        assertEquals("draft", draft().get("status"));
        assertNull(last("payments", p -> p.get("orderId").equals(draft().get("orderId"))));
    }

    @Test
    public void tooEarlyEditedTimeKeepsTheVehicleStep() {
        MainActivity main = toVehicleStep();
        tap(main, R.id.loc_time_button);
        settle("the time picker", () -> timeDialog() != null);
        // The edited time is refused the same way as on first booking; the alert's positive button
        // then accepts the offered time.
        pickTooLate(timeDialog(), DateTime.now(DateTimeZone.forID(BuildConfig.TIME_ZONE)));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle("the vehicle step kept", () -> !loading(main) && screen(main).contains("Select vehicle"));
        // Returning to the destination step would show its title; the order must stay on the
        // vehicle step.
        assertFalse(screen(main).contains("Confirm destination"));
        // Opening the list proves the kept step still works, since openVehicles waits for the
        // vehicle fragment.
        openVehicles(main);
    }

    @Test
    public void poisSortByDistanceEvenUnderAMetreApart() {
        com.peldafen.passenger.data.models.POI far = new com.peldafen.passenger.data.models.POI(), near = new com.peldafen.passenger.data.models.POI();
        // 0.6 and 0 differ by less than one unit; Collections.sort is stable, so if POI's ordering
        // tied them, far would stay ahead of near and the assertion would fail.
        far.setDistance(0.6f);
        near.setDistance(0f);
        java.util.List<com.peldafen.passenger.data.models.POI> pois = new java.util.ArrayList<>(java.util.Arrays.asList(far, near));
        java.util.Collections.sort(pois);
        assertEquals(java.util.Arrays.asList(near, far), pois);
    }

    @Test
    public void pinOnAPlaceWithoutAnAddressLineShowsWrongPlace() {
        MainActivity main = atDam();
        android.location.Address field = new android.location.Address(java.util.Locale.US);
        field.setLatitude(52.35);
        field.setLongitude(4.95);
        // An address with coordinates only, no street, number or address line, inside the lookup
        // window of the panned point; the app must still treat the pin as no usable place.
        OrderingTest.Geocoding.KNOWN.add(field);
        pan(main, new double[]{52.35, 4.95});
        settle("the wrong place toast", () -> "Please choose a place on the road".equals(ShadowToast.getTextOfLatestToast()));
        settle("no address found", () -> "No address found at this location".equals(dialogMessage()));
    }

    @Test
    public void latePlacesReplyForAnOlderQueryIsDropped() throws Exception {
        MainActivity main = openMain();
        // The search box adapter is both the suggestion list and a Filterable whose filter
        // publishes results into it.
        android.widget.BaseAdapter adapter = (android.widget.BaseAdapter) ((android.widget.AutoCompleteTextView) main.findViewById(R.id.search_location)).getAdapter();
        android.widget.Filter filter = ((android.widget.Filterable) adapter).getFilter();
        // publishResults is protected on Filter, so it is reached by reflection; invoking Filter's
        // method on the adapter's filter dispatches to the subclass override.
        java.lang.reflect.Method publish = android.widget.Filter.class.getDeclaredMethod("publishResults", CharSequence.class,
                Class.forName("android.widget.Filter$FilterResults"));
        publish.setAccessible(true);
        // the user typed on before the reply to the first query came in (no POI matched either)
        publish.invoke(filter, "Rijks", null);
        // Both calls pass no results, as when no POI matched; after them only predictions for the
        // newest text, Centraal, may end up in the list.
        publish.invoke(filter, "Centraal", null);
        settle("the suggestions", () -> adapter.getCount() > 0);
        // Waiting for all work lets the reply to the older Rijks query arrive as well, so a late
        // answer that was not dropped would show up here.
        awaitWorkInFlight();
        int predictions = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // the home row may come in too
            if (adapter.getItem(i) instanceof com.google.android.libraries.places.api.model.AutocompletePrediction) {
                String text = ((com.google.android.libraries.places.api.model.AutocompletePrediction) adapter.getItem(i)).getFullText(null).toString();
                assertTrue(text, text.contains("Centraal"));
                predictions++;
            }
        }
        // At least one prediction must be present, otherwise the loop above would pass without
        // checking anything.
        assertTrue(predictions > 0);
    }

    @Test
    public void toolbarAndSearchOfALeftScreenAreReleasedAndOneWithoutCallButtonHidesNone() {
        MainActivity main = openMain();
        com.peldafen.passenger.views.MenuToolbar toolbar = main.findViewById(R.id.menu_toolbar);
        Object search = ((android.widget.AutoCompleteTextView) main.findViewById(R.id.search_location)).getAdapter();
        // While the main screen shows, both the toolbar and the search adapter listen on the
        // default EventBus.
        assertTrue(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(toolbar));
        assertTrue(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(search));
        tap(main, R.id.toolbar_hamburger);
        tap(main, R.id.nav_rides);
        settle("the rides list", () -> shown(main, com.peldafen.passenger.fragments.OrdersOverviewFragment.class) != null);
        // After the rides list replaces the main screen, both must have unregistered.
        assertFalse(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(toolbar));
        assertFalse(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(search));
        // A toolbar built straight from the activity without its layout must handle a ToolbarEvent
        // without throwing; the test has no other assertion on it.
        new com.peldafen.passenger.views.MenuToolbar(main).onEvent(new com.peldafen.passenger.events.ToolbarEvent(false));
    }

    @Test
    public void mainScreenKeepsTheOrderAndMarkersWhenRecreated() {
        MainActivity main = toVehicleStep();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.util.ReflectionHelpers.getField(org.robolectric.Shadows.shadowOf(main), "controller");
        MainActivity again = controller.recreate().get();
        // The recreated activity must rebuild the map and show the chosen destination again.
        settle("the order again", () -> map(again) != null && screen(again).contains("Museumstraat 1, Amsterdam"));
        // Two markers: the restored pickup and destination.
        assertEquals(2, map(again).getMarkers().size());
    }
}
