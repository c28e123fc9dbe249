/*
 * Turns navigation requests into fragment transactions and activity starts for whichever
 * AppCompatActivity was last passed to getinstance. The instance kept by getinstance subscribes to
 * the EventBus when it is built. onEvent(NavigationEvent) then dispatches by type: showFragment
 * shows one fragment, addFragments places several in one transaction, the back branch either lets
 * one of five fragment types handle back or pops the stack, and startActivity switches activity.
 * Both fragment methods map an R.string id to a fragment through that class's getInstance().
 * getinstance must be called from each new activity so that mFragmentManager points at that
 * activity's manager before events arrive.
 */
package com.peldafen.passenger.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderBackEvent;
import com.peldafen.passenger.events.OrderNextEvent;
import com.peldafen.passenger.fragments.AboutFragment;
import com.peldafen.passenger.fragments.ActiveRideFragment;
import com.peldafen.passenger.fragments.CreditcardDetailFragment;
import com.peldafen.passenger.fragments.ForgotPasswordFragment;
import com.peldafen.passenger.fragments.IdealSetupFragment;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.MainFragment;
import com.peldafen.passenger.fragments.MapFragment;
import com.peldafen.passenger.fragments.OrderFragment;
import com.peldafen.passenger.fragments.OrderSummaryFragment;
import com.peldafen.passenger.fragments.OrdersOverviewFragment;
import com.peldafen.passenger.fragments.PaymentSettingsFragment;
import com.peldafen.passenger.fragments.ProfileFragment;
import com.peldafen.passenger.fragments.RegisterFragment;
import com.peldafen.passenger.fragments.ValidateFBFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;
import com.peldafen.passenger.fragments.VehicleFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Keeps no navigation history of its own; every back-stack question is answered by
 * mFragmentManager.
 */
public class NavigationManager {

    /**
     * Created by the first getinstance call and then reused; when the context changes, its fields
     * are rebound rather than the object being replaced.
     */
    private static NavigationManager sInstance;
    /**
     * Target of every transaction and back-stack query here; it belongs to the activity whose
     * context was last passed to getinstance.
     */
    private FragmentManager mFragmentManager;
    /**
     * Only compared in getinstance to tell whether the caller's activity changed; the constructor
     * leaves it null, so the first getinstance call always runs the rebinding branch.
     */
    private Context mContext;

    public NavigationManager(Context context){
        // The cast requires an AppCompatActivity; any other Context throws ClassCastException.
        mFragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
        // Every instance built with this constructor receives each NavigationEvent, and greenrobot
        // EventBus throws if the same object registers twice.
        EventBus.getDefault().register(this);
    }

    /**
     * The first call creates the instance, and any later call with a context not equal to the
     * stored one swaps in that activity's fragment manager; a call with the same context changes
     * nothing.
     */
    public static NavigationManager getinstance(Context context){
        if(sInstance == null){
            sInstance = new NavigationManager(context);
        }

        // Activity does not override equals, so a recreated activity, for example after a
        // rotation, counts as new and the manager is rebound.
        if(sInstance.mContext == null || !sInstance.mContext.equals(context)) {
            sInstance.mContext = context;
            sInstance.mFragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
        }

        return sInstance;
    }

