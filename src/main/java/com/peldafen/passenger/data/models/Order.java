/*
 * Order model holding rides, payment data and owner ids, with calls that run server-side methods
 * on the order. The ride and payment setters accept raw maps and convert them with BeanUtil.
 * cancelRides sends ride ids to the remote "cancel" method, and getMinimalRequestDate asks for the
 * earliest allowed request time and adjusts it. process and processRequest require the order's
 * repository to be an OrderManager.OrderRepository and delegate to it. Results reach the caller
 * only through the callbacks.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.Transient;
import com.galdano.android.remoting.adapters.Adapter;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.managers.OrderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class Order extends Model {

    ArrayList<Ride> rides = new ArrayList<>();
    private String companyId;
    private Payment payments;
    private String userId;

    public String getCompanyId() {
        return companyId;
    }


    public Payment getPayments() {
        return payments;
    }

    public ArrayList<Ride> getRides() {
        return rides;
    }

    public String getUserId() {
        return userId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setPayments(Payment payments) {
        this.payments = payments;
    }

    /**
     * Each ride map becomes a Ride, and the list is replaced rather than appended to; a null list
     * throws NullPointerException.
     */
    public void setRides(ArrayList<Map<String, Object>> rides) {
        ArrayList<Ride> r = new ArrayList<>();
        for (Map<String, Object> ride: rides) {
            r.add(BeanUtil.<Ride>objectFromMap(ride, Ride.class));
        }
        this.rides = r;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPayments(HashMap<String, Object> m) {
        this.payments = BeanUtil.objectFromMap(m, Payment.class);
    }

    @Transient
    public void cancelRides(ArrayList<Ride> rides, final VoidCallback callback) {
        HashMap<String, Object> data = new HashMap<>();

        ArrayList<String> rideIds = new ArrayList<>();

        for (Ride r: rides) {
            rideIds.add(r.getId());
        }

        data.put("rides", rideIds);
        this.invokeMethod("cancel", data, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess();
            }
        });
    }


    @Transient
    public void cancelRides(long[] rideIds, final VoidCallback callback) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("rides", rideIds);

        this.invokeMethod("cancel", data, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onSuccess();
            }
        });
    }

    @Transient
    public void getMinimalRequestDate(final ObjectCallback<DateTime> callback) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("id", getId());
        Order.this.invokeMethod("minimalRequestDate", data, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                Map<String, Object> result = JsonUtil.fromJson(response);
                DateTimeZone.getAvailableIDs();

                // The parsed time is moved into the same fixed zone used for the current-time
                // check and for the result.
                DateTime time = DateTime.parse((String) result.get("time"), BaseFragment.sReadFormat)
                        .withZone(DateTimeZone.forID("Europe/Amsterdam"));

                // never return a time in the past
                if (time.isBefore(DateTime.now().withZone(DateTimeZone.forID("Europe/Amsterdam")))) {
                    time = DateTime.now().withZone(DateTimeZone.forID("Europe/Amsterdam"));
                }


                // Adds a three-minute margin after the clamp. With now at 10:05 and a returned
                // 10:00, the callback gets 10:08; a returned 10:30 becomes 10:33.
                time = time.plusMinutes(3);
                callback.onSuccess(time);


            }
        });
    }


    @Transient
    public void process(String companyId, final ObjectCallback<Order> callback) {
        // The check runs before the cast, so a missing or foreign repository fails with
        // IllegalStateException instead of ClassCastException. The exception goes to the caller,
        // not to the callback.
        if (getRepository() == null || !(getRepository() instanceof OrderManager.OrderRepository)) {
            throw new IllegalStateException("getRepository() is null or not an instance of PaymentManager.PaymentRepository");
        }

        ((OrderManager.OrderRepository) getRepository()).process(companyId, callback);
    }

    @Transient
    public void processRequest(String companyId, final ObjectCallback<Order> callback) {
        // Same guard as process, then delegates to the repository's request variant.
        if (getRepository() == null || !(getRepository() instanceof OrderManager.OrderRepository)) {
            throw new IllegalStateException("getRepository() is null or not an instance of PaymentManager.PaymentRepository");
        }

        ((OrderManager.OrderRepository) getRepository()).processRequest(companyId, callback);
    }
}
