/*
 * Drives the passenger ride-ordering screen as a step machine over Step. The forward path is
 * pickup location, then pickup time (only when prebooking), then destination, then vehicle choice.
 * Edit steps reopen one field and later return to mPreviousStep. The search box and its filter
 * lists fill either the pickup fields (mPickupAddress/mPickupPlace) or the destination fields,
 * depending on mCurrentStep. nextStep copies that choice into mRide, saves it through Backend and
 * slides the matching summary row between the search box's Y and its own stored Y, and backPressed
 * undoes each move. The map, toolbar and screen changes are driven only by EventBus posts, and the
 * fragment receives EventBus events only between onResume and onPause.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.GetPlace;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter;
import com.peldafen.passenger.data.adapters.FilterResultAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.Eta;
import com.peldafen.passenger.data.models.FilterPlace;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.AddMarkerEvent;
import com.peldafen.passenger.events.BoundsEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EmptyViewEvent;
import com.peldafen.passenger.events.EventGetEta;
import com.peldafen.passenger.events.EventMapTaxiSettings;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.OrderBackEvent;
import com.peldafen.passenger.events.RemoveMarkerEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.events.SetMarkerImgEvent;
import com.peldafen.passenger.events.SetMyLocationEvent;
import com.peldafen.passenger.events.ToolbarEvent;
import com.peldafen.passenger.views.CustomAutoComplete;
import com.peldafen.passenger.views.MenuToolbar;
import com.peldafen.passenger.views.PickTimeDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener so that fused location updates, once the nearby filter requests
 * them, reach onLocationChanged and move the filter adapter's reference point.
 */
public class OrderFragment extends BaseFragment implements LocationListener {
    private static final String TAG = "OrderFragment";
    /**
     * Set true by the prebook button and false by the ASAP listener. After pickup it decides
     * between opening the time dialog (TIMESELECTION) and going straight to the order summary. It
     * also decides whether VEHICLE fetches vehicle types.
     */
    boolean mIsPrebooking;
    /**
     * Created fresh on every showDialog call. Its dismiss listener reads mfinishOrder,
     * selectedDate and requestedDate to decide how the order continues.
     */
    private PickTimeDialog mDialog;
    TextView mPreBook;
    MenuToolbar mMenuToolbar;
    CustomAutoComplete mSearchText;
    ViewGroup mSearch;
    /**
     * The step the screen is in. nextStep and backPressed switch on it, and the autocomplete,
     * filter and address events read it to decide whether a choice fills the pickup fields or the
     * destination fields.
     */
    Step mCurrentStep;
    ViewGroup mPickup;
    TextView mPickupText;
    private ViewGroup mTime;
    ViewGroup mDestination;
    TextView mDestinationText;
    TextView mSearchedTitle;
    private TextView mTimeText;
    /**
     * Starts empty in onCreate and is filled later by the POI cache callback. The same list object
     * is handed to every FilterResultAdapter, and it is also searched by code when a recent
     * Address carries a POI code.
     */
    ArrayList<POI> mPoiList;
    /**
     * A chosen place and a chosen Address can both exist for one end of the ride. Wherever both
     * are read, the Address wins, and the Place is converted into an Address only when the Address
     * is null.
     */
    Place mDestinationPlace;
    Address mDestinationAddress;
    Place mPickupPlace;
    Address mPickupAddress;
    /**
     * Saved values that backPressed copies back into the pickup or destination fields when an edit
     * is abandoned, so the edit leaves the earlier choice in place.
     */
    Place mPreviousPlace;
    Address mPreviousAddress;
    /**
     * The step to fall back to when an edit step or the time dialog finishes. It must be set
     * before mCurrentStep becomes an EDIT step, because the EDIT cases compare it with
     * TIMESELECTION, DESTINATION and VEHICLE.
     */
    Step mPreviousStep;
    Ride mRide;
    ImageButton mEditTime;
    ImageButton mEditDestination;
    ImageButton mEditPickup;
    private ImageButton mClearText;
    TextView mAsapButton;
    private View.OnClickListener mAsapClickListener;
    /**
     * True while a save started from the time, destination or edit steps is in flight. While it is
     * true, the VEHICLE step refuses to navigate and shows the "updateorder" loader instead.
     */
    boolean mUpdatingRide;
    /**
     * The earliest time the time dialog offers. It starts as now, is replaced by the server's
     * minimal request date when one is returned, and is replaced by the next possibility from a
     * 409 answer.
     */
    DateTime mMinimalDate;
    /**
     * The date string taken from the dialog's requestedDate. It is written into mRide before the
     * TIMESELECTION, EDITTIME and finish-order saves.
     */
    private String mRequestedDate;
    private InputMethodManager mInputMethodManager;
    private ViewGroup mRootView;
    private GoogleApiClient mGoogleApiClient;
    private AutoCompleteAdapter mAdapter;
    private ViewGroup mPreBookContainer;
    private ViewGroup mAsapButtonContainer;
    private ViewGroup mSelectedFilter;
    private ListView mFilterList;
    private ImageButton mMyLocation;
    private ViewGroup mFilter1;
    private ViewGroup mFilter2;
    private ViewGroup mFilter3;
    private ViewGroup mFilter4;
    private FilterResultAdapter mFilterAdapter;
    /**
     * Recent POIs and Addresses, newest at index 0, serialised to the R.string.recent preference
     * by recentAdd. The recent filter hands this list to its adapter when it is not null.
     */
    private ArrayList<Object> mRecentItems;
    private TextView mFilterName;
    private View mTimeDivider;
    private View mDestinationDivider;
    /**
     * Resting Y positions of the search box and of two summary rows, captured on the first pickup
     * confirmation. A value of 0 means not yet captured; for example, a search box at Y=240 stores
     * 240 once, and every later slide uses 240 even while a view is mid-animation.
     */
    private float mSearchY, mDestinationY, mPickupY;
    /**
     * The map centre from the latest BoundsEvent. It is read only when a FilterResultAdapter is
     * first constructed, so later map moves do not reach an existing adapter.
     */
    private LatLng mLoc;
    private ViewGroup mArrivalContainer;
    private ImageView mClock;
    private ImageView mClockPointer;
    private TextView mArrivalText;
    private ViewGroup mAutocompleteFilters;
    private ViewGroup mOrderDetails;

    /**
     * Plain factory that passes no arguments, so all initial state comes from onCreate and any
     * saved instance state.
     */
    public static OrderFragment getInstance() {
        return new OrderFragment();
    }

