/*
 * The login and splash screen: it decides where a starting user goes and shows the login and
 * register choice otherwise. onCreate hides the splash video unless the build allows it, asks for
 * translations, starts background fetches for points of interest and payment data, and builds a
 * Google sign-in client. The EventBus is registered only between onResume and onPause, so the
 * sticky EventGotTranslations is delivered once the activity is in front. That handler checks the
 * current user. A blocked user gets a dialog with an optional call button. Anyone else goes
 * through setViews, which sends a logged-in user to the main screen or to phone verification, or
 * else shows the login and register buttons.
 */
package com.peldafen.passenger;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.POI;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EventAdClosed;
import com.peldafen.passenger.events.EventGotTranslations;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.NoNetworkEvent;
import com.peldafen.passenger.fragments.AdvertisementFragment;
import com.peldafen.passenger.fragments.LoginFragment;
import com.peldafen.passenger.fragments.RegisterFragment;
import com.peldafen.passenger.fragments.ValidatePhoneNumberFragment;
import com.peldafen.passenger.managers.NavigationManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag for every Log call in this activity.
     */
    private static final String TAG = "LoginActivity";
    /**
     * Built and connected in onCreate and handed out through getGoogleApiClient. onDestroy stops
     * auto-management and disconnects it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Looked up in setViews and hidden by each callback that reveals the login buttons.
     */
    private ProgressBar mLoader;
    /**
     * This and mRegister are assigned only when the login buttons are shown, and are set to null
     * again in onDestroy.
     */
    private TextView mLogin;
    private TextView mRegister;
    private ViewGroup mContent;
    private TextView mSplashText;
    /**
     * Paused in onPause and restarted in onResume. Both checks guard against null and against the
     * current playing state.
     */
    private VideoView mVideoView;

    /**
     * Returns the client created in onCreate, so before onCreate has run it is null.
     */
    @Override
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    /**
     * Finishing right after startActivity removes this screen from the task, so back from the main
     * screen does not return to login.
     */
    public void gotoMain() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        this.finish();
    }

    /**
     * The sign-in result goes to whichever of LoginFragment or RegisterFragment is in
     * R.id.container. If neither is there, the result is dropped and not passed to super. All
     * other request codes go to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the Google sign-in flow
        if (requestCode == LoginFragment.RC_SIGN_IN) {
            if (getSupportFragmentManager().findFragmentById(R.id.container)
                    instanceof LoginFragment) {
                LoginFragment loginInstance = (LoginFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.container);
                loginInstance.onActivityResult(requestCode, resultCode, data);
            } else if (getSupportFragmentManager().findFragmentById(R.id.container)
                    instanceof RegisterFragment) {
                RegisterFragment registerInstance = (RegisterFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.container);
                registerInstance.onActivityResult(requestCode, resultCode, data);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving phone validation needs confirmation, because the user is already signed in with
        // an unverified number. Confirming logs out before the screen returns to the start.
        if (getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof ValidatePhoneNumberFragment) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString("back_validate_warning")).setTitle(getString("back_validate_title"));

            builder.setPositiveButton(getString("ok"), (dialog, id) -> {
                Backend.getDefault().getUserManager().logout(new VoidCallback() {
                    @Override
                    public void onSuccess() {
                        // Both outcomes pop the back stack through entry 0 inclusive and show the
                        // login/register choice, so the user leaves the validation flow even if
                        // logout fails.
                        LoginActivity.this.getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        setViews();
                    }
                    @Override
                    public void onError(Throwable t) {
                        LoginActivity.this.getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        setViews();
                    }
                });
            });

            // A null listener means Cancel only closes the dialog and leaves the validation screen
            // where it is.
            builder.setNegativeButton(getString("cancel"), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Outside validation, back handling is left to whichever subscriber handles
            // NavigationEvent.
            EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        setContentView(R.layout.activity_login);
        mVideoView = (VideoView) findViewById(R.id.video_bg);
        // The build config shown sets ALLOW_SPLASH_VIDEO to false, so the view is removed from
        // layout. onResume still calls start on it, because its only checks are for null and
        // playing state.
        if (!BuildConfig.ALLOW_SPLASH_VIDEO) {
            mVideoView.setVisibility(View.GONE);
        }
        // prefetch locale
        Utils.getTranslation(LoginActivity.this, Backend.getDefault().createClient());
        NavigationManager.getinstance(LoginActivity.this);
        // The points-of-interest result is only logged here. Nothing on this screen reads the
        // list.
        Backend.getDefault().getCompanyManager().getPOIRepository().findAll(new ListCallback<POI>() {
            @Override
            public void onSuccess(List<POI> poiList) {
                Log.e(TAG, "onSuccess: poi fetchall");
            }

            @Override
            public void onError(Throwable t) {
                Log.e(TAG, "onError: poi fetchall " + t);
            }
        });
        // Both payment requests have empty callbacks, so nothing on this screen depends on their
        // outcome or waits for them.
        Application.getPaymentMethods(new ListCallback<PaymentMethod>() {
            @Override
            public void onSuccess(List<PaymentMethod> objects) {

            }

            @Override
            public void onError(Throwable t) {

            }
        }, true, false);

        Application.getAllPaymentData(new ListCallback<PaymentData>() {
            @Override
            public void onSuccess(List<PaymentData> objects) {
                //Just fetch the latests payment data
            }

            @Override
            public void onError(Throwable t) {

            }
        }, true);

        // request the profile scope, the email and an id token
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope(Scopes.PROFILE))
                .requestEmail().requestIdToken(getString(R.string.google_login_token)).build();
        // enableAutoManage passes this activity as both the lifecycle owner and the
        // OnConnectionFailedListener, so connection failures arrive in onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRegister = null;
        mLogin = null;
        // Auto-management is stopped before disconnecting, which releases the client's link to
        // this activity when it is destroyed.
        mGoogleApiClient.stopAutoManage(this);
        mGoogleApiClient.disconnect();
    }

    /**
     * Confirming calls finish and then finishAffinity, which also closes the activities below this
     * one in the same task. Cancel just dismisses the dialog.
     */
    @Subscribe
    public void onEvent(CloseAppEvent closeAppEvent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString("close_app"));
        builder.setPositiveButton(getString("ok"), (dialog, which) -> {
            finish();
            finishAffinity();
        });
        builder.setNegativeButton(getString("cancel"), (dialog, which) -> {
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The isRegistered guard is needed because EventBus throws if an already registered
        // subscriber is registered again. Unregistering here means no bus events reach a paused
        // screen.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here also delivers any sticky EventGotTranslations that is waiting, which
        // starts the user check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (mVideoView != null  && !mVideoView.isPlaying()) {
            mVideoView.start();
        }
    }

    /**
     * Sticky means a translation result posted before registration is still delivered when
     * onResume registers. MAIN_ORDERED queues delivery on the main thread instead of running it
     * inside the poster's call.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(EventGotTranslations eventGotTranslations) {
        if (eventGotTranslations.isSuccess()) {
            // check user login
            // check session
            Backend.getDefault().getUserManager().getUserRepository().getCurrentUserNoCache(new ObjectCallback<User>() {
                @Override
                public void onSuccess(User user) {
                    // A null user is not treated as blocked. It falls through to setViews, which
                    // runs its own logged-in check.
                    if(user != null && user.isBlocked()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setNegativeButton(getString("call"), (dialog, which) -> {
                            try {
                                // The company JSON read here is the one setViews stores under
                                // shared_pref_company after a successful company fetch. If parsing
                                // fails, or a null is hit along the way, the activity is finished
                                // instead of opening the dialer.
                                JSONObject company = (JSONObject) new JSONTokener(Application.getPrefString(R.string.shared_pref_company, "")).nextValue();
                                Map companymap = JsonUtil.fromJson(company);
                                Company result = BeanUtil.objectFromMap(companymap, Company.class);
                                String url = "tel:" + result.getPhoneNumber();
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                // NEW_TASK is required because the dial intent is started from the
                                // application context rather than from an activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Application.getSharedInstance().startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LoginActivity.this.finish();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                LoginActivity.this.finish();
                            }

                        });

                        builder.setPositiveButton(getString("close"), (dialog, id) -> {
                            LoginActivity.this.finish();
                        });

                        builder.setMessage(getString("blocked_user_message"));

                        // With cancelable set to false, back and outside taps do not close the
                        // dialog, so the user leaves through Call or Close.
                        builder.setCancelable(false);

                        builder.setOnCancelListener(dialog -> LoginActivity.this.finish());

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else if (eventGotTranslations.isSuccess()) {
                        setViews();
                    }
                }

                @Override
                public void onError(Throwable t) {
                    if(t instanceof APIError) {
                        APIError error = (APIError) t;
                        // A blocked user can also arrive as a 403 error with code USER_BLOCKED,
                        // compared without case. Any other error still leads to setViews.
                        if(error.getStatusCode() == 403 && "USER_BLOCKED".equalsIgnoreCase(error.getCode())) {
                            // Pulls the first phone-like number out of the error message. For
                            // example, "(555) 123-4567" matches: optional brackets around three
                            // digits, an optional dot or dash, spaces, three digits, a separator,
                            // then four digits.
                            Matcher m = Pattern.compile("\\(?\\d{3}\\)?[.-]? *\\d{3}[.-]? *[.-]?\\d{4}").matcher(t.getMessage());
                            String numberfound = null;
                            try {
                                if (m.find()) {
                                    numberfound = m.group(0);
                                }
                            } catch (IllegalStateException ignored) {}

                            String number = numberfound;
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                            builder.setPositiveButton(getString("close"), (dialog, id) -> {
                                LoginActivity.this.finish();
                            });

                            builder.setMessage(getString("blocked_user_message"));

                            builder.setCancelable(false);

                            builder.setOnCancelListener(dialog -> LoginActivity.this.finish());


                            // The Call button is added only when a number was found. Otherwise the
                            // dialog offers just Close.
                            if (number != null && !number.isEmpty()) {
                                builder.setNegativeButton(getString("call"), (dialog, which) -> {
                                    String numbertext = "tel:" + number;
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(numbertext));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Application.getSharedInstance().startActivity(intent);
                                });
                            }

                            builder.show();
                        } else if (eventGotTranslations.isSuccess()) {
                            setViews();
                        }
                    }else if (eventGotTranslations.isSuccess()) {
                        setViews();
                    }
                }
            });
        } else {
            //try to get the translation again
            BackgroundExecutor.executeOnBackground(() -> {
                // prefetch locale
                Utils.getTranslation(LoginActivity.this, Backend.getDefault().createClient());
            }, 30 * 1000L);
        }

        // Removing the sticky event stops it from being redelivered, and the user check run again,
        // each time onResume registers the bus.
        EventBus.getDefault().removeStickyEvent(eventGotTranslations);
    }

    /**
     * isLoggedIn decides the path. On success, the user's company is fetched before navigating. On
     * error, the login and register buttons are shown.
     */
    private void setViews() {
        mLoader = (ProgressBar) findViewById(R.id.loader);
        Backend.getDefault().getUserManager().isLoggedIn(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                // already logged in
                Backend.getDefault().getUserManager().getUserRepository().getCompany((String) user.getId(), new ObjectCallback<Company>() {
                    // shows the advertisement on top of the login screen
                    private void showAdvertisement(Company company) {
                        // Puts the advertisement fragment in the container, with the company id in
                        // its arguments under bundle_company_id. The transaction goes on the back
                        // stack, so back removes the ad again.
                        Fragment instance = AdvertisementFragment.getInstance();
                        Bundle bundle = new Bundle();
                        bundle.putString(getString(R.string.bundle_company_id), company.getId());
                        instance.setArguments(bundle);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.dialog_enter, R.anim.dialog_exit, R.anim.dialog_enter, R.anim.dialog_exit);
                        transaction.replace(R.id.container, instance);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }

                    @Override
                    public void onSuccess(Company company) {
                        try {
                            // Stores the company as JSON under shared_pref_company. This is the
                            // value the blocked-user Call button reads back to get the phone
                            // number.
                            Application.setPrefString(R.string.shared_pref_company, JsonUtil.toJson(company.toMap()).toString());
                            DateTime.parse(Application.getPrefString(R.string.shared_pref_last_ad, DateTime.now().toString()));
                            String language = Locale.getDefault().getLanguage();
                            // Compares the device language with the user's stored language without
                            // case. For example, device "nl" and user "NL" count as equal and skip
                            // the update. Device "de" with user "NL" sends "DE" first and
                            // navigates only after the server answers.
                            if (!language.isEmpty() && !language.equalsIgnoreCase(user.getLanguage())) {
                                // update user language
                                Backend.getDefault().getUserManager().getUserRepository().updateUserLanguage(language.toUpperCase(),
                                                                                                             new VoidCallback() {
                                                                                                                 @Override
                                                                                                                 public void onSuccess() {

                                                                                                                     // On this path, navigation happens only after the
                                                                                                                     // language update has answered.
                                                                                                                     if (user.isPhoneVerified()) {
                                                                                                                         gotoMain();
                                                                                                                     } else {
                                                                                                                         gotoVerifyPhone(user);
                                                                                                                     }
                                                                                                                 }

                                                                                                                 @Override
                                                                                                                 public void onError(Throwable t) {
                                                                                                                     Log.e(TAG, "HMMMMMMMM");
                                                                                                                     // The user is logged in all the same, so a failed
                                                                                                                     // update keeps the stored language and goes on.
                                                                                                                     onSuccess();
                                                                                                                 }
                                                                                                             });
                            } else {
                                // This path checks isFinishing before navigating, so an activity
                                // already closing does not open the main or verification screen.
                                if (LoginActivity.this.isFinishing()) {
                                    return;
                                }
                                if (user.isPhoneVerified()) {
                                    gotoMain();
                                } else {
                                    gotoVerifyPhone(user);
                                }
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(Throwable t) {
                        // company could not be fetched
                        Backend.getDefault().getUserManager().logout(new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                mLoader.setVisibility(View.GONE);
                                mSplashText = (TextView) findViewById(R.id.splash_text);
                                mSplashText.setText(getString("splash_text"));
                                mSplashText.setVisibility(View.VISIBLE);
                                mLogin = (TextView) findViewById(R.id.login);
                                mLogin.setText(getString("button_login"));
                                // Each button posts a REPLACEFRAGMENT navigation event that
                                // targets R.id.container with the login or register fragment. The
                                // three failure paths in setViews set up these buttons the same
                                // way.
                                mLogin.setOnClickListener(view -> EventBus.getDefault().post(new NavigationEvent(
                                        NavigationType.REPLACEFRAGMENT, R.string.nav_login_fragment, R.id.container, animlist, true)));
                                mRegister = (TextView) findViewById(R.id.register);
                                mRegister.setText(getString("button_register"));
                                mRegister.setOnClickListener(view -> EventBus.getDefault().post(new NavigationEvent(
                                        NavigationType.REPLACEFRAGMENT, R.string.nav_register_fragment, R.id.container, animlist, true)));
                                // show login buttons
                                mContent = (ViewGroup) findViewById(R.id.content);
                                // The logo and button row become visible only here. Until then the
                                // screen shows just the loader.
                                findViewById(R.id.logo).setVisibility(View.VISIBLE);
                                findViewById(R.id.splash_buttons).setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Throwable t) {
                                mLoader.setVisibility(View.GONE);
                                mSplashText = (TextView) findViewById(R.id.splash_text);
                                mSplashText.setText(getString("splash_text"));
                                mSplashText.setVisibility(View.VISIBLE);
                                mLogin = (TextView) findViewById(R.id.login);
                                mLogin.setText(getString("button_login"));
                                mLogin.setOnClickListener(view -> EventBus.getDefault().post(new NavigationEvent(
                                        NavigationType.REPLACEFRAGMENT, R.string.nav_login_fragment, R.id.container, animlist, true)));
                                mRegister = (TextView) findViewById(R.id.register);
                                mRegister.setText(getString("button_register"));
                                mRegister.setOnClickListener(view -> EventBus.getDefault().post(new NavigationEvent(
                                        NavigationType.REPLACEFRAGMENT, R.string.nav_register_fragment, R.id.container, animlist, true)));
                                // show login buttons
                                mContent = (ViewGroup) findViewById(R.id.content);
                                findViewById(R.id.logo).setVisibility(View.VISIBLE);
                                findViewById(R.id.splash_buttons).setVisibility(View.VISIBLE);
                            }
                        });

                    }
                });
            }
            @Override
            public void onError(Throwable t) {
                // not logged in
                mLoader.setVisibility(View.GONE);
                mSplashText = (TextView) findViewById(R.id.splash_text);
                mSplashText.setText(getString("splash_text"));
                mSplashText.setVisibility(View.VISIBLE);
                mLogin = (TextView) findViewById(R.id.login);
                mLogin.setText(getString("button_login"));
                mLogin.setOnClickListener(
                        view -> EventBus.getDefault().post(
                                new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_login_fragment, R.id.container, animlist, true)));
                mRegister = (TextView) findViewById(R.id.register);
                mRegister.setText(getString("button_register"));
                mRegister.setOnClickListener(view -> EventBus.getDefault().post(new NavigationEvent(
                        NavigationType.REPLACEFRAGMENT, R.string.nav_register_fragment, R.id.container, animlist, true)));
                // show login buttons
                mContent = (ViewGroup) findViewById(R.id.content);
                findViewById(R.id.logo).setVisibility(View.VISIBLE);
                findViewById(R.id.splash_buttons).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The phone number and a verify-only flag of true go to the validation fragment through the
     * bundle. The REPLACEFRAGMENT event carries the bundle as its last argument.
     */
    private void gotoVerifyPhone(User user) {
        Bundle bundle = new Bundle();
        bundle.putString(getString(R.string.bundle_phone_number), user.getPhoneNumber());
        bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
        EventBus.getDefault().post(new NavigationEvent(
                NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, true, bundle));
    }
    /**
     * Priority 0 is EventBus's default, so this subscriber has no precedence over others. The
     * sticky event is removed so that a later registration does not navigate a second time.
     */
    @Subscribe(priority = 0)
    public void onEvent(EventAdClosed eventAdClosed) {
        gotoMain();
        EventBus.getDefault().removeStickyEvent(eventAdClosed);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NoNetworkEvent noNetworkEvent) {
        // The dialog is skipped once the activity is finishing, because a dialog shown for a
        // finishing activity can fail on a window token that is no longer valid.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString("failed_to_connect")).setPositiveButton(getString("ok"), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * The static signature, taking one MediaPlayer and returning void, matches
     * MediaPlayer.OnPreparedListener, so it fits as a method reference for a player's prepared
     * callback.
     */
    private static void loopPlayer(MediaPlayer mp) {
        // keep the player looping
        mp.setLooping(true);
    }
}
