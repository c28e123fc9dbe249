/*
 * Profile editing screen: it loads the signed-in user, and the home address when the user has one,
 * into editable fields, checks those fields as they change, and sends only the changed values
 * back. Loading starts in onActivityCreated, and text watchers plus formatNumber keep the validity
 * flags and phone format current. The Save button follows the mapOpen flag. With the map open it
 * accepts the picked address. With the map closed it saves the address first, when there is one,
 * then updates the user, then reloads the user to decide whether phone validation follows. Map
 * picks arrive from autocomplete or from an OrderAddressEvent, which is delivered only while the
 * screen is resumed.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.picasso.Picasso;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.adapters.AutoCompleteAdapter;
import com.peldafen.passenger.data.adapters.FlagAdapter;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.Address;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.events.CloseAppEvent;
import com.peldafen.passenger.events.MapCameraEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.OrderAddressEvent;
import com.peldafen.passenger.events.SearchClearFocusEvent;
import com.peldafen.passenger.views.CustomAutoComplete;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment {

	private static final String TAG = "ProfileFragment";

	private ViewGroup mRootView;
	private ViewGroup mMapContainer;
	/**
	 * Holds the form fields; openMap and closeMap toggle it against mMapContainer, so only one of
	 * the two is visible at a time.
	 */
	private ViewGroup mNAWContainer;
	private MenuToolbar mMenuToolbar;

	private AppCompatEditText mFirstName;
	private AppCompatEditText mLastName;
	AppCompatEditText mPhoneNumber;
	private AppCompatEditText mEmail;
	private AppCompatEditText mPassword;
	private AppCompatEditText mPasswordCheck;
	private CustomAutoComplete mAddressText;
	/**
	 * Address picked while the map is open, from an autocomplete place or an OrderAddressEvent. It
	 * becomes mAddress only when Save is pressed with the map open.
	 */
	private Address mSearchAddress;
	private Button mSave;
	/**
	 * Values as loaded from the backend; Save compares each trimmed field against these to decide
	 * what to send.
	 */
	private User mCurrentUser;
	private ImageView mFlag;
	/**
	 * Region code that formatNumber uses as the default region when parsing. It comes from the
	 * SIM, falls back to default_country, and changes through the flag picker.
	 */
	String mCountry;

	private MapFragment mMapFragment;
	/**
	 * Decides what back and Save do, and whether a click on the address field opens the map.
	 */
	private boolean mapOpen;

	/**
	 * Validity flags start false. The name and e-mail watchers set theirs to the result of their
	 * check; the password watchers only ever set theirs to true. The setText calls made while
	 * loading the user fire those watchers, so stored values that pass the checks count as valid
	 * without any edit. mValidPhoneNumber is set both ways by formatNumber's region check, which
	 * the loaded number also passes through; the phone watcher only clears it for text that is no
	 * phone number at all.
	 */
	private boolean mValidEmail;
	private boolean mValidPhoneNumber;
	private boolean mValidFirstName;
	private boolean mValidLastName;
	private boolean mValidPassword;

	/**
	 * Stays null until the password field first changes. Save tests the "not same" rule first, and
	 * equals(null) is false, so a null mNewPasswordCheck ends the save there before isEmpty is
	 * ever called on it.
	 */
	private String mNewPassword;
	private String mNewPasswordCheck;

	private AutoCompleteAdapter mAdapter;
	private FlagAdapter mFlagAdapter;
	private GoogleApiClient mGoogleApiClient;
	private LatLngBounds mBounds;
	/**
	 * Current home address: loaded from the user's address id, replaced when Save is pressed with
	 * the map open, and saved before the user update when not null.
	 */
	Address mAddress;

	/**
	 * Create a new instance
	 */
	public static ProfileFragment getInstance() {
		return new ProfileFragment();
	}

	/**
	 * Drops mMapFragment only after the removal is queued, so the next openMap builds a new map.
	 * The address text is left to the caller.
	 */
	private void closeMap() {
		mapOpen = false;
		mSave.setText(getString("button_save"));
		mMapContainer.setVisibility(View.GONE);
		mNAWContainer.setVisibility(View.VISIBLE);
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.remove(mMapFragment);
		transaction.commit();
		mMapFragment = null;
	}

	/**
	 * With the map open, back discards the pick. The field returns to the saved mAddress line, or
	 * to empty, while mSearchAddress keeps its value and only reaches mAddress through Save.
	 */
	public void backPressed() {
		if (mapOpen) {
			closeMap();
			if (mAddress != null) {
				mAddressText.setText(mAddress.getAddressLine());
			}
			else {
				mAddressText.setText("");
			}
		}
		else {
			EventBus.getDefault().post(new CloseAppEvent());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		// Every path below hides this loader, including the nested address lookup, which hides it
		// only after the address text is filled. A reply reaching a screen already left does not:
		// leaving paused the screen, which hid it.
		showLoader("loading");

		Backend.getDefault().getUserManager().getUserRepository().findById(
				Backend.getDefault().getUserManager().getCurrentUserId(),
				new ObjectCallback<User>() {
			@Override
			public void onSuccess(User user) {
				// Once the screen has been left its views are gone, so nothing is filled.
				if (!isAdded())
					return;
				// Kept as the baseline for the change checks on Save.
				mCurrentUser = user;
				mFirstName.setText(mCurrentUser.getFirstName());
				mLastName.setText(mCurrentUser.getLastName());
				mEmail.setText(mCurrentUser.getEmail());
				// formatNumber also sets mValidPhoneNumber and the text colour for the loaded
				// number. It returns null when the number can't be parsed, and may show the region
				// error message while loading.
				mPhoneNumber.setText(formatNumber(mCurrentUser.getPhoneNumber()));

				// Only "password" accounts keep the password fields; the Save checks repeat the
				// same type test, so the fields' contents don't count for other account types.
				if (!"password".equals(mCurrentUser.getType())) {
					mPassword.setVisibility(View.GONE);
					mPasswordCheck.setVisibility(View.GONE);
				}

				// Without an address id the loader is hidden at once; otherwise the nested lookup
				// hides it.
				if (user.getAddressId() != null) {
					Backend.getDefault().getOrderManager().getAddressRepository().
							findById(user.getAddressId(), new ObjectCallback<Address>() {

						@Override
						public void onSuccess(Address object) {
							hideLoader("loading");
							// This becomes the value that back restores to the field and that Save
							// writes again.
							mAddress = object;
							mAddressText.setText(mAddress.getAddressLine());
						}

						@Override
						public void onError(final Throwable t) {
							hideLoader("loading");
							showError(t);
						}

					});
				}
				else {
					hideLoader("loading");
				}
			}

			@Override
			public void onError(Throwable t) {
				hideLoader("loading");
				showError(t);
			}
		});

		mMenuToolbar.setLogo(R.drawable.ic_action_menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGoogleApiClient = ((MainActivity) getActivity()).getGoogleApiClient();
		mAdapter = new AutoCompleteAdapter(getActivity(), false);
		mFlagAdapter = new FlagAdapter(getActivity(), getActivity().getResources().getStringArray(R.array.countries));
		// The SIM region is upper-cased to match the region codes used by the flag adapter and
		// formatNumber. When Utils.isNull reports it missing, the default_country resource is
		// used.
		mCountry = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
		if (Utils.isNull(mCountry))
			mCountry = getString(R.string.default_country);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_profile, container, false);

		mMenuToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);
		mMenuToolbar.setTitle(getString("title_profile"));

		mNAWContainer = (ViewGroup) mRootView.findViewById(R.id.naw_container);
		mMapContainer = (ViewGroup) mRootView.findViewById(R.id.map_container);

		mFirstName = (AppCompatEditText) mRootView.findViewById(R.id.profile_first_name);
		mFirstName.setHint(getString("first_name_empty"));

		mLastName = (AppCompatEditText) mRootView.findViewById(R.id.profile_last_name);
		mLastName.setHint(getString("last_name_empty"));

		mPhoneNumber = (AppCompatEditText) mRootView.findViewById(R.id.profile_cellnumber);
		mPhoneNumber.setHint(getString("phone_numeber_empty"));

		mEmail = (AppCompatEditText) mRootView.findViewById(R.id.profile_email);
		mEmail.setHint(getString("email_empty"));

		mPassword = (AppCompatEditText) mRootView.findViewById(R.id.profile_password);
		mPassword.setHint(getString("new_password_hint"));

		mPasswordCheck = (AppCompatEditText) mRootView.findViewById(R.id.profile_password_check);
		mPasswordCheck.setHint(getString("password_check"));

		((TextView) mRootView.findViewById(R.id.home_address)).setText(getString("profile_home"));

		mAddressText = (CustomAutoComplete) mRootView.findViewById(R.id.profile_home_adres);
		mAddressText.setHint(getString("address_empty"));
		mAddressText.setOnFocusChangeListener((v, hasFocus) -> {
			if(hasFocus)
				v.callOnClick();//gaining focus acts like a click
		});
		mAddressText.setAdapter(mAdapter);
		// Once the map is open a click does nothing, so the field then works as a plain search
		// box. Focus is cleared first; the focus listener above turns each gain of focus into a
		// click.
		mAddressText.setOnClickListener(v -> {
			Log.d(TAG, "onClick: click");
			if (!mapOpen) {
				mAddressText.clearFocus();
				openMap();
			}
		});
		// The Done key posts the trimmed text as a MapCameraEvent, then drops focus and the
		// keyboard. Returning false still lets the default editor-action handling run.
		mAddressText.setOnEditorActionListener((v, actionId, event) -> {
			if (EditorInfo.IME_ACTION_DONE ==  actionId) {
				EventBus.getDefault().post(new MapCameraEvent(mAddressText.getText().toString().trim()));
				mAddressText.clearFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);

			}
			return false;
		});
		// Picking a prediction fetches only the id, address and location of the place. The
		// keyboard and focus are dropped at once, without waiting for the fetch.
		mAddressText.setOnItemClickListener((parent, view, position, id) -> {
			final AutocompletePrediction item = (AutocompletePrediction)mAdapter.getItem(position);
			String placeId = item.getPlaceId();

			List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.ADDRESS, Place.Field.LAT_LNG);
			FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields).build();

			Application.getSharedInstance().getPlacesClient().fetchPlace(request).addOnSuccessListener((response) -> {
				Place place = response.getPlace();

				// The map camera is moved to the chosen place before the candidate address is
				// built.
				EventBus.getDefault().post(new MapCameraEvent(place.getLatLng()));

				// This is only a candidate; Save with the map open makes it mAddress.
				mSearchAddress = new Address(place.getLatLng().latitude, place.getLatLng().longitude, place.getId(), place.getAddress().toString());


			}).addOnFailureListener((exception) -> {
				// Only ApiException failures are logged; other failures leave no trace and no
				// candidate.
				if (exception instanceof ApiException) {
					final ApiException apiException = (ApiException) exception;
					apiException.getStatusCode();
					Log.e(TAG, "Place not found: " + exception.getMessage());
				}
			});
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);

			mAddressText.clearFocus();

		});


		mSave = (Button) mRootView.findViewById(R.id.profile_save);
		mSave.setText(getString("button_save"));
		mSave.setOnClickListener((View v) ->{

			// mAddress takes whatever mSearchAddress holds. That may be an older pick, or null if
			// nothing was picked, in which case the address step is skipped on the next save.
			if (mapOpen) {
				mAddress = mSearchAddress;
				closeMap();
			}
			else if (mValidEmail && mValidFirstName && mValidLastName && mValidPhoneNumber) {
				// A null value means "unchanged", so each field is sent only when its trimmed text
				// differs from the stored one. For example, "Ann " against a stored "Ann" stays
				// null. The phone field holds formatNumber's E.164 text, so a stored number in
				// another form counts as changed.
				String newFirstName = null;
				String newPhonenumber = null;
				String newLastName = null;
				String newEmail = null;

				if (!mFirstName.getText().toString().trim().equals(mCurrentUser.getFirstName())) {
					newFirstName = mFirstName.getText().toString().trim();
				}
				if (!mPhoneNumber.getText().toString().trim().equals(mCurrentUser.getPhoneNumber())) {
					newPhonenumber = mPhoneNumber.getText().toString().trim();
				}
				if (!mLastName.getText().toString().trim().equals(mCurrentUser.getLastName())) {
					newLastName = mLastName.getText().toString().trim();
				}

				if (!mEmail.getText().toString().trim().equals(mCurrentUser.getEmail())) {
					newEmail = mEmail.getText().toString().trim();
				}

				// With an address, it is saved first and its id goes into the user update; without
				// one, the update carries a null address id.
				if (mAddress != null) {
					String password = null;
					// The three password checks run in order. Text "abc123" with check "abc12"
					// gives "not same". A matching "abc" pair was never marked valid, so it gives
					// "too short". Only a non-empty, valid password is sent.
					if ("password".equals(mCurrentUser.getType()) &&
							(mNewPassword != null) &&
							!mNewPassword.equals(mNewPasswordCheck)) {
						showMessage(getString("password_not_same"));
						return;
					}

					if ("password".equals(mCurrentUser.getType()) &&
							(mNewPassword != null) &&
							!mNewPassword.isEmpty() &&
							!mNewPasswordCheck.isEmpty() &&
							!mValidPassword) {
						showMessage(getString("password_too_short"));
						return;
					}

					if ("password".equals(mCurrentUser.getType()) &&
							(mNewPassword != null) &&
							!mNewPassword.isEmpty() &&
							mValidPassword) {
						password = mNewPassword;
					}

					// Attaches the repository to the address so that save can use it, because a
					// picked address is built locally.
					mAddress.setRepository(Backend.getDefault().getOrderManager().getAddressRepository());
					final String finalNewFirstName = newFirstName;
					final String finalNewLastName = newLastName;
					final String finalNewPhonenumber = newPhonenumber;
					final String finalNewEmail = newEmail;
					final String finalPassword = password;

					// The loader stays up across the whole chain; each final callback hides it.
					showLoader("loading");

					mAddress.save(new VoidCallback() {

						@Override
						public void onError(final Throwable t) {
							hideLoader("loading");
						}

						@Override
						public void onSuccess() {
							// mAddress.getId() is read after the save succeeds, so a newly created
							// address is linked by the id it holds at that point.
							Backend.getDefault().getUserManager().getUserRepository().updateUser(finalNewFirstName, finalNewLastName, finalNewPhonenumber, finalNewEmail, finalPassword, mAddress.getId(), new VoidCallback(){

								@Override
								public void onError(final Throwable t) {
									hideLoader("loading");
									showError(t);
								}

								@Override
								public void onSuccess() {
									// The user is reloaded so the dialog can check whether the
									// phone is verified after the update.
									Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
										@Override
										public void onError(Throwable t) {
											hideLoader("loading");
											showError(t);
										}

										@Override
										public void onSuccess(final User user) {
											hideLoader("loading");
											// The user may have left the screen before the reply;
											// then nothing is shown.
											if (!isAdded())
												return;

											// Only the message differs between the two dialogs. In
											// both, OK leads to phone validation for an unverified
											// phone, carrying the current field text and the
											// region. Because the dialog can't be cancelled, OK is
											// the only way out.
											if (finalPassword != null) {
												AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
												builder.setMessage(getString("profile_password_updated"))
														.setPositiveButton(getString("ok"), (dialog, which) -> {
															if (!user.isPhoneVerified()) {
																Bundle bundle = new Bundle();
																bundle.putString(getString(R.string.bundle_phone_number), mPhoneNumber.getText().toString().trim());
																bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
																Application.setPrefString(R.string.phone_country, mCountry);
																EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));
															}
														}).setCancelable(false).show();
											}
											else {
												AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
												builder.setMessage(getString("profile_updated"))
														.setPositiveButton(getString("ok"), (dialog, which) -> {
															if (!user.isPhoneVerified()) {
																Bundle bundle = new Bundle();
																bundle.putString(getString(R.string.bundle_phone_number), mPhoneNumber.getText().toString().trim());
																bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
																Application.setPrefString(R.string.phone_country, mCountry);
																EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));
															}
														}).setCancelable(false).show();
											}
										}
									});
								}

							});
						}
					});
				}
				else {
					// Same password rules as the address branch. The user update is sent directly,
					// with a null address id.
					String password = null;
					if ("password".equals(mCurrentUser.getType()) &&
							(mNewPassword != null) &&
							!mNewPassword.equals(mNewPasswordCheck)) {
						showMessage(getString("password_not_same"));
						return;
					}

					if ("password".equals(mCurrentUser.getType()) &&
							(mNewPassword != null) &&
							!mNewPassword.isEmpty() &&
							!mNewPasswordCheck.isEmpty() &&
							!mValidPassword) {
						showMessage(getString("password_too_short"));
						return;
					}

					if ("password".equals(mCurrentUser.getType()) &&
							(mNewPassword != null) &&
							!mNewPassword.isEmpty() &&
							mValidPassword) {
						password = mNewPassword;
					}

					final String finalPassword = password;

					showLoader("loading");
					Backend.getDefault().getUserManager().getUserRepository().updateUser(newFirstName, newLastName, newPhonenumber, newEmail, password, null, new VoidCallback(){

						@Override
						public void onError(final Throwable t) {
							hideLoader("loading");
							showError(t);
						}

						@Override
						public void onSuccess() {
							Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
								@Override
								public void onError(Throwable t) {
									hideLoader("loading");
									showError(t);
								}

								@Override
								public void onSuccess(final User user) {
									hideLoader("loading");
									if (!isAdded())
										return;

									if (finalPassword != null) {
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										builder.setMessage(getString("profile_password_updated"))
												.setPositiveButton(getString("ok"), (dialog, which) -> {
													if (!user.isPhoneVerified()) {
														Bundle bundle = new Bundle();
														bundle.putString(getString(R.string.bundle_phone_number), mPhoneNumber.getText().toString().trim());
														bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
														Application.setPrefString(R.string.phone_country, mCountry);
														EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));

													}
												}).setCancelable(false).show();
									}
									else {
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										builder.setMessage(getString("profile_updated"))
												.setPositiveButton(getString("ok"), (dialog, which) -> {
													if (!user.isPhoneVerified()) {
														Bundle bundle = new Bundle();
														bundle.putString(getString(R.string.bundle_phone_number), mPhoneNumber.getText().toString().trim());
														bundle.putBoolean(getString(R.string.bundle_phone_verify_only), true);
														Application.setPrefString(R.string.phone_country, mCountry);
														EventBus.getDefault().post(new NavigationEvent(NavigationType.REPLACEFRAGMENT, R.string.nav_validate_phone_fragment, R.id.container, animlist, false, bundle));
													}
												}).setCancelable(false).show();
									}
								}
							});
						}

					});
				}
			}
			else if (!mValidEmail) {
				// Only the first failing check is reported, in this order: e-mail, names, phone.
				showMessage(getString("error_invalid_email"));
			}
			else if (!mValidFirstName || !mValidLastName) {
				showMessage(getString("error_invalid_name"));
			}
			else if (!mValidPhoneNumber) {
				showMessage(getString("error_invalid_phonenumber"));
			}
			else {
				showMessage("something is invalid");
			}
		});

		mFirstName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				// A name needs at least two characters after trimming, so "A" fails and "Al"
				// passes.
				mValidFirstName = s.toString().trim().length() >= 2;
			}
		});

		mLastName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				mValidLastName = s.toString().trim().length() >= 2;
			}
		});

		// All three callbacks are overridden without calling super, so the platform's as-you-type
		// formatting doesn't run and only the check below does.
		mPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				// This can only clear the flag; it is set true only by formatNumber's region
				// check.
				if (!PhoneNumberUtils.isGlobalPhoneNumber(s.toString().trim())) {
					mValidPhoneNumber = false;
				}
			}
		});

		// On leaving the field the number is reformatted, which sets the validity flag and colour
		// again. The guards skip this while the activity is gone or finishing.
		mPhoneNumber.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus && (getActivity() != null) && !getActivity().isFinishing()) {
				if (mPhoneNumber != null) {
					mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
				}
			}
		});

		mFlag = (ImageView) mRootView.findViewById(R.id.phone_flag);
		if (!Utils.isNull(mCountry)) {
			// A region without a flag drawable has id 0, which Picasso rejects, so it shows no flag.
			if (!Utils.isNull(mFlagAdapter.getResId(mCountry, "drawable")))
				Picasso.with(getActivity())
						.load(mFlagAdapter.getResId(mCountry, "drawable"))
						.into(mFlag);
		}
		else {
			// With no region in mCountry, the flag comes from the saved phone_country preference,
			// or from default_country if none was saved.
			Picasso.with(getActivity())
					.load(mFlagAdapter.getResId(Application.
									getPrefString(R.string.phone_country, getString(R.string.default_country)),
							"drawable"))
					.into(mFlag);
		}

		// Picking a flag changes the region, stores it in the phone_country preference, and
		// reformats any non-empty number under the new region, which re-checks mValidPhoneNumber.
		mFlag.setOnClickListener((View v) ->{
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).setAdapter(mFlagAdapter, (dialog2, which) -> {
				Picasso.with(getActivity())
						.load(mFlagAdapter.getResId(mFlagAdapter.getItem(which), "drawable"))
						.into(mFlag);
				mCountry = mFlagAdapter.getItem(which);
				Application.setPrefString(R.string.phone_country, mCountry);

				if (!mPhoneNumber.getText().toString().trim().isEmpty())
					mPhoneNumber.setText(formatNumber(mPhoneNumber.getText().toString().trim()));
			}).show();
		});

		mEmail.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Validity here means a match of the whole trimmed text against
				// Patterns.EMAIL_ADDRESS.
				mValidEmail = Patterns.EMAIL_ADDRESS.matcher(s.toString().trim()).matches();
			}
		});

		mPassword.setTransformationMethod(new PasswordTransformationMethod());
		mPassword.setTypeface(Typeface.DEFAULT);

		mPassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Each password watcher compares its own text with the other field's last stored
				// value, so whichever field is typed last completes the match. For example,
				// "secret" in both fields is valid, while "pass1" is only five characters and is
				// not.
				mNewPassword = s.toString().trim();
				if ((s.toString().trim().length() >= 6) &&
						(s.toString().trim().equals(mNewPasswordCheck))) {
					mValidPassword = true;
				}
			}
		});

		mPasswordCheck.setTransformationMethod(new PasswordTransformationMethod());
		mPasswordCheck.setTypeface(Typeface.DEFAULT);

		mPasswordCheck.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) {
				mNewPasswordCheck = s.toString().trim();
				if ((s.toString().trim().length() >= 6) &&
						(s.toString().trim().equals(mNewPassword))) {
					mValidPassword = true;
				}
			}
		});

		return mRootView;
	}

	/**
	 * Parses using mCountry as the default region. A number valid for that region gets the default
	 * colour and comes back in E.164 form (a plus, the country code, then the digits with no
	 * spaces). A number that parses but belongs to another region, such as one with a foreign +
	 * prefix, turns red, shows a message and comes back unchanged. A parse failure clears the
	 * flag, leaves the colour as it is and returns null.
	 */
	private String formatNumber(String phonenumber) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		try {
			Phonenumber.PhoneNumber number = phoneUtil.parse(phonenumber, mCountry);
			if (phoneUtil.isValidNumberForRegion(number, mCountry)) {
				mValidPhoneNumber = true;
				mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_default));
				return phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
			}
			else {
				mValidPhoneNumber = false;
				mPhoneNumber.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
				showMessage(getString("error_invalid_phonenumber_region"));
				return phonenumber;
			}
		} catch (NumberParseException e) {
			mValidPhoneNumber = false;
			return null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter is unregistered when the fragment itself is destroyed, separately from the
		// fragment's own registration, which follows onResume and onPause.
		EventBus.getDefault().unregister(mAdapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mRootView = null;
		mMapContainer = null;
		mNAWContainer = null;
		mMenuToolbar = null;
		mFirstName = null;
		mLastName = null;
		mPhoneNumber = null;
		mEmail = null;
		// mAddress is cleared along with the views; the load in onActivityCreated sets it again
		// when the user has an address id.
		mAddress = null;
	}

	/**
	 * Search view has cleared focus
	 */
	@Subscribe
	public void onEvent(final SearchClearFocusEvent event) {
		// Runs only while the screen is resumed, because registration follows onResume and
		// onPause.
		mAddressText.clearFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onEventMainThread(OrderAddressEvent event) {
		// The event's address becomes only a candidate and its first address line is shown; it is
		// committed by Save while the map is open.
		if (event.mAddress != null) {
			mSearchAddress = new Address(event.mAddress.getLatitude(),
										 event.mAddress.getLongitude(),
										 event.mAddress.getLocality(),
										 event.mAddress.getPostalCode(),
										 event.mAddress.getAddressLine(0),
										 event.mAddress.getCountryCode());
			mAddressText.setText(mSearchAddress.getAddressLine());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering on pause means events posted while the screen is in the background are not
		// delivered here.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The guard avoids a second registration when the screen resumes.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	/**
	 * The Save button is relabelled as the confirm action for the home address, and a new
	 * MapFragment is placed in map_container under the tag "mapFragment"; closeMap removes that
	 * same instance.
	 */
	private void openMap() {
		mapOpen = true;
		mSave.setText(getString("button_select_home_address"));
		mNAWContainer.setVisibility(View.GONE);
		mMapContainer.setVisibility(View.VISIBLE);
		mMapFragment = new MapFragment();
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.map_container, mMapFragment, "mapFragment");
		transaction.commit();
	}
}
