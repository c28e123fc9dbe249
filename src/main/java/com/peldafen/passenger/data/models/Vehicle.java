/*
 * Holds a vehicle's live state and description: position, bearing, brand, model, plate, capacity,
 * status and type. The position can be set directly as a LatLng or parsed from a map in several
 * coordinate shapes.
 */
package com.peldafen.passenger.data.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public class Vehicle extends Model {

    private double bearing;
    private String brand;
    /**
     * A Google Maps LatLng. It is null after setGps receives a map without recognised coordinate
     * keys.
     */
    private LatLng gps;
    private String licensePlate;
    private String maxPassengers;
    private String model;
    private String status;
    private String type;

    public double getBearing() {
        return bearing;
    }

    public String getBrand() {
        return brand;
    }

    @Override
    public String getCompanyId() {
        return super.getCompanyId();
    }

    public LatLng getGps() {
        return gps;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public String getMaxPassengers() {
        return maxPassengers;
    }

    public String getModel() {
        return model;
    }

    public String getStatus() {
        return status;
    }

    public String getType() { return type; }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    @Override
    public void setId(Object id) {
        super.setId(id);
    }

    public void setGps(LatLng gps) {
        this.gps = gps;
    }

    /**
     * Accepts three shapes. A map with "latitude" is read through POI.LatLng, and this shape wins
     * when both key sets are present. A map with "lat" takes "lat" and "lng" either as Double
     * values or as numeric strings, so {"lat":"52.1","lng":"4.3"} gives LatLng(52.1, 4.3).
     * Anything else, including null, clears gps. The type of "lat" decides how both values are
     * read, so "lng" must have the same type.
     */
    public void setGps(HashMap<String, Object> map) {
        if (map != null && map.containsKey("latitude")) {
            POI.LatLng poiLatLng = new POI.LatLng(map);
            this.gps = new LatLng(poiLatLng.getLatitude(), poiLatLng.getLongitude());
        } else if (map != null && map.containsKey("lat")) {
            if (map.get("lat") instanceof Double) {
                this.gps = new LatLng((Double) map.get("lat"), (Double) map.get("lng"));
            } else {
                this.gps = new LatLng(Double.valueOf((String) map.get("lat")), Double.valueOf((String) map.get("lng")));
            }
        } else {
            this.gps = null;
        }
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public void setMaxPassengers(String maxPassengers) {
        this.maxPassengers = maxPassengers;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

}
