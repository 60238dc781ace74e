/*
 * Stand-in for the licence client library's callback interface (com.android.vending.licensing,
 * not served here), with the three answers NvSecureInterfaceUtil handles.
 */
package com.android.vending.licensing;

/**
 * Receives the answer of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {

    /** The licence server granted access; response and signature are its signed answer. */
    void allow(String response, String signature);

    /** Access refused. */
    void dontAllow();

    /** The check could not run; the code says why. */
    void applicationError(ApplicationErrorCode errorCode);

    /** Why a check could not run (this stand-in never reports one, so it names none). */
    enum ApplicationErrorCode {
    }
}
