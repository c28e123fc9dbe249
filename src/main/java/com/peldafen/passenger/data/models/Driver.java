/*
 * Driver data holder whose active vehicle can be set either as a Vehicle or as a raw key/value
 * map, which BeanUtil converts into a Vehicle. The id accessors only pass through to Model.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.remoting.BeanUtil;

import java.util.HashMap;

public class Driver extends Model {
    private Vehicle activeVehicle;
    private String activeVehicleId;
    private String avatarUrl;
    private String fname;
    private String lname;
    private String phoneNumber;

    public Vehicle getActiveVehicle() {
        return this.activeVehicle;
    }

    public String getActiveVehicleId() {
        return this.activeVehicleId;
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public String getFname() {
        return this.fname;
    }

    public String getLname() {
        return this.lname;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setActiveVehicle(Vehicle activeVehicle) {
        this.activeVehicle = activeVehicle;
    }

    public void setActiveVehicleId(String activeVehicleId) {
        this.activeVehicleId = activeVehicleId;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    /**
     * Delegates to Model, which also caches the id as a String, so a non-String id fails there
     * with ClassCastException.
     */
    public void setId(Object id) {
        super.setId(id);
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return super.getId();
    }

    /**
     * Map overload for when the vehicle arrives as nested data; BeanUtil.objectFromMap builds the
     * Vehicle from its entries and replaces any earlier one.
     */
    public void setActiveVehicle(HashMap<String, Object> activeVehicle) {
        this.activeVehicle = BeanUtil.objectFromMap(activeVehicle, Vehicle.class);
    }
}
