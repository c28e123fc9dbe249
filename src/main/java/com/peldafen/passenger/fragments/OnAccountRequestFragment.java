/*
 * Lets the user link an on-account payment method by entering a debtor code. The company's phone
 * number is read once, in onCreate, from a JSON company record in shared preferences, and is used
 * both in the call prompt and in the dial action. The request goes through the payment method
 * repository; success stores the new method and pops back past this screen, while an unknown
 * debtor code offers to call the company.
 */
package com.peldafen.passenger.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentManager;

import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.views.MenuToolbar;

import org.json.JSONObject;
import org.json.JSONTokener;

public class OnAccountRequestFragment extends BaseFragment
{

	private ViewGroup mRootView;
	private MenuToolbar mToolbar;
	private TextView mCallCompany;
	private AppCompatEditText mDebtorCode;
	private Button mRequest;
	String mCompanyPhone;

	public OnAccountRequestFragment() {}

	private void getCompanyPhone()
	{
		// An empty preference skips parsing, leaving mCompanyPhone null.
		String companyString = Application.getPrefString(R.string.shared_pref_company, "");
		Company company;
		if(!TextUtils.isEmpty(companyString))
		{
			try
			{
				// The stored JSON is tokenized, turned into a map and bound to Company; any
				// failure is only printed, so the phone stays unset.
				company = BeanUtil.objectFromMap(JsonUtil.fromJson((JSONObject) new JSONTokener(companyString).nextValue()), Company.class);
				mCompanyPhone = company.getPhoneNumber();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public static OnAccountRequestFragment getInstance()
	{
		return new OnAccountRequestFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getCompanyPhone();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_on_account_request, container, false);
		mToolbar = mRootView.findViewById(R.id.menu_toolbar);
		mCallCompany = mRootView.findViewById(R.id.call_text);
		mDebtorCode = mRootView.findViewById(R.id.debtor_name);
		mDebtorCode.setHint(getString("debiteuren_hint"));
		mRequest = mRootView.findViewById(R.id.request_button);
		mRequest.setText(getString("request_on_account"));

		TextView top = mRootView.findViewById(R.id.top_text);
		top.setText(getString("on_account_top_text"));
		TextView bot = mRootView.findViewById(R.id.bottom_text);
		bot.setText(getString("on_account_bot_text"));
		TextView info = mRootView.findViewById(R.id.info_text);
		info.setText(getString("no_debtor_code"));

		return mRootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The phone number fills the %s in the HTML snippet appended to the prompt, and
		// Html.fromHtml renders that markup in the TextView.
		mCallCompany.setText(Html.fromHtml(String.format(getString("on_account_call") + "<a STYLE=\"text-decoration:none\" href=\"http://google.com\">%s</a>", mCompanyPhone)));

		mToolbar.setTitle(getString("title_on_account_request"));
		mToolbar.setLogo(R.drawable.back_arrow);
		mToolbar.setMode(ToolbarMode.BACK);

		mRequest.setOnClickListener(v ->
				Backend.getDefault().getPaymentManager().getPaymentMethodRepository().setupOnAccount("on_account", mDebtorCode.getText().toString().trim(), new ObjectCallback()
				{
					@Override
					public void onSuccess(Object paymentData)
					{
						PaymentData method = (PaymentData) paymentData;
						// A null result ends the callback without storing anything or navigating.
						if(method != null)
						{
							// The method is stored before the isAdded check, so it is kept even if
							// the fragment was detached in the meantime.
							Application.addPaymentData(method);
							if(!isAdded()) return;

							// POP_BACK_STACK_INCLUSIVE pops the entry with that id and every
							// entry above it. For example, with 5 entries the
							// entry with id 3 and those above it are removed.
							getActivity().getSupportFragmentManager().popBackStack(getActivity().getSupportFragmentManager().getBackStackEntryCount() - 2, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						}
					}

					@Override
					public void onError(Throwable t)
					{
						// Once detached, no dialog or error is shown, since both need the
						// activity.
						if(!isAdded()) return;
						if(t instanceof APIError) {
							APIError error = (APIError) t;
							// DEBTOR_NOT_FOUND is the only API code with its own handling; every
							// other failure goes to showError.
							if("DEBTOR_NOT_FOUND".equals(error.getCode())){
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(getString("no_debtor_found"));
								builder.setPositiveButton(getString("call_company"), (dialog, which) -> {
									String number = "tel:" + mCompanyPhone;
									// ACTION_DIAL opens the dialer with the number filled in
									// without placing the call; NEW_TASK is required because the
									// activity is started from the application context rather than
									// from an activity.
									Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(number));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Application.getSharedInstance().startActivity(intent);
								});
								builder.setNegativeButton(getString("no"), null);
								builder.show();
							}else {
								showError(t);
							}
						}else {
							showError(t);
						}

					}
				}));
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
