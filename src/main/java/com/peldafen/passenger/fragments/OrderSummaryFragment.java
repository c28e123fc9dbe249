/*
 * Shows the summary of a ride booking, takes the passenger's last choices, and turns them into a
 * saved ride, a payment and a processed order. onCreate reads the arguments, picks a stored
 * default payment data, loads the ride and links it to an order. onActivityCreated fills the views
 * and loads the payment methods before showing the payment choice and the price. The confirm
 * button saves the ride, then onPerformPayment creates or updates the Payment and hands it to
 * processPayment, startIdeal or authorisePayment, which lead to processOrder or
 * processOrderRequest. EventBus events for coupons, chosen payment data and payment results change
 * the shared price and payment fields between these steps.
 */
package com.peldafen.passenger.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.BuildConfig;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Order;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.Ride;
import com.peldafen.passenger.events.CouponEvent;
import com.peldafen.passenger.events.EventPaymentSuccessful;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.PaymentDataSelectedEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.base.AbstractInstant;

/**
 * Most state lives in fields that the asynchronous callbacks below read and write. Results arrive
 * on callbacks, so the order of steps is set by the calls each callback makes next, not by the
 * order of the methods in the class.
 */
public class OrderSummaryFragment extends BaseFragment {

    private final static String TAG = "OderSummaryFragment";
    private ViewGroup mRootView;
    private ViewGroup mDestinationContainer;
    private ViewGroup mTimeContainer;
    /**
     * The time, pickup, people and flight number containers are only looked up in onCreateView;
     * the code here never reads them after that.
     */
    private ViewGroup mPickupContainer;
    private ViewGroup mPeopleContainer;
    private ViewGroup mPaymentMethodeContainer;
    private ViewGroup mFlightNumberContainer;

    /**
     * Text views that initViews fills from the ride; the POI lookup may later overwrite pickup and
     * destination with POI names.
     */
    private TextView mDestination;
    private TextView mPickupLoc;
    private TextView mTime;
    private TextView mPrice;
    private TextView mPriceHeader;

    /**
     * Position 0 means one passenger; the confirm handler stores position + 1 as the passenger
     * count.
     */
    private Spinner mPeopleCount;
    private AppCompatEditText mFlightNumber;
    private AppCompatEditText mDriverNote;

    private ViewGroup mAddCoupon;
    private TextView mCouponText;
    /**
     * True after a CouponEvent until the coupon row is clicked again. While true, a click on the
     * coupon row removes the coupon instead of opening CouponFragment, and onPerformPayment may go
     * on without a method when the ride amount is "0".
     */
    private boolean mCouponActive;

    private TextView mPaymentDataLabel;
    private TextView mPaymentDataNumber;
    private ImageView mPaymentDataIcon;
    private Button mConfirm;

    private Ride mRide;
    /**
     * Current total, including mPaymentCost, in hundredths of the shown currency unit, since
     * setPriceText divides by 100 to display it. The bundle price sets it at creation, and a
     * coupon or its removal resets it.
     */
    private long mNettoPrice;
    /** The transaction cost already added to mNettoPrice. */
    private long mPaymentCost;
    /**
     * Payment being set up for the current order. onPerformPayment creates it, fetches it or
     * reuses it, and the authorise, process and payment-result handlers replace it with what the
     * server returns.
     */
    private Payment mPayment;
    private MenuToolbar mMenuToolbar;
    /**
     * Set while an authorize or process call is in flight, so a second confirm tap cannot start a
     * duplicate call before the first one answers.
     */
    private boolean mProcessingPayment;
    /**
     * Set while process or processRequest runs on the order. The payment callbacks check it so
     * they never start a second order call.
     */
    private boolean mProcessingOrder;
    private List<PaymentMethod> mPaymentMethods;
    /**
     * Payment method id compared with PaymentMethod.getId(). It picks the transaction cost in
     * setPriceText and the flow in onPerformPayment, and it can be set by setSelectedPaymentData,
     * by the selection event, or from the stored default preference.
     */
    private String mSelectedMethodId;
    /**
     * Pickup time formatted by initViews in the device's 12- or 24-hour style; it stays null for
     * on-demand rides or rides without a requested date.
     */
    private String mDate;
    /**
     * Set by the POI lookup in initViews when the departure or destination POI has type "airport"
     * (case ignored). Neither flag is cleared, and they are only ever set to true.
     */
    private boolean mIsDepPoiAirport;
    private boolean mIsDestPoiAirport;
    /**
     * From the bundle_fixed_price argument. True gives an exact price, the coupon row and a real
     * payment amount; false gives an estimated range, no coupon row and a payment amount of "0".
     */
    private boolean mIsFixedAmount;
    /**
     * Instant orders never show the destination row.
     */
    private boolean mIsInstantOrder;
    /**
     * Stored payment data (card, account and so on) chosen for this order, or null when only a
     * plain method id is chosen.
     */
    private PaymentData mSelectedPaymentData;
    /**
     * Supplier id from the arguments, or null. When it is set, stored "simple-payment" data is not
     * offered, the default-method fallback is skipped, and ASAP bookings move the ride or order to
     * this company before the request is sent.
     */
    private String mAlternativeSupplier;
    /**
     * Chooses processOrderRequest over processOrder and decides the payment trigger written on
     * confirm.
     */
    private boolean mIsAsapBooking;
    private String mVehicleType;
    /**
     * Set by the sticky PaymentDataSelectedEvent and cleared in onPause. While it is true,
     * setSelectedPaymentData leaves the user's fresh choice alone when the methods finish loading.
     */
    private boolean mEventHandled;

    /**
     * Returns an instance with no arguments. Callers must still call setArguments, because
     * onCreate reads getArguments() without a null check.
     */
    public static OrderSummaryFragment getInstance() {
        return new OrderSummaryFragment();
    }

    private void initViews() {
        // The destination row is hidden for instant orders and for rides without a destination;
        // otherwise it shows the destination address line.
        if (mIsInstantOrder || mRide.getDestination() == null) {
            mDestinationContainer.setVisibility(View.GONE);
        } else if (mRide.getDestination() != null) {
            mDestination.setText(mRide.getDestination().getAddressLine());
        }
        if (mRide.getDeparture() != null) {
            mPickupLoc.setText(mRide.getDeparture().getAddressLine());
        }
        // The time is only shown for rides that are not on demand and have a requested date. It is
        // parsed with sReadFormatSecondary and written back in the device's 12- or 24-hour style.
        if (!Utils.isNull(mRide.getRequestedDate()) && !mRide.getOnDemand()) {
            final AbstractInstant dt = sReadFormatSecondary.parseDateTime(mRide.getRequestedDate());
            if (dt != null) {
                if (DateFormat.is24HourFormat(getActivity())) {
                    mDate = dt.toString(sDateFormatSecondary);
                } else {
                    mDate = dt.toString(sDateFormat12Hour);
                }
                if (mDate != null && !mDate.isEmpty()) {
                    mTime.setText(mDate);
                }
            }
        }
        // The POI lookup runs when either end of the ride carries a POI code. It reads the cached
        // list, so the names may appear after the first layout.
        if (mRide.getDeparture() != null && (mRide.getDeparture().getPoiCode() != null && !mRide.getDeparture().getPoiCode().isEmpty()) || (mRide.getDestination() != null && (mRide.getDestination().getPoiCode() != null && !mRide.getDestination().getPoiCode().isEmpty()))) {
            Backend.getDefault().getCompanyManager().getPOIRepository()
                    .fetchCacheAll(new ListCallback<POI>() {
                        @Override
                        public void onSuccess(List<POI> pois) {
                            // Each POI is compared with the departure code first and only then
                            // with the destination code, so a POI whose code matches both sets
                            // only the pickup text.
                            for (POI poi : pois) {
                                if (poi.getCode().equals(mRide.getDeparture().getPoiCode())) {
                                    mPickupLoc.setText(poi.getName());
                                    if ("airport".equalsIgnoreCase(poi.getType())) {
                                        mIsDepPoiAirport = true;
                                    }
                                } else if (mRide.getDestination() != null && poi.getCode().equals(mRide.getDestination().getPoiCode())) {
                                    mDestination.setText(poi.getName());
                                    if ("airport".equalsIgnoreCase(poi.getType())) {
                                        mIsDestPoiAirport = true;
                                    }
                                }
                            }
                        }

                        // If the lookup fails, the plain address lines set above stay on screen.
                        @Override
                        public void onError(Throwable t) {
                        }
                    });
        }
    }

