/*
 * Shows one saved PaymentData passed in through the arguments and lets the user relabel it, delete
 * it or mark it as the default. onCreateView binds the views and sets fixed texts, and then
 * onActivityCreated reads the model, fills the views and attaches the save, remove and
 * default-switch handlers. The default choice lives in a shared preference that holds a
 * PaymentData id, and the switch and the delete handler both change it. Save and delete both
 * report through VoidCallback and pop the back stack on success if the fragment is still added.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.squareup.picasso.Picasso;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

public class IdealDetailFragment extends BaseFragment {

    private ViewGroup mRootView;
    private MenuToolbar mToolbar;
    private ImageView mIcon;
    private TextView mBankNumber;
    private TextView mName;
    Switch mDefaultSwitch;
    PaymentData mBankData;
    private AppCompatEditText mDescription;
    private Button mButton;
    private ViewGroup mRemove;
    private TextView mDescriptionTitle;
    private TextView mDefaultText;

    public static IdealDetailFragment getInstance(){
        return new IdealDetailFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mToolbar.setTitle(getString("title_ideal_detail"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);

        if(getArguments() != null){
            mBankData = (PaymentData) getArguments().getSerializable(getString(R.string.bundle_ideal_bank));

        }

        // The switch starts checked only when the stored default id equals this entry's id. The
        // listener is attached later, so this initial check does not write the preference again.
        if(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").equals(mBankData.getId()))
            mDefaultSwitch.setChecked(true);
        if(!Utils.isNull(mBankData.getCardNumber())) {
            mBankNumber.setText(mBankData.getCardNumber());
        }
        mName.setText(mBankData.getHolderName());
        mDescription.setText(mBankData.getLabel());
        // A brand that matches WEB_URL is loaded with Picasso. Any other brand is turned into a
        // drawable name, e.g. "Some Bank" becomes "some_bank" and goes to getResId. With no brand,
        // the ideal drawable is used.
        if(!Utils.isNull(mBankData.getBrand()) && Patterns.WEB_URL.matcher(mBankData.getBrand()).matches()){
            Picasso.with(getActivity()).load(mBankData.getBrand()).into(mIcon);
        }else{
            int identifier = !Utils.isNull(mBankData.getBrand()) ? Application.getSharedInstance().getResId(mBankData.getBrand().replace(" ", "_").toLowerCase(), "drawable") : R.drawable.ideal;
            mIcon.setImageResource(identifier);
        }

        mButton.setOnClickListener(v -> {
            // Only the trimmed label is written into the model's data map before saving. Other
            // fields keep the values they arrived with.
            mBankData.getData().put("label", mDescription.getText().toString().trim());
            showLoader("loading");
            mBankData.save(new VoidCallback() {
                @Override
                public void onError(Throwable t) {
                    // The loader is hidden on both outcomes, and on success before the isAdded
                    // check, so it is dismissed even if navigation is skipped.
                    hideLoader("loading");
                    showError(t);
                }

                @Override
                public void onSuccess() {
                    hideLoader("loading");
                    if (!isAdded()) return;
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            });
        });

        mRemove.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString("delete_paymentdata"));
            // destroy runs only from the positive button. The negative button just closes the
            // dialog.
            builder.setPositiveButton(getString("yes"), (dialog, which) -> mBankData.destroy(new VoidCallback() {
                @Override
                public void onSuccess() {
                    // The local copy is removed and the default preference is cleared before the
                    // isAdded check, so both happen even if the fragment has left. The switch
                    // state shows whether this entry was the default.
                    Application.getSharedInstance().deletePaymentData(mBankData);
                    if(mDefaultSwitch.isChecked())
                        Application.removePref(R.string.shared_pref_default_paymentmethod);
                    if (!isAdded()) return;
                    getActivity().getSupportFragmentManager()
                            .popBackStack();

                }

                @Override
                public void onError(Throwable t) {
                    showError(t);
                }
            }));
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();

        });

      // Only user changes reach this listener, because the initial setChecked ran before it was
      // attached. Unchecking removes the preference outright instead of pointing it at another
      // entry.
      mDefaultSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if(isChecked){
                Application.setPrefString(R.string.shared_pref_default_paymentmethod, mBankData.getId());

            }  else{
                Application.removePref(R.string.shared_pref_default_paymentmethod);
            }
        });

    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_ideal_details, container, false);

        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mBankNumber = (TextView) mRootView.findViewById(R.id.bank_number);
        mName = (TextView) mRootView.findViewById(R.id.bank_description);
        // Placeholder text, replaced by the holder name in onActivityCreated.
        mName.setText(getString("direct_debit"));
        mIcon = (ImageView) mRootView.findViewById(R.id.bank_icon);
        mDescription = (AppCompatEditText) mRootView.findViewById(R.id.description);
        mDescription.setHint(getString("description_hint"));
        mDefaultSwitch = (Switch) mRootView.findViewById(R.id.is_default_switch);
        mButton = (Button) mRootView.findViewById(R.id.button);
        mButton.setText(getString("update_paymentmethod"));
        mRemove = (ViewGroup) mRootView.findViewById(R.id.remove_container);
        mDescriptionTitle = (TextView) mRootView.findViewById(R.id.description_title);
        mDescriptionTitle.setText(getString("description"));
        mDefaultText = (TextView) mRootView.findViewById(R.id.set_default_text);
        mDefaultText.setText(getString("set_as_default"));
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
