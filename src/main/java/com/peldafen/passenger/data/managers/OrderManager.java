/*
 * Tracks a passenger's in-progress order, quote and ride against a REST backend, and keeps their
 * ids in shared preferences so they survive restarts. The constructor builds one repository per
 * model from the backend's REST adapter. The nested repositories bind extra server routes (cancel,
 * rating, payments, processing, filtered ride lists) to named static methods through their REST
 * contracts. newRide is the main flow: it finds or creates an order, then reuses a saved draft
 * ride for that order or creates a new one, calling itself again after each asynchronous step. The
 * id setters write the field and the matching preference together, and the id getters turn any
 * value Utils.isNull rejects into null.
 */
package com.peldafen.passenger.data.managers;

import android.util.Log;

import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.callbacks.JsonArrayParser;
import com.galdano.android.loopback.callbacks.JsonObjectParser;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Order;
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.Quote;
import com.peldafen.passenger.data.models.Rating;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.data.repositories.ModelRepository;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class OrderManager {

    /**
     * Log tag, used by RideRepository.activeData.
     */
    private static final String TAG = "OrderManager";
    private final OrderRepository mOrderRepository;
    private final QuoteRepository mQuoteRepository;
    private final RideRepository mRideRepository;
    private final AddressRepository mAddressRepository;
    private final RatingRepository mRatingRepository;
    /**
     * Ids held in memory; setCurrentOrderId, setCurrentQuoteId and setCurrentRideId copy each one
     * into its own shared preference.
     */
    private String currentOrderId, currentQuoteId, currentRideId;
    private User mUser;
    /**
     * Live model objects: newRide fills the order and ride, newQuote fills the quote.
     */
    private Order mCurrentOrder;
    private Quote mCurrentQuote;
    private Ride mCurrentRide;

    /**
     * Package-private, so only code in this package builds it; all five repositories come from the
     * same REST adapter of the given backend.
     */
    OrderManager(Backend backend) {
        mOrderRepository = backend.getRestAdapter().createRepository(OrderRepository.class);
        mQuoteRepository = backend.getRestAdapter().createRepository(QuoteRepository.class);
        mRideRepository = backend.getRestAdapter().createRepository(RideRepository.class);
        mAddressRepository = backend.getRestAdapter().createRepository(AddressRepository.class);
        mRatingRepository = backend.getRestAdapter().createRepository(RatingRepository.class);
    }

    public Quote currentQuote() {
        return mCurrentQuote;
    }

    public AddressRepository getAddressRepository() {
        return mAddressRepository;
    }

    /**
     * Returns the in-memory order if there is one. Otherwise it takes the order id, loading it
     * from preferences if needed, and returns the order repository's cached copy for that id.
     * Returns null when there is neither an order object nor a stored id.
     */
    public Order getCurrentOrder() {
        if (mCurrentOrder != null) {
            return mCurrentOrder;
        }

        // Preferences are read only when no id is in memory, so an id already set through
        // setCurrentOrderId takes priority over the stored one.
        if (currentOrderId == null) {
            currentOrderId = Application.getPrefString(R.string.shared_pref_current_order_id, null);
        }

        if (currentOrderId != null) {
            return getOrderRepository().fetchCache(currentOrderId);
        }

        return null;
    }

    /**
     * Any id that Utils.isNull rejects is cleared to a real null, in the field and in the return
     * value, so callers only need a null check.
     */
    public String getCurrentOrderId() {
        if (!Utils.isNull(currentOrderId)) {
            return currentOrderId;
        }

        currentOrderId = null;
        return null;
    }

    /**
     * Same normalisation as getCurrentOrderId; this one is package-private, unlike the order and
     * ride variants.
     */
    String getCurrentQuoteId() {

        if (!Utils.isNull(currentQuoteId)) {
            return currentQuoteId;
        }

        currentQuoteId = null;
        return null;
    }

    public String getCurrentRideId() {
        if (!Utils.isNull(currentRideId)) {
            return currentRideId;
        }
        currentRideId = null;
        return null;
    }

    public OrderRepository getOrderRepository() {
        return mOrderRepository;
    }

    public QuoteRepository getQuoteRepository() {
        return mQuoteRepository;
    }

    public RideRepository getRideRepository() {
        return mRideRepository;
    }

    public RatingRepository getmRatingRepository() {
        return mRatingRepository;
    }

    /**
     * Replaces the current quote. It clears the stored quote id, asks the server to delete the old
     * quote and ignores the result, then creates and saves an empty quote. The returned object has
     * not been saved yet. Its id and preference are set only after the save succeeds, so a caller
     * that needs the id must not read it right away.
     */
    public Quote newQuote() {
        if (mCurrentQuote != null) {
            // The id is cleared before the delete request, so even if the delete fails no stored
            // reference to the old quote remains.
            setCurrentQuoteId(null);
            mCurrentQuote.destroy(new VoidCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Throwable t) {
                }
            });
        }
        mCurrentQuote = getQuoteRepository().createObject(new HashMap<>());
        mCurrentQuote.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                // The callback reads the field, not a captured local, so a later newQuote call may
                // already have replaced it. If the field is null or the save returned no id, the
                // quote preference stays cleared.
                if (mCurrentQuote == null || mCurrentQuote.getId() == null) {
                    return;
                }

                setCurrentQuoteId(mCurrentQuote.getId());

            }

            @Override
            public void onError(Throwable t) {

            }
        });

        return mCurrentQuote;
    }

    /**
     * Makes sure there is an order and a draft ride for it, then passes the ride to callback. With
     * reset set, it first forgets the stored order and ride. Each network step ends by calling
     * this method again or by calling callback, and execution returns right after, so only one
     * branch runs per pass. callback must be non-null, because most paths call it without
     * checking.
     */
    public void newRide(final ObjectCallback<Ride> callback, boolean reset) {
        // Clearing both preferences and fields here makes the lookups below fall through to
        // creating a new order and a new ride.
        if (reset) {
            Application.removePref(R.string.shared_pref_current_order_id);
            Application.removePref(R.string.shared_pref_current_ride_id);

            mCurrentOrder = null;
            mCurrentRide = null;
            currentOrderId = null;
            currentRideId = null;
        }

        // Read once per pass, before any branching. Each recursive pass reads it again, so a ride
        // id stored by an earlier pass is seen.
        String savedRideId = Application.getPrefString(R.string.shared_pref_current_ride_id, null);

        if (mCurrentOrder == null) {
            // getCurrentOrderId returns only the in-memory id, so the preference is read just when
            // memory holds nothing usable.
            if (Utils.isNull(getCurrentOrderId())) {
                currentOrderId = Application.getPrefString(R.string.shared_pref_current_order_id, null);
            }

            if (Utils.isNull(getCurrentOrderId())) {
                // create new order
                mCurrentOrder = getOrderRepository().createObject(new HashMap<>());
                // The owner comes from the user manager of Backend.getDefault(), not from the
                // backend passed to the constructor.
                mCurrentOrder.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
                // When the save succeeds, the new order id is stored and newRide runs again with
                // reset false. That pass finds mCurrentOrder set and goes straight to the ride
                // stage.
                mCurrentOrder.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        if (mCurrentOrder == null || mCurrentOrder.getId() == null) {
                            callback.onError(new RuntimeException("Het is niet gelukt... maak hier maar even een mooiere error van"));
                            return;
                        }
                        setCurrentOrderId(mCurrentOrder.getId());
                        newRide(callback, false);
                    }

                    @Override
                    public void onError(Throwable t) {
                        if (callback != null) {
                            callback.onError(t);
                        }
                    }
                });
                return;

            } else {
                // fetch order
                getOrderRepository().findById(getCurrentOrderId(), new ObjectCallback<Order>() {
                    @Override
                    public void onSuccess(Order object) {
                        mCurrentOrder = object;
                        setCurrentOrderId(mCurrentOrder.getId());
                        newRide(callback, false);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // If the fetch fails, the stored id is dropped and newRide restarts with
                        // reset true. That also clears the ride id, so the run ends with a new
                        // order and a new ride.
                        setCurrentOrderId(null);
                        newRide(callback, true);
                    }
                });
                return;
            }
        } else {

            // Keeps the field and the preference in step with the order object. For example, an
            // object id o2 with a stored id o1 leaves both the field and the preference at o2.
            if (getCurrentOrderId() != null && mCurrentOrder != null) {
                if (!mCurrentOrder.getId().equals(getCurrentOrderId())) {
                    currentOrderId = mCurrentOrder.getId();
                    setCurrentOrderId(getCurrentOrderId());
                }
            } else {
                // No usable stored id, so the order object's own id is taken and stored.
                currentOrderId = mCurrentOrder.getId();
                setCurrentOrderId(getCurrentOrderId());
            }
        }

        // A saved ride id means a ride may already exist, but only a draft is reused.
        if (savedRideId != null) {
            getRideRepository().findById(savedRideId, new ObjectCallback<Ride>() {
                @Override
                public void onSuccess(Ride object) {
                    mCurrentRide = object;

                    // Any status other than draft (case ignored) means the ride has gone further,
                    // so the whole state is reset and a new order and ride are built.
                    if (!"draft".equalsIgnoreCase(mCurrentRide.getStatus())) {
                        newRide(callback, true);
                        return;
                    }

                    // The draft already belongs to the current order, so no write is needed.
                    if (mCurrentRide != null && mCurrentRide.getOrderId().equals(getCurrentOrderId())) {
                        // All done !
                        callback.onSuccess(mCurrentRide);
                        return;
                    }

                    // A draft from another order is moved to the current order and saved before it
                    // is reported.
                    if (mCurrentRide != null && !mCurrentRide.getOrderId().equals(getCurrentOrderId())) {
                        mCurrentRide.setOrderId(getCurrentOrderId());
                        mCurrentRide.save(new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                callback.onSuccess(mCurrentRide);
                            }

                            @Override
                            public void onError(Throwable t) {
                                callback.onError(t);
                            }
                        });
                        return;
                    }

                    callback.onError(new RuntimeException("wat hier dan"));
                }

                @Override
                public void onError(Throwable t) {
                    // A ride that cannot be fetched is handled like a stale id: the state is fully
                    // reset.
                    newRide(callback, true);
                }
            });
            return;
        }

        // A new ride starts as a draft linked to the current order id, with payment trigger
        // pickupTime and empty departure and destination addresses.
        mCurrentRide = getRideRepository().createObject(new HashMap<>());
        mCurrentRide.setOrderId(getCurrentOrderId());
        mCurrentRide.setStatus("draft");
        mCurrentRide.setPaymentTrigger("pickupTime");

        mCurrentRide.setDeparture(new Address());
        mCurrentRide.setDestination(new Address());
        mCurrentRide.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                if (mCurrentRide == null || mCurrentRide.getId() == null) {
                    callback.onError(new RuntimeException("iets anders"));
                    return;
                }

                // Storing the ride id lets the next newRide call reuse this draft through the
                // saved-ride branch instead of creating another.
                setCurrentRideId(mCurrentRide.getId());

                callback.onSuccess(mCurrentRide);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * Replaces only the object. currentOrderId and its preference stay as they are until newRide
     * syncs them.
     */
    public void setCurrentOrder(Order currentOrder) {
        mCurrentOrder = currentOrder;
    }

    /**
     * Sets the field and the preference together. An id that Utils.isNull rejects removes the
     * preference instead of storing it, and the same applies to the quote and ride setters below.
     */
    public void setCurrentOrderId(String id) {
        currentOrderId = id;
        if (Utils.isNull(id)) {
            Application.removePref(R.string.shared_pref_current_order_id);
        } else {
            Application.setPrefString(R.string.shared_pref_current_order_id, id);
        }
    }

    public void setCurrentQuoteId(String id) {
        currentQuoteId = id;
        if (Utils.isNull(id)) {
            Application.removePref(R.string.shared_pref_current_quote_id);
        } else {
            Application.setPrefString(R.string.shared_pref_current_quote_id, id);
        }
    }

    /**
     * Replaces only the object; the stored ride id is left unchanged.
     */
    public void setCurrentRide(Ride ride) {
        mCurrentRide = ride;
    }

    public void setCurrentRideId(String id) {
        currentRideId = id;
        if (Utils.isNull(id)) {
            Application.removePref(R.string.shared_pref_current_ride_id);
        } else {
            Application.setPrefString(R.string.shared_pref_current_ride_id, id);
        }

    }

    /**
     * Rating repository on the plain model base, with one extra PATCH route for updating a rating
     * by id.
     */
    public static class RatingRepository extends ModelRepository<Rating> {

        public RatingRepository() {
            super("rating", null, Rating.class);
        }

        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();
            String baseClass = getClassName();

            // The :ratingId placeholder matches the ratingId key that patchRating puts in its
            // parameter map.
            contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/:ratingId", "PATCH"), baseClass + ".patchRating");
            return contract;
        }

        /**
         * Sends only the score, comment and rating id. The server's response body is not used;
         * callback just gets success or the error.
         */
        public void patchRating(Rating rating, final VoidCallback callback) {
            HashMap<String, Object> map = new HashMap<>();
            try {
                JSONObject jsonObject = (JSONObject) JsonUtil.toJson(rating.toMap());
                String ratingString = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            map.put("score", rating.getScore());
            map.put("comment", rating.getComment());
            map.put("ratingId", rating.getId());

            invokeStaticMethod("patchRating", map, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess();
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }
    }

    /**
     * Address repository with no routes beyond the base contract.
     */
    public static class AddressRepository extends ModelRepository<Address> {

        public AddressRepository() {
            super("address", null, Address.class);
        }

    }

    /**
     * Ride repository on the persisted-model base, adding routes for cancelling, rating, active
     * data, location checks and filtered ride lists.
     */
    public static class RideRepository extends PersistedModelRepository<Ride> {

        public RideRepository() {
            super("ride", null, Ride.class);
        }

        /**
         * Calls the activeData route for one ride and turns the JSON reply into a Ride bean. The
         * full reply map is logged at error level on every success.
         */
        public void activeData(String id, final ObjectCallback<Ride> callback) {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("id", id);
            invokeStaticMethod("activeData", parameters, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map map = JsonUtil.fromJson(response);
                    Log.e(TAG, "ACTIVE: \n"+map.toString());
                    Ride ride = (Ride) BeanUtil.objectFromMap(map, Ride.class);

                    callback.onSuccess(ride);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });

        }

        /**
         * Posts to the ride's cancel route; the reply body is not used.
         */
        public void cancelRide(String id, final VoidCallback callback) {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("id", id);
            invokeStaticMethod("cancel", parameters, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess();
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Each item binds a URL template and an HTTP verb to a method name. The parameter maps
         * built in the methods below use the same keys as the colon placeholders (id, rideId,
         * userId, skipAmount).
         */
        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();
            String baseClass = getClassName();

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/cancel", "POST"),
                    baseClass + ".cancel");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/vehicleTypes", "GET"),
                    baseClass + ".prototype.vehicleTypes");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/activeData", "GET"),
                    baseClass + ".activeData");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/rating", "GET"),
                    baseClass + ".getRating");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:rideId/rating", "POST"),
                    baseClass + ".postRating");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/validateLocationPolicy", "POST"),
                    baseClass + ".validateLocation");

            // The query filter pulls in the ride's order, that order's payments and each payment's
            // payment method.
            contract.addItem(
                new RestContractItem(
                    "/" + getNameForRestUrl() + "/:id?filter={\"include\":{\"order\":{\"payments\":\"paymentMethod\"}}}", "GET"),
                    baseClass + ".getpushride");

            // Open rides for one user, in status requested, matching, accepted, processing,
            // started or active, with the oldest requestedDate first and the same order and
            // payment include.
            contract.addItem(
                new RestContractItem(
                    "/" + getNameForRestUrl() + "/?filter={\"order\":\"requestedDate ASC\",\"include\":{\"order\":{\"payments\":\"paymentMethod\"}},\"where\":{\"status\":{\"inq\":[\"requested\",\"matching\",\"accepted\",\"processing\",\"started\",\"active\"]},\"userId\":\":userId\"}}", "GET"),
                    baseClass + ".getrides");

            // One page of finished rides for one user: limit 5, newest requestedDate first, in
            // status completed or any of the canceled statuses, offset by skipAmount.
            contract.addItem(
                new RestContractItem(
                    "/" + getNameForRestUrl() + "/?filter={\"skip\":\":skipAmount\",\"limit\":\"5\",\"order\":\"requestedDate DESC\",\"include\":{\"order\":{\"payments\":\"paymentMethod\"}},\"where\":{\"status\":{\"inq\":[\"completed\",\"canceled\",\"canceled_passenger\",\"canceled_driver\"]},\"userId\":\":userId\"}}", "GET"),
                    baseClass + ".getpastrides");

            return contract;
        }

        /**
         * JsonArrayParser turns the array reply into Ride objects through this repository and
         * passes the list to callback.
         */
        public void getActiveRides(String userId, final ListCallback<Ride> callback) {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("userId", userId);
            invokeStaticMethod("getrides", parameters, new JsonArrayParser<>(this, callback));
        }

        public void getPastRides(String userId, int skipAmount, final ListCallback<Ride> callback) {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("userId", userId);
            // Passed as a string because it lands inside the quoted filter JSON. For example, the
            // third page uses skipAmount 10, which gives "skip":"10".
            parameters.put("skipAmount", String.valueOf(skipAmount));
            invokeStaticMethod("getpastrides", parameters, new JsonArrayParser<>(this, callback));
        }

        /**
         * Loads one ride together with its order, payments and payment methods through the
         * getpushride route.
         */
        public void getPushRide(String id, final ObjectCallback<Ride> callback) {

            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("id", id);
            invokeStaticMethod("getpushride", parameters, new JsonObjectParser<>(this, callback));

        }

        /**
         * Reads the rating of one ride and turns the JSON reply into a Rating bean.
         */
        public void getRating(String id, final ObjectCallback<Rating> callback) {
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("id", id);

            invokeStaticMethod("getRating", parameters, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map map = JsonUtil.fromJson(response);
                    Rating r = (Rating) BeanUtil.objectFromMap(map, Rating.class);

                    callback.onSuccess(r);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Posts a new rating with only the score and comment to the given ride's rating route; the
         * reply body is not used.
         */
        public void postRating(Rating rating, String rideId, final VoidCallback callback) {
            HashMap<String, Object> map = new HashMap<>();
            try {
                JSONObject jsonObject = (JSONObject) JsonUtil.toJson(rating.toMap());
                String ratingString = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            map.put("score", rating.getScore());
            map.put("comment", rating.getComment());
            map.put("rideId", rideId);

            invokeStaticMethod("postRating", map, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess();
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Posts a GPS point nested under gpsPoint, together with a type label, for example
         * {gpsPoint:{lat:52.1,lng:4.3},type:title}. The raw JSON reply is passed to callback
         * without parsing.
         */
        public void validateLocation(double lat, double lng, String title, final Adapter.JsonObjectCallback callback) {
            HashMap<String, Object> map = new HashMap<>();
            HashMap<String, Object> im = new HashMap<>();
            im.put("lat", lat);
            im.put("lng", lng);

            map.put("gpsPoint", im);
            map.put("type", title);

            invokeStaticMethod("validateLocation", map, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess(response);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }
    }

    /**
     * Quote repository with no routes beyond the base contract.
     */
    public static class QuoteRepository extends ModelRepository<Quote> {

        public QuoteRepository() {
            super("quote", null, Quote.class);
        }

    }

    /**
     * Order repository on the persisted-model base, adding processing and payment routes.
     */
    public static class OrderRepository extends PersistedModelRepository<Order> {

        public OrderRepository() {
            super("order", null, Order.class);
        }

        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();
            String baseClass = getClassName();

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/minimalRequestDate", "GET"),
                    baseClass + ".prototype.minimalRequestDate");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/process", "POST"),
                    baseClass + ".process");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:id/processRequest", "POST"),
                    baseClass + ".processrequest");

            // The three payment routes share one URL and differ only in verb: POST creates, GET
            // reads and PATCH updates.
            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:orderId/payments", "POST"),
                    baseClass + ".postpayment");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:orderId/payments", "GET"),
                    baseClass + ".getpayment");

            contract.addItem(
                    new RestContractItem("/" + getNameForRestUrl() + "/:orderId/payments", "PATCH"),
                    baseClass + ".putpayment");

            return contract;
        }

        /**
         * Reads an order's payment and turns the reply into a Payment bean.
         */
        public void getPayment(String orderId, final ObjectCallback<Payment> callback) {

            HashMap<String, Object> map = new HashMap<>();
            map.put("orderId", orderId);

            invokeStaticMethod("getpayment", map, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map map1 = JsonUtil.fromJson(response);
                    Payment p = (Payment) BeanUtil.objectFromMap(map1, Payment.class);

                    // If bean mapping left the id unset but the reply carried an id among the
                    // creation parameters, that id is copied over, so callers get a payment with
                    // an id.
                    if (p.getCreationParameters().containsKey("id") && p.getId() == null) {
                        p.setId(p.getCreationParameters().get("id"));
                    }

                    callback.onSuccess(p);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Sends the payment's own field map and returns the server's Payment, using the same id
         * fallback as getPayment.
         */
        public void postPayment(String orderId, Payment payment, final ObjectCallback<Payment> callback) {

            HashMap<String, Object> map = new HashMap<>();
            map.putAll(payment.toMap());

            invokeStaticMethod("postpayment", map, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map map1 = JsonUtil.fromJson(response);
                    Payment p = (Payment) BeanUtil.objectFromMap(map1, Payment.class);
                    if (p.getCreationParameters().containsKey("id") && p.getId() == null) {
                        p.setId(p.getCreationParameters().get("id"));
                    }
                    callback.onSuccess(p);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Posts to the order's process route and returns the order built from the reply.
         */
        public void process(String id, final ObjectCallback<Order> callback) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("id", id);

            invokeStaticMethod("process", map, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map map1 = JsonUtil.fromJson(response);
                    Order order = (Order) BeanUtil.objectFromMap(map1, Order.class);

                    callback.onSuccess(order);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Posts to the separate processRequest route, which is registered under the lowercase name
         * processrequest, and returns the order built from the reply.
         */
        public void processRequest(String id, final ObjectCallback<Order> callback) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("id", id);

            invokeStaticMethod("processrequest", map, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map map1 = JsonUtil.fromJson(response);
                    Order order = (Order) BeanUtil.objectFromMap(map1, Order.class);

                    callback.onSuccess(order);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Sends the payment's field map through the PATCH route and returns the updated Payment,
         * using the same id fallback as getPayment.
         */
        public void putPayment(String orderId, Payment payment, final ObjectCallback<Payment> callback) {

            HashMap<String, Object> map = new HashMap<>();
            map.putAll(payment.toMap());

            invokeStaticMethod("putpayment", map, new Adapter.JsonObjectCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map map1 = JsonUtil.fromJson(response);
                    Payment p = (Payment) BeanUtil.objectFromMap(map1, Payment.class);
                    if (p.getCreationParameters().containsKey("id") && p.getId() == null) {
                        p.setId(p.getCreationParameters().get("id"));
                    }

                    callback.onSuccess(p);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }
    }
}
