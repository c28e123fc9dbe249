/*
 * Runs a form for entering a credit card and saving it as a payment method through either Adyen or
 * Braintree, picked by the payment-method tag in the fragment arguments. Text watchers and a focus
 * listener format the number, expiry and CVC fields and set three static validity flags, which the
 * add button checks before doing anything. On the Adyen path the button builds a Card and starts
 * checkout, fetches a payment session from the backend, then encrypts the card and initiates the
 * payment. The result payload is verified by the backend, after which a PaymentData record is
 * reused or saved and an AddCreditcardEvent is posted. On the Braintree path a backend client
 * token sets up Braintree, the card is tokenized and the returned nonce is posted to the backend.
 * The fragment also subscribes to AddCreditcardEvent to store the default card and pop the back
 * stack, and to a sticky PaymentSetupCallbackEvent carrying a redirect result.
 */
package com.peldafen.passenger.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentManager;

import com.adyen.checkout.core.CheckoutException;
import com.adyen.checkout.core.PaymentController;
import com.adyen.checkout.core.PaymentHandler;
import com.adyen.checkout.core.PaymentReference;
import com.adyen.checkout.core.PaymentSetupParameters;
import com.adyen.checkout.core.StartPaymentParameters;
import com.adyen.checkout.core.card.Card;
import com.adyen.checkout.core.card.CardType;
import com.adyen.checkout.core.card.CardValidator;
import com.adyen.checkout.core.card.EncryptedCard;
import com.adyen.checkout.core.card.internal.CardEncryptorImpl;
import com.adyen.checkout.core.card.internal.CardValidatorImpl;
import com.adyen.checkout.core.handler.PaymentSetupParametersHandler;
import com.adyen.checkout.core.handler.StartPaymentParametersHandler;
import com.adyen.checkout.core.internal.model.PaymentMethodImpl;
import com.adyen.checkout.core.model.CardDetails;
import com.adyen.checkout.core.model.InputDetail;
import com.adyen.checkout.core.model.PaymentMethod;
import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.CardBuilder;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.android.material.textfield.TextInputEditText;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.AddCreditcardEvent;
import com.peldafen.passenger.events.PaymentSetupCallbackEvent;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the nonce listener so that Braintree, once onActivityCreated registers this fragment
 * with it, delivers the result of tokenize to onPaymentMethodNonce.
 */
public class CreditcardFormFragment extends BaseFragment implements Braintree.PaymentMethodNonceListener {

    private static final String TAG = "CreditcardFormFragment";
    private TextInputEditText mCreditCardExpDate;
    private TextInputEditText mCreditCardCvc;
    private AppCompatEditText mDescription;
    private ViewGroup mRootView;
    private Button mAddCreditcard;
    private MenuToolbar mToolbar;
    private String mPaymentMethodTag;
    private String mPaymentMethodId;
    private Switch mDefaultSwitch;
    TextInputEditText mCreditCardHolder;
    private TextInputEditText mCreditCardNumber;
    private Bundle fragmentArgs;
    private ImageSwitcher mCardType;
    private Braintree mBraintree;
    private String clientToken;
    private String cardBrand;
    /**
     * Shared by the expiry watcher: onTextChanged sets it and afterTextChanged reads it in the
     * same edit, so auto-formatting is skipped while the user deletes.
     */
    private boolean keyDel = false;
    private String mEncodedPaymentSession;
    /**
     * Filled by the payment-session observer in fetchPublicKey; the card payment method is looked
     * up by type in this list.
     */
    List<PaymentMethod> mAdyenMethods;
    List<PaymentMethod> mAdyenOneClickMethods;
    PaymentSetupParameters mPaymentSetupParameters;
    /**
     * Set by buildCardData before the Adyen flow starts; the session observer encrypts it and
     * addCreditCard reads its expiry when saving, so both rely on the button handler building it
     * first.
     */
    Card cardPaymentData;
    /**
     * Loaded asynchronously in onActivityCreated; fetchPublicKey reads its id and the observer
     * reads its phone number, so both need the lookup to have finished.
     */
    User mUser;
    /**
     * Assigned in onPaymentInitialized from the payment reference, and then used to observe the
     * session and result and to start the payment.
     */
    PaymentHandler handler;
    /**
     * Request code passed to startActivityForResult when the Adyen redirect handler opens a URI.
     */
    private static final int REQUEST_CODE_REDIRECT = 6969;

