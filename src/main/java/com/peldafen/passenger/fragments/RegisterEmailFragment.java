/*
 * Registration screen that also edits a logged-in user's profile: it collects first name, last
 * name, email, phone and password, then creates or updates the account and moves on to phone
 * validation. onCreate finds the region from the SIM and asks the backend for a logged-in user; if
 * that reply has set currentUser by the time onActivityCreated runs, the form is prefilled in edit
 * mode. Text watchers and formatNumber keep five validity flags current, and the continue button
 * reads those flags, mTermsCheckbox and currentUser. On success a NavigationEvent goes on the
 * EventBus, with the phone number in a Bundle, and mCountry is saved to preferences.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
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
import com.google.i18n.phonenumbers.Phonenumber;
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
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.views.MenuToolbar;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * Register Email Fragment
 */
public class RegisterEmailFragment extends BaseFragment {
    private static final String TAG = "REGISTEREMAILFRAGMENT";

    private ViewGroup mRootView;
    private MenuToolbar mMenuToolbar;

    //Both social media buttons
    private ViewGroup mSocialContainer;

    //Mandatory fields
    private AppCompatEditText mFirstName;
    private AppCompatEditText mLastName;
    private AppCompatEditText mEmail;
    private AppCompatEditText mPhoneNumber;
    private AppCompatEditText mPassword;
    private CheckBox mTermsCheckbox;

    private ViewGroup mTermsContainer;
    private TextView mTopText;

    private ImageView mFlag;
    private FlagAdapter mAdapter;

    /**
     * Region code used to parse and format the phone number. It starts from the SIM, or from
     * default_country, and changes when a flag is picked in the dialog. It is stored as
     * phone_country after a successful register or update.
     */
    String mCountry;

    //Bottom button
    private Button mContinue;

    /**
     * Filled asynchronously from isLoggedIn in onCreate. Non-null means edit mode: the form is
     * prefilled, the name, phone and email flags are bypassed on continue, and updateUser is
     * called instead of registerUser.
     */
    private User currentUser;

    //Used when changing the data / creating a new account
            private boolean mValidFirstName;
            private boolean mValidLastName;
            private boolean mValidPassword;
            private boolean mValidEmail;
            /**
             * Unlike the other flags, this one has no text watcher; only formatNumber sets it, so
             * it stays false until the phone field loses focus or a flag is picked.
             */
            private boolean mValidPhoneNumber;

            /**
             * Returns a fragment with no arguments, so onActivityCreated prefills the email only
             * if a caller sets arguments afterwards.
             */
            public static RegisterEmailFragment getInstance() {
                return new RegisterEmailFragment();
            }

