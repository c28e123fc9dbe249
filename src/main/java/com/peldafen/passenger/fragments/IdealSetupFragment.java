/*
 * Runs a payment setup of brand ideal on a hosted payment page. onCreate fills the request fields
 * from the arguments and from the current user, and loadURL signs them and opens the page in an
 * external activity once both the user fetch and onActivityCreated have happened, whichever comes
 * last. The result comes back as a callback URI, caught either by the WebView client or delivered
 * as a sticky PaymentSetupCallbackEvent, and handleOverride then confirms or deletes the stored
 * payment data or posts EventPaymentSuccessful. In ride-booking mode a poller also asks the
 * backend every 15 seconds whether the payment was authorised, while a ring icon spins, until the
 * result is known, the user cancels or the fragment is destroyed.
 */
package com.peldafen.passenger.fragments;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.EventPaymentSuccessful;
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
import org.joda.time.MutableDateTime;

public class IdealSetupFragment extends BaseFragment {
	/**
	 * Request fields of the hosted payment page. loadURL signs them in alphabetical key order and
	 * sends them as query parameters, so all of them except merchantSig must be set before loadURL
	 * runs.
	 */
	private String brandCode, currencyCode, issuerId, merchantAccount, merchantReference, paymentAmount, recurringContract,
			sessionValidity, shipBeforeDate, shopperEmail, skinCode, merchantSig, shopperLocale, shopperReference;
	/**
	 * Set when onActivityCreated ran before the user was fetched, so that the user callback starts
	 * loadURL instead.
	 */
	private boolean needLoad;
	private WebView mWebView;
	private String mUrl, mPaymentDataId;
	private WebViewClient mWebViewClient;
	private WebChromeClient mChromeClient;
	private ProgressBar mProgressBar;
	private ImageView mPollerIconRing;
	private TextView mPollerText;
	private Button mCancel;
	private String mPaymentAmount;
	private boolean mBookRide;
	private String mOrderId;

	private String mPaymentId;
	private ViewGroup mRootView;
	private Runnable animationRunnable;
	/**
	 * Stops both the poller and the spin loop from rescheduling themselves, and is set only in
	 * onDestroy.
	 */
	private boolean mStopPolling = false;

	// static method to create a new instance of IdealSetupFragment
	public static IdealSetupFragment getInstance() {
		return new IdealSetupFragment();
	}

