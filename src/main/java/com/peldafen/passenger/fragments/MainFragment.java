/*
 * Hosts the main screen as two child fragments in one container: a map below and an order panel
 * above. They are created once, and the child fragment manager restores them afterwards. The host
 * calls backPressed to forward back presses to the order panel, and permission results are
 * forwarded to the map child.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;

public class   MainFragment extends BaseFragment {

    private ViewGroup mRootView;
    private FragmentManager mFragmentManager;

    public MainFragment() {
    }

    public static MainFragment getInstance(){
        return new MainFragment();
    }

    /**
     * Forwards to each OrderFragment child and does nothing when none is attached. It relies on
     * onCreate having set mFragmentManager.
     */
    public void backPressed(){
        for (Fragment f : mFragmentManager.getFragments()){
            if (f instanceof OrderFragment){
                ((OrderFragment)f).backPressed();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set working fragment
        mFragmentManager = getChildFragmentManager();
        // After a recreation the child manager has restored the children with their state.
        if (savedInstanceState != null) {
            return;
        }

        // On first creation only, the map replaces whatever is in the container and the order
        // fragment is then added after it, so its view sits above the map's. The tags "map" and
        // "order" identify the two in the child manager.
        MapFragment fragment = MapFragment.getInstance();
        OrderFragment orderFragment = OrderFragment.getInstance();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(R.id.container, fragment,"map");
        transaction.add(R.id.container, orderFragment, "order");

        transaction.commit();
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_main, container, false);

        return mRootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result unchanged to each MapFragment child.
        for (Fragment f : mFragmentManager.getFragments()){
            if (f instanceof MapFragment){
                f.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFragmentManager != null) {
            for (Fragment f : mFragmentManager.getFragments()) {
                if (f instanceof MapFragment) {
                }
            }
        }
    }

}
