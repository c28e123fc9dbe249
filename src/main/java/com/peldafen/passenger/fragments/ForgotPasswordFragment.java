/*
 * Asks for an email address and requests a password reset from the backend user manager.
 * onCreateView binds the views and wires the send button, and onActivityCreated sets up the
 * toolbar and may prefill the email from the arguments. A successful reset shows a message, and
 * dismissing that message pops the fragment. Failures show a specific message for an unknown user
 * or use the generic error display.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.views.MenuToolbar;

public class ForgotPasswordFragment extends BaseFragment {

    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private AppCompatEditText mEmail;
    private Button mButton;
    private TextView mInfoText;
    private TextView mEmailTitle;

    public ForgotPasswordFragment() {
    }

    public static ForgotPasswordFragment getInstance() {
        return new ForgotPasswordFragment();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skips setup when the fragment is detached or its activity is finishing, which also
        // leaves the toolbar and email unset.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        mMenuToolbar.setTitle(getString("title_forgot_password"));
        mMenuToolbar.setLogo(R.drawable.back_arrow);
        mMenuToolbar.setMode(ToolbarMode.BACK);

        // The email from the arguments is copied only into an empty field, so text already
        // present, such as restored input, is kept.
        if (getArguments() != null && getArguments().containsKey(getString(R.string.bundle_email))) {
            if (mEmail.getText().toString().length() == 0)
                mEmail.setText(getArguments().getString(getString(R.string.bundle_email)));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_forgot_password, container, false);

        mMenuToolbar = mRootView.findViewById(R.id.menu_toolbar);

        mEmail = mRootView.findViewById(R.id.forgot_password_email);
        mEmail.setHint(getString(R.string.forgot_password_hint));

        mInfoText = mRootView.findViewById(R.id.info_text);
        mInfoText.setText(getString("forgot_pw_info"));

        mEmailTitle = mRootView.findViewById(R.id.email);
        mEmailTitle.setText(getString("prompt_email"));

        mButton = mRootView.findViewById(R.id.forgot_password_button);
        mButton.setText(getString("button_send"));
        mButton.setOnClickListener(v -> {
            // The trimmed input must match Android's EMAIL_ADDRESS pattern; otherwise a message is
            // shown and no request is made.
            if (!Patterns.EMAIL_ADDRESS.matcher(mEmail.getText().toString().trim()).matches()) {
                showMessage(getString(R.string.error_invalid_email));
                return;
            }

            showLoader("loading");
            // Sends the same trimmed string that passed the check above.
            Backend.getDefault().getUserManager().resetPassword(mEmail.getText().toString().trim(), new VoidCallback() {
                @Override
                public void onSuccess() {
                    hideLoader("loading");
                    // The success message is shown only while the fragment is attached, and the
                    // back stack is popped when that message is dismissed.
                    if (getActivity() != null)
                        showMessage(getString("pasword_reset_successful")).setOnDismissListener(dialog -> {
                            getActivity().getSupportFragmentManager().popBackStack();
                        });

                }

                @Override
                public void onError(Throwable throwable) {
                    hideLoader("loading");
                    // As on success, with no activity no message is shown.
                    if (getActivity() == null)
                        return;
                    if (throwable instanceof APIError) {
                        // The code must match USER_NOT_FOUND exactly, including case. Any other
                        // API code, or any other error, goes to the generic error display.
                        if ("USER_NOT_FOUND".equals(((APIError) throwable).getCode()))
                            showMessage(getString("user_not_found"));
                        else
                            showError(throwable);
                    } else {
                        showError(throwable);
                    }
                }
            });
        });

        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops these view references when the view is torn down, since the fragment can outlive
        // its view and onCreateView binds fresh ones.
        mRootView = null;
        mMenuToolbar = null;
        mEmail = null;
        mButton = null;
    }
}
