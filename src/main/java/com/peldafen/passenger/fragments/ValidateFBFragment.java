/*
 * Collects first name, last name, email and phone number on the register layout after a Facebook
 * or Google sign-in, or for an already logged-in user, then hands off to the phone validation
 * screen. onCreate must run first, because it resolves the region code mCountry that the flag
 * lookup in onCreateView and formatNumber both depend on. onCreateView then binds the views and
 * listeners, and onActivityCreated prefills the fields from the arguments or from the logged-in
 * user. TextWatchers and formatNumber keep four validity flags current, and the continue button
 * reads them together with the terms checkbox. On success it either updates the logged-in user or
 * registers a social account through Backend, stores the region and, for registrations, the
 * company, then posts a NavigationEvent on EventBus.
 */
package com.peldafen.passenger.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.squareup.picasso.Picasso;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.FlagAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class ValidateFBFragment extends BaseFragment {
    /**
     * Tag used when logging a failed Google registration.
     */
    String TAG = "validateFB";
    private Button mButton;
    private ImageView mFlag;
    private AppCompatEditText mEmail;
    private AppCompatEditText mFirstName;
    private AppCompatEditText mLastName;
    private AppCompatEditText mPhoneNumber;
    private CheckBox mTermsCheckbox;
    private ViewGroup mTermsContainer;
    private ViewGroup mRootView;
    private ViewGroup mGoogle;
    private ViewGroup mFacebook;
    private FlagAdapter mAdapter;
    /**
     * Uppercase region code such as "BE". It is the default region for parsing typed numbers,
     * picks the flag drawable, and is stored under phone_country after a successful submit. The
     * flag picker dialog replaces it.
     */
    String mCountry;

    private MenuToolbar mMenuToolbar;

    /**
     * Set asynchronously by the isLoggedIn callback in onCreate, so it stays null until that reply
     * arrives, or for good when the check fails. If it is non-null when the continue button is
     * tapped, the button updates this user instead of registering a new social account.
     */
    private User currentUser;

    /**
     * The name and email TextWatchers and the prefill write these flags, and only formatNumber
     * writes the phone flag. The continue button requires all four plus a checked terms box.
     */
    private boolean mValidLastName;
    private boolean mValidFirstName;
    private boolean mValidPhoneNumber;
    private boolean mValidEmail;

    /**
     * Passed to requestPermissions in onActivityCreated, with request code 0, when the SIM line
     * number cannot yet be read.
     */
    private String[] mPermissions = {Manifest.permission.READ_PHONE_NUMBERS};


    /**
     * Parses the text with mCountry as the default region and accepts it only if libphonenumber
     * finds it valid for that region. A number written with another country's prefix is therefore
     * rejected even when it is valid there. On success it returns the E.164 form, so "0470 12 34
     * 56" with region BE becomes "+32470123456", and it restores the default text colour.
     * Otherwise it returns the input unchanged, clears mValidPhoneNumber and turns the field red.
     * Callers write the result back into the field. It reads getActivity(), so it may only run
     * while the fragment is attached.
     */
    private String formatNumber(String phone) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            PhoneNumber number = phoneUtil.parse(phone, mCountry);
            if (phoneUtil.isValidNumberForRegion(number, mCountry)) {
                mValidPhoneNumber = true;
                mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
            } else {
                mValidPhoneNumber = false;
                mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                // Only the wrong-region case shows a message; a parse failure just colours the
                // field red.
                showMessage(getString("error_invalid_phonenumber_region"));

            }

        } catch (
                NumberParseException e) {
            // libphonenumber throws for text that cannot be a number, including an empty string.
            // For an empty field the red set here is undone at once: the caller's setText fires
            // the phone TextWatcher, which restores the default colour when the length is zero.
            mValidPhoneNumber = false;
            mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
        }
        return phone;
    }

    /**
     * No arguments are set here; onActivityCreated uses them only if they are present.
     */
    public static ValidateFBFragment getInstance() {
        return new ValidateFBFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Returns early when the activity is gone, which skips both the prefill and the toolbar
        // setup.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // An empty terms text means there is nothing to accept. The terms row is hidden and the
        // box is pre-checked so that the submit condition can still pass.
        if ("".equals(getString("register_checkbox_html"))) {
            mTermsContainer.setVisibility(View.GONE);
            mTermsCheckbox.setChecked(true);
        }

        // Arguments carry the social sign-in data. Without them the form is filled from the
        // logged-in user instead.
        if (getArguments() != null) {
            mFirstName.setText(getArguments().getString(getString(R.string.bundle_first_name)));
            // These setText calls also fire the TextWatchers added in onCreateView, which update
            // the same flags using their own checks.
            if (mFirstName.getText().toString().length() > 2) mValidFirstName = true;
            mLastName.setText(getArguments().getString(getString(R.string.bundle_last_name), ""));
            if (mLastName.getText().toString().length() > 2) mValidLastName = true;
            mEmail.setText(getArguments().getString(getString(R.string.bundle_email)));
            if (android.util.Patterns.EMAIL_ADDRESS.matcher(mEmail.toString().trim()).matches())
                mValidEmail = true;
            // Google is tested first, so when both sign-in flags are set the Google button is
            // restyled. The other social button and the register text are hidden, and removing the
            // background makes the remaining button read as a label with the user's name.
            if (getArguments().getBoolean(getString(R.string.bundle_google_login))) {
                mFacebook.setVisibility(View.GONE);
                mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);
                TextView googleText = (TextView) mGoogle.findViewById(R.id.register_google_text);
                googleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.googleplus_icon_red), null, null, null);
                // The last-name lookup defaults to an empty string, so a missing last name leaves
                // only the first name followed by a space.
                googleText.setText(getArguments().getString(getString(R.string.bundle_first_name)) + " " + getArguments().getString(getString(R.string.bundle_last_name), ""));
                googleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_google));
                mGoogle.setBackground(null);
            } else if (getArguments().getBoolean(getString(R.string.bundle_facebook_login))) {
                mGoogle.setVisibility(View.GONE);
                mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);
                TextView fbtext = (TextView) mFacebook.findViewById(R.id.register_facebook_text);
                fbtext.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.com_facebook_button_icon_blue), null, null, null);
                fbtext.setText(getArguments().getString(getString(R.string.bundle_first_name)) + " " + getArguments().getString(getString(R.string.bundle_last_name), ""));
                fbtext.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_fb));
                mFacebook.setBackground(null);
            }
            TelephonyManager tMgr = (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            // Without the permission the phone field stays empty; the toolbar setup at the end of
            // this method still runs. requestPermissions on an Activity exists only from API 23,
            // hence the version check.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getActivity().requestPermissions(mPermissions, 0);
                }
            } else {
                // getLine1Number may return null or an empty string; in that case the field keeps
                // its current text. The number is trimmed but not formatted here, so
                // mValidPhoneNumber stays false until formatNumber runs on focus loss or on the
                // continue tap.
                if (tMgr.getLine1Number() != null && !tMgr.getLine1Number().isEmpty()) {
                    mPhoneNumber.setText(tMgr.getLine1Number().trim());
                }
            }
        } else {
            // currentUser may still be null if the isLoggedIn reply has not arrived, and then the
            // form stays empty. The name and email flags are updated by the TextWatchers these
            // setText calls fire; the phone flag is not.
            if (currentUser != null) {
                mFirstName.setText(currentUser.getFname());
                mLastName.setText(currentUser.getLastName());
                mPhoneNumber.setText(currentUser.getPhoneNumber());
                mEmail.setText(currentUser.getEmail());
                // Only the types "google" and "facebook" restyle a social button. Any other type
                // keeps both buttons and the register text visible.
                if ("google".equals(currentUser.getType())) {
                    mFacebook.setVisibility(View.GONE);
                    mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);
                    TextView googleText = (TextView) mGoogle.findViewById(R.id.register_google_text);
                    googleText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.googleplus_icon_red), null, null, null);
                    googleText.setText(currentUser.getFullName());
                    googleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.red_google));
                    mGoogle.setBackground(null);
                } else if ("facebook".equals(currentUser.getType())) {
                    mGoogle.setVisibility(View.GONE);
                    mRootView.findViewById(R.id.register_text).setVisibility(View.GONE);
                    TextView fbtext = (TextView) mFacebook.findViewById(R.id.register_facebook_text);
                    fbtext.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.com_facebook_button_icon_blue), null, null, null);
                    fbtext.setText(currentUser.getFullName());
                    fbtext.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_fb));
                    mFacebook.setBackground(null);
                }
            }
        }

        // Runs after either prefill branch, and also when there are no arguments and no user.
        mMenuToolbar.setTitle(getString("title_register"));
        mMenuToolbar.setMode(ToolbarMode.BACK);
        mMenuToolbar.setLogo(R.drawable.back_arrow);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reply may arrive after onActivityCreated has run. Errors are ignored and leave
        // currentUser null, which sends the continue button down the registration paths.
        Backend.getDefault().getUserManager().isLoggedIn(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                currentUser = user;
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
        // The adapter lists the region codes from the countries array and resolves each code's
        // flag drawable for the picker dialog.
        mAdapter = new FlagAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.countries));
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country ISO code is lowercase, while libphonenumber regions and the stored
        // preference use uppercase.
        mCountry = tm.getSimCountryIso().toUpperCase();
        // Falls back to default_country when Utils.isNull reports no SIM region.
        if (Utils.isNull(mCountry)) mCountry = getString(R.string.default_country);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the view to the container.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_register, container, false);

        // The shared register layout contains a password field; this screen hides it.
        mRootView.findViewById(R.id.register_password).setVisibility(View.GONE);
        mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
        mFacebook = (ViewGroup) mRootView.findViewById(R.id.register_facebook);
        mGoogle = (ViewGroup) mRootView.findViewById(R.id.register_google);

        mFlag = mRootView.findViewById(R.id.register_phone_flag);
        // The flag drawable is looked up by the lowercase region name, for example a drawable
        // named "be" for BE. getIdentifier returns 0 when no such drawable exists, and Picasso
        // rejects a zero id, so then no flag is shown.
        int flag = getActivity().getResources().getIdentifier(mCountry.toLowerCase(), "drawable", getActivity().getPackageName());
        if (!Utils.isNull(flag))
            Picasso.with(getActivity()).load(flag).into(mFlag);
        // Picking a country swaps the flag and switches mCountry. If the phone field has text, it
        // is reformatted under the new region so that its validity flag and colour follow the
        // change. An empty field is left untouched.
        mFlag.setOnClickListener((v) -> {
            new AlertDialog.Builder(getActivity())
                    .setAdapter(mAdapter, (dialogInterface, position) -> {
                        // The adapter maps the chosen code to its drawable id, the same name-based
                        // lookup used for the initial flag.
                        Picasso.with(getActivity()).load(mAdapter.getResId(mAdapter.getItem(position), "drawable")).into(mFlag);
                        mCountry = mAdapter.getItem(position);
                        if (!mPhoneNumber.getText().toString().trim().isEmpty())
                            mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                    })
                    .show();
        });
        mFirstName = (AppCompatEditText) mRootView.findViewById(R.id.register_firstname);
        mFirstName.setHint(getString("first_name_empty"));
        mFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Two or more characters after trimming count as a valid name; the last name uses
                // the same rule.
                mValidFirstName = editable.toString().trim().length() >= 2;
            }
        });
        mLastName = (AppCompatEditText) mRootView.findViewById(R.id.register_lastname);
        mLastName.setHint(getString("last_name_empty"));
        mLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mValidLastName = editable.toString().trim().length() >= 2;
            }
        });
        mPhoneNumber = (AppCompatEditText) mRootView.findViewById(R.id.register_phone_number);
        mPhoneNumber.setHint(getString("gsm_number"));
        mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only resets the colour when the field is emptied and leaves validity to
                // formatNumber. This also reverts the red that formatNumber sets for empty input.
                if (editable.length() == 0)
                    mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
            }
        });
        // Formats the number when focus leaves the field. The activity check protects the
        // getActivity calls inside formatNumber, and the null check covers mPhoneNumber being
        // cleared in onDestroyView.
        mPhoneNumber.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && getActivity() != null && !getActivity().isFinishing()) {
                if (mPhoneNumber != null) {
                    mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                }
            }
        });

        mEmail = (AppCompatEditText) mRootView.findViewById(R.id.register_email);
        mEmail.setHint(getString("email_empty"));
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Validity follows the platform EMAIL_ADDRESS pattern applied to the trimmed text.
                mValidEmail = android.util.Patterns.EMAIL_ADDRESS.matcher(editable.toString().trim()).matches();
            }
        });
        mTermsCheckbox = (CheckBox) mRootView.findViewById(R.id.terms_checkbox);
        mTermsContainer = (ViewGroup) mRootView.findViewById(R.id.terms_container);
        // Tapping anywhere on the terms row toggles the box.
        mTermsContainer.setOnClickListener((view) -> mTermsCheckbox.setChecked(!mTermsCheckbox.isChecked()));
        ((TextView) mRootView.findViewById(R.id.terms_condition_text)).setMovementMethod(LinkMovementMethod.getInstance());
        // The {{terms}} and {{privacy}} placeholders are replaced with the link strings before the
        // text is parsed as HTML.
        String html = getString("register_checkbox_html").replace("{{terms}}", getString("terms_link")).replace("{{privacy}}", getString("privacy_link"));
        // The overload that takes flags exists from API 24; older releases use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((TextView) mRootView.findViewById(R.id.terms_condition_text)).setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TextView) mRootView.findViewById(R.id.terms_condition_text)).setText(Html.fromHtml(html));
        }

        mButton = (Button) mRootView.findViewById(R.id.register_continue);
        mButton.setText(getString("button_validate_number"));
        mButton.setOnClickListener((v) -> {

            // Formatting first refreshes mValidPhoneNumber from the current text even if the field
            // never lost focus. It also writes back the E.164 form, which is then read into
            // phoneNumber.
            mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));

            if (mValidPhoneNumber && mValidEmail && mValidFirstName && mValidLastName &&
                    mTermsCheckbox.isChecked()) {
                Bundle b = new Bundle();
                String phoneNumber = mPhoneNumber.getText().toString().trim();
                // This bundle is built at tap time and used by both registration paths. It carries
                // the phone number and a verify-only flag set to false.
                b.putBoolean(getString(R.string.bundle_phone_verify_only), false);
                b.putString(getString(R.string.bundle_phone_number), phoneNumber);


                // A logged-in user is updated rather than registered. The email is lowercased
                // before trimming, as in the registration calls.
                if (currentUser != null) {
                    // The "loading" key given to showLoader is the same one every hideLoader call
                    // in the callbacks uses.
                    showLoader("loading");
                    Backend.getDefault().getUserManager().getUserRepository().updateUser(
                            mFirstName.getText().toString().trim(),
                            mLastName.getText().toString().trim(),
                            phoneNumber.trim(),
                            mEmail.getText().toString().toLowerCase().trim(),
                            null,
                            null,
                            new VoidCallback() {
                                @Override
                                public void onSuccess() {
                                    // The loader is hidden before the attachment check, so it is
                                    // cleared even if the screen is gone.
                                    hideLoader("loading");
                                    // The user may have left the screen before the reply; then
                                    // nothing is shown.
                                    if (!isAdded())
                                        return;
                                    // This new bundle holds only the verify-only flag, without the
                                    // phone number.
                                    Bundle b = new Bundle();
                                    b.putBoolean(getString(R.string.bundle_phone_verify_only), false);
                                    // The chosen region is stored only after the update succeeds.
                                    Application.setPrefString(R.string.phone_country, mCountry);
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, b));
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    hideLoader("loading");
                                    showError(throwable);
                                }
                            });
                    // Returns so that a logged-in user never reaches the registration branches
                    // below.
                    return;
                }

                // Without arguments (and no logged-in user yet) there is nothing to register
                // with, so the tap does nothing.
                if (getArguments() == null)
                    return;
                // Facebook is tested before Google here. When neither flag is set, the tap ends
                // without any request.
                if (getArguments().getBoolean(getString(R.string.bundle_facebook_login))) {
                    showLoader("loading");
                    // The Facebook id and token come from the arguments; the name, email and phone
                    // come from the form.
                    Backend.getDefault().getUserManager().registerFacebookUser(
                            mFirstName.getText().toString().trim(),
                            mLastName.getText().toString().trim(),
                            mEmail.getText().toString().toLowerCase().trim(),
                            phoneNumber.trim(),
                            getArguments().getString(getString(R.string.bundle_facebook_id)),
                            getArguments().getString(getString(R.string.bundle_facebook_token)),
                            new ObjectCallback<User>() {
                                @Override
                                public void onSuccess(User user) {
                                    hideLoader("loading");

                                    // A getCompany error is ignored. The navigation after this
                                    // call is posted either way, and the company is cached only
                                    // if getCompany succeeds.
                                    Backend.getDefault().getUserManager().getUserRepository().getCompany(
                                            (String) user.getId(),
                                            new ObjectCallback<Company>(){

                                                @Override
                                                public void onSuccess(Company object) {
                                                    try {
                                                        // The company is stored as a JSON string under
                                                        // shared_pref_company. On a JSONException the stack
                                                        // trace is printed and nothing is stored.
                                                        Application.setPrefString(R.string.shared_pref_company, JsonUtil.toJson(object.toMap()).toString());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable throwable) {

                                                }
                                            }
                                    );
                                    // The region is stored before the attachment check, so it is
                                    // kept even if the user has left the screen.
                                    Application.setPrefString(R.string.phone_country, mCountry);
                                    if (!isAdded())
                                        return;
                                    // The registered user goes to the next screen in the tap-time
                                    // bundle, under bundle_model.
                                    b.putSerializable(getString(R.string.bundle_model), user);
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, b));
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    hideLoader("loading");
                                    // The error dialog needs an attached activity, so nothing is
                                    // shown once the fragment is detached.
                                    if (!isAdded())
                                        return;
                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                                    builder.setTitle(getString("error_title"));
                                    builder.setMessage(getString("error_something_went_wrong"));
                                    builder.setPositiveButton(getString("ok"), (dialog, which) -> dialog.dismiss());
                                    builder.show();
                                }
                            });
                    return;
                } else if (getArguments().getBoolean(getString(R.string.bundle_google_login))) {
                    showLoader("loading");
                    Backend.getDefault().getUserManager().registerGoogleUser(
                            mFirstName.getText().toString().trim(),
                            mLastName.getText().toString().trim(),
                            mEmail.getText().toString().toLowerCase().trim(),
                            phoneNumber.trim(),
                            getArguments().getString(getString(R.string.bundle_google_id)),
                            getArguments().getString(getString(R.string.bundle_google_token)),
                            new ObjectCallback<User>() {
                                @Override
                                public void onSuccess(User user) {
                                    hideLoader("loading");
                                    // Caches the company the same way as the Facebook path, and
                                    // ignores errors in the same way.
                                    Backend.getDefault().getUserManager().getUserRepository().getCompany(
                                            (String) user.getId(),
                                            new ObjectCallback<Company>(){

                                                @Override
                                                public void onSuccess(Company object) {
                                                    try {
                                                        Application.setPrefString(R.string.shared_pref_company, JsonUtil.toJson(object.toMap()).toString());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable throwable) {

                                                }
                                            }
                                    );
                                    Application.setPrefString(R.string.phone_country, mCountry);
                                    // Posts the tap-time bundle, which here holds the phone number
                                    // and the verify-only flag but no user model.
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, b));
                                }


                                @Override
                                public void onError(Throwable throwable) {
                                    hideLoader("loading");
                                    // The error is logged before the attachment check, so it is
                                    // recorded even when no dialog can be shown.
                                    Log.e(TAG, "onError: " + throwable);
                                    if (!isAdded())
                                        return;
                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                                    builder.setTitle(getString("error_title"));
                                    builder.setMessage(getString("error_something_went_wrong"));
                                    builder.setPositiveButton(getString("ok"), (dialog, which) -> dialog.dismiss());
                                    builder.show();
                                }

                            });
                    return;
                }

            } else if (!mTermsCheckbox.isChecked()) {
                showMessage(getString("terms_not_accepted"));
            } else if (mValidLastName && mValidFirstName) {
                if (!mValidPhoneNumber) {
                    showMessage(getString("error_invalid_phonenumber"));
                } else if (!mValidEmail) {
                    showMessage(getString("error_invalid_email"));
                }
            } else {
                showMessage(getString("error_invalid_name"));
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
        // Drops the references to the root view, toolbar, text fields and button once the view is
        // destroyed. The focus listener checks mPhoneNumber for this null.
        super.onDestroyView();
        mRootView = null;
        mMenuToolbar = null;
        mFirstName = null;
        mLastName = null;
        mPhoneNumber = null;
        mEmail = null;
        mButton = null;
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
