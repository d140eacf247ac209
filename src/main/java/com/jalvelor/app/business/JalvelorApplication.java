package com.jalvelor.app.business;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.jalvelor.app.activities.BaseActivity;
import com.jalvelor.app.activities.SplashActivity;
import com.jalvelor.app.bis.Jalvelor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The older screens' name for {@link Jalvelor}: the same application object, with Jalvelor's
 * activity list, status and USB permission members acting on BaseActivity, UsbConnectionManagerMap
 * and UsbBroadcastReceiver.
 */
public class JalvelorApplication extends Jalvelor {
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    private List<UsbDevice> usbDeviceList = new ArrayList<>();
    private List<BaseActivity> activityList = new ArrayList<>();

    // Jalvelor.onCreate stores this object as its instance, so both getInstance() return it.
    public static JalvelorApplication getInstance() {
        return (JalvelorApplication) Jalvelor.getInstance();
    }

    public int getUsbConnectStatus() {
        return getStatus();
    }

    public void setUsbConnectStatus(int status) {
        setStatus(status);
    }

    // 添加 Activity 到栈中
    public void addActivity(BaseActivity activity) {
        activityList.add(activity);
    }

    // 从栈中移除 Activity
    public void removeActivity(BaseActivity activity) {
        if (activity != null) {
            activityList.remove(activity);
            activity.finish();
        }
    }

    // 结束从索引 i 到栈顶的所有活动
    public void closeConnectActivity(int i) {
        for (int j = activityList.size() - 1; j >= i; j--) {
            Activity activity = activityList.get(j);
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                activityList.remove(j);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 广播动作过滤器
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(new UsbBroadcastReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(new UsbBroadcastReceiver(), filter);
        }
    }

    /**
     * Connects the vendor's permitted devices through UsbConnectionManagerMap and queues the
     * others; as Jalvelor.usbDevicePermission, one queued device gets a permission request per
     * call. Returns true only when a request was issued.
     */
    public boolean requestPermission() {
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return false;
        }
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            return false;
        }
        for (UsbDevice device : deviceList.values()) {
            // Other vendors' devices and product IDs the map already holds are skipped.
            boolean skip = device.getVendorId() != UsbBroadcastReceiver.vendorId;
            for (int i = 0; i < UsbConnectionManagerMap.getInstance().size(); i++) {
                skip |= UsbConnectionManagerMap.getInstance().getUsbConnectionManager(i).getProductID() == device.getProductId();
            }
            //没有授予访问USB设备的权限，向系统申请访问USB设备的权限
            if (!skip && !UsbConnectionManagerMap.getInstance().connect(usbManager, device) && !usbDeviceList.contains(device)) {
                usbDeviceList.add(device);
            }
        }
        if (usbDeviceList.isEmpty()) {
            return false;
        }
        UsbDevice usbDevice = usbDeviceList.remove(0);
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
        intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        // 向系统申请usb访问权限
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        usbManager.requestPermission(usbDevice, mPermissionIntent);
        setStatus(USB_CONNECT_REQUEST_PERMISSION);
        return true;
    }

    public void onDestroy() {
        // 移除所有活动记录 除了SplashActivity以外
        closeConnectActivity(1);
        if (!activityList.isEmpty() && activityList.get(0) instanceof SplashActivity) {
            ((SplashActivity) activityList.get(0)).detached();
        }
        setStatus(USB_CONNECT_DEFAULT);
    }
}
