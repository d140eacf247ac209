/*
 * Reacts to three USB broadcasts: device attached, device detached and a permission result. On
 * attach, if the "agree" preference is false it sets connection status 0 and stops; otherwise it
 * records the product id and asks the application to request permission. On detach it hands the
 * product id to UsbConnectionManagerMap.remove, which quits that connection. On a permission
 * result it sets status 2 and records the device name; if permission was granted and the vendor id
 * matches, it opens a connection through UsbConnectionManagerMap.connect, and otherwise it calls
 * the application's onDestroy when no connection remains.
 */
package com.jalvelor.app.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.jalvelor.app.R;
import com.jalvelor.app.utils.SharedPreferencesUtils;

import java.util.HashMap;

public class UsbBroadcastReceiver extends BroadcastReceiver {

    /**
     * Only a granted device with exactly this vendor id is connected; any other vendor takes the
     * teardown branch.
     */
    public static final int vendorId = 13615;
    /**
     * Permission results are recognised only by this action string; other actions fall through all
     * three branches.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    private static final int DM30 = 0x0101;
    private static final int DM30_RGB = 0x0106;
    private static final int PD400 = 0x100;
    /**
     * Product id to device name, shared with UsbConnectionManager: null means seen but not
     * permitted (after attach or after quit), a name means a permission result arrived.
     */
    public static HashMap<Integer, String> usbPermissionMap = new HashMap<>();
    /**
     * Holds the System.currentTimeMillis() value of the latest attach or detach broadcast.
     */
    public static long usbDeviceDetachedInterval = 0;
    public static final int timerInterval = 500;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            if (!SharedPreferencesUtils.getBoolean("agree")) {
                JalvelorApplication.getInstance().setUsbConnectStatus(0);
                return;
            }
            HelpTools.loge("ATTACHED");
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The null name marks the device as awaiting permission; the permission branch later
            // fills it in.
            usbPermissionMap.put(usbDevice.getProductId(), null);
            JalvelorApplication.getInstance().requestPermission();
            usbDeviceDetachedInterval = System.currentTimeMillis();
        } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            usbDeviceDetachedInterval = System.currentTimeMillis();
            HelpTools.loge("DETACHED");
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Removal quits the matching connection and may shut the application down if it was
            // the last one.
            if (device != null) {
                UsbConnectionManagerMap.getInstance().remove(device.getProductId());
            }
        } else if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
            JalvelorApplication.getInstance().setUsbConnectStatus(2);
            HelpTools.log("ACTION_USB_PERMISSION");
            // Without agreement a notice is broadcast, but processing still continues below.
            if (!SharedPreferencesUtils.getBoolean("agree")) {
                Intent permissionList = new Intent("permission_granted_and_no_agree");
                JalvelorApplication.getInstance().sendBroadcast(permissionList);
            }
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The name is recorded before the grant flag is read, so a denied device is recorded
            // too.
            usbPermissionMap.put(device.getProductId(), device.getDeviceName());
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                if (device.getVendorId() == vendorId) {
                    UsbManager usbManager = (UsbManager) JalvelorApplication.getInstance().getSystemService(Context.USB_SERVICE);
                    UsbConnectionManagerMap.getInstance().connect(usbManager, device);
                } else {
                    // A foreign device only tears down the application when no connection of ours
                    // is open.
                    if (UsbConnectionManagerMap.getInstance().isEmpty()) {
                        JalvelorApplication.getInstance().onDestroy();
                        HelpTools.makeText(R.string.please_connect_jalvelor_usb);
                    }
                }
            } else {
                HelpTools.log("拒绝");
                if (UsbConnectionManagerMap.getInstance().isEmpty()) {
                    JalvelorApplication.getInstance().onDestroy();
                }
            }
        }
    }
}
