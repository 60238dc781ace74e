// Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services:
// connect() signs in one local player at once on the calling thread and calls onConnected,
// unless a test called failNextConnect first; then that connect fails through
// onConnectionFailed.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private ConnectionCallbacks mCallbacks = null;
        private OnConnectionFailedListener mFailedListener = null;

        public Builder(Context context) {
        }

        /** The stand-in serves every API; the ones asked for are not checked. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mCallbacks, mFailedListener);
        }
    }

    private static ConnectionResult sNextFailure = null;

    /** Test hook: the next connect() of any client fails, with a resolution when resolvable. */
    public static synchronized void failNextConnect(boolean resolvable) {
        sNextFailure = new ConnectionResult(resolvable ? ConnectionResult.SIGN_IN_REQUIRED
                : ConnectionResult.SIGN_IN_FAILED, resolvable);
    }

    private static synchronized ConnectionResult takeFailure() {
        ConnectionResult failure = sNextFailure;
        sNextFailure = null;
        return failure;
    }

    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private volatile boolean mConnected = false;

    private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public void connect() {
        if (mConnected) {
            return;
        }
        ConnectionResult failure = takeFailure();
        if (failure != null) {
            if (mFailedListener != null) {
                mFailedListener.onConnectionFailed(failure);
            }
            return;
        }
        mConnected = true;
        if (mCallbacks != null) {
            mCallbacks.onConnected(null);
        }
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
