/*
 * Shows a list of banks and, when one is tapped, opens IdealSetupFragment with that bank's
 * "issuer_id". The arguments read in onCreate choose between two paths. With no booking flag, a
 * new PaymentData holding the payment method id and the current user id is saved first, and its id
 * is passed on once the save succeeds. With the booking flag, the order id, amount and payment id
 * are forwarded straight away and nothing is created. Views are found in onCreateView and the
 * adapter is built in onCreate, and onActivityCreated relies on both.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.adapters.BankAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.HashMap;

public class IdealBankSelectFragment extends BaseFragment {

    private ViewGroup mRootView;
    private MenuToolbar mToolbar;
    /**
     * Set from the arguments in onCreate, like the three String fields below, and stays null when
     * no arguments or no matching key were given.
     */
    private String mPaymentMethodId;
    private BankAdapter mAdapter;
    private ListView mList;
    /**
     * Selects which click path runs. It is false unless the arguments set it.
     */
    private boolean mBookRide;
    private String mOrderId;
    private String mPaymentAmount;
    private String mPaymentId;



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public static IdealBankSelectFragment getInstance(){
        return new IdealBankSelectFragment();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mList comes from onCreateView and mAdapter from onCreate, and the fragment lifecycle
        // runs both before this method.
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener((parent, view, position, id) -> {

           // Each adapter item is cast to a string map and only its "issuer_id" entry is read. A
           // missing key puts null into the arguments.
           final HashMap<String,String> item = (HashMap<String,String>) mAdapter.getItem(position);
            // create the payment data first, then set up the selected bank for it
           if(!mBookRide) {
               // Created from an empty map, so only the method id and user id set below carry
               // values when it is saved.
               final PaymentData data = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<>());
               data.setPaymentMethodId(mPaymentMethodId);
               data.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());

               data.save(new VoidCallback(){

                   @Override
                   public void onError(Throwable t) {
                       showError(t);
                   }

                   @Override
                   public void onSuccess() {
                       // The save callback can arrive after the fragment is detached, when
                       // getString and getActivity would no longer work, so navigation is skipped.
                       if (!isAdded()) return;
                       final Fragment fragment = IdealSetupFragment.getInstance();
                       final Bundle args = new Bundle();
                       args.putString(getString(R.string.bundle_issuer_id), item.get("issuer_id"));
                       // Read inside onSuccess so the setup screen gets the id the object holds
                       // after the save has completed.
                       args.putString(getString(R.string.bundle_paymentdata_id), data.getId());
                       fragment.setArguments(args);
                       final FragmentManager manager = getActivity().getSupportFragmentManager();
                       final FragmentTransaction transaction = manager.beginTransaction();
                       // animlist comes from BaseFragment. Its first four entries become the
                       // enter, exit, pop-enter and pop-exit animations, so it needs at least
                       // four.
                       transaction.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
                       // Keeping the replaced fragment on the back stack lets Back return to this
                       // bank list.
                       transaction.addToBackStack(null);
                       transaction.replace(R.id.container, fragment);
                       transaction.commit();
                   }
               });
               // continue with payment transaction
           }else{
               // Booking path: nothing is saved here. The values read in onCreate are forwarded
               // unchanged, including any nulls.
               final Fragment fragment = IdealSetupFragment.getInstance();
               final Bundle args = new Bundle();
               args.putString(getString(R.string.bundle_issuer_id),item.get("issuer_id") );
               args.putBoolean(getString(R.string.bundle_booking_ride), mBookRide);
                     args.putString(getString(R.string.bundle_orderid), mOrderId);
              args.putString(getString(R.string.bundle_payment_amount), mPaymentAmount);
              args.putString(getString(R.string.bundle_payment_id),mPaymentId);
               fragment.setArguments(args);
               final FragmentManager manager = getActivity().getSupportFragmentManager();
               final FragmentTransaction transaction = manager.beginTransaction();
               transaction.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
               transaction.addToBackStack(null);
               transaction.replace(R.id.container, fragment);
               transaction.commit();
           }
        });
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mPaymentMethodId = getArguments().getString(getString(R.string.bundle_paymentmethod_id));
            // Defaults to false, so a missing flag leads to the save-first path.
            mBookRide = getArguments().getBoolean(getString(R.string.bundle_booking_ride),false);
              mOrderId = getArguments().getString(getString(R.string.bundle_orderid),null);
               mPaymentAmount = getArguments().getString(getString(R.string.bundle_payment_amount),null);
               mPaymentId = getArguments().getString(getString(R.string.bundle_payment_id),null);

        }
        // Built even without arguments, so the list always has an adapter.
        mAdapter = new BankAdapter(getActivity(), Application.getBanks(false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ideal_banks, container, false);

        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mList = (ListView) mRootView.findViewById(R.id.ideal_banks_list);
        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setMode(ToolbarMode.BACK);
        // The String-keyed getString is BaseFragment's overload, not the resource-id version used
        // for the bundle keys.
        mToolbar.setTitle(getString("title_ideal"));
        return mRootView;
    }


}
