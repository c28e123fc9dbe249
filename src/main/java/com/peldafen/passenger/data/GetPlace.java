/*
 * A Runnable that asks the shared Places client for one place's id, address and coordinates and,
 * on success, builds an Address and posts it on the event bus. A failed fetch is only logged, so
 * no event follows. The fetch is asynchronous: run returns at once and a listener fires later.
 */
package com.peldafen.passenger.data;

import android.util.Log;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.events.OrderAddressEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Resolves a Places id into the app's Address and posts it as an OrderAddressEvent, which
 * OrderFragment takes as the pickup or destination. A place picked from a filter list keeps its
 * name as the address alias and its types.
 */
public class GetPlace implements Runnable {

    private static final String TAG = "GetPlace";
    private String mPlaceId;
    private String mName;
    private ArrayList<String> mTypes;

    /**
     * Without a name or types, the Address keeps the place's own address text with no alias or
     * type set here.
     */
    public GetPlace(String placeId) {
        mPlaceId = placeId;
    }

    public GetPlace(String placeId, String name, ArrayList<String> types) {
        mPlaceId = placeId;
        mName = name;
        mTypes = types;
    }

    @Override
    public void run() {
        // Only the fields used below are requested, as ProfileFragment does.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.ADDRESS, Place.Field.LAT_LNG);
        FetchPlaceRequest request = FetchPlaceRequest.builder(mPlaceId, placeFields).build();
        Application.getSharedInstance().getPlacesClient().fetchPlace(request).addOnSuccessListener((response) -> {
            Place place = response.getPlace();
            Address address = new Address(place.getLatLng().latitude, place.getLatLng().longitude, place.getId(), place.getAddress().toString());
            // Utils.isNull also treats empty text and the text "null" as no name, so neither
            // replaces the alias.
            if (!Utils.isNull(mName)) {
                address.setAlias(mName);
            }
            if (mTypes != null) {
                address.setType(mTypes);
            }
            EventBus.getDefault().post(new OrderAddressEvent(address));
        }).addOnFailureListener((exception) -> Log.e(TAG, "Place not found: " + exception.getMessage()));
    }
}
