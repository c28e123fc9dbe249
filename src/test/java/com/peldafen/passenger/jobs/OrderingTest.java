/*
 * Drives the passenger app's ride ordering through its real screens under Robolectric, with a
 * geocoder shadow that answers from a static list of addresses. Static helpers chain in a user's
 * order: openMain logs in, atDam reports a position and waits for the pickup, toVehicleStep
 * confirms time and destination, toSummary picks a vehicle and choosePayment sets the method.
 * OrderingRulesTest imports and reuses them. Every wait polls UI state or the rows the backend
 * stored. places() must run before each test because the address list and the main-thread flag are
 * static and shared across tests and classes.
 */
package com.peldafen.passenger.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.peldafen.passenger.Harness;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.fragments.VehicleFragment;
import com.peldafen.passenger.views.PickTimeDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * Installs the Geocoding shadow for every test here, so the app's Geocoder calls reach the static
 * address list.
 */
@Config(shadows = OrderingTest.Geocoding.class)
public class OrderingTest extends Harness {

    /**
     * Coordinates of the three registered addresses; they lie more than 0.001 degrees apart, so a
     * lookup near one never matches another.
     */
    static final double[] DAM = {52.3731, 4.8926}, MUSEUM = {52.3600, 4.8852}, CENTRAAL = {52.3791, 4.9003};

