/*
 * Stand-in for FetchPlaceResponse of the Google Places SDK (whose host, Google's Places service, is
 * not reachable here). Own code from the app's calls.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

public final class FetchPlaceResponse {

    private final Place mPlace;

    public FetchPlaceResponse(Place place) {
        mPlace = place;
    }

    public Place getPlace() {
        return mPlace;
    }
}
