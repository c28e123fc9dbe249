/*
 * Lists the user's stored payment data. When opened while ordering, it lets the user pick either a
 * payment data entry or a simple payment method. The arguments set isOrdering, isOndemand and
 * isFixed. onActivityCreated loads all payment data, and in ordering mode also the payment
 * methods, then filters the entries and builds a PaymentSettingAdapter for mMethods. Outside
 * ordering, entries of one method id whose data is still empty are fetched again later by
 * pollData, which swaps the result into the adapter. Item clicks either open a detail screen
 * chosen by the keys in the entry's data, or post a sticky PaymentDataSelectedEvent and go back.
 * The fragment is registered on EventBus only between onResume and onPause, where it handles
 * CancelEvent and the sticky FinishSetupEvent.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.PaymentSettingAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.FinishSetupEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.PaymentDataSelectedEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PaymentSettingsFragment extends BaseFragment {

    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private TextView mSkip;
    private ListView mSimpleMethods, mMethods;
    private ViewGroup mFooter;
    private Button mAddPaymentData;
    /**
     * Replaced on each load. The click handler, pollData and the FinishSetupEvent handler all act
     * on whichever adapter is current. It is null until the first load finishes.
     */
    PaymentSettingAdapter mAdapter;
    private CharSequence[] mOptions = {"Instellen", "Selecteren"};
    /**
     * Read from the arguments in onActivityCreated. All three stay false when there are no
     * arguments.
     */
    private boolean isOndemand, isOrdering, isFixed;

    public static PaymentSettingsFragment getInstance() {
        return new PaymentSettingsFragment();
    }

    /**
     * Opens AddPaymentDataFragment with an empty arguments bundle and the four animations from
     * animlist. It is added to the back stack, so back returns here. The View parameter lets the
     * method serve as the add button's click listener.
     */
    private void openAddPaymentData(View view) {
        Fragment fragment = AddPaymentDataFragment.getInstance();
        Bundle bundle = new Bundle();

        fragment.setArguments(bundle);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Inside LoginActivity this leaves for the main activity. In MainActivity with an empty back
     * stack it closes the app. Otherwise it pops the back stack.
     */
    public void backPressed() {

        if (getActivity() instanceof LoginActivity) {
            EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
        } else if (getActivity() instanceof MainActivity && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
            EventBus.getDefault().post(new CloseAppEvent());
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && !getActivity().isFinishing()) {

            mMenuToolbar.setTitle(getString("title_paymentdata"));
            // With no arguments the add button keeps its layout styling.
            if (getArguments() != null) {
                isOrdering = getArguments().getBoolean(getString(R.string.bundle_isordering), false);
                isOndemand = getArguments().getBoolean(getString(R.string.bundle_isondemand), false);
                isFixed = getArguments().getBoolean(getString(R.string.bundle_fixed_price), false);
                if (mAddPaymentData != null) {
                    mAddPaymentData.setBackground(null);
                    mAddPaymentData.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                    mAddPaymentData.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
            }

            // The toolbar depends on the host activity. In MainActivity the skip link is hidden in
            // both modes. In LoginActivity it stays visible, and that later enables the continue
            // label.
            if (getActivity() instanceof LoginActivity) {
                mMenuToolbar.setLogo(R.drawable.close_black);
                mMenuToolbar.setMode(ToolbarMode.CANCEL);
            } else if (getActivity() instanceof MainActivity && !isOrdering) {
                mMenuToolbar.setLogo(R.drawable.ic_action_menu);
                mMenuToolbar.setMode(ToolbarMode.HAMBURGER);
                // Take away to press skip
                mSkip.setVisibility(View.GONE);
            } else if (getActivity() instanceof MainActivity && isOrdering) {
                mMenuToolbar.setLogo(R.drawable.back_arrow);
                mMenuToolbar.setMode(ToolbarMode.BACK);
                // Take away to press skip
                mSkip.setVisibility(View.GONE);
            }

            // Show the loader
            showLoader("loader");
            // Every path through both callbacks hides the "loader" loader while the fragment is
            // in its activity.
            Application.getAllPaymentData(new ListCallback<PaymentData>() {
                @Override
                public void onError(Throwable t) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Log.d("TEST", "onError getpaymentdata: " + t.getMessage());

                        showError(t);
                    }
                    hideLoader("loader");
                }

                @Override
                public void onSuccess(List<PaymentData> objects) {
                    // The fragment may have left its activity while the request ran.
                    if (getActivity() == null) return;
                    // The cast assumes the callback delivers an ArrayList, because entries are
                    // removed from it in place below.
                    ArrayList<PaymentData> filteredObjects = (ArrayList<PaymentData>) objects;
                    // When ordering, the available payment methods are loaded as well and the payment data is filtered against them
                    if (isOrdering) {
                        // isFixed and isOndemand go with the methods request. If that request
                        // fails, only the loader is hidden and no new adapter is built.
                        Application.getPaymentMethods(new ListCallback<PaymentMethod>() {
                            @Override
                            public void onError(Throwable t) {
                                hideLoader("loader");
                            }

                            @Override
                            public void onSuccess(List<PaymentMethod> objectslist) {


                                // Methods whose library is "simple-payment" become their own list
                                // for the adapter, beside the payment data entries.
                                ArrayList<PaymentMethod> simpleMethods = new ArrayList<>();
                                for (PaymentMethod method : objectslist) {
                                    if ("simple-payment".equals(method.getLibrary())) {
                                        simpleMethods.add(method);
                                    }
                                }
                                ArrayList<PaymentData> paymentDatas = new ArrayList<>();
                                // Walking backwards lets remove(i) run without shifting entries
                                // not yet visited. For example, in a list of three, removing index
                                // 2 leaves indices 0 and 1 in place.
                                for (int i = filteredObjects.size() - 1; i >= 0; i--) {
                                    PaymentData data = filteredObjects.get(i);
                                    // Only the first method with a matching id decides, because
                                    // both branches break. Data whose id matches no method is
                                    // neither kept nor removed, so it is simply left out of
                                    // paymentDatas.
                                    for (PaymentMethod method : objectslist) {
                                        // Data is kept for the method whose id it matches when it
                                        // has content or the method is sign2pay, and removed
                                        // there when it has none. on_account data also needs
                                        // status "accepted". getPaymentMethodId() must not be null.
                                        if (data.getPaymentMethodId().equals(method.getId()) && (!Utils.isNull(data.getData()) && !data.getData().isEmpty() || "sign2pay".equalsIgnoreCase(method.getTag()))
                                                && (!"on_account".equals(method.getTag()) || "accepted".equals(data.getData().get("status")))) {
                                            // Because the loop runs from the end, paymentDatas
                                            // ends up reversed. For example, kept entries [A, B,
                                            // C] become [C, B, A].
                                            paymentDatas.add(data);
                                            break;
                                        } else if (data.getPaymentMethodId().equals(method.getId()) && (Utils.isNull(data.getData()) || data.getData().isEmpty())) {
                                            Log.d("TEST", "onSuccess: removing payment data without data at " + i);
                                            filteredObjects.remove(i);
                                            break;
                                        }
                                    }
                                }
                                // The outer setAdapter below has already run by now, so this
                                // nested callback attaches the adapter itself, unless the view
                                // was destroyed while the request ran.
                                if (getActivity() != null && mMethods != null) {
                                    // In this mode the adapter also holds the simple methods,
                                    // which is why the click handler checks for PaymentMethod
                                    // items.
                                    mAdapter = new PaymentSettingAdapter(getActivity(), paymentDatas, simpleMethods, true, isOndemand);
                                    mMethods.setAdapter(mAdapter);
                                }
                                hideLoader("loader");
                            }
                        }, isFixed, isOndemand);
                    } else {
                        // The "loader" loader is hidden at once. Polled entries use the separate
                        // "loading" loader.
                        hideLoader("loader");
                        for (int i = filteredObjects.size() - 1; i >= 0; i--) {
                            PaymentData data = filteredObjects.get(i);
                            // For that one method id, entries are dropped when getData() is null
                            // and polled when it is empty. For every other id, null or empty data
                            // is dropped.
                            if ((data.getPaymentMethodId().equals("56a1001712f38e1bf1a800a7") && data.getData() == null) || (!data.getPaymentMethodId().equals("56a1001712f38e1bf1a800a7") && (data.getData() == null || data.getData().isEmpty()))) {
                                // Remove payment data that has no data
                                filteredObjects.remove(i);
                            } else if (data.getData().isEmpty()) {
                                // else start a pollrequest for this object
                                if (!isLoaderShowing("loading")) {
                                    // The "loading" loader is shown once, however many entries are
                                    // polled. The timer hides it after 10 seconds whatever the
                                    // polls return, for example after a failed poll.
                                    showLoader("loading");
                                    BackgroundExecutor.executeOnMainThread(() -> {
                                        if (isLoaderShowing("loading")) {
                                            hideLoader("loading");
                                        }
                                    }, 10000L);
                                }
                                // The poll runs 5000 ms later. Index i is the position pollData
                                // replaces in the adapter's list.
                                pollData(data.getId(), i, 5000);
                            }
                        }
                        // Outside ordering there is no simple-methods list, and false is passed
                        // for the flag that is true in ordering mode.
                        mAdapter = new PaymentSettingAdapter(getActivity(), filteredObjects, null, false, isOndemand);

                        if (mSkip != null) {
                            // The skip link is only visible in the LoginActivity flow. Once at
                            // least one entry exists, its label turns into continue.
                            if (mSkip.getVisibility() == View.VISIBLE && mAdapter.getCount() > 0) {
                                mSkip.setText(getString("button_continue"));
                            }
                        }
                    }

                    // In ordering mode this runs before the nested methods callback, so it
                    // attaches the previous adapter, which is null on the first load.
                    if (mMethods != null) {
                        mMethods.setAdapter(mAdapter);
                    }
                }
            }, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_payment, container, false);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mSkip = (TextView) mRootView.findViewById(R.id.payment_skip);

        mSkip.setText(getString("payment_skip"));
        // Skip always leads to the main activity, whatever the mode.
        mSkip.setOnClickListener(v -> EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext())));
        mMethods = (ListView) mRootView.findViewById(R.id.payment_mothodlist);
        mAddPaymentData = (Button) mRootView.findViewById(R.id.add_payment_data);
        mAddPaymentData.setOnClickListener(this::openAddPaymentData);

        mMethods.setOnItemClickListener((parent, view, position, id) -> {
            if (!isOrdering) {
                // The keys are checked in the order card, bank, paypal, debtor. The first key
                // present picks the screen. An entry whose data is null matches none of them.
                if (((PaymentData) mAdapter.getItem(position)).getData() != null && ((PaymentData) mAdapter.getItem(position)).getData().get("card") != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.bundle_creditcard), (PaymentData) mAdapter.getItem(position));
                    // Credit cards open through a navigation event. The bank, PayPal and debtor
                    // screens are opened with direct transactions, built the same way as
                    // openAddPaymentData.
                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_payment_creditcard_fragment, R.id.container, animlist, true, bundle));

                } else if (((PaymentData) mAdapter.getItem(position)).getData() != null && ((PaymentData) mAdapter.getItem(position)).getData().get("bank") != null) {
                    Fragment fragment = IdealDetailFragment.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.bundle_ideal_bank), (PaymentData) mAdapter.getItem(position));
                    fragment.setArguments(bundle);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
                    ft.replace(R.id.container, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                } else if (((PaymentData) mAdapter.getItem(position)).getData() != null && ((PaymentData) mAdapter.getItem(position)).getData().get("paypal") != null) {
                    Fragment fragment = PaypalDetailFragment.getInstance();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(R.string.bundle_paypal), (PaymentData) mAdapter.getItem(position));
                    fragment.setArguments(bundle);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
                    ft.replace(R.id.container, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                } else if (((PaymentData) mAdapter.getItem(position)).getData() != null && ((PaymentData) mAdapter.getItem(position)).getData().get("debtor") != null) {
                    Fragment fragment = OnAccountDetailsFragment.getInstance();
                    Bundle bundle = new Bundle();
                    // OnAccountDetailsFragment gets the entry under the same bundle_paypal key as
                    // the PayPal screen.
                    bundle.putSerializable(getString(R.string.bundle_paypal), (PaymentData) mAdapter.getItem(position));
                    fragment.setArguments(bundle);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
                    ft.replace(R.id.container, fragment);
                    ft.addToBackStack(null);
                    ft.commit();

                } else if (((PaymentData) mAdapter.getItem(position)).getData().isEmpty()) {
                    // An entry with empty data only offers deletion. After the backend destroy
                    // succeeds, the item at the clicked position is removed from the adapter's
                    // list and the list is refreshed.
                    new AlertDialog.Builder(getContext()).setMessage(getString("delete_paymentdata")).setPositiveButton(getString("yes"), (dialog, which)
                            -> ((PaymentData) mAdapter.getItem(position)).destroy(new VoidCallback() {
                        @Override
                        public void onError(Throwable t) {
                            showError(t);
                        }

                        @Override
                        public void onSuccess() {
                            mAdapter.getListItems().remove(position);
                            mAdapter.notifyDataSetChanged();
                            hideLoader("loader");
                        }
                    })).setNegativeButton(getString("no"), null).show();
                }

            } else {
                // When ordering
                if (mAdapter.getItem(position) instanceof PaymentData && !Utils.isNull(((PaymentData) mAdapter.getItem(position)).getData())) {
                    // The event is sticky, so the screen revealed by the pop receives it even if
                    // it registers after the post. It carries the entry's payment method id.
                    EventBus.getDefault().postSticky(new PaymentDataSelectedEvent((PaymentData) mAdapter.getItem(position), ((PaymentData) mAdapter.getItem(position)).getPaymentMethodId()));
                } else if (mAdapter.getItem(position) instanceof PaymentMethod) {
                    // A chosen simple method is sent with null payment data and the method's id.
                    // Any other item posts nothing but still pops back.
                    EventBus.getDefault().postSticky(new PaymentDataSelectedEvent(null, ((PaymentMethod) mAdapter.getItem(position)).getId()));
                }
                getActivity().getSupportFragmentManager().popBackStack();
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
        // mAddPaymentData and mAdapter outlive the view. The nested callbacks and onResume check
        // mMethods for null before using it.
        mRootView = null;
        mMenuToolbar = null;
        mSkip = null;
        mMethods = null;
    }

    /**
     * Only delivered while resumed. Cancel always leads to the main activity.
     */
    @Subscribe
    public void onEvent(CancelEvent event) {
        EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));

    }

    @Override
    public void onPause() {
        super.onPause();
        // Events posted while paused are missed, except the sticky FinishSetupEvent, which is
        // delivered when onResume registers again.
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
        // Reattaches the kept adapter when the list has none, for example after the view is
        // recreated from the back stack.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mMethods != null) {
                if (mAdapter != null) {
                    if (mMethods.getAdapter() == null) {
                        mMethods.setAdapter(mAdapter);
                    }
                }
            }
        }
    }

    /**
     * A single fetch, run on the main thread after delay ms and not repeated. If the data is still
     * empty, the entry stays as it was and only the loader is hidden. Nothing runs when the view
     * is already gone.
     */
    public void pollData(final String id, int position, int delay) {
        BackgroundExecutor.executeOnMainThread(() -> {
            // If the the view exists, so the activity has not been destroyed in the meantime, proceed with the polling
            if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                Backend.getDefault().getPaymentManager().getPaymentDataRepository().findById(id, new ObjectCallback<PaymentData>() {
                    @Override
                    public void onError(Throwable t) {
                        showError(t);
                    }

                    @Override
                    public void onSuccess(PaymentData object) {
                        // This assumes getData() is non-null on the fetched object.
                        if (object != null && !object.getData().isEmpty()) {
                            mAdapter.getListItems().set(position, object);
                            mAdapter.notifyDataSetChanged();
                        }
                        hideLoader("loading");
                    }
                });

            }
        }, delay);
    }

    /**
     * Being sticky, an event posted before registration arrives when onResume registers. It is
     * removed at the end so it is not delivered again on the next resume.
     */
    @Subscribe(sticky = true)
    public void onEvent(FinishSetupEvent event) {
        Log.d("test", "onEvent: onfisnifhsetupevent");
        if (event.isSuccess()) {
            if (event.getData() != null) {
                try {
                    // Expects data.account to be a map holding masked_iban and a bank map. A
                    // missing key or wrong type lands in the catch below.
                    Map<String, Object> account = (Map<String, Object>) event.getData().get("account");
                    String iban = String.valueOf(account.get("masked_iban"));

                    Map<String, Object> bank = (Map<String, Object>) account.get("bank");
                    String bankName = String.valueOf(bank.get("bank_name"));
                    if (Boolean.TRUE.equals(bank.get("has_logo"))) {
                        String logoUrl = String.valueOf(bank.get("logo"));
                    }


                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();

                } catch (ClassCastException | NullPointerException e) {
                    // The account data did not have the expected structure
                    e.printStackTrace();
                    // Returning here skips both the navigation and the sticky-event removal below.
                    return;
                }
            }
            // After a successful setup, LoginActivity moves on to the main activity. MainActivity
            // goes back only when the back stack has entries.
            if (getActivity() instanceof LoginActivity) {

                EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
            } else if (getActivity() instanceof MainActivity) {

                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {

                    EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
                }
            }
        } else {
            Throwable error = event.getError();
            // A failed setup only shows the error's message, in a dialog with an OK button.
            new AlertDialog.Builder(getActivity()).setMessage(error.getMessage()).setNeutralButton(getString("ok"), null).show();
        }
        EventBus.getDefault().removeStickyEvent(event);

    }


}
