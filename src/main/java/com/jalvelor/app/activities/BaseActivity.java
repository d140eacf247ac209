/*
 * Shared base for the app's screens. Each instance is registered with the application object on
 * create and removed on destroy. On Lollipop and later it draws behind a transparent status bar
 * over a black navigation bar. While resumed, it listens for any broadcast actions a subclass
 * added through addAction and forwards each one to msgReceiverSuccessfully. Its resources use the
 * language stored in shared preferences.
 */
package com.jalvelor.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvelor.app.business.JalvelorApplication;
import com.jalvelor.app.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    public static final String USB_CONNECT_ACTION = "usb_connect_action";
    public static final String USB_PERMISSION_GRANTED_AND_NO_AGREE = "permission_granted_and_no_agree";
    /**
     * Same value as the request code DeviceSelectionActivity uses in startActivityForResult, so
     * its onActivityResult check matches that call.
     */
    public static final int REQUESTCOD = 1;
    MsgBroadcastReceiver msgBroadcastReceiver;
    List<String> actionList;
    Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JalvelorApplication.getInstance().addActivity(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setNavigationBarColor(Color.BLACK);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // The status bar is made transparent after the translucent flags are cleared; the
            // layout flags let content extend under it.
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Actions only take effect if added before onResume, where the filter is built. The list is
     * created on first use and keeps duplicates.
     */
    public void addAction(String action) {
        if (actionList == null) {
            actionList = new ArrayList<>();
        }
        actionList.add(action);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No receiver is registered when no actions were added, and onPause then skips
        // unregistering.
        if (actionList != null && !actionList.isEmpty()) {
            msgBroadcastReceiver = new MsgBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            for (String s : actionList) {
                filter.addAction(s);
            }
            registerReceiver(msgBroadcastReceiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field is not cleared after unregistering; the next onResume replaces it with a new
        // receiver.
        if (msgBroadcastReceiver != null) {
            unregisterReceiver(msgBroadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JalvelorApplication.getInstance().removeActivity(this);
    }

    /**
     * The locale is applied on the first call only and then cached, so a language change reaches
     * only activity instances created after it.
     */
    @Override
    public Resources getResources() {
        if (resources == null) {
            Resources res = super.getResources();
            String language = SharedPreferencesUtils.getString("language");
            Configuration config = res.getConfiguration();
            // With no stored language, the device's default language is used.
            config.locale = new Locale(language != null ? language : Locale.getDefault().getLanguage());
            res.updateConfiguration(config, res.getDisplayMetrics());
            resources = res;
            return res;
        }
        return resources;
    }

    /**
     * Empty hook that subclasses override to handle the actions they registered.
     */
    protected void msgReceiverSuccessfully(Intent intent) {
    }

    /**
     * An inner class, so onReceive can call the owning activity's hook directly.
     */
    class MsgBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            msgReceiverSuccessfully(intent);
        }
    }
}
