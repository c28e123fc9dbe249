/*
 * Sends a card payment request to the Adyen checkout payments endpoint from an AsyncTask and
 * reports the outcome through a VoidCallback or an AddCreditcardEvent on the EventBus. The
 * constructor picks the test or live environment, builds the HTTP client and the Basic auth header
 * once, and keeps the card, payment method id, label and callback. doInBackground only enqueues
 * the request, so the answer arrives later on an OkHttp callback thread, after the task itself has
 * finished. getAdyenRecurringContract lists the current user's recurring contracts and matches one
 * to the entered card by last four digits and expiry. It then reuses an existing PaymentData
 * record or saves a new one for that contract.
 */
package com.peldafen.passenger.data;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.adyen.checkout.core.card.Card;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.User;
import com.peldafen.passenger.events.AddCreditcardEvent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A raw AsyncTask: its params and result are untyped Object and doInBackground always returns
 * null. Callers learn the result only from mCallBack or the EventBus.
 */
public class GetAdyenToken extends AsyncTask {

    private static final String TAG = "GetAdyenToken";
    /**
     * Request body for the payments call, sent as its String.valueOf text. It is not changed after
     * construction.
     */
    private JSONObject jsonData;
    private String mPaymentMethod;
    private OkHttpClient mClient;
    /**
     * Holds test or live, and is inserted into both endpoint hosts so that the payments and
     * recurring URLs always point at the same environment.
     */
    private String env;
    private String username;
    private String password;
    private String credentials;
    /**
     * The complete Authorization header value: the word Basic followed by the Base64 of
     * user:password. It stays null if encoding fails in the constructor.
     */
    private String encodedCredentials;
    /**
     * Gets onSuccess only for an authorised payment. It gets onError for transport failures,
     * non-200 answers and failures in the recurring-contract lookup.
     */
    private VoidCallback mCallBack;
    private String mLabel;
    /**
     * The card the user entered. getAdyenRecurringContract compares its number and expiry with
     * each listed contract.
     */
    private Card mCardPaymentData;

