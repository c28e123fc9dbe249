/*
 * Shows a screen where a passenger gives a driver a star score and an optional note for a ride,
 * then either posts a new rating for that ride or patches an existing rating. The lifecycle order
 * matters: onCreate makes an empty rating object, onCreateView inflates the layout and wires
 * listeners that copy the bar value and note text into that object, and onActivityCreated fills
 * the views and the rating id from the arguments. The submit button checks for a score, shows a
 * loader and calls the backend. On success a dialog appears, and closing it posts a BACK
 * navigation event.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRatingBar;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Driver;
import com.peldafen.passenger.data.models.Rating;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.NavigationEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

public class RateFragment extends BaseFragment {

    private ViewGroup mButton;
    private Rating mRating;
    private ViewGroup mRootView;
    private TextView mDriverName;
    private AppCompatEditText mNote;
    private TextView mRateTitle;
    private Ride mRide;
    private AppCompatRatingBar mRatingBar;
    /**
     * Taken from the arguments and false by default. When true the submit button patches the
     * rating by its id; when false it posts a new rating for the ride.
     */
    private boolean mUpdateRating;

    public static RateFragment getInstance() {

        return new RateFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null && !getActivity().isFinishing()) {

            // A ride argument is required, because a new rating is posted against its id. Without
            // one the fragment removes itself from the back stack instead of filling the views.
            if (getArguments().getSerializable(getString(R.string.bundle_ride)) != null) {

                mRide = (Ride) getArguments().getSerializable(getString(R.string.bundle_ride));

                if (getArguments().getSerializable(getString(R.string.bundle_driver)) != null) {

                    Driver driver = (Driver) getArguments().getSerializable(getString(R.string.bundle_driver));
                    mDriverName.setText(driver.getFname() + " " + driver.getLname());
                }

                // Setting the note text fires the watcher registered in onCreateView, so a note
                // passed in the arguments is also copied, trimmed, into the rating's comment.
                mRateTitle.setText(getString("rate_title"));

                if (getArguments().getString(getString(R.string.rating_note)) != null) {

                    mNote.setText(getArguments().getString(getString(R.string.rating_note)));
                }

                // The defaults apply when a key is missing: not an update, no rating id, and zero
                // stars. The bar's change listener is already registered, so an amount of 4 here
                // also sets the rating's score to 4.
                mUpdateRating = getArguments().getBoolean(getString(R.string.rating_update), false);
                mRating.setId(getArguments().getString(getString(R.string.rating_id), null));
                mRatingBar.setRating(getArguments().getInt(getString(R.string.rating_amount), 0));

            } else {

                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The rating is built here, before onCreateView runs, so the bar and note listeners always
        // have an object to write into.
        mRating = Backend.getDefault().getOrderManager().getmRatingRepository().createObject(new HashMap<>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_rate_ride, container, false);

        mButton = (ViewGroup) mRootView.findViewById(R.id.rate_ride_button);
        mDriverName = (TextView) mRootView.findViewById(R.id.rate_ride_driver_name);
        ((TextView) mRootView.findViewById(R.id.rate_ride_driver)).setText("driver");
        ((TextView) mRootView.findViewById(R.id.rate_text)).setText(getString("send_rating"));
        mRatingBar = (AppCompatRatingBar) mRootView.findViewById(R.id.rate_ride_ratebar);
        mNote = (AppCompatEditText) mRootView.findViewById(R.id.rate_ride_note);
        mNote.setHint(getString("edittext_empty_rate_ride"));
        mRateTitle = (TextView) mRootView.findViewById(R.id.rate_ride_date);

        mButton.setOnClickListener(v -> {

                // A score of at least one star is required before submitting
                if (Utils.isNull(mRating.getScore()) || (Utils.isNull(mRatingBar.getRating()) || mRatingBar.getRating() < 1)) {

                    new AlertDialog.Builder(getActivity()).setTitle(getString("no_rating_title")).setMessage(getString("no_rating_msg")).setPositiveButton(getString("ok"), null).show();

                } else {

                    // Fractional bar values are cut to whole numbers, so 3.5 stars is sent as 3.
                    mRating.setScore((int) mRatingBar.getRating());

                    // The loader is keyed by the same string that both callbacks pass to
                    // hideLoader, on both the error and the success path.
                    showLoader("loading");

                    if (mUpdateRating) {

                        Backend.getDefault().getOrderManager().getmRatingRepository().patchRating(mRating, new VoidCallback() {
                            @Override
                            public void onError(Throwable t) {
                                hideLoader("loading");
                                RateFragment.this.showError(t);
                            }

                            @Override
                            public void onSuccess() {
                                // The loader is hidden before the attachment check, so it also
                                // goes away when the fragment has already left its activity.
                                // Building the dialog needs getActivity and getString, which need
                                // an attached fragment.
                                hideLoader("loading");
                                if (!isAdded()) return;
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.setMessage(getString("rating_updated"));
                                // Going back is tied to dismissal, not to the OK button, so
                                // closing the dialog any way returns to the previous screen.
                                builder.setOnDismissListener(dialog -> EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK)));
                                builder.show();
                            }
                        });

                    } else {

                        // A new rating is posted under the id of the ride taken from the
                        // arguments. The patch path instead relies on the rating id set in
                        // onActivityCreated.
                        Backend.getDefault().getOrderManager().getRideRepository().postRating(mRating, mRide.getId(), new VoidCallback() {
                            @Override
                            public void onError(Throwable t) {
                                hideLoader("loading");
                                RateFragment.this.showError(t);
                            }
                            @Override
                            public void onSuccess() {
                                hideLoader("loading");
                                if (!isAdded()) return;
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.setMessage(getString("rating_send"));
                                builder.setOnDismissListener(dialog -> EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK)));
                                builder.show();
                            }
                        });
                    }
                }
        });

        // Limits the bar to five stars, so scores run from 1 to 5 once the submit check rejects
        // anything below 1.
        mRatingBar.setMax(5);
        mRatingBar.setNumStars(5);
        mRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {

            // Keeps the rating's score in step with the bar on every change, whether the user made
            // it or the code set it from the arguments.
            mRating.setScore((int) rating);
        });

        mNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit overwrites the comment with the trimmed text, so "  great ride " is
                // stored as "great ride" and whitespace alone becomes an empty comment.
                mRating.setComment(s.toString().trim());
            }
        });

        return mRootView;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Drops the references to the views and the rating when the fragment is destroyed. mRating
        // is null after this point.
        mRootView = null;
        mDriverName = null;
        mButton = null;
        mRating = null;
        mNote = null;
        mRateTitle = null;
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }


}
