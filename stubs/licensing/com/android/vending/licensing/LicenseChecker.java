/*
 * Stand-in for the licence client library's checker (com.android.vending.licensing, whose server
 * is not reachable here). There is no licence server, so every check is refused.
 */
package com.android.vending.licensing;

import android.content.Context;

/**
 * Asks for the app's licence and hands the answer to a callback. This stand-in always answers
 * dontAllow.
 */
public class LicenseChecker {

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey,
                          long nonce) {
    }

    /** Refuses at once: nothing passes this check. */
    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow();
    }
}
