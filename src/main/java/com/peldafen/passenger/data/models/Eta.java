/*
 * Travel estimate split into distance, duration and duration-in-traffic parts. Each part can be
 * set as a typed object or as a raw map that BeanUtil.objectFromMap converts.
 */
package com.peldafen.passenger.data.models;

import com.galdano.android.remoting.BeanUtil;

import java.util.HashMap;

public class Eta extends Model {
    /**
     * Starts with empty part objects, so the getters return non-null until a setter replaces a
     * part, possibly with null.
     */
    private Distance distance = new Distance();
    private Duration duration = new Duration();
    private DurationInTraffic duration_in_traffic = new DurationInTraffic();

    public Eta() {
    }


    public Distance getDistance() {
        return distance;
    }

    public Duration getDuration() {
        return duration;
    }

    public DurationInTraffic getDuration_in_traffic() {
        return duration_in_traffic;
    }

    public void setDistance(Distance distance) {
        this.distance = distance;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public void setDuration_in_traffic(DurationInTraffic duration_in_traffic) {
        this.duration_in_traffic = duration_in_traffic;
    }

    /**
     * Map overloads turn nested payload data into the typed parts.
     */
    public void setDistance(HashMap<String, Object> m) {
        this.distance = BeanUtil.objectFromMap(m, Distance.class);
    }

    public void setDuration(HashMap<String, Object> m) {
        this.duration = BeanUtil.objectFromMap(m, Duration.class);
    }

    public void setDuration_in_traffic(HashMap<String, Object> m) {
        this.duration_in_traffic = BeanUtil.objectFromMap(m, DurationInTraffic.class);
    }
}
