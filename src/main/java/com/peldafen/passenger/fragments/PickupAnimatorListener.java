/*
 * Finishes the switch to editing the pickup location once the transition animation ends, updating
 * OrderFragment's views and step fields and posting RemoveMarkerEvent(true).
 */
package com.peldafen.passenger.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.peldafen.passenger.R;
import com.peldafen.passenger.events.RemoveMarkerEvent;

import org.greenrobot.eventbus.EventBus;

class PickupAnimatorListener extends AnimatorListenerAdapter {
	final OrderFragment owner;
	PickupAnimatorListener(OrderFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		owner.mMenuToolbar.setTitle(owner.getString("title_pickup"));
		// The previous step is copied first, before mCurrentStep becomes EDITPICKUP below, so it
		// holds the step the user came from.
		owner.mPreviousStep = owner.mCurrentStep;
		owner.mSearchedTitle.setText(owner.getString("pickup_location"));
		owner.mSearchedTitle.setTextColor(ContextCompat.getColor(owner.getActivity(), R.color.red));
		owner.mSearchText.setText(owner.mPickupText.getText());
		if(owner.mSearch.getVisibility() != View.VISIBLE)
			owner.mSearch.setVisibility(View.VISIBLE);
		// Existing pickup values become the previous ones only when non-null, so earlier saved
		// values are not cleared.
		if(owner.mPickupAddress != null) owner.mPreviousAddress = owner.mPickupAddress;
		if(owner.mPickupPlace != null) owner.mPreviousPlace = owner.mPickupPlace;
		owner.mCurrentStep = OrderFragment.Step.EDITPICKUP;
		owner.mPickup.setVisibility(View.INVISIBLE);
		owner.mEditTime.setVisibility(View.GONE);
		owner.mEditDestination.setVisibility(View.GONE);

		// In prebooking the prebook button is relabelled; otherwise the ASAP button becomes a
		// left-aligned confirm button.
		if(owner.mIsPrebooking){
			owner.mPreBook.setText(owner.getString("prebook_button"));
		}else {
			owner.mAsapButton.setText(owner.getString("button_confirm_location"));
			owner.mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		}
		EventBus.getDefault().post(new RemoveMarkerEvent(true));
	}
}