	/**
	 * Method handling the logic after a callback to this fragment.
	 */
	private boolean handleOverride(Uri uri) {
		// Every branch below hides this loader again, either at once or inside a backend callback.
		showLoader("loader");
		String authResult = uri.getQueryParameter("authResult");

		if ("AUTHORISED".equals(authResult)) {
			// A redirect result makes polling unnecessary, so the poller is cancelled before it
			// can post a second result.
			BackgroundExecutor.cancel(mPoller);
			if (!mBookRide) {
				// When a payment method is being added, the stored payment data is fetched again
				// after 2000 ms and kept in Application only when its data is non-empty.
				BackgroundExecutor.executeOnMainThread(() -> {
					Backend.getDefault().getPaymentManager().getPaymentDataRepository().findById(mPaymentDataId, new ObjectCallback<PaymentData>() {
						@Override
						public void onSuccess(PaymentData paymentData) {
							hideLoader("loader");
							if (!paymentData.getData().isEmpty()) {
								Application.addPaymentData(paymentData);
							}
							// popBackStack(int, flags) takes a back stack entry id; with
							// POP_BACK_STACK_INCLUSIVE, the entry whose id is the count minus 3 is
							// removed along with everything above it, so 5 entries give id 2.
							getActivity().getSupportFragmentManager()
									.popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}

						@Override
						public void onError(Throwable t) {
							hideLoader("loader");
							showError(t);
						}
					});
				}, 2000);
			} else {
				// The event is sticky, so a subscriber that registers after this fragment is gone
				// still receives the result.
				EventBus.getDefault().postSticky(new EventPaymentSuccessful(true));
				hideLoader("loader");
				getActivity().getSupportFragmentManager()
						.popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		} else {
			// On the payment-method path, any other authResult deletes the pending payment data,
			// and the back stack is popped whether the delete succeeds or fails.
			if (!mBookRide) {
				BackgroundExecutor.executeOnMainThread(() -> {
					Backend.getDefault().getPaymentManager().getPaymentDataRepository().delete(mPaymentDataId, new VoidCallback() {
						@Override
						public void onSuccess() {
							Log.d("IdealSetup", "onSuccess: lekker verwijderd ouwe");
							hideLoader("loader");
							getActivity().getSupportFragmentManager()
									.popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}

						@Override
						public void onError(Throwable t) {
							hideLoader("loader");
							getActivity().getSupportFragmentManager()
									.popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 3, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}
					});
				});
			} else {
				EventBus.getDefault().postSticky(new EventPaymentSuccessful(false));
				hideLoader("loader");
				getActivity().getSupportFragmentManager()
						.popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		// Always true, so the WebView never loads the callback URL itself.
		return true;
	}

	/**
	 * Does nothing in booking mode; otherwise it pops one entry, or posts CloseAppEvent when the
	 * back stack is already empty.
	 */
	public void backPressed() {
		if (!mBookRide) {
			if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getActivity().getSupportFragmentManager().popBackStack();
			} else {
				EventBus.getDefault().post(new CloseAppEvent());
			}
		}
	}

	// Signs the payment parameters with HMAC-SHA256 and opens the hosted payment page in the browser
	public void loadURL() {
		// The signing string is all the key names followed by all the values, joined by colons,
		// and the values follow the same alphabetical order as the keys.
		String message = "brandCode:currencyCode:issuerId:merchantAccount:merchantReference:paymentAmount:recurringContract:sessionValidity:shipBeforeDate:shopperEmail:shopperLocale:shopperReference:skinCode";

		// There are fourteen placeholders: the key list plus thirteen values. Colons inside
		// sessionValidity are escaped with a backslash so they are not read as separators, so
		// 12:30 becomes 12\:30.
		String data = String.format("%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s:%s", message, brandCode, currencyCode, issuerId,
				merchantAccount, merchantReference, paymentAmount, recurringContract, sessionValidity.replace(":", "\\:"), shipBeforeDate, shopperEmail,
				shopperLocale, shopperReference, skinCode);
		Mac sha256HMAC;
		try {

			sha256HMAC = Mac.getInstance("HmacSHA256");
			// The key is stored as a hex string and decoded to bytes with base16 before use.
			String sharedKey = getString(R.string.adyen_ideal_hmac_live);

			BaseEncoding baseEncoding = BaseEncoding.base16();
			byte[] keyBytes = baseEncoding.decode(sharedKey);
			SecretKeySpec secretkey = new SecretKeySpec(keyBytes, "HmacSHA256");
			sha256HMAC.init(secretkey);
			// The raw MAC is Base64 encoded, and trim removes the line break that Base64.DEFAULT
			// appends.
			merchantSig = Base64.encodeToString(sha256HMAC.doFinal(data.getBytes()), Base64.DEFAULT).trim();

			Log.e("merchsig", "loadURL: \n" + data);
		} catch(NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch(InvalidKeyException e) {
			e.printStackTrace();
		}
		// The WebView is configured here, but the payment page itself opens in an external
		// activity built from mUrl plus the encoded payload.
		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mChromeClient);
		mWebView.getSettings().setJavaScriptEnabled(true);

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		String payload = null;
		try {
			payload = String.format(
					"brandCode=%s&currencyCode=%s&issuerId=%s&merchantAccount=%s&merchantReference=%s&paymentAmount=%s&recurringContract=%s&sessionValidity=%s&shipBeforeDate=%s&shopperEmail=%s&shopperLocale=%s&shopperReference=%s&skinCode=%s&merchantSig=%s",
					URLEncoder.encode(brandCode, "UTF-8"), URLEncoder.encode(currencyCode, "UTF-8"), URLEncoder.encode(issuerId, "UTF-8"),
					URLEncoder.encode(merchantAccount, "UTF-8"), URLEncoder.encode(merchantReference, "UTF-8"), URLEncoder.encode(paymentAmount, "UTF-8"),
					URLEncoder.encode(recurringContract, "UTF-8"), URLEncoder.encode(sessionValidity, "UTF-8"), URLEncoder.encode(shipBeforeDate, "UTF-8"),
					URLEncoder.encode(shopperEmail, "UTF-8"), URLEncoder.encode(shopperLocale, "UTF-8"), URLEncoder.encode(shopperReference, "UTF-8"),
					URLEncoder.encode(skinCode, "UTF-8"), URLEncoder.encode(merchantSig, "UTF-8"));
			Log.d("test", "loadURL: \n" + payload);

			try {
				// First tries to start the explicitly named browser launcher component with the
				// URL as data; if that component is absent, ActivityNotFoundException falls back
				// to any ACTION_VIEW handler.
				Intent customTabIntent = new Intent(Intent.ACTION_MAIN);
				customTabIntent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
				customTabIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				customTabIntent.setData(Uri.parse(mUrl + "?" + payload));
				startActivity(customTabIntent);
			} catch(android.content.ActivityNotFoundException e) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl + "?" + payload));
				startActivity(intent);
			}
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		EventBus.getDefault().register(this);
		// Created here, and loadURL reads it, so loadURL must not run before this assignment; the
		// needLoad handshake below ensures that.
		mWebViewClient = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pre-N variant: a URL starting with the callback scheme goes to handleOverride,
				// other non-http URLs are handed to an external app, and true is returned when no
				// app can open them.
				if (url.startsWith(getString(R.string.adyen_callback_scheme))) {
					Uri uri = Uri.parse(url);
					return handleOverride(uri);
				} else if (!url.startsWith("http")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(intent);
					} catch(ActivityNotFoundException e) {
						return true;
					}
				}

