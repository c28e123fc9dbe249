/*
 * Point of interest with an address, coordinates and a distance, sortable nearest-first. It
 * extends the library's PersistedModel directly rather than Model. Address and gps arrive as raw
 * maps: setAddress merges entries into an Address, and setGps builds a LatLng whose coordinates
 * may come as numbers or as strings. The caller fills in distance, and compareTo then sorts on it.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.loopback.PersistedModel;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.Transient;

import java.util.HashMap;
import java.util.Map;

public class POI extends PersistedModel implements Comparable<POI> {

    Address address;
    String code;
    String description;
    float distance;
    LatLng gps;
    String name;
    String type;

    public Address getAddress() {
        return address;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Transient
    public float getDistance() {
        return distance;
    }

    public LatLng getGps() {
        return gps;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Reuses an existing Address, so repeated calls merge entries into it. A failure inside
     * BeanUtil is printed and swallowed.
     */
    public void setAddress(Map<String, Object> address) {
        try {
            if (this.address == null) {
                this.address = new Address();
            }
            BeanUtil.setProperties(this.address, address, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Transient
    public void setDistance(float value) {
        this.distance = value;
    }

    public void setGps(HashMap<String, Object> m) {
        if (m != null)
            this.gps = new LatLng(m);
        else
            this.gps = null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Float.compare places NaN after every other value and treats -0.0 as less than 0.0.
     */
    public int compareTo(POI another) {
        // Sorts by ascending distance.
        return Float.compare(distance, another.getDistance());
    }

    /**
     * Coordinate pair that defaults to 0, 0 until set.
     */
    public static class LatLng {
        double latitude = 0;
        double longitude = 0;

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLatitude(Double lat) {
            this.latitude = lat;
        }

        public void setLatitude(String lat) {
            this.latitude = Double.valueOf(lat);
        }

        public void setLongitude(Double longi) {
            this.longitude = longi;
        }

        public void setLongitude(String longi) {
            this.longitude = Double.valueOf(longi);
        }

        public LatLng() {

        }

        public LatLng(HashMap<String, Object> m) {
            if (m != null) {
                // The type of latitude decides the branch for both values. A Double latitude
                // paired with a String longitude throws ClassCastException. A missing latitude
                // takes the String branch, where Double.valueOf(null) throws NullPointerException.
                if (m.get("latitude") instanceof Double) {
                    setLatitude((Double) m.get("latitude"));
                    setLongitude((Double) m.get("longitude"));
                } else {
                    setLatitude((String) m.get("latitude"));
                    setLongitude((String) m.get("longitude"));
                }
            }

        }
    }
}