    /** The device's geocoder, which the JVM lacks: answers from the addresses a test names. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * Shared by every test and test class; places() clears it, and tests may append addresses
         * before panning.
         */
        static final List<Address> KNOWN = new ArrayList<>();
        /** Whether a lookup ran on the main thread, which it blocks. */
        static volatile boolean onMainThread;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // The |= keeps the flag set once any lookup has run on the main looper, until places()
            // resets it.
            onMainThread |= Looper.myLooper() == Looper.getMainLooper();
            List<Address> out = new ArrayList<>();
            for (Address a : KNOWN) {
                // Matches within 0.0005 degrees on both axes, about 55 m north to south, so the
                // 0.001-degree offset pan() passes through finds nothing; max is ignored.
                if (Math.abs(a.getLatitude() - lat) < 0.0005 && Math.abs(a.getLongitude() - lng) < 0.0005) out.add(a);
            }
            return out;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> out = new ArrayList<>();
            for (Address a : KNOWN) {
                // Case-insensitive prefix match on the first address line: Stationsplein 1 finds
                // Stationsplein 1, Amsterdam; Locale.ROOT keeps lowercasing independent of the
                // device locale.
                if (a.getAddressLine(0).toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) out.add(a);
            }
            return out;
        }
    }

    /**
     * Registers an address with street, number, city, postal code and country, and an address line
     * of the form street number, Amsterdam, which is the exact text the search box must end up
     * showing.
     */
    static void known(double[] at, String street, String number) {
        Address a = new Address(Locale.US);
        a.setLatitude(at[0]);
        a.setLongitude(at[1]);
        a.setThoroughfare(street);
        a.setSubThoroughfare(number);
        a.setLocality("Amsterdam");
        a.setPostalCode("1012");
        a.setCountryCode("NL");
        a.setAddressLine(0, street + " " + number + ", Amsterdam");
        Geocoding.KNOWN.add(a);
    }

    @Before
    public void places() {
        // Both statics outlive a test, so they are reset before the three standard addresses are
        // added again.
        Geocoding.KNOWN.clear();
        Geocoding.onMainThread = false;
        known(DAM, "Dam", "1");
        known(MUSEUM, "Museumstraat", "1");
        known(CENTRAAL, "Stationsplein", "1");
    }

    /** Logs Anna in through the login screen, as a user does, and opens the main screen. */
    static MainActivity openMain() {
        // The fine-location permission is granted before login so it is already held when the main
        // screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = logInAs("anna@example.com", "secret123").get();
        waitUntil("the map", () -> map(main) != null);
        // The search adapter being set is taken as the sign that the order panel is ready for
        // input.
        settle("the order panel ready", () -> ((AutoCompleteTextView) main.findViewById(R.id.search_location)).getAdapter() != null);
        return main;
    }

    /** Lets the app's clock run (animations, debounces, retries) while backend replies arrive. */
    static void settle(String what, BooleanSupplier condition) {
        // A thin wrapper over the harness wait with a 100 ms Duration, used for every UI condition
        // in these tests.
        waitUntil(what, Duration.ofMillis(100), condition);
    }

    /**
     * Top-level fragments count only when visible, while children of MainFragment are returned
     * whenever present, visible or not; null when nothing matches.
     */
    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
            if (f instanceof MainFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(c)) return type.cast(c);
                }
            }
        }
        return null;
    }

    static GoogleMap map(MainActivity main) {
        MapFragment mf = shown(main, MapFragment.class);
        // Null while no map fragment is found, so waits can poll it safely; the fragment's map
        // object is cast to GoogleMap.
        return mf == null ? null : (GoogleMap) mf.getMap();
    }

    static String search(MainActivity main) {
        return ((TextView) main.findViewById(R.id.search_location)).getText().toString();
    }

    /** Anna on the main screen at Dam: the pickup is filled in from her position. */
    static MainActivity atDam() {
        MainActivity main = openMain();
        locatedAt(DAM);
        // Reverse geocoding of the Dam position must have filled the search box with the
        // registered address line.
        settle("the pickup address", () -> search(main).equals("Dam 1, Amsterdam"));
        return main;
    }

    /** The device reports the user's position. */
    static void locatedAt(double[] at) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(at[0]);
        l.setLongitude(at[1]);
        l.setTime(System.currentTimeMillis());
        // The shadowed LocationManager hands this fix to the listeners the app registered.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** The user drags the map so the pin sits on the point: the map reports the camera on the way and at the end. */
    static void pan(MainActivity main, double[] to) {
        // First step: 0.001 degrees north of the target at the current zoom, a point no registered
        // address matches, as the camera passes through during a drag.
        map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(to[0] + 0.001, to[1]), map(main).getCameraPosition().zoom));
        // Idling runs the camera callbacks for the first position before the second move, so the
        // app sees two separate camera reports.
        shadowOf(Looper.getMainLooper()).idle();
        map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(to[0], to[1]), map(main).getCameraPosition().zoom));
    }

    static boolean loading(MainActivity main) {
        return main.getLoaderView().isShowing("loading");
    }

    /** A user taps once the spinner is gone: while it shows, the screen takes no taps. */
    static void tap(MainActivity main, int id) {
        // settle lets loader animations run while polling, so the tap lands only after the spinner
        // hides.
        settle("the loader gone", () -> !loading(main));
        main.findViewById(id).performClick();
    }

    public static PickTimeDialog timeDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is of another kind or has been dismissed, so waits can tell
        // a new picker from a closed one.
        return d instanceof PickTimeDialog && d.isShowing() ? (PickTimeDialog) d : null;
    }

    /** The newest stored row of a model that matches (ids grow). */
    static Map<String, Object> last(String model, java.util.function.Predicate<Map<String, Object>> which) {
        Map<String, Object> found = null;
        for (Map<String, Object> row : backend.stored(model)) {
            // Ids are compared as strings and the greatest wins; the first match seeds found, and
            // an equal id keeps the earlier row.
            if (which.test(row) && (found == null || String.valueOf(row.get("id")).compareTo(String.valueOf(found.get("id"))) > 0)) found = row;
        }
        return found;
    }

    /** The ride being ordered: the newest draft with a pickup. */
    static Map<String, Object> draft() {
        // Rides whose departure has no street name yet are skipped, so an empty draft does not
        // count as the ride being ordered.
        return last("rides", r -> "draft".equals(r.get("status")) && ((Map<?, ?>) r.get("departure")).get("streetName") != null);
    }

    /** Pickup at Dam from the user's position, time as offered, destination Museumstraat by moving the map. */
    static MainActivity toVehicleStep() {
        MainActivity main = atDam();
        tap(main, R.id.prebook_button);
        settle("the time picker", () -> timeDialog() != null);
        // OK without touching the pickers accepts the pickup time the app offered.
        timeDialog().findViewById(R.id.pick_time_ok).performClick();
        settle("the destination step", () -> screen(main).contains("Confirm destination"));
        pan(main, MUSEUM);
        settle("the destination address", () -> search(main).equals("Museumstraat 1, Amsterdam"));
        tap(main, R.id.prebook_button);
        // One polyline means the route between pickup and destination is drawn; the loader must
        // also be gone before the next tap.
        settle("the vehicle step", () -> screen(main).contains("Select vehicle") && map(main).getPolylines().size() == 1 && !loading(main));
        return main;
    }

    static void openVehicles(MainActivity main) {
        // On the vehicle step the same prebook button opens the vehicle list.
        tap(main, R.id.prebook_button);
        settle("the vehicle list", () -> shown(main, VehicleFragment.class) != null);
    }

    static MainActivity toSummary(String vehicle) {
        MainActivity main = toVehicleStep();
        openVehicles(main);
        settle("the vehicle list", () -> screen(main).contains(vehicle));
        ListView list = main.findViewById(R.id.vehicle_list);
        // Only laid-out rows exist as children; every row whose text starts with the name is
        // clicked, so Saloon matches Saloon (4 persons).
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.row_text)).getText().toString().startsWith(vehicle)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        settle("the order summary", () -> shown(main, OrderSummaryFragment.class) != null && screen(main).contains("Book now")
                && screen(main).contains("Museumstraat 1, Amsterdam"));
        return main;
    }

    static void choosePayment(MainActivity main, String label) {
        tap(main, R.id.summary_payment_methode_container);
        settle("the payment methods", () -> screen(main).contains(label));
        ListView methods = main.findViewById(R.id.payment_mothodlist);
        // Exact label match, stopping at the first hit.
        for (int i = 0; i < methods.getChildCount(); i++) {
            if (((TextView) methods.getChildAt(i).findViewById(R.id.row_text)).getText().toString().equals(label)) {
                methods.performItemClick(methods.getChildAt(i), i, i);
                break;
            }
        }
        settle("the summary again", () -> shown(main, OrderSummaryFragment.class) != null && screen(main).contains(label));
    }

    @Test
    public void o1MainScreenShowsMapOrderPanelAndMenu() {
        MainActivity main = openMain();
        assertNotNull(map(main));
        assertTrue(screen(main), screen(main).contains("Pickup location") && screen(main).contains("Book ahead"));
        tap(main, R.id.toolbar_hamburger);
        tap(main, R.id.nav_rides);
        settle("the rides list", () -> shown(main, OrdersOverviewFragment.class) != null);
    }

    @Test
    public void o2CentresOnMyLocationAndFillsPickup() {
        MainActivity main = atDam();
        assertEquals(DAM[0], map(main).getCameraPosition().target.latitude, 1e-6);
        assertEquals(DAM[1], map(main).getCameraPosition().target.longitude, 1e-6);
        // The reverse lookup for the pickup must have run off the main looper, since the shadow
        // records any main-thread call.
        assertTrue("geocoded on the main thread", !Geocoding.onMainThread);
    }

    @Test
    public void o3PickPickupByMovingTheMap() {
        MainActivity main = atDam();
        pan(main, CENTRAAL);
        settle("the new pickup address", () -> search(main).equals("Stationsplein 1, Amsterdam"));
        tap(main, R.id.prebook_button);
        settle("the time picker", () -> timeDialog() != null);
        // The draft saved by the time the picker opens must carry the panned street rather than
        // Dam.
        Map<?, ?> departure = (Map<?, ?>) draft().get("departure");
        assertEquals("Stationsplein", departure.get("streetName"));
    }

    @Test
    public void o4TypeAnAddressChooseASuggestionOrPressDone() {
        MainActivity main = openMain();
        AutoCompleteTextView box = main.findViewById(R.id.search_location);
        box.requestFocus();
        box.setText("Rijksmus");
        // Waits until the last row is a place prediction; rows before it may be of other kinds.
        settle("the suggestions", () -> box.getAdapter() != null && box.getAdapter().getCount() > 0
                && box.getAdapter().getItem(box.getAdapter().getCount() - 1) instanceof AutocompletePrediction);
        int last = box.getAdapter().getCount() - 1;
        // Calls the item listener directly with the last row's position and id, as tapping that
        // suggestion would.
        box.getOnItemClickListener().onItemClick(null, null, last, last);
        settle("the chosen place", () -> search(main).startsWith("Museumstraat 1"));
        // The camera must centre within 1e-4 degrees of the museum's latitude.
        settle("the camera on it", () -> Math.abs(map(main).getCameraPosition().target.latitude - 52.3600) < 1e-4);

        box.setText("Stationsplein 1");
        // Done makes the app look up the typed text by name; the shadow's prefix match finds
        // Stationsplein.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle("the geocoded text", () -> Math.abs(map(main).getCameraPosition().target.latitude - CENTRAAL[0]) < 1e-4
                && search(main).equals("Stationsplein 1, Amsterdam"));
        tap(main, R.id.prebook_button);
        settle("the time picker", () -> timeDialog() != null);
    }

    @Test
    public void o5ConfirmPickupTimeDestinationThenVehicles() {
        MainActivity main = toVehicleStep();
        Map<String, Object> ride = draft();
        assertEquals("Museumstraat", ((Map<?, ?>) ride.get("destination")).get("streetName"));
        // requestedDate must be more than 29 minutes ahead, the earliest time the picker offered
        // and the test accepted.
        assertTrue(new org.joda.time.DateTime(ride.get("requestedDate")).isAfter(org.joda.time.DateTime.now().plusMinutes(29)));
        // Pickup and destination each have a marker.
        assertEquals(2, map(main).getMarkers().size());
        openVehicles(main);
        // Each vehicle row joins its name and price with a newline.
        assertTrue(screen(main), screen(main).contains("Saloon (4 persons)\n€ 10.00"));
    }

    @Test
    public void o6EditPickupFromItsRowAndStepBack() {
        MainActivity main = toVehicleStep();
        tap(main, R.id.loc_pickup_button);
        // While the pickup is edited only one marker is shown.
        settle("the pickup edit", () -> map(main).getMarkers().size() == 1);
        pan(main, CENTRAAL);
        settle("the new pickup", () -> search(main).equals("Stationsplein 1, Amsterdam"));
        tap(main, R.id.prebook_button);
        settle("the saved pickup", () -> "Stationsplein".equals(((Map<?, ?>) draft().get("departure")).get("streetName"))
                && map(main).getMarkers().size() == 2 && screen(main).contains("Select vehicle"));
        boolean moved = false;
        // One marker must sit within 1e-6 degrees of Stationsplein's latitude.
        for (Marker m : map(main).getMarkers()) moved |= Math.abs(m.getPosition().latitude - CENTRAAL[0]) < 1e-6;
        assertTrue("pickup marker moved", moved);
        // Back returns to the destination step, which shows a single marker again.
        main.onBackPressed();
        settle("the destination step", () -> screen(main).contains("Confirm destination") && map(main).getMarkers().size() == 1);
    }

    @Test
    public void o7PickAVehicleTypeShowsItsPrice() throws Exception {
        MainActivity main = toSummary("Estate");
        assertTrue(screen(main), screen(main).contains("Fixed price\n€ 12.00"));
        // The vehicle choice is saved in the background, so pending work must finish before the
        // draft is read; the type is stored in lower case.
        awaitWorkInFlight();
        assertEquals("estate", draft().get("vehicleType"));
    }

    @Test
    public void o8SummaryShowsTheOrderAndSendsItsDetails() {
        // The default payment method preference is set before the summary opens, so the summary
        // starts with it and the payment row carries that id.
        Application.setPrefString(R.string.shared_pref_default_paymentmethod, "5a00000000000000000000b1");
        MainActivity main = toSummary("Van");
        String shown = screen(main);
        assertTrue(shown, shown.contains("Dam 1, Amsterdam") && shown.contains("Museumstraat 1, Amsterdam")
                && shown.contains("€ 18.00") && shown.contains("1 person") && shown.contains("Cash in the taxi"));
        ((android.widget.Spinner) main.findViewById(R.id.summary_people_count)).setSelection(2);
        ((EditText) main.findViewById(R.id.summary_flight_number)).setText("KL1234");
        ((EditText) main.findViewById(R.id.summary_driver_note)).setText("Blue door");
        // The spinner index 2 chosen above is the third entry counted from the 1 person default,
        // which is why passengerCount is expected to be 3.0.
        tap(main, R.id.confirm_button);
        settle("the active ride", () -> shown(main, ActiveRideFragment.class) != null);
        // The ride is found by the flight number typed above.
        Map<String, Object> ride = last("rides", r -> "KL1234".equals(r.get("flightNumber")));
        assertEquals("KL1234", ride.get("flightNumber"));
        assertEquals("Blue door", ride.get("note"));
        assertEquals(3.0, ride.get("passengerCount"));
        // The payment row for the ride's order must name the default method set at the start.
        assertEquals("5a00000000000000000000b1", last("payments", p -> p.get("orderId").equals(ride.get("orderId"))).get("paymentMethodId"));
    }

    @Test
    public void o9ApplyAndRemoveACoupon() {
        MainActivity main = toSummary("Estate");
        tap(main, R.id.coupon_container);
        settle("the coupon screen", () -> main.findViewById(R.id.button_validate) != null);
        main.findViewById(R.id.code).requestFocus();
        ((EditText) main.findViewById(R.id.code)).setText(" welcome5");
        // The code carries a leading space the validation must tolerate; Estate at € 12.00 less
        // the coupon gives € 7.00.
        tap(main, R.id.button_validate);
        settle("the discount", () -> screen(main).contains("€ 7.00"));
        tap(main, R.id.button_use);
        // button_use being gone means the coupon screen closed and the summary shows the
        // discounted price.
        settle("the discounted summary", () -> main.findViewById(R.id.button_use) == null && screen(main).contains("€ 7.00"));
        assertTrue(screen(main), screen(main).contains("Remove coupon"));
        // Tapping the coupon row again removes the coupon, so the price returns to € 12.00.
        tap(main, R.id.coupon_container);
        settle("the full price", () -> screen(main).contains("€ 12.00") && screen(main).contains("Add coupon"));
    }

    @Test
    public void o10PlaceTheOrderShowsTheActiveRide() {
        MainActivity main = toSummary("Saloon");
        choosePayment(main, "Credit card in the taxi");
        tap(main, R.id.confirm_button);
        settle("the active ride", () -> shown(main, ActiveRideFragment.class) != null && screen(main).contains("Ride number"));
        Map<String, Object> ride = last("rides", r -> "saloon".equals(r.get("vehicleType")) && r.get("foreignId") != null);
        // amount is stored as a string in cents: the Saloon's € 10.00 becomes 1000.
        assertEquals("1000", ride.get("amount"));
        // The payment for that order must have reached the authorised status.
        assertEquals("authorised", last("payments", p -> p.get("orderId").equals(ride.get("orderId"))).get("status"));
    }
}
