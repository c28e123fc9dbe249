/*
 * Stand-in for GoogleApiClient of the Google Play services client library. Its host, Google Play
 * services on a device, does not exist here, so there is nothing to bind to: connect() succeeds on
 * the main thread, after the current message. An auto-managed client connects when built (the real
 * one does so as its activity starts). Own code from the app's calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;
    private boolean mConnecting;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        mHandler.post(() -> {
            if (!mConnecting) {
                return;
            }
            mConnecting = false;
            mConnected = true;
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Does nothing here; the library unhooks the client from the activity's lifecycle.
     */
    public void stopAutoManage(FragmentActivity activity) {
    }

    public static final class Builder {
        private final Context mContext;
        private boolean mAutoManage;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Only marks the client to connect when built, and the activity and listener are ignored,
         * whereas the library connects and disconnects with the activity's start and stop and
         * reports failures to the listener.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            mAutoManage = true;
            return this;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(this);
            if (mAutoManage) {
                client.connect();
            }
            return client;
        }
    }
}
