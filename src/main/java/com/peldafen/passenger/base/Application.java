/*
 * Keeps the process-wide state that screens reach through static calls: cached payment data,
 * payment methods and banks, the Places client and session token, and typed access to one shared
 * preferences file. onCreate stores the instance in sSharedInstance, and every static helper that
 * loads resources or preferences goes through it, so they only work after onCreate has run.
 * Payment methods come from the backend and are then filtered and given transaction costs from the
 * raw payment_methods JSON. getAllPaymentData uses the cached method list to drop entries whose
 * method is unknown, so loading methods first makes that filter apply. Text lookups go through
 * ManagerTranslations, with the key itself as the last fallback.
 */
package com.peldafen.passenger.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.managers.ManagerTranslations;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.data.models.Translation;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Application extends android.app.Application {

    /**
     * Set at the start of onCreate and never cleared; the static helpers below rely on it being
     * non-null.
     */
    static Application sSharedInstance;
    /**
     * Opened lazily by each preference helper, so the first preference call of any kind opens the
     * file.
     */
    private static SharedPreferences sharedPref;
    public static boolean APP_ON_BACKGROUND = false;
    public static int SIGN_2_PAY_SETUP = 6006;
    private static AutocompleteSessionToken mSessionToken = null;
    private static PlacesClient mPlacesClient = null;
    /**
     * Cached payment data; null means not loaded yet, which getAllPaymentData treats as a reason
     * to fetch.
     */
    private static ArrayList<PaymentData> mAllPaymentData = null;
    /**
     * Parsed bank list from the raw banks resource; each map holds the keys "issuer_id" and
     * "issuer_name".
     */
    private static ArrayList<HashMap<String, String>> mBanks = null;
    /**
     * Full, unfiltered method list from the backend. It is set only by a non-empty fetch and reset
     * to null in onCreate.
     */
    private static List<PaymentMethod> mAllPaymentMethods = null;

    public static FirebaseAnalytics sFirebaseAnalytics;

    /**
     * Removes the first entry, scanning from the end, whose id equals the given entry's id. Only
     * that one match is removed; the break stops the scan after it.
     */
    public void deletePaymentData(PaymentData paymentData) {
        for (int i = mAllPaymentData.size() - 1; i >= 0; i--) {
            PaymentData item = mAllPaymentData.get(i);
            if (item.getId().equals(paymentData.getId())) {
                mAllPaymentData.remove(i);
                break;
            }
        }
    }

    /**
     * Adds an entry to the cache, creating the list if needed. An entry already present by equals
     * is removed and re-added, so it moves to the end instead of appearing twice.
     */
    public static void addPaymentData(PaymentData paymentData) {
        if (mAllPaymentData != null && !mAllPaymentData.contains(paymentData))
            mAllPaymentData.add(paymentData);
        else if (mAllPaymentData != null && mAllPaymentData.contains(paymentData)) {
            mAllPaymentData.remove(paymentData);
            mAllPaymentData.add(paymentData);
        } else {
            mAllPaymentData = new ArrayList<>();
            mAllPaymentData.add(paymentData);
        }

        // The first entry added while no default is stored becomes the default method id; later
        // additions leave an existing default alone.
        if(Application.getPrefString(R.string.shared_pref_default_paymentmethod, "").isEmpty())
            Application.setPrefString(R.string.shared_pref_default_paymentmethod, paymentData.getId());
    }

    /**
     * Linear search of the cache by id; returns null when the cache is not loaded or no id
     * matches.
     */
    public static PaymentData getPaymentData(String dataId) {
        if (mAllPaymentData != null) {
            for (PaymentData item : mAllPaymentData) {
                if (item.getId().equals(dataId))
                    return item;
            }
        }

        return null;
    }

    /**
     * Delivers payment data through the callback. With no cache, or when refresh is true, it
     * fetches from the backend and replaces the cache. Otherwise it returns the cached list at
     * once, without a network call.
     */
    public static void getAllPaymentData(ListCallback<PaymentData> callback, boolean refresh) {
        InputStream inputStream = null;

        try {
            inputStream = getSharedInstance().getResources().openRawResource(R.raw.payment_methods);

            char[] buffer = new char[4096];
            StringBuilder out = new StringBuilder();
            Reader in = new InputStreamReader(inputStream, "UTF-8");
            for (int len; (len = in.read(buffer, 0, buffer.length)) >= 0; ) {
                out.append(buffer, 0, len);
            }
            out.toString();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }

        if(mAllPaymentData == null){
            Backend.getDefault().getPaymentManager().getAllPaymentData(new ListCallback<PaymentData>() {
                @Override
                public void onSuccess(List<PaymentData> list) {
                    // Drops entries whose payment method id is not among the cached payment
                    // methods. Before those are loaded, every entry is kept. The loop runs
                    // backwards so removals don't shift indexes it has yet to visit.
                    for(int i=list.size()-1; i>=0; i--){
                        if(mAllPaymentMethods != null && !checkPaymentData(list.get(i).getPaymentMethodId()))
                            list.remove(i);
                    }
                    // The backend list is filtered in place and then cached as the same object, so
                    // callers and the cache share one list.
                    mAllPaymentData = (ArrayList<PaymentData>) list;
                    callback.onSuccess(mAllPaymentData);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }else if(refresh){
            Backend.getDefault().getPaymentManager().getAllPaymentData(new ListCallback<PaymentData>() {
                @Override
                public void onSuccess(List<PaymentData> list) {
                    for(int i=list.size()-1; i>=0; i--){
                        if(mAllPaymentMethods != null && !checkPaymentData(list.get(i).getPaymentMethodId()))
                            list.remove(i);
                    }
                    mAllPaymentData = (ArrayList<PaymentData>) list;
                    callback.onSuccess(mAllPaymentData);
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }else
        {
            // Hands out the cached list itself, not a copy, so changes made by the caller show in
            // the cache.
            callback.onSuccess(mAllPaymentData);
        }
    }

    /**
     * Returns true only when the methods are cached and one has this id; before methods are loaded
     * it always returns false.
     */
    public static boolean checkPaymentData(String id){
        if(mAllPaymentMethods != null) {
            for (PaymentMethod item :
                    mAllPaymentMethods) {
                if(item.getId().equals(id))
                    return true;
            }
        }

        return false;
    }

    public PaymentMethod getCouponPaymentMethod(){
        return null;
    }

    /**
     * Maps a method id to its tag through the cached methods; null if they are not loaded or the
     * id is unknown.
     */
    public String getPaymentMethodTag(String id) {
        if(mAllPaymentMethods != null) {
            for (PaymentMethod item :
                    mAllPaymentMethods) {
                if(item.getId().equals(id))
                    return item.getTag();
            }
        }

        return null;
    }

    /**
     * Returns the cached banks unless refresh is set; otherwise reads and parses the raw banks
     * JSON array.
     */
    public static ArrayList<HashMap<String, String>> getBanks(boolean refresh) {
        if (mBanks != null && !refresh)
            return mBanks;

        InputStream inputStream = null;

        // A refresh starts a new list, so the parsed entries replace the earlier ones.
        if(mBanks == null || refresh)
            mBanks = new ArrayList<>();

        try {
            inputStream = getSharedInstance().getResources().openRawResource(R.raw.banks);

            char[] buffer = new char[4096];
            StringBuilder out = new StringBuilder();
            Reader in = new InputStreamReader(inputStream, "UTF-8");
            for (int len; (len = in.read(buffer, 0, buffer.length)) >= 0; ) {
                out.append(buffer, 0, len);
            }
            String json = out.toString();
            Log.d("JSON", json);

            // The resource must be a JSON array of objects, each with string fields issuer_id and
            // issuer_name; a missing field makes getString throw.
            JSONArray jsonArray = (JSONArray) new JSONTokener(json).nextValue();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject bankJson = jsonArray.getJSONObject(i);
                HashMap<String, String> bank = new HashMap<>();
                bank.put("issuer_id", bankJson.getString("issuer_id"));
                bank.put("issuer_name", bankJson.getString("issuer_name"));
                mBanks.add(bank);
            }

            return mBanks;
        } catch (Exception e) {
            // On any parse or read failure the method returns null, but mBanks keeps whatever
            // entries were added before the failure, and a later call without refresh returns
            // them.
            e.printStackTrace();
        } finally {
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns payment methods filtered by the raw payment_methods settings. For each key in that
     * JSON object, the methods whose tag equals the key are matched. Their transaction costs and
     * percentage are then set from the settings. When simplified is false, keys without
     * allow_estimated equal to 1 are skipped. When onlySimplePayment is true, only methods whose
     * library is "simple-payment" are kept. Methods whose tag matches no key are never returned.
     */
    public static void getPaymentMethods(final ListCallback<PaymentMethod> callback, boolean simplified, boolean onlySimplePayment) {

        // Once cached, filtering runs on the cached list, which keeps every method for later calls.
        if(mAllPaymentMethods != null) {

            ArrayList<PaymentMethod> allowedPaymentMethods = new ArrayList<>();
            InputStream inputStream = null;
            try {
                inputStream = getSharedInstance().getResources().openRawResource(R.raw.payment_methods);

                char[] buffer = new char[4096];
                StringBuilder out = new StringBuilder();
                Reader in = new InputStreamReader(inputStream, "UTF-8");
                for (int len; (len = in.read(buffer, 0, buffer.length)) >= 0; ) {
                    out.append(buffer, 0, len);
                }
                String json = out.toString();
                Log.d("JSON", json);

                // The resource must be a JSON object keyed by method tag, each value an object of
                // settings; missing numeric settings read as 0 through optInt and optLong.
                JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
                for (int i = 0; i < jsonObject.names().length(); i++) {
                    String key = jsonObject.names().getString(i);
                    JSONObject settings = jsonObject.getJSONObject(key);
                    // Example: with simplified false, a key whose allow_estimated is 0 or absent
                    // adds nothing, even if a method has that tag.
                    boolean allowEstimated = settings.optInt("allow_estimated") == 1;

                    if (!simplified && allowEstimated) {
                        for (PaymentMethod item : mAllPaymentMethods) {
                            if (key.equals(item.getTag())) {
                                // This writes onto the cached PaymentMethod objects themselves, so
                                // the costs stay on them for later calls and for other holders of
                                // the list.
                                item.setTransactionCosts(settings.optLong("transaction_costs"));
                                item.setTransactionPercentage(settings.optLong("transaction_percentage"));
                                // The three branches keep a method when onlySimplePayment is
                                // false, or when its library is "simple-payment". Example:
                                // onlySimplePayment true and library "card" skips it; library
                                // "simple-payment" adds it.
                                if(!item.getLibrary().equals("simple-payment") && onlySimplePayment) {
                                    continue;
                                }else if(!onlySimplePayment){
                                    allowedPaymentMethods.add(item);
                                }else if(item.getLibrary().equals("simple-payment"))
                                {
                                    allowedPaymentMethods.add(item);
                                }
                            }
                        }

                    }

                    else if (simplified) {
                        for (PaymentMethod item : mAllPaymentMethods) {
                            if (key.equals(item.getTag())) {
                                item.setTransactionCosts(settings.optLong("transaction_costs"));
                                item.setTransactionPercentage(settings.optLong("transaction_percentage"));
                                if(!item.getLibrary().equals("simple-payment") && onlySimplePayment) {
                                    continue;
                                }else if(!onlySimplePayment){
                                    allowedPaymentMethods.add(item);
                                }else if(item.getLibrary().equals("simple-payment"))
                                {
                                    allowedPaymentMethods.add(item);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A read or JSON failure reports the error instead of a partial list; the finally
                // block still closes the stream.
                callback.onError(e);
                return;
            } finally {
                if (inputStream != null) try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            callback.onSuccess(allowedPaymentMethods);
            return;
        }

        // Nothing is cached, so fetch from the backend. An empty result leaves the cache unset and
        // is handed on as it is.
        Backend.getDefault().getPaymentManager().getAllPaymentMethods(new ListCallback<PaymentMethod>() {
            @Override
            public void onSuccess(List<PaymentMethod> list) {
                if(list.size() >0){
                    // The full list is cached; the callback gets the filtered one.
                    mAllPaymentMethods = list;
                    // A null callback is accepted on this path; the list is still cached.
                    if(callback != null) {
                        ArrayList<PaymentMethod> allowedPaymentMethods = new ArrayList<>();
                        InputStream inputStream = null;
                        try {
                            inputStream = getSharedInstance().getResources().openRawResource(R.raw.payment_methods);

                            char[] buffer = new char[4096];
                            StringBuilder out = new StringBuilder();
                            Reader in = new InputStreamReader(inputStream, "UTF-8");
                            for (int len; (len = in.read(buffer, 0, buffer.length)) >= 0; ) {
                                out.append(buffer, 0, len);
                            }
                            String json = out.toString();
                            Log.d("JSON", json);

                            JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
                            for (int i = 0; i < jsonObject.names().length(); i++) {
                                String key = jsonObject.names().getString(i);
                                JSONObject settings = jsonObject.getJSONObject(key);
                                boolean allowEstimated = settings.optInt("allow_estimated") == 1;

                                if (!simplified && allowEstimated) {
                                    // Filtering uses the fetched list, which is now also the
                                    // cache, so the cost updates land on the cached objects.
                                    for (PaymentMethod item : list) {
                                        if (key.equals(item.getTag())) {
                                            item.setTransactionCosts(settings.optLong("transaction_costs"));
                                            item.setTransactionPercentage(settings.optLong("transaction_percentage"));
                                            // Keeps the method unless only simple-payment methods
                                            // are wanted and this one uses another library.
                                            if (!onlySimplePayment || item.getLibrary().equals("simple-payment"))
                                                allowedPaymentMethods.add(item);
                                        }
                                    }

                                }

                                else if (simplified) {
                                    for (PaymentMethod item : list) {
                                        if (key.equals(item.getTag())) {
                                            item.setTransactionCosts(settings.optLong("transaction_costs"));
                                            item.setTransactionPercentage(settings.optLong("transaction_percentage"));
                                            if (!onlySimplePayment || item.getLibrary().equals("simple-payment"))
                                                allowedPaymentMethods.add(item);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            callback.onError(e);
                            return;
                        } finally {
                            if (inputStream != null) try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        callback.onSuccess(allowedPaymentMethods);
                    }
                } else if (callback != null) {
                    // An empty backend list is passed on unfiltered, and the cache stays null, so
                    // the next call fetches again.
                    callback.onSuccess(list);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Backend errors leave the cache as it was.
                if(callback != null) callback.onError(t);
            }
        });
        return;
    }

    /**
     * Creates one Places client on first use, after initializing the SDK with the API key
     * resource, and reuses it afterwards.
     */
    public PlacesClient getPlacesClient() {
        if (mPlacesClient == null) {
            // Initialize the SDK
            Places.initialize(this, getString(R.string.google_maps_api_key));
            // Create a new Places client instance
            mPlacesClient = Places.createClient(getSharedInstance().getApplicationContext());
        }
        return mPlacesClient;
    }

    /**
     * One autocomplete session token is created on first use and the same one is returned for the
     * rest of the process.
     */
    public static AutocompleteSessionToken getSessionToken() {
        if (mSessionToken == null) {
            mSessionToken = AutocompleteSessionToken.newInstance();
        }
        return mSessionToken;
    }

    /**
     * Clears every key in the shared file. apply writes it asynchronously, unlike the setters
     * below, which use commit and block until the write finishes.
     */
    public static void clearPrefs() {
        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(
                    getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        sharedPref.edit().clear().apply();
    }

    /**
     * Stores a string under the key named by the given string resource; the key is the resource's
     * text, not its id.
     */
    public static void setPrefString(int resid, String value) {
        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(
                    getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        sharedPref.edit().putString(getSharedInstance().getString(resid), value).commit();
    }

    /**
     * Reads the string stored under the resource-named key, or def if none is stored.
     */
    public static String getPrefString(int resid, String def) {
        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(
                    getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        return sharedPref.getString(getSharedInstance().getString(resid), def);
    }

    /**
     * Stores a boolean under the resource-named key, written synchronously with commit.
     */
    public static void setPrefBoolean(int resid, boolean value) {
        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(
                    getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        sharedPref.edit().putBoolean(getSharedInstance().getString(resid), value).commit();
    }

    /**
     * Reads the boolean under the resource-named key, or def when it is absent.
     */
    public static boolean getPrefBool(int resid, boolean def) {
        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(
                    getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        return sharedPref.getBoolean(getSharedInstance().getString(resid), def);
    }

    /**
     * Removes one resource-named key and writes the change synchronously.
     */
    public static void removePref(int resid) {
        if (sharedPref == null) {
            sharedPref = getSharedInstance().getSharedPreferences(
                    getSharedInstance().getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
        }
        sharedPref.edit().remove(getSharedInstance().getString(resid)).commit();
    }

    public static Application getSharedInstance() {
        return sSharedInstance;
    }

    /**
     * Maps some card names to other resource names before the mipmap lookup; for example
     * "ady_card_mc" and "ady_card_bijcard" both become "ady_card_mastercard". Unlisted names, and
     * null, pass through unchanged.
     */
    private String checkName(String name){
        if (name == null)
            return null;
        switch (name){
            case "ady_card_mc":
                return "ady_card_mastercard";
            case "ady_card_bijcard":
                return "ady_card_mastercard";
            case "ady_card_jcb":
                return "ady_card_jcb";
            case "ady_card_amex":
                return "ady_card_amex";
            case "ady_card_diners":
                return "ady_card_diners";
            case "ady_card_discover":
                return "ady_card_discover";
            default:
                return name;
        }
    }

    /**
     * Looks up a resource id by name and type after lowercasing the name; mipmap names are first
     * passed through checkName. If the lookup throws, drawable, string and mipmap types fall back
     * to fixed resources, and any other type rethrows.
     */
    public int getResId(String name, String type) {
        try {
            if (name != null)
                name = name.toLowerCase();
            if ("mipmap".equals(type))
                name = checkName(name);
            return getResources().getIdentifier(name, type, getPackageName());
        } catch (Exception e) {
            e.printStackTrace();

            if ("drawable".equalsIgnoreCase(type)) {
                Log.d("APPLICATION", "getResId: default car");
                return R.drawable.car;
            }else if ("string".equalsIgnoreCase(type)) {
                Log.d("APPLICATION", "getResId: default error title");
                return R.string.error_title;
            }else if("mipmap".equalsIgnoreCase(type)) {
                Log.d("APPLICATION", "getResId: default creditcard");
                // The mipmap fallback returns a drawable resource id, not a mipmap one.
                return R.drawable.creditcard;
            }else
                throw e;
        }
    }

    /**
     * Translates a key by its lowercased form: first the device language's translation, then the
     * "default" translation. If neither has it, the key is returned uppercased, so "Hello" becomes
     * "HELLO". A null key returns null.
     */
    public String getString(String strkey) {
        String locale = Locale.getDefault().getLanguage();
        Translation translationLocale = ManagerTranslations.getInstance().getTranslation(locale);
        Translation translationDefault = ManagerTranslations.getInstance().getTranslation("default");
        String value = strkey;
        if (strkey != null) {
            if (translationLocale != null && translationLocale.contains(strkey.toLowerCase())) {
                value = translationLocale.get(strkey.toLowerCase());
            } else if (translationDefault != null && translationDefault.contains(strkey.toLowerCase())) {
                value = translationDefault.get(strkey.toLowerCase());
            } else {
                value = strkey.toUpperCase();
            }
        }
        return value;
    }

    /**
     * Runs before any activity, so the shared instance and the reset method cache are in place
     * before other code uses the static helpers.
     */
    @Override
    public void onCreate() {

        // Set before super.onCreate and the SDK setup so static helpers work from this point on.
        sSharedInstance = this;
        Application.mAllPaymentMethods = null;
        sFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        super.onCreate();
        Stetho.initializeWithDefaults(this);
        Fabric.with(this, new Crashlytics());
    }
}
