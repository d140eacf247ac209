/*
 * Receives broadcasts sent to this receiver but takes no action on any of them.
 */
package com.jalvelor.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DevicesConnectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
