/*
 * Handles USB attach, detach and permission-result broadcasts, driving the Jalvelor application
 * object and the Ucmm connection registry. An attach, when the "agree" preference is set and the
 * app is in the foreground, records the product id in map and calls Jalvelor.req(). A detach
 * removes that product id from Ucmm. A permission result stores the device name, and when access
 * was granted for vendor 13615 it calls Ucmm.connect; after a failed connect of a device that
 * Jalvelor reports online, it asks for permission again, but only for the first two failures in a
 * row of one product id.
 */
package com.jalvelor.app.bis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.jalvelor.app.R;
import com.jalvelor.app.utils.SharedPreferencesUtils;

import java.util.HashMap;

public class Receiver extends BroadcastReceiver {

    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    /**
     * Shared across the app: it maps product id to device name. An attach stores null, and a
     * permission result stores the name from getDeviceName().
     */
    public static HashMap<Integer, String> map = new HashMap<>();
    /**
     * Time in milliseconds of the last detach, or of the last attach that reached Jalvelor.req().
     */
    public static long interval = 0;
    public static final int vendorId = 13615;
    /**
     * Product id of the last device whose connect failed, and how many times in a row that same id
     * has failed; together they cap the permission re-requests.
     */
    private int productId;
    private int permissionCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            if (!SharedPreferencesUtils.getBoolean("agree")) {
                Jalvelor.getInstance().setStatus(0);
                return;
            }
            Tools.loge("ATTACHED");
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice != null) {
                // Nothing happens when the app is not in the foreground, or when the attached
                // device has the product id currently being updated.
                if (!Jalvelor.getInstance().isForegroundAppValue() || Jalvelor.getInstance().getCurUpdatePid() == usbDevice.getProductId())
                    return;
                Tools.loge("usbDevice.getVendorId==" + usbDevice.getVendorId() + "------usbDevice.getProductId==" + usbDevice.getProductId() + "------getCurUpdatePid==" + Jalvelor.getInstance().getCurUpdatePid());
                map.put(usbDevice.getProductId(), null);
                Jalvelor.getInstance().req();
                interval = System.currentTimeMillis();
            }
        } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            interval = System.currentTimeMillis();
            Tools.loge("DETACHED");
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice != null) {
                Tools.loge("usbDevice.getVendorId==" + usbDevice.getVendorId() + "------usbDevice.getProductId==" + usbDevice.getProductId() + "------getCurUpdatePid==" + Jalvelor.getInstance().getCurUpdatePid());
                Ucmm.getInstance().remove(usbDevice.getProductId());
            }
        } else if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
            // Set before the agree check, so the status changes even when the broadcast is then
            // dropped.
            Jalvelor.getInstance().setStatus(2);
            Tools.log("ACTION_USB_PERMISSION");
            if (!SharedPreferencesUtils.getBoolean("agree")) {
                Intent intent1 = new Intent("permission_granted_and_no_agree");
                Jalvelor.getInstance().sendBroadcast(intent1);
                return;
            }
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice != null) {
                Tools.loge("requestPermission==usbDevice.getProductId()=====" + usbDevice.getProductId());
                if (Jalvelor.getInstance().getCurUpdatePid() == usbDevice.getProductId()) return;
                map.put(usbDevice.getProductId(), usbDevice.getDeviceName());

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // Only vendor 13615, the same value as vendorId, is connected. For other
                    // vendors, and below for denied requests, onDes runs only when Ucmm holds no
                    // connection, so devices already open keep working.
                    if (usbDevice.getVendorId() == 13615) {
                        UsbManager usbManager = (UsbManager) Jalvelor.getInstance().getSystemService(Context.USB_SERVICE);
                        boolean isConnect = Ucmm.getInstance().connect(usbManager, usbDevice);
                        if (!isConnect) {
                            if (Jalvelor.getInstance().isOnlineUsbDevice(usbDevice)) {
                                // Example: product id 1041 fails three times in a row, so the
                                // count goes 0, 1, 2. The first two failures call
                                // addUsbDevicePermission and the third shows the
                                // Device_permissions message. A success, or a failure from another
                                // product id, resets the count to 0.
                                if (productId == usbDevice.getProductId()) {
                                    permissionCount++;
                                } else {
                                    permissionCount = 0;
                                }
                                productId = usbDevice.getProductId();
                                if (permissionCount < 2) {
                                    Jalvelor.getInstance().addUsbDevicePermission(usbDevice);
                                } else {
                                    Tools.makeText(R.string.Device_permissions);
                                }
                            }
                        } else {
                            permissionCount = 0;
                        }
                        Tools.loge("requestPermission==isConnect=====" + isConnect);
                    } else {
                        if (Ucmm.getInstance().isEmpty()) {
                            Jalvelor.getInstance().onDes();
                            Tools.makeText(R.string.please_connect_jalvelor_usb);
                        }
                    }
                } else {
                    if (Ucmm.getInstance().isEmpty()) {
                        Jalvelor.getInstance().onDes();
                    }
                }
            } else {
                Tools.loge("requestPermission==usbDevice == null=====");
            }
            // Reached for every permission broadcast that passed the agree and update-pid checks,
            // whatever the outcome, including when the device extra is missing.
            Jalvelor.getInstance().usbDevicePermission();
        }
    }
}
