/*
 * Handles the server's answer to confirming a ride in OrderFragment, reading and writing that
 * fragment's fields directly. A failure hides the loader, clears mUpdatingRide and either shows
 * the error or, on status 409, offers the next possible time and steps back with it as the new
 * minimum date. A success fetches the ride's vehicle types and picks the next screen from how many
 * come back, handing the order and ride ids to that screen in a Bundle through a NavigationEvent
 * on the default EventBus.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Parcelable;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.NavigationEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

class ConfirmCallback implements VoidCallback {
	final OrderFragment owner;
	ConfirmCallback(OrderFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onError(Throwable error) {
		owner.hideLoader("loading");
		if (error instanceof APIError)
		{
			APIError apiError = (APIError) error;
			if (apiError.getStatusCode() == 409)
			{
				owner.mUpdatingRide = false;
				// A 409 carries the next possible time as a string in sReadFormat; it is parsed
				// here and shown again in sDateFormat.
				final DateTime nextSchedule = DateTime.parse(apiError.getNextPossibility(), BaseFragment.sReadFormat);
				// The dialog is not cancelable, so the minimum date is only updated through the OK
				// button, just before backPressed returns to the earlier step.
				new AlertDialog.Builder(owner.getActivity())
						.setMessage(owner.getString("error_next_possibility") + " " + nextSchedule.toString(BaseFragment.sDateFormat))
						.setPositiveButton(owner.getString("ok"), (dialog, which) -> {
							owner.mMinimalDate = nextSchedule;
							owner.backPressed();
							dialog.dismiss();
						})
						.setCancelable(false)
						.show();
			}
			else
			{
				owner.showError(error);
				owner.mUpdatingRide = false;
			}
		}else {
			owner.showError(error);
			owner.mUpdatingRide = false;
		}
	}

	@Override
	public void onSuccess() {

		final Bundle bundle = new Bundle();
		owner.mRide.getVehicleTypes(new ListCallback<VehicleType>() {
			@Override
			public void onSuccess(List<VehicleType> types) {
				bundle.putString(owner.getString(R.string.bundle_orderid), owner.mRide.getOrderId());
				bundle.putString(owner.getString(R.string.bundle_rideid), owner.mRide.getId());
				// Two or more types send the whole list to the vehicle chooser; exactly one skips
				// the choice and goes straight to the order summary with that type's price,
				// capacity, fixed-price flag and icon; zero shows a message and stays on this
				// screen.
				if(types.size() > 1)
				{
					bundle.putParcelableArrayList("vehicles", (ArrayList<? extends Parcelable>) types);
					EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_vehicle_fragment, R.id.container, owner.animlist, true, bundle));
				}else if (!types.isEmpty()) {
					bundle.putLong(owner.getString(R.string.bundle_price), types.get(0).getAmount());
					bundle.putInt(owner.getString(R.string.vehicle_max), Integer.valueOf(types.get(0).getMaxPeople()));
					bundle.putBoolean(owner.getString(R.string.bundle_fixed_price), types.get(0).isFixedAmount());
					bundle.putString(owner.getString(R.string.vehicle_type_id), types.get(0).getIcon());
					bundle.putBoolean(owner.getString(R.string.isinstant_order), true);
					EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, owner.animlist, true, bundle));
				}else {
					new AlertDialog.Builder(owner.getActivity())
							.setMessage(owner.getString("no_vehicles")).show();
				}
				owner.hideLoader("loading");
			}

			@Override
			public void onError(Throwable t) {
				// Dialogs are only built while the activity exists and is not finishing, since the
				// vehicle request can finish after the user has left.
				if (owner.getActivity() != null && !owner.getActivity().isFinishing()) {
					owner.hideLoader("loading");
					if (t instanceof NullPointerException)
					{
						new AlertDialog.Builder(owner.getActivity())
								.setMessage(owner.getString("no_vehicles")).show();
					}
					else
					{
						new AlertDialog.Builder(owner.getActivity())
								.setMessage(owner.getString("no_vehicles")).show();
					}
				}
				t.printStackTrace();
			}
		});
	}
}
