// Stand-in for DownloadsDB of the APK expansion-file downloader library
// (com.google.android.vending.expansion.downloader.impl): the download database, reduced to
// the per-file "verified" flags, kept across runs in the app's SharedPreferences.
package com.google.android.vending.expansion.downloader.impl;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadsDB {
    private static final String VERIFIED_PREFIX = "verified:";

    private final SharedPreferences mPrefs;

    private DownloadsDB(Context context) {
        mPrefs = context.getSharedPreferences(context.getPackageName() + ".DownloadsDB", 0);
    }

    public static DownloadsDB getDB(Context context) {
        return new DownloadsDB(context.getApplicationContext());
    }

    public boolean getFileVerified(String fileName) {
        return mPrefs.getBoolean(VERIFIED_PREFIX + fileName, false);
    }

    public void setFileVerified(String fileName, boolean verified) {
        mPrefs.edit().putBoolean(VERIFIED_PREFIX + fileName, verified).commit();
    }

    /**
     * New metadata for the app (version code and download status; -1 for unknown): every file
     * counts as not verified again. The two values themselves are not kept.
     */
    public void updateMetadata(int apkVersion, int downloadStatus) {
        mPrefs.edit().clear().commit();
    }

    /** Forgets everything the database holds. */
    public void forceReset(Context context) {
        mPrefs.edit().clear().commit();
    }
}
