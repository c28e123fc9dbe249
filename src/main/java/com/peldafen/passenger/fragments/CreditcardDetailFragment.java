/*
 * Shows one stored payment card passed in the arguments and lets the passenger relabel it, mark it
 * as the default or delete it. onCreateView binds and labels the views, and onActivityCreated
 * reads the PaymentData, fills the views and wires the listeners. The default card is kept as a
 * card id in a shared preference, which both the switch and a successful delete update.
 * Relabelling and deleting go through the card's own save and destroy calls, and each pops the
 * fragment off the back stack on success.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

public class CreditcardDetailFragment extends BaseFragment {
    private ViewGroup mRootView;
    private MenuToolbar mToolbar;
    private Button mButton;
    private AppCompatEditText mDescription;
    Switch mDefaultSwitch;
    private TextView mCardHolder;
    private TextView mCardNumber;
    private TextView mExpireDate;
    private TextView mCardDescription;
    private TextView mCardHolderTitle;
    private TextView mCardDescriptionTitle;
    private TextView mExpireDateTitle;
    private TextView mDescriptionTitle;

    private ViewGroup mRemoveContainer;
    /**
     * Card read from the arguments; it stays null when none are given, and then no card details
     * are filled in.
     */
    PaymentData card;

    private ImageView mBrand;

    public CreditcardDetailFragment() {
    }

    public static CreditcardDetailFragment getInstance() {
        return new CreditcardDetailFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            // Deserialized from the arguments bundle under the bundle_creditcard key.
            card = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_creditcard));
        }

        mToolbar.setTitle(getString("title_creditcard_details"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        if (card != null) {
            mCardHolder.setText(card.getHolderName());
            mCardNumber.setText(card.getCardNumber());
            // A null label leaves both the description heading and the edit field as they were
            // laid out.
            if (card.getLabel() != null) {
                mCardDescription.setText(card.getLabel());
                mDescription.setText(card.getLabel());
            }
            mExpireDate.setText(card.getExpireDate());

            // The switch starts checked only when the stored default payment method id equals this
            // card's id. It is set before the listener is attached, so this initial check does not
            // write the preference again.
            if (Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").equals(card.getId())) {
                mDefaultSwitch.setChecked(true);
            }

            // Builds a mipmap name: brand "visa" becomes "ady_card_visa", a brand that already
            // starts with "ady_card_" is kept as it is, and a null brand passes null on.
            String img;
            if (card.getBrand() != null && !card.getBrand().startsWith("ady_card_"))
                img = String.format("ady_card_%s", card.getBrand());
            else
                img = card.getBrand();

            int resId = Application.getSharedInstance().getResId(img, "mipmap");

            // When Utils.isNull judges the looked-up id empty, the generic creditcard drawable is
            // used instead.
            if (!Utils.isNull(resId)) {
                mBrand.setImageResource(resId);
            } else
                mBrand.setImageResource(R.drawable.creditcard);
        }


        // Checking stores this card's id as the default. Unchecking removes the stored default
        // entry entirely.
        mDefaultSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                Application.setPrefString(R.string.shared_pref_default_paymentmethod, card.getId());
            else {
                Application.removePref(R.string.shared_pref_default_paymentmethod);
            }
        });

        mRemoveContainer.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString("delete_paymentdata"));
            // Only the positive button deletes. The negative button has no listener, so it just
            // closes the dialog.
            builder.setPositiveButton(getString("yes"), (dialog, which) -> {
                card.destroy(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        // After the backend delete succeeds, the local copy is dropped and the
                        // default preference is cleared if this card was the checked default, so
                        // the preference is not left pointing at the removed card.
                        Application.getSharedInstance().deletePaymentData(card);
                        if (mDefaultSwitch.isChecked())
                            Application.removePref(R.string.shared_pref_default_paymentmethod);

                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }
                });
            });

            builder.setNegativeButton(getString("no"), null);

            builder.show();

        });

        mButton.setOnClickListener(v -> {
            // Writes the trimmed description into the card's data map under "label" before save is
            // called.
            card.getData().put("label", mDescription.getText().toString().trim());
            showLoader("loading");
            card.save(new VoidCallback() {
                @Override
                public void onSuccess() {
                    // The loader is hidden on both outcomes; only success leaves the screen.
                    hideLoader("loading");
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onError(Throwable throwable) {
                    hideLoader("loading");
                    showError(throwable);
                }
            });
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_creditcard_details, container, false);
        mCardHolder = mRootView.findViewById(R.id.card_holder);
        mCardNumber = mRootView.findViewById(R.id.creditcard_card_number);
        mExpireDate = mRootView.findViewById(R.id.expire_date);
        // Bound to the same view as mCardDescriptionTitle, so a non-null label written in
        // onActivityCreated replaces the "personal" heading text set below.
        mCardDescription = mRootView.findViewById(R.id.card_number_title);
        mDescription = mRootView.findViewById(R.id.description);
        mDescription.setHint(getString("description_hint"));
        mDefaultSwitch = mRootView.findViewById(R.id.is_default_switch);
        mButton = mRootView.findViewById(R.id.button2);
        mButton.setText(getString("update_paymentmethod"));
        mToolbar = mRootView.findViewById(R.id.menu_toolbar);
        mRemoveContainer = mRootView.findViewById(R.id.remove_container);
        mBrand = mRootView.findViewById(R.id.card_brand);

        mCardHolderTitle = mRootView.findViewById(R.id.card_holder_title);
        mCardHolderTitle.setText(getString("card_holder"));

        mCardDescriptionTitle = mRootView.findViewById(R.id.card_number_title);
        mCardDescriptionTitle.setText(getString("personal"));

        mExpireDateTitle = mRootView.findViewById(R.id.expire_date_title);
        mExpireDateTitle.setText(getString("expire_date_title"));

        mDescriptionTitle = mRootView.findViewById(R.id.description_title);
        mDescriptionTitle.setText(getString("description"));

        ((TextView) mRootView.findViewById(R.id.set_default_text)).setText(getString("set_as_default"));
        ((TextView) mRootView.findViewById(R.id.remove)).setText(getString("paymentmethod_remove"));

        return mRootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
