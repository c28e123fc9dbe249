/*
 * Hosts a payment-method setup page in a WebView and turns its final callback redirect into an
 * activity result. onCreate builds the setup URL from intent extras and the backend access token,
 * and finishes at once when no URL results. The WebViewClient watches each navigation. When one
 * reaches the API base with a last path segment of "callback", it calls that URL through the
 * backend adapter, sets the result, posts a sticky FinishSetupEvent and finishes. The
 * WebChromeClient shows page load progress in a HUD and in the window's progress bar.
 */
package com.peldafen.passenger;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.galdano.android.remoting.adapters.Adapter;
import com.peldafen.passenger.base.BaseActivity;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.events.FinishSetupEvent;

import org.greenrobot.eventbus.EventBus;

public class PaymentWebviewActivity extends BaseActivity {
    /**
     * Base API address, read from the "payment.url" system property with a default; used both to
     * build the setup URL and to recognise the callback redirect.
     */
    private String mAPIURL;
    private WebView mWebView;
    private WebViewClient mWebviewClient;
    private WebChromeClient mChromeClient;
    /**
     * Non-null only while a page load is being shown; created on the first progress report and
     * cleared at 100.
     */
    private KProgressHUD mHud;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_bankacc);
        mWebView = findViewById(R.id.webview);
        mAPIURL = System.getProperty("payment.url", "https://passengerapp.dispatch.example/v3/api");
        // url stays null unless the action is "setup", and the check below relies on that.
        String id, paymentMethod, url = null;
        if(getIntent() != null) {
            if(getIntent().getExtras().getString("url") != null) {
                mWebView.loadUrl("http://www.google.com");
            } else if(getIntent().getExtras().getString("action") != null) {
                id = getIntent().getExtras().getString("paymentId");
                paymentMethod = getIntent().getExtras().getString("paymentMethod");
                if("setup".equals(getIntent().getExtras().getString("action"))) {
                    url = mAPIURL + "/paymentMethods/" + paymentMethod + "/setup?" +
                            "access_token=" + Backend.getDefault().getRestAdapter().getAccessToken() +
                            "&company_id=" + "YOUR_COMPANY_ID" +
                            "&api_key=" + "YOUR_API_KEY";
                }
            }
        }
        // Any case that built no setup URL closes the activity without loading anything.
        if(url == null) {
            finish();
            return;
        }
        mWebviewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Matches only URLs that start with mAPIURL and whose last segment is "callback",
                // ignoring case: <base>/paymentMethods/card/callback?code=x matches,
                // <base>/callback/next does not.
                if(url.startsWith(mAPIURL) && "callback".equalsIgnoreCase(uri.getLastPathSegment())) {
                    String code = uri.getQueryParameter("code");
                    Intent intentdata = new Intent();
                    intentdata.putExtra("callback", url);
                    // The loader is shown under the key "callback" and hidden under the same key
                    // on both outcomes.
                    getLoaderView().show("callback", null);
                    // The full callback URL, query included, is forwarded to the backend. On
                    // success the response body is returned to the caller in the "json" extra.
                    Backend.getDefault().getRestAdapter().callCustomUrl(url, new Adapter.Callback() {
                        @Override
                        public void onSuccess(String response) {
                            intentdata.putExtra("json", response);
                            PaymentWebviewActivity.this.setResult(RESULT_OK, intentdata);
                            //----notify UI
                            EventBus.getDefault().postSticky(new FinishSetupEvent(true, response));
                            getLoaderView().hide("callback");
                            PaymentWebviewActivity.this.finish();
                        }

                        @Override
                        public void onError(Throwable t) {
                            // RESULT_FIRST_USER marks failure; the result intent then carries only
                            // the "callback" URL.
                            PaymentWebviewActivity.this.setResult(RESULT_FIRST_USER, intentdata);
                            //----notify UI
                            EventBus.getDefault().postSticky(new FinishSetupEvent(false, t));
                            getLoaderView().hide("callback");
                            PaymentWebviewActivity.this.finish();
                        }
                    });
                    // Returning true stops the WebView from loading the callback page itself;
                    // false lets any other navigation go ahead.
                    return true;
                }

                return false;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Same match as the String overload, taken from the request's Uri.
                if(uri.toString().startsWith(mAPIURL) && "callback".equalsIgnoreCase(uri.getLastPathSegment())) {
                    String code = uri.getQueryParameter("code");
                    Intent intentdata = new Intent();
                    intentdata.putExtra("callback", uri.toString());
                    getLoaderView().show("callback", null);
                    Backend.getDefault().getRestAdapter().callCustomUrl(uri.toString(), new Adapter.Callback() {
                        @Override
                        public void onSuccess(String response) {
                            intentdata.putExtra("json", response);
                            PaymentWebviewActivity.this.setResult(RESULT_OK, intentdata);
                            //----notify UI
                            EventBus.getDefault().postSticky(new FinishSetupEvent(true, response));
                            getLoaderView().hide("callback");
                            PaymentWebviewActivity.this.finish();
                        }

                        @Override
                        public void onError(Throwable t) {
                            PaymentWebviewActivity.this.setResult(RESULT_FIRST_USER, intentdata);
                            //----notify UI
                            EventBus.getDefault().postSticky(new FinishSetupEvent(false, t));
                            getLoaderView().hide("callback");
                            PaymentWebviewActivity.this.finish();
                        }
                    });
                    return true;
                }
                return false;
            }
        };
        mChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A HUD is created only if none exists and progress is below 98, so a load that
                // first reports 98 or 99 shows none. getLoaderView() must return a
                // LoaderViewManager for the cast to succeed.
                if(mHud != null) {
                    mHud.setProgress(newProgress);
                } else if(newProgress < 98){
                    KProgressHUD hud = KProgressHUD.create(PaymentWebviewActivity.this, KProgressHUD.Style.ANNULAR_DETERMINATE);
                    hud.setWindowColor(((LoaderViewManager)getLoaderView()).getWindowColor());
                    hud.setMaxProgress(100);
                    hud.show();
                    mHud = hud;
                }
                // Dismissing and clearing at 100 lets the next page load create a fresh HUD.
                if(newProgress >= 100 && mHud != null) {
                    if(mHud.isShowing()) mHud.dismiss();
                    mHud = null;
                }
                // The window progress bar runs from 0 to 10000, so the 0 to 100 value is scaled by
                // 100: 45 becomes 4500.
                setProgress(newProgress*100);
                super.onProgressChanged(view, newProgress);
            }
        };
        mWebView.setWebViewClient(mWebviewClient);
        mWebView.setWebChromeClient(mChromeClient);
        // JavaScript and cookies are set before loadUrl so they apply from the first page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        mWebView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
