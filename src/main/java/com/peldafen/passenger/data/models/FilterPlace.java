/*
 * Plain bean for a found place: coordinates, display name, place id, vicinity text and a list of
 * type names, each null until set.
 */
package com.peldafen.passenger.data.models;

import java.util.ArrayList;

/**
 * A place found by a nearby search (e.g. an airport), shown in the filter results.
 */
public class FilterPlace {
    /**
     * Coordinates are kept as strings, so a caller must parse them to build a map position; this
     * class does not check their format.
     */
    private String latitude;
    private String longitude;
    private String name;
    private String placeId;
    private String vicinity;
    /**
     * The setter keeps the given list and the getter returns that same list, so a change made
     * through either side is shared.
     */
    private ArrayList<String> types;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getVicinity() {
        return vicinity;
    }

    public ArrayList<String> getTypes() {
        return types;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public void setTypes(ArrayList<String> types) {
        this.types = types;
    }
}
