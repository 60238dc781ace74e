/*
 * Stand-in for the licence client library's callback interface
 * (com.google.android.vending.licensing, not served here), with the three answers
 * LightspeedDownloaderActivity handles.
 */
package com.google.android.vending.licensing;

/**
 * Receives the answer of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {

    /** The licence server granted access. */
    void allow(int reason);

    /** Access refused. */
    void dontAllow(int reason);

    /** The check could not run; the code says why. */
    void applicationError(int errorCode);
}
