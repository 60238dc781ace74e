package com.jalnozo.forge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Signs the player in to Google Play Game Services through one GoogleApiClient. NvidiaGPGS
 * starts it; MainActivity and SaveGameManager reconnect it with onStart. The listener hears
 * the outcome of the first sign-in only, so later reconnects do not start the game flow again.
 */
public class GoogleServicesSignIn implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public interface Listener {
        void onSignInCompleted();
        void onSignInFailed();
    }

    // Bit of the clients argument asking for the Games API.
    public static final int CLIENT_GAMES = 1;
    // Request code of the sign-in screen started to resolve a failed connect.
    public static final int RC_RESOLVE = 9001;

    private String TAG = "googleplay";
    private final Activity mActivity;
    private final int mClients;
    private GoogleApiClient mApiClient = null;
    private Listener mListener = null;
    private boolean mResolving = false;
    private boolean mReported = false;

    public GoogleServicesSignIn(String tag, Activity activity, int clients) {
        TAG = tag;
        mActivity = activity;
        mClients = clients;
    }

    public void setTag(String tag) {
        TAG = tag;
    }

    public void setup(Listener listener) {
        mListener = listener;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);
        if ((mClients & CLIENT_GAMES) != 0) {
            builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
        }
        mApiClient = builder.build();
    }

    /** Connects unless connected or waiting for the sign-in screen. */
    public void onStart() {
        if (mApiClient != null && !mResolving && !mApiClient.isConnected()) {
            mApiClient.connect();
        }
    }

    public void onStop() {
        if (mApiClient != null && mApiClient.isConnected()) {
            mApiClient.disconnect();
        }
    }

    public GoogleApiClient getApiClient() {
        return mApiClient;
    }

    public String getPlayerId() {
        return Games.Players.getCurrentPlayerId(mApiClient);
    }

    /** The sign-in screen's answer: OK connects again, anything else fails the sign-in. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_RESOLVE || !mResolving) {
            return;
        }
        mResolving = false;
        if (resultCode == Activity.RESULT_OK) {
            onStart();
        } else {
            Log.e(TAG, "sign-in resolution ended with " + resultCode);
            report(false);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "connected as " + getPlayerId());
        report(true);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "connect failed: " + result);
        if (result.hasResolution() && !mReported) {
            mResolving = true;
            result.startResolutionForResult(mActivity, RC_RESOLVE);
        } else {
            report(false);
        }
    }

    private void report(boolean signedIn) {
        if (mReported || mListener == null) {
            return;
        }
        mReported = true;
        if (signedIn) {
            mListener.onSignInCompleted();
        } else {
            mListener.onSignInFailed();
        }
    }
}
