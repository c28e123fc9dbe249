/*
 * Lets the user type the SMS code sent to a phone number and verifies it with the backend, and
 * offers resend and change-number actions. The phone number and verify-only flag arrive in the
 * arguments. The current user is fetched in onCreate so the change-number tap can pick a route.
 * When the code field reaches the configured length, the field is locked, a progress dialog is
 * shown, the current user is loaded and its verifyPhone is called with the typed code. A shared
 * callback then decides which dialog or navigation follows. CancelEvent is received only between
 * onResume and onPause.
 */
package com.peldafen.passenger.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentTransaction;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ValidatePhoneNumberFragment extends BaseFragment {
    private static final String TAG = "ValidatePhoneNumber";
    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private TextView mChangeNumber;
    private TextView mResend;
    private AppCompatEditText mCode;
    private TextView mPhoneNumber;
    /**
     * Created anew for each verification attempt; both verify outcomes dismiss whichever dialog is
     * current.
     */
    private ProgressDialog mPDialog;
    /**
     * Read from the arguments in onActivityCreated and false when no arguments are given, which
     * sends a verified user on to the main screen rather than the profile.
     */
    private boolean mVerifyOnly;
    /**
     * Filled asynchronously by the lookup in onCreate, and stays null if that lookup fails or has
     * not returned yet, which makes the change-number tap do nothing.
     */
    private User currentUser;

    public static ValidatePhoneNumberFragment getInstance() {
        return new ValidatePhoneNumberFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stops before touching the toolbar or reading arguments when the host activity is gone or
        // closing.
        if (getActivity() == null || getActivity().isFinishing())
            return;
        mMenuToolbar.setTitle(getString("title_validate_number"));
        mMenuToolbar.clearLogo();
        mMenuToolbar.setMode(ToolbarMode.CANCEL);
        if (getArguments() != null) {
            // The number shown is only display text; the code sent for verification comes from the
            // input field.
            mPhoneNumber.setText(getArguments().getString(getString(R.string.bundle_phone_number)));
            mVerifyOnly = getArguments().getBoolean(getString(R.string.bundle_phone_verify_only));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once per fragment instance, not per view, so the result survives view
        // recreation; the error branch leaves currentUser unchanged.
        Backend.getDefault().getUserManager().getUserRepository().getCurrentUser(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User object) {
                currentUser = object;
            }

            @Override
            public void onError(Throwable t) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) { // Inflate the layout for this fragment

        // Views are rebuilt on each creation and released in onDestroyView, so the async callbacks
        // below check mCode for null before using it.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_validate_phone_number, container, false);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        ((TextView) mRootView.findViewById(R.id.text_send)).setText(getString("validate_send_text"));
        mCode = (AppCompatEditText) mRootView.findViewById(R.id.validate_code);
        mCode.setHint(getString(R.string.validate_code_hint));
        mCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("test", "beforeTextChanged: " + s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("test", "onTextChanged: " + s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("test", "afterTextChanged: " + s);
                // Verify as soon as the full SMS code has been entered
                if (s.length() == getActivity().getResources().getInteger(R.integer.sms_code_length)) {
                    // The length test is exact equality, so a pasted string longer than the code
                    // never starts verification, while deleting and retyping the last digit starts
                    // a new one. Locking the field stops further edits from firing a second
                    // verification while this one runs, and either callback outcome unlocks it.
                    mCode.setEnabled(false);
                    mPDialog = new ProgressDialog(getActivity());
                    mPDialog.setMessage(getString("validating_code"));
                    mPDialog.setCancelable(false);
                    mPDialog.setIndeterminate(false);
                    mPDialog.show();
                    // Copied to a String now because the Editable keeps changing as the user
                    // types.
                    final String token = s.toString();
                    // One callback serves both the verify call and a failed user lookup in the
                    // next step, so either failure shows the same wrong-code dialog.
                    final ObjectCallback<User> verifyPhoneCallback = new ObjectCallback<User>() {

                        @Override
                        public void onError(Throwable t) {
                            // The dialog is dismissed before the isAdded check so it does not stay
                            // up after the user has left.
                            mPDialog.dismiss();
                            // Once the user has left the screen, nothing is shown.
                            if (!isAdded())
                                return;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString("error_title"));
                            builder.setMessage(getString("error_wrong_code"));
                            builder.setNeutralButton(getString("ok"), (dialog, which) -> {
                                    dialog.dismiss();
                            });
                            builder.show();

                            // Re-enabled so the user can correct the code; the field is null once
                            // the view has been destroyed.
                            if (mCode != null)
                                mCode.setEnabled(true);

                        }

                        @Override
                        public void onSuccess(User user) {
                            if (mCode != null)
                                mCode.setEnabled(true);
                            mPDialog.dismiss();
                            if (!isAdded())
                                return;
                            // A null user or one still unverified only closes the dialog and
                            // unlocks the field, with no message shown.
                            if (user != null && user.isPhoneVerified()) {
                                Toast.makeText(getContext(), "Success", Toast.LENGTH_SHORT).show();
                                // Marks the cached user too, so code that reads the cached current
                                // user sees the new state without another fetch.
                                Backend.getDefault().getUserManager().getUserRepository().getCachedCurrentUser().setPhoneVerified(true);
                                // Only in verify-only mode inside MainActivity does the user
                                // return to the profile, without a back-stack entry. Otherwise a
                                // LoginActivity starts the main screen and MainActivity shows it.
                                if (mVerifyOnly) {
                                    if (getActivity() instanceof MainActivity) {
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_profile_fragment, R.id.container, animlist, false /* addtobackstack */));
                                    } else if (getActivity() instanceof LoginActivity)
                                        ((LoginActivity) getActivity()).gotoMain();
                                } else if (getActivity() instanceof LoginActivity)
                                    ((LoginActivity) getActivity()).gotoMain();
                                else
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.MENU, R.string.nav_main_fragment, R.id.container, animlist, false));
                            }
                        }
                    };
                    // The user is fetched from the user manager here rather than taken from
                    // currentUser, so verification does not depend on the lookup in onCreate
                    // having finished.
                    Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
                        @Override
                        public void onSuccess(User user) {
                            user.verifyPhone(token, verifyPhoneCallback);

                        }

                        @Override
                        public void onError(Throwable t) {
                            verifyPhoneCallback.onError(t);
                        }
                    });


                }
            }
        });

        mPhoneNumber = (TextView) mRootView.findViewById(R.id.validate_phone_number);
        mResend = (TextView) mRootView.findViewById(R.id.validate_resend);
        mResend.setText(getString("button_resend"));
        mResend.setOnClickListener(view -> {
            // The id comes from the user manager, so resend works even while currentUser is still
            // null.
            Backend.getDefault().getUserManager().getUserRepository().resendPhoneToken(Backend.getDefault().getUserManager().getCurrentUserId(), new VoidCallback() {

                @Override
                public void onSuccess() {
                    // The confirmation is skipped when the fragment has been detached before the
                    // reply arrives.
                    if (!isAdded())
                        return;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString("sms_resend"));
                    builder.setPositiveButton(getString("ok"), null);
                    builder.show();
                }

                @Override
                public void onError(Throwable t) {
                    // Failures go to the error display inherited from BaseFragment.
                    showError(t);
                }
            });
        });

        mChangeNumber = (TextView) mRootView.findViewById(R.id.validate_change_number);
        mChangeNumber.setText(getString("button_change_number"));
        mChangeNumber.setOnClickListener(view -> {
            // Users of type "password" get RegisterEmailFragment pushed onto the back stack.
            // Everyone else gets the validate screen posted with no back-stack entry. Until the
            // user has loaded the route is unknown, so the tap does nothing.
            if (currentUser == null)
                return;
            if ("password".equals(currentUser.getType())) {
                RegisterEmailFragment fragment = RegisterEmailFragment.getInstance();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // animlist must hold at least four entries, used in order as the enter, exit,
                // pop-enter and pop-exit animations.
                transaction.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
                transaction.replace(R.id.container, fragment);
                // Back from RegisterEmailFragment returns to this screen.
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, animlist, false /* addtobackstack */));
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
        // Only view references are cleared; currentUser, mVerifyOnly and mPDialog remain until the
        // fragment itself is destroyed.
        mRootView = null;
        mMenuToolbar = null;
        mChangeNumber = null;
        mResend = null;
        mCode = null;
        mPhoneNumber = null;
    }

    @Subscribe
    public void onEvent(CancelEvent event) {
        // Cancel leaves for the payment settings screen with a back-stack entry, so back returns
        // here.
        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_paymentsettings_fragment, R.id.container, animlist, true));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Because of this, cancel events posted while the screen is not resumed are not delivered
        // here.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guard is needed because EventBus throws when the same subscriber is registered
        // twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }
}
