/*
 * Finishes the switch to editing the destination once the transition animation ends, updating
 * OrderFragment's views and step fields and telling map listeners through
 * RemoveMarkerEvent(false).
 */
package com.peldafen.passenger.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.peldafen.passenger.R;
import com.peldafen.passenger.events.RemoveMarkerEvent;

import org.greenrobot.eventbus.EventBus;

class DestinationAnimatorListener extends AnimatorListenerAdapter {
	final OrderFragment owner;
	DestinationAnimatorListener(OrderFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		owner.mMenuToolbar.setTitle(owner.getString("title_destination"));
		owner.mSearchedTitle.setText(owner.getString("destination"));
		owner.mSearchedTitle.setTextColor(ContextCompat.getColor(owner.getActivity(), R.color.green));
		owner.mSearchText.setText(owner.mDestinationText.getText());
		if(owner.mSearch.getVisibility() != View.VISIBLE)
			owner.mSearch.setVisibility(View.VISIBLE);
		// The current destination becomes the previous value only when it is set, so a null never
		// overwrites an earlier saved address or place.
		if(owner.mDestinationAddress != null) owner.mPreviousAddress = owner.mDestinationAddress;
		if(owner.mDestinationPlace != null) owner.mPreviousPlace = owner.mDestinationPlace;
		// mPreviousStep must be copied before mCurrentStep changes, or it would hold
		// EDITDESTINATION itself.
		owner.mPreviousStep = owner.mCurrentStep;
		owner.mCurrentStep = OrderFragment.Step.EDITDESTINATION;
		owner.mDestination.setVisibility(View.INVISIBLE);
		owner.mEditPickup.setVisibility(View.GONE);
		owner.mEditTime.setVisibility(View.GONE);
		// Whichever of the two booking buttons is in use becomes the confirm button.
		if(owner.mIsPrebooking){
			owner.mPreBook.setText(owner.getString("button_confirm_destination"));
		}else {
			owner.mAsapButton.setText(owner.getString("button_confirm_destination"));
		}
		EventBus.getDefault().post(new RemoveMarkerEvent(false));
	}
}
