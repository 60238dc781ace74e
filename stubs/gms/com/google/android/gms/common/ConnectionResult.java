// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services:
// why a connect failed and, when it can be resolved, the sign-in screen to start.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_FAILED = 17;
    /** Action of the intent the stand-in's resolution starts (no activity answers it here). */
    public static final String ACTION_RESOLVE = "com.google.android.gms.common.RESOLVE";

    private final int mErrorCode;
    private final boolean mHasResolution;

    public ConnectionResult(int errorCode, boolean hasResolution) {
        mErrorCode = errorCode;
        mHasResolution = hasResolution;
    }

    public boolean hasResolution() {
        return mHasResolution;
    }

    /** The result of the started screen comes back to activity.onActivityResult with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(ACTION_RESOLVE), requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + mErrorCode + ", resolution=" + mHasResolution + "}";
    }
}
