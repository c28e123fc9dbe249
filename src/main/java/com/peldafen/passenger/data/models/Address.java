/*
 * Holds a geocoded location and splits free-text street input into a separate street name and
 * house number. Two constructors split a single string on spaces and treat the last word as a
 * house number when it contains a digit. A third constructor takes every part ready-made.
 * getAddressLine then picks the display text: the alias if set, otherwise a composed "street
 * number, city" line, or the stored international alias when parts are missing. The String
 * coordinate setters let textual values from a map be parsed into doubles.
 */
package com.peldafen.passenger.data.models;

import android.text.TextUtils;

import com.galdano.android.remoting.Transient;
import com.peldafen.passenger.data.Utils;

import java.util.ArrayList;

public class Address extends Model {

    String alias;
    String city;
    String countryCode;
    String description;
    String houseNumber;
    String internationalAlias;
    Double latitude;
    Double longitude;
    String placesId;
    String poiCode;
    String postalCode;
    String streetName;
    String synonym;
    ArrayList<String> type;

    /**
     * A null string is ignored and keeps any earlier value; non-numeric text makes Double.valueOf
     * throw NumberFormatException.
     */
    public void setLatitude(String latitude) {
        if (latitude != null)
            this.latitude = Double.valueOf(latitude);
    }

    public void setLongitude(String longitude) {
        if (longitude != null)
            this.longitude = Double.valueOf(longitude);
    }

    public Address() {
        super();
    }

    /**
     * With a non-empty places id the alias is kept whole as the international alias. Without one,
     * alias must be non-null, because it is split into street name and house number.
     */
    public Address(Double latitude, Double longitude, String placesId, String alias) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.placesId = placesId;
        streetName = "";
        if (!TextUtils.isEmpty(placesId)) {
            this.internationalAlias = alias;
            countryCode = null;
        } else {
            // Splits on single spaces: "Main Street 12A" gives house number "12A" and street "Main
            // Street", while "Main Street" has no digit in its last word and becomes the whole
            // street name.
            String[] strings = alias.split(" ");
            if (strings.length > 1) {
                if (strings[strings.length - 1].matches(".*\\d+.*")) {
                    houseNumber = strings[strings.length - 1];

                    for (int i = 0; i <= strings.length - 2; i++) {
                        if (streetName.equals("")) {
                            streetName += strings[i];
                        } else {
                            streetName += " " + strings[i];
                        }
                    }
                } else {
                    for (int i = 0; i <= strings.length - 1; i++) {
                        if (streetName.equals("")) {
                            streetName += strings[i];
                        } else {
                            streetName += " " + strings[i];
                        }
                    }
                }
            } else if (strings.length == 1) {
                // A single word, even one with digits such as "12", becomes the street name, and
                // no house number is set.
                streetName = strings[0];
            }
        }
    }

    public Address(Double latitude, Double longitude, String city, String postalCode, String streetName, String countryCode) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.postalCode = postalCode;
        // The field starts empty and is rebuilt below from the streetName parameter, which shadows
        // it.
        this.streetName = "";

        this.countryCode = countryCode;
        // Builds the international alias from the raw parameters, for example "Main Street 12,
        // 1234AB, Town", and leaves out the postal code when Utils.isNull reports it absent.
        if (!Utils.isNull(postalCode)) {
            internationalAlias = String.format("%s, %s, %s", streetName, postalCode, city);
        } else {
            internationalAlias = String.format("%s, %s", streetName, city);
        }

        // Same split as the alias constructor; a null streetName throws NullPointerException here,
        // after the alias has already been formatted.
        String[] strings = streetName.split(" ");
        if (strings.length > 1) {
            if (strings[strings.length - 1].matches(".*\\d+.*")) {
                houseNumber = strings[strings.length - 1];

                for (int i = 0; i <= strings.length - 2; i++) {
                    if (this.streetName.equals("")) {
                        this.streetName += strings[i];
                    } else {
                        this.streetName += " " + strings[i];
                    }
                }
            } else {
                for (int i = 0; i <= strings.length - 1; i++) {
                    if (this.streetName.equals("")) {
                        this.streetName += strings[i];
                    } else {
                        this.streetName += " " + strings[i];
                    }
                }
            }
        } else if (strings.length == 1) {
            this.streetName = strings[0];
        }
    }

    public Address(Double latitude, Double longitude, String placesId, String streetName, String countryCode, String city, String postalCode, String houseNumber, String internationalAlias) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
        this.placesId = placesId;
        this.streetName = streetName;
        this.countryCode = countryCode;
        this.city = city;
        this.postalCode = postalCode;
        this.houseNumber = houseNumber;
        this.internationalAlias = internationalAlias;
    }

    /**
     * Falls back to the international alias when street, city or house number is missing, or when
     * the house number is "0". Otherwise street "Main Street", number "12" and city "Town" give
     * "Main Street 12, Town".
     */
    public String getAddressLine() {

        if (!Utils.isNull(alias)) {
            return alias;
        } else if (Utils.isNull(streetName) || Utils.isNull(city) || Utils.isNull(houseNumber)) {
            return internationalAlias;
        } else if ("0".equalsIgnoreCase(houseNumber)) {
            return internationalAlias;
        } else {
            return String.format("%s %s, %s", streetName, houseNumber, city);
        }
    }

    public String getAlias() {
        return alias;
    }

    public String getCity() {
        return city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDescription() {
        return description;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getInternationalAlias() {
        return internationalAlias;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getPlacesId() {
        return placesId;
    }

    public String getPoiCode() {
        return poiCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getSynonym() {
        return synonym;
    }

    @Transient
    public ArrayList<String> getType() {
        return type;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public void setInternationalAlias(String internationalAlias) {
        this.internationalAlias = internationalAlias;
    }

    /**
     * Primitive overloads for callers holding numbers; the String overloads above handle text and
     * skip null.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPlacesId(String placesId) {
        this.placesId = placesId;
    }

    public void setPoiCode(String poiCode) {
        this.poiCode = poiCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public void setSynonym(String synonym) {
        this.synonym = synonym;
    }

    @Transient
    public void setType(ArrayList<String> type) {
        this.type = type;
    }
}
