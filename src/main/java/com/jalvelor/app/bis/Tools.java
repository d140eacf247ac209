/*
 * Static helpers: log lines under one tag at info, debug or error level, hex dumps of byte arrays,
 * dp-to-pixel rounding, and toasts that can be requested from any thread. It also reads 32-bit
 * integers from byte arrays in either byte order.
 */
package com.jalvelor.app.bis;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Logging, toasts and byte helpers shared by every screen.
 */
public class Tools {

    private static final String TAG = "Jalvelor";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logd(String msg) {
        Log.d(TAG, msg);
    }

    public static void loge(String msg) {
        Log.e(TAG, msg);
    }

    public static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF stops sign extension, so byte -1 prints as "FF"; the trailing
            // space is trimmed after the loop, and an empty array gives "".
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds to the nearest pixel for non-negative values: 57 dp at
        // density 2.625 gives 149.625 + 0.5, which is cast to 150.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void makeText(int resId) {
        makeText(Jalvelor.getInstance().getString(resId));
    }

    public static void makeText(String text) {
        // The toast is posted to the main looper so background threads can call this; it uses the
        // application instance, not an activity, as its context.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(Jalvelor.getInstance(), text, Toast.LENGTH_SHORT).show());
    }

    /** Four bytes from {@code offset}, most significant first. */
    public static int bytesToInt(byte[] bytes, int offset) {
        // Bytes 01 02 03 04 give 0x01020304 here and 0x04030201 in the little-endian version;
        // offset + 3 must be inside the array.
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF;
    }

    /** Four bytes from {@code offset}, least significant first. */
    public static int bytesToIntLittleEndian(byte[] bytes, int offset) {
        return bytes[offset] & 0xFF | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        return Util.concat(a, b);
    }
}