    /**
     * Places every id of fragmentId_list into containerId within one transaction that is committed
     * once after the loop; an empty list commits an empty transaction.
     */
    public void addFragments(ArrayList<Integer> fragmentId_list, int containerId, List<Integer> animList, boolean addToBackstack){
        FragmentTransaction trans = mFragmentManager.beginTransaction();

        for(int i = 0; i < fragmentId_list.size(); i++){
            int fragmentId = fragmentId_list.get(i);
            Fragment fragment = null;

            // Maps the R.string navigation id to the fragment returned by that class's
            // getInstance(); this switch has no nav_active_ride_fragment case, which showFragment
            // has.
            switch (fragmentId){
                case R.string.nav_about_fragment:
                    fragment = AboutFragment.getInstance();
                    break;
                case R.string.nav_forgot_password_fragment:
                    fragment = ForgotPasswordFragment.getInstance();
                    break;
                case R.string.nav_login_fragment:
                    fragment = LoginFragment.getInstance();
                    break;
                case R.string.nav_main_fragment:
                    fragment = MainFragment.getInstance();
                    break;
                case R.string.nav_map_fragment:
                    fragment = MapFragment.getInstance();
                    break;
                case R.string.nav_order_fragment:
                    fragment = OrderFragment.getInstance();
                    break;
                case R.string.nav_ordersummary_fragment:
                    fragment = OrderSummaryFragment.getInstance();
                    break;
                case R.string.nav_orders_overview_fragment:
                    fragment = OrdersOverviewFragment.getInstance();
                    break;
                case R.string.nav_payment_creditcard_fragment:
                    fragment = CreditcardDetailFragment.getInstance();
                    break;
                case R.string.nav_paymentsettings_fragment:
                    fragment = PaymentSettingsFragment.getInstance();
                    break;
                case R.string.nav_profile_fragment:
                    fragment = ProfileFragment.getInstance();
                    break;
                case R.string.nav_register_fragment:
                    fragment = RegisterFragment.getInstance();
                    break;
                case R.string.nav_validate_fragment:
                    fragment = ValidateFBFragment.getInstance();
                    break;
                case R.string.nav_validate_phone_fragment:
                    fragment = ValidatePhoneNumberFragment.getInstance();
                    break;
                case R.string.nav_vehicle_fragment:
                    fragment = VehicleFragment.getInstance();
                    break;
            }

            // The first fragment goes through replace(...) and every later one through add(...).
            // Reordering the list changes which fragment takes the first call.
            if(i == 0) {
                // Without the back stack the fragment gets no tag, so it cannot be found later
                // with findFragmentByTag.
                if (!addToBackstack) {
                    trans.replace(containerId, fragment);
                } else {
                    // The tag is the class string followed by getBackStackEntryCount() + 1. For
                    // example, when it returns 2 the tag is
                    // "class com.peldafen.passenger.fragments.AboutFragment3". The
                    // entry name is the fragment's getId() written as text.
                    trans.replace(containerId, fragment, "" + fragment.getClass().toString() + (mFragmentManager.getBackStackEntryCount() + 1));
                    trans.addToBackStack("" + fragment.getId());
                }
            } else {
                // add stacks this fragment over the one placed by replace in the same container,
                // so with three ids the container holds all three, with the last one added on top.
                if (!addToBackstack) {
                    trans.add(containerId, fragment);
                } else {
                    trans.add(containerId, fragment, "" + fragment.getClass().toString() + (mFragmentManager.getBackStackEntryCount() + 1));
                    // One commit forms one back-stack entry, so a single pop removes every
                    // fragment of this list together; each addToBackStack call overwrites the
                    // entry name, and the last fragment's value wins.
                    trans.addToBackStack("" + fragment.getId());
                }
            }

            // Only lists of exactly 2 (enter, exit) or 4 (enter, exit, popEnter, popExit)
            // animation resource ids are used; any other size is ignored.
            if(animList != null){
                if(animList.size() == 2){
                    trans.setCustomAnimations(animList.get(0), animList.get(1));
                } else if(animList.size() == 4){
                    trans.setCustomAnimations(animList.get(0), animList.get(1), animList.get(2), animList.get(3));
                }
            }
        }

        // commit() schedules the transaction instead of running it at once, and it throws
        // IllegalStateException if the activity has already saved its state.
        trans.commit();
    }

