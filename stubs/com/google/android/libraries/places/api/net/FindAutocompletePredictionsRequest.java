/*
 * Stand-in for FindAutocompletePredictionsRequest of the Google Places SDK (whose host, Google's
 * Places service, is not reachable here). Own code from the app's calls.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

public final class FindAutocompletePredictionsRequest {

    private final String mQuery;
    private final RectangularBounds mLocationBias;
    private final AutocompleteSessionToken mSessionToken;

    private FindAutocompletePredictionsRequest(Builder builder) {
        mQuery = builder.mQuery;
        mLocationBias = builder.mLocationBias;
        mSessionToken = builder.mSessionToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return mQuery;
    }

    public RectangularBounds getLocationBias() {
        return mLocationBias;
    }

    public AutocompleteSessionToken getSessionToken() {
        return mSessionToken;
    }

    /**
     * Only query, location bias and session token can be set; the SDK's builder also has
     * setCountry, setTypeFilter and setLocationRestriction, and takes any LocationBias rather than
     * only RectangularBounds.
     */
    public static final class Builder {
        private String mQuery;
        private RectangularBounds mLocationBias;
        private AutocompleteSessionToken mSessionToken;

        public Builder setQuery(String query) {
            mQuery = query;
            return this;
        }

        public Builder setLocationBias(RectangularBounds locationBias) {
            mLocationBias = locationBias;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            mSessionToken = sessionToken;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
