/*
 * Shows a company's advertising page in a WebView, with a progress bar and a close button.
 * onCreate reads the company id from the arguments, onCreateView binds the views and makes close
 * pop the back stack, and onActivityCreated records the display time and loads the page. On
 * destroy it posts a sticky EventAdClosed, so subscribers that register later still receive it.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.events.EventAdClosed;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class AdvertisementFragment extends BaseFragment {

    private ProgressBar mProgressBar;
    private ImageButton mClose;
    private ViewGroup mRootView;
    private WebView mWebView;
    private WebChromeClient mChromeClient;

    /**
     * The fragment must be created with arguments holding this id; without arguments
     * getArguments() is null and onCreate throws.
     */
    private String mCompanyId;

    public static AdvertisementFragment getInstance(){
        return new AdvertisementFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stores the current time as a DateTime string under the last-ad preference each time the
        // activity is created, before the page loads.
        Application.setPrefString(R.string.shared_pref_last_ad, DateTime.now().toString());

        mChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress)   {
                // Values below 99 show and update the bar; 99 or 100 hide it. For example,
                // progress 45 sets the bar to 45 and shows it, while 99 hides it.
                if(progress < 99){
                    mProgressBar.setProgress(progress);
                    if(mProgressBar.getVisibility() != View.VISIBLE){
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }
        };

        mWebView.setWebChromeClient(mChromeClient);

        // The address is the API base, followed by the company id and the advertising path.
        String url = String.format("%s/companies/%s/advertising", "https://backend.example/v3/api", mCompanyId);
        mWebView.loadUrl(url);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // CookieManager is a process-wide singleton, so this lets every WebView in the app accept
        // cookies.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCompanyId = getArguments().getString(getString(R.string.bundle_company_id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_advertisement, container, false);
        mWebView        = (WebView) mRootView.findViewById(R.id.webview);
        mProgressBar    = (ProgressBar) mRootView.findViewById(R.id.progress_bar);
        mClose          = (ImageButton) mRootView.findViewById(R.id.close);

        mClose.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack()
        );
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posted after super.onDestroy. Because the event is sticky, it stays in the EventBus
        // until it is removed.
        EventBus.getDefault().postSticky(new EventAdClosed());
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
