/*
 * Stand-in for PlacesClient of the Google Places SDK (whose host, Google's Places service, is not
 * reachable here); Places.createClient gives one that answers from its own small place list. Own code.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

/**
 * Lacks the SDK's findCurrentPlace and fetchPhoto calls.
 */
public interface PlacesClient {

    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);
}
