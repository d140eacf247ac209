/*
 * Static UI helpers that recolor views with colors from the Jalvelor application instance and read
 * the app's version name and code from PackageManager. They also check a remotely fetched version
 * against the installed one on a background thread, and throttle repeated clicks with one shared
 * timestamp.
 */
package com.jalvelor.app.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Nwmgr;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewUtil {
    public static final int clickInterval = 200;
    public static final int progressInterval = 50;
    /**
     * Shared by all callers of validInterval, so one accepted click throttles every control that
     * uses it.
     */
    private static long lastClickTime;

    public static void setTextColor(TextView textView, int resId) {
        // Unlike the other setters, this one has no null check on the view.
        textView.setTextColor(Jalvelor.getInstance().getColor(resId));

    }

    public static void setColorFilter(ImageView imageView, int resId) {
        if (imageView != null) {
            imageView.setColorFilter(Jalvelor.getInstance().getColor(resId), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public static void setBackgroundColor(View view, int resId) {
        if (view != null) {
            final Drawable drawable = view.getBackground();
            // A GradientDrawable is recolored through setColor, so its shape and corners stay; any
            // other drawable is tinted with SRC_ATOP, and a missing background is ignored.
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(Jalvelor.getInstance().getColor(resId));
            } else if (drawable != null) {
                drawable.setColorFilter(Jalvelor.getInstance().getColor(resId), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * 获取版本号名称，获取失败时返回null
     */
    public static String getAppVersionName() {
        String versionName = null;
        PackageManager pm = Jalvelor.getInstance().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(Jalvelor.getInstance().getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            Log.e("Jalvelor", "getAppVersionName: ", e);
        }
        return versionName;
    }

    /**
     * 获取版本号
     */
    public static int getVersionCode() {
        try {
            PackageInfo packageInfo = Jalvelor.getInstance().getPackageManager()
                    .getPackageInfo(Jalvelor.getInstance().getPackageName(), 0);
            // Returns 0 when the package lookup fails.
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void checkVersion(final int what) {
        // The work runs on a new thread, so Jalvelor.checkVersion is called off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String version = Nwmgr.getVersion();
                try {
                    // Only the first element is used and an empty array does nothing; any error
                    // here (bad JSON, missing key, null version name) is printed and the callback
                    // is skipped.
                    JSONArray jArray = new JSONArray(version);
                    if (jArray.length() > 0) {
                        JSONObject jo = jArray.getJSONObject(0);
                        String f_ver = jo.getString("f_ver");
                        // Stored before the comparison, so it is kept even if a later step throws.
                        Jalvelor.getInstance().SetAppVersion(f_ver);
                        String proj_name = jo.getString("proj_name");
                        // Formatted here only for the log line; the versions are compared part by part
                        // (Util.compareVersion), so "1.10.0" ranks above "1.6.6".
                        String larVer = f_ver.replace(".", "");

                        String versionName = getAppVersionName().replace(".", "");
                        Tools.loge("Maonorun: " + larVer + "---" + versionName);
                        // Passes the caller's what, with 1 when compareVersion returns true and 0
                        // otherwise.
                        Jalvelor.getInstance().checkVersion(what, (Util.compareVersion(getAppVersionName(), f_ver) ? 1 : 0));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    public static boolean validInterval(int vaildTime) {
        // Rejects only when the elapsed time is strictly between 0 and vaildTime. With 200 ms and
        // the last click at 1000, a call at 1150 returns false without moving the timestamp, while
        // one at 1250 returns true and stores 1250; a same-millisecond call or a clock step
        // backwards is accepted.
        if (System.currentTimeMillis() - lastClickTime < vaildTime && (System.currentTimeMillis() - lastClickTime > 0)) {
            return false;
        }
        lastClickTime = System.currentTimeMillis();
        return true;
    }

}