    private void onCouponClicked(View v) {
        // Nothing happens until the ride has loaded in onCreate.
        if (mRide != null) {
            if (!mCouponActive) {
                // Opens CouponFragment and passes it the calculated amount. The fragment is added
                // on top of this one rather than replacing it, and the discounted price comes back
                // through the CouponEvent handler.
                Fragment couponFragment = new CouponFragment();
                Bundle extras = new Bundle();
                extras.putString(getString(R.string.bundle_price), mRide.getCalculatedAmount());
                couponFragment.setArguments(extras);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit);
                ft.add(R.id.container, couponFragment);
                ft.addToBackStack(null);
                ft.commit();
            } else {
                // Removing the coupon puts the calculated amount back as the price and zeroes
                // mPaymentCost, so setPriceText adds the transaction cost again from scratch. For
                // example, with a calculated amount of "2000" and a 125 cost, the price returns to
                // 2125. The payment row is shown again because a zero coupon price had hidden it.
                mRide.setAmount(null);
                mRide.setCouponId(null);
                mNettoPrice = Long.valueOf(mRide.getCalculatedAmount());
                mPaymentCost = 0;
                mCouponText.setText(getString("coupon_add"));
                mPriceHeader.setText(getString("on_meter_fixed"));
                mPaymentMethodeContainer.setVisibility(View.VISIBLE);
                mCouponActive = false;
                setPriceText();
            }
        }
    }

    /**
     * Creates or updates the payment of the current order and starts the matching payment flow.
     */
    final void onPerformPayment() {
        // The flow goes on when a coupon is active and the ride amount is "0", or when a non-empty
        // method id is chosen. In every other case the else branch shows the no-payment-method
        // dialog.
        if ((mCouponActive && (!mCouponActive || "0".equals(mRide.getAmount()))) ||
                !(Utils.isNull(mSelectedMethodId) || mSelectedMethodId.equals(""))) {
            showLoader("loading");

            // Estimated-price orders send a payment amount of "0", so they always end in
            // processPayment. Fixed-price orders send the ride amount that the confirm handler
            // copied from mNettoPrice.
            String nettoPrice = "0";
            if (mIsFixedAmount) {
                nettoPrice = String.valueOf(mRide.getAmount());
            }

            final String price = nettoPrice;

            // A payment kept from an earlier attempt is updated and saved only while the current
            // order still has no payments. Otherwise the payment is fetched from the order, so the
            // server's copy is the one that gets updated.
            if (mPayment != null && Utils.isNull(Backend.getDefault().getOrderManager().getCurrentOrder().getPayments())) {
                mPayment.setPaymentMethodId(mSelectedMethodId);
                if (mSelectedPaymentData != null) {
                    mPayment.setPaymentDataId(mSelectedPaymentData.getId());
                }
                mPayment.setOrderId(mRide.getOrderId());
                mPayment.setAmount(nettoPrice);

                mPayment.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        // The same dispatch follows every successful save or post below. An amount
                        // of "0" goes to processPayment. A non-zero amount goes to startIdeal for
                        // one fixed method id and to authorisePayment for any other.
                        if ("0".equals(price)) {
                            processPayment();
                        } else {
                            if ("59cd1209cfba2b28a8b21639".equals(mSelectedMethodId)) {
                                startIdeal();
                            } else {
                                authorisePayment();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        hideLoader("loading");
                        if (t instanceof APIError) {
                            // A DEMO_PAYMENT error shows its own dialog; any other error goes to
                            // the generic error display.
                            if ("DEMO_PAYMENT".equals(((APIError) t).getCode())) {

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                dialogBuilder.setMessage(getString("demo_payment_selected"));
                                dialogBuilder.setPositiveButton(getString("ok"), null);
                                dialogBuilder.show();

                            } else {
                                showError(t);
                            }

                        } else {
                            showError(t);
                        }
                    }
                });
            } else {
                // The order's existing payment is fetched first. If it exists, it gets the current
                // method, data id, order id and amount and is saved, and the result goes through
                // the same dispatch.
                Backend.getDefault().getOrderManager().getOrderRepository().getPayment(mRide.getOrderId(), new ObjectCallback<Payment>() {

                    @Override
                    public void onSuccess(Payment payment) {
                        mPayment = payment;
                        mPayment.setPaymentMethodId(mSelectedMethodId);
                        if (mSelectedPaymentData != null) {
                            mPayment.setPaymentDataId(mSelectedPaymentData.getId());
                        }
                        mPayment.setOrderId(mRide.getOrderId());
                        mPayment.setAmount(price);

                        mPayment.save(new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                if ("0".equals(price)) {
                                    processPayment();
                                } else {
                                    if ("59cd1209cfba2b28a8b21639".equals(mSelectedMethodId)) {
                                        startIdeal();
                                    } else {
                                        authorisePayment();
                                    }
                                }
                            }

                            @Override
                            public void onError(Throwable t) {
                                hideLoader("loading");
                                showError(t);
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable t) {
                        // No payment could be fetched, so a new one is built from the current
                        // choice. It is posted only when the order still lists no payments.
                        if (mSelectedPaymentData != null) {
                            mPayment = Backend.getDefault().getPaymentManager().newPayment(mSelectedMethodId, mSelectedPaymentData.getId(), mRide.getOrderId(), price);
                        } else {
                            mPayment = Backend.getDefault().getPaymentManager().newPayment(mSelectedMethodId, null, mRide.getOrderId(), price);
                        }

                        if (Utils.isNull(Backend.getDefault().getOrderManager().getCurrentOrder().getPayments())) {
                            Backend.getDefault().getOrderManager().getOrderRepository().postPayment(mRide.getOrderId(), mPayment, new ObjectCallback<Payment>() {
                                @Override
                                public void onSuccess(Payment payment) {
                                    mPayment = payment;

                                    if ("0".equals(price)) {
                                        processPayment();
                                    } else {
                                        if ("59cd1209cfba2b28a8b21639".equals(mSelectedMethodId)) {
                                            startIdeal();
                                        } else {
                                            authorisePayment();
                                        }
                                    }

                                }

                                @Override
                                public void onError(Throwable t) {
                                    hideLoader("loading");
                                    if (t instanceof APIError) {
                                        if ("DEMO_PAYMENT".equals(((APIError) t).getCode())) {
                                            // After a DEMO_PAYMENT error the built payment is
                                            // dropped, so the next confirm starts over with a
                                            // fetch.
                                            mPayment = null;

                                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                            dialogBuilder.setMessage(getString("demo_payment_selected"));
                                            dialogBuilder.setPositiveButton(getString("ok"), null);
                                            dialogBuilder.show();

                                        } else if (t != null && t.getMessage().startsWith("HasOne relation")) {
                                            //The order already has a payment; fetch it and update it instead
                                            showLoader("loading");
                                            Backend.getDefault().getOrderManager().getOrderRepository().getPayment(mRide.getOrderId(), new ObjectCallback<Payment>() {

                                                @Override
                                                public void onSuccess(Payment payment) {
                                                    mPayment = payment;
                                                    mPayment.setPaymentMethodId(mSelectedMethodId);
                                                    if (mSelectedPaymentData != null) {
                                                        mPayment.setPaymentDataId(mSelectedPaymentData.getId());
                                                    }
                                                    mPayment.setOrderId(mRide.getOrderId());
                                                    mPayment.setAmount(price);

                                                    mPayment.save(new VoidCallback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            hideLoader("loading");
                                                            if ("0".equals(price)) {
                                                                processPayment();
                                                            } else {
                                                                if ("59cd1209cfba2b28a8b21639".equals(mSelectedMethodId)) {
                                                                    startIdeal();
                                                                } else {
                                                                    authorisePayment();
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(Throwable t) {
                                                            hideLoader("loading");
                                                            showError(t);
                                                        }
                                                    });
                                                }

                                                // If this second fetch also fails, a fresh payment
                                                // is only built locally and nothing is posted, so
                                                // the user has to confirm again.
                                                @Override
                                                public void onError(Throwable t) {
                                                    hideLoader("loading");
                                                    if (mSelectedPaymentData != null) {
                                                        mPayment = Backend.getDefault().getPaymentManager().newPayment(mSelectedMethodId, mSelectedPaymentData.getId(), mRide.getOrderId(), price);
                                                    } else {
                                                        mPayment = Backend.getDefault().getPaymentManager().newPayment(mSelectedMethodId, null, mRide.getOrderId(), price);
                                                    }
                                                }
                                            });
                                        } else {
                                            showError(t);
                                        }
                                    } else {
                                        showError(t);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // No payment can be made, either because no method is chosen or because a coupon is
            // active but the amount is not "0".
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(getString("error_title"));
            dialogBuilder.setMessage(getString("error_no_payment_method"));
            dialogBuilder.setNeutralButton(getString("ok"), null);
            dialogBuilder.show();
        }

    }

    /**
     * Flags the order as being processed so that payment callbacks arriving meanwhile do not call
     * it a second time.
     */
    private void processOrder() {
        mProcessingOrder = true;
        final Order currentOrder = Backend.getDefault().getOrderManager().getCurrentOrder();
        currentOrder.process(currentOrder.getId(), new ObjectCallback<Order>() {
            @Override
            public void onSuccess(Order order) {
                // The first method used is remembered as the default, never overwriting an
                // existing one. Stored payment data is saved by its id, and a plain method is
                // saved by its method id.
                if ("".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""))) {
                    if (mSelectedPaymentData != null) {
                        Application.setPrefString(R.string.shared_pref_default_paymentmethod, mSelectedPaymentData.getId());
                    } else if (mSelectedMethodId != null) {
                        Application.setPrefString(R.string.shared_pref_default_paymentmethod, mSelectedMethodId);
                    }
                }

                mProcessingOrder = false;
                // The current order and ride are cleared from the order manager, so the next
                // booking creates a new order instead of reusing this one.
                Backend.getDefault().getOrderManager().setCurrentOrderId(null);
                Backend.getDefault().getOrderManager().setCurrentOrder(null);
                Backend.getDefault().getOrderManager().setCurrentRideId(null);
                Backend.getDefault().getOrderManager().setCurrentRide(null);
                // Copies the foreign id of the first ride in the returned order and the tag of the
                // order payment's method onto the local ride before passing it to the active-ride
                // screen.
                mRide.setForeignId(order.getRides().get(0).getForeignId());
                mRide.setPaymentMethod(order.getPayments().getPaymentMethod().getTag());
                mRide.setOrder(order);
                // If the fragment was detached while the call ran, no navigation happens.
                if (getActivity() == null) {
                    return;
                }

                Bundle args = new Bundle();
                args.putSerializable(getString(R.string.bundle_ride), mRide);

                // Asks the menu-level navigation to show the active ride screen, with the finished
                // ride in the arguments.
                EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_active_ride_fragment, R.id.container, animlist, false, args));
                hideLoader("loading");
            }

            @Override
            public void onError(Throwable t) {
                hideLoader("loading");
                mProcessingOrder = false;
                showError(t);
            }
        });
    }

    /**
     * Updates the view with total price.
     */
    private void setPriceText() {
        // The caller needs an attached activity because of getString and DecimalFormat. Before the
        // payment methods have loaded this does nothing, which is why onActivityCreated calls it
        // again once they arrive.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mPaymentMethods != null) {

                // Only the selected method adds cost; with no match, or a method with no costs,
                // the cost is 0.
                long paymentCost = 0;

                for (PaymentMethod method : mPaymentMethods) {
                    if (method.getId().equals(mSelectedMethodId)) {

                        if (method.getTransactionPercentage() != 0 && method.getTransactionCosts() != 0) {
                            // The percentage applies to mNettoPrice - mPaymentCost, the price
                            // without the cost added last time. For example, a base of 2000 with
                            // percentage 5 and costs 25 gives 2000/100*0.05 = 1.0, plus 25/100 =
                            // 0.25, so 1.25*100 = 125.
                            float transactionPercentageCosts = (mNettoPrice - mPaymentCost) / 100f * ((float) method.getTransactionPercentage() / 100);
                            paymentCost = (long) ((transactionPercentageCosts + (method.getTransactionCosts() / 100f)) * 100);
                        } else if (method.getTransactionPercentage() != 0) {
                            float transactionPercentageCosts = (mNettoPrice - mPaymentCost) / 100f * ((float) method.getTransactionPercentage() / 100);
                            // Percentage only: a base of 2000 with percentage 5 gives 1.0*100 =
                            // 100.
                            paymentCost = (long) (transactionPercentageCosts * 100);
                        } else if (method.getTransactionCosts() != 0) {
                            float transactionCosts = method.getTransactionCosts() / 100f;
                            // Fixed cost only: 25 becomes 0.25, then 25 again; the float round
                            // trip leaves the value unchanged here.
                            paymentCost = (long) (transactionCosts * 100);
                        }

                    }

                }
                // Only the difference from the previous cost is added, so repeated calls do not
                // stack the cost. For example, 2000 with cost 125 becomes 2125; the next call
                // computes on 2125 - 125 = 2000, again gets 125, and adds 0.
                long previousCost = mPaymentCost;
                mPaymentCost = paymentCost;

                DecimalFormat decimalFormat = new DecimalFormat(getString(R.string.currency_format));
                if (mIsFixedAmount) {
                    // A fixed price shows the exact total with at least two decimals, after
                    // mNettoPrice is divided by 100.
                    decimalFormat.setMinimumFractionDigits(2);
                    float number = 0;
                    mNettoPrice += paymentCost - previousCost;
                    number = (float) mNettoPrice / 100;
                    String theAmount = decimalFormat.format(number);
                    mPrice.setText(getString("currency") + " " + theAmount);

                } else {
                    mNettoPrice += paymentCost - previousCost;
                    float numberLow = 0;
                    float numberHigh = 0;
                    // An estimated price shows a range. The net price is scaled by the lower and
                    // upper BuildConfig multipliers, then the low end is rounded down and the high
                    // end up after dividing by 100.
                    numberLow = (float) (mNettoPrice * BuildConfig.ESTIMATE_LOWER_MULTIPLIER) / 100;
                    numberHigh = (float) (mNettoPrice * BuildConfig.ESTIMATE_HIGHER_MULTIPLIER) / 100;
                    String theLowAmount = decimalFormat.format(Math.floor(numberLow));
                    String theHighAmount = decimalFormat.format(Math.ceil(numberHigh));
                    // A net price of 0 or less shows the on-meter text instead of a range and
                    // hides the price header.
                    if (mNettoPrice > 0) {
                        mPrice.setText(String.format("%s%s - %s", getString("currency"), theLowAmount, theHighAmount));
                    } else {
                        mPrice.setText(String.format("%s", getString("on_meter")));
                        mPriceHeader.setVisibility(View.GONE);
                    }
                }

            }
        }

    }

    /**
     * Chooses which payment choice is shown when the methods load. In order it tries the stored
     * payment data, then the remembered default method id, and finally a "select" prompt. It also
     * sets mSelectedMethodId, which setPriceText needs, so it must run before setPriceText.
     */
    private void setSelectedPaymentData() {
        //Skip when a payment method has been chosen through an event.
        if (!mEventHandled) {

            // The stored payment data is matched with its method in the loaded list.
            if (mSelectedPaymentData != null && mPaymentMethods != null) {
                boolean found = false;
                for (PaymentMethod method : mPaymentMethods) {

                    if (mSelectedPaymentData.getPaymentMethodId().equals(method.getId())) {

                        // Data of a "simple-payment" method is not offered when an alternative
                        // supplier is set. In that case the selection is cleared and the prompt is
                        // shown.
                        if (!method.getLibrary().equals("simple-payment") || mAlternativeSupplier == null) {
                            if (!Utils.isNull(mSelectedPaymentData.getCardNumber())) {
                                mPaymentDataNumber.setText(mSelectedPaymentData.getCardNumber());
                                mPaymentDataNumber.setVisibility(View.VISIBLE);
                            } else {
                                Log.e("TEST", "setSelectedPaymentData: geen cardnumber");
                                mPaymentDataNumber.setVisibility(View.GONE);
                            }

                            if (!Utils.isNull(mSelectedPaymentData.getLabel()) && !mSelectedPaymentData.getLabel().isEmpty()) {
                                mPaymentDataLabel.setText(mSelectedPaymentData.getLabel());
                            } else {
                                mPaymentDataLabel.setText(mSelectedPaymentData.getHolderName());
                            }
                            mPaymentDataLabel.setVisibility(View.VISIBLE);

                            mPaymentDataIcon.setVisibility(View.VISIBLE);
                            // Icon name: card-type data with a brand uses "ady_card_<brand>",
                            // other non-paypal data uses the brand itself, and paypal keeps
                            // "paypal". The name is looked up as a mipmap, with the credit card
                            // drawable as fallback.
                            String usedBrand = "paypal";
                            if (mSelectedPaymentData.getBrand() != null && mSelectedPaymentData.getType().equalsIgnoreCase("card")) {
                                usedBrand = String.format("ady_card_%s", mSelectedPaymentData.getBrand());
                            } else if (!"paypal".equals(mSelectedPaymentData.getType())) {
                                usedBrand = mSelectedPaymentData.getBrand();
                            }
                            int imageId = Application.getSharedInstance().getResId(usedBrand, "mipmap");
                            if (!Utils.isNull(imageId)) {
                                mPaymentDataIcon.setImageResource(imageId);
                            } else {
                                mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                            }
                            mSelectedMethodId = mSelectedPaymentData.getPaymentMethodId();
                            found = true;
                            break;
                        } else {
                            mPaymentDataNumber.setText(getString("select_paymentdata"));
                            mPaymentDataLabel.setVisibility(View.GONE);
                            mPaymentDataIcon.setVisibility(View.GONE);
                            mSelectedPaymentData = null;
                            break;
                        }


                    }
                }
                // Even when a match is found, data with neither a card number nor a label to show
                // falls back to the prompt.
                if (found) {
                    if (mPaymentDataNumber.getText().toString().trim().isEmpty() && mPaymentDataLabel.getText().toString().trim().isEmpty()) {
                        mPaymentDataNumber.setText(getString("select_paymentdata"));
                        mPaymentDataLabel.setVisibility(View.GONE);
                        mPaymentDataIcon.setVisibility(View.GONE);
                    } else {
                        return;
                    }
                } else {
                    mPaymentDataNumber.setText(getString("select_paymentdata"));
                    mPaymentDataLabel.setVisibility(View.GONE);
                    mPaymentDataIcon.setVisibility(View.GONE);
                }

            } else if (!"".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "")) && !Utils.isNull(mPaymentMethods) && mAlternativeSupplier == null) {
                //Fall back to the previously used payment method

                boolean found = false;
                mSelectedMethodId = Application.getPrefString(R.string.shared_pref_default_paymentmethod, "");
                Log.e("TEST", "setSelectedPaymentData: que " + mSelectedMethodId);
                for (PaymentMethod method : mPaymentMethods) {
                    if (!method.getId().equals(mSelectedMethodId)) {
                        continue;
                    }

                    found = true;
                    // The method tag is also used as a string key for the label shown.
                    mPaymentDataNumber.setText(getString(method.getTag()));
                    if ("creditcard_in_cab".equals(method.getTag())) {
                        mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                    } else if ("cash_in_cab".equals(method.getTag())) {
                        mPaymentDataIcon.setImageResource(R.drawable.cash);
                    } else if ("debitcard_in_cab".equals(method.getTag())) {
                        mPaymentDataIcon.setImageResource(R.drawable.pin);
                    } else if ("adyen_ideal_direct".equals(method.getTag())) {
                        mPaymentDataIcon.setImageResource(R.drawable.icon_ideal);
                    } else {
                        // Only the four in-cab and direct tags are kept as a default. Any other
                        // tag clears the method id, so onPerformPayment will ask for a method.
                        mSelectedMethodId = null;
                    }
                    break;
                }
                if (!found) {
                    mSelectedMethodId = null;
                }
                // An empty label means nothing usable was found, so the prompt is shown instead.
                if (mPaymentDataNumber.getText().toString().trim().isEmpty()) {
                    mPaymentDataNumber.setText(getString("select_paymentdata"));
                    mPaymentDataLabel.setVisibility(View.GONE);
                    mPaymentDataIcon.setVisibility(View.GONE);
                } else {
                    mPaymentDataLabel.setVisibility(View.GONE);
                    mPaymentDataNumber.setVisibility(View.VISIBLE);
                    mPaymentDataIcon.setVisibility(View.VISIBLE);

                }
            } else {
                // There is neither stored data nor a default (or a supplier is set), so the user
                // has to pick a method.
                mPaymentDataNumber.setText(getString("select_paymentdata"));
                mPaymentDataLabel.setVisibility(View.GONE);
                mPaymentDataIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the bank selection screen for the saved payment and passes the order id, payment
     * amount and payment id. It replaces this fragment and goes on the back stack, so back returns
     * here.
     */
    private void startIdeal() {
        Fragment fragment = IdealBankSelectFragment.getInstance();
        Bundle extras = new Bundle();
        extras.putBoolean(getString(R.string.bundle_booking_ride), true);
        extras.putString(getString(R.string.bundle_orderid), mRide.getOrderId());
        extras.putString(getString(R.string.bundle_payment_amount), mPayment.getAmount());
        extras.putString(getString(R.string.bundle_payment_id), mPayment.getId());
        fragment.setArguments(extras);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit);
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Asks the server to authorize mPayment and moves to the order step according to the status
     * that comes back. It relies on mPayment having been saved by onPerformPayment, since it uses
     * its id.
     */
    public void authorisePayment() {

        if (!mProcessingPayment) {

            mProcessingPayment = true;

            mPayment.authorize(mPayment.getId(), new ObjectCallback<Payment>() {
                @Override
                public void onSuccess(Payment payment) {
                    mProcessingPayment = false;
                    mPayment = payment;
                    // "authorised" leads to the order step. ASAP bookings with a supplier first
                    // save the supplier as the ride's company and then send an order request.
                    if ("authorised".equals(mPayment.getStatus()) && !mProcessingOrder) {
                        if (mIsAsapBooking && mAlternativeSupplier != null) {
                            mRide.setCompanyId(mAlternativeSupplier);
                            mRide.save(new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    processOrderRequest();
                                }

                                @Override
                                public void onError(Throwable t) {
                                    hideLoader("loading");
                                    showError(t);
                                }
                            });
                        } else if (mIsAsapBooking && mAlternativeSupplier == null) {
                            processOrderRequest();
                        } else {
                            processOrder();
                        }

                    } else if (!mProcessingOrder && ("captured".equals(mPayment.getStatus()) || "completed".equals(mPayment.getStatus()))) {
                        if (mIsAsapBooking && mAlternativeSupplier == null) {
                            processOrderRequest();
                        } else {
                            processOrder();
                        }

                    } else if (!mProcessingOrder) {
                        hideLoader("loading");
                        showMessage(getString("payment_failed"));
                    }
                }

                @Override
                public void onError(Throwable t) {
                    mProcessingPayment = false;
                    hideLoader("loading");
                    if (t instanceof APIError) {
                        APIError error = (APIError) t;
                        Log.e(TAG, "onError: " + error.getStatusCode() + "\n" + t.getMessage() + "\n" + error.getStatus());

                        // Known server error codes get their own dialogs. PAYMENT_DATA_NOT_FOUND
                        // offers to open the payment settings screen. A TimeoutException shows the
                        // cancel-timeout message, and anything else goes to the generic error
                        // display.
                        if ("PAYMENT_DATA_NOT_FOUND".equals(error.getCode())) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(getString("no_sign2pay"));
                            dialogBuilder.setMessage(getString("setup_sign2pay"));
                            dialogBuilder.setPositiveButton(getString("ok"), (dialog, which) -> {
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_paymentsettings_fragment, R.id.container, animlist, true));
                                dialog.dismiss();
                            });
                            dialogBuilder.setNegativeButton(getString("cancel"), null);
                            dialogBuilder.show();
                        } else if ("S2P_ACCOUNT_NOT_VERIFIED".equals(error.getCode())) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(getString("s2p_not_verified_title"));
                            dialogBuilder.setMessage(getString("s2p_not_verified_msg"));
                            dialogBuilder.setPositiveButton(getString("ok"), null);
                            dialogBuilder.show();
                        } else if ("S2P_CONSUMER_FLAGGED_ACCOUNT".equals(error.getCode())) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(getString("s2p_flagged_title"));
                            dialogBuilder.setMessage(getString("s2p_flagged_msg"));
                            dialogBuilder.setPositiveButton(getString("ok"), null);
                            dialogBuilder.show();
                        } else if ("S2P_CONSUMER_BANNED".equals(error.getCode())) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(getString("s2p_banned_title"));
                            dialogBuilder.setMessage(getString("s2p_banned_msg"));
                            dialogBuilder.setPositiveButton(getString("ok"), null);
                            dialogBuilder.show();
                        } else if ("S2P_INVALID_ACCOUNT".equals(error.getCode())) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(getString("s2p_invalid_account"));
                            dialogBuilder.setMessage(getString("s2p_invalid_account_msg"));
                            dialogBuilder.setPositiveButton(getString("ok"), null);
                            dialogBuilder.show();
                        } else if ("ADYEN_VALIDATION".equals(error.getCode())) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(getString("adyen_validation_error"));
                            dialogBuilder.setMessage(getString("adyen_validation_message"));
                            dialogBuilder.setPositiveButton(getString("ok"), null);
                            dialogBuilder.show();
                        } else {
                            showError(t);
                        }
                    } else if (t instanceof TimeoutException) {
                        showMessage(getString("cancel_timeout"));
                    } else {
                        showError(t);
                    }
                }
            });
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup only runs while the activity and the view exist.
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            Bundle extras = getArguments();

            boolean isAlternativeSupplier = false;
            // mRide is null while the ride fetch from onCreate is still running; in that case the
            // fetch callback calls initViews itself.
            if (mRide != null) {
                initViews();
            }
            if (mAlternativeSupplier != null) {
                isAlternativeSupplier = true;
            }
            // Payment methods are loaded once per instance and kept across view re-creation. The
            // fixed-price flag and whether a supplier is set are passed on to the loader.
            if (mPaymentMethods == null) {
                Application
                        .getPaymentMethods(new ListCallback<PaymentMethod>() {
                            @Override
                            public void onSuccess(List<PaymentMethod> paymentMethods) {
                                mPaymentMethods = paymentMethods;
                                // setSelectedPaymentData runs first because setPriceText reads the
                                // method id it chooses.
                                setSelectedPaymentData();
                                setPriceText();
                            }

                            @Override
                            public void onError(Throwable t) {

                            }
                        }, mIsFixedAmount, isAlternativeSupplier);
            } else {
                setSelectedPaymentData();
                setPriceText();
            }
            mConfirm.setOnClickListener(v -> {
                showLoader("loading");
                // Spinner position 0 is one passenger.
                mRide.setPassengerCount(mPeopleCount.getSelectedItemPosition() + 1);
                // A fixed price saves mNettoPrice, which already includes the transaction cost, as
                // the ride amount. An estimated price saves "0" for both the amount and the
                // calculated amount.
                if (mIsFixedAmount) {
                    mRide.setAmount(String.valueOf(mNettoPrice));
                } else {
                    mRide.setAmount("0");
                    mRide.setCalculatedAmount("0");
                }
                if (!mFlightNumber.getText().toString().trim().isEmpty()) {
                    mRide.setFlightNumber(mFlightNumber.getText().toString().trim());
                }
                if (!mDriverNote.getText().toString().trim().isEmpty()) {
                    mRide.setNote(mDriverNote.getText().toString().trim());
                }

                // without an amount and without an active coupon, fall back to the calculated amount
                if (Utils.isNull(mRide.getAmount())) {
                    if (!mCouponActive) {
                        mRide.setAmount(mRide.getCalculatedAmount());
                    }

                }

                // The payment trigger is forced to match the booking type: "pickupTime" for
                // scheduled bookings and "completed" for ASAP ones. A stored value that does not
                // match is replaced.
                if (Utils.isNull(mRide.getPaymentTrigger())) {
                    if (!mIsAsapBooking) {
                        mRide.setPaymentTrigger("pickupTime");
                    } else {
                        mRide.setPaymentTrigger("completed");
                    }
                } else {
                    if (!mIsAsapBooking && !mRide.getPaymentTrigger().equalsIgnoreCase("pickupTime")) {
                        mRide.setPaymentTrigger("pickupTime");
                    } else if (mIsAsapBooking && mRide.getPaymentTrigger().equalsIgnoreCase("pickupTime")) {
                        mRide.setPaymentTrigger("completed");
                    }
                }
                // The ride is saved before payment so that the amount and trigger are on the
                // server before onPerformPayment builds the payment.
                mRide.save(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        hideLoader("loading");
                        onPerformPayment();
                    }

                    @Override
                    public void onError(Throwable t) {
                        hideLoader("loading");
                        showError(t);
                    }

                });
            });

            List<String> items = new ArrayList<>();
            // Offers 1 up to the vehicle_max argument as passenger counts. For example, a max of 3
            // gives "1 person", "2 persons", "3 persons". A missing or 0 max leaves the list
            // empty.
            for (int i = 1; i <= extras.getInt(getString(R.string.vehicle_max)); i++) {
                if (i == 1) {
                    items.add(i + " " + getString("person"));
                } else {
                    items.add(i + " " + getString("persons"));
                }
            }
            ArrayAdapter<String> countAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item, items);
            mPeopleCount.setAdapter(countAdapter);

            // Preselects vehicle_min, which defaults to 1, that is, position 0.
            mPeopleCount.setSelection(getArguments().getInt(getString(R.string.vehicle_min), 1) - 1);

            if (mIsFixedAmount) {
                mPriceHeader.setText(getString("on_meter_fixed"));
            } else {
                mPriceHeader.setText(getString("on_meter_estimated"));
                // Coupons are only offered on fixed prices.
                mAddCoupon.setVisibility(View.GONE);
            }

            mPaymentMethodeContainer.setOnClickListener(v -> {
                // Opens the payment settings in ordering mode. The choice made there comes back
                // through the sticky PaymentDataSelectedEvent when this fragment resumes.
                Fragment fragment = PaymentSettingsFragment.getInstance();
                Bundle args = new Bundle();
                args.putBoolean(getString(R.string.bundle_isordering), true);
                args.putBoolean(getString(R.string.bundle_isondemand), mRide.getOnDemand());
                args.putBoolean(getString(R.string.bundle_fixed_price), mIsFixedAmount);
                fragment.setArguments(args);
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2),
                        animlist.get(3));
                ft.addToBackStack("paymentSettings");
                ft.replace(R.id.container, fragment, "paymentSettings");
                ft.commit();
            });
            mMenuToolbar
                    .setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);
            mMenuToolbar.setTitle(getString("title_order_summary"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments are read without a null check, so they are required.
        final Bundle extras = getArguments();
        mIsFixedAmount = getArguments().getBoolean(getString(R.string.bundle_fixed_price));
        mIsInstantOrder = getArguments().getBoolean(getString(R.string.isinstant_order), false);
        mVehicleType = getArguments().getString(getString(R.string.bundle_vehicle_type));

        // The remembered default is first looked up as stored payment data. It is only used when
        // its method passes checkPaymentData, and "on_account" data also needs an "accepted"
        // status.
        String creditCard = Application.getPrefString(R.string.shared_pref_default_paymentmethod, "");
        if (Application.getPaymentData(creditCard) != null && Application.checkPaymentData(Application.getPaymentData(creditCard).getPaymentMethodId())) {
            if ("on_account".equals(Application.getPaymentData(creditCard).getLabel())) {
                if ("accepted".equals(Application.getPaymentData(creditCard).getData().get("status"))) {
                    mSelectedPaymentData = Application.getPaymentData(creditCard);
                }
            } else {
                mSelectedPaymentData = Application.getPaymentData(creditCard);
            }
        } else {
            mSelectedPaymentData = null;
        }

        if (getArguments().getString(getString(R.string.bundle_alternative_supplier_id)) != null) {
            mAlternativeSupplier = getArguments().getString(getString(R.string.bundle_alternative_supplier_id));
        } else {
            mAlternativeSupplier = null;
        }

        mIsAsapBooking = getArguments().getBoolean(getString(R.string.bundle_is_asap_booking), false);

        // Without a ride id no ride is loaded, mRide stays null, and the price stays 0.
        if (extras.getString(getString(R.string.bundle_rideid)) != null) {

            mNettoPrice = getArguments().getLong(getString(R.string.bundle_price), 0);
            showLoader("loading_ride");
            Backend.getDefault().getOrderManager().getRideRepository().findById(extras.getString(getString(R.string.bundle_rideid)), new ObjectCallback<Ride>() {

                @Override
                public void onSuccess(Ride returnedRide) {
                    if (getActivity() == null) {
                        return;
                    }
                    mRide = returnedRide;
                    // The bundle price becomes the ride's calculated amount, which the coupon flow
                    // and coupon removal use later.
                    mRide.setCalculatedAmount(String.valueOf(getArguments().getLong(getString(R.string.bundle_price), 0)));
                    if (mVehicleType != null) {
                        mRide.setVehicleType(mVehicleType);
                    } else {
                        mRide.setVehicleType("");
                    }
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        initViews();
                        hideLoader("loading_ride");
                    }
                    //link the ride to the current order, or create a new order when there is none
                    final String orderId = Backend.getDefault().getOrderManager().getCurrentOrderId();
                    // The ride is moved onto the current order when one exists and the ride has no
                    // order or a different one. If neither side has an order, a new order is
                    // created for the current user.
                    if (!Utils.isNull(orderId) && (Utils.isNull(mRide.getOrderId()) || !mRide.getOrderId().equals(orderId))) {
                        mRide.setOrderId(orderId);
                    } else if (Utils.isNull(orderId) && Utils.isNull(mRide.getOrderId())) {
                        final Order newOrder = Backend.getDefault().getOrderManager().getOrderRepository().createObject(new HashMap<String, Object>());
                        newOrder.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
                        newOrder.save(new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                // Once the new order is saved, it becomes the current order and
                                // the ride is saved again with its id.
                                if (newOrder != null && newOrder.getId() != null) {
                                    Backend.getDefault().getOrderManager().setCurrentOrderId(newOrder.getId());
                                    mRide.setOrderId(newOrder.getId());
                                    mRide.save(new VoidCallback() {
                                        @Override
                                        public void onSuccess() {
                                            Log.e(TAG, "onSuccess: ride saved");
                                        }

                                        @Override
                                        public void onError(Throwable t) {
                                            showError(t);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(Throwable t) {
                                showError(t);
                            }
                        });

                    }

                    // This save runs straight away in every case, so for a new order it runs
                    // before the order id is known. The save in the order callback then stores the
                    // id.
                    mRide.save(new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            Log.e(TAG, "onSuccess: ride saved");
                        }

                        @Override
                        public void onError(Throwable t) {
                            showError(t);
                        }
                    });

                }

                @Override
                public void onError(Throwable t) {
                    showError(t);
                }
            });
        }

        // Registration happens here and also in onResume, which is why both check isRegistered
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds and labels the views. The content that depends on the ride and the methods is
        // filled in onActivityCreated and in the fetch callbacks.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_order_summary, container, false);

        mDestinationContainer = (ViewGroup) mRootView.findViewById(R.id.summary_destination_container);
        mTimeContainer = (ViewGroup) mRootView.findViewById(R.id.summary_time_container);
        mPickupContainer = (ViewGroup) mRootView.findViewById(R.id.summary_pickup_container);
        mPeopleContainer = (ViewGroup) mRootView.findViewById(R.id.summary_people_container);
        mPaymentMethodeContainer = (ViewGroup) mRootView.findViewById(R.id.summary_payment_methode_container);
        mFlightNumberContainer = (ViewGroup) mRootView.findViewById(R.id.flight_number_container);

        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mPriceHeader = (TextView) mRootView.findViewById(R.id.price_header);
        mPriceHeader.setText(getString("on_meter_fixed"));
        mAddCoupon = (ViewGroup) mRootView.findViewById(R.id.coupon_container);
        // Coupon clicks go to onCouponClicked, which either opens or removes a coupon depending on
        // mCouponActive.
        mAddCoupon.setOnClickListener(this::onCouponClicked);

        mDestination = (TextView) mRootView.findViewById(R.id.summary_destination);
        mPickupLoc = (TextView) mRootView.findViewById(R.id.summary_pickup);
        mTime = (TextView) mRootView.findViewById(R.id.summary_time);

        mPrice = (TextView) mRootView.findViewById(R.id.summary_price);

        mPeopleCount = (Spinner) mRootView.findViewById(R.id.summary_people_count);
        mFlightNumber = (AppCompatEditText) mRootView.findViewById(R.id.summary_flight_number);
        mFlightNumber.setHint(getString("flightnumber"));
        mDriverNote = (AppCompatEditText) mRootView.findViewById(R.id.summary_driver_note);
        mDriverNote.setHint(getString("driver_note"));
        mConfirm = (Button) mRootView.findViewById(R.id.confirm_button);
        mConfirm.setText(getString("button_complete_order"));
        mCouponText = (TextView) mRootView.findViewById(R.id.coupon_text);
        mCouponText.setText(getString("coupon_add"));
        mPaymentDataIcon = (ImageView) mRootView.findViewById(R.id.payment_methode_icon);
        mPaymentDataLabel = (TextView) mRootView.findViewById(R.id.card_number_title);
        mPaymentDataNumber = (TextView) mRootView.findViewById(R.id.creditcard_card_number);

        final TextView pickupTitle = (TextView) mRootView.findViewById(R.id.summary_pickup_title);
        pickupTitle.setText(getString("pickup_location"));
        final TextView timeTitle = (TextView) mRootView.findViewById(R.id.summary_time_title);
        timeTitle.setText(getString("pickup_time"));
        final TextView destinationTitle = (TextView) mRootView.findViewById(R.id.summary_destination_title);
        destinationTitle.setText(getString("destination"));

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onPause has usually unregistered already, so this is guarded.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * This event will be called when a coupon has succesfully been applied
     *
     * @param couponEvent Contains the discounted price that needs to be paid.
     */
    @Subscribe
    public void onEvent(CouponEvent couponEvent) {

        // The discounted price replaces the total and the transaction cost is reset. setPriceText
        // then adds the cost for the selected method on top. The ride keeps the coupon id and the
        // discounted amount.
        mNettoPrice = (long) couponEvent.getDiscountedPrice();
        mPaymentCost = 0;
        mRide.setCouponId(couponEvent.getCouponId());
        mRide.setAmount(String.valueOf(mNettoPrice));
        // A fully discounted order hides the payment choice; onPerformPayment then goes on because
        // the ride amount is "0".
        if (mNettoPrice == 0) {
            mPaymentMethodeContainer.setVisibility(View.GONE);
        }
        mCouponText.setText(getString("coupon_remove"));
        mPriceHeader.setText(getString("discounted_price"));
        mCouponActive = true;
        setPriceText();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means events posted while the fragment is paused reach it on resume
        // only if they are sticky.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Resetting the flag lets setSelectedPaymentData choose again after the fragment returns,
        // unless a new selection event arrives first.
        mEventHandled = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Only hides the loading indicator; its signature lets it serve as a DialogInterface click
     * listener.
     */
    private void onLoaderCancel(DialogInterface dialogInterface, int i) {
        hideLoader("loading");
    }

    /**
     * Like processOrder, but sends an order request through processRequest, the step used for ASAP
     * bookings. It keeps the same guard flag, the same default-method saving and the same clearing
     * of the current order.
     */
    public void processOrderRequest() {
        mProcessingOrder = true;
        final Order currentOrder = Backend.getDefault().getOrderManager().getCurrentOrder();
        currentOrder.processRequest(currentOrder.getId(), new ObjectCallback<Order>() {
            @Override
            public void onSuccess(Order order) {

                if ("".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod, ""))) {
                    if (mSelectedPaymentData != null) {
                        Application.setPrefString(R.string.shared_pref_default_paymentmethod, mSelectedPaymentData.getId());
                    } else if (mSelectedMethodId != null) {
                        Application.setPrefString(R.string.shared_pref_default_paymentmethod, mSelectedMethodId);
                    }
                }
                mProcessingOrder = false;
                Backend.getDefault().getOrderManager().setCurrentOrderId(null);
                Backend.getDefault().getOrderManager().setCurrentOrder(null);
                Backend.getDefault().getOrderManager().setCurrentRideId(null);
                Backend.getDefault().getOrderManager().setCurrentRide(null);
                mRide.setForeignId(order.getRides().get(0).getForeignId());
                mRide.setPaymentMethod(order.getPayments().getPaymentMethod().getTag());
                if (getActivity() == null) {
                    return;
                }

                Bundle args = new Bundle();
                // mRide goes into the Bundle before setOrder is called on it.
                args.putSerializable(getString(R.string.bundle_ride), mRide);
                mRide.setOrder(order);

                EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_active_ride_fragment, R.id.container, animlist, false, args));
                hideLoader("loading");
            }

            @Override
            public void onError(Throwable t) {
                hideLoader("loading");
                mProcessingOrder = false;
                showError(t);
            }
        });
    }

    /**
     * Processes a zero-amount payment directly, with no authorization. Only "captured" or
     * "completed" lead to the order step; any other status reports a failed payment.
     */
    public void processPayment() {

        if (!mProcessingPayment) {

            mProcessingPayment = true;

            mPayment.process(mPayment.getId(), new ObjectCallback<Payment>() {
                @Override
                public void onSuccess(Payment payment) {
                    mProcessingPayment = false;
                    mPayment = payment;
                    if (("captured".equals(mPayment.getStatus()) || "completed".equals(mPayment.getStatus())) &&
                            !mProcessingOrder) {
                        // ASAP bookings with a supplier set the supplier as the company on the
                        // current order (not the ride) and save it before sending the request.
                        if (mIsAsapBooking && mAlternativeSupplier != null) {
                            final Order currentOrder = Backend.getDefault().getOrderManager().getCurrentOrder();
                            currentOrder.setCompanyId(mAlternativeSupplier);
                            currentOrder.save(new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    processOrderRequest();
                                }

                                @Override
                                public void onError(Throwable t) {
                                    hideLoader("loading");
                                    showError(t);
                                }
                            });
                        } else if (mIsAsapBooking && mAlternativeSupplier == null) {
                            processOrderRequest();
                        } else {
                            processOrder();
                        }

                    } else if (!mProcessingOrder) {
                        hideLoader("loading");
                        showMessage(getString("payment_failed"));
                    }
                }

                @Override
                public void onError(Throwable t) {

                    mProcessingPayment = false;
                    hideLoader("loading");
                    if (t instanceof APIError) {
                        APIError error = (APIError) t;
                        // The same error-code dialogs as in authorisePayment, without the
                        // ADYEN_VALIDATION case.
                        if ("PAYMENT_DATA_NOT_FOUND".equals(error.getCode())) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(getString("no_sign2pay"));
                            dialogBuilder.setMessage(getString("setup_sign2pay"));
                            dialogBuilder.setPositiveButton(getString("ok"), (dialog, which) -> {
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_paymentsettings_fragment, R.id.container, animlist, true));
                                dialog.dismiss();
                            });
                            dialogBuilder.setNegativeButton(getString("cancel"), null);
                            dialogBuilder.show();
                        } else if ("S2P_ACCOUNT_NOT_VERIFIED".equals(error.getCode())) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(getString("s2p_not_verified_title"));
                            dialogBuilder.setMessage(getString("s2p_not_verified_msg"));
                            dialogBuilder.setPositiveButton(getString("ok"), null);
                            dialogBuilder.show();
                        } else if ("S2P_CONSUMER_FLAGGED_ACCOUNT".equals(error.getCode())) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(getString("s2p_flagged_title"));
                            dialogBuilder.setMessage(getString("s2p_flagged_msg"));
                            dialogBuilder.setPositiveButton(getString("ok"), null);
                            dialogBuilder.show();
                        } else if ("S2P_CONSUMER_BANNED".equals(error.getCode())) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(getString("s2p_banned_title"));
                            dialogBuilder.setMessage(getString("s2p_banned_msg"));
                            dialogBuilder.setPositiveButton(getString("ok"), null);
                            dialogBuilder.show();
                        } else if ("S2P_INVALID_ACCOUNT".equals(error.getCode())) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            dialogBuilder.setTitle(getString("s2p_invalid_account"));
                            dialogBuilder.setMessage(getString("s2p_invalid_account_msg"));
                            dialogBuilder.setPositiveButton(getString("ok"), null);
                            dialogBuilder.show();
                        } else {
                            showError(t);
                        }
                    } else if (t instanceof TimeoutException) {
                        showMessage(getString("cancel_timeout"));
                    } else {
                        showError(t);
                    }
                }
            });

        }
    }

    @Subscribe(sticky = true)
    public void onEvent(PaymentDataSelectedEvent paymentDataSelectedEvent) {

        // Marks that a selection came from the user, so a later setSelectedPaymentData call, for
        // example when the methods finish loading, does not replace it.
        mEventHandled = true;

        // Null payment data means a plain method was picked. It looks the method up in
        // mPaymentMethods, which must already be loaded, to set the label, the icon and the ride's
        // payment method tag.
        if (paymentDataSelectedEvent.getPaymentData() == null) {
            mSelectedPaymentData = null;
            mSelectedMethodId = paymentDataSelectedEvent.getPaymentmethodId();
            for (PaymentMethod method : mPaymentMethods) {
                if (!method.getId().equals(mSelectedMethodId)) {
                    continue;
                }

                mPaymentDataNumber.setText(getString(method.getTag()));
                if ("creditcard_in_cab".equals(method.getTag())) {
                    mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                } else if ("cash_in_cab".equals(method.getTag())) {
                    mPaymentDataIcon.setImageResource(R.drawable.cash);
                } else if ("debitcard_in_cab".equals(method.getTag())) {
                    mPaymentDataIcon.setImageResource(R.drawable.pin);
                } else if ("adyen_ideal_direct".equals(method.getTag())) {
                    mPaymentDataIcon.setImageResource(R.drawable.adyen_ideal);
                }
                mRide.setPaymentMethod(method.getTag());
                break;
            }

            mPaymentDataLabel.setVisibility(View.GONE);
            mPaymentDataNumber.setVisibility(View.VISIBLE);
            mPaymentDataIcon.setVisibility(View.VISIBLE);
        } else {
            // Stored payment data was picked; its card number, its label or holder name, and a
            // brand icon are shown.
            mSelectedPaymentData = paymentDataSelectedEvent.getPaymentData();
            mSelectedMethodId = paymentDataSelectedEvent.getPaymentmethodId();

            if (!Utils.isNull(mSelectedPaymentData.getCardNumber())) {
                mPaymentDataNumber.setText(mSelectedPaymentData.getCardNumber());
                mPaymentDataNumber.setVisibility(View.VISIBLE);
            } else {
                mPaymentDataNumber.setVisibility(View.GONE);
            }

            if (!Utils.isNull(mSelectedPaymentData.getLabel())) {
                mPaymentDataLabel.setText(mSelectedPaymentData.getLabel());
            } else {
                mPaymentDataLabel.setText(mSelectedPaymentData.getHolderName());
            }
            mPaymentDataLabel.setVisibility(View.VISIBLE);

            mPaymentDataIcon.setVisibility(View.VISIBLE);
            // Icons for non-paypal data come from "ady_card_<brand>" in mipmap, with the credit
            // card drawable as fallback; paypal uses its own drawable.
            if (!mSelectedPaymentData.getType().equals("paypal")) {
                String usedBrand = String.format("ady_card_%s", mSelectedPaymentData.getBrand());
                int imageId = Application.getSharedInstance().getResId(usedBrand, "mipmap");
                if (!Utils.isNull(imageId)) {
                    mPaymentDataIcon.setImageResource(imageId);
                } else {
                    mPaymentDataIcon.setImageResource(R.drawable.creditcard);
                }
            } else {
                mPaymentDataIcon.setImageResource(R.drawable.paypal);
            }
        }

        // The sticky event is removed so that the next register in onResume does not deliver the
        // same selection again.
        EventBus.getDefault().removeStickyEvent(paymentDataSelectedEvent);

    }

    /**
     * Same save-then-pay sequence as the confirm button; its signature lets it serve as a
     * DialogInterface click listener.
     */
    private void saveRideAndPerformPayment(DialogInterface di, int i) {
        mRide.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                hideLoader("loading");
                onPerformPayment();
            }

            @Override
            public void onError(Throwable t) {
                hideLoader("loading");
                showError(t);
            }
        });
    }

    /**
     * Sticky and main-thread ordered, so a payment result posted while this fragment was paused or
     * hidden is delivered on the next register. It is handled on the UI thread after the current
     * message.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(EventPaymentSuccessful eventPaymentSuccessful) {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        showLoader("loading");
        // A repository is attached when mPayment has none, so that save has something to go
        // through.
        if (mPayment.getRepository() == null) {
            mPayment.setRepository(Backend.getDefault().getPaymentManager().getPaymentRepository());
        }

        // A paid result marks the payment "captured" and goes on to processOrder. An unpaid one
        // marks it "canceled" and reports the failure.
        if (eventPaymentSuccessful.isPaid()) {
            mPayment.setStatus("captured");
            mPayment.save(new VoidCallback() {
                @Override
                public void onSuccess() {
                    processOrder();
                    // The sticky event is removed on every outcome, so the same result is never
                    // handled twice.
                    EventBus.getDefault().removeStickyEvent(eventPaymentSuccessful);
                }

                @Override
                public void onError(Throwable t) {
                    hideLoader("loading");
                    showError(t);
                    EventBus.getDefault().removeStickyEvent(eventPaymentSuccessful);
                }
            });
        } else {
            mPayment.setStatus("canceled");
            mPayment.save(new VoidCallback() {
                @Override
                public void onSuccess() {
                    hideLoader("loading");
                    showMessage(getString("payment_failed"));
                    EventBus.getDefault().removeStickyEvent(eventPaymentSuccessful);
                }

                @Override
                public void onError(Throwable t) {
                    hideLoader("loading");
                    showError(t);
                    EventBus.getDefault().removeStickyEvent(eventPaymentSuccessful);
                }
            });
        }

    }


}
