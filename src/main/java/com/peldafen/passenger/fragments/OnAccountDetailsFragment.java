/*
 * Shows one on-account payment method passed in the arguments and lets the user edit its label,
 * mark it as the default or remove it. The default is kept in shared preferences as the method's
 * id, so the switch is read from and written to that preference rather than to the method. Save
 * and remove call the backend through the model's own save and destroy methods and pop the back
 * stack when they succeed; the switch takes effect at once, without Save.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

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

public class OnAccountDetailsFragment extends BaseFragment {
    private ViewGroup mRootView;
    private MenuToolbar mToolbar;
    private TextView mDebtorName;
    private TextView mStatus;
    private AppCompatEditText mDescription;
    Switch mDefaultSwitch;
    private Button mSave;
    private ViewGroup mRemoveContainer;
    PaymentData mDebtorData;

    public OnAccountDetailsFragment() {
    }

    public static OnAccountDetailsFragment getInstance()
    {
        return new OnAccountDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are only looked up here; listeners and data are bound in onActivityCreated, after
        // the arguments are read.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_on_account_details, container, false);
        mDebtorName = mRootView.findViewById(R.id.debtor_name);
        mStatus = mRootView.findViewById(R.id.status);
        mDescription = mRootView.findViewById(R.id.description);
        mDefaultSwitch = mRootView.findViewById(R.id.is_default_switch);
        mSave = mRootView.findViewById(R.id.button);
        mRemoveContainer = mRootView.findViewById(R.id.remove_container);
        mToolbar = mRootView.findViewById(R.id.menu_toolbar);

        TextView description = mRootView.findViewById(R.id.debtor_description);
        description.setText(getString("debtor_name"));

        TextView statusTitle = mRootView.findViewById(R.id.status_title);
        statusTitle.setText(getString("on_account_status"));

        TextView descriptionTitle = mRootView.findViewById(R.id.description_title);
        descriptionTitle.setText(getString("description"));

        mDescription.setHint(getString("description_hint"));

        TextView default_text = mRootView.findViewById(R.id.set_default_text);
        default_text.setText(getString("set_as_default"));

        mSave.setText(getString("update_paymentmethod"));

        TextView remove = mRootView.findViewById(R.id.remove);
        remove.setText(getString("paymentmethod_remove"));

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mToolbar.setTitle(getString("title_on_account_details"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);
        if (getArguments() != null) {
            // The method arrives as a Serializable under the bundle_paypal key.
            mDebtorData = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_paypal));
        }
        // The switch is checked before its listener is attached further down, so this initial
        // state does not write the preference again.
        if(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").equals(mDebtorData.getId())) {
            mDefaultSwitch.setChecked(true);
        }

        mDebtorName.setText(mDebtorData.getHolderName());
        mStatus.setText(mDebtorData.getOnAccountStatus());
        // The label field is filled only when Utils.isNull reports a label, leaving the hint
        // visible otherwise.
        if(!Utils.isNull(mDebtorData.getLabel())) {
            mDescription.setText(mDebtorData.getLabel());
        }

        mSave.setOnClickListener(v ->
        {
            // The trimmed label is written into the method's data map before saving; an empty
            // field stores an empty label.
            mDebtorData.getData().put("label", mDescription.getText().toString().trim());
            showLoader("loading");
            mDebtorData.save(new VoidCallback(){

                @Override
                public void onError(Throwable t) {
                    hideLoader("loading");
                    showError(t);
                }

                @Override
                public void onSuccess() {
                    hideLoader("loading");
                    // The result may arrive after the fragment has been detached, when getActivity
                    // could be null, so navigation is skipped then.
                    if (!isAdded()) return;
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        });

        mRemoveContainer.setOnClickListener(v ->
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("" + getString("delete_paymentdata"));
            builder.setPositiveButton(getString("yes"), (dialog, which) ->
            {
                // Removal runs only after the user confirms in the dialog; the No button simply
                // closes it.
                mDebtorData.destroy(new VoidCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        // The local copy is dropped first, then the default preference is cleared
                        // if the switch shows this method as default, so no stale id remains.
                        Application.getSharedInstance().deletePaymentData(mDebtorData);
                        if(mDefaultSwitch.isChecked()) Application.removePref(R.string.shared_pref_default_paymentmethod);
                        if(!isAdded()) return;
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void onError(Throwable t)
                    {
                        showError(t);
                    }
                });

            });
            builder.setNegativeButton(getString("no"), null);
            builder.show();
        });

        // Checking stores this method's id as the default, replacing any other; unchecking removes
        // the preference entirely.
        mDefaultSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (isChecked)Application.setPrefString(R.string.shared_pref_default_paymentmethod, mDebtorData.getId());
            else Application.removePref(R.string.shared_pref_default_paymentmethod);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