    /**
     * With no threadMode given, this runs on the thread that posted the event, so the
     * FragmentManager calls here expect NavigationEvents to be posted from the main thread.
     */
    @Subscribe
    public void onEvent(NavigationEvent navEvent){
        switch (navEvent.mType){
            case ACTIVITY:
                startActivity(navEvent.mStringId, navEvent.mContext);
                break;
            // The five fragment types checked below handle back themselves through backPressed().
            // For any other fragment in R.id.container, a getBackStackEntryCount() of 0 posts
            // CloseAppEvent and a positive one calls removeFragment().
            case BACK:
                mFragmentManager.findFragmentById(R.id.container);

                // The fragment currently in R.id.container decides the outcome; an empty container
                // gives null and falls through to the else branch.
                if(mFragmentManager.findFragmentById(R.id.container) instanceof MainFragment) {
                    ((MainFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                } else if(mFragmentManager.findFragmentById(R.id.container) instanceof PaymentSettingsFragment) {
                    ((PaymentSettingsFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                } else if(mFragmentManager.findFragmentById(R.id.container) instanceof ProfileFragment) {
                    ((ProfileFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                } else if(mFragmentManager.findFragmentById(R.id.container) instanceof ActiveRideFragment) {
                    ((ActiveRideFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                } else if(mFragmentManager.findFragmentById(R.id.container) instanceof IdealSetupFragment) {
                    ((IdealSetupFragment) mFragmentManager.findFragmentById(R.id.container)).backPressed();
                } else {
                    if(mFragmentManager.getBackStackEntryCount() == 0) {
                        EventBus.getDefault().post(new CloseAppEvent());
                    } else if (mFragmentManager.getBackStackEntryCount() > 0) {
                        removeFragment();
                    }
                }
                break;
            // When getBackStackEntryCount() is positive, popBackStackImmediate(0,
            // POP_BACK_STACK_INCLUSIVE) runs first. After that the fragment is shown the same way as
            // REPLACEFRAGMENT.
            case MENU:
                if (mFragmentManager.getBackStackEntryCount() > 0) {
                    mFragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                showFragment(navEvent.mStringId, navEvent.mContainerId, navEvent.mAnimList, navEvent.mAddBackstack, navEvent.mArgs);
                break;
            // Uses mStringIds instead of mStringId and ignores mArgs, because addFragments sets no
            // arguments.
            case MULTIFRAGMENT:
                addFragments(navEvent.mStringIds, navEvent.mContainerId, navEvent.mAnimList, navEvent.mAddBackstack);
                break;
            case REPLACEFRAGMENT:
                showFragment(navEvent.mStringId, navEvent.mContainerId, navEvent.mAnimList, navEvent.mAddBackstack, navEvent.mArgs);
                break;
        }
    }

    /**
     * Does nothing when getBackStackEntryCount() is 0 or less, so an extra call with nothing to
     * remove has no effect.
     */
    public void removeFragment(){
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            // popBackStackImmediate pops synchronously, so the count read on the next line already
            // reflects the removed entry.
            mFragmentManager.popBackStackImmediate();

            if ((mFragmentManager.getBackStackEntryCount() - 1) >= 0) {
                String lastFragmentName = mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 1).getName();
            }
        }
    }

    /**
     * Shows one fragment in containerId, replacing whatever the container holds; unlike
     * addFragments, it can pass arguments and it knows nav_active_ride_fragment.
     */
    public void showFragment(Integer fragmentId, int containerId, ArrayList<Integer> animList, boolean addToBackstack, Bundle args){
        FragmentTransaction trans = mFragmentManager.beginTransaction();

        Fragment fragment = null;

        switch (fragmentId){
            case R.string.nav_about_fragment:
                fragment = AboutFragment.getInstance();
                break;
            case R.string.nav_active_ride_fragment:
                fragment = ActiveRideFragment.getInstance();
                break;
            case R.string.nav_forgot_password_fragment:
                fragment = ForgotPasswordFragment.getInstance();
                break;
            case R.string.nav_login_fragment:
                fragment = LoginFragment.getInstance();
                break;
            case R.string.nav_main_fragment:
                fragment = MainFragment.getInstance();
                break;
            case R.string.nav_map_fragment:
                fragment = MapFragment.getInstance();
                break;
            case R.string.nav_order_fragment:
                fragment = OrderFragment.getInstance();
                break;
            case R.string.nav_ordersummary_fragment:
                fragment = OrderSummaryFragment.getInstance();
                break;
            case R.string.nav_orders_overview_fragment:
                fragment = OrdersOverviewFragment.getInstance();
                break;
            case R.string.nav_payment_creditcard_fragment:
                fragment = CreditcardDetailFragment.getInstance();
                break;
            case R.string.nav_paymentsettings_fragment:
                fragment = PaymentSettingsFragment.getInstance();
                break;
            case R.string.nav_profile_fragment:
                fragment = ProfileFragment.getInstance();
                break;
            case R.string.nav_register_fragment:
                fragment = RegisterFragment.getInstance();
                break;
            case R.string.nav_validate_fragment:
                fragment = ValidateFBFragment.getInstance();
                break;
            case R.string.nav_validate_phone_fragment:
                fragment = ValidatePhoneNumberFragment.getInstance();
                break;
            case R.string.nav_vehicle_fragment:
                fragment = VehicleFragment.getInstance();
                break;
        }

        // A null args leaves untouched whatever arguments the fragment already holds.
        if(args != null){
            fragment.setArguments(args);
        }

        // The animations are set before replace so that they apply to it; the same 2-or-4 size
        // rule as in addFragments applies.
        if(animList != null){
            if(animList.size() == 2){
                trans.setCustomAnimations(animList.get(0), animList.get(1));
            } else if(animList.size() == 4){
                trans.setCustomAnimations(animList.get(0), animList.get(1), animList.get(2), animList.get(3));
            }
        }

        if(!addToBackstack) {
            trans.replace(containerId, fragment);
        } else {
            // replace with a tag stores that tag on the fragment, so getTag() on the next line
            // returns the class string, such as "class
            // com.peldafen.passenger.fragments.AboutFragment", which becomes the back-stack entry
            // name; no count is appended, so reaching the same fragment twice gives the same name.
            trans.replace(containerId, fragment, fragment.getClass().toString());
            trans.addToBackStack(fragment.getTag());
        }

        trans.commit();
    }

    /**
     * Only the login and main activity ids do anything; the intent is started through the fragment
     * in R.id.container, and that fragment's activity is then finished, so the current screen
     * closes behind the new one.
     */
    public void startActivity(int activityStringId, Context context){
        switch (activityStringId){
            case R.string.nav_login_activity:
                Intent loginIntent = new Intent(context, LoginActivity.class);
                // SINGLE_TOP reuses the target activity if it is already at the top of the task
                // instead of creating another.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // With an empty container, neither the start nor the finish happens, and the call
                // does nothing.
                if(mFragmentManager.findFragmentById(R.id.container) != null) {
                    mFragmentManager.findFragmentById(R.id.container).startActivity(loginIntent);
                    mFragmentManager.findFragmentById(R.id.container).getActivity().finish();
                }
                break;
            case R.string.nav_main_activity:
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if(mFragmentManager.findFragmentById(R.id.container) != null) {
                    mFragmentManager.findFragmentById(R.id.container).startActivity(intent);
                    mFragmentManager.findFragmentById(R.id.container).getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onEvent(OrderBackEvent event){
    }

    @Subscribe
    public void onEvent(OrderNextEvent event){
    }
}
