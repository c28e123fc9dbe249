/*
 * Stand-in for AutocompletePrediction of the Google Places SDK (whose host, Google's Places service,
 * is not reachable here). Primary text is the place's name, secondary text its address; a style
 * given to the text getters marks where the query matched. Own code from the app's calls.
 */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.List;

public final class AutocompletePrediction {

    private final Place mPlace;
    private final String mQuery;

    /** Made by the stand-in PlacesClient for a place that matched query. */
    public AutocompletePrediction(Place place, String query) {
        mPlace = place;
        mQuery = query;
    }

    public String getPlaceId() {
        return mPlace.getId();
    }

    public List<Place.Type> getPlaceTypes() {
        return mPlace.getTypes();
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return styled(mPlace.getName(), matchStyle);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return styled(mPlace.getAddress(), matchStyle);
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return styled(mPlace.getName() + ", " + mPlace.getAddress(), matchStyle);
    }

    private SpannableString styled(String text, CharacterStyle matchStyle) {
        SpannableString spannable = new SpannableString(text);
        // Only the first case-insensitive occurrence of the whole query is marked, unlike the SDK,
        // whose marked ranges come from the service's own match data.
        int start = mQuery.isEmpty() ? -1 : text.toLowerCase().indexOf(mQuery.toLowerCase());
        if (matchStyle != null && start >= 0) {
            spannable.setSpan(CharacterStyle.wrap(matchStyle), start, start + mQuery.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    @Override
    public String toString() {
        return getFullText(null).toString();
    }
}
