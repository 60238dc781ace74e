// Stand-in for com.google.android.gms.common.api.PendingResult of Google Play services:
// the stand-in answers every call at once, so await hands back the result it holds.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public final class PendingResult<R extends Result> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await(long time, TimeUnit unit) {
        return mResult;
    }
}