    /**
     * Slides the search box and the given summary row together from `from` to `to` while fading
     * the search box in. The edit buttons pass the row's own Y and the search box's Y, so the row
     * rises to where the search box sits. The row's animator carries the caller's listener, which
     * receives the end of the move.
     */
    private void editAnimation(final Object view, float from, float to,
                               Animator.AnimatorListener listener) {
        // The search box is moved with the row so that both travel as one block during the edit
        // transition.
        ObjectAnimator search = ObjectAnimator.ofFloat(mSearch, "Y", from, to);
        search.setDuration(getResources().getInteger(R.integer.animation_normal)).start();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mSearch, "alpha", 0, 1);
        // When the fade ends, the search box is snapped back to mSearchY and made visible. It then
        // sits in its usual place beneath the row that has just taken over that position.
        alpha.setDuration(getResources().getInteger(R.integer.animation_normal)).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mSearch.setY(mSearchY);
                mSearch.setVisibility(View.VISIBLE);
            }
        });
        alpha.start();
        // The target is typed as Object because ObjectAnimator only needs a setY it can drive by
        // reflection on the given view.
        ObjectAnimator start = ObjectAnimator.ofFloat(view, "Y", from, to);
        start.setDuration(getResources().getInteger(R.integer.animation_normal)).addListener(listener);
        start.start();
    }

    /**
     * Wires the search box listeners once a ride exists. It is called from both ride-creation
     * callbacks in onActivityCreated. It returns early if the activity is gone or the view is not
     * created, because every listener below touches views.
     */
    private void initRide() {
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }
        // onCreate builds mAdapter before onCreateView has bound mSearchText, so on a fresh
        // fragment the attach there is skipped and happens here instead.
        if (mAdapter != null) {
            mSearchText.setAdapter(mAdapter);
        }
        // The dropdown holds three kinds of item: POI, Address, or otherwise an
        // AutocompletePrediction. POIs and Addresses move the camera at once and fill the pickup
        // or destination Address for the current step. A prediction only starts GetPlace on a
        // background thread with its place id, and nothing in this listener assigns the resulting
        // place.
        mSearchText.setOnItemClickListener((adapterView, view, i, l) -> {
            if (mAdapter.getItem(i) instanceof POI) {
                POI poi = ((POI) mAdapter.getItem(i));
                LatLng latLng = new LatLng(poi.getGps().getLatitude(), poi.getGps().getLongitude());
                EventBus.getDefault().post(new MapCameraEvent(latLng));
                if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                    // The POI's own Address is reused, then stamped with the POI code and with the
                    // POI's GPS coordinates written as strings. These coordinates are what the
                    // marker and save paths later read back.
                    mPickupAddress = poi.getAddress();
                    mPickupAddress.setPoiCode(poi.getCode());
                    mPickupAddress.setLatitude("" + poi.getGps().getLatitude());
                    mPickupAddress.setLongitude("" + poi.getGps().getLongitude());
                } else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                    mDestinationAddress = poi.getAddress();
                    mDestinationAddress.setPoiCode(poi.getCode());
                    mDestinationAddress.setLatitude("" + poi.getGps().getLatitude());
                    mDestinationAddress.setLongitude("" + poi.getGps().getLongitude());
                }
            } else if (mAdapter.getItem(i) instanceof Address) {
                Address address = ((Address) mAdapter.getItem(i));
                LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                EventBus.getDefault().post(new MapCameraEvent(latLng));
                // In TIMESELECTION or VEHICLE neither branch matches, so the camera moves but
                // neither Address changes.
                if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                    mPickupAddress = address;
                } else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                    mDestinationAddress = address;
                }
            } else {
                String placeId = ((AutocompletePrediction) mAdapter.getItem(i)).getPlaceId();
                BackgroundExecutor.executeOnBackground(new GetPlace(placeId));
            }
            // The keyboard is dismissed and focus cleared, which runs the focus listener's else
            // branch and restores the title, the my-location button and the filter bar.
            mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            mSearchText.clearFocus();
        });
        // A tap on the dark overlay first only closes the keyboard if the search box has focus. A
        // second tap acts as back, and backPressed closes an open filter list before it changes
        // any step.
        mRootView.findViewById(R.id.filter_overlay_bg).setOnClickListener(v -> {
            if (mSearchText.hasFocus()) {
                mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                mSearchText.clearFocus();
            } else {
                backPressed();
            }
        });
        // Focus decides between search mode and summary mode. Search mode shows the overlay and
        // the clear button and forces the keyboard open. Summary mode restores the title and the
        // my-location button and hides the clear button.
        mSearchText.setOnFocusChangeListener((view, hasFocus) -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (hasFocus) {
                mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);

                mSearchedTitle.setVisibility(View.GONE);

                mMyLocation.setVisibility(View.GONE);
                mClearText.setVisibility(View.VISIBLE);
                mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                // Gaining focus also resets any open filter: its adapter is cleared and its tab
                // loses its underline and tint. Filter tabs are assumed to hold the icon ImageView
                // at child 0 and the underline at child 1.
                if (mAutocompleteFilters != null) {
                    if (mFilterList.getEmptyView() != null) {
                        mFilterList.getEmptyView().setVisibility(View.GONE);
                    }
                    if (mFilterAdapter != null) {
                        mFilterAdapter.clear();
                    }
                    if (mSelectedFilter != null) {
                        mSelectedFilter.getChildAt(1).setVisibility(View.GONE);
                        ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
                    }
                    mFilterName.setText("");
                    mSelectedFilter = null;
                    mAutocompleteFilters.setVisibility(View.GONE);
                }
                // Opens the autocomplete dropdown immediately on focus, before the user has typed
                // anything.
                mSearchText.showDropDown();
            } else {
                mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);


                mSearchedTitle.setVisibility(View.VISIBLE);
                mMyLocation.setVisibility(View.VISIBLE);
                if (mFilterList != null && mFilterList.getEmptyView() != null) {
                    mFilterList.getEmptyView().setVisibility(View.GONE);
                }
                mClearText.setVisibility(View.INVISIBLE);
                if (mAutocompleteFilters != null) {
                    mAutocompleteFilters.setVisibility(View.VISIBLE);
                }
            }
        });
        // The keyboard's Done action posts the trimmed free text as a MapCameraEvent, closes the
        // keyboard and clears focus. Returning false lets the editor continue its default
        // handling.
        mSearchText.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                EventBus.getDefault().post(new MapCameraEvent(mSearchText.getText().toString().trim()));
                mSearchText.clearFocus();
                mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
            }
            return false;
        });

        // Restores row visibility for a step brought back from saved state. VEHICLE shows all
        // three summary rows with a back-arrow toolbar, and TIMESELECTION shows the pickup row
        // with the search box hidden.
        if (mCurrentStep == Step.VEHICLE) {
            mTime.setVisibility(View.VISIBLE);
            mPickup.setVisibility(View.VISIBLE);
            mDestination.setVisibility(View.VISIBLE);
            mSearch.setVisibility(View.GONE);
            EventBus.getDefault().post(new ToolbarEvent(R.drawable.back_arrow, ToolbarMode.BACK));
        } else if (mCurrentStep == Step.TIMESELECTION) {
            mPickup.setVisibility(View.VISIBLE);
            mSearch.setVisibility(View.INVISIBLE);
            EventBus.getDefault().post(new SetMarkerImgEvent(true));
        }
    }


    /**
     * Toggles filter tab 1. With no tab open, it creates the adapter in Nearby mode if needed,
     * starts location updates and highlights the tab. With another tab open, it switches the
     * adapter to Nearby and moves the highlight. With this tab already open, it closes the list
     * and removes the overlay.
     */
    private void onNearbyFilterClick(View view) {
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
        // The empty view is reattached on every tap because the recent filter may have detached it
        // after its delay.
        mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION
            );
        }
        if (mSelectedFilter == null) {
            // Passes this fragment as the listener, so each fix from the default LocationRequest
            // goes through onLocationChanged into mFilterAdapter.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, new LocationRequest(), this, null);
            if (mFilterAdapter == null) {
                // The adapter is created once with mPoiList and the current map centre. Later tab
                // taps reuse it and only change its filter mode.
                mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Nearby, mLoc);
            }
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            view.findViewById(R.id.underline_1).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_1)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_1"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;

        } else if (mSelectedFilter != view) {
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, new LocationRequest(), this, null);
            mFilterAdapter.setFilter(FilterResultAdapter.Filter.Nearby);
            // The previously open tab is un-highlighted by position: child 1 (the underline) is
            // hidden and the colour filter is removed from child 0 (the icon).
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);

            view.findViewById(R.id.underline_1).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_1)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_1"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;

        } else if (mSelectedFilter == view) {
            // A tap on the tab that is already open detaches the adapter so the list is empty, and
            // returns the screen to its plain state.
            mSelectedFilter = null;
            mFilterList.setVisibility(View.GONE);
            mFilterList.setAdapter(null);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
            mFilterName.setVisibility(View.GONE);
            view.findViewById(R.id.underline_1).setVisibility(View.INVISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_1)).setColorFilter(null);

        }
    }

    /**
     * Same three-way toggle as the nearby tab, for tab 2 in Recent mode. It also hands
     * mRecentItems to the adapter whenever that list exists.
     */
    private void onRecentFilterClick(View view) {
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
        mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));

        if (mSelectedFilter == null) {
            if (mFilterAdapter == null) {
                mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Recent, mLoc);
            } else {
                mFilterAdapter.setFilter(FilterResultAdapter.Filter.Recent);
            }
            if (mRecentItems != null) {
                // The recent items are pushed in each time the tab opens, so items added since the
                // last opening appear.
                mFilterAdapter.setmRecent(mRecentItems);
            }
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            view.findViewById(R.id.underline_2).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_2)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_2"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter != view) {
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            if (mRecentItems != null) {
                mFilterAdapter.setmRecent(mRecentItems);
            }
            mFilterAdapter.setFilter(FilterResultAdapter.Filter.Recent);
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);

            view.findViewById(R.id.underline_2).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_2)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_2"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter == view) {
            mSelectedFilter = null;
            mFilterList.setVisibility(View.GONE);
            mFilterList.setAdapter(null);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
            mFilterName.setVisibility(View.GONE);
            view.findViewById(R.id.underline_2).setVisibility(View.INVISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_2)).setColorFilter(null);

        }
        // Runs 1500 ms after every tap, whichever branch ran. If the adapter still has no rows,
        // the empty view is detached from the list and the list stops toggling it.
        BackgroundExecutor.executeOnMainThread(() -> {
            if (mFilterAdapter.getCount() <= 0) {
                mFilterList.setEmptyView(null);
            }
        }, 1500);
    }

    /**
     * Same three-way toggle for tab 3 in the adapter's Filter3 mode. The first opening also calls
     * notifyDataSetChanged right after attaching the adapter.
     */
    private void onFilter3Click(View view) {
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
        mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
        if (mSelectedFilter == null) {
            if (mFilterAdapter == null) {
                mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Filter3, mLoc);
            } else {
                mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter3);
            }
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
                mFilterAdapter.notifyDataSetChanged();
            }
            mFilterList.setVisibility(View.VISIBLE);
            view.findViewById(R.id.underline_3).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_3)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_3"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter != view) {
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter3);
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);

            view.findViewById(R.id.underline_3).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_3)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_3"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter == view) {
            mSelectedFilter = null;
            mFilterList.setVisibility(View.GONE);
            mFilterList.setAdapter(null);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
            mFilterName.setVisibility(View.GONE);
            view.findViewById(R.id.underline_3).setVisibility(View.INVISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_3)).setColorFilter(null);

        }
    }

    /**
     * Same three-way toggle for tab 4 in Filter4 mode. Before each opening it passes the map's
     * visible bounds to the adapter.
     */
    private void onFilter4Click(View view) {
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.VISIBLE);
        mFilterList.setEmptyView(mRootView.findViewById(R.id.emptyview));
        if (mSelectedFilter == null) {
            if (mFilterAdapter == null) {
                mFilterAdapter = new FilterResultAdapter(getActivity(), mPoiList, FilterResultAdapter.Filter.Filter4, mLoc);
            } else {
                mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter4);
            }
            // Finds the map through the parent fragment's child manager under the tag "map". This
            // needs both a parent fragment and a MapFragment registered under that tag.
            MapFragment mapFragment = (MapFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("map");
            LatLngBounds bounds = mapFragment.getBounds();
            mFilterAdapter.setBounds(bounds);
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            view.findViewById(R.id.underline_4).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_4)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);

            mFilterName.setText(getString("filter_name_4"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter != view) {
            if (mFilterList.getAdapter() == null) {
                mFilterList.setAdapter(mFilterAdapter);
            }
            mFilterList.setVisibility(View.VISIBLE);
            MapFragment mapFragment = (MapFragment) getParentFragment().getChildFragmentManager().findFragmentByTag("map");
            LatLngBounds bounds = mapFragment.getBounds();
            mFilterAdapter.setBounds(bounds);
            mFilterAdapter.setFilter(FilterResultAdapter.Filter.Filter4);
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);

            view.findViewById(R.id.underline_4).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_4)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_primary_color), PorterDuff.Mode.SRC_ATOP);
            mFilterName.setText(getString("filter_name_4"));
            mFilterName.setVisibility(View.VISIBLE);
            mSelectedFilter = (ViewGroup) view;
        } else if (mSelectedFilter == view) {
            mSelectedFilter = null;
            mFilterList.setVisibility(View.GONE);
            mFilterList.setAdapter(null);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
            mFilterName.setVisibility(View.GONE);
            view.findViewById(R.id.underline_4).setVisibility(View.INVISIBLE);
            ((ImageView) view.findViewById(R.id.filter_img_4)).setColorFilter(null);
        }
    }

    /**
     * Handles a tap on a filter result. A POI fills the Address for the current step and also
     * requests an ETA for its point. A FilterPlace starts GetPlace on a background thread with its
     * id, name and types. An Address fills the current step's Address directly. Each kind also
     * writes a label into the search box, and afterwards the filter UI closes whatever was tapped.
     */
    private void onFilterResultItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (mFilterAdapter.getItem(i) instanceof POI) {
            POI poi = ((POI) mFilterAdapter.getItem(i));
            LatLng latLng = new LatLng(poi.getGps().getLatitude(), poi.getGps().getLongitude());
            // Only POI results request an ETA here. getEta shows the arrival panel only while the
            // step is PICKUPLOCATION or EDITPICKUP.
            getEta(latLng);
            EventBus.getDefault().post(new MapCameraEvent(latLng));
            if (mCurrentStep.equals(Step.PICKUPLOCATION) ||
                    mCurrentStep.equals(Step.EDITPICKUP)) {
                mPickupAddress = poi.getAddress();
                mPickupAddress.setPoiCode(poi.getCode());
                mPickupAddress.setLatitude("" + poi.getGps().getLatitude());
                mPickupAddress.setLongitude("" + poi.getGps().getLongitude());
            } else if (mCurrentStep.equals(Step.DESTINATION) ||
                    mCurrentStep.equals(Step.EDITDESTINATION)) {
                mDestinationAddress = poi.getAddress();
                mDestinationAddress.setPoiCode(poi.getCode());
                mDestinationAddress.setLatitude("" + poi.getGps().getLatitude());
                mDestinationAddress.setLongitude("" + poi.getGps().getLongitude());
            }
            mSearchText.setText(poi.getName());
        } else if (mFilterAdapter.getItem(i) instanceof FilterPlace) {
            FilterPlace place = ((FilterPlace) mFilterAdapter.getItem(i));
            BackgroundExecutor.executeOnBackground(new GetPlace(place.getPlaceId(), place.getName(), place.getTypes()));
            mSearchText.setText(place.getName());
        } else if (mFilterAdapter.getItem(i) instanceof Address) {
            Address address = ((Address) mFilterAdapter.getItem(i));
            LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
            EventBus.getDefault().post(new MapCameraEvent(latLng));

            // An Address that carries a POI code is labelled with the first POI in mPoiList with
            // the same code. If none matches, the search text stays as it was; an Address without
            // a code shows its address line.
            if (address.getPoiCode() != null && !address.getPoiCode().isEmpty()) {
                for (POI poi : mPoiList) {
                    if (poi.getCode().equals(address.getPoiCode())) {
                        mSearchText.setText(poi.getName());
                        break;
                    }
                }
            } else {
                mSearchText.setText(address.getAddressLine());
            }
            if (mCurrentStep == Step.PICKUPLOCATION
                    || mCurrentStep == Step.EDITPICKUP) {
                mPickupAddress = address;
            } else if (mCurrentStep == Step.DESTINATION
                    || mCurrentStep == Step.EDITDESTINATION) {
                mDestinationAddress = address;
            }
        }
        // Clearing the adapter and resetting mSelectedFilter means the next tab tap takes the "no
        // filter open" branch again.
        mFilterAdapter.clear();
        mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
        mFilterName.setVisibility(View.GONE);
        mFilterList.setVisibility(View.GONE);
        if (mFilterList.getEmptyView() != null) {
            mFilterList.getEmptyView().setVisibility(View.GONE);
        }
        if (mSelectedFilter != null) {
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);

        }
        mSelectedFilter = null;
    }

    /**
     * Reverse of editAnimation: it moves the search box with the row and fades the search box out.
     * When the fade ends, the search box is hidden, put back at mSearchY and made opaque again, so
     * a later setVisibility(VISIBLE) shows it fully.
     */
    private void nextStepAnimation(Object view, float from, float to, Animator.AnimatorListener listener) {
        ObjectAnimator search = ObjectAnimator.ofFloat(mSearch, "Y", from, to);
        search.setDuration(getResources().getInteger(R.integer.animation_normal)).start();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mSearch, "alpha", 1, 0);
        alpha.setDuration(getResources().getInteger(R.integer.animation_normal)).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mSearch.setVisibility(View.INVISIBLE);
                mSearch.setY(mSearchY);
                mSearch.setAlpha(1);
            }
        });
        alpha.start();
        // The caller's listener is attached to the row's animator, so step changes made in it
        // happen only after the row has arrived.
        ObjectAnimator start = ObjectAnimator.ofFloat(view, "Y", from, to);
        start.setDuration(getResources().getInteger(R.integer.animation_normal)).addListener(listener);
        start.start();
    }

    /**
     * Puts the object at the front of mRecentItems and runs the trimming loop once the list
     * exceeds 20 entries. It then stores the whole list as JSON under R.string.recent. If
     * serialisation fails, the stack trace is printed and the stored preference is not written.
     */
    private void recentAdd(Object object) {
        mRecentItems.add(0, object);
        if (mRecentItems.size() > 20) {
            for (int i = 19; i < mRecentItems.size(); i++) {
                mRecentItems.remove(i);
            }
        }
        try {
            Application.setPrefString(R.string.recent, JsonUtil.toJson(mRecentItems).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Looks for an entry at the same coordinates as the given POI or Address. POIs match on exact
     * double equality of their GPS values. Addresses compare their latitude and longitude with
     * equals, after filling missing values from creationParameters. A matching Address is moved to
     * the front, and the method returns at once after changing the list, so the loop does not step
     * past the change.
     */
    private boolean recentContains(Object object) {
        for (Object recentItem : mRecentItems) {
            if (recentItem instanceof POI && object instanceof POI) {
                POI poi = (POI) recentItem;
                if (poi.getGps().getLatitude() == ((POI) object).getGps().getLatitude() && poi.getGps().getLongitude() == ((POI) object).getGps().getLongitude()) {
                    return true;
                }
            } else if (recentItem instanceof Address && object instanceof Address) {
                Address a = ((Address) recentItem);
                // Entries read back from JSON may carry their coordinates only in
                // creationParameters. Copying them onto the Address lets the equals comparison
                // below read latitude and longitude from the Address itself.
                if (a.getLatitude() == null && a.getCreationParameters().get("latitude") != null) {
                    a.setLatitude("" + a.getCreationParameters().get("latitude"));
                }
                if (a.getLongitude() == null && a.getCreationParameters().get("longitude") != null) {
                    a.setLongitude("" + a.getCreationParameters().get("longitude"));
                }
                if (a.getLatitude().equals(((Address) object).getLatitude()) &&
                        a.getLongitude().equals(((Address) object).getLongitude())) {
                    mRecentItems.remove(recentItem);
                    mRecentItems.add(0, object);
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Builds the time dialog, wires its listeners, and shows it only after the server has supplied
     * a minimal request date. The dismiss result decides what comes next: mfinishOrder false means
     * a time was picked and the destination step follows; true means the order is finished without
     * a destination; null means nothing happens.
     */
    private void showDialog() {
        mDialog = new PickTimeDialog(getActivity(), R.style.PickTimeDialogStyle);
        // Cancelling while editing the time acts as back, which restores mPreviousStep through
        // backPressed's EDITTIME case.
        mDialog.setOnCancelListener(dialog -> {
            if (mCurrentStep.equals(Step.EDITTIME)) {
                backPressed();
            }
        });
        mDialog.setOnShowListener(dialog -> {
        });
        mDialog.setOnDismissListener(dialogInterface -> {
            PickTimeDialog dialog = (PickTimeDialog) dialogInterface;
            // A picked time is shown in the time row and kept in mRequestedDate. nextStep then
            // handles it: in TIMESELECTION it moves to the destination step, and in EDITTIME it
            // saves and returns to the previous step.
            if (dialog.mfinishOrder != null && !dialog.mfinishOrder) {
                mTimeText.setText(dialog.selectedDate);
                mRequestedDate = dialog.requestedDate;
                nextStep();
            } else if (dialog.mfinishOrder != null && dialog.mfinishOrder) {
                // When the order is finished from a time edit, the step becomes TIMESELECTION.
                // After a successful save, nextStep then runs that case, whose check of
                // mfinishOrder decides between advancing and reopening the dialog.
                if (mCurrentStep == Step.EDITTIME) {
                    mPreviousStep = Step.TIMESELECTION;
                    mCurrentStep = mPreviousStep;
                }
                if (mRide != null) {
                    mRequestedDate = dialog.requestedDate;
                    mRide.setRequestedDate(mRequestedDate);
                    // Finishing from the dialog clears any destination on both the fragment and
                    // the ride, so the save sends no destination.
                    if (mRide.getDestination() != null) {
                        mDestinationAddress = null;
                        mRide.setDestination(mDestinationAddress);
                    }
                    showLoader("loading");
                    mRide.save(new VoidCallback() {
                        @Override
                        public void onError(Throwable t) {
                            hideLoader("loading");
                            if (t instanceof APIError) {
                                APIError err = (APIError) t;

                                // A 409 answer carries the next possible time. It is parsed with
                                // sReadFormat and shown with sDateFormat in a dialog that cannot
                                // be cancelled. Pressing OK makes that time the dialog's new
                                // minimum and calls backPressed.
                                if (err.getStatusCode().intValue() == 409) {
                                    DateTime dateTime = DateTime.parse(err.getNextPossibility(), sReadFormat);
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(getString("error_next_possibility")
                                                    + " " +
                                                    dateTime.toString(sDateFormat))
                                            .setPositiveButton(getString("ok"), (alertDialog, which) -> {
                                                mMinimalDate = dateTime;
                                                backPressed();
                                                alertDialog.dismiss();
                                            })
                                            .setCancelable(false)
                                            .show();
                                } else {
                                    showError(t);
                                }
                            } else {
                                showError(t);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            hideLoader("loading");
                            nextStep();
                        }
                    });
                }
            }
        });
        // The minimum defaults to now and is kept whenever the server answers with a null date.
        if (mMinimalDate == null) {
            mMinimalDate = DateTime.now();
        }
        showLoader("loading");
        Backend.getDefault().getOrderManager().getCurrentOrder().getMinimalRequestDate(new ObjectCallback<DateTime>() {
            @Override
            public void onError(Throwable t) {
                hideLoader("loading");
                if (t instanceof APIError) {
                    // This message text is the only signal told apart here. It leads to a new ride
                    // and a second minimal-date request. Any other error, including a non-API one,
                    // is only shown.
                    if ("must specify an id or data".equalsIgnoreCase(t.getMessage())) {
                        Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>() {
                            @Override
                            public void onError(Throwable t) {
                                showError(t);
                            }

                            @Override
                            public void onSuccess(Ride object) {
                                showLoader("loading");
                                Backend.getDefault().getOrderManager().getCurrentOrder().getMinimalRequestDate(new ObjectCallback<DateTime>() {
                                    @Override
                                    public void onError(Throwable t) {
                                        hideLoader("loading");
                                        showError(t);
                                    }

                                    @Override
                                    public void onSuccess(DateTime object) {
                                        hideLoader("loading");
                                        if (object != null) {
                                            mMinimalDate = object;
                                        }
                                        mDialog.setmMinimalDate(mMinimalDate);
                                        mDialog.show();
                                    }
                                });
                            }
                        }, false);
                    } else {
                        showError(t);
                    }
                } else {
                    showError(t);
                }
            }

            @Override
            public void onSuccess(DateTime object) {
                hideLoader("loading");
                if (object != null) {
                    mMinimalDate = object;
                }
                mDialog.setmMinimalDate(mMinimalDate);
                mDialog.show();
            }
        });
    }

    /**
     * Closes an open filter list if there is one; otherwise steps back according to mCurrentStep.
     * Most cases reverse a nextStep transition. The EDIT cases slide the row down and restore the
     * saved step and values. TIMESELECTION and DESTINATION can return to pickup. VEHICLE returns
     * the destination row to the search position. At PICKUPLOCATION it asks the host to close.
     */
    public void backPressed() {
        // An open filter list takes priority: back only closes it and leaves the step unchanged.
        if (mSelectedFilter != null) {
            mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
            mFilterList.setVisibility(View.GONE);
            mFilterList.getEmptyView().setVisibility(View.GONE);
            mSelectedFilter = null;
            mFilterName.setVisibility(View.GONE);
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
        } else {
            switch (mCurrentStep) {
                case PICKUPLOCATION:
                    // At the first step, back restores the toolbar and posts CloseAppEvent, so it
                    // leaves the ordering flow.
                    EventBus.getDefault().post(new ToolbarEvent(true));
                    EventBus.getDefault().post(new CloseAppEvent());
                    break;
                case EDITPICKUP:
                    mPickup.setVisibility(View.VISIBLE);
                    mEditDestination.setVisibility(View.VISIBLE);
                    mEditTime.setVisibility(View.VISIBLE);
                    mArrivalContainer.setVisibility(View.GONE);
                    mPreBook.setGravity(Gravity.CENTER);
                    // Slides the pickup row from the search box's Y back down to its own Y. The
                    // saved step and values are restored in the end callback, so the step stays
                    // EDITPICKUP while the row is moving.
                    nextStepAnimation(mPickup, mSearchY, mPickupY, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mCurrentStep = mPreviousStep;
                            mPickupPlace = mPreviousPlace;
                            mPickupAddress = mPreviousAddress;
                            // The previous step decides which UI comes back. TIMESELECTION
                            // restores the time label, DESTINATION reopens the destination search,
                            // and VEHICLE restores the order summary labels.
                            if (mPreviousStep.equals(Step.TIMESELECTION)) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(true));
                                mPreBook.setText(getString("button_confirm_time"));
                            } else if (mPreviousStep.equals(Step.DESTINATION)) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                                mTimeDivider.setVisibility(View.VISIBLE);
                                // Change toolbar title
                                mMenuToolbar.setTitle(getString("title_destination"));
                                // Change prebook button text
                                mPreBook.setText(getString("button_confirm_destination"));
                                mSearchedTitle.setText(getString("destination"));
                                mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                                mSearchText.setText("");
                                mSearch.setVisibility(View.VISIBLE);
                            } else if (mPreviousStep.equals(Step.VEHICLE)) {
                                mDestinationDivider.setVisibility(View.VISIBLE);
                                mMenuToolbar.setTitle(getString("title_order_summary"));
                                mPreBook.setText(getString("button_select_vehicle"));
                            }
                            // The pickup marker is redrawn from the restored Address if there is
                            // one, otherwise from the restored Place.
                            if (mPickupAddress != null) {
                                LatLng latLng = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
                                EventBus.getDefault().post(new AddMarkerEvent(latLng, true));
                            } else if (mPickupPlace != null) {
                                EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
                            }
                        }
                    });
                    break;
                case EDITDESTINATION:
                    mDestination.setVisibility(View.VISIBLE);
                    mEditTime.setVisibility(View.VISIBLE);
                    mEditPickup.setVisibility(View.VISIBLE);
                    // Mirror of the pickup case for the destination row. Only a previous VEHICLE
                    // step needs its labels restored, because the destination edit button is only
                    // reachable once the destination row is shown.
                    nextStepAnimation(mDestination, mSearchY, mDestinationY, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mCurrentStep = mPreviousStep;
                            mDestinationPlace = mPreviousPlace;
                            mDestinationAddress = mPreviousAddress;
                            if (mPreviousStep.equals(Step.VEHICLE)) {
                                mDestinationDivider.setVisibility(View.VISIBLE);
                                mMenuToolbar.setTitle(getString("title_order_summary"));
                                mPreBook.setText(getString("button_select_vehicle"));
                            }
                            if (mDestinationAddress != null) {
                                LatLng latLng = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
                                EventBus.getDefault().post(new AddMarkerEvent(latLng, false));
                            } else if (mDestinationPlace != null) {
                                EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
                            }
                        }
                    });
                    break;
                case EDITTIME:
                    // The step is restored before the dialog is dismissed. The dismiss listener
                    // therefore no longer sees EDITTIME and does not treat the dismissal as part
                    // of a time edit.
                    mCurrentStep = mPreviousStep;
                    mTime.setVisibility(View.VISIBLE);
                    if (mPreviousStep.equals(Step.DESTINATION)) {
                        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                        mTimeDivider.setVisibility(View.VISIBLE);
                        // Change toolbar title
                        mMenuToolbar.setTitle(getString("title_destination"));
                        // Change prebook buttton text
                        mPreBook.setText(getString("button_confirm_destination"));
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    } else if (mPreviousStep.equals(Step.VEHICLE)) {
                        mTimeDivider.setVisibility(View.VISIBLE);
                        mDestinationDivider.setVisibility(View.VISIBLE);
                        mPreBook.setText(getString("button_select_vehicle"));
                        mMenuToolbar.setTitle(getString("title_order_summary"));
                        mSearch.setVisibility(View.INVISIBLE);
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                    break;
                // If the dialog is not showing, the pickup row slides back up to the search box
                // and the screen returns to the pickup step. If it is showing, back is forwarded
                // to the dialog.
                case TIMESELECTION:
                    if (!mDialog.isShowing()) {
                        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
                        mPickup.setVisibility(View.VISIBLE);
                        mTimeDivider.setVisibility(View.GONE);
                        // The direction is reversed compared with confirming: from mPickupY up to
                        // mSearchY. The search text is then refilled from the pickup summary, so
                        // the previous pickup can be confirmed again.
                        nextStepAnimation(mPickup, mPickupY, mSearchY, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(false));
                                super.onAnimationEnd(animation);
                                // Change toolbar title
                                mMenuToolbar.setTitle(getString("title_pickup"));
                                // Change current step
                                mCurrentStep = Step.PICKUPLOCATION;
                                // Change prebook button text
                                mPreBook.setText(getString("prebook_button"));
                                mSearchedTitle.setText(getString("pickup_location"));
                                mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                mSearchText.setText(mPickupText.getText());
                                mSearch.setVisibility(View.VISIBLE);
                                mPickup.setVisibility(View.INVISIBLE);
                                // reset current toolbar
                                mMenuToolbar.setLogo(R.drawable.ic_action_menu);
                                mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
                                mMenuToolbar.setCallVisablility(true);
                                // RemoveMarkerEvent(true) clears the pickup marker, because the
                                // pickup is being chosen again.
                                EventBus.getDefault().post(new RemoveMarkerEvent(true));
                            }
                        });
                    } else {
                        mDialog.onBackPressed();
                    }
                    break;
                // Going back from destination clears the picked time. With prebooking, the step
                // becomes TIMESELECTION and the time dialog reopens. Without prebooking, the
                // pickup row slides back and the screen returns to the pickup step, with the
                // prebook container shown again.
                case DESTINATION:
                    mMenuToolbar.setTitle(getString("pickup_time"));
                    mTimeDivider.setVisibility(View.GONE);
                    mTime.setVisibility(View.GONE);
                    mTimeText.setText("");
                    mSearch.setVisibility(View.GONE);
                    EventBus.getDefault().post(new SetMarkerImgEvent(true));
                    if (mIsPrebooking) {
                        mCurrentStep = Step.TIMESELECTION;
                        showDialog();
                    } else {
                        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
                        mPickup.setVisibility(View.VISIBLE);
                        mTimeDivider.setVisibility(View.GONE);
                        nextStepAnimation(mPickup, mPickupY, mSearchY, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                EventBus.getDefault().post(new SetMarkerImgEvent(false));
                                super.onAnimationEnd(animation);
                                mPreBookContainer.setVisibility(View.VISIBLE);
                                // Change toolbar title
                                mMenuToolbar.setTitle(getString("title_pickup"));
                                // Change current step
                                mCurrentStep = Step.PICKUPLOCATION;
                                // Change prebook button text
                                mPreBook.setText(getString("prebook_button"));
                                mSearchedTitle.setText(getString("pickup_location"));
                                mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                mSearchText.setText(mPickupText.getText());
                                mSearch.setVisibility(View.VISIBLE);
                                mPickup.setVisibility(View.INVISIBLE);
                                // reset current toolbar
                                mMenuToolbar.setLogo(R.drawable.ic_action_menu);
                                mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
                                mMenuToolbar.setCallVisablility(true);
                                EventBus.getDefault().post(new RemoveMarkerEvent(true));
                            }
                        });
                    }
                    break;
                // The destination row slides back up to the search box, which is refilled with the
                // chosen destination text. Only when prebooking is the step reset to DESTINATION;
                // otherwise mCurrentStep is left as it was. RemoveMarkerEvent(false) clears the
                // destination marker.
                case VEHICLE:
                    mDestinationDivider.setVisibility(View.GONE);
                    EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                    nextStepAnimation(mDestination, mDestinationY, mSearchY, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mMenuToolbar.setTitle(getString("title_destination"));
                            mDestination.setVisibility(View.GONE);
                            if (mIsPrebooking) {
                                mCurrentStep = Step.DESTINATION;
                                mPreBook.setText(getString("button_confirm_destination"));
                            }
                            mSearchedTitle.setText(getString("destination"));
                            mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                            mSearchText.setText(mDestinationText.getText());
                            mSearch.setVisibility(View.VISIBLE);
                            EventBus.getDefault().post(new RemoveMarkerEvent(false));
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Asks the ETA repository for the given point. A NO_CARS_ONLINE error is silent, other API
     * errors are shown, and errors that are not API errors are ignored. A usable duration while
     * the step is PICKUPLOCATION or EDITPICKUP reveals the arrival panel.
     */
    public void getEta(LatLng latLng) {
        Backend.getDefault().getEtaManager().getmETARepository().getEta(latLng, null,
                new ObjectCallback<Eta>() {
                    @Override
                    public void onError(Throwable t) {
                        if (t instanceof APIError) {
                            APIError error = (APIError) t;
                            if (!"NO_CARS_ONLINE".equals(error.getCode())) {
                                showError(t);
                            }
                        }
                    }

                    @Override
                    public void onSuccess(Eta object) {
                        if (mCurrentStep.equals(Step.EDITPICKUP)
                                || mCurrentStep.equals(Step.PICKUPLOCATION)) {
                            // Each link of the chain is checked for null, so a reply without a
                            // duration value changes nothing.
                            if (object != null && object.getDuration() != null
                                    && object.getDuration().getValue() != null) {
                                long time = object.getDuration().getValue();
                                long minutes = (long) Math.ceil(time / 60);
                                if (mArrivalContainer.getVisibility() != View.VISIBLE
                                        && (mCurrentStep.equals(Step.PICKUPLOCATION)
                                        || mCurrentStep.equals(Step.EDITPICKUP))) {
                                    mArrivalContainer.setVisibility(View.VISIBLE);
                                    mPreBook.setGravity(Gravity.CENTER);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Moves the order forward from mCurrentStep. It first makes sure mRide exists and has a
     * repository; if mRide is null, it creates one and calls itself again from the callback. Each
     * case then checks its input, writes it into the ride, saves, and animates the UI into the
     * next step.
     */
    public void nextStep() {
        if (mRide != null && mRide.getRepository() == null) {
            // if ride is not null then we want to put the repository back
            mRide.setRepository(Backend.getDefault().getOrderManager().getRideRepository());
        } else if (mRide == null) {
            // if the ride is null let's try to create one
            Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>() {
                @Override
                public void onError(Throwable t) {
                    t.printStackTrace();
                    hideLoader("loading");
                    showError(t);
                }

                @Override
                public void onSuccess(Ride object) {
                    mRide = object;
                    hideLoader("loading");
                    nextStep();
                }
            }, true);
            return;
        }
        switch (mCurrentStep) {
            case PICKUPLOCATION:
                Address address = mPickupAddress;
                // Confirming needs either a picked Place or an Address; with neither, a toast
                // appears and nothing is saved.
                if (mPickupPlace == null && address == null) {
                    Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The summary row shows the search box's trimmed text, not a string built from the
                // Address, so whatever label is in the search box is what the row displays.
                mPickupText.setText(mSearchText.getText().toString().trim());

                //saves last y ordinate of every view so that it won't set to zero while perfoming animation
                if (mSearchY == 0) {
                    mSearchY = mSearch.getY();
                }
                if (mDestinationY == 0) {
                    mDestinationY = mDestination.getY();

                }
                if (mPickupY == 0) {
                    mPickupY = mPickup.getY();
                }

                // A picked Place is turned into a new Address from its coordinates, id and address
                // text before it becomes the departure. mPickupAddress itself stays null in that
                // case.
                if (mPickupAddress == null && mPickupPlace != null) {
                    double lat = mPickupPlace.getLatLng().latitude;
                    double lng = mPickupPlace.getLatLng().longitude;
                    String placeId = mPickupPlace.getId();
                    String addressLine = mPickupPlace.getAddress().toString();
                    address = new Address(lat, lng, placeId, addressLine);
                    mRide.setDeparture(address);
                } else if (mPickupAddress != null) {
                    mRide.setDeparture(mPickupAddress);
                }

                showLoader("loading");
                // The pickup save must succeed before the UI moves. On success the pickup row
                // slides down, the toolbar switches to back mode and the pickup marker is placed.
                // Then prebooking opens the time dialog, and an instant order goes straight to the
                // order summary.
                mRide.save(new VoidCallback() {
                    @Override
                    public void onError(Throwable t) {
                        Log.e(TAG, "onError: " + t);
                        hideLoader("loading");
                        if (t instanceof APIError) {
                            APIError err = (APIError) t;
                            // A 409 carries the next possible time. The requested date becomes
                            // that time in sReadFormat, and nextStep runs again to retry this same
                            // save. This repeats for as long as the server keeps answering 409.
                            if (err.getStatusCode() != null && err.getStatusCode().intValue() == 409) {
                                DateTime dateTime = DateTime.parse(err.getNextPossibility(), sReadFormat);
                                mRide.setRequestedDate(dateTime.toString(sReadFormat));
                                nextStep();
                            } else {
                                showError(t);
                            }
                        } else {
                            showError(t);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        // The save can finish after the fragment has left its activity, and every
                        // step below needs an activity.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        mMenuToolbar.setTitle(getString("pickup_time"));
                        mPickup.setVisibility(View.VISIBLE);
                        mPickup.invalidate();
                        // Slides from mSearchY to mPickupY, using the positions captured just
                        // above, so the row ends in its resting place.
                        nextStepAnimation(mPickup, mSearchY, mPickupY, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                EventBus.getDefault().post(new SetMarkerImgEvent(true));
                                // change layout of search area
                                mArrivalContainer.setVisibility(View.GONE);
                                mMenuToolbar.setLogo(R.drawable.back_arrow);
                                mMenuToolbar.setCallVisablility(false);
                                mMenuToolbar.setMode(ToolbarMode.BACK);
                                mSearchText.setText("");
                                if (mPickupAddress != null) {
                                    LatLng latLng = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
                                    EventBus.getDefault().post(new AddMarkerEvent(latLng, true));
                                } else if (mPickupPlace != null) {
                                    EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
                                }
                                if (mIsPrebooking) {
                                    mCurrentStep = Step.TIMESELECTION;
                                    showDialog();
                                } else {
                                    // The instant-order bundle carries the order and ride ids, the
                                    // maximum passenger count from resources, and both the ASAP
                                    // and instant flags set to true.
                                    Bundle b = new Bundle();
                                    b.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
                                    b.putString(getString(R.string.bundle_rideid), mRide.getId());
                                    b.putInt(getString(R.string.vehicle_max), getResources().getInteger(R.integer.max_people));
                                    b.putBoolean(getString(R.string.bundle_is_asap_booking), true);
                                    b.putBoolean(getString(R.string.isinstant_order), true);
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, b));
                                }
                            }
                        });
                    }
                });
                break;
            // Runs after the time dialog. If it returned a picked time (mfinishOrder false), the
            // screen switches to the destination step and the requested date is saved with
            // mUpdatingRide raised. Any other dialog result, or no dialog yet, reopens the dialog.
            case TIMESELECTION:

                if (mDialog != null) {
                    if (mDialog.mfinishOrder != null && !mDialog.mfinishOrder) {
                        mTime.setVisibility(View.VISIBLE);
                        mTimeDivider.setVisibility(View.VISIBLE);
                        // Change toolbar title
                        mMenuToolbar.setTitle(getString("title_destination"));
                        // Change current step
                        mCurrentStep = Step.DESTINATION;
                        // Change prebook button text
                        mPreBook.setText(getString("button_confirm_destination"));
                        mSearchedTitle.setText(getString("destination"));
                        mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                        // The search box is refilled with any destination already shown in the
                        // summary, so a second pass through this step keeps the earlier choice
                        // visible.
                        mSearchText.setText(mDestinationText.getText().toString().trim());
                        mSearch.setVisibility(View.VISIBLE);
                        EventBus.getDefault().post(new SetMarkerImgEvent(false));
                        EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                        showLoader("loading");
                        if (mRide != null) {
                            mRide.setRequestedDate(mRequestedDate);

                            // Set before the save so that a VEHICLE confirm made while it is in
                            // flight waits instead of navigating.
                            mUpdatingRide = true;
                            mRide.save(new VoidCallback() {
                                @Override
                                public void onError(Throwable t) {
                                    Log.e(TAG, "onError: " + t);
                                    hideLoader("loading");
                                    if (t instanceof APIError) {
                                        APIError err = (APIError) t;

                                        // On 409, OK calls backPressed while the step is already
                                        // DESTINATION. With prebooking, that reopens the time
                                        // dialog starting at the server's next possible time.
                                        if (err.getStatusCode().intValue() == 409) {
                                            mUpdatingRide = false;
                                            DateTime dateTime = DateTime.parse(err.getNextPossibility(), sReadFormat);
                                            new AlertDialog.Builder(getActivity())
                                                    .setMessage(getString("error_next_possibility")
                                                            + " " +
                                                            dateTime.toString(sDateFormat))
                                                    .setPositiveButton(getString("ok"), (dialog, which) -> {
                                                        mMinimalDate = dateTime;
                                                        backPressed();
                                                        dialog.dismiss();
                                                    })
                                                    .setCancelable(false)
                                                    .show();
                                        } else {
                                            showError(t);
                                            mUpdatingRide = false;
                                        }
                                    } else {
                                        showError(t);
                                        mUpdatingRide = false;
                                    }
                                }

                                @Override
                                public void onSuccess() {
                                    // On success this ride's id is recorded as the order manager's
                                    // current ride before the loader is hidden.
                                    Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                                    hideLoader("loading");
                                    mUpdatingRide = false;
                                }
                            });
                        }
                    } else {
                        showDialog();
                    }
                } else {
                    showDialog();
                }
                break;
            // Confirms the destination. It requires a Place or an Address, copies the search text
            // into the destination row, sets the ride's destination and starts the save. The slide
            // into VEHICLE starts at once, without waiting for the save result.
            case DESTINATION:
                Address addressDestination = mDestinationAddress;
                if (mDestinationPlace == null && addressDestination == null) {
                    Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                    return;
                }
                mDestinationText.setText(mSearchText.getText().toString().trim());
                mDestination.setVisibility(View.VISIBLE);
                if (mRide != null) {
                    // Same rule as pickup: an Address is used as it is, and a Place is converted
                    // into a new Address.
                    if (mDestinationAddress == null && mDestinationPlace != null) {
                        mRide.setDestination(new Address(
                                mDestinationPlace.getLatLng().latitude,
                                mDestinationPlace.getLatLng().longitude,
                                mDestinationPlace.getId(),
                                mDestinationPlace.getAddress().toString()));
                    } else if (mDestinationAddress != null) {
                        mRide.setDestination(mDestinationAddress);
                    }
                    showLoader("loading");
                    // Raised because the step becomes VEHICLE before this save answers; VEHICLE
                    // checks it before moving on.
                    mUpdatingRide = true;
                    mRide.save(new VoidCallback() {
                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "onError: " + t);
                            // The loader is hidden only if it is still up, because another path
                            // may already have hidden it.
                            if (isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }
                            showError(t);
                            mUpdatingRide = false;
                        }

                        @Override
                        public void onSuccess() {
                            mUpdatingRide = false;
                            Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                            if (isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }
                        }
                    });
                } else {
                    if (addressDestination != null && Utils.isNull(addressDestination.getHouseNumber())) {
                        showMessage(getString("house_number_required"));
                    } else {
                        throw new NullPointerException("je ride is leeg");
                    }
                }
                // Started unconditionally right after the save request. A failed save therefore
                // shows an error while the screen has already reached VEHICLE.
                nextStepAnimation(mDestination, mSearchY, mDestinationY, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mDestinationDivider.setVisibility(View.VISIBLE);
                        mCurrentStep = Step.VEHICLE;

                        // The confirm label depends on the booking kind: the prebook button asks
                        // for a vehicle, and the ASAP button reads as completing the order.
                        if (mIsPrebooking) {
                            mPreBook.setText(getString("button_select_vehicle"));
                        } else {
                            mAsapButton.setText(getString("button_complete_order"));
                        }
                        mMenuToolbar.setTitle(getString("title_order_summary"));
                        mSearchText.setText("");
                        if (mDestinationAddress != null) {
                            LatLng latLng = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
                            EventBus.getDefault().post(new AddMarkerEvent(latLng, false));
                        } else if (mDestinationPlace != null) {
                            EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
                        }
                    }
                });


                break;
            // The final confirm. It does nothing but show a loader while a ride save is still
            // running. Instant orders go straight to the order summary. Prebooked orders first
            // fetch vehicle types: two or more open the vehicle picker, and exactly one is checked
            // for availability.
            case VEHICLE:
                if (!mUpdatingRide) {
                    Bundle b = new Bundle();
                    b.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
                    b.putString(getString(R.string.bundle_rideid), mRide.getId());
                    showLoader("loading");
                    if (!mIsPrebooking) {
                        b.putInt(getString(R.string.vehicle_max), getResources().getInteger(R.integer.max_people));
                        b.putBoolean(getString(R.string.isinstant_order), true);
                        b.putBoolean(getString(R.string.bundle_is_asap_booking), true);
                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, b));
                    } else {
                        // The answer decides the target screen. For example, three types go to the
                        // vehicle picker with the list. One "available" type goes to the summary
                        // with its price, passenger limit, fixed-price flag, icon and tag. No
                        // types show the no-vehicles alert.
                        mRide.getVehicleTypes(new ListCallback<VehicleType>() {
                            @Override
                            public void onError(Throwable t) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    hideLoader("loading");
                                    // Both branches show the same no-vehicles alert; the exception
                                    // type only changes which branch runs.
                                    if (t instanceof NullPointerException) {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(getString("no_vehicles"))
                                                .show();
                                    } else {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(getString("no_vehicles"))
                                                .show();
                                    }
                                }
                                t.printStackTrace();
                            }

                            @Override
                            public void onSuccess(List<VehicleType> object) {
                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }
                                if (!mIsPrebooking) {
                                    b.putBoolean(getString(R.string.bundle_is_asap_booking), true);
                                }
                                if (object.size() > 1) {
                                    // The cast requires the repository to return an ArrayList
                                    // whose elements are Parcelable, so the list can travel in the
                                    // bundle.
                                    b.putParcelableArrayList("vehicles", (ArrayList<? extends Parcelable>) object);
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_vehicle_fragment, R.id.container, animlist, true, b));
                                } else if (!object.isEmpty()) {
                                    VehicleType vehicleType = object.get(0);

                                    // Availability is compared without regard to case. A value
                                    // other than the three handled strings closes the loader and
                                    // shows nothing.
                                    if ("available".equalsIgnoreCase(vehicleType.getAvailability())) {

                                        b.putLong(getString(R.string.bundle_price), object.get(0).getAmount());
                                        b.putInt(getString(R.string.vehicle_max), Integer.valueOf(object.get(0).getMaxPeople()));
                                        b.putBoolean(getString(R.string.bundle_fixed_price), object.get(0).isFixedAmount());
                                        b.putString(getString(R.string.vehicle_type_id), object.get(0).getIcon());
                                        b.putString(getString(R.string.bundle_vehicle_type), object.get(0).getTag());
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true, b));
                                    } else if ("UNAVAILABLE".equalsIgnoreCase(vehicleType.getAvailability())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(getString("unavailable_vehicle_message"))
                                                .setPositiveButton(getString("ok"), null)
                                                .show();

                                    } else if ("UNAVAILABLE_AREA".equalsIgnoreCase(vehicleType.getAvailability())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(getString("unavailable_area_message"))
                                                .setPositiveButton(getString("ok"), null)
                                                .show();
                                    }

                                } else {
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(getString("no_vehicles"))
                                            .show();
                                }
                                hideLoader("loading");
                            }
                        });
                    }
                } else {
                    // A separate loader key with a message tells the user the ride is still
                    // updating. nextStep has to be triggered again once the save finishes.
                    showLoader("updateorder", getString("dialog_updating_ride"));
                }
                break;
            // Reached when a time edit returns a picked time. The previous step comes back at
            // once, its labels are restored and the new requested date is saved. mUpdatingRide
            // stays up until the save answers.
            case EDITTIME:
                mTime.setVisibility(View.VISIBLE);
                mCurrentStep = mPreviousStep;
                mTimeDivider.setVisibility(View.VISIBLE);
                // Returning to DESTINATION restores the destination marker image and confirm label
                // and clears the search text. Returning to VEHICLE restores the summary title and
                // keeps the search box gone.
                if (mPreviousStep.equals(Step.DESTINATION)) {
                    EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                    // Change prebook buttton text
                    mPreBook.setText(getString("button_confirm_destination"));
                    mSearchText.setText("");
                } else if (mPreviousStep.equals(Step.VEHICLE)) {
                    mDestinationDivider.setVisibility(View.VISIBLE);
                    mPreBook.setText(getString("button_select_vehicle"));
                    mMenuToolbar.setTitle(getString("title_order_summary"));
                    mSearch.setVisibility(View.GONE);
                }
                if (mRide != null) {
                    mRide.setRequestedDate(mRequestedDate);

                    mUpdatingRide = true;
                    showLoader("loading");
                    mRide.save(new VoidCallback() {
                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "onError: " + t);
                            hideLoader("loading");
                            if (t instanceof APIError) {
                                APIError err = (APIError) t;

                                // The 409 branch lowers mUpdatingRide before showing the dialog,
                                // so VEHICLE is not left blocked while the user reads it.
                                if (err.getStatusCode().intValue() == 409) {
                                    mUpdatingRide = false;
                                    DateTime dateTime = DateTime.parse(err.getNextPossibility(), sReadFormat);
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(getString("error_next_possibility")
                                                    + " " +
                                                    dateTime.toString(sDateFormat))
                                            .setPositiveButton(getString("ok"), (dialog, which) -> {
                                                // mCurrentStep was restored before the save: back
                                                // leaves the time edit and keeps that step.
                                                mMinimalDate = dateTime;
                                                mCurrentStep = Step.EDITTIME;
                                                backPressed();
                                                dialog.dismiss();
                                            })
                                            .setCancelable(false)
                                            .show();
                                } else {
                                    showError(t);
                                    mUpdatingRide = false;
                                }
                            } else {
                                showError(t);
                                mUpdatingRide = false;
                            }
                        }

                        @Override
                        public void onSuccess() {
                            Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                            mUpdatingRide = false;
                            if (isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }
                        }
                    });
                }
                break;
            // Confirms an edited pickup. It needs a Place or an Address, writes the departure into
            // the ride and saves it. The pickup row slides down right away, and the saved previous
            // step comes back when the slide ends.
            case EDITPICKUP:
                Address addressPickup = mPickupAddress;
                if (mPickupPlace == null && addressPickup == null) {
                    if (addressPickup != null && Utils.isNull(addressPickup.getHouseNumber())) {
                        showMessage(getString("house_number_required"));
                        return;
                    } else {
                        Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The summary row takes the search text, and the other two edit buttons are shown
                // again because the edit is over.
                mPickupText.setText(mSearchText.getText().toString().trim());
                mPickup.setVisibility(View.VISIBLE);
                mEditDestination.setVisibility(View.VISIBLE);
                mEditTime.setVisibility(View.VISIBLE);
                if (mRide != null) {
                    if (mPickupAddress == null && mPickupPlace != null) {
                        mRide.setDeparture(new Address(
                                mPickupPlace.getLatLng().latitude,
                                mPickupPlace.getLatLng().longitude,
                                mPickupPlace.getId(),
                                mPickupPlace.getAddress().toString()));
                    } else if (mPickupAddress != null) {
                        mRide.setDeparture(mPickupAddress);
                    }
                    mUpdatingRide = true;
                    showLoader("loading");
                    mRide.save(new VoidCallback() {
                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "onError: " + t);
                            hideLoader("loading");
                            showError(t);
                            mUpdatingRide = false;
                        }

                        @Override
                        public void onSuccess() {
                            Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                            mUpdatingRide = false;
                            if (isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }
                        }
                    });
                }
                // Unlike the other end callbacks, this one does not call the superclass method;
                // AnimatorListenerAdapter's end method does nothing, so no behaviour is lost.
                nextStepAnimation(mPickup, mSearchY, mPickupY, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCurrentStep = mPreviousStep;
                        mArrivalContainer.setVisibility(View.GONE);
                        mPreBook.setGravity(Gravity.CENTER);
                        if (mPickupAddress != null) {
                            LatLng latLng = new LatLng(mPickupAddress.getLatitude(), mPickupAddress.getLongitude());
                            EventBus.getDefault().post(new AddMarkerEvent(latLng, true));
                        } else if (mPickupPlace != null) {
                            EventBus.getDefault().post(new AddMarkerEvent(mPickupPlace.getLatLng(), true));
                        }
                        // The previous step chooses the restored UI, as in backPressed's
                        // EDITPICKUP case. For a previous DESTINATION, the marker image is first
                        // reset with false and then switched to the destination drawable.
                        if (mPreviousStep.equals(Step.TIMESELECTION)) {
                            EventBus.getDefault().post(new SetMarkerImgEvent(true));
                            mPreBook.setText(getString("button_confirm_time"));
                        } else if (mPreviousStep.equals(Step.DESTINATION)) {
                            EventBus.getDefault().post(new SetMarkerImgEvent(false));
                            EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                            mTimeDivider.setVisibility(View.VISIBLE);
                            // Change toolbar title
                            mMenuToolbar.setTitle(getString("title_destination"));
                            // Change prebook buttton text
                            mPreBook.setText(getString("button_confirm_destination"));
                            mSearchedTitle.setText(getString("destination"));
                            mSearchedTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                            mSearchText.setText("");
                            mSearch.setVisibility(View.VISIBLE);
                        } else if (mPreviousStep.equals(Step.VEHICLE)) {
                            mTimeDivider.setVisibility(View.VISIBLE);
                            mMenuToolbar.setTitle(getString("title_order_summary"));
                            mPreBook.setText(getString("button_select_vehicle"));
                        }
                    }
                });

                break;
            // Confirms an edited destination, in the same way as EDITPICKUP: it validates, saves
            // the new destination, then slides the destination row back and restores
            // mPreviousStep.
            case EDITDESTINATION:
                Address addDest = mDestinationAddress;
                if (mDestinationPlace == null && addDest == null) {
                    if (addDest != null && Utils.isNull(addDest.getHouseNumber())) {
                        showMessage(getString("house_number_required"));
                        return;
                    } else {
                        Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                mDestinationText.setText(mSearchText.getText().toString().trim());
                mDestination.setVisibility(View.VISIBLE);
                mEditPickup.setVisibility(View.VISIBLE);
                mEditTime.setVisibility(View.VISIBLE);
                if (mRide != null) {
                    if (mDestinationAddress == null && mDestinationPlace != null) {
                        mRide.setDestination(new Address(
                                mDestinationPlace.getLatLng().latitude,
                                mDestinationPlace.getLatLng().longitude,
                                mDestinationPlace.getId(),
                                mDestinationPlace.getAddress().toString()));
                    } else if (mDestinationAddress != null) {
                        mRide.setDestination(mDestinationAddress);
                    }
                    mUpdatingRide = true;
                    showLoader("loading");
                    mRide.save(new VoidCallback() {
                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "onError: " + t);
                            hideLoader("loading");
                            showError(t);
                            mUpdatingRide = false;
                        }

                        @Override
                        public void onSuccess() {
                            Backend.getDefault().getOrderManager().setCurrentRideId(mRide.getId());
                            mUpdatingRide = false;
                            if (isLoaderShowing("loading")) {
                                hideLoader("loading");
                            }
                        }
                    });
                }

                nextStepAnimation(mDestination, mSearchY, mDestinationY, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mCurrentStep = mPreviousStep;
                        if (mDestinationAddress != null) {
                            LatLng latLng = new LatLng(mDestinationAddress.getLatitude(), mDestinationAddress.getLongitude());
                            EventBus.getDefault().post(new AddMarkerEvent(latLng, false));
                        } else if (mDestinationPlace != null) {
                            EventBus.getDefault().post(new AddMarkerEvent(mDestinationPlace.getLatLng(), false));
                        }

                        if (mPreviousStep.equals(Step.VEHICLE)) {
                            mDestinationDivider.setVisibility(View.VISIBLE);
                            mMenuToolbar.setTitle(getString("title_order_summary"));
                            mPreBook.setText(getString("button_select_vehicle"));
                        }
                    }
                });
                break;
        }
    }

    /**
     * Restores saved step and summary text, sets the toolbar for the step, then requests a new
     * ride. If the first request fails, a second one is made with the other flag value. Whichever
     * succeeds stores mRide and calls initRide, so the search listeners only exist once a ride
     * exists.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Posted as sticky so that a subscriber registering later still receives the latest taxi
        // settings.
        EventBus.getDefault().postSticky(new EventMapTaxiSettings(false));
        if (isLoaderShowing("loading"))
            hideLoader("loading");
        if (savedInstanceState != null) {
            // The step comes back from the key written by onSaveInstanceState, and all three
            // summary rows are shown with their saved text.
            mCurrentStep = (Step) savedInstanceState.getSerializable(getString(R.string.bundle_order_state));
            mPickupText.setText(savedInstanceState.getString(getString(R.string.bundle_pickup)));
            mPickup.setVisibility(View.VISIBLE);
            mTimeText.setText(savedInstanceState.getString(getString(R.string.bundle_time)));
            mTime.setVisibility(View.VISIBLE);
            mDestinationText.setText(savedInstanceState.getString(getString(R.string.bundle_destination)));
            mDestination.setVisibility(View.VISIBLE);
        }
        if (mInputMethodManager == null) {
            mInputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        mMenuToolbar.setTitle(getString("title_pickup"));
        // Any restored step other than pickup switches the toolbar to back mode with the order
        // summary title, replacing the pickup title set just above.
        if (mCurrentStep != Step.PICKUPLOCATION) {
            mMenuToolbar.setMode(ToolbarMode.BACK);
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setTitle(getString("title_order_summary"));

        } else {
            mMenuToolbar.setLogo(R.drawable.ic_action_menu);
        }
        if (!isLoaderShowing("loading")) {
            showLoader("loading");
        }

        // If both ride requests fail, the loader is hidden and the error shown, initRide never
        // runs, and the search box stays without listeners.
        Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>() {
            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
                Backend.getDefault().getOrderManager().newRide(new ObjectCallback<Ride>() {
                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();
                        hideLoader("loading");
                        showError(t);
                    }

                    @Override
                    public void onSuccess(Ride object) {
                        mRide = object;
                        hideLoader("loading");
                        initRide();
                    }
                }, true);
            }

            @Override
            public void onSuccess(Ride object) {
                mRide = object;
                hideLoader("loading");
                initRide();
            }
        }, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be MainActivity. Its GoogleApiClient is the one
        // used for location updates by the nearby filter.
        mGoogleApiClient = ((MainActivity) getActivity()).getGoogleApiClient();

        // Built here, before any view exists; initRide attaches it to the search box.
        mAdapter = new AutoCompleteAdapter(getActivity(), true);
        if (mSearchText != null && mSearchText.getAdapter() == null) {
            mSearchText.setAdapter(mAdapter);
        }

        mPoiList = new ArrayList<>();
        // POIs are loaded from the cache on a background thread and appended to the shared list. A
        // null result leaves the list empty, and errors only print a stack trace.
        BackgroundExecutor.executeOnBackground(() -> Backend.getDefault().getCompanyManager().getPOIRepository().fetchCacheAll(
                new ListCallback<POI>() {
                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();
                    }

                    @Override
                    public void onSuccess(List<POI> object) {
                        if (object == null)
                            return;
                        mPoiList.addAll(object);
                    }
                }));

        // Every new instance starts at pickup; onActivityCreated may replace this with a saved
        // step.
        mCurrentStep = Step.PICKUPLOCATION;

        /**
         * handles a press on the ASAP button
         */
        mAsapClickListener = (View view) -> {
            // Switches the order to an immediate ride. Prebooking is turned off, any destination
            // is dropped, the ride is marked on demand and the requested date becomes now in
            // sReadFormat before nextStep runs. onResume attaches this listener only in the
            // VEHICLE step with an on-demand ride.
            mIsPrebooking = false;
            mPreBookContainer.setVisibility(View.GONE);
            if (mRide.getDestination() != null) {
                mDestinationAddress = null;
                mRide.setDestination(mDestinationAddress);
            }
            if (!mRide.getOnDemand()) {
                mRide.setOnDemand(true);
            }
            mRide.setRequestedDate(DateTime.now().toString(sReadFormat));
            // The analytics event is logged only when the press starts the flow from the pickup
            // step.
            if (mCurrentStep == Step.PICKUPLOCATION) {
                Utils.logFireBaseEvent("pickup_now_pressed", new Bundle());
            }
            nextStep();

        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout and binds every view field. Labels come from the string-key
        // getString overload, and all click handlers are set here. Any handler that reads mRide
        // needs the ride from onActivityCreated to have arrived first.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_order, container, false);

        mDestination = (ViewGroup) mRootView.findViewById(R.id.group_loc_dest);
        mTime = (ViewGroup) mRootView.findViewById(R.id.group_loc_time);
        mPickup = (ViewGroup) mRootView.findViewById(R.id.group_loc_pickup);
        mSearch = (ViewGroup) mRootView.findViewById(R.id.group_search);
        mOrderDetails = (ViewGroup) mRootView.findViewById(R.id.group_order_details);

        mEditPickup = (ImageButton) mRootView.findViewById(R.id.loc_pickup_button);
        mArrivalContainer = (ViewGroup) mRootView.findViewById(R.id.arrival_container);
        mArrivalText = (TextView) mRootView.findViewById(R.id.arrival_time);

        mDestinationText = (TextView) mRootView.findViewById(R.id.loc_dest_content);
        mTimeText = (TextView) mRootView.findViewById(R.id.loc_time_content);
        mPickupText = (TextView) mRootView.findViewById(R.id.loc_pickup_content);
        mSearchedTitle = (TextView) mRootView.findViewById(R.id.searched_loc_title);
        mSearchedTitle.setText(getString("pickup_location"));
        mSearchText = (CustomAutoComplete) mRootView.findViewById(R.id.search_location);
        mSearchText.setHint(getString("search_hint"));
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mEditTime = (ImageButton) mRootView.findViewById(R.id.loc_time_button);
        mEditDestination = (ImageButton) mRootView.findViewById(R.id.loc_dest_button);
        mPreBook = (TextView) mRootView.findViewById(R.id.prebook_button);
        mPreBook.setText(getString("prebook_button"));
        mAsapButton = (TextView) mRootView.findViewById(R.id.asap_button);
        mAsapButton.setText(getString("button_confirm_location"));
        mClearText = (ImageButton) mRootView.findViewById(R.id.clearinput_button);
        mTimeDivider = mRootView.findViewById(R.id.time_divider);
        mDestinationDivider = mRootView.findViewById(R.id.destination_divider);
        mMyLocation = ((ImageButton) mRootView.findViewById(R.id.my_location_button));

        mClock = (ImageView) mRootView.findViewById(R.id.arrival_clock);
        mClockPointer = (ImageView) mRootView.findViewById(R.id.arrival_clock_pointer);
        mPreBookContainer = (ViewGroup) mRootView.findViewById(R.id.prebook_button_container);
        mAsapButtonContainer = (ViewGroup) mRootView.findViewById(R.id.asap_button_container);

        // A tap anywhere on the search container gives focus to the text field, which runs
        // initRide's focus listener and opens search mode.
        mRootView.findViewById(R.id.search_location_container).setOnClickListener((View v) -> {
            mSearchText.requestFocus();
        });

        ((TextView) mRootView.findViewById(R.id.emptyview_text)).setText(getString("empty_list"));

        ((TextView) mRootView.findViewById(R.id.loc_dest_title)).setText(getString("destination"));
        ((TextView) mRootView.findViewById(R.id.loc_time_title)).setText(getString("pickup_time"));
        ((TextView) mRootView.findViewById(R.id.loc_pickup_title)).setText(getString("pickup_location"));

        //handling edit buttons click
        mEditPickup.setOnClickListener((View v) -> {
            // Only one edit can run at a time: if any EDIT step is active, another edit button
            // only shows a toast.
            if (mCurrentStep.equals(Step.EDITPICKUP) || mCurrentStep.equals(Step.EDITDESTINATION) || mCurrentStep.equals(Step.EDITTIME)) {
                Toast.makeText(getActivity(), getString("error_finish_current_edit"), Toast.LENGTH_SHORT).show();
            } else {
                EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_pickup));
                mTimeDivider.setVisibility(View.GONE);
                // The pickup row rises from its own Y to the search box's Y. The listener is
                // handed this fragment, and its end callback receives the moment the row arrives.
                editAnimation(mPickup, mPickup.getY(), mSearch.getY(), new PickupAnimatorListener(this));
            }
        });

        mEditTime.setOnClickListener((View v) -> {
            // The time can only be edited when prebooking, so for ASAP orders this button does
            // nothing.
            if (mIsPrebooking) {
                if (mCurrentStep.equals(Step.EDITTIME) || mCurrentStep.equals(Step.EDITDESTINATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                    Toast.makeText(getActivity(), getString("error_finish_current_edit"), Toast.LENGTH_SHORT).show();
                } else {
                    // The current step is stored as the return point before entering EDITTIME; the
                    // dialog's cancel, dismiss and save paths all go back to it.
                    mPreviousStep = mCurrentStep;
                    mCurrentStep = Step.EDITTIME;
                    mTimeDivider.setVisibility(View.GONE);
                    mDestinationDivider.setVisibility(View.GONE);
                    showDialog();
                    mTime.setVisibility(View.GONE);
                }
            }
        });

        mEditDestination.setOnClickListener((View v) -> {
            if (mCurrentStep.equals(Step.EDITDESTINATION) || mCurrentStep.equals(Step.EDITPICKUP) || mCurrentStep.equals(Step.EDITTIME)) {
                Toast.makeText(getActivity(), getString("error_finish_current_edit"), Toast.LENGTH_SHORT).show();
            } else {
                EventBus.getDefault().post(new SetMarkerImgEvent(R.drawable.marker_destination));
                mDestinationDivider.setVisibility(View.GONE);
                editAnimation(mDestination, mDestination.getY(), mSearch.getY(), new DestinationAnimatorListener(this));
            }
        });

        mMenuToolbar.setTitle(getString(R.string.app_name));
        if (mCurrentStep.equals(Step.PICKUPLOCATION)) {
            mMenuToolbar.setCallVisablility(true);

        }
        // The prebook button doubles as the confirm button for every later step, because nextStep
        // relabels it per step. Each press forces prebooking and turns off on-demand before
        // advancing.
        mPreBook.setOnClickListener((View view) -> {
            mIsPrebooking = true;
            if (mRide != null && mRide.getOnDemand()) {
                mRide.setOnDemand(false);
            }
            if (mCurrentStep == Step.PICKUPLOCATION) {
                Utils.logFireBaseEvent("prebook_pressed", new Bundle());
            }
            nextStep();
        });
        // Both start dimmed at 30% opacity; onResume raises them to full opacity only for an
        // on-demand ride at the VEHICLE step.
        mArrivalContainer.setAlpha(0.3f);
        mAsapButton.setAlpha(0.3f);

        mClearText.setOnClickListener((View v) -> mSearchText.setText(""));
        // Closes the filter list and the overlay and removes the tint from the open tab, then
        // posts SetMyLocationEvent to recentre on the user.
        mMyLocation.setOnClickListener((View v) -> {
            if (mFilterName != null) {
                mFilterName.setVisibility(View.GONE);
            }
            if (mFilterList != null) {
                mFilterList.setVisibility(View.GONE);

                if (mFilterList.getEmptyView() != null) {
                    mFilterList.getEmptyView().setVisibility(View.GONE);
                }
            }
            if (mSelectedFilter != null) {
                ((ImageView) mSelectedFilter.getChildAt(0)).setColorFilter(null);
                mSelectedFilter.getChildAt(1).setVisibility(View.INVISIBLE);
            }
            mRootView.findViewById(R.id.filter_overlay_bg).setVisibility(View.GONE);
            EventBus.getDefault().post(new SetMyLocationEvent());
        });
        // freezesText keeps the summary text across view recreation; onSaveInstanceState also
        // stores it in the bundle.
        mPickupText.setFreezesText(true);
        mTimeText.setFreezesText(true);
        mDestinationText.setFreezesText(true);
        // Prebook is shown by default and ASAP hidden. The prebook container is hidden only for a
        // non-prebooking order past the pickup step.
        mAsapButtonContainer.setVisibility(View.GONE);
        mPreBookContainer.setVisibility(View.VISIBLE);
        if (mIsPrebooking) {
            mAsapButtonContainer.setVisibility(View.GONE);
        } else if (mCurrentStep != Step.PICKUPLOCATION) {
            mPreBookContainer.setVisibility(View.GONE);
        }
        // Z order puts pickup (3) over time (2) over destination (1) over search (0), so a row
        // sliding onto the search position draws above it. The dropdown anchor at 4 keeps the
        // dropdown on top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPickup.setZ(3);
            mTime.setZ(2);
            mDestination.setZ(1);
            mSearch.setZ(0);

            if (mFilterList != null) {
                mRootView.findViewById(R.id.dropdownanchor).setZ(4);
            }
        }

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the autocomplete adapter from the default bus before the view references are
        // dropped.
        EventBus.getDefault().unregister(mAdapter);
        mRootView = null;
        mDestination = null;
        mTime = null;
        mPickup = null;
        mSearch = null;
        mDestinationText = null;
        mTimeText = null;
        mPickupText = null;
        mSearchedTitle = null;
        mSearchText = null;
        mMenuToolbar = null;
        mPreBook = null;
        mClearText = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Back from the host first closes an open time dialog. Otherwise it runs backPressed, unless
     * the event says back has already been handled.
     */
    @Subscribe
    public void onEvent(OrderBackEvent event) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        } else {
            if (!event.mDidBack) {
                backPressed();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each location fix becomes the filter adapter's reference point. Updates are only
        // requested from the nearby filter, after the adapter exists.
        mFilterAdapter.setLatitude(location.getLatitude());
        mFilterAdapter.setLongitude(location.getLongitude());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause and registering on resume means no subscriber method below runs
        // while the fragment is not in the foreground.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // At the pickup step, coming back to the screen clears any pickup marker and recentres the
        // map on the user.
        if (mCurrentStep == Step.PICKUPLOCATION) {
            EventBus.getDefault().post(new RemoveMarkerEvent(true));
            EventBus.getDefault().post(new SetMyLocationEvent());
        }
        // Only acts if the arrival panel is visible, and hides it first. At VEHICLE with an
        // on-demand ride it attaches the ASAP listener and removes the dimming. At the pickup
        // steps it shows the panel again with the no-cars text. Every other step only left-aligns
        // the ASAP label.
        if (mArrivalContainer.getVisibility() == View.VISIBLE) {
            mArrivalContainer.setVisibility(View.GONE);
            if (mCurrentStep.equals(Step.VEHICLE)) {
                if (mRide != null && mRide.getOnDemand()) {
                    mAsapButtonContainer.setOnClickListener(mAsapClickListener);
                    mAsapButton.setAlpha(1);
                    mArrivalContainer.setAlpha(1);
                    mArrivalContainer.setVisibility(View.GONE);
                }
                mAsapButton.setGravity(Gravity.CENTER);
            } else if (!mCurrentStep.equals(Step.PICKUPLOCATION) && !mCurrentStep.equals(Step.EDITPICKUP)) {
                mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            } else {
                mAsapButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                mArrivalText.setText(getString("no_available_cars"));
                mArrivalContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The step plus the three summary texts are what onActivityCreated reads back. The button
        // text is stored alongside them.
        outState.putSerializable(getString(R.string.bundle_order_state), mCurrentStep);
        if (mPickupText != null) {
            outState.putString(getString(R.string.bundle_pickup), mPickupText.getText().toString().trim());
            outState.putString(getString(R.string.bundle_time), mTimeText.getText().toString().trim());
            outState.putString(getString(R.string.bundle_destination), mDestinationText.getText().toString().trim());
            outState.putString(getString(R.string.bundle_button_text), mPreBook.getText().toString().trim());
        }
    }

    /**
     * Asks the server whether the current step's point may be used, as "departure" for the pickup
     * steps or "destination" for the destination steps, using the Address if set and otherwise the
     * Place. The reply must contain "allowed": true to continue with nextStep. Otherwise its
     * "warning" value is used as a string key for the message, and a pickup refusal shows the
     * prebook container instead of the ASAP one.
     */
    public void validateLocation() {

        Double lat = null, lng = null;
        String type = null;
        if (mCurrentStep == Step.PICKUPLOCATION || mCurrentStep == Step.EDITPICKUP) {
            if (mPickupAddress == null && mPickupPlace != null) {
                lat = mPickupPlace.getLatLng().latitude;
                lng = mPickupPlace.getLatLng().longitude;
                type = "departure";
            } else if (mPickupAddress != null) {
                lat = mPickupAddress.getLatitude();
                lng = mPickupAddress.getLongitude();
                type = "departure";
            }
        } else if (mCurrentStep == Step.DESTINATION || mCurrentStep == Step.EDITDESTINATION) {
            if (mDestinationAddress == null && mDestinationPlace != null) {
                lat = mDestinationPlace.getLatLng().latitude;
                lng = mDestinationPlace.getLatLng().longitude;
                type = "destination";
            } else if (mDestinationAddress != null) {
                lat = mDestinationAddress.getLatitude();
                lng = mDestinationAddress.getLongitude();
                type = "destination";
            }
        }

        if (type != null) {
            Backend.getDefault().getOrderManager().getRideRepository().validateLocation(lat, lng, type,
                    new Adapter.JsonObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject object) {
                            try {
                                if (object.has("allowed") && object.getBoolean("allowed")) {
                                    nextStep();
                                } else {
                                    if (mCurrentStep == Step.PICKUPLOCATION) {
                                        mAsapButtonContainer.setVisibility(View.GONE);
                                        mPreBookContainer.setVisibility(View.VISIBLE);
                                    }
                                    showMessage(getString(object.getString("warning")));
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Throwable t) {
                            showError(t);
                        }
                    });
        } else {
            // No usable point for the current step (including any step that is not pickup or
            // destination) gives the same wrong-place toast as nextStep.
            Toast.makeText(getActivity(), getString("wrong_place"), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Receives an address for the current step in one of two forms. A platform
     * android.location.Address is copied field by field into a new app Address, taking the city
     * from locality with sub-locality as a fallback. An app Address model is stored as it is, and
     * only for this form the camera moves to it. Either way its address line is written into the
     * search box.
     */
    @SuppressWarnings("unchecked")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(OrderAddressEvent event) {
        String addressLine;

        if (event.mAddress != null) {
            // Starts as an empty Address, so in a step that is neither pickup nor destination
            // nothing is assigned and this empty Address's line is shown.
            Address address = new Address();
            android.location.Address add;
            if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                add = event.mAddress;
                if (add != null) {
                    mPickupAddress = new Address();
                    if (add.getLocality() != null) {
                        mPickupAddress.setCity(add.getLocality());
                    } else if (add.getSubLocality() != null) {
                        mPickupAddress.setCity(add.getSubLocality());
                    }
                    // Each field is copied only when Utils.isNull says it has a value, so a
                    // missing street or house number stays unset instead of being overwritten.
                    if (!Utils.isNull(add.getThoroughfare())) {
                        mPickupAddress.setStreetName(add.getThoroughfare());
                    }
                    if (!Utils.isNull(add.getPostalCode())) {
                        mPickupAddress.setPostalCode(add.getPostalCode());
                    }
                    if (!Utils.isNull(add.getSubThoroughfare())) {
                        mPickupAddress.setHouseNumber(add.getSubThoroughfare());
                    }
                    if (!Utils.isNull(add.getCountryCode())) {
                        mPickupAddress.setCountryCode(add.getCountryCode());
                    }
                    if (!Utils.isNull(add.getLatitude())) {
                        mPickupAddress.setLatitude(add.getLatitude());
                    }
                    if (!Utils.isNull(add.getLongitude())) {
                        mPickupAddress.setLongitude(add.getLongitude());
                    }
                    if (!Utils.isNull(event.mAddress.getAddressLine(0))) {
                        mPickupAddress.setInternationalAlias(event.mAddress.getAddressLine(0));
                    }
                    address = mPickupAddress;
                }
            } else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                add = event.mAddress;
                if (add != null) {
                    mDestinationAddress = new Address();
                    if (add.getLocality() != null) {
                        mDestinationAddress.setCity(add.getLocality());
                    } else if (add.getSubLocality() != null) {
                        mDestinationAddress.setCity(add.getSubLocality());
                    }
                    if (!Utils.isNull(add.getThoroughfare())) {
                        mDestinationAddress.setStreetName(add.getThoroughfare());
                    }
                    if (!Utils.isNull(add.getPostalCode())) {
                        mDestinationAddress.setPostalCode(add.getPostalCode());
                    }
                    if (!Utils.isNull(add.getSubThoroughfare())) {
                        mDestinationAddress.setHouseNumber(add.getSubThoroughfare());
                    }
                    if (!Utils.isNull(add.getCountryCode())) {
                        mDestinationAddress.setCountryCode(add.getCountryCode());
                    }
                    if (!Utils.isNull(add.getLatitude())) {
                        mDestinationAddress.setLatitude(add.getLatitude());
                    }
                    if (!Utils.isNull(add.getLongitude())) {
                        mDestinationAddress.setLongitude(add.getLongitude());
                    }
                    address = mDestinationAddress;
                }
                if (!Utils.isNull(event.mAddress.getAddressLine(0))) {
                    mDestinationAddress.setInternationalAlias(event.mAddress.getAddressLine(0));
                }
            }
            addressLine = address.getAddressLine();
            mSearchText.setText(addressLine);
        } else if (event.mAddressModel != null) {
            if (mCurrentStep.equals(Step.PICKUPLOCATION) || mCurrentStep.equals(Step.EDITPICKUP)) {
                mPickupAddress = event.mAddressModel;
            } else if (mCurrentStep.equals(Step.DESTINATION) || mCurrentStep.equals(Step.EDITDESTINATION)) {
                mDestinationAddress = event.mAddressModel;
            }
            LatLng ll = new LatLng(event.mAddressModel.getLatitude(), event.mAddressModel.getLongitude());
            EventBus.getDefault().post(new MapCameraEvent(ll));
            addressLine = event.mAddressModel.getAddressLine();
            mSearchText.setText(addressLine);
        }
    }

    @Subscribe
    public void onEvent(EventGetEta eta) {
        // Forwards the event's coordinates to getEta, so an ETA requested elsewhere drives the
        // same arrival panel.
        LatLng latLng = new LatLng(eta.getLatitude(), eta.getLongitude());
        getEta(latLng);
    }


    @Subscribe
    public void onEvent(SearchClearFocusEvent event) {
        // Clearing focus runs the focus listener's summary branch; the keyboard is closed against
        // the search box's window.
        mSearchText.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
    }

    @Subscribe
    public void onEvent(BoundsEvent event) {
        // Only the centre is kept; it is read when a filter adapter is first built.
        mLoc = event.center;
    }

    @Subscribe
    public void onEvent(EmptyViewEvent event) {
        // Switches the empty view between its loader and its text; only one of the two is visible
        // at a time.
        if (event.isShowLoader()) {
            mRootView.findViewById(R.id.emptyview_text).setVisibility(View.GONE);
            mRootView.findViewById(R.id.emptyview_loader).setVisibility(View.VISIBLE);
        } else {
            mRootView.findViewById(R.id.emptyview_text).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.emptyview_loader).setVisibility(View.GONE);
        }
    }

    /**
     * The first four values are the forward order of the flow. The three EDIT values are temporary
     * states that always return to mPreviousStep.
     */
    enum Step {
        PICKUPLOCATION, TIMESELECTION, DESTINATION, VEHICLE, EDITPICKUP, EDITTIME, EDITDESTINATION
    }
}
