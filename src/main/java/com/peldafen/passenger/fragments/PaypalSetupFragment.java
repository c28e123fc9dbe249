/*
 * Runs a PayPal recurring-contract setup on a hosted payment page inside a WebView, then keeps or
 * discards the matching server-side payment record based on the result. onCreate fixes the request
 * fields, uses the passed payment data id as the merchant reference, and fetches the current user
 * for the shopper fields. onActivityCreated builds the WebView clients, and whichever of it and
 * the user fetch finishes last calls loadURL, which signs the fields and posts them. The result
 * arrives either as a redirect to the callback scheme inside the WebView or as a sticky
 * PaymentSetupCallbackEvent, and both paths go through handleOverride.
 */
package com.peldafen.passenger.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import com.google.common.io.BaseEncoding;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.PaymentSetupCallbackEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.MutableDateTime;

public class PaypalSetupFragment extends BaseFragment
{
    private String brandCode;
    private String currencyCode;
    private String merchantAccount;
    private String merchantReference;
    /**
     * Base64 HMAC of the signing string, computed in loadURL just before the form is posted.
     */
    private String merchantSig;
    private String paymentAmount;
    private String recurringContract;
    /**
     * ISO-8601 UTC timestamp one hour ahead, set in onCreate. It contains colons, which matters
     * for signing.
     */
    private String sessionValidity;
    private String shipBeforeDate;
    private String shopperEmail;
    private String shopperLocale;
    private String shopperReference;
    private String skinCode;
    private WebView mWebView;
    private WebViewClient mWebViewClient;
    private WebChromeClient mChromeClient;
    private ViewGroup mRootView;
    private ProgressBar mProgressBar;
    /**
     * Set when onActivityCreated runs before the user fetch has returned, so the fetch callback
     * performs the load instead.
     */
    private boolean needLoad;
    /**
     * Id of the pending payment record, also sent as merchantReference. The result handler uses it
     * to fetch or delete that same record.
     */
    private String mPaymentDataId;
    private String mUrl;

    public static PaypalSetupFragment getInstance()
    {

        return new PaypalSetupFragment();
    }

