/*
 * Replaces the adapter's cached POI list with the fetched records, which the filter then searches;
 * errors are only logged. The adapter is not notified, so new POIs show up only from the next
 * filtering pass on.
 */
package com.peldafen.passenger.data.adapters;

import android.util.Log;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.peldafen.passenger.data.models.POI;

import java.util.List;

class PoiCacheCallback implements ListCallback<POI> {

    final AutoCompleteAdapter adapter;

    PoiCacheCallback(AutoCompleteAdapter autoCompleteAdapter) {
        this.adapter = autoCompleteAdapter;
    }

    @Override
    public void onError(Throwable t) {
        Log.e("autocomplete", "onError: poi fetchall " + t);
    }

    @Override
    public void onSuccess(List<POI> objects) {
        // Clearing first replaces any earlier contents instead of adding duplicates to them.
        adapter.mPOIList.clear();
        adapter.mPOIList.addAll(objects);
        Log.e("autocomplete", "onSuccess: poi fetchCache all");
    }
}
