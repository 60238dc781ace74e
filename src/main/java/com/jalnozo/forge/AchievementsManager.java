package com.jalnozo.forge;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Holds the Google Play Game Services connection for achievements. NvidiaGPGS creates it after
 * sign-in and MainActivity hands it to the engine.
 */
public class AchievementsManager {

    private String TAG = "NVIDIA";
    private final Activity mActivity;
    private GoogleApiClient mApiClient = null;

    public AchievementsManager(String tag, Activity activity) {
        TAG = tag;
        mActivity = activity;
    }

    public void initialize(GoogleApiClient apiClient) {
        mApiClient = apiClient;
    }
}
