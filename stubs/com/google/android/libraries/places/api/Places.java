/*
 * Stand-in for Places of the Google Places SDK. Autocomplete and place details are answered by
 * Google's Places service, which is not reachable here, so the client made by createClient is a small
 * working replacement answering from its own list of places in and around Amsterdam (PLACES below):
 * - findAutocompletePredictions: places whose name or address contains the query (ignoring case),
 *   nearest first to the centre of the location bias if one is given, at most 5;
 * - fetchPlace: the place with that id, holding only the fields asked for; an unknown id fails with
 *   an ApiException.
 * Answers arrive through Tasks whose listeners run on the main thread. Own code from the app's calls.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class Places {

    /** The stand-in's own places. */
    public static final List<Place> PLACES = Collections.unmodifiableList(Arrays.asList(
            place("sp-schiphol", "Amsterdam Airport Schiphol", "Evert van de Beekstraat 202, 1118 CP Schiphol, Netherlands",
                    52.3105, 4.7683, Place.Type.AIRPORT),
            place("sp-centraal", "Amsterdam Centraal", "Stationsplein, 1012 AB Amsterdam, Netherlands",
                    52.3791, 4.9003, Place.Type.TRAIN_STATION),
            place("sp-zuid", "Amsterdam Zuid", "Zuidplein, 1077 XV Amsterdam, Netherlands",
                    52.3389, 4.8730, Place.Type.TRAIN_STATION),
            place("sp-rijksmuseum", "Rijksmuseum", "Museumstraat 1, 1071 XX Amsterdam, Netherlands",
                    52.3600, 4.8852, Place.Type.MUSEUM),
            place("sp-annefrank", "Anne Frank House", "Westermarkt 20, 1016 GV Amsterdam, Netherlands",
                    52.3752, 4.8840, Place.Type.MUSEUM),
            place("sp-dam", "Dam Square", "Dam, 1012 JS Amsterdam, Netherlands",
                    52.3731, 4.8926, Place.Type.TOURIST_ATTRACTION),
            place("sp-vondelpark", "Vondelpark", "Vondelpark, 1071 AA Amsterdam, Netherlands",
                    52.3580, 4.8686, Place.Type.PARK),
            place("sp-arena", "Johan Cruijff ArenA", "Johan Cruijffboulevard 1, 1101 AX Amsterdam, Netherlands",
                    52.3143, 4.9419, Place.Type.STADIUM),
            place("sp-kalverstraat", "Kalverstraat 92", "Kalverstraat 92, 1012 PH Amsterdam, Netherlands",
                    52.3700, 4.8911, Place.Type.STREET_ADDRESS),
            place("sp-stadshart", "Stadshart Amstelveen", "Stadsplein 1, 1181 ZM Amstelveen, Netherlands",
                    52.3030, 4.8590, Place.Type.SHOPPING_MALL),
            place("sp-haarlem", "Station Haarlem", "Stationsplein 1, 2011 LR Haarlem, Netherlands",
                    52.3875, 4.6383, Place.Type.TRAIN_STATION),
            place("sp-utrecht", "Utrecht Centraal", "Stationsplein, 3511 CE Utrecht, Netherlands",
                    52.0894, 5.1100, Place.Type.TRAIN_STATION)));

    private static final int MAX_PREDICTIONS = 5;
    private static final int NOT_FOUND = 9011;

    private static boolean sInitialized;

    private Places() {
    }

    /**
     * Here the context and key are ignored; the library keeps the key to authorise its requests to
     * the Places service.
     */
    public static void initialize(Context context, String apiKey) {
        sInitialized = true;
    }

    public static PlacesClient createClient(Context context) {
        if (!sInitialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new LocalPlacesClient();
    }

    private static Place place(String id, String name, String address, double lat, double lng, Place.Type type) {
        return new Place(id, name, address, new LatLng(lat, lng),
                Arrays.asList(type, Place.Type.POINT_OF_INTEREST, Place.Type.ESTABLISHMENT));
    }

    private static final class LocalPlacesClient implements PlacesClient {

        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            String query = request.getQuery() == null ? "" : request.getQuery().trim();
            String needle = query.toLowerCase(Locale.ROOT);
            List<Place> matches = new ArrayList<>();
            if (!needle.isEmpty()) {
                for (Place place : PLACES) {
                    if (place.getName().toLowerCase(Locale.ROOT).contains(needle)
                            || place.getAddress().toLowerCase(Locale.ROOT).contains(needle)) {
                        matches.add(place);
                    }
                }
            }
            RectangularBounds bias = request.getLocationBias();
            if (bias != null) {
                final double lat = (bias.getSouthwest().latitude + bias.getNortheast().latitude) / 2;
                final double lng = (bias.getSouthwest().longitude + bias.getNortheast().longitude) / 2;
                Collections.sort(matches, Comparator.comparingDouble(p -> distanceSquared(p.getLatLng(), lat, lng)));
            }
            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (Place place : matches.subList(0, Math.min(MAX_PREDICTIONS, matches.size()))) {
                predictions.add(new AutocompletePrediction(place, query));
            }
            return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            for (Place place : PLACES) {
                if (place.getId().equals(request.getPlaceId())) {
                    List<Place.Field> fields = request.getPlaceFields();
                    return Tasks.forResult(new FetchPlaceResponse(new Place(
                            fields.contains(Place.Field.ID) ? place.getId() : null,
                            fields.contains(Place.Field.NAME) ? place.getName() : null,
                            fields.contains(Place.Field.ADDRESS) ? place.getAddress() : null,
                            fields.contains(Place.Field.LAT_LNG) ? place.getLatLng() : null,
                            fields.contains(Place.Field.TYPES) ? place.getTypes() : null)));
                }
            }
            return Tasks.forException(new ApiException(new Status(NOT_FOUND, "NOT_FOUND: " + request.getPlaceId())));
        }

        /** Equirectangular distance, good enough to order places by nearness. */
        private static double distanceSquared(LatLng p, double lat, double lng) {
            double dx = (p.longitude - lng) * Math.cos(Math.toRadians(lat));
            double dy = p.latitude - lat;
            return dx * dx + dy * dy;
        }
    }
}
