/*
 * Replaces OrderFragment's POI list with the fetched points; clearing before adding keeps repeated
 * fetches from duplicating entries, and a failed fetch is only logged, leaving the list unchanged.
 */
package com.peldafen.passenger.fragments;

import android.util.Log;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.peldafen.passenger.data.models.POI;

import java.util.List;

class PoiListCallback implements ListCallback<POI> {
	final OrderFragment owner;
	PoiListCallback(OrderFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onError(Throwable error) {
		Log.d("autocomplete", "onError: poi fetchall " + error);
	}

	@Override
	public void onSuccess(List<POI> objects) {
		owner.mPoiList.clear();

		owner.mPoiList.addAll(objects);

		Log.d("autocomplete", "onSuccess: poi fetchCache all");
	}
}
