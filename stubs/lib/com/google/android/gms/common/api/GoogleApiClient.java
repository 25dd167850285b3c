package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient (not available here). There are no Play
 * services, so it never connects: connect() logs the failure and reports it at once to every
 * OnConnectionFailedListener with a ConnectionResult of code SERVICE_MISSING and no resolution;
 * ConnectionCallbacks are never called and isConnected() stays false.
 */
public class GoogleApiClient {

    private static final String TAG = "GoogleApiClient";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<OnConnectionFailedListener> failedListeners;

    private GoogleApiClient(List<OnConnectionFailedListener> failedListeners) {
        this.failedListeners = failedListeners;
    }

    public void connect() {
        Log.w(TAG, "connect: Google Play services are not available, connection failed");
        ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING);
        for (OnConnectionFailedListener l : new ArrayList<OnConnectionFailedListener>(failedListeners)) {
            l.onConnectionFailed(result);
        }
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }

    /** Never connected, so there is no account to clear. */
    public void clearDefaultAccountAndReconnect() {
    }

    public static final class Builder {

        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
        }

        /** Kept for the caller's sake only: no connection ever succeeds or is suspended. */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api, Object options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new ArrayList<OnConnectionFailedListener>(failedListeners));
        }
    }
}