    /**
     * These flags are static, so every instance of this fragment shares them and they outlive any
     * single instance; onCreate clears them for a form opened anew. ccFormIsValid reads them.
     */
    private static boolean mValidCardNumber;
    private static boolean mValidCvc;
    private static boolean mValidExpiryDate;

    public CreditcardFormFragment() {
        // Required empty public constructor
    }

    /**
     * Splits the expiry text "MM/YY" at the slash and prefixes "20" to the year, so "MM/YY"
     * becomes month MM and year 20YY. The text needs a slash followed by at least one character,
     * or the index [1] throws; the button handler calls this only after ccFormIsValid, which needs
     * a five-character expiry.
     */
    private Card buildCardData() {

        cardPaymentData = new Card.Builder()
                .setExpiryDate(Integer.valueOf(mCreditCardExpDate.getText().toString().split("/")[0]), Integer.valueOf("20" + mCreditCardExpDate.getText().toString().split("/")[1]))
                .setNumber(mCreditCardNumber.getText().toString())
                .setSecurityCode(mCreditCardCvc.getText().toString())
                .build();

        return cardPaymentData;
    }

    /**
     * True only when the number, expiry and CVC watchers have all marked their field valid; the
     * button reads it to choose between submitting and showing an error dialog.
     */
    public static boolean ccFormIsValid() {
        return mValidCardNumber && mValidExpiryDate && mValidCvc;
    }

    public static CreditcardFormFragment getInstance() {
        return new CreditcardFormFragment();
    }