            @Override
            public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
                // Skips all view setup when the host activity is gone or finishing.
                if(getActivity() != null && !getActivity().isFinishing()) {
                    mMenuToolbar.setTitle(getString("title_register"));

                    mMenuToolbar.setLogo(R.drawable.back_arrow);
                    mMenuToolbar.setMode(ToolbarMode.BACK);

                    // Replaces the register_email text set on this view in onCreateView.
                    mTopText.setText(getString("register_email_top_text"));
                    // Edit mode: the terms box is hidden and checked, so the continue check
                    // passes. The password field is hidden, so it normally stays empty and the
                    // update sends a null password. Setting the texts fires the name and email
                    // watchers, which sets their flags from the stored values.
                    if (currentUser != null) {
                        mTopText.setVisibility(View.GONE);
                        mTermsContainer.setVisibility(View.GONE);
                        mTermsCheckbox.setChecked(true);
                        mMenuToolbar.setTitle(getString("title_edit"));
                        mFirstName.setText(currentUser.getFname());
                        mLastName.setText(currentUser.getLastName());
                        mPhoneNumber.setText(currentUser.getPhoneNumber());
                        mEmail.setText(currentUser.getEmail());
                        mPassword.setVisibility(View.GONE);
                        mContinue.setText(getString("button_save"));
                    }

                    // When the terms HTML string is empty, there is nothing to accept, so the row
                    // is hidden and the box is checked for the continue check.
                    if("".equals(getString("register_checkbox_html"))) {
                        mTermsContainer.setVisibility(View.GONE);
                        mTermsCheckbox.setChecked(true);
                    }

                    // Runs after the edit-mode prefill, so an email passed under bundle_email
                    // overrides the user's stored email.
                    if(this.getArguments() != null) {
                        mEmail.setText(getArguments().getString(getString(R.string.bundle_email)));
                    }
                }
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // The adapter's items are the entries of the countries array; a picked item
                // becomes mCountry and names its flag drawable.
                mAdapter = new FlagAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.countries));

                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // getSimCountryIso gives a lower-case ISO code such as "de", upper-cased here to
                // "DE", the form PhoneNumberUtil takes as a region.
                mCountry = tm.getSimCountryIso().toUpperCase();
                if (Utils.isNull(mCountry)) mCountry = getString(R.string.default_country);

                // The reply is asynchronous. An error leaves currentUser null, so the screen stays
                // in register mode.
                Backend.getDefault().getUserManager().isLoggedIn(new ObjectCallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        currentUser = user;
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }
                });

            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_register, container, false);


                mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

                mSocialContainer = (ViewGroup) mRootView.findViewById(R.id.social_container);
                mSocialContainer.setVisibility(View.GONE);


                mTopText = (TextView) mRootView.findViewById(R.id.register_text);
                mTopText.setText(getString("register_email"));

                ((TextView)mRootView.findViewById(R.id.register_google_text)).setText(getString("login_google"));
                ((TextView)mRootView.findViewById(R.id.register_facebook_text)).setText(getString("login_facebook"));

                mFlag = (ImageView) mRootView.findViewById(R.id.register_phone_flag);

                // The flag drawable is looked up by the lower-case country code as its resource
                // name. getIdentifier yields 0 when no drawable has that name, and Picasso rejects a
                // zero id, so then no flag is shown.
                int flag = getActivity().getResources().getIdentifier(mCountry.toLowerCase(), "drawable", getActivity().getPackageName() );
                if (!Utils.isNull(flag))
                    Picasso.with(getActivity()) .load(flag).into(mFlag);

                // The dialog lists every country. mCountry is updated before formatNumber runs, so
                // a typed number is reparsed and revalidated against the newly chosen region.
                mFlag.setOnClickListener(view -> new AlertDialog.Builder(getActivity())
                        .setAdapter(mAdapter, (dialog, which) -> {
                            Picasso.with(getActivity()).load(mAdapter.getResId(mAdapter.getItem(which), "drawable")).into(mFlag);
                            mCountry = mAdapter.getItem(which);
                            if(!mPhoneNumber.getText().toString().trim().isEmpty() && mPhoneNumber != null) {
                                mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                            }
                        })
                        .show());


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
                        // Valid once at least two characters remain after trimming, e.g. " Al "
                        // trims to "Al", length 2, valid.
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
                        // Same two-character rule as the first name.
                        mValidLastName = editable.toString().trim().length() >= 2;
                    }

                });

                mPhoneNumber = (AppCompatEditText) mRootView.findViewById(R.id.register_phone_number);
                mPhoneNumber.setHint( getString("gsm_number"));


                mPhoneNumber.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // An emptied field loses the red colour that formatNumber sets for an
                        // invalid number.
                        if (editable.length() == 0) {
                            mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                        }
                    }

                });

                // On losing focus the number is run through formatNumber, which sets
                // mValidPhoneNumber and may replace the text with the E.164 form.
                mPhoneNumber.setOnFocusChangeListener((view, hasFocus) -> {
                    if(!hasFocus && getActivity() != null && !getActivity().isFinishing()) {
                        if(mPhoneNumber != null) mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
                    }
                });

                mPassword = (AppCompatEditText) mRootView.findViewById(R.id.register_password);
                // Masks the typed characters; setTypeface follows so the hint and text use the
                // default font.
                mPassword.setTransformationMethod(new PasswordTransformationMethod());
                mPassword.setTypeface(Typeface.DEFAULT);
                mPassword.setHint(getString("password_hint"));

                mPassword.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Needs at least six characters after trimming; continue shows
                        // password_too_short otherwise.
                        mValidPassword = editable.toString().trim().length() >= 6;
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
                        // Lower-cased and trimmed before matching, the same form that is later
                        // sent to the backend.
                        mValidEmail = Patterns.EMAIL_ADDRESS.matcher(editable.toString().toLowerCase().trim()).matches();
                    }

                });

                mTermsCheckbox = (CheckBox) mRootView.findViewById(R.id.terms_checkbox);

                mTermsContainer = (ViewGroup) mRootView.findViewById(R.id.terms_container);
                // Tapping anywhere on the terms row toggles the checkbox.
                mTermsContainer.setOnClickListener(view -> mTermsCheckbox.setChecked(!mTermsCheckbox.isChecked()));


                TextView termsText = (TextView) mRootView.findViewById(R.id.terms_condition_text);
                termsText.setMovementMethod(LinkMovementMethod.getInstance());
                String html = getString("register_checkbox_html");
                // The {{terms}} and {{privacy}} placeholders in the HTML template are replaced by
                // the link strings; LinkMovementMethod above makes the resulting links clickable.
                html = html.replace("{{terms}}",getString("terms_link"));
                html = html.replace("{{privacy}}", getString("privacy_link"));
                // The flags overload of Html.fromHtml exists from API 24 (N); older devices use
                // the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    termsText.setText(Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY));
                } else {
                    termsText.setText(Html.fromHtml(html));
                }

                mContinue = (Button) mRootView.findViewById(R.id.register_continue);
                mContinue.setText(getString("button_register"));
                mContinue.setOnClickListener(view -> {

                    // && binds tighter than ||, so this reads: (all four name, phone and email
                    // flags hold, or a user is logged in) and no loader is showing and terms are
                    // accepted. The password is checked inside, per mode.
                    if ((mValidFirstName && mValidLastName && mValidPhoneNumber && mValidEmail || currentUser != null) && !isLoaderShowing("loading") && mTermsCheckbox.isChecked()){
                        final String phone = mPhoneNumber.getText().toString().trim();
                        // Shared by both updateUser calls in edit mode. On success it opens the
                        // phone validation screen with the trimmed phone number.
                        final VoidCallback callback = new VoidCallback() {

                            @Override
                            public void onError(Throwable throwable) {
                                hideLoader("loading");
                                showError(throwable);
                            }

                            @Override
                            public void onSuccess() {
                                hideLoader("loading");

                                // The user may have left the screen before the reply; then nothing is shown.
                                if (!isAdded())
                                    return;

                                Bundle bundle = new Bundle();
                                //Need to send phone number to the validation screen
                                bundle.putString(getString(R.string.bundle_phone_number), phone);
                                // With no default payment method stored (the preference reads as
                                // its "" default), phone_verify_only is false; with any stored
                                // value it is true.
                                if ("".equals(Application.getPrefString(R.string.shared_pref_default_paymentmethod,""))) {
                                    bundle.putBoolean(getString(R.string.bundle_phone_verify_only),false);
                                } else {
                                    bundle.putBoolean(getString(R.string.bundle_phone_verify_only),true);
                                }
                                Application.setPrefString(R.string.phone_country,mCountry);
                                EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));
                            }
                        };
                        if (currentUser != null) {

                            showLoader("loading");
                            // A non-empty valid password is sent with the update; an empty field
                            // sends null for the password; a non-empty password under six
                            // characters only shows a message.
                            if (!(mPassword.getText().toString().trim().isEmpty()) && mValidPassword){
                                String pass = mPassword.getText().toString().trim();
                                Backend.getDefault().getUserManager().getUserRepository().updateUser(mFirstName.getText().toString().trim(), mLastName.getText().toString().trim(), phone.trim(), mEmail.getText().toString().toLowerCase().trim(), pass, null, callback);
                            }
                            else if (mPassword.getText().toString().trim().isEmpty()) {
                                Backend.getDefault().getUserManager().getUserRepository().updateUser(mFirstName.getText().toString().trim(), mLastName.getText().toString().trim(), phone.trim(), mEmail.getText().toString().toLowerCase().trim(), null, null, callback);
                            }
                            else{
                                showMessage(getString("password_too_short"));
                            }
                        }
                        else if (mValidPassword) {

                            // Showing loader while I create a new user
                            showLoader("loading");

                            // Argument order differs from updateUser: here email and password come
                            // before the phone number.
                            Backend.getDefault().getUserManager().registerUser(mFirstName.getText().toString().trim(), mLastName.getText().toString().trim(), mEmail.getText().toString().toLowerCase().trim(), mPassword.getText().toString().trim(), phone.trim(), new ObjectCallback<User>() {
                                @Override
                                public void onError(Throwable throwable) {
                                    hideLoader("loading");
                                    if (!isAdded())
                                        return;
                                    if (throwable instanceof APIError) {
                                        APIError e = (APIError) throwable;
                                        // Only a 403 with code USER_EXISTS gets the email-in-use
                                        // dialog, and it returns before logging; every other error
                                        // goes to showError and is logged.
                                        if (403 == e.getStatusCode()) {
                                            if ("USER_EXISTS".equals(e.getCode())) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setMessage(getString("dialog_email_already_in_use"))
                                                        .setPositiveButton(getString("ok"), null)
                                                        .show();
                                                return;
                                            } else {
                                                showError(throwable);
                                            }
                                        } else {
                                            showError(throwable);
                                        }
                                    } else {
                                        showError(throwable);
                                    }
                                    Log.e(TAG, "onError: " + throwable);

                                }

                                @Override
                                public void onSuccess(User user) {

                                    hideLoader("loading");

                                    // The navigation below does not wait for getCompany.
                                    // The company is cached only when getCompany succeeds.
                                    Backend.getDefault().getUserManager().getUserRepository().getCompany((String) user.getId(), new ObjectCallback<Company>() {
                                            @Override
                                            public void onError(Throwable t) {
                                                Log.e(TAG, "getCompany onError: " + t);
                                            }

                                            @Override
                                            public void onSuccess(Company object) {
                                                Log.e(TAG, "getCompany onSuccess");
                                                try {
                                                    Application.setPrefString(R.string.shared_pref_company, JsonUtil.toJson(object.toMap()).toString());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                        // Saved before the isAdded check, so the chosen region is
                                        // stored even if the user has already left the screen.
                                        Application.setPrefString(R.string.phone_country,mCountry);
                                    if (!isAdded())
                                        return;

                                    Bundle bundle = new Bundle();
                                    bundle.putString(getString(R.string.bundle_phone_number), phone);
                                    // After a new registration phone_verify_only is always false,
                                    // unlike the edit path, which depends on the stored payment
                                    // method.
                                    bundle.putBoolean(getString(R.string.bundle_phone_verify_only),false);
                                    EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));

                                }
                            });
                        } else {
                            showMessage(getString("password_too_short"));
                        }


                    } else {
                        // Messages are checked in a fixed order: terms, names, phone, email, then
                        // password, and only the first failing one is shown. If every check passes
                        // but a loader is showing, no message appears.
                        if(!mTermsCheckbox.isChecked()){
                            showMessage(getString("terms_not_accepted"));
                        }else if(!mValidLastName || !mValidFirstName){
                            showMessage(getString("error_invalid_name"));
                        }else if(!mValidPhoneNumber){
                            showMessage(getString("error_invalid_phonenumber"));
                        }else if(!mValidEmail){
                            showMessage(getString("error_invalid_email"));
                        }else if(!mValidPassword){
                            showMessage(getString("password_too_short"));
                        }
                    }

                });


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

            //FORMAT PHONE NUMBER
            private String formatNumber(String phoneNumber) {
                // Parses the text with mCountry as the default region. On success it sets
                // mValidPhoneNumber, restores the text colour and returns the E.164 form, a plus
                // sign and country code with no spaces. A number that parses but is not valid for
                // that region turns the text red, shows error_invalid_phonenumber_region and comes
                // back unchanged. A parse failure turns the text red without a message and also
                // returns the input as given.
                PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                try {
                    Phonenumber.PhoneNumber phone = phoneNumberUtil.parse(phoneNumber,mCountry);
                    if(phoneNumberUtil.isValidNumberForRegion(phone,mCountry)){
                        mValidPhoneNumber = true;
                        mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
                        return phoneNumberUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
                    }else{
                        mValidPhoneNumber = false;
                        mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                        showMessage(getString("error_invalid_phonenumber_region"));

                    }
                } catch (NumberParseException e) {
                    mValidPhoneNumber = false;
                    mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                }
                return phoneNumber;
            }
        }
