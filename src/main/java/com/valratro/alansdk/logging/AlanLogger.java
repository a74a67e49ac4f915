/*
 * Wraps android.util.Log under one tag and checks the mutable static SHOULD_LOG on every call, so
 * a change takes effect on the next message.
 */
package com.valratro.alansdk.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The SDK's log over android.util.Log. Errors are always written; the rest only while SHOULD_LOG is set, which
 * Alan.enableLogging changes and a debuggable app starts with.
 */
public class AlanLogger {
    private static final String TAG = "AlanSDK";

    public static boolean SHOULD_LOG = false;

    /**
     * Only ever turns logging on, so calling it for a non-debuggable app keeps whatever
     * enableLogging set earlier.
     */
    public static void init(Context context) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            SHOULD_LOG = true;
        }
    }

    public static void i(String message) {
        if (SHOULD_LOG) Log.i(TAG, message);
    }

    public static void d(String message) {
        if (SHOULD_LOG) Log.d(TAG, message);
    }

    public static void w(String message) {
        if (SHOULD_LOG) Log.w(TAG, message);
    }

    /**
     * Event traces go out at verbose level.
     */
    public static void event(String message) {
        if (SHOULD_LOG) Log.v(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, throwable.getMessage(), throwable);
    }
}
