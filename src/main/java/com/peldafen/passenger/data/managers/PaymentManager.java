/*
 * Wraps three REST repositories for payments, stored payment data and payment methods, all created
 * once from the backend's REST adapter when the manager is built. Each repository adds its own
 * routes in createContract, and its methods reach those routes by passing the route name and a
 * parameter map to invokeStaticMethod, which fills the path placeholders. Replies come back on the
 * caller's callback, and JSON bodies are turned into models first. Payment-method setup replies
 * become PaymentData through the payment data repository of the default Backend, so that Backend
 * must already hold a PaymentManager.
 */
package com.peldafen.passenger.data.managers;

import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.JsonUtil;
import com.galdano.android.remoting.adapters.Adapter;
import com.galdano.android.remoting.adapters.RestContract;
import com.galdano.android.remoting.adapters.RestContractItem;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Payment;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.repositories.ModelRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for payment calls; callers either use the two list helpers and newPayment here or
 * take a repository from the getters and call its own endpoints.
 */
@SuppressWarnings("unused")
public class PaymentManager {
    private static final String TAG = "OrderManager";

    //region *** member objects
    private final PaymentRepository mPaymentRepository;
    /**
     * Reached by getAllPaymentMethods and used for card setup, session and result calls, all keyed
     * by a payment method tag.
     */
    private final PaymentMethodRepository mPaymentMethodRepository;
    /**
     * Also used by the method repository's setup replies, through the default Backend, to turn a
     * JSON reply into PaymentData.
     */
    private final PaymentDataRepository mPaymentDataRepository;
    //endregion

    //region *** constructor
    PaymentManager(Backend backend) {
        // Each repository comes from the same REST adapter, so all three send requests with the
        // adapter's current access token.
        mPaymentRepository = backend.getRestAdapter().createRepository(PaymentRepository.class);
        mPaymentMethodRepository = backend.getRestAdapter().createRepository(PaymentMethodRepository.class);
        mPaymentDataRepository = backend.getRestAdapter().createRepository(PaymentDataRepository.class);
    }
    //endregion

    //region *** getters and setters
    public void getAllPaymentData(final ListCallback<PaymentData> callback) {
        // Hands the caller's callback straight to findAll, so the list and any error reach the
        // caller unchanged.
        mPaymentDataRepository.findAll(callback);
    }

