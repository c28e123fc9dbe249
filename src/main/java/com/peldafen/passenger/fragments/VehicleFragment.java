/*
 * Shows the vehicle types passed in the arguments and turns a tap on one into navigation to the
 * order summary, carrying the choice in a bundle. An available vehicle navigates at once. A
 * vehicle marked unavailable_time with an etp first has its ride loaded, rescheduled to that etp
 * as a non-on-demand ride and saved, and only then navigates, with ASAP forced off. Any other
 * availability does nothing. The adapter outlives the view, so returning from the back stack
 * reattaches it instead of rebuilding the list from the arguments.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.VehicleAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.data.models.VehicleType;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VehicleFragment extends BaseFragment {
    private MenuToolbar mMenuToolbar;
    private ViewGroup mRootView;
    /**
     * Kept across onDestroyView so a recreated view can reuse the list already built.
     */
    private VehicleAdapter mAdapter;
    /**
     * Copied into the navigation bundle on the available path; the rescheduled path always sends
     * false.
     */
    private boolean mIsAsapBooking;
    private ListView mVehicleItems;

    public static VehicleFragment getInstance() {
        return new VehicleFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null || getActivity().isFinishing())
            return;
        mMenuToolbar.setMode(ToolbarMode.BACK);
        mMenuToolbar.setLogo(R.drawable.back_arrow);
        mMenuToolbar.setTitle(getString("title_pick_vehicle"));
        // Expects the arguments to be set; the flag defaults to false when the key is absent.
        mIsAsapBooking = getArguments().getBoolean(getString(R.string.bundle_is_asap_booking), false);
        // A new adapter is built only when none exists or it holds no rows. A non-empty adapter is
        // rebound to the new ListView, because the old view was discarded.
        if (mAdapter == null || mAdapter.isEmpty()) {
            // With no vehicles key the list simply stays empty.
            if (getArguments().getParcelableArrayList("vehicles") != null)
                setData(getArguments().getParcelableArrayList("vehicles"));
        } else
            mVehicleItems.setAdapter(mAdapter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) { // Inflate the layout for this fragment

        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_vehicle, container, false);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mVehicleItems = (ListView) mRootView.findViewById(R.id.vehicle_list);
        mVehicleItems.setOnItemClickListener((parent, view, position, id) -> {
            // Disabled rows ignore taps, whatever their availability.
            if (view.isEnabled()) {
                // extras is the fragment's own arguments bundle, not a copy, so every put and
                // remove below also changes what this fragment reads later, including after the
                // user comes back.
                Bundle extras = getArguments();
                extras.putString(getString(R.string.bundle_orderid), getArguments().getString(getString(R.string.bundle_orderid)));
                extras.putString(getString(R.string.bundle_rideid), getArguments().getString(getString(R.string.bundle_rideid)));
                VehicleType item = (VehicleType) mAdapter.getItem(position);
                // The comparison is case-insensitive and called on the constant, so a null
                // availability matches neither branch and the tap does nothing.
                if ("available".equalsIgnoreCase(item.getAvailability())) {
                    if (item.isAlternative()) {
                        // Only the first supplier's company id is passed, so an alternative item
                        // needs at least one supplier.
                        extras.putString(getString(R.string.bundle_alternative_supplier_id), item.getSupplier().get(0).getCompanyId());
                    } else {
                        // A supplier id left from an earlier choice must not follow this one.
                        extras.remove(getString(R.string.bundle_alternative_supplier_id));
                    }
                    extras.putString(getString(R.string.bundle_vehicle_type), item.getTag());
                    // A missing amount is sent as a price of 0 rather than left out.
                    if(!Utils.isNull(item.getAmount())){
                        extras.putLong(getString(R.string.bundle_price), item.getAmount());
                    } else {
                        extras.putLong(getString(R.string.bundle_price), 0L);
                    }
                    if (getArguments().containsKey(getString(R.string.isinstant_order))) {
                        extras.putBoolean(getString(R.string.isinstant_order), getArguments().getBoolean(getString(R.string.isinstant_order)));
                    }
                    extras.putInt(getString(R.string.vehicle_max), Integer.valueOf(item.getMaxPeople()));
                    extras.putInt(getString(R.string.vehicle_min), item.getMinPeople());
                    extras.putBoolean(getString(R.string.bundle_fixed_price), item.isFixedAmount());
                    extras.putString(getString(R.string.vehicle_type_id), item.getIcon());
                    extras.putBoolean(getString(R.string.bundle_is_asap_booking), mIsAsapBooking);
                    // Added to the back stack, so back returns here and the kept adapter is
                    // rebound.
                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true /* addtobackstack */, extras));
                } else if ("unavailable_time".equalsIgnoreCase(item.getAvailability())) {
                    // unavailable time but will be available later.
                    if (item.getEtp() != null) {
                        // The loader is keyed by name; each of the three async exits below hides
                        // it with the same key.
                        showLoader("loading");
                        // The ride id comes from the arguments. When the etp is missing, this
                        // whole path is skipped and the tap does nothing.
                        Backend.getDefault().getOrderManager().getRideRepository().findById(getArguments().getString(getString(R.string.bundle_rideid)), new ObjectCallback<Ride>() {
                            @Override
                            public void onSuccess(Ride object) {
                                // Moves the ride to the etp time and marks it as no longer
                                // on-demand, and the change is saved before any navigation
                                // happens.
                                object.setRequestedDate(item.getEtp().toString());
                                object.setOnDemand(false);
                                object.save(new VoidCallback() {
                                    @Override
                                    public void onSuccess() {
                                        hideLoader("loading");
                                        // Checked after hiding the loader, so a reply that arrives
                                        // after the screen closed still clears the loader but
                                        // navigates nowhere.
                                        if (getActivity() == null || getActivity().isFinishing())
                                            return;
                                        extras.remove(getString(R.string.bundle_alternative_supplier_id));
                                        extras.putString(getString(R.string.bundle_vehicle_type), item.getTag());
                                        if(!Utils.isNull(item.getAmount())){
                                            extras.putLong(getString(R.string.bundle_price), item.getAmount());
                                        } else {
                                            extras.putLong(getString(R.string.bundle_price), 0L);
                                        }
                                        // The ride is now scheduled, so ASAP is forced off. Unlike
                                        // the available path, no alternative supplier id or
                                        // instant-order flag is added here, and one left from an
                                        // earlier choice was removed above.
                                        extras.putBoolean(getString(R.string.bundle_is_asap_booking), false);
                                        extras.putInt(getString(R.string.vehicle_max), Integer.valueOf(item.getMaxPeople()));
                                        extras.putInt(getString(R.string.vehicle_min), item.getMinPeople());
                                        extras.putBoolean(getString(R.string.bundle_fixed_price), item.isFixedAmount());
                                        extras.putString(getString(R.string.vehicle_type_id), item.getIcon());
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_ordersummary_fragment, R.id.container, animlist, true /* addtobackstack */, extras));

                                    }

                                    @Override
                                    public void onError(Throwable t) {
                                        // Either failure only hides the loader; no message is
                                        // shown and the row can be tapped again.
                                        hideLoader("loading");
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable t) {
                                hideLoader("loading");
                            }
                        });
                    }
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
        // mAdapter is not cleared here, which is what lets onActivityCreated reuse it.
        mRootView = null;
        mMenuToolbar = null;
        mVehicleItems = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Builds a fresh adapter over the given list and binds it, so it must run after onCreateView
     * has created the ListView.
     */
    public void setData(List<VehicleType> data) {
        mAdapter = new VehicleAdapter(getActivity(), data);
        mVehicleItems.setAdapter(mAdapter);
    }
}
