/*
 * Writes every broadcast it receives to the log through logd, and does nothing more for
 * boot-completed.
 */
package com.jalvelor.app.bis;

import static com.jalvelor.app.bis.Tools.logd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        logd("AutoStartReceiver: "+"App---");
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
        }
    }
}
