/*
 * Runs a registration screen that offers Google sign-in or an email field, and hides the layout's
 * name, phone, password, terms and Facebook parts. A valid email reveals Continue, which hands the
 * trimmed address to RegisterEmailFragment on the back stack. A Google result goes to the backend
 * login. A failed login forwards the Google profile to the validate screen through EventBus. A
 * successful one stores the user's company in preferences and shows an account-exists dialog
 * before routing to the main activity or phone verification. Focus on the email field hides the
 * social buttons, and the back key first restores them, then leaves the screen.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.galdano.android.loopback.AccessToken;
import com.galdano.android.loopback.UserRepository;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class RegisterFragment extends BaseFragment {

    /**
     * Log tag for the key-event and Google sign-in result messages.
     */
    private String TAG = "RegisterFragment";

    private ViewGroup mRootView;
    private ViewGroup mSocialContainer;
    private MenuToolbar mMenuToolbar;
    private ViewGroup mGoogleButton;
    private ViewGroup mFBButton;

    private AppCompatEditText mEmail;
    private Button mEmailButton;
    /**
     * Set from resources in onCreate and written to the phone_country preference only when the
     * existing-account dialog is dismissed.
     */
    private String mCountry;
    /**
     * Last result of the email pattern match; the back-key handler reads it to restore Continue
     * after the social buttons return.
     */
    private boolean mValidEmail;

    private CallbackManager mCallbackManager;

    /**
     * Taken from the host in onCreate and used to build the Google sign-in intent.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * When non-null, onActivityCreated switches to an edit title, hides the sign-in buttons and
     * fills the email field with this user's address.
     */
    private User currentUser;


    /**
     * Takes no arguments; the fragment gets its state from resources and the host activity in
     * onCreate.
     */
    public static RegisterFragment getInstance()
    {
        return new RegisterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mCountry = getString(R.string.default_country);

        // The host must be a BaseActivity, or this cast throws ClassCastException.
        mGoogleApiClient = ((BaseActivity) getActivity()).getGoogleApiClient();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false, so the fragment manager, not the inflater, attaches the view to
        // the container.
        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_register, container, false);
        mMenuToolbar = (MenuToolbar)mRootView.findViewById(R.id.menu_toolbar);
        mSocialContainer = (ViewGroup)mRootView.findViewById(R.id.social_container);

        // The layout is shared with other forms; this screen collects only the email, so the name,
        // phone and password parts are hidden.
        mRootView.findViewById(R.id.name_container).setVisibility(View.GONE);
        mRootView.findViewById(R.id.phone_container).setVisibility(View.GONE);
        mRootView.findViewById(R.id.register_password).setVisibility(View.GONE);

        // A tap outside the field clears its focus, which brings the social buttons back through
        // the focus listener, then hides the keyboard. mEmail is assigned further down, but this
        // runs only on a click after onCreateView has returned.
        mRootView.setOnClickListener(v -> {

            mEmail.clearFocus();

            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null)
            {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);

            }
        });

        ((TextView)mRootView.findViewById(R.id.register_google_text)).setText(getString("register_google"));
        ((TextView)mRootView.findViewById(R.id.register_facebook_text)).setText(getString("register_facebook"));
        ((TextView)mRootView.findViewById(R.id.register_text)).setText(getString("register_email"));

        // Terms are hidden here, so this screen shows no terms step.
        mRootView.findViewById(R.id.terms_container).setVisibility(View.GONE);

        mEmail = (AppCompatEditText)mRootView.findViewById(R.id.register_email);
        mEmail.setHint(getString("email_empty"));

        // Focus changes can arrive while the activity finishes or after onDestroyView nulls
        // mRootView, hence the guard. Gaining focus hides the social buttons and heading to make
        // room, and only when they are not already gone. Losing focus shows them again.
        mEmail.setOnFocusChangeListener((v, hasFocus) -> {

            if (getActivity() != null && !getActivity().isFinishing() && mRootView != null)
            {
                if (hasFocus && mSocialContainer.getVisibility() != View.GONE)
                {

                    mSocialContainer.setVisibility(View.GONE);
                    mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);

                } else if (!hasFocus){

                    mSocialContainer.setVisibility(View.VISIBLE);
                    mRootView.findViewById(R.id.register_text).setVisibility(View.VISIBLE);
                    mEmail.setSelected(false);

                }

            }

        });

        mEmail.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                String emailText = s.toString().trim();

                // The trimmed text is matched, and the same trimmed value is passed on by Continue.
                // Continue is shown only for a matching address, and mValidEmail keeps that result
                // for the back-key handler.
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(emailText).matches())
                {
                    mValidEmail = true;
                    mEmailButton.setVisibility(View.VISIBLE);

                } else {

                    mValidEmail = false;
                    mEmailButton.setVisibility(View.GONE);

                }

            }

        });

        // Done clears focus, which restores the social buttons through the focus listener, and
        // hides the keyboard. The listener returns true for every action, so the IME's default
        // action never runs.
        mEmail.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                mEmail.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
            }

            return true;
        });

        // back key first restores the social buttons, then leaves the screen
        mEmail.setOnKeyListener((v, keyCode, event) -> {
            Log.e(TAG, "onKey: " + event);
            // Only ACTION_UP is acted on, so one press acts once, while the matching ACTION_DOWN
            // falls through to return false. Example: with the field focused and the social
            // buttons hidden, the first back press restores them. Continue is then shown again
            // only if mValidEmail is true.
            if (keyCode == KeyEvent.KEYCODE_BACK && mSocialContainer.getVisibility() != View.VISIBLE && event.getAction() == KeyEvent.ACTION_UP)
            {
                mEmail.clearFocus();
                mSocialContainer.setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.register_text).setVisibility(View.VISIBLE);
                if(mValidEmail == false){
                    mEmailButton.setVisibility(View.GONE);
                }else {
                    mEmailButton.setVisibility(View.VISIBLE);
                }
                return true;
            }

            // A second back press, with the social buttons already visible, pops this fragment off
            // the back stack.
            if (keyCode == KeyEvent.KEYCODE_BACK && mSocialContainer.getVisibility() == View.VISIBLE && event.getAction() == KeyEvent.ACTION_UP) {
                getActivity().getSupportFragmentManager().popBackStack();
                return true;
            }
            return false;

        });

        // With Facebook hidden, Google and email are the only routes this screen offers.
        mRootView.findViewById(R.id.register_facebook).setVisibility(View.GONE);

        mGoogleButton = (ViewGroup)mRootView.findViewById(R.id.register_google);
        // Uses LoginFragment's request code, which onActivityResult matches to decode the result.
        mGoogleButton.setOnClickListener(v -> {

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, LoginFragment.RC_SIGN_IN);

        });

        // Continue starts hidden; only afterTextChanged reveals it once the text matches.
        mEmailButton = (Button)mRootView.findViewById(R.id.register_continue);
        mEmailButton.setText(getString("button_continue"));
        mEmailButton.setVisibility(View.GONE);

        mEmailButton.setOnClickListener(v -> {

            // The trimmed email travels under the bundle_email key. Because of addToBackStack,
            // back returns here. animlist comes from the base class and must hold at least four
            // entries: enter, exit, pop-enter and pop-exit.
            Fragment frag = RegisterEmailFragment.getInstance();
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.bundle_email), mEmail.getText().toString().trim());
            frag.setArguments(bundle);
            FragmentTransaction fragTrans = getActivity().getSupportFragmentManager().beginTransaction();
            fragTrans.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
            fragTrans.replace(R.id.container, frag);
            fragTrans.addToBackStack(null);
            fragTrans.commit();

        });

        return mRootView;
    }

    /**
     * Requests public_profile and email read permissions with this fragment as host.
     */
    private void loginWithFacebook(View v)
    {
        List<String> permissions = new ArrayList<String>();
        permissions.add("public_profile");
        permissions.add("email");

        LoginManager.getInstance().logInWithReadPermissions(this, permissions);

    }

    /**
     * Only RC_SIGN_IN is decoded here; any other request code goes to super alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LoginFragment.RC_SIGN_IN) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            handleSignInResult(result);

        }
    }

    /**
     * A failed Google sign-in is only logged. On success, the account id and ID token go to the
     * backend login, and each callback hides the loader that was shown before it.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // we need to try and login as google user, if not created, send them to validate
            // fragment for full details

            showLoader("loading");

             Backend.getDefault().getUserManager().loginGoogle(result.getSignInAccount().getId(), result.getSignInAccount().getIdToken(), new UserRepository.LoginCallback<User>() {

                 @Override
                 public void onError(Throwable t)
                 {
                     hideLoader("loading");

                     // The user may have left the screen before the reply; then nothing is shown.
                     if (!isAdded())
                         return;

                     // full details
                     String[] names = result.getSignInAccount().getDisplayName().split(" ");

                     // The onError path is taken as "no account yet", so the Google profile is
                     // packed for the validate screen.
                     Bundle bundle = new Bundle();
                     bundle.putString(getString(R.string.bundle_first_name), names[0]);
                     // The display name is split on single spaces. For "Ana Maria Lopez" the loop
                     // writes bundle_last_name for i=1 and then i=2, each overwriting the last,
                     // leaving "Lopez", and the middle name is dropped. "Ana Lopez" gives "Lopez",
                     // and a one-word name sets no last name.
                     if (names.length > 2)
                     {
                         for (int i = 1; i < names.length; i++)
                         {
                             bundle.putString(getString(R.string.bundle_last_name), names[i]);

                         }
                     } else if (names.length == 2) {

                         bundle.putString(getString(R.string.bundle_last_name), names[1]);

                     }

                     // The Google id, token and login flag let the validate screen finish the
                     // account as a Google account.
                     bundle.putString(getString(R.string.bundle_email), result.getSignInAccount().getEmail());
                     bundle.putString(getString(R.string.bundle_google_id), result.getSignInAccount().getId());
                     bundle.putString(getString(R.string.bundle_google_token), result.getSignInAccount().getIdToken());
                     bundle.putBoolean(getString(R.string.bundle_google_login), true);

                     // Navigation goes out as an event; the EventBus subscriber does the fragment
                     // replace into R.id.container.
                     EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_fragment, R.id.container, animlist, true, bundle));

                 }

                 @Override
                 public void onSuccess(final AccessToken accessToken, final User user) {

                     // The company fetch is started and not awaited, so the dialog below appears
                     // whether or not it finishes. A result is stored as a JSON string in shared
                     // preferences. Fetch errors are ignored, and serialization errors only print
                     // a stack trace.
                     Backend.getDefault().getUserManager().getUserRepository().getCompany((String) user.getId(), new ObjectCallback<Company>() {
                         @Override
                         public void onSuccess(Company object) {

                             try
                             {
                                 Application.setPrefString(R.string.shared_pref_company, JsonUtil.toJson(object.toMap()).toString());

                             } catch (JSONException e) {

                                 e.printStackTrace();

                             }

                         }

                         @Override
                         public void onError(Throwable t) {

                         }

                     });

                     // The user may have left the screen before the reply; then nothing is shown.
                     if (!isAdded())
                         return;

                     // present user email with existing account message
                     new AlertDialog.Builder(getActivity())
                             .setTitle(getString("dialog_account_exists_already_title"))
                             .setMessage(getString("dialog_account_exists_already"))
                             .setNeutralButton(getString("ok"), (dialog, which) -> {

                                 // The country is stored before either navigation branch.
                                 Application.setPrefString(R.string.phone_country, mCountry);

                                 // go to next steps depending on if phone is verified
                                 if (user.isPhoneVerified())
                                 {
                                     // A verified phone goes straight to the main activity, built
                                     // with the application context.
                                     EventBus.getDefault().post(new NavigationEvent(NavigationType.ACTIVITY, R.string.nav_main_activity, getActivity().getApplicationContext()));

                                 } else {

                                     // An unverified phone opens the validation screen in
                                     // verify-only mode, prefilled with the account's number.
                                     Bundle bundle = new Bundle();
                                     bundle.putString(getString(R.string.bundle_phone_number), user.getPhoneNumber());
                                     bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);

                                     EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));

                                 }

                             })
                             .show();

                     // The loader is hidden only after the dialog is shown, and only when the
                     // isAdded check above passed.
                     hideLoader("loading");

                 }

             });

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The toolbar and fields are touched only while the host is alive.
        if (getActivity() != null && !getActivity().isFinishing())
        {
            mMenuToolbar.setTitle(getString("title_register"));
            mMenuToolbar.setLogo(R.drawable.back_arrow);
            mMenuToolbar.setMode(ToolbarMode.BACK);

            if (currentUser != null)
            {
                mMenuToolbar.setTitle(getString("title_edit"));
                mGoogleButton.setVisibility(View.GONE);
                mFBButton.setVisibility(View.GONE);

                mEmail.setText(currentUser.getEmail());

            }

        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Nulling the view references stops a fragment on the back stack from holding the detached
        // hierarchy. The focus listener checks mRootView for this reason.
        mRootView = null;
        mMenuToolbar = null;
        mEmail = null;
        mFBButton = null;
        mEmailButton = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
