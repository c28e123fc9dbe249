/*
 * Drives the login screen, offering email-and-password login and Google sign-in, and both lead to
 * the same post-login path. For an unblocked user, a successful login fetches the user's company
 * and stores it as JSON in preferences. It then aligns the account language with the device locale
 * and posts a NavigationEvent, either to the main activity or, when the phone is unverified, to
 * phone validation. A blocked user gets a dialog from closeAppBlocked, which reads the stored
 * company to dial its number. Google sign-in uses LoginActivity's shared GoogleApiClient:
 * mPerformGoogleLogin starts the sign-in activity, and onActivityResult hands the RC_SIGN_IN
 * result to handleSignInResult.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.galdano.android.loopback.AccessToken;
import com.galdano.android.loopback.UserRepository;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.peldafen.passenger.LoginActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginFragment extends BaseFragment {
    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;
    private TextView mEmailText;
    private View mFacebook;
    private TextView mFacebookText;
    private View mGoogle;
    private TextView mGoogleText;
    AppCompatEditText mEmail;
    private AppCompatEditText mPassword;
    private Button mButton;
    private TextView mForgotPassword;

    /**
     * Taken from LoginActivity in onCreate; mPerformGoogleLogin polls its connection state and
     * builds the sign-in intent from it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created lazily on the first retry of mPerformGoogleLogin and bound to that thread's looper;
     * onDestroy uses it to drop a queued retry.
     */
    private Handler mHandler;

    /**
     * Request code passed to startActivityForResult for the Google sign-in intent;
     * onActivityResult ignores results that carry any other code.
     */
    public static final int RC_SIGN_IN = 9001;
    private static final String TAG = "LoginFragment";

    //Facebook
    private CallbackManager mCallbackManager;


    public static LoginFragment getInstance() {
        return new LoginFragment();
    }

    /**
     * Checks connectivity first: when offline, only a dialog is shown and LoginManager is not
     * called. Otherwise it asks Facebook for the public_profile and email read permissions, with
     * this fragment as the caller.
     */
    private void loginWithFacebook(View view) {
        if (!((BaseActivity)getActivity()).isOnline()){
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString("error_no_connection"))
                    .setNeutralButton(getString("ok"), null)
                    .show();
        } else {
            List<String> permissionNeeds = new ArrayList<>();
            permissionNeeds.add("public_profile");
            permissionNeeds.add("email");

            LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
        }
    }



    private void stopLoading(String loading) {

    }

    private void startLoading(String loading) {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a LoginActivity or this cast throws. The client is fetched here, before
        // onCreateView wires the Google button, so it is set before any tap can reach
        // mPerformGoogleLogin.
        mGoogleApiClient = ((LoginActivity)getActivity()).getGoogleApiClient();
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_login, container, false);
        mMenuToolbar = mRootView.findViewById(R.id.menu_toolbar);
        mGoogleText = mRootView.findViewById(R.id.login_google_text);
        mGoogleText.setText(getString("login_google"));

        mFacebookText = mRootView.findViewById(R.id.login_facebook_text);
        mFacebookText.setText(getString("login_facebook"));

        mEmailText = mRootView.findViewById(R.id.login_email_text);
        mEmailText.setText(getString("login_email"));


        // The Facebook row is hidden, so only Google and email login can be reached from this
        // screen.
        mRootView.findViewById(R.id.login_facebook).setVisibility(View.GONE);

        mGoogle = mRootView.findViewById(R.id.login_google);
        // The tap goes through the runnable rather than starting sign-in directly, so a tap made
        // before the client connects is retried until the client is ready.
        mGoogle.setOnClickListener(view -> mPerformGoogleLogin.run());

        mEmail = mRootView.findViewById(R.id.login_email);
        mEmail.setHint(getString("login_email_hint"));

        mPassword = mRootView.findViewById(R.id.login_email_password);
        mPassword.setHint(getString("login_password_hint"));
        // The login button is shown only while the password field holds at least one character;
        // clearing the field hides the button again.
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0){
                    // mButton is read here although it is assigned below; afterTextChanged only
                    // runs on text edits, and those come after onCreateView has returned.
                    mButton.setVisibility(View.VISIBLE);
                } else {
                    mButton.setVisibility(View.GONE);
                }
            }
        });

        mButton = mRootView.findViewById(R.id.login_email_button);
        mButton.setText(getString("button_login"));

        mButton.setOnClickListener(view -> {

            // The loader shown here is hidden on every error path and at the start of onSuccess;
            // the company callbacks hide it again.
            showLoader("loading");
            Backend.getDefault().getUserManager().loginDefault(mEmail.getText().toString(), mPassword.getText().toString(), new UserRepository.LoginCallback<User>() {
                @Override
                public void onError(Throwable t) {
                    hideLoader("loading");
                    if (t instanceof APIError){
                        APIError apiError = (APIError)t;
                        Log.d(TAG, "onError: "+apiError.getName());
                        // True for a 401 status or for a RestAdapter.UnauthorizedException. The
                        // exception case shows the plain no-account message, while any other 401
                        // puts the server's message in front of it.
                        if (((apiError.getStatusCode() != null) &&(apiError.getStatusCode() == 401) || (t instanceof RestAdapter.UnauthorizedException))){
                            if (t instanceof RestAdapter.UnauthorizedException) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString("error_no_account"))
                                        .setNeutralButton(getString("ok"), null)
                                        .show();
                            } else {
                                String msg = t.getMessage();
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(msg + ", " + getString("error_no_account"))
                                        .setNeutralButton(getString("ok"), null)
                                        .show();
                            }

                        } else if (apiError.getStatusCode() != null && apiError.getStatusCode() == 403) {
                            //move to validate
                            Bundle bundle = new Bundle();
                            // A 403 shows no dialog and instead replaces this screen with phone
                            // validation, passing the trimmed email.
                            bundle.putString(getString(R.string.bundle_email), mEmail.getText().toString().trim());
                            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
                        }
                    } else {
                        // The response can arrive after the fragment is detached, when getActivity
                        // is null and no dialog can be built. Only an offline device gets a
                        // message; other non-API errors just hide the loader.
                        if (getActivity() == null) return;
                        if (!((BaseActivity)getActivity()).isOnline()){
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(getString("error_no_connection"))
                                    .setNeutralButton(getString("ok"), null)
                                    .show();
                        }
                    }

                }

                @Override
                public void onSuccess(AccessToken token, User data) {
                    hideLoader("loading");
                    // Blocked accounts skip the company fetch and navigation and end in the
                    // blocking dialog.
                    if (!data.isBlocked()){
                        // The company request runs alongside the language update and navigation
                        // below. Navigation does not wait for it, so the company may be stored
                        // after the next screen is already shown.
                        Backend.getDefault().getUserManager().getUserRepository().getCompany((String) data.getId(), new ObjectCallback<Company>() {
                            @Override
                            public void onSuccess(Company object) {
                                hideLoader("loading");
                                try {
                                    // Stored as a JSON string under shared_pref_company, so that
                                    // closeAppBlocked can rebuild a Company from it.
                                    Application.setPrefString(R.string.shared_pref_company, JsonUtil.toJson(object.toMap()).toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                hideLoader("loading");
                            }
                        });

                        String language = Locale.getDefault().getLanguage();
                        // Example: a device language of "en" against a stored "DE" differs, so
                        // "EN" is sent. A stored "en" or "EN" matches case-insensitively, and
                        // navigation happens at once. An empty locale language skips the update.
                        if (!language.isEmpty() && !language.equalsIgnoreCase(data.getLanguage())){
                            // Navigation waits for the language update to answer. A failed update
                            // keeps the stored language and navigates all the same.
                            Backend.getDefault().getUserManager().getUserRepository().updateUserLanguage(language.toUpperCase(), new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    // Verified phones go to the main activity; otherwise phone
                                    // validation opens in verify-only mode with the user's number.
                                    if (data.isPhoneVerified()){
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                                    } else {
                                        Bundle args = new Bundle();
                                        args.putString(getString(R.string.bundle_phone_number), data.getPhoneNumber());
                                        args.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, args));
                                    }
                                }

                                @Override
                                public void onError(Throwable t) {
                                    onSuccess();
                                }
                            });
                        } else {
                            // Same routing as in the language callback, taken directly when no
                            // update is needed.
                            if (data.isPhoneVerified()){
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                            } else {
                                Bundle args = new Bundle();
                                args.putString(getString(R.string.bundle_phone_number), data.getPhoneNumber());
                                args.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, args));
                            }
                        }
                    } else {
                        hideLoader("loading");
                        closeAppBlocked();
                    }
                }
            });
        });

        mForgotPassword = mRootView.findViewById(R.id.login_forgot_password);
        mForgotPassword.setText(getString("login_forgot_password"));
        mForgotPassword.setOnClickListener(view -> {
            Bundle args = new Bundle();
            args.putString(getString(R.string.bundle_email), mEmail.getText().toString().trim());
            args.putBoolean(getString(R.string.bundle_phone_verify_only), true);
            EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_forgot_password_fragment, R.id.container, animlist, true, args));
        });

        return mRootView;
    }


    /**
     * Called only from onActivityResult. A failed Google result ends in an error dialog. A
     * successful one logs in to the backend with the account's id and ID token, then follows the
     * same blocked check, language update and phone routing as the password login.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult: "+result.isSuccess()+" "+result.getStatus());
        if (result.isSuccess()) {
            showLoader("loading");
            Backend.getDefault().getUserManager().loginGoogle(result.getSignInAccount().getId(), result.getSignInAccount().getIdToken(), new UserRepository.LoginCallback<User>() {
                @Override
                public void onError(Throwable t) {
                    // A 401 offers registration prefilled from the Google account.
                    if (t instanceof APIError) {
                        hideLoader("loading");
                        if (t != null) {
                            Log.d(TAG, "onError: " + t.getClass());
                        }
                        APIError apiError = (APIError) t;

                        // Only a 401 offers registration. The Register button opens the validate
                        // screen with details from the Google account, and Cancel just closes the
                        // dialog.
                        if ((apiError.getStatusCode() != null) && (apiError.getStatusCode() == 401)) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(getString("error_no_account"))
                                    .setPositiveButton(getString("button_register"), (dialog, which) -> {
                                        // The display name is split on single spaces. For "A B C",
                                        // the first name is "A", and the loop writes "B" and then
                                        // "C" to the same last-name key, so "C" remains. "A B"
                                        // gives last name "B", and a single word sets no last
                                        // name.
                                        String[] split = result.getSignInAccount().getDisplayName().split(" ");

                                        Bundle bundle = new Bundle();
                                        bundle.putString(getString(R.string.bundle_first_name), split[0]);
                                        if (split.length > 2) {
                                            for (int i = 2; i <= split.length; i++) {
                                                bundle.putString(getString(R.string.bundle_last_name), split[i - 1]);
                                            }
                                        } else if (split.length == 2) {
                                            bundle.putString(getString(R.string.bundle_last_name), split[1]);
                                        }
                                        // Besides the email, the Google id, the ID token and a
                                        // Google-login flag are passed on to the validate screen.
                                        bundle.putString(getString(R.string.bundle_email), result.getSignInAccount().getEmail());
                                        bundle.putString(getString(R.string.bundle_google_id), result.getSignInAccount().getId());
                                        bundle.putString(getString(R.string.bundle_google_token), result.getSignInAccount().getIdToken());
                                        bundle.putBoolean(getString(R.string.bundle_google_login), true);
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, animlist, true, bundle));
                                    })
                                    .setNegativeButton(getString("button_cancel"), null)
                                    .show();
                        } else {
                            // API errors other than 401 only produce a message when the device is
                            // offline.
                            if (!((BaseActivity) getActivity()).isOnline()) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString("error_no_connection"))
                                        .setNeutralButton(getString("ok"), null)
                                        .show();
                            }
                        }
                    } else {
                        // Other failures hide the loader and, when offline, say so, as on the
                        // password login.
                        hideLoader("loading");
                        // Same detach guard as in the password login.
                        if (getActivity() == null) return;
                        if (!((BaseActivity) getActivity()).isOnline()) {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(getString("error_no_connection"))
                                    .setNeutralButton(getString("ok"), null)
                                    .show();
                        }
                    }
                }

                @Override
                public void onSuccess(final AccessToken token, final User data) {
                    // Unlike the password path, the loader is not hidden at this point; the
                    // company callbacks hide it once the company request answers.
                    if (!data.isBlocked()) {
                        Log.d(TAG, "onSuccess: accestoken ");

                        Backend.getDefault().getUserManager().getUserRepository().getCompany((String) data.getId(), new ObjectCallback<Company>() {
                            @Override
                            public void onSuccess(Company object) {
                                hideLoader("loading");
                                try {
                                    Application.setPrefString(R.string.shared_pref_company, JsonUtil.toJson(object.toMap()).toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                hideLoader("loading");
                            }
                        });

                        String language = Locale.getDefault().getLanguage();
                        if (!language.isEmpty() && !language.equalsIgnoreCase(data.getLanguage())) {
                            Backend.getDefault().getUserManager().getUserRepository().updateUserLanguage(language.toUpperCase(), new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    if (data.isPhoneVerified()) {
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                                    } else {
                                        Bundle args = new Bundle();
                                        args.putString(getString(R.string.bundle_phone_number), data.getPhoneNumber());
                                        args.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                        EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, args));
                                    }
                                }

                                @Override
                                public void onError(Throwable t) {
                                    onSuccess();
                                }
                            });
                        } else {
                            if (data.isPhoneVerified()) {
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));
                            } else {
                                Bundle args = new Bundle();
                                args.putString(getString(R.string.bundle_phone_number), data.getPhoneNumber());
                                args.putBoolean(getString(R.string.bundle_phone_verify_only), true);
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, args));
                            }
                        }
                    } else {
                        closeAppBlocked();
                    }
                }
            });
        } else {
            // Covers a cancelled or failed Google sign-in result.
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString("error_google_login_failed"))
                    .setNeutralButton(getString("ok"), null)
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: ok "+resultCode+" "+requestCode);
        if (requestCode == RC_SIGN_IN) {
            // getSignInResultFromIntent turns the intent returned by the sign-in activity into a
            // GoogleSignInResult.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);


            handleSignInResult(result);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Leaves the toolbar untouched if the host is gone or finishing. mMenuToolbar was found in
        // onCreateView, which runs before this callback, and here it gets the login title and a
        // back arrow.
        if (getActivity() == null || getActivity().isFinishing()) return;
        mMenuToolbar.setTitle(getString("title_login"));
        mMenuToolbar.setMode(ToolbarMode.BACK);
        mMenuToolbar.setLogo(R.drawable.back_arrow);
    }

    /**
     * Runs Google sign-in only once the shared client is connected. Until then it re-posts itself
     * every 200 ms with no retry limit, so a tap made while connecting starts sign-in as soon as
     * the connection is ready. onDestroy removes a pending re-post.
     */
    Runnable mPerformGoogleLogin = new Runnable() {
        @Override
        public void run() {
            // Once the client is connected, sign-in starts and no further retry is queued, which
            // ends the polling loop.
            if (mGoogleApiClient.isConnected()){
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            } else {
                if (mHandler == null){
                    mHandler = new Handler();
                }

                // Removing first keeps at most one retry queued, so repeated taps while connecting
                // do not stack several sign-in starts.
                mHandler.removeCallbacks(mPerformGoogleLogin);
                mHandler.postDelayed(mPerformGoogleLogin, 200);
            }
        }
    };

    /**
     * Shown when the backend reports the account as blocked. Back and outside taps cannot dismiss
     * the dialog, so it ends only through Call, which dials the company, or Close, which finishes
     * the activity.
     */
    public void closeAppBlocked(){
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setNegativeButton(getString("call"), (dialogInterface, i) -> {
            try {
                // Rebuilds the Company from the JSON stored after login and reads its phone
                // number. The string is parsed with JSONTokener, cast to a JSONObject and mapped
                // back through BeanUtil.
                String uri = "tel:"+ BeanUtil.objectFromMap(JsonUtil.fromJson((JSONObject) new JSONTokener(Application.getPrefString(R.string.shared_pref_company, "")).nextValue()), Company.class).getPhoneNumber();
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                // The dial intent is started from the application context rather than an activity,
                // which requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getSharedInstance().startActivity(intent);

            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure, or a null anywhere in the chain, finishes the activity instead
                // of dialing.
                getActivity().finish();
            } catch (NullPointerException e) {
                e.printStackTrace();
                getActivity().finish();
            }
        });
        builder.setPositiveButton(getString("close"), (dialog, which) -> {
            getActivity().finish();
        });
        builder.setMessage(getString("blocked_user_message"));
        builder.setCancelable(false);
        // A cancel finishes the activity just as Close does.
        builder.setOnCancelListener(dialog -> getActivity().finish());

        builder.show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a queued Google-login retry so that it cannot start sign-in after the fragment is
        // destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacks(mPerformGoogleLogin);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