    /**
     * Only an authResult of AUTHORISED keeps the record; any other value, including a missing
     * parameter, deletes it. Returns true in every case, so a callback URL is never loaded by the
     * WebView itself.
     */
    private boolean handleOverride(Uri uri)
    {
                showLoader("loader");
        String authResult = uri.getQueryParameter("authResult");
        if ("AUTHORISED".equals(authResult))
        {
            // The fetch runs on the main thread after a 2000 ms delay. The record is added to the
            // app's cache only if its data map has entries.
            BackgroundExecutor.executeOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Backend.getDefault().getPaymentManager().getPaymentDataRepository().findById(mPaymentDataId, new ObjectCallback<PaymentData>()
                    {
                        @Override
                        public void onSuccess(PaymentData object)
                        {
                            hideLoader("loader");
                            if(!object.getData().isEmpty()) {
                                Application.addPaymentData(object);
                            }
                            // The back stack entry count minus two is passed as the entry id, and
                            // INCLUSIVE pops that entry and everything above it. For example, with
                            // 3 entries, id 1 and all entries above it are popped.
                            getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }

                        @Override
                        public void onError(Throwable t)
                        {
                            hideLoader("loader");
                            showError(t);
                        }
                    });
                }
            }, 2000);

        }
        else
        {
            // Without authorisation the pending record is deleted with no delay. The loader is
            // hidden and the same pop is done whether the delete succeeds or fails.
            BackgroundExecutor.executeOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Backend.getDefault().getPaymentManager().getPaymentDataRepository().delete(mPaymentDataId, new VoidCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            Log.d("IdealSetup", "onSuccess: lekker verwijderd ouwe");
                            hideLoader("loader");
                            getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }

                        @Override
                        public void onError(Throwable t)
                        {
                            hideLoader("loader");
                            getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    });
                }
            });
        }

        return true;
    }

    public void loadURL()
    {
        // The template has thirteen placeholders. The first takes the colon-joined list of the
        // twelve field names, and the other twelve take the values in the same order. The signed
        // string is therefore all the names followed by all the values, separated by colons.
        String template = "%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s";
        String tags = "brandCode:currencyCode:merchantAccount:merchantReference:paymentAmount:recurringContract:sessionValidity:shipBeforeDate:shopperEmail:shopperLocale:shopperReference:skinCode";
        // Only sessionValidity has its colons escaped as backslash-colon, so its time part is not
        // read as separators. The other values are inserted unchanged.
        String value = String.format(template, tags,
                                     brandCode,
                                     currencyCode,
                                     merchantAccount,
                                     merchantReference,
                                     paymentAmount,
                                     recurringContract,
                                     sessionValidity.replace(":", "\\:"),
                                     shipBeforeDate,
                                     shopperEmail,
                                     shopperLocale,
                                     shopperReference,
                                     skinCode);

        SecretKeySpec keySpec;
        try
        {
            final Mac mac = Mac.getInstance("HmacSHA256");
            String secret = getString(R.string.adyen_ideal_hmac_live);

            // The key comes from a string resource written in base16 and decoded to raw bytes for
            // HmacSHA256.
            keySpec = new SecretKeySpec(BaseEncoding.base16().decode(secret), "HmacSHA256");
            mac.init(keySpec);
            byte[] result = mac.doFinal(value.getBytes());
            // A SHA-256 MAC is 32 bytes, which Base64 renders as 44 characters. DEFAULT mode
            // appends a line break, and trim removes it before the value is URL-encoded and sent.
            this.merchantSig = Base64.encodeToString(result, Base64.DEFAULT).trim();

            Log.d("merchsig", "loadURL: " + merchantSig);

        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        // Both clients must already exist here; onActivityCreated builds them before any call to
        // this method.
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        try
        {
            // The same fields plus merchantSig are sent as a URL-encoded form body.
            // sessionValidity goes without the backslash escaping, which applies only to the
            // signed string.
            String post = String.format("brandCode=%s&currencyCode=%s&merchantAccount=%s&merchantReference=%s&paymentAmount=%s&recurringContract=%s&" +
                    "sessionValidity=%s&shipBeforeDate=%s&shopperEmail=%s&shopperLocale=%s&shopperReference=%s&skinCode=%s&merchantSig=%s",
                                        URLEncoder.encode(brandCode, "UTF-8"),
                                        URLEncoder.encode(currencyCode, "UTF-8"),
                                        URLEncoder.encode(merchantAccount, "UTF-8"),
                                        URLEncoder.encode(merchantReference, "UTF-8"),
                                        URLEncoder.encode(paymentAmount, "UTF-8"),
                                        URLEncoder.encode(recurringContract, "UTF-8"),
                                        URLEncoder.encode(sessionValidity, "UTF-8"),
                                        URLEncoder.encode(shipBeforeDate, "UTF-8"),
                                        URLEncoder.encode(shopperEmail, "UTF-8"),
                                        URLEncoder.encode(shopperLocale, "UTF-8"),
                                        URLEncoder.encode(shopperReference, "UTF-8"),
                                        URLEncoder.encode(skinCode, "UTF-8"),
                                        URLEncoder.encode(merchantSig, "UTF-8"));
            // postUrl loads the page as a POST request with this body as its payload.
            mWebView.postUrl(mUrl, post.getBytes());
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        EventBus.getDefault().register(this);
        // The platform calls the String overload on older versions and the WebResourceRequest
        // overload on newer ones. Both route callback-scheme URLs to handleOverride and hand other
        // non-http URLs to an external app.
        mWebViewClient = new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // This overload matches a prefix of the whole URL, while the request overload
                // compares the parsed scheme exactly.
                if (url.startsWith(getString(R.string.adyen_callback_scheme)))
                {
                    Uri uri = Uri.parse(url);
                    return handleOverride(uri);

                }
                else
                {
                    // A non-http URL is offered to another activity. If none can handle it,
                    // returning true drops the navigation. After a successful launch the method
                    // falls through to false.
                    if (!url.startsWith("http"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try
                        {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            return true;
                        }
                    }
                }
                // Returning false lets the WebView load http and https pages itself.
                return false;
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                if (getString(R.string.adyen_callback_scheme).equals(request.getUrl().getScheme()))
                {
                    return handleOverride(request.getUrl());
                }
                else
                {
                    if (!request.getUrl().toString().startsWith("http"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                        try
                        {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            return true;
                        }
                    }
                }
                return false;
            }

        };


        mChromeClient = new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Below 99 the bar shows the value, so 50 displays at 50. At 99 or 100 the bar is
                // hidden.
                if (newProgress < 99)
                {

                    mProgressBar.setProgress(newProgress);
                    if (mProgressBar.getVisibility() != View.VISIBLE)
                    {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }

        };

        // The email is set only by the user fetch started in onCreate. If it is already present,
        // load now; otherwise needLoad tells the fetch callback to load when it returns.
        if (!Utils.isNull(shopperEmail))
        {
            loadURL();
        }
        else
        {
            needLoad = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            mPaymentDataId = getArguments().getString(getString(R.string.bundle_paymentdata_id));
        }

        // Fixed request values: zero amount with a RECURRING contract, PayPal as brand, and euro
        // as currency.
        brandCode = "paypal";
        currencyCode = "EUR";
        merchantAccount = getString(R.string.adyen_account_name);
        paymentAmount = "0";
        recurringContract = "RECURRING";
        skinCode = getString(R.string.adyen_paypal_skincode);
        // Session validity is one hour from now in UTC. shipBeforeDate reuses that instant as
        // year-month-day with two-digit month and day, so month 3 day 7 becomes -03-07.
        MutableDateTime session = MutableDateTime.now(DateTimeZone.UTC);
        session.add(DurationFieldType.hours(), 1);
        sessionValidity = session.toString();
        shipBeforeDate = String.format("%s-%02d-%02d", session.getYear(), session.getMonthOfYear(), session.getDayOfMonth());
        // The payment data id doubles as the merchant reference. It is null when no arguments were
        // passed.
        merchantReference = mPaymentDataId;


        showLoader("loader");
        Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>()
        {
            @Override
            public void onSuccess(User object)
            {
                hideLoader("loader");
                shopperEmail = object.getEmail();
                // The language code comes from the device's default locale, for example "en".
                shopperLocale = Locale.getDefault().getLanguage();
                shopperReference = (String) object.getId();

                if (needLoad)
                {
                    loadURL();
                }
            }

            @Override
            public void onError(Throwable t)
            {
                hideLoader("loader");
                showError(t);
            }
        });

        // Target of the form post, assigned synchronously while the user fetch is still pending.
        mUrl = "https://live.adyen.com/hpp/skipDetails.shtml";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);
        // Both views are bound here and used later by loadURL and the chrome client.
        mWebView = mRootView.findViewById(R.id.webview);
        mProgressBar = mRootView.findViewById(R.id.progress_bar);

        return mRootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Because the subscription is sticky, a result posted while this fragment was unregistered is
     * delivered on the next register in onResume. Removing the event first stops it from being
     * handled again on later registrations.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED, sticky = true)
    public void onEvent(PaymentSetupCallbackEvent event)
    {

        EventBus.getDefault().removeStickyEvent(event);
        handleOverride(event.getUri());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregistered while paused, so a result posted meanwhile waits as a sticky event. Both
        // onActivityCreated and onResume register, so the isRegistered checks prevent a second
        // registration, which EventBus rejects with an exception.
        if (EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }


}
