/*
 * Stand-in for Place of the Google Places SDK (whose host, Google's Places service, is not reachable
 * here). Places come from the stand-in's own list (see Places); a fetched place holds only the
 * fields asked for, the others are null. Own code from the app's calls.
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class Place {

    /**
     * Both enums hold only a few of the SDK's values; for example, there is no PHONE_NUMBER field
     * and no RESTAURANT type.
     */
    public enum Field {
        ID, NAME, ADDRESS, LAT_LNG, TYPES
    }

    public enum Type {
        AIRPORT, ESTABLISHMENT, MUSEUM, PARK, POINT_OF_INTEREST, SHOPPING_MALL, STADIUM, STREET_ADDRESS,
        TOURIST_ATTRACTION, TRAIN_STATION, TRANSIT_STATION
    }

    private final String mId;
    private final String mName;
    private final String mAddress;
    private final LatLng mLatLng;
    private final List<Type> mTypes;

    /** Made by the stand-in PlacesClient. */
    public Place(String id, String name, String address, LatLng latLng, List<Type> types) {
        mId = id;
        mName = name;
        mAddress = address;
        mLatLng = latLng;
        mTypes = types;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public List<Type> getTypes() {
        return mTypes;
    }
}