    /**
     * Wraps the callback only to pass the list or the Throwable through, with no filtering or
     * mapping in between.
     */
    public void getAllPaymentMethods(final ListCallback<PaymentMethod> callback) {
        mPaymentMethodRepository.findAll(new ListCallback<PaymentMethod>() {
            @Override
            public void onSuccess(List<PaymentMethod> objects) {
                callback.onSuccess(objects);
            }

            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }
        });
    }

    public PaymentDataRepository getPaymentDataRepository() {
        return mPaymentDataRepository;
    }

    public PaymentMethodRepository getPaymentMethodRepository() {
        return mPaymentMethodRepository;
    }

    public PaymentRepository getPaymentRepository() {
        return mPaymentRepository;
    }
    //endregion

    //region *** class methods
    public Payment newPayment(String paymentMethodId, String paymentDataId, String orderId,  String amount) {

        // An empty map is passed, so every field is set afterwards through setters rather than at
        // creation.
        HashMap<String, Object> paymentCreationParams = new HashMap<>();

        // No save call is made in this method; the caller gets the model back with its fields set
        // and must persist it or pass it on.
        Payment newPayment = mPaymentRepository.createObject(paymentCreationParams);

        newPayment.setPaymentMethodId(paymentMethodId);
        // A null paymentDataId is not set, so the field keeps whatever value createObject gave it.
        if (paymentDataId != null) {
            newPayment.setPaymentDataId(paymentDataId);
        }
        newPayment.setOrderId(orderId);
        newPayment.setAmount(amount);
        // The user id comes from the default Backend's user manager, not from this manager's
        // Backend, and a missing id arrives as the text "null".
        newPayment.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());

        return newPayment;
    }
    //endregion

    //region *** models and repositories
    public static class PaymentDataRepository extends ModelRepository<PaymentData> {

        //region *** constructor
        public PaymentDataRepository() {
            // Uses "paymentData" as both the model name and the REST name, so its routes sit under
            // /paymentData.
            super("paymentData", "paymentData", PaymentData.class);
        }
        //endregion

        //region *** class methods
        @Override
        public RestContract createContract() {
            // Starts from the base contract so the standard CRUD routes stay in place, then adds
            // the remove route.
            final RestContract contract = super.createContract();
            final String className = this.getClassName();

            // Maps HTTP DELETE on /paymentData/:id to the name "remove", which delete then calls.
            contract.addItem(new RestContractItem("/paymentData/:id", "DELETE"), className + ".remove");
            return contract;
        }

        /**
         * The id goes into the :id placeholder of the remove route; any value is sent as is, null
         * included.
         */
        public void delete(String id, final VoidCallback callback) {
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked
            params.put("id", id);

            this.invokeStaticMethod("remove", params, new Adapter.JsonObjectCallback() {
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                // The JSON body of the delete reply is ignored; only success or failure reaches
                // the caller.
                public void onSuccess(JSONObject response) {
                    callback.onSuccess();
                }
            });
        }
        //endregion
    }

    /**
     * Every added route takes a :tag path segment that picks which payment method the server
     * should act on.
     */
    public static class PaymentMethodRepository extends PersistedModelRepository<PaymentMethod> {

        //region *** constructor
        public PaymentMethodRepository() {
            // Passes null for the REST name, so the route prefix comes from getNameForRestUrl in
            // the base class.
            super("paymentMethod", null, PaymentMethod.class);
        }
        //endregion

        //region *** class methods
        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();
            String className = this.getClassName();
            // The setup path is registered twice: POST as "setup" for storing a method, GET as
            // "getsetup" for reading a client token.
            contract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/:tag/setup", "POST"), className + ".setup");
            contract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/:tag/setup", "GET"), className + ".getsetup");
            contract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/:tag/paymentSession", "POST"), className + ".getPaymentSession");
            contract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/:tag/paymentResult", "POST"), className + ".getPaymentResult");

            return contract;
        }

        /**
         * Fetches setup data for the tag and returns only the "clientToken" string as the result
         * object.
         */
        public void getBraintreeToken(final String tag, final ObjectCallback callback) {
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked
            params.put("tag", tag);

            this.invokeStaticMethod("getsetup", params, new Adapter.JsonObjectCallback() {
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                public void onSuccess(JSONObject response) {
                    try {
                        // A null reply yields a null result; a reply without "clientToken" makes
                        // getString throw, and that exception goes to onError.
                        String result = response != null ? response.getString("clientToken") : null;
                        callback.onSuccess(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError(e);
                    }
                }
            });
        }

        /**
         * Always sends a fixed tag value, so the caller picks no payment method; the payload is
         * passed through unchanged and the raw JSON reply is returned.
         */
        public void getPaymentResult(String payload, final ObjectCallback callback) {
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked
            params.put("tag", "adyen_cc");
            //noinspection unchecked
            params.put("payload", payload);

            this.invokeStaticMethod("getPaymentResult", params, new Adapter.JsonObjectCallback() {
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                public void onSuccess(JSONObject result) {
                    callback.onSuccess(result);
                }
            });
        }

        public void getPaymentSession(final String token, String shopperReference, final ObjectCallback callback) {

            // Builds a zero-amount card setup request: amount value 0 in EUR, reference
            // "CardSetup", country NL and locale nl_NL, plus the caller's token and shopper
            // reference under the same fixed tag used for results.
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked
            params.put("returnUrl", Application.getSharedInstance().getString(R.string.adyen_callback_scheme) + "://");
            //noinspection unchecked
            params.put("channel", "Android");
            //noinspection unchecked
            params.put("merchantAccount", Application.getSharedInstance().getString(R.string.adyen_account_name));
            //noinspection unchecked
            HashMap<String, Object> amount = new HashMap<>();
            //noinspection unchecked
            amount.put("currency", "EUR");
            //noinspection unchecked
            amount.put("value", 0);
            //noinspection unchecked
            params.put("amount", amount);
            //noinspection unchecked
            params.put("reference", "CardSetup");
            //noinspection unchecked
            params.put("countryCode", "NL");
            //noinspection unchecked
            params.put("shopperLocale", "nl_NL");
            //noinspection unchecked
            params.put("shopperReference", shopperReference);
            //noinspection unchecked
            params.put("token", token);
            //noinspection unchecked
            params.put("tag", "adyen_cc");

            // One Boolean is reused for both flags, so recurring and one-click are always
            // requested together.
            Boolean enableValue = true;
            //noinspection unchecked
            params.put("enableRecurring", enableValue);
            //noinspection unchecked
            params.put("enableOneClick", enableValue);

            // The JSON reply is handed back untouched for the caller to read.
            this.invokeStaticMethod("getPaymentSession", params, new Adapter.JsonObjectCallback() {
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                public void onSuccess(JSONObject result) {
                    callback.onSuccess(result);
                }
            });
        }

        /**
         * Stores a card for the tag by POSTing the nonce and card map to the setup route; brand is
         * optional and left out when null.
         */
        public void postNonce(String tag, String brand, HashMap<String, Object> card, String nonce, final ObjectCallback callback) {
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked
            params.put("tag", tag);
            // Leaving the key out, not sending null, keeps "brand" absent from the request body.
            if (brand != null) {
                //noinspection unchecked
                params.put("brand", brand);
            }
            //noinspection unchecked
            params.put("card", card);
            //noinspection unchecked
            params.put("paymentMethodNonce", nonce);

            // This uses the same "setup" route as setupOnAccount; only the body fields differ.
            this.invokeStaticMethod("setup", params, new Adapter.JsonObjectCallback() {
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                public void onSuccess(JSONObject response) {
                    PaymentData paymentData = null;

                    // A null reply gives a null PaymentData; otherwise the JSON map is turned into
                    // PaymentData by the payment data repository, since the reply describes stored
                    // data, not a method.
                    if (response != null) {
                        //noinspection unchecked
                        paymentData = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(JsonUtil.fromJson(response));
                    }

                    callback.onSuccess(paymentData);
                }
            });
        }

        /**
         * Sets up an on-account method by sending a debtor code instead of card details, over the
         * same POST setup route as postNonce.
         */
        public void setupOnAccount(String tag, String debtorCode, final ObjectCallback callback) {
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked
            params.put("tag", tag);
            //noinspection unchecked
            params.put("debtorCode", debtorCode);

            // The reply is handled the same way as in postNonce: null stays null, and anything
            // else becomes PaymentData.
            this.invokeStaticMethod("setup", params, new Adapter.JsonObjectCallback() {
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                public void onSuccess(JSONObject response) {
                    PaymentData paymentData = null;

                    if (response != null) {
                        //noinspection unchecked
                        paymentData = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(JsonUtil.fromJson(response));
                    }

                    callback.onSuccess(paymentData);
                }
            });
        }
        //endregion
    }

    /**
     * Adds three server actions on one payment, authorize, capture and process, each a POST to
     * /<name>/:id/<action> that returns the updated Payment.
     */
    public static class PaymentRepository extends PersistedModelRepository<Payment> {

        //region *** constructor
        public PaymentRepository() {
            // Null REST name, so the route prefix comes from getNameForRestUrl, as in the payment
            // method repository.
            super("payment", null, Payment.class);
        }
        //endregion

        //region *** class methods
        public void authorize(String id, final ObjectCallback callback) {
            // The id fills the :id placeholder of the authorize route; this method's callback is
            // untyped, unlike capture and process.
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked
            params.put("id", id);

            this.invokeStaticMethod("authorize", params, new Adapter.JsonObjectCallback() {
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                public void onSuccess(JSONObject response) {
                    Payment payment = null;

                    // A null reply gives the caller null; otherwise the reply map is built into a
                    // Payment by this same repository.
                    if (response != null) {
                        Map<String, Object> params = JsonUtil.fromJson(response);
                        payment = PaymentRepository.this.createObject(params);
                    }

                    callback.onSuccess(payment);
                }
            });
        }

        /**
         * Same request and reply handling as authorize, but on the capture route and with a
         * callback typed to Payment.
         */
        public void capture(String id, final ObjectCallback<Payment> callback) {
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked
            params.put("id", id);

            this.invokeStaticMethod("capture", params, new Adapter.JsonObjectCallback() {
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                public void onSuccess(JSONObject response) {
                    Payment payment = null;

                    if (response != null) {
                        Map<String, Object> params = JsonUtil.fromJson(response);
                        payment = PaymentRepository.this.createObject(params);
                    }

                    callback.onSuccess(payment);
                }
            });
        }

        /**
         * Starts from the base contract, so the standard routes stay alongside the three action
         * routes.
         */
        @Override
        public RestContract createContract() {
            RestContract contract = super.createContract();
            String className = this.getClassName();
            // Route names must match the names passed to invokeStaticMethod in authorize, capture
            // and process.
            contract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/:id/authorize", "POST"), className + ".authorize");
            contract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/:id/capture", "POST"), className + ".capture");
            contract.addItem(new RestContractItem("/" + this.getNameForRestUrl() + "/:id/process", "POST"), className + ".process");

            return contract;
        }

        /**
         * Same request and reply handling as capture, aimed at the process route.
         */
        public void process(String id, final ObjectCallback<Payment> callback) {
            HashMap<String, Object> params = new HashMap<>();
            //noinspection unchecked
            params.put("id", id);

            this.invokeStaticMethod("process", params, new Adapter.JsonObjectCallback() {
                public void onError(Throwable t) {
                    callback.onError(t);
                }

                public void onSuccess(JSONObject response) {
                    Payment payment = null;

                    if (response != null) {
                        Map<String, Object> params = JsonUtil.fromJson(response);
                        payment = PaymentRepository.this.createObject(params);
                    }

                    callback.onSuccess(payment);
                }
            });
        }
        //endregion
    }
    //endregion
}
