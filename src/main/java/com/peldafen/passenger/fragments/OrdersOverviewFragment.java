/*
 * Shows the current user's active and past rides in an ExpandableListView backed by a
 * RidesAdapter, and pages in more past rides as the user scrolls. onCreateView inflates the layout
 * and wires the click and scroll listeners. onActivityCreated creates the adapter, shows the
 * "loading" loader and calls getActiveRides. On success, getActiveRides hands the rides to the
 * adapter and chains to getPastRides, which hides the loader when it finishes. The canLoad flag
 * and the adapter's past-ride count are shared with the scroll listener, so each scroll to the end
 * asks for the next page.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.adapters.RidesAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * This fragment shows the user's active and past rides
 */
public class OrdersOverviewFragment extends BaseFragment {

    private ViewGroup mRootView;
    private RidesAdapter mAdapter;
    private ExpandableListView mList;
    /**
     * Paging gate. It is set true after a past-rides page with at least one ride or after a
     * past-rides error, and cleared when the scroll listener starts a load. It starts false, so
     * scrolling cannot start a load before the first page has arrived.
     */
    private boolean canLoad;
    private MenuToolbar mMenuToolbar;
    private CardView mEmptyView;

    public static OrdersOverviewFragment getInstance() {
        return new OrdersOverviewFragment();
    }

    /**
     * On error the loader is hidden and past rides are never requested. On success the past rides
     * follow, so the loader stays up until both requests are done.
     */
    public void getActiveRides() {
        Backend.getDefault().getOrderManager().getRideRepository().getActiveRides(Backend.getDefault().getUserManager().getCurrentUserId(), new ListCallback<Ride>() {

            @Override
            public void onError(Throwable t) {
                hideLoader("loading");
                showError(t);
            }

            @Override
            public void onSuccess(List<Ride> objects) {
                // The payment method tag is copied onto the ride only when the order, its payments
                // and the payment method are all non-null. A ride missing any of them keeps
                // whatever value it already had.
                for (Ride ride : objects) {
                    if (ride.getOrder() != null && ride.getOrder().getPayments() != null && ride.getOrder().getPayments().getPaymentMethod() != null) {
                        ride.setPaymentMethod(ride.getOrder().getPayments().getPaymentMethod().getTag());
                    }
                }
                mAdapter.setActiveRidesData(objects);
                getPastRides();

            }
        });
    }

    public void getPastRides() {
        if (mAdapter == null) {
            // Hide the loader
            hideLoader("loading");
            return;
        }
        // The skip is the number of past rides the adapter already holds. For example, with 20
        // past rides loaded, the next request skips 20 and asks for the following ones.
        int skip = mAdapter.getPastCount();
        Backend.getDefault().getOrderManager().getRideRepository().getPastRides(Backend.getDefault().getUserManager().getCurrentUserId(), skip, new ListCallback<Ride>() {


            @Override
            public void onError(Throwable t) {
                // Re-enables paging so a later scroll can retry. isErrorShowing still blocks that
                // retry while the error is on screen.
                canLoad = true;
                // Hide the loader
                hideLoader("loading");
                showError(t);
            }

            @Override
            public void onSuccess(List<Ride> objects) {
                for (Ride ride : objects) {
                    if (ride.getOrder() != null && ride.getOrder().getPayments() != null && ride.getOrder().getPayments().getPaymentMethod() != null) {
                        ride.setPaymentMethod(ride.getOrder().getPayments().getPaymentMethod().getTag());
                    }
                }
                mAdapter.setPastRidesData(objects);

                if (mAdapter != null && mList != null) {
                    // The adapter is attached only once. Every group is then expanded, so the rows
                    // are visible without a tap.
                    if (mList.getAdapter() == null) {
                        mList.setAdapter(mAdapter);
                        for (int i = 0; i < mAdapter.getGroupCount(); i++)
                            mList.expandGroup(i);
                    }
                }
                // An empty page leaves canLoad false, so paging stops once the backend returns no
                // more past rides.
                if (objects.size() > 0) {
                    canLoad = true;
                }

                // Hide the loader
                hideLoader("loading");
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && !getActivity().isFinishing()) {

            mMenuToolbar.setLogo(R.drawable.ic_action_menu);

            // Show the loader
            showLoader("loading");

            // Get the data from backend and display.
            mAdapter = new RidesAdapter(getActivity());

            // The request is asynchronous, so the adapter is attached below right away, usually
            // before it holds any rides.
            getActiveRides();
            if (mAdapter != null) {
                if (mList.getAdapter() == null) {

                    mList.setAdapter(mAdapter);

                    for (int i = 0; i < mAdapter.getGroupCount(); i++)
                        mList.expandGroup(i);
                }
            }
            // The list shows this card whenever the adapter reports no items.
            mList.setEmptyView(mEmptyView);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_orders_overview, container, false);

        mList = (ExpandableListView) mRootView.findViewById(R.id.orders_overview_list);

        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mMenuToolbar.setTitle(getString("title_orders_overview"));
        ((TextView) mRootView.findViewById(R.id.emptytext)).setText(getString("no_history"));
        ((TextView) mRootView.findViewById(R.id.button)).setText(getString("book_first_ride"));
        mEmptyView = (CardView) mRootView.findViewById(R.id.emptyview);
        mEmptyView.setOnClickListener(v -> EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_main_fragment, R.id.container, animlist, false)));

        // The tapped ride goes into a Bundle under the bundle_ride key as a Serializable.
        // Returning true marks the click as handled.
        mList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            Bundle bundle = new Bundle();
            Ride ride = mAdapter.getChild(groupPosition, childPosition);
            bundle.putSerializable(getString(R.string.bundle_ride), ride);
            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_active_ride_fragment, R.id.container, animlist, true, bundle));

            return true;
        });

        // Prevent the groups from being able to be clicked.
        mList.setOnGroupClickListener((parent, v, groupPosition, id) -> false);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Don't need anything here
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row is the last row. For example, 5 + 8 == 13 total.
                // canLoad is cleared before the request, so repeated onScroll calls during the
                // same scroll start only one load.
                if (firstVisibleItem + visibleItemCount == totalItemCount && canLoad && !isErrorShowing()) {
                    canLoad = false;
                    getPastRides();
                }
            }
        });
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only these view references are cleared. mAdapter and mEmptyView outlive the view.
        mRootView = null;
        mList = null;
        mMenuToolbar = null;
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
