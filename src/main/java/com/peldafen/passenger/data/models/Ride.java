/*
 * Models a single booked ride: its addresses, driver, vehicle, order and quote links, payment
 * fields and status, mostly exposed as plain getters and setters. Nested objects can be set either
 * as typed objects or as maps, which BeanUtil.objectFromMap converts. getOrderId and getQuoteId
 * prefer the linked object's id over the stored id string. getVehicleTypes fetches the vehicle
 * types available for this ride from the server, and toMap builds the outgoing representation with
 * nested addresses and without gps, driver and vehicle.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.Transient;
import com.galdano.android.remoting.VirtualObject;
import com.galdano.android.remoting.adapters.Adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ride extends Model {

    /**
     * Amounts and payout are held as strings; no arithmetic is done on them here.
     */
    private String                      amount;
    private String                      calculatedAmount;
    private String                      companyId;
    private String                      couponId;
    private Address                     departure;
    private Address                     destination;
    private Driver                      driver;
    private String                      flightNumber;
    private String                      foreignId;
    private String                      name;
    private String                      note;
    private boolean                     onDemand;
    private Order                       order;
    private String                      orderId;
    private Integer                     passengerCount;
    private String                      paymentMethod;
    private String                      paymentTrigger;
    private String                      payout;
    private String                      pickupDate;
    private String                      poiCode;
    private Quote                       quote;
    private String                      quoteId;
    private String                      requestedDate;
    private String                      status;
    private String                      userId;
    private Vehicle                     vehicle;
    private String                      vehicleType;

    public String getAmount() {
        return amount;
    }

    public String getCalculatedAmount() {
        return calculatedAmount;
    }

    /**
     * Falls back to the inherited company id only when this ride has none of its own.
     */
    @Override
    public String getCompanyId() {
        return companyId != null ? companyId : super.getCompanyId();
    }

    public String getCouponId() {
        return couponId;
    }

    public Address getDeparture() {
        return departure;
    }

    public Address getDestination() {
        return destination;
    }

    @Transient
    public Driver getDriver() {
        return driver;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getForeignId() {
        return foreignId;
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    /**
     * getOnDemand and isOnDemand both return this same field.
     */
    public boolean getOnDemand() {
        return onDemand;
    }

    @Transient
    public Order getOrder() {
        return order;
    }

    /**
     * An attached Order takes precedence over the stored orderId, so after setOrder(Map) the id
     * comes from the converted order even if setOrderId stored a different one. Returns null when
     * neither is available.
     */
    public String getOrderId() {
        if (order != null) {
            return order.getId();
        } else if (orderId != null) {
            return orderId;
        }

        return null;
    }

    public Integer getPassengerCount() {
        return passengerCount;
    }

    @Transient
    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getPaymentTrigger() {
        return paymentTrigger;
    }

    public String getPayout() {
        return payout;
    }

    public String getPickupDate() {
        return pickupDate;
    }

    public Quote getQuote() {
        return quote;
    }

    /**
     * Uses the same precedence as getOrderId: the linked quote's id, then quoteId, else null.
     * setQuote does not update quoteId.
     */
    public String getQuoteId() {
        if (quote != null) {
            return quote.getId();
        } else if (quoteId != null) {
            return quoteId;
        }

        return null;
    }

    public String getRequestedDate() {
        return requestedDate;
    }

    public String getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    @Transient
    public Vehicle getVehicle() {
        return vehicle;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    /**
     * Calls the remote "vehicleTypes" method with this ride's id and expects a "vehicleTypes"
     * array in the response. Each element becomes a VehicleType whose creation parameters and
     * properties are both set from the same converted map. An empty array yields an empty list,
     * and a missing array is reported through onError as a NullPointerException.
     */
    @Transient
    public void getVehicleTypes(final ListCallback<VehicleType> callback) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("id", getId());

        invokeMethod("vehicleTypes", arguments, new Adapter.JsonObjectCallback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(JSONObject response) {
                JSONArray array = response.optJSONArray("vehicleTypes");

                if (array != null) {
                    ArrayList<VehicleType> vehicles = new ArrayList<VehicleType>();
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject object;
                        // One element that is not an object aborts the whole parse: onError is
                        // called and no partial list is delivered.
                        try {
                            object = array.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(e);
                            return;
                        }

                        VirtualObject instance = new VehicleType();
                        Map<String, Object> properties = JsonUtil.fromJson(object);
                        instance.setCreationParameters(properties);
                        BeanUtil.setProperties(instance, properties, true);

                        vehicles.add((VehicleType) instance);
                    }

                    callback.onSuccess(vehicles);
                } else {
                    callback.onError(new NullPointerException("Array is leeg"));
                }
            }
        });
    }

    public boolean isOnDemand() {
        return onDemand;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCalculatedAmount(String calculatedAmount) {
        this.calculatedAmount = calculatedAmount;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public void setDeparture(Address departure) {
        this.departure = departure;
    }

    /**
     * This map overload and the others like it build the typed object from the map's entries with
     * BeanUtil.objectFromMap.
     */
    public void setDeparture(Map<String, Object> departure) {
        this.departure = BeanUtil.objectFromMap(departure, Address.class);
    }

    public void setDestination(Address destination) {
        this.destination = destination;
    }

    public void setDestination(Map<String, Object> destination) {
        this.destination = BeanUtil.objectFromMap(destination, Address.class);
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public void setDriver(HashMap<String, Object> driver) {
        this.driver = BeanUtil.objectFromMap(driver, Driver.class);
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    @Override
    public void setId(Object id) {
        super.setId(id);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setOnDemand(boolean onDemand) {
        this.onDemand = onDemand;
    }

    /**
     * Keeps orderId in step with a non-null order. Passing null clears order but leaves the old
     * orderId, which getOrderId then returns.
     */
    public void setOrder(Order order) {
        this.order = order;
        if (this.order != null) {
            this.orderId = this.order.getId();
        }
    }

    /**
     * Unlike the typed overload, this one does not copy the order's id into orderId.
     */
    public void setOrder(Map<String, Object> order) {
        this.order = BeanUtil.objectFromMap(order, Order.class);
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPassengerCount(Integer passengerCount) {
        this.passengerCount = passengerCount;
    }

    @Transient
    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPaymentTrigger(String paymentTrigger) {
        this.paymentTrigger = paymentTrigger;
    }

    public void setPayout(String payout) {
        this.payout = payout;
    }

    public void setPickupDate(String pickupDate) {
        this.pickupDate = pickupDate;
    }

    public void setQuote(Quote quote) {
        this.quote = quote;
    }

    public void setQuoteId(String quoteId) {
        this.quoteId = quoteId;
    }

    public void setRequestedDate(String requestedDate) {
        this.requestedDate = requestedDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public void setVehicle(HashMap<String, Object> vehicle) {
        this.vehicle = BeanUtil.objectFromMap(vehicle, Vehicle.class);
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    /**
     * Starts from the inherited map and rewrites it for sending. Departure and destination are
     * replaced by their own toMap output. Destination is written as an explicit null when absent,
     * while a missing departure leaves whatever the inherited map held. The gps, driver and
     * vehicle keys are dropped.
     */
    @Override
    public Map<String, ? extends Object> toMap() {
        Map map = super.toMap();

        if (getDeparture() != null) {
            map.put("departure", getDeparture().toMap());
        }

        if (getDestination() != null) {
            map.put("destination", getDestination().toMap());
        } else {
            map.put("destination", null);
        }

        if (map.containsKey("gps")) {
            map.remove("gps");
        }

        if (map.containsKey("driver")) {
            map.remove("driver");
        }

        if (map.containsKey("vehicle")) {
            map.remove("vehicle");
        }

        // The same three keys are also removed from the inherited overflow and creationParameters,
        // so this call changes the ride itself, not only the returned map. The two blocks have
        // separate try statements, so a throw while cleaning overflow still lets
        // creationParameters be cleaned. A throw stops only the remaining removals in its own
        // block.
        try {
            overflow.remove("gps");
            overflow.remove("driver");
            overflow.remove("vehicle");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            creationParameters.remove("gps");
            creationParameters.remove("driver");
            creationParameters.remove("vehicle");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

}
