/*
 * Lets the passenger enter a coupon code, checks it against the backend coupon repository and
 * previews the fare after the discount. onCreateView binds and labels the views, and
 * onActivityCreated, which runs after it, reads the fare from the arguments and wires the
 * listeners. A tap on validate fetches the coupon. On success the coupon is stored in mCoupon and
 * calculatePrice fills price, discount and discountedPrice and their three amount views. The use
 * button then posts a CouponEvent with discountedPrice and the coupon id and pops the fragment off
 * the back stack.
 */
package com.peldafen.passenger.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Coupon;
import com.peldafen.passenger.events.CouponEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;

public class CouponFragment extends BaseFragment {

    private MenuToolbar mToolbar;
    private ViewGroup mRootView;
    AppCompatEditText mCouponCode;
    private Button mValidate;
    private Button mUseCoupon;
    private TextView mTopText;


    private TextView mPriceNumber;
    private TextView mDiscountNumber;
    private TextView mDiscountedPrice;
    private TextView mFarePrice;
    private TextView mFareDiscount;
    /**
     * Fare in hundredths of the display unit, since every amount is divided by 100 before
     * formatting; it stays 0 when no arguments are given.
     */
    private float price;
    private InputMethodManager imm;
    ViewGroup mBottomContainer;
    ImageView mImage;
    /**
     * In this file it is assigned only by the validate success callback, and it is read by
     * calculatePrice and the use button.
     */
    Coupon mCoupon;
    private float discount;
    /**
     * Same units as price; this is the amount posted in the CouponEvent.
     */
    private float discountedPrice;

    public CouponFragment() {
    }

    /**
     * A fixed coupon's amount is used as the discount in price units. A percentage coupon's amount
     * is divided by 10000, so an amount of 1500 on a price of 2000 gives 2000 × 0.15 = 300. Any
     * other discount type leaves discount at its previous value, which is 0 on first use.
     */
    final void calculatePrice() {
        if ("fixed".equals(mCoupon.getDiscountType())) {
            discount = Float.valueOf(mCoupon.getAmount());
        } else if ("percentage".equals(mCoupon.getDiscountType())) {
            discount = price * (Float.valueOf(mCoupon.getAmount()) / 100 / 100);
        }

        // Caps the discount at the fare: a fixed amount of 2500 on a price of 2000 becomes a
        // discount of 2000 and a discounted price of 0.
        if (discount > price) {
            discount = price;
            discountedPrice = 0;
        } else {
            discountedPrice = price - discount;
        }

        // Amounts are divided by 100f before formatting, so a price of 2000 is shown as 20 in the
        // pattern from the currency_format resource.
        DecimalFormat decimalFormat = new DecimalFormat(getString(R.string.currency_format));

        String formatedPrice = decimalFormat.format(price / 100f);
        // The Html.fromHtml overload that takes flags exists only from Android N (API 24), so
        // older releases use the single-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mPriceNumber.setText(Html.fromHtml(String.format("<b> \t%s %s</b>", getString("currency"), formatedPrice)));
        } else {
            mPriceNumber.setText(Html.fromHtml(String.format("<b> \t%s %s</b>", getString("currency"), formatedPrice), Html.FROM_HTML_MODE_COMPACT));
        }

