/*
 * Stand-in for the licence client library's checker (com.google.android.vending.licensing, whose
 * server is not reachable here). There is no licence server, so every check is refused.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Asks for the app's licence and hands the answer to a callback. This stand-in always answers
 * dontAllow.
 */
public class LicenseChecker {
    /** The reason handed to dontAllow: not licensed. */
    private static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    /** Refuses at once: nothing passes this check. */
    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }

    /** Nothing is connected, so there is nothing to release. */
    public void onDestroy() {
    }
}