				return false;
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				if (getString(R.string.adyen_callback_scheme).equals(request.getUrl().getScheme())) {
					return handleOverride(request.getUrl());
				} else if (!request.getUrl().toString().startsWith("http")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
					try {
						startActivity(intent);
					} catch(ActivityNotFoundException e) {
						return true;
					}
				}

				// Returning false lets the WebView load http and https URLs itself.
				return false;
			}
		};

		mChromeClient = new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				// Progress of 99 or more counts as finished and hides the bar.
				if (newProgress < 99) {
					mProgressBar.setProgress(newProgress);
					if (mProgressBar.getVisibility() != View.VISIBLE) {
						mProgressBar.setVisibility(View.VISIBLE);
					}
				} else {
					mProgressBar.setVisibility(View.INVISIBLE);
				}
				super.onProgressChanged(view, newProgress);
			}
		};

		// Whichever of this callback and the user fetch in onCreate finishes last starts loadURL:
		// if the email is already known the page loads now, otherwise the flag tells the user
		// callback to load it.
		if (!Utils.isNull(shopperEmail))
			loadURL();
		else
			needLoad = true;

		// Only one spin loop is created per instance, and only in booking mode; it rotates the
		// ring 360 degrees in 750 ms and reschedules itself every 1500 ms until mStopPolling is
		// set.
		if (animationRunnable == null && mBookRide) {
			AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
			animationRunnable = () -> {
				mPollerIconRing.animate().rotationBy(360f).setDuration(750).setInterpolator(interpolator).start();
				if (!mStopPolling) {
					BackgroundExecutor.executeOnMainThread(animationRunnable, 1500);
				}
			};
			BackgroundExecutor.executeOnMainThread(animationRunnable);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments select the mode: a payment data id means a payment method is being added,
		// otherwise the booking flag brings the order id, amount and payment id that the poller
		// uses.
		if (getArguments() != null) {
			issuerId = getArguments().getString(getString(R.string.bundle_issuer_id));
			if (getArguments().containsKey(getString(R.string.bundle_paymentdata_id))) {
				mPaymentDataId = getArguments().getString(getString(R.string.bundle_paymentdata_id));
			} else if (getArguments().containsKey(getString(R.string.bundle_booking_ride))) {
				mBookRide = getArguments().getBoolean(getString(R.string.bundle_booking_ride));
				mOrderId = getArguments().getString(getString(R.string.bundle_orderid));
				mPaymentAmount = getArguments().getString(getString(R.string.bundle_payment_amount));
				mPaymentId = getArguments().getString(getString(R.string.bundle_payment_id));
			}

		}
		brandCode = "ideal";
		currencyCode = "EUR";
		merchantAccount = getString(R.string.adyen_account_name);
		// A payment method setup uses an amount of "1" with a RECURRING contract, while a ride
		// booking uses the given amount with ONECLICK.
		if (mBookRide) {
			paymentAmount = mPaymentAmount;
		} else {
			paymentAmount = "1";
		}
		if (mBookRide) {
			recurringContract = "ONECLICK";
		} else {
			recurringContract = "RECURRING";
		}
		skinCode = getString(R.string.adyen_ideal_skincode);
		// The session stays valid for two hours from now in UTC; shipBeforeDate is the zero-padded
		// date part of that same moment, so month 3 and day 7 become 03 and 07.
		MutableDateTime mutableDateTime = MutableDateTime.now(DateTimeZone.UTC);
		mutableDateTime.addHours(2);
		sessionValidity = mutableDateTime.toString();
		shipBeforeDate = String.format("%s-%02d-%02d", mutableDateTime.getYear(), mutableDateTime.getMonthOfYear(), mutableDateTime.getDayOfMonth());

		// The order id or the payment data id serves as the merchant reference.
		if (mBookRide) {
			merchantReference = mOrderId;
		} else {
			merchantReference = mPaymentDataId;
		}
		showLoader("loader");

		Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
			@Override
			public void onError(Throwable t) {
				hideLoader("loader");
				showError(t);
			}

			@Override
			public void onSuccess(User user) {
				hideLoader("loader");
				// These are the last request fields to be filled; if onActivityCreated has already
				// asked for a load, it happens now.
				shopperEmail = user.getEmail();
				shopperLocale = Locale.getDefault().getLanguage();
				shopperReference = (String) user.getId();
				if (needLoad) {
					loadURL();
				}
			}
		});
		mUrl = "https://live.adyen.com/hpp/skipDetails.shtml";
		// The poller does anything only when a payment id was passed. Each run fetches the payment
		// and reschedules itself after 15000 ms, also after errors, until the stored callback has
		// eventCode AUTHORISATION with success true or false.
		mPoller = () -> {
			if (mPaymentId != null && !mStopPolling) {
				Backend.getDefault().getPaymentManager().getPaymentRepository().findById(mPaymentId, new ObjectCallback<Payment>() {
					@Override
					public void onError(Throwable t) {
						BackgroundExecutor.executeOnMainThread(mPoller, 15000);
					}

					@Override
					public void onSuccess(Payment payment) {
						// A response that arrives after the fragment is detached is dropped, which
						// ends the loop because nothing reschedules it.
						if (!isAdded()) return;
						if (payment.getAdyenCallback() != null) {
							if ("AUTHORISATION".equals(payment.getAdyenCallback().get("eventCode")) && "true"
									.equals(payment.getAdyenCallback().get("success"))) {
								EventBus.getDefault().postSticky(new EventPaymentSuccessful(true));
								hideLoader("loader");
								// Flag 0 pops down to the entry named after OrderSummaryFragment
								// but keeps that entry.
								getActivity().getSupportFragmentManager().popBackStack(OrderSummaryFragment.class.toString(), 0);
							} else if ("AUTHORISATION".equals(payment.getAdyenCallback().get("eventCode")) && "false"
									.equals(payment.getAdyenCallback().get("success"))) {
								EventBus.getDefault().postSticky(new EventPaymentSuccessful(false));
								hideLoader("loader");
								getActivity().getSupportFragmentManager().popBackStack(OrderSummaryFragment.class.toString(), 0);
							} else {
								BackgroundExecutor.executeOnMainThread(mPoller, 15000);
							}
						} else {
							BackgroundExecutor.executeOnMainThread(mPoller, 15000);
						}
					}
				});
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);

		mWebView = (WebView) mRootView.findViewById(R.id.webview);
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress_bar);
		mPollerIconRing = (ImageView) mRootView.findViewById(R.id.payment_poller_icon_ring);
		mPollerText = (TextView) mRootView.findViewById(R.id.payment_poller_text);
		mCancel = (Button) mRootView.findViewById(R.id.poller_cancel);

		mCancel.setText(getString("user_cancelled_payment"));
		mPollerText.setText(getString("payment_in_progress"));
		// Cancelling stops both loops and reports a failed payment before leaving the screen.
		mCancel.setOnClickListener(view -> {
			BackgroundExecutor.cancel(mPoller);
			BackgroundExecutor.cancel(animationRunnable);
			EventBus.getDefault().postSticky(new EventPaymentSuccessful(false));
			hideLoader("loader");
			getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		});

		return mRootView;
	}

	@Override
	public void onDestroy() {
		// Only booking mode starts the loops; setting the flag also keeps any run that is already
		// scheduled from rescheduling itself.
		if (mBookRide) {
			mStopPolling = true;
			BackgroundExecutor.cancel(animationRunnable);
			BackgroundExecutor.cancel(mPoller);
		}
		super.onDestroy();
	}

	/**
	 * Sticky delivery hands over a callback URI that arrived while this subscriber was
	 * unregistered, and removing it keeps it from being handled again when onResume re-registers.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN_ORDERED)
	public void onEvent(PaymentSetupCallbackEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		handleOverride(event.getUri());
		Toast.makeText(getActivity(), "handleOverride", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Created in onCreate and cancelled by handleOverride, the cancel button and onDestroy.
	 */
	Runnable mPoller;

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered while paused, so callback events wait as sticky events until onResume.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		// Restarts the poll and spin loops when the fragment resumes in booking mode, unless
		// onDestroy has stopped them.
		if (mBookRide && !mStopPolling && mPoller != null) {
			BackgroundExecutor.executeOnMainThread(mPoller);
			BackgroundExecutor.executeOnMainThread(animationRunnable);
			mStopPolling = false;
		}
	}

}