        formatedPrice = decimalFormat.format(discount / 100f);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mDiscountNumber.setText(Html.fromHtml(String.format("<b>-\t%s %s</b>", getString("currency"), formatedPrice)));
        } else {
            mDiscountNumber.setText(Html.fromHtml(String.format("<b>-\t%s %s</b>", getString("currency"), formatedPrice), Html.FROM_HTML_MODE_COMPACT));
        }

        formatedPrice = decimalFormat.format(discountedPrice / 100f);
        // The discounted total is plain text with no bold markup, so it needs no Html parsing.
        mDiscountedPrice.setText(String.format("%s %s", getString("currency"), formatedPrice));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
           // The fare arrives as a string, and Float.valueOf throws NumberFormatException if it is
           // not a number.
           price = Float.valueOf(getArguments().getString(getString(R.string.bundle_price)));
        }

        mToolbar.setCancel();
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setTitle(getString("coupon_add_title"));

        imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

        mValidate.setOnClickListener(v -> {
            // Ignores clicks unless the button is visible. The button is hidden right after a
            // request starts and is shown again only by the text watcher.
            if (mValidate.getVisibility() == View.VISIBLE) {
                // Clearing focus hides the keyboard through the focus listener below.
                mCouponCode.clearFocus();
                showLoader("loading");
                mValidate.setVisibility(View.INVISIBLE);
                // The code is upper-cased and trimmed before lookup, so " ab12 " is sent as
                // "AB12".
                Backend.getDefault().getCouponManager().getCouponRepository().getCoupon(mCouponCode.getText().toString().toUpperCase().trim(), new ObjectCallback<Coupon>() {
                    @Override
                    public void onError(Throwable throwable) {
                        // On any failure the price preview is hidden. Five known codes, handled in
                        // four branches, clear the field and show a red hint instead of an error
                        // dialog.
                        mBottomContainer.setVisibility(View.GONE);
                        if (throwable instanceof APIError) {
                            APIError apiError = (APIError) throwable;
                            if ("KMKEQ".equalsIgnoreCase(apiError.getCode()) || "COUPON_NOT_FOUND".equalsIgnoreCase(apiError.getCode())) {
                                mCouponCode.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                mCouponCode.setHint(getString("coupon_unavailable"));
                                mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                // Clearing the text lets the hint show. Because the field has no
                                // focus at this point, the text watcher leaves the validate button
                                // hidden.
                                mCouponCode.setText("");
                            } else if ("GY0E4".equalsIgnoreCase(apiError.getCode())) {
                                mCouponCode.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                mCouponCode.setHint(getString("coupon_depleted"));
                                mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                mCouponCode.setText("");
                            } else if ("COUPON_EXPIRED".equalsIgnoreCase(apiError.getCode())) {
                                mCouponCode.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                mCouponCode.setHint(getString("coupon_expired"));
                                mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                mCouponCode.setText("");
                            } else if ("COUPON_USED".equalsIgnoreCase(apiError.getCode())) {
                                mCouponCode.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                                mCouponCode.setHint(getString("coupon_already_used"));
                                mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red));
                                mCouponCode.setText("");
                            } else {
                                showError(throwable);
                            }
                        } else {
                            showError(throwable);
                        }
                        hideLoader("loading");
                    }

                    @Override
                    public void onSuccess(Coupon object) {
                        mCoupon = object;
                        mImage.setColorFilter(ContextCompat.getColor(getActivity(), R.color.green));
                        mCouponCode.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                        // Appends the validated word to the entered code. The field is unfocused
                        // here, so this text change does not bring back the validate button, and
                        // focusing the field again clears it.
                        mCouponCode.setText(String.format("%s %s", mCouponCode.getText().toString(), getString("validated")));
                        mBottomContainer.setVisibility(View.VISIBLE);
                        // Runs after the container is shown and fills its amount views from the
                        // freshly stored mCoupon.
                        calculatePrice();
                        hideLoader("loading");
                    }
                });

            }
        });

        mUseCoupon.setOnClickListener(v -> {
            // Relies on mCoupon being set. This file makes the bottom container holding this
            // button visible only in the validate success callback.
            EventBus.getDefault().post(new CouponEvent(discountedPrice, mCoupon.getCouponId()));
            getActivity().getSupportFragmentManager().popBackStack();
        });

        mCouponCode.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                mCouponCode.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                // Gaining focus resets the field for a new code and hides the preview. The empty
                // text, seen while focused, also hides the validate button through the watcher.
                mCouponCode.setText("");
                imm.showSoftInput(mCouponCode, InputMethodManager.SHOW_IMPLICIT);
                mBottomContainer.setVisibility(View.GONE);
            } else {
                imm.hideSoftInputFromWindow(mCouponCode.getWindowToken(), 0);
            }
        });

        mCouponCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The validate button is shown only for non-blank text while the field is focused.
                // Text set while unfocused, as in the callbacks, leaves its visibility unchanged.
                if (!s.toString().trim().isEmpty() && mCouponCode.isFocused())
                    mValidate.setVisibility(View.VISIBLE);
                else if (mCouponCode.isFocused()) {
                    mValidate.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Tapping outside the field clears its focus, which hides the keyboard.
        mRootView.setOnClickListener(v -> {
            mCouponCode.clearFocus();
        });


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_add_coupon, container, false);

        mToolbar = mRootView.findViewById(R.id.menu_toolbar);
        mCouponCode = mRootView.findViewById(R.id.code);
        mCouponCode.setHint(getString("enter_coupon"));

        mPriceNumber = mRootView.findViewById(R.id.price_number);
        mDiscountNumber = mRootView.findViewById(R.id.discount_number);
        mDiscountedPrice = mRootView.findViewById(R.id.discounted_price);

        mValidate = mRootView.findViewById(R.id.button_validate);
        mValidate.setText(getString("button_validate_code"));

        mUseCoupon = mRootView.findViewById(R.id.button_use);
        mUseCoupon.setText(getString("use_coupon"));

        mBottomContainer = mRootView.findViewById(R.id.bottom_container);

        mImage = mRootView.findViewById(R.id.coupon_icon);

        mTopText = mRootView.findViewById(R.id.top_text);
        mTopText.setText(getString("add_coupon_top_text"));

        mFarePrice = mRootView.findViewById(R.id.price);
        mFarePrice.setText(getString("coupon_price_text"));

        mFareDiscount = mRootView.findViewById(R.id.discount);
        mFareDiscount.setText(getString("coupon_discount_text"));


        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // imm is assigned in onActivityCreated; here it hides the keyboard using the field's
        // current window token.
        imm.hideSoftInputFromWindow(mCouponCode.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
