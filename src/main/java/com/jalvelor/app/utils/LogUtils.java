/*
 * Writes debug messages to the Android log under one fixed tag, and skips them all while the
 * public ENABLED switch is false.
 */
package com.jalvelor.app.utils;

import android.util.Log;

public final class LogUtils {

    private static final String TAG = "DHD";
    public static boolean ENABLED = true;

    private LogUtils() {
    }

    public static void d(String msg) {
        if (!ENABLED || msg == null) return;
        Log.d(TAG, msg);
    }

    public static void d(String msg, Throwable t) {
        if (!ENABLED) return;
        Log.d(TAG, msg, t);
    }

}
