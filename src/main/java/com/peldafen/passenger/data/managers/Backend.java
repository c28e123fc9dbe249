package com.peldafen.passenger.data.managers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;
import com.galdano.android.loopback.PersistedModelRepository;
import com.galdano.android.loopback.RestAdapter;
import com.galdano.android.remoting.adapters.Adapter;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.APIError;

import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class Backend {
	
    /**
     * Shared instance built when the class loads. Every manager and the rest adapter reached
     * through getDefault() hang off this one object.
     */
    static Backend DEFAULT = new Backend("YOUR_API_KEY", "YOUR_COMPANY_ID");
    
    private OrderManager mOrderManager;
    private DriverManager mDriverManager;
    private PaymentManager mPaymentManager;
    private VehicleManager mVehicleManager;
    private CompanyManager mCompanyManager;
    private ETAManager mEtaManager;
    private CouponManager mCouponManager;
    private DispatchApiRestAdapter mRestAdapter;
    private UserManager mUserManager;
    private OkHttpClient mClient;
    private DB db;
    /**
     * Reference count for the persistence database. Each bind must be paired with one unbind so
     * that the database opens on the first bind and closes on the last unbind.
     */
    private int mBindCount = 0;
    private final String apiKey;
    private final String companyId;


    
    Backend(String apiKey, String companyId) {
        this.apiKey = apiKey;
        this.companyId = companyId;
    }
    
    public static Backend getDefault() {
        return DEFAULT;
    }

    /**
     * Opens the persistence database on the first bind and hands it to the repositories.
     * @param context
     */
    public void bind(Context context) {
        // Only the first bind opens the database, and later binds just raise the count. The count
        // rises even when opening throws.
        if (++mBindCount == 1) {
            try {
                db = DBFactory.open(context, "persistence");
				PersistedModelRepository.bindPersistency(db);
			} catch (SnappydbException e) {
				e.printStackTrace();
			}
        }
    }

    /**
     * Returns an OkHttp client with Stetho, header logging and 30 second timeouts.
     * @return OkHttpClient
     */
    
    public OkHttpClient createClient() {

        // Built once and reused, so every later call returns the same client and its interceptors
        // and timeouts.
        if (mClient == null) {

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Added as a network interceptor, so it sees each request as it goes on the wire,
            // redirects included. The logger below is an application interceptor and runs once per
            // call.
            builder.addNetworkInterceptor(new StethoInterceptor());

            // log request and response headers
            HttpLoggingInterceptor log = new HttpLoggingInterceptor();
            log.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            builder.addInterceptor(log);
            // Redirects that switch between HTTPS and HTTP are not followed. The redirect response
            // goes back to the caller as is.
            builder.followSslRedirects(false);
            // Connect and read each get 30 seconds. The write timeout is left at the OkHttp
            // default.
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            mClient = builder.build();
        }

        return mClient;
    }

    /**
     * This method return the instance of company manager
     * @return CompanyManager
     */
    public CompanyManager getCompanyManager() {
        // Managers are created lazily with no locking. The first call creates the manager and
        // later calls return it.
        if (mCompanyManager == null) {
            mCompanyManager = new CompanyManager(this);
        }
        return mCompanyManager;
    }
    /**
     * Method to call a Coupon manager
     * @return CouponManager
     */
    public CouponManager getCouponManager() {
        if (mCouponManager == null) {
            mCouponManager = new CouponManager(this);
        }
        return mCouponManager;
    }
    
    /**
     * Driver manager method
     * @return DriverManager
     */
    public DriverManager getDriverManager() {
        if (mDriverManager == null) {
            mDriverManager = new DriverManager(this);
        }
        return mDriverManager;
    }
    /**
     * Method to call ETA manager
     * @return EtaManager
     */
    public ETAManager getEtaManager() {
        if (mEtaManager == null) {
            mEtaManager = new ETAManager(this);
        }
        return mEtaManager;
    }
    /**
     * Order manager methods
     * @return OrderManager
     */
    public OrderManager getOrderManager() {
        if (mOrderManager == null) {
            mOrderManager = new OrderManager(this);
        }
        return mOrderManager;
    }
    /**
     * Payment manager calls
     * @return PaymentManager
     */
    public PaymentManager getPaymentManager() {
        if (mPaymentManager == null) {
            mPaymentManager = new PaymentManager(this);
        }
        return mPaymentManager;
    }

    /**
     * Returns the shared rest adapter, created on first use.
     * @return DispatchApiRestAdapter
     */
    public DispatchApiRestAdapter getRestAdapter() {
        if (mRestAdapter == null) {
            // A single adapter is shared by every repository created from it, so header changes
            // such as the access token apply to all of them. It uses the application context, not
            // a caller's.
            mRestAdapter = new DispatchApiRestAdapter(Application.getSharedInstance(), System.getProperty("api.url", "https://api.backend.example/v3/api"), apiKey, companyId);
            Log.d("API", "API URL https://api.backend.example/v3/api");
        }
        return mRestAdapter;
    }

    
    public UserManager getUserManager() {
        if (mUserManager == null) {
            mUserManager = new UserManager(this);
        }
        return mUserManager;
    }
    
    public VehicleManager getVehicleManager() {
        if (mVehicleManager == null) {
        	mVehicleManager = new VehicleManager(this);
        }
        return mVehicleManager;
	}

    /**
     * Closes the persistence database when the last binding is released.
     * @param context
     */

    public void unbind(Context context) {
        // Only the release that brings the count to zero closes the database. Setting db to null
        // lets a later first bind open it again.
        if (--mBindCount == 0) {
			try {
				// Repositories are unbound before close so they no longer hold the handle being
				// closed.
				PersistedModelRepository.unbindPersistency(db);
				db.close();
				db = null;
			} catch (SnappydbException e) {
				e.printStackTrace();
			}
        }
    }


    /**
     * LoopBack rest adapter that sends the company id, api key and access token headers.
     */
    public static class DispatchApiRestAdapter extends RestAdapter {

        private String mAccessToken;
        private final String apiKey;
        private final String companyId;

        /**
         * @param context Used for getting the proper version header to send to the server
         *                for API calls.
         * @param url The root of the REST API server.
         */
        public DispatchApiRestAdapter(Context context, String url, String apiKey, String companyId) {
            super(context, url);
            setLoggingEnabled(false);
            this.apiKey = apiKey;
            this.companyId = companyId;
            // Set once here, so every request from this adapter carries both headers.
            addHeader("X-Company-Id", this.companyId);
            addHeader("X-Api-Key", this.apiKey);
            registerErrorClass(APIError.class);
        }

        /**
         * The cast selects the Callback overload. Without it this call would resolve to this same
         * method and recurse.
         */
        public void callCustomUrl(String url, Adapter.JsonCallback handler) {
            callCustomUrl(url, (Adapter.Callback) handler);
        }

        /**
         * Clears the access token and its header.
         */
        @Override
        public void clearAccessToken() {
            super.clearAccessToken();
            mAccessToken = null;
            // A null value blanks the access-token header on later requests.
            addHeader("X-Access-Token", null);
        }

        /**
         * Creates a new OkHttp client with a 10MB cache.  Callers of this method
         * can modify it as appropriate.
         *
         * @param context A context for managing the cache.
         * @return A new client.
         */
        @Override
        public OkHttpClient createClient(Context context) {
            // Starts from the superclass client so its settings are kept. The cache is 10 * 1024 *
            // 1024 = 10,485,760 bytes in the app cache directory.
            OkHttpClient.Builder builder = super.createClient(context).newBuilder();
            builder.cache(new Cache(context.getCacheDir(), 10 * 1024 * 1024));
            return builder.build();
        }
        
        public String getAccessToken() {
            return mAccessToken;
        }


        /**
         * This method set the access token for the user
         * @param accessToken the access token
         */
        @Override
        public void setAccessToken(String accessToken) {
            mAccessToken = accessToken;
            super.setAccessToken(accessToken);
            // The header is only set for non-null tokens. clearAccessToken is what blanks it.
            if(accessToken!=null) {
                addHeader("X-Access-Token", accessToken);
            }
        }


        public void callCustomUrl(String url, final Adapter.Callback handler) {
            // Plain GET with no parameters to the URL exactly as given. The override only
            // delegates to the base handler.
            request(Uri.parse(url), "GET", null, ParameterEncoding.JSON, new CallbackHandler(handler) {
                @Override
                public void onResponse(Call call, Response response) {
                    super.onResponse(call, response);
                }
            });
        }
    }
}