    /**
     * Every value both requests need is fixed here, so one instance serves one payment. The client
     * is created before any request can be built.
     */
    public GetAdyenToken(JSONObject data, Card cardPaymentData, final String paymentMethod, final String label, VoidCallback callback) {
        // The environment comes from the app name resource: one specific build name selects test,
        // and every other name selects live.
        if ("YourTaxiApp".equals(Application.getSharedInstance().getString(R.string.app_name))) {
            env = "test";
        } else {
            env = "live";
        }

        // Init JSON data
        jsonData = data;

        // Init client
        mClient = createClient();

        // Adyen variables
        username = Application.getSharedInstance().getString(R.string.adyen_api_user_live);
        password = Application.getSharedInstance().getString(R.string.adyen_api_pw_live);
        // Joins the values as user:password, the form HTTP Basic authentication encodes.
        credentials = String.format("%s:%s", username, password);

        // NO_WRAP keeps the Base64 output on one line. A line break inside the header value would
        // corrupt the header.
        try {
            // Encode credentials so they work as a Base 64 string
            encodedCredentials = String.format("Basic %s", new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Card payment data
        mCardPaymentData = cardPaymentData;

        // Payment method
        mPaymentMethod = paymentMethod;

        // Credit card name
        mLabel = label;

        // Callback
        mCallBack = callback;
    }

    /**
     * Fetches the current user first, because the shopper reference sent to the listing call is
     * that user's id. A failure there goes straight to mCallBack.onError and no request is made.
     */
    private void getAdyenRecurringContract(String cardNumber) {
        Backend.getDefault().getUserManager().getCurrentUser(new ObjectCallback<User>() {
            @Override
            public void onError(Throwable t) {
                Log.e(TAG, "onError: ", t);
                mCallBack.onError(t);
            }

            @Override
            public void onSuccess(User user) {
                // The body has the shape merchantAccount, shopperReference, and recurring holding
                // contract RECURRING. This asks for the shopper's stored recurring details.
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonContract = new JSONObject();
                try {
                    // Recurring contract type
                    jsonContract.put("contract", "RECURRING");

                    // Merchant account
                    jsonObject.put("merchantAccount", Application.getSharedInstance().getString(R.string.adyen_account_name));

                    // Shopper reference is the user id (id in database)
                    jsonObject.put("shopperReference", user.getId());

                    // Put recurring type in recurring property
                    jsonObject.put("recurring", jsonContract);

                    // Url must match env variable
                    String url = String.format("https://pal-%s.adyen.com/pal/servlet/Recurring/v18/listRecurringDetails", env);

                    // Create body
                    RequestBody body = getBody(String.valueOf(jsonObject));

                    // Make url
                    HttpUrl httpUrl = HttpUrl.parse(url);

                    // Create request
                    Request.Builder requestBuilder = null;

                    try {
                        requestBuilder = new Request.Builder();

                        // Add url
                        requestBuilder.url(httpUrl);

                        // Add basic auth header
                        requestBuilder.addHeader("Authorization", encodedCredentials);

                        // Add content type
                        requestBuilder.addHeader("Content-Type", "application/json");

                        // Add content length
                        requestBuilder.addHeader("Content-Length", "" + body.contentLength());

                        // Add the post data
                        requestBuilder.post(body);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // Build the request
                    Request request = requestBuilder.build();

                    // Execute call
                    mClient.newCall(request).enqueue(new Callback() {
                        // Network-level failure: the IOException is handed to the caller
                        // unchanged.
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "onFailure: " + e.toString());

                            e.printStackTrace();

                            // Error callback
                            mCallBack.onError(e);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is read once into a string. An OkHttp response body cannot
                            // be consumed a second time.
                            String message = response.body().string();

                            Log.d(TAG, "onResponse: \n" + message);

                            try {
                                JSONObject data = new JSONObject(message);

                                // Loop though all details
                                JSONArray details = (JSONArray) data.get("details");

                                // Becomes true once a contract matches. If the loop ends without a
                                // match, the caller gets the no_contract_found error instead.
                                boolean found = false;
                                for (int i = 0; i < details.length(); i++) {
                                    JSONObject obj = details.getJSONObject(i);

                                    // Get details
                                    JSONObject detail = new JSONObject(String.valueOf(obj.getJSONObject("RecurringDetail")));

                                    // Only details that carry card data are compared; every other
                                    // recurring detail is skipped.
                                    if (detail.has("card")) {
                                        JSONObject card = detail.getJSONObject("card");

                                        // Get card number
                                        String number = card.getString("number");
                                        // The entered number is compared by its last four digits.
                                        // Whitespace is removed first and then the tail is kept,
                                        // so 1234 5678 9012 3456 becomes 3456, which must equal
                                        // the listed number exactly.
                                        String testCardNumber = mCardPaymentData.getNumber().replaceAll("\\s+", "").trim();
                                        testCardNumber = testCardNumber.substring(testCardNumber.length() - 4);
                                        if(testCardNumber.equals(number)) {
                                            // Get expiry month
                                            int expiryMonth = Integer.valueOf(card.getString("expiryMonth"));
                                            // Get expiry year
                                            String expiryYear = card.getString("expiryYear");

                                            // The expiry month is compared as an integer, so 03
                                            // and 3 match. The year is compared as text and must
                                            // be identical, so 2030 does not match 30.
                                            if (Integer.valueOf(mCardPaymentData.getExpiryMonth()) == expiryMonth && mCardPaymentData.getExpiryYear().equals(expiryYear)) {
                                                // Get recurring details reference
                                                String recurringDetailReference = detail.getString("recurringDetailReference");

                                                // Check if payment method was added before by comparing the card number
                                                Application.getAllPaymentData(new ListCallback<PaymentData>() {
                                                    @Override
                                                    public void onError(Throwable t) {
                                                        // Error callback
                                                        mCallBack.onError(t);
                                                    }

                                                    @Override
                                                    public void onSuccess(List<PaymentData> resultData) {
                                                        // The first stored record whose card number equals
                                                        // the listed number is reused and announced, and no
                                                        // new record is saved. When none matches,
                                                        // paymentData stays null and a new record is built
                                                        // below.
                                                        PaymentData paymentData = null;

                                                        for (PaymentData data : resultData) {
                                                            if (!Utils.isNull(data.getCardNumber()) && data.getCardNumber().equals(number)) {
                                                                // Add payment data in Application
                                                                Application.addPaymentData(data);

                                                                // Notify with AddCreditcardEvent that payment data is added
                                                                EventBus.getDefault().post(new AddCreditcardEvent(true, data.getId()));

                                                                // Store so we can see if we even need to add it
                                                                paymentData = data;

                                                                // Break out of for loop
                                                                break;
                                                            }
                                                        }

                                                        // Add this creditcard if it doesn't exist yet
                                                        if (paymentData == null) {
                                                            // Create object
                                                            final PaymentData finalPaymentData = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<>());

                                                            // Create data map
                                                            HashMap<String, Object> map = new HashMap<>();

                                                            // Add token
                                                            map.put("token", recurringDetailReference);

                                                            // Add label
                                                            map.put("label", mLabel);

                                                            // Add brand
                                                            try {
                                                                // A missing variant only leaves brand out of the
                                                                // map; the record is still saved.
                                                                map.put("brand", detail.getString("variant"));
                                                            } catch (JSONException e1) {
                                                                e1.printStackTrace();
                                                            }

                                                            // Add all card data
                                                            map.put("card", card);

                                                            // Add data to object
                                                            finalPaymentData.setData(map);

                                                            // Set status to completed
                                                            finalPaymentData.setStatus("completed");

                                                            // Add payment method id
                                                            finalPaymentData.setPaymentMethodId(mPaymentMethod);

                                                            // Add user id
                                                            finalPaymentData.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());

                                                            // Store on server
                                                            finalPaymentData.save(new VoidCallback() {
                                                                // A failed save is reported only as a failed
                                                                // AddCreditcardEvent carrying the error message, not
                                                                // through mCallBack.
                                                                @Override
                                                                public void onError(Throwable t) {
                                                                    EventBus.getDefault().post(new AddCreditcardEvent(false, null, t.getMessage()));
                                                                }

                                                                @Override
                                                                public void onSuccess() {
                                                                    // Add payment data in Application
                                                                    Application.addPaymentData(finalPaymentData);

                                                                    // Notify with AddCreditcardEvent that payment data is added
                                                                    EventBus.getDefault().post(new AddCreditcardEvent(true, finalPaymentData.getId()));
                                                                }
                                                            });
                                                        }
                                                    }
                                                }, false);
                                                // Set as soon as the payment-data lookup starts,
                                                // before its result is known. On this path mCallBack
                                                // is called only if that lookup fails, so success is
                                                // reported solely through AddCreditcardEvent.
                                                found = true;
                                                // Stops at the first matching contract, so any later
                                                // contract for the same card is ignored.
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (!found) {
                                    // Error callback
                                    mCallBack.onError(new Throwable("no_contract_found"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                // Error callback
                                mCallBack.onError(e);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();

                    // Error callback
                    mCallBack.onError(e);
                }
            }
        });
    }

    // Body for Adyen call
    private RequestBody getBody(String json) {
        Log.d(TAG, "getBody:\n" + json);
        // Build request
        RequestBody body = null;
        try {
            // The media type declares UTF-8 JSON. If creation throws, the error is logged and null
            // is returned.
            body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        } catch (Throwable error) {
            Log.e(TAG, "Couldn't encode JSON params", error);
        }
        return body;
    }

    // Set up client for Adyen
    public OkHttpClient createClient() {
        // Reuses mClient when it is already set. During construction it is still null, so the
        // first call builds the client.
        OkHttpClient client = mClient;
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // The Stetho interceptor is added as a network interceptor, so it sees each request as
            // it goes out on the network.
            builder.addNetworkInterceptor(new StethoInterceptor());

            // Basic level only, so the Authorization header is not logged
            HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
            logInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            builder.addInterceptor(logInterceptor);
            builder.followSslRedirects(true);
            // Both timeouts are 30 seconds. A slower connect or read reaches onFailure as an
            // IOException.
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);

            client = builder.build();
        }
        return client;
    }

    /**
     * An IOException from building the request, such as one from contentLength, is only printed.
     * In that case no callback and no event fire.
     */
    @Override
    protected Object doInBackground(Object[] objects) {

        try {

            // Url must match env variable
            String url = String.format("https://checkout-%s.adyen.com/v41/payments", env);

            // Create body
            RequestBody body = getBody(String.valueOf(jsonData));

            // Make url
            HttpUrl httpUrl = HttpUrl.parse(url);

            // Create request
            Request.Builder requestBuilder = new Request.Builder();

            // Add Url
            requestBuilder.url(httpUrl);

            // Add basic auth header
            requestBuilder.addHeader("Authorization", encodedCredentials);

            // Add content type
            requestBuilder.addHeader("Content-Type", "application/json");

            // Add content length
            requestBuilder.addHeader("Content-Length", "" + body.contentLength());

            // Add POST data
            requestBuilder.post(body);

            // Build request
            Request request = requestBuilder.build();

            // Execute call
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "onFailure: " + e.toString());

                    e.printStackTrace();

                    // Error callback
                    mCallBack.onError(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();

                    // Only HTTP 200 is parsed. Any other status goes to the error branch together
                    // with the raw body text.
                    if (response.code() == 200) {


                        try {
                            JSONObject obj = new JSONObject(result);

                            // Success requires resultCode to equal Authorised, ignoring case. Any
                            // other code, such as Refused, posts a failed AddCreditcardEvent with
                            // the creditcard_refused text and leaves mCallBack uncalled. A missing
                            // resultCode or a malformed body lands in the catch below, which only
                            // prints the trace.
                            if ("Authorised".equalsIgnoreCase(obj.getString("resultCode"))) {
                                String pspReference = (String) obj.get("pspReference");

                                // Success
                                mCallBack.onSuccess();
                            } else {
                                // The card was refused
                                EventBus.getDefault().post(new AddCreditcardEvent(false, null, Application.getSharedInstance().getString("creditcard_refused")));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        new AlertDialog.Builder(Application.getSharedInstance())
                                .setTitle(Application.getSharedInstance().getString("Error"))
                                .setMessage(result)
                                .setPositiveButton(Application.getSharedInstance().getString("ok"), null);

                        // Error callback
                        mCallBack.onError(null);
                    }
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Both lifecycle hooks only call the superclass. All result handling happens in the OkHttp
     * callbacks.
     */
    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
