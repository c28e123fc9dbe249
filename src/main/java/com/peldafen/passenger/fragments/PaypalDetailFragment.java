/*
 * Shows one saved PayPal payment method passed in through the fragment arguments. The user can
 * edit its label, make it the default, or delete it. onCreateView inflates the layout and binds
 * the views. onActivityCreated then reads the PaymentData, fills the views, and wires the save
 * button, the remove row and the default switch. The default method is stored only as an id string
 * in app preferences, and both the switch and the delete path update it.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

public class PaypalDetailFragment extends BaseFragment
{

    private ViewGroup mRootView;
    private MenuToolbar mToolbar;
    private TextView mPaypalAccount;
    private TextView mName;
    private ImageView mIcon;
    private AppCompatEditText mDescription;
    /**
     * Package-private. Its checked state at delete time decides whether the stored default id is
     * also cleared.
     */
    Switch mDefaultSwitch;
    private Button mButton;
    private ViewGroup mRemoveContainer;
    /**
     * Set from the arguments in onActivityCreated, and every listener below dereferences it, so
     * the arguments must carry it under the bundle_paypal key.
     */
    PaymentData mPaypalData;


    public static PaypalDetailFragment getInstance()
    {

        return new PaypalDetailFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mToolbar.setTitle(getString("title_paypal_detail"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        if (getArguments() != null)
        {
            mPaypalData = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_paypal));
        }

        // This runs before the change listener is attached further down, so the initial setChecked
        // does not write the preference again. A missing preference falls back to an empty string,
        // which is then compared with this record's id.
        if (Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").equals(mPaypalData.getId()))
        {
            mDefaultSwitch.setChecked(true);
        }

        // The layout's bank_number and bank_description views are reused to show the holder name
        // and the type.
        mPaypalAccount.setText(mPaypalData.getHolderName());
        mName.setText(mPaypalData.getType());
        mDescription.setText(mPaypalData.getLabel());

        mIcon.setImageResource(R.drawable.paypal);

        mButton.setOnClickListener((view) ->
        {
            // The trimmed label is written into the record's data map before saving, so the saved
            // record carries it. The screen closes only on success; on failure it stays open and
            // shows the error.
            mPaypalData.getData().put("label", mDescription.getText().toString().trim());
            showLoader("loading");
            mPaypalData.save(new VoidCallback()
            {
                @Override
                public void onSuccess()
                {
                    hideLoader("loading");
                    getActivity().getSupportFragmentManager().popBackStack();
                }

                @Override
                public void onError(Throwable t)
                {
                    hideLoader("loading");
                    showError(t);
                }
            });
        });
        mRemoveContainer.setOnClickListener((view) ->
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString("delete_paymentdata"));

            // On a confirmed delete the server record is destroyed first. Only on success is it
            // dropped from the app's cached list and, if the switch shows it as default, the
            // default id cleared.
            builder.setPositiveButton(getString("yes"), (dialog, which) ->
                    mPaypalData.destroy(new VoidCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            Application.getSharedInstance().deletePaymentData(mPaypalData);
                            if (mDefaultSwitch.isChecked())
                            {
                                Application.removePref(R.string.shared_pref_default_paymentmethod);
                            }
                            getActivity().getSupportFragmentManager().popBackStack();
                        }

                        @Override
                        public void onError(Throwable t)
                        {
                        }
                    }));

            // A null listener makes "no" just dismiss the dialog.
            builder.setNegativeButton(getString("no"), null);
            builder.show();
        });

        // Turning the switch on stores this method's id as the app-wide default, replacing any
        // earlier one. Turning it off removes the preference entirely, whichever id it held.
        mDefaultSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if(isChecked)
            {
                Application.setPrefString(R.string.shared_pref_default_paymentmethod,mPaypalData.getId());
            }
            else
            {
                Application.removePref(R.string.shared_pref_default_paymentmethod);
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reuses the iDEAL details layout, so the view ids below belong to that layout.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ideal_details, container, false);
        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mPaypalAccount = (TextView) mRootView.findViewById(R.id.bank_number);
        mName = (TextView) mRootView.findViewById(R.id.bank_description);
        mIcon = (ImageView) mRootView.findViewById(R.id.bank_icon);
        mDescription = (AppCompatEditText) mRootView.findViewById(R.id.description);
        mDefaultSwitch = (Switch) mRootView.findViewById(R.id.is_default_switch);
        mButton = (Button) mRootView.findViewById(R.id.button);
        mRemoveContainer = (ViewGroup) mRootView.findViewById(R.id.remove_container);
        final TextView remove = (TextView) mRootView.findViewById(R.id.remove);
        // The label text is looked up by key through the base fragment's getString(String), not by
        // resource id.
        remove.setText(getString("paymentmethod_remove"));
        return mRootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
