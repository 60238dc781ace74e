package com.jalnozo.lightspeed.downloader;

import android.app.Activity;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

/**
 * Runs the licence check that must pass before expansion files are downloaded, and hands its
 * answer to the activity's callback.
 */
public class LightspeedLVLUpdater {
    private final LicenseChecker mChecker;
    private final LicenseCheckerCallback mCallback;

    /**
     * The files are those the licence would cover; the check answers for the whole app, so they
     * are not read here.
     */
    public LightspeedLVLUpdater(Activity activity, String publicKey, byte[] salt,
                                ExtraExpansionFile[] files, LicenseCheckerCallback callback) {
        String deviceId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        mChecker = new LicenseChecker(activity, new ServerManagedPolicy(activity,
                new AESObfuscator(salt, activity.getPackageName(), deviceId)), publicKey);
        mCallback = callback;
    }

    public void update() {
        mChecker.checkAccess(mCallback);
    }

    public void onDestroy() {
        mChecker.onDestroy();
    }
}
