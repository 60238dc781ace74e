package com.jalnozo.forge;

import android.util.Log;

/**
 * Log helpers of the engine's Java side: each level goes to android.util.Log under the caller's tag.
 */
public final class Debug {

    private Debug() {}

    public static void trace(String tag, String text) { Log.v(tag, text); }

    public static void msg(String tag, String text) { Log.i(tag, text); }

    public static void warn(String tag, String text) { Log.w(tag, text); }

    public static void err(String tag, String text) { Log.e(tag, text); }

    public static void fixme(String tag, String text) { Log.w(tag, "FIXME: " + text); }
}