    /**
     * Installs three hooks on the number field: an input filter that rejects characters, a watcher
     * that groups digits in blocks of four, and a focus listener that validates the number and
     * sets mValidCardNumber.
     */
    private void initCreditCardEditText() {
        // An inserted chunk passes whole only if it is empty or made solely of digits and spaces;
        // otherwise "" is returned and the whole chunk is dropped, so pasting "1234-5678" inserts
        // nothing.
        mCreditCardNumber.setFilters(new InputFilter[]{new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals("")) { // for backspace
                    return source;
                }
                if (source.toString().matches("[0-9 ]+")) { // for digits and space
                    return source;
                }
                return "";
            }
        }});
        mCreditCardNumber.addTextChangedListener(new TextWatcher() {

            private static final char space = ' ';

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remove spacing char
                int length = s.length();
                // Runs when the length is a multiple of 5 and the last character is a space, which
                // happens after a backspace: "1234 5" becomes "1234 ", the trailing space is
                // deleted and "1234" remains. The delete runs the watcher again at length 4, where
                // neither branch applies.
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    final char c = s.charAt(s.length() - 1);
                    if (space == c) {
                        s.delete(s.length() - 1, s.length());
                    }
                }
                // Insert char where needed.
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    char c = s.charAt(s.length() - 1);
                    // Only if its a digit where there should be a space we insert a space
                    if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(space)).length <= 3) {
                        // A digit typed in a space position moves right behind a new space:
                        // "12345" becomes "1234 5". The split count of at most 3 caps the groups
                        // at four, so "1234 5678 9012 3456" followed by a digit gets no fourth
                        // space.
                        s.insert(s.length() - 1, String.valueOf(space));
                    }
                }
            }
        });
        // Runs both when the field gains focus and when it loses it; hasFocus is true on gaining focus.
        // Red is shown only for a non-empty number that fails validation when focus leaves. While
        // the field has focus the number counts as valid; once focus leaves, only a valid one does.
        mCreditCardNumber.setOnFocusChangeListener((view, hasFocus) -> {
            Log.i("OnFocusChange: ", String.valueOf(hasFocus));
            String cardNumber = mCreditCardNumber.getText().toString();
            // The number is validated on every focus change, and the result feeds both the text
            // colour and mValidCardNumber below.
            CardValidator.ValidationResult validity = new CardValidatorImpl(' ', '/').validateNumber(cardNumber);

            // Mark an invalid, non-empty number red once the field loses focus
            if (!TextUtils.isEmpty(cardNumber) && validity.getValidity() != CardValidator.Validity.VALID && !hasFocus) {
                mCreditCardNumber.setTextColor(getResources().getColor(R.color.red));
                mValidCardNumber = false;
            } else {
                mCreditCardNumber.setTextColor(getResources().getColor(R.color.black));
                mValidCardNumber = hasFocus || validity.getValidity() == CardValidator.Validity.VALID;
            }
        });
    }


    /**
     * Caps the expiry at five characters ("MM/YY"), auto-inserts a leading zero and the slash
     * while the user types, and sets mValidExpiryDate through validDate once the text is complete.
     */
    private void initExpDateEditText() {
        mCreditCardExpDate.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        mCreditCardExpDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Set when the change removed exactly one character, as a backspace does; in that
                // case the zero-padding and slash-insertion block below is skipped, so the user
                // can delete the slash.
                keyDel = before == 1;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "3" gives length 1 with a value above 1, so it becomes "03"; that insert
                // runs the watcher again, where length 2 with 3 ≤ 12 appends "/", giving "03/".
                // Typing "1" waits for a second digit, because "10" to "12" are still possible.
                if (!keyDel) {
                    if (s.length() == 1 && Integer.valueOf(s.toString()) > 1) {
                        s.insert(0, "0");
                    }

                    // A two-digit month above 12, such as "13", wipes both characters so the user
                    // starts the month again.
                    if (s.length() == 2 && Integer.valueOf(s.toString()) > 12) {
                        s.delete(0, 2);
                    } else if (s.length() == 2) {
                        s.insert(2, "/");
                    }
                }

                // Restores the slash at position 2 even during deletion, for example after the
                // slash has been removed and more digits are typed behind the month.
                if (s.toString().indexOf("/") < 0 && s.length() > 2) {
                    s.insert(2, "/");
                }

                // Validity is decided only at the full length of 5. At any other length the text
                // is shown in black and the date is not valid.
                if (s.length() == 5) {
                    if (!validDate()) {
                        mCreditCardExpDate.setTextColor(getResources().getColor(R.color.red));
                        mValidExpiryDate = false;
                    } else {
                        mCreditCardExpDate.setTextColor(getResources().getColor(R.color.black));
                        mValidExpiryDate = true;
                    }
                } else {
                    mCreditCardExpDate.setTextColor(getResources().getColor(R.color.black));
                    mValidExpiryDate = false;
                }
            }
        });
    }

    /**
     * Compares the typed month and year with the values from Calendar. The afterTextChanged
     * watcher calls this only at length 5, so the text always has the form "MM/YY" here.
     */
    private boolean validDate(){
        Calendar calendar = Calendar.getInstance();
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);

        // The two digits before the slash give the month, and "20" plus the two after it give the
        // year.
        int expMonth = Integer.valueOf(mCreditCardExpDate.getText().toString().split("/")[0]);
        int expYear = Integer.valueOf("20" + mCreditCardExpDate.getText().toString().split("/")[1]);

        // The branches are checked in order: an earlier year is false, and a later year is true.
        // In the same year, a lower month is false and a higher one true. The only case left, the
        // same year and the same month value, reaches the expYear <= currentYear branch and
        // returns false.
        if(expYear < currentYear)
            return false;
        else if(expYear == currentYear && expMonth < currentMonth)
            return false;
        else if(expYear == currentYear && expMonth > currentMonth)
            return true;
        else if (expYear > currentYear)
            return true;
        else if (expYear <= currentYear)
            return false;
        return true;
    }

    /**
     * Sends the payload from the Adyen result to the backend and branches on the returned JSON. A
     * response with refusalReason shows the refused message, and any other response goes to
     * addCreditCard. Both the result observer and the sticky redirect event call this.
     */
    final void verifyPayload(String payload) {
        Backend.getDefault()
                .getPaymentManager()
                .getPaymentMethodRepository()
                .getPaymentResult(payload, new ObjectCallback() {
                    @Override
                    public void onSuccess(Object object) {

                        JSONObject paymentResult = (JSONObject) object;
                        Log.e(TAG, "onSuccess: payment result received");

                        // Only the presence of the key matters here; its value is not read.
                        if (paymentResult.has("refusalReason")) {
                            hideLoader("loader");
                            showMessage(getString("creditcard_refused"));
                        } else {
                            addCreditCard(paymentResult);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                    }
                });
    }

    /**
     * Loads every stored payment record, then either reuses the one matching the card's masked
     * summary or saves a new record built from the Adyen response and the form fields. Each
     * outcome ends in an AddCreditcardEvent, which onEvent turns into navigation or an error
     * message.
     */
    public void addCreditCard(JSONObject jsonObject) {

        Application.getAllPaymentData(new ListCallback<PaymentData>() {

            @Override
            public void onSuccess(List<PaymentData> allPaymentData) {
                String cardnumber;
                try
                {
                    // Needs additionalData.cardSummary in the response; if it is missing, the
                    // JSONException handler below reports failure.
                    cardnumber = jsonObject.getJSONObject("additionalData").getString("cardSummary");

                    // A saved card whose masked number ends in the returned cardSummary is reused, and
                    // success is reported with its existing id. Only the first match counts, and
                    // no new record is saved in that case. The loader is then hidden by the
                    // AddCreditcardEvent handler.
                    PaymentData checkPaymentData = null;
                    for(PaymentData paymentData : allPaymentData) {
                        if (!Utils.isNull(paymentData.getCardNumber()) && paymentData.getCardNumber().equals("**** **** **** " + cardnumber)) {
                            checkPaymentData = paymentData;
                            Application.addPaymentData(checkPaymentData);
                            EventBus.getDefault().post(new AddCreditcardEvent(true, checkPaymentData.getId()));
                            break;
                        }
                    }

                    // Reached only when no stored card matched, including when the list is empty.
                    if (checkPaymentData == null) {
                        final PaymentData paymentData = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<>());

                        HashMap<String, Object> data = new HashMap<>();
                        // The recurring detail reference is required and a missing one throws into
                        // the outer catch, while a missing paymentMethod only logs and the record
                        // is saved without a brand.
                        data.put("token", jsonObject.getJSONObject("additionalData").getString("recurring.recurringDetailReference"));
                        data.put("label", mDescription.getText().toString().trim());
                        try {
                            data.put("brand", jsonObject.getString("paymentMethod"));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        JSONObject card = new JSONObject();
                        card.put("holderName", mCreditCardHolder.getText().toString().trim());
                        card.put("number", cardnumber);
                        // The expiry comes from cardPaymentData, built by buildCardData, and not
                        // from the text field as it is now.
                        card.put("expiryMonth", cardPaymentData.getExpiryMonth());
                        card.put("expiryYear", cardPaymentData.getExpiryYear());
                        data.put("card", card);
                        paymentData.setData(data);
                        paymentData.setStatus("completed");
                        paymentData.setPaymentMethodId(mPaymentMethodId);
                        paymentData.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());

                        // The record is added to the app-wide list only after the save succeeds,
                        // and success is reported with the id that the save gives.
                        paymentData.save(new VoidCallback() {
                            @Override
                            public void onSuccess() {
                                hideLoader("loader");
                                Application.addPaymentData(paymentData);
                                EventBus.getDefault().post(new AddCreditcardEvent(true, paymentData.getId()));
                            }

                            @Override
                            public void onError(Throwable t) {
                                hideLoader("loader");
                                EventBus.getDefault().post(new AddCreditcardEvent(false,  null, t.getMessage()));
                            }
                        });
                    }
                }
                catch (JSONException e) {
                    // Any required key missing from the response ends here, with the loader hidden
                    // and a failed AddCreditcardEvent carrying the exception message.
                    hideLoader("loader");
                    e.printStackTrace();
                    EventBus.getDefault().post(new AddCreditcardEvent(false,  null, e.getMessage()));
                }
            }

            @Override
            public void onError(Throwable t) {
                // Failing to load the stored records posts no AddCreditcardEvent; the user sees a
                // dialog only for the no_contract_found message.
                hideLoader("loader");
                if(t != null) {
                    // Check if no contract was found for the user
                    if (t.getMessage() != null && "no_contract_found".equals(t.getMessage())) {
                        // AlertDialog has to be built and shown on the main thread, so the dialog
                        // is sent there instead of running on the callback's thread.
                        BackgroundExecutor.executeOnMainThread(
                                () -> new AlertDialog.Builder(getActivity())
                                        .setTitle("Error")
                                        .setMessage(getString("contract_not_found"))
                                        .setPositiveButton(getString("ok"), null)
                                        .show()
                        );
                    }
                    t.printStackTrace();
                }
            }
        }, false);
    }

    /**
     * Runs the Adyen steps after startPayment: it asks the backend for a payment session using the
     * SDK token and user id, hands the encoded session to PaymentController, and in
     * onPaymentInitialized wires the payment handler's observers and handlers. The card is
     * encrypted and submitted from inside the session observer, and the result payload goes on to
     * verifyPayload.
     */
    public void fetchPublicKey(String pSession) {

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        clientBuilder.addNetworkInterceptor(new StethoInterceptor());
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        clientBuilder.addInterceptor(interceptor);

        clientBuilder.followSslRedirects(true);
        clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30, TimeUnit.SECONDS);

        clientBuilder.build();

        "YourTaxiApp".equals(Application.getSharedInstance().getString(R.string.app_name));

        // mUser.getId() is read here, so this depends on the current user having loaded in
        // onActivityCreated.
        Backend.getDefault()
                .getPaymentManager()
                .getPaymentMethodRepository()
                .getPaymentSession(pSession, mUser.getId().toString(), new ObjectCallback() {

                    @Override
                    public void onSuccess(Object object) {
                        try {
                            JSONObject paymentSession = (JSONObject) object;
                            Log.e(TAG, "onSuccess: payment session received");
                            // A response without paymentSession ends the flow quietly, with no
                            // payment started.
                            if (paymentSession.has("paymentSession")) {
                                mEncodedPaymentSession = paymentSession.getString("paymentSession");

                                // PaymentController.handlePaymentSessionResponse is given the
                                // activity and its handlers are bound to it, so the call is sent
                                // to the main thread from the backend callback.
                                BackgroundExecutor.executeOnMainThread(() -> PaymentController.handlePaymentSessionResponse(CreditcardFormFragment.this.getActivity(),mEncodedPaymentSession, new StartPaymentParametersHandler() {
                                    @Override
                                    public void onPaymentInitialized(StartPaymentParameters pStartPaymentParameters) {
                                        PaymentReference localReference = pStartPaymentParameters.getPaymentReference();
                                        handler = localReference.getPaymentHandler(CreditcardFormFragment.this.getActivity());
                                        // Observers are bound to the activity's lifecycle, and
                                        // this one does the payment work: it stores the method
                                        // lists, encrypts the card with the session's generation
                                        // time and public key, and then initiates the payment.
                                        handler.getPaymentSessionObservable().observe(getActivity(), sessionDetails -> {
                                            Log.e(TAG, "PAYMENTSESSION OBSERVER: ");
                                            mAdyenMethods = sessionDetails.getPaymentMethods();
                                            mAdyenOneClickMethods = sessionDetails.getOneClickPaymentMethods();
                                                // The estimated card type is used only for the log
                                                // line below.
                                                List<CardType> cardEstimate = CardType.estimate(cardPaymentData.getNumber());
                                                Log.e(TAG, "onPaymentInitialized: " + cardEstimate.size() + " " + (cardEstimate.isEmpty() ? "" : cardEstimate.get(0).getTxVariant()));
                                            try {
                                                CardEncryptorImpl cardEncryptor = new CardEncryptorImpl();
                                                // call() runs the encryption synchronously on this
                                                // thread; any failure, as in the lookup and
                                                // submission below, lands in the catch and is only
                                                // printed.
                                                EncryptedCard encryptedCard = cardEncryptor.encryptFields(cardPaymentData, sessionDetails.getGenerationTime(), sessionDetails.getPublicKey()).call();
                                                // setStoreDetails(true) asks for the card to be
                                                // stored, which is the source of the recurring
                                                // detail reference that addCreditCard later saves as
                                                // the token.
                                                CardDetails cardDetails = new CardDetails.Builder()
                                                        .setEncryptedCardNumber(encryptedCard.getEncryptedNumber())
                                                        .setEncryptedExpiryMonth(encryptedCard.getEncryptedExpiryMonth())
                                                        .setEncryptedExpiryYear(encryptedCard.getEncryptedExpiryYear())
                                                        .setHolderName(mCreditCardHolder.getEditableText().toString())
                                                        .setEncryptedSecurityCode(encryptedCard.getEncryptedSecurityCode())
                                                        .setPhoneNumber(mUser.getPhoneNumber())
                                                        .setStoreDetails(true)
                                                        .build();

                                                // Only a method of type "card" from the session's
                                                // regular list is used; without one, the payment is
                                                // never started.
                                                PaymentMethod paymentMethod = PaymentMethodImpl.findByType(mAdyenMethods, "card");
                                                if (paymentMethod != null)
                                                    handler.initiatePayment(paymentMethod, cardDetails);
                                                else
                                                    Log.e(TAG, "no method ");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        });
                                        // Each payment result is passed to verifyPayload, which
                                        // confirms it with the backend before anything is saved.
                                        handler.getPaymentResultObservable().observe(getActivity(), result -> {
                                            Log.e(TAG, "PAYMENTRESULT PAYLOAD: " + result.getPayload());
                                            verifyPayload(result.getPayload());
                                        });

                                        handler.getNetworkingStateObservable().observe(getActivity(), networkState -> Log.e(TAG, "NETWORKSTATE: " + networkState.isExecutingRequests()));

                                        // Open redirects in an external view
                                        handler.setRedirectHandler(getActivity(), details -> {
                                            Uri uri = details.getUri();
                                            Log.e(TAG, "onPaymentInitialized: " + uri.toString());
                                            // ACTION_VIEW lets the system choose an app for the
                                            // redirect URI, which is opened under
                                            // REQUEST_CODE_REDIRECT.
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivityForResult(intent, REQUEST_CODE_REDIRECT);
                                        });

                                        // The extra input details are only logged, and nothing is
                                        // sent back to the handler.
                                        handler.setAdditionalDetailsHandler(getActivity(), details -> {
                                            List<InputDetail> inputDetails = details.getInputDetails();

                                            for (InputDetail item : inputDetails) {
                                                Log.e(TAG, "onPaymentInitialized: " + item.getValue());
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(CheckoutException checkoutException) {

                                    }
                                }));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "onSuccess: error?");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Log.e(TAG, "onError: " + t.getMessage());
                    }
                });
    }

    /**
     * Wires the form once the views from onCreateView exist. It starts loading the current user,
     * installs the field watchers, reads the method id and tag from the arguments, sets up
     * Braintree when that tag is chosen, and binds the add button and toolbar.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The user loads asynchronously, so mUser stays null until this returns, and the Adyen
        // path reads it later.
        Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
            @Override
            public void onSuccess(User user) {
                mUser = user;
            }

            @Override
            public void onError(Throwable t) {
                Log.e(TAG, "onError: getCurrentUser");
                showError(t);
            }
        });

        // All three init methods touch the views bound in onCreateView, which runs before this
        // callback.
        initCvcText();
        initCreditCardEditText();
        initExpDateEditText();

        // Without arguments both the id and the tag stay null, and then neither branch of the
        // button handler runs.
        if (getArguments() != null) {
            mPaymentMethodId = getArguments().getString(getString(R.string.bundle_paymentmethod_id));
            mPaymentMethodTag = getArguments().getString(getString(R.string.bundle_paymentmethod_tag));
        }

        if ("braintree_creditcard".equals(mPaymentMethodTag)) {
            Backend.getDefault().getPaymentManager().getPaymentMethodRepository().getBraintreeToken(mPaymentMethodTag, new ObjectCallback() {
                @Override
                public void onSuccess(Object object) {
                    // A non-String result leaves clientToken as it was before, null on first use,
                    // and Braintree.setup is still called with it.
                    if (object instanceof String)
                        clientToken = (String) object;
                    Braintree.setup(getActivity(), clientToken, (success, braintree, errorMessage, error) -> {
                        // Braintree is now initialized
                        if (success) {
                            mBraintree = braintree;
                            // Registering this fragment is what routes the tokenize result to
                            // onPaymentMethodNonce.
                            mBraintree.addListener(CreditcardFormFragment.this);
                        }
                    });
                }

                @Override
                public void onError(Throwable t) {

                }
            });
        }

        // When every validity flag is set, the form is submitted through the provider that matches
        // mPaymentMethodTag; otherwise a dialog names the first failing field.
        mAddCreditcard.setOnClickListener(v -> {
            if (ccFormIsValid()) {
                if ("adyen_cc".equals(mPaymentMethodTag)) {

                    // buildCardData must run first, because the session observer encrypts
                    // cardPaymentData and addCreditCard reads its expiry.
                    buildCardData();

                    PaymentController.startPayment(CreditcardFormFragment.this.getActivity(), new PaymentSetupParametersHandler() {
                        @Override
                        public void onRequestPaymentSession(PaymentSetupParameters setupParameters) {
                            Log.e(TAG, "onRequestPaymentSession: hmmmm");
                            mPaymentSetupParameters = setupParameters;
                            // The SDK token from the setup parameters is what fetchPublicKey sends
                            // to the backend to get the encoded session.
                            fetchPublicKey(setupParameters.getSdkToken());
                        }

                        @Override
                        public void onError(CheckoutException e) {
                            Log.e(TAG, "onError: " + e.getPayload());
                        }
                    });
                } else if ("braintree_creditcard".equals(mPaymentMethodTag)) {
                    // Until Braintree.setup has succeeded, mBraintree is null and the button does
                    // nothing on this path.
                    if (mBraintree != null) {
                        CardBuilder cardBuilder = new CardBuilder()
                                .cardholderName(mCreditCardHolder.getText().toString().trim())
                                .expirationYear("20" + mCreditCardExpDate.getText().toString().split("/")[1])
                                .expirationMonth(mCreditCardExpDate.getText().toString().split("/")[0])
                                .cardNumber(mCreditCardNumber.getText().toString())
                                .cvv(mCreditCardCvc.getText().toString());

                        mBraintree.tokenize(cardBuilder);
                    }
                }
            } else {
                // Only one dialog appears, for the first failing check in the order number, CVC,
                // expiry.
                if (!mValidCardNumber)
                    new AlertDialog.Builder(getActivity()).setMessage(getString("creditcard_invalid_card")).setPositiveButton(getString("ok"), null).show();
                else if (!mValidCvc)
                    new AlertDialog.Builder(getActivity()).setMessage(getString("creditcard_invalid_cvc")).setPositiveButton(getString("ok"), null).show();
                else if (!mValidExpiryDate)
                    new AlertDialog.Builder(getActivity()).setMessage(getString("creditcard_invalid_exp_date")).setPositiveButton(getString("ok"), null).show();
                Log.e("Adyen", "onClick: !CreditCardForm.isValid()");
            }

        });

        mToolbar.setTitle(getString("title_add_creditcard"));
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);
    }

    /**
     * Keeps the arguments, resets the shared validity flags for a fresh form, and subscribes to
     * EventBus.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentArgs = getArguments();
        // The flags are static, so a fragment restored from saved state keeps the values that were
        // last set instead of clearing them.
        if (savedInstanceState == null)
            mValidCardNumber = mValidCvc = mValidExpiryDate = false;

        // Registration here, and again in onResume after onStop has unregistered, means events
        // reach this fragment from creation until it stops.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the form and binds every view that onActivityCreated and the watchers later
        // use; the hints are set from string keys.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_creditcard_form, container, false);

        mCreditCardHolder = mRootView.findViewById(R.id.edit_text_card_holder);
        mCreditCardHolder.setHint(getString("card_holder_hint"));

        mCreditCardNumber = mRootView.findViewById(R.id.edit_text_card_number);
        mCreditCardNumber.setHint(getString("card_number_hint"));

        mCreditCardExpDate = mRootView.findViewById(R.id.edit_text_expire_date);
        mCreditCardExpDate.setHint(getString("expire_date_hint"));


        mCreditCardCvc = mRootView.findViewById(R.id.edit_text_cvc);
        mCreditCardCvc.setHint(getString("creditcard_cvc"));

        mDescription = mRootView.findViewById(R.id.description);
        mDescription.setHint(getString("description_hint"));

        mDefaultSwitch = mRootView.findViewById(R.id.is_default_switch);

        mAddCreditcard = mRootView.findViewById(R.id.add_creditcard);
        mAddCreditcard.setText(getString("button_add_creditcard"));

        mToolbar = mRootView.findViewById(R.id.menu_toolbar);

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * MAIN_ORDERED delivers the event on the main thread, queued behind the post, so the UI work
     * and fragment transactions below are valid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(AddCreditcardEvent event) {
        // Hide loader
        hideLoader("loader");

        // The card becomes the default only on success with the switch on and a known id, while a
        // failure shows the event's message.
        if (event.isSuccess() && mDefaultSwitch.isChecked() && event.getPaymentDataId() != null)
            Application.setPrefString(R.string.shared_pref_default_paymentmethod, event.getPaymentDataId());
        else if(!event.isSuccess())
            showMessage(event.getMessage());

        if(event.isSuccess()){
            // On success the back stack returns to the "paymentSettings" entry, which is kept
            // because the flag is 0, or, when no such fragment exists, pops the entry with id 0
            // and everything above it.
            FragmentManager fm = getActivity().getSupportFragmentManager();
            if(fm.findFragmentByTag("paymentSettings") != null){
                fm.popBackStack("paymentSettings", 0);
            }else{
                // pop inclusive
                fm.popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

    }

    /**
     * Braintree calls this after tokenize. It sends the nonce to the backend with the last four
     * digits, expiry and holder name, and on success adds the returned record to the app-wide
     * list.
     */
    @Override
    public void onPaymentMethodNonce(String nonce) {

        Log.d(TAG, "onPaymentMethodNonce");

        HashMap<String, Object> body = new HashMap<>();
        // Takes the last four characters of the trimmed number, which are digits for a grouped
        // number such as "1234 5678 9012 3456", giving "3456"; a number shorter than four
        // characters makes substring throw.
        body.put("number", mCreditCardNumber.getText().toString().trim().substring(mCreditCardNumber.getText().toString().trim().length() -4));
        body.put("expiryYear", "20" + mCreditCardExpDate.getText().toString().split("/")[1]);
        body.put("expiryMonth", mCreditCardExpDate.getText().toString().split("/")[0]);
        body.put("holderName", mCreditCardHolder.getText().toString().trim());

        // The expiry split has the same precondition as buildCardData: ccFormIsValid only allows
        // this path with a five-character "MM/YY" expiry.
        Backend.getDefault().getPaymentManager().getPaymentMethodRepository().postNonce(mPaymentMethodTag, cardBrand, body, nonce,new ObjectCallback<PaymentData>() {
            @Override
            public void onSuccess(PaymentData paymentData) {

                if (paymentData != null)
                    Application.addPaymentData(paymentData);
            }

            @Override
            public void onError(Throwable t) {
                showError(t);
            }
        });
    }

    @Override
    public void onResume() {
        // Registers again after an onStop, so the sticky PaymentSetupCallbackEvent posted while
        // the fragment was stopped is delivered when it resumes.
        super.onResume();
        if(!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering here means no AddCreditcardEvent is handled while the fragment is stopped.
        super.onStop();
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Caps the CVC at four characters, and the watcher marks it valid at exactly three or four.
     */
    public void initCvcText(){
        mCreditCardCvc.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        mCreditCardCvc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check runs on every edit, so the flag tracks the current length: deleting to
                // two characters makes it invalid again.
                mValidCvc = s.length() == 3 || s.length() == 4;
            }
        });
    }

    /**
     * A sticky subscription also receives the last posted event of this type at registration, so a
     * redirect result that arrived while the fragment was unregistered is still handled.
     */
    @Subscribe(sticky = true)
    public void onEvent(PaymentSetupCallbackEvent event){
        String encodedPayload = event.getUri().getQueryParameter("payload");
        String resultCode = event.getUri().getQueryParameter("resultCode");

        // Only the "authorised" resultCode, in any letter case, is verified with the backend; any
        // other value, or a missing one, shows the refused message.
        if ("authorised".equalsIgnoreCase(resultCode)) {
            verifyPayload(encodedPayload);
        } else {
            showMessage(getString("creditcard_refused"));
        }

        // Removing the sticky event makes sure the redirect result is handled once and not
        // delivered again on the next registration.
        EventBus.getDefault().removeStickyEvent(event);
    }
}
