/*
 * Keeps a process-wide singleton of the application, tracks the app's BActivity stack, and drives
 * USB device discovery and permission requests. onCreate stores the instance and registers three
 * receivers: one for USB permission, attach and detach, one for the two update post actions, and
 * one for connectivity changes. It then hooks the activity lifecycle callbacks. The started and
 * stopped callbacks keep a count of visible activities; when the count reaches zero, the USB
 * receiver is unregistered and all connections are closed, and the next start re-registers it and
 * reruns req(). The dialog and toast helpers build their views on the top tracked activity, and a
 * main-looper handler turns checkVersion messages into update dialogs.
 */
package com.jalvelor.app.bis;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.activities.BActivity;
import com.jalvelor.app.activities.SpActivity;
import com.jalvelor.app.activities.UpgradeActivity;
import com.jalvelor.app.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Jalvelor extends Application implements Application.ActivityLifecycleCallbacks {
    public static final String ACTION_DEVICES_CONNECTED = "com.android.usb.USB_DevicesConnect";
    /**
     * Values held in status. Within this class only DEFAULT (initially and in onDes) and
     * REQUEST_PERMISSION (in usbDevicePermission) are assigned; the other values can only arrive
     * through setStatus.
     */
    public static final int USB_CONNECT_DEFAULT = -1;
    public static final int USB_CONNECT_ATTACHED = 0;
    public static final int USB_CONNECT_REQUEST_PERMISSION = 1;
    public static final int USB_CONNECT_RESULT_PERMISSION = 2;
    /**
     * The same private action is used for the PendingIntent in usbDevicePermission and in both USB
     * filters, so the system's permission reply reaches the USB receiver registered here.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    /**
     * Set in onCreate and null before it runs; the receivers and helpers below all reach the
     * application through getInstance.
     */
    private static Jalvelor instance;
    public static boolean isRelease = true;
    /**
     * Registered in onCreate for the two post actions. A success post stores f_ver on the device
     * record, as the new Tx version when proj_name matches HttpUrlTools.proj_name and as the new
     * Rx version otherwise, then broadcasts version_success in either case.
     */
    public static class PostReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.android.post_success")) {
                String mVersion = intent.getStringExtra("f_ver");
                // The device record is looked up by the DEVICE_NAME string resource; nothing
                // happens when there is no record or the intent carries no f_ver.
                Ucmr ucmr = Ucmm.getInstance().getUcmr(Jalvelor.getInstance().getResources().getString(R.string.DEVICE_NAME));

                if (ucmr != null && mVersion != null) {
                    if (intent.getStringExtra("proj_name").equals(HttpUrlTools.proj_name)) {
                        ucmr.setNewTx_version(mVersion);
                        // 获取版本号信息
                        // 发送广播
                        Intent i = new Intent("com.android.version_success");
                        Jalvelor.getInstance().sendBroadcast(i);
                    } else {
                        ucmr.setNewRx_version(mVersion);
                        // 获取版本号信息
                        // 发送广播
                        Intent i = new Intent("com.android.version_success");
                        Jalvelor.getInstance().sendBroadcast(i);
                    }
                }

            } else if (intent.getAction().equals("com.android.post_information")) {
                // Reads the locally stored update log JSON; when the call returns null, the whole
                // block is skipped.
                String mLog = HttpUrlTools.readUpdateLocal("WM650_UpdateLog.json");

                Ucmr ucmr = Ucmm.getInstance().getUcmr(Jalvelor.getInstance().getResources().getString(R.string.DEVICE_NAME));
                if (mLog != null && ucmr != null) {

                    try {
                        JSONObject data = new JSONObject(mLog);

                        // getString throws JSONException for a missing key, which lands in the
                        // catch below; for example, a missing CN_Log leaves all three fields unset
                        // for this post.
                        ucmr.setCN_Log(data.getString("CN_Log"));
                        ucmr.setEN_Log(data.getString("EN_Log"));
                        ucmr.setImposeRelease(data.getString("ImposeRelease"));

                        // Util.compareVersion is applied to each current version against
                        // ImposeRelease. If any of the three calls returns true and no reminder
                        // has been shown yet, the upgrade screen is opened. isRemindUpgrade is not
                        // reset anywhere in this class, so later posts only log.
                        if ((Util.compareVersion(ucmr.getCurRx_version(), ucmr.getImposeRelease())
                        || Util.compareVersion(ucmr.getCurTx1_version(), ucmr.getImposeRelease())
                        || Util.compareVersion(ucmr.getCurTx2_version(), ucmr.getImposeRelease()))
                        && !Jalvelor.getInstance().isRemindUpgrade){
                            Jalvelor.getInstance().isRemindUpgrade = true;
                            UpgradeActivity.goToActivity(Jalvelor.getInstance().getTopActivity());

                        }else Tools.logd("readJsonData success "+"WM650_UpdateLog.json");


                    } catch (JSONException e) {
                        Tools.loge("readJsonData fail");
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * 网络状态发生变化时的广播接收器
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Ucmr ucmr = Ucmm.getInstance().getUcmr(Jalvelor.getInstance().getResources().getString(R.string.DEVICE_NAME));

            if (ucmr != null) {

                // Any exception from the connectivity check or the update request is caught and
                // reported with a failure toast, so it does not escape onReceive.
                try {
                    // 网络状态已经连接,
                    if (getInstance().isConnectNetwork()) {
                        // 发送广播
                        Intent i = new Intent("com.android.network_connect");
                        Jalvelor.getInstance().sendBroadcast(i);

                        // 检查更新
                        ucmr.sendCheckUpdate();
                        Tools.makeText("网络已连接");

                    } else {
                        // 发送广播
                        Intent i = new Intent("com.android.network_disconnect");
                        Jalvelor.getInstance().sendBroadcast(i);
                        ucmr.setNewTx_version(null);
                        ucmr.setNewRx_version(null);
                        Tools.makeText("网络未连接");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Tools.makeText("网络状态检查失败");
                }

            }
        }
    }
    /**
     * Queue of matching devices whose connect failed and which still need a permission request.
     * req creates it lazily, and each usbDevicePermission call drains one entry.
     */
    private List<UsbDevice> usbDeviceList;
    /**
     * Assigned by req and isOnlineUsbDevice; usbDevicePermission returns false unless one of them
     * has run.
     */
    private UsbManager usbManager;
    /**
     * Number of activities between onStart and onStop; zero means the app is treated as being in
     * the background.
     */
    private int activityCount = 0;
    /**
     * Starts true, so the first activity start does not register a second receiver on top of the
     * one from onCreate; only a return from the background calls setForeground(true).
     */
    private boolean isForeground = true;

    private int status = USB_CONNECT_DEFAULT;
    public List<Integer> tipsList = new ArrayList<>();

    /**
     * Replaced with a new Receiver on every setForeground(true); setForeground(false) unregisters
     * whichever instance is current at that moment.
     */
    public Receiver usbBroadcastReceiver;

    private int curUpdatePid = 0;

    public boolean isUpdate = false;

    /**
     * Set true by showUpdateTipsDialog; nothing in this class sets it back to false.
     */
    public boolean isHasDialog = false;

    public boolean isRemindUpgrade = false;

    public static Jalvelor getInstance() {
        return instance;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCurUpdatePid() {
        return curUpdatePid;
    }
    
    public void SetCurUpdatePid(int pid){
        curUpdatePid = pid;
    }

    public void SetAppVersion(String Version){
        AppVersion = Version;
    }

    public String GetAppVersion(){
        return AppVersion;
    }


    /**
     * Version text shown by showVersionUpdateDialog until SetAppVersion replaces it; it is
     * separate from the package versionName that getVersionName reads.
     */
    private String AppVersion = "V1.0.0";

    // 使用 activityList 来跟踪所有的 Activity 实例
    private List<BActivity> activityList = new ArrayList<>();

    // 获取栈顶的 Activity
    public Activity getTopActivity() {
        // The last added entry counts as the top, so the order follows aActivity calls rather than
        // the system's own task order.
        if (activityList != null && !activityList.isEmpty()) {
            return activityList.get(activityList.size() - 1);
        }
        return null;
    }

    // 添加 Activity 到栈中
    public void aActivity(BActivity activity) {
        if (activityList == null) {
            activityList = new ArrayList<>();
        }
        // Duplicates are not checked, so adding the same activity twice leaves two entries.
        activityList.add(activity);
    }

    // 从栈中移除 Activity
    public void rActivity(BActivity activity) {
        // Removes the first matching entry and finishes the activity even when it was not in the
        // list.
        if (activity != null){
            if (activityList.contains(activity))
                activityList.remove(activity);
            activity.finish();
        }
    }

    // 结束从索引 i 到栈顶的所有活动
    public void ccActivity(int i) {
        // An out-of-range i does nothing. Walking from the top down keeps the indexes below j
        // valid while entries are removed: with 4 entries and i = 1, entries 3, 2 and 1 are
        // finished and removed, leaving only entry 0. Null entries are skipped and stay in the
        // list.
        if (i >= 0 && i < activityList.size()) {
            for (int j = activityList.size() - 1; j >= i; j--) {
                Activity activity = activityList.get(j);
                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK); // Set result to OK
                    activity.finish(); // Finish the activity
                    activityList.remove(j); // Remove the activity from the list
                }
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because everything below, and every receiver it registers, reads the
        // application through getInstance.
        instance = this;
        Tools.log("app start ...");

        // 创建自订广播接收者
        usbBroadcastReceiver = new Receiver();

        // 广播动作过滤器
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); // usb 相关状态 广播消息
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // From Android 13 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED limits
        // delivery to system broadcasts and the app's own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(usbBroadcastReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(usbBroadcastReceiver, filter);
        }
        // 创建一个IntentFilter实例
        IntentFilter intentFilter = new IntentFilter();
        // 添加要监听的广播
        intentFilter.addAction("com.android.post_success");
        intentFilter.addAction("com.android.post_information");
        // 注册
        ContextCompat.registerReceiver(this, new PostReceiver(), intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // From here on, onActivityStarted and onActivityStopped keep activityCount up to date.
        registerActivityLifecycleCallbacks(this);
    }

    /***
     * 检查网络是否连接
     * @return
     */
    public boolean isConnectNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting already counts as connected; with no active network
        // the result is false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }


    /**
     * 重置设备连接 重新请求USB设备访问权限
     */
    public void reset(){
        // The no-argument Handler binds to the calling thread's Looper, so reset needs a thread
        // that has one, such as the main thread. After 500 ms every connection is closed through
        // quitAll, and req scans and requests permission again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Ucmm.getInstance().quitAll();
                req();  // 重新请求 申请数据
            }
        }, 500);
    }

    /**
     * Scans the attached USB devices, skipping any whose vendor ID differs from the one below and
     * any that Ucmm already holds by product ID. Each remaining device goes to connect, and a
     * failed connect queues the device once. The result comes from usbDevicePermission, so true
     * means a permission request was just started, not that a device connected.
     */
    public boolean req() {
        usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            Tools.log("usbManager is null");
            return false;
        }

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            // With no devices attached, the device count is refreshed before returning false.
            Ucmm.getInstance().RefreshDevicesCount();
            Tools.log("device is null");
            return false;
        }
        for (UsbDevice Device : deviceList.values()) {
            if (Device.getVendorId() != 13615) {
                continue;
            }
            Tools.log("requestPermission==deviceList==" + Device.getProductId());
            // The product ID is the key, so a second device with the same product ID is skipped
            // here.
            if (Ucmm.getInstance().isExist(Device.getProductId())) {
                continue;
            }

            boolean isConnect = Ucmm.getInstance().connect(usbManager, Device);

            if (!isConnect) {//没有授予访问USB设备的权限，向系统申请访问USB设备的权限
                if (usbDeviceList == null) {
                    usbDeviceList = new ArrayList<>();
                }
                if (!usbDeviceList.contains(Device)) {
                    usbDeviceList.add(Device);
                }

                Tools.log("requestPermission==" + Device.getProductId());
            } else {
                Tools.log("requestPermission == connect success==isConnect" + isConnect);
            }
            
        }


        // Only one permission request is started per call, even when several devices were queued.
        return usbDevicePermission();
    }


    /**
     * Needs usbManager from req. It takes the head of the queue, wraps it in an
     * ACTION_USB_PERMISSION broadcast and asks the system for access; the answer arrives at the
     * USB receiver. The device leaves the queue at once, and the rest wait for later calls.
     */
    public boolean usbDevicePermission() {
        if (usbDeviceList == null) {
            return false;
        }
        if (usbDeviceList.isEmpty()) {
            return false;
        }
        if (usbManager == null) {
            return false;
        }
        UsbDevice usbDevice = usbDeviceList.get(0);
        if (usbDevice == null) {
            return false;
        }
        Tools.log("requestPermission==sbDevicePermission=====" + usbDevice.getProductId());
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        intent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
        intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        // 向系统申请usb访问权限
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(Jalvelor.getInstance(), 0, intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        usbManager.requestPermission(usbDevice, mPermissionIntent);
        status = USB_CONNECT_REQUEST_PERMISSION;
        usbDeviceList.remove(usbDevice);
        return true;
    }

    /**
     * Requires usbDeviceList to exist, which happens once req has queued a device; duplicates are
     * not filtered here.
     */
    public void addUsbDevicePermission(UsbDevice usbDevice) {
        usbDeviceList.add(usbDevice);
    }

    /**
     * 检测USB是否在线
     * @param device
     * @return
     */
    public boolean isOnlineUsbDevice(UsbDevice device){


        //本地USB管理工具
        usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            return false;
        }

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) {
            return false;
        }


        for (UsbDevice mDevice : deviceList.values()) {
            // The device name is compared as well, so only this specific device counts as online,
            // not any attached device from the same vendor. This call also overwrites the
            // usbManager field.
            if (mDevice.getVendorId() == device.getVendorId()
                    && TextUtils.equals(mDevice.getDeviceName(), device.getDeviceName())){
                return true;
            }
        }

        return false;
    }

    /**
     * Finishes every tracked activity above index 0, then tells the remaining bottom entry that
     * the device was detached if it is an SpActivity, and resets status. With a single tracked
     * activity, ccActivity(1) finishes nothing.
     */
    public void onDes() {

        // 移除所有活动记录检 除了SplashActivity以外
        ccActivity(1);

        if (!activityList.isEmpty()) {
        Activity mAct = activityList.get(0);
            if(mAct instanceof  SpActivity){
                ((SpActivity) mAct).detached();
            }
        }

        status = USB_CONNECT_DEFAULT;
    }

    /**
     * Finishes all tracked activities, saves the choice under the key language, and restarts from
     * SpActivity in a cleared new task. NEW_TASK is needed because the start comes from the
     * Application context.
     */
    public void setLanguage(String lang) {
        //移除所有活动记录
        ccActivity(0);

        //保存语言设置
        SharedPreferencesUtils.putString("language",lang);
        Intent intent = new Intent(this, SpActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Hands the request to the main-looper handler, so callers may run on any thread while the
     * dialog is built on the main thread.
     */
    public void checkVersion(int msgId,int forceUpdate){
        // 发送消息提示有新的版本更新
        Message message = Message.obtain();
        message.what = msgId;
        message.arg1 = forceUpdate;
        handler.sendMessage(message);
    }
    //收到新版本，通知app更新
    Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0){
                if(msg.arg1 == 1) {
                    showVersionUpdateDialog();
                }
                else {
                    showCurrentNewVersion();
                }
            }else if(msg.what == 1){
                if(msg.arg1 == 1){
                    showVersionUpdateDialog();
                }
            }

        }
    };

    /**
     * An Application context cannot host a dialog window, so the top tracked activity is used;
     * without one the method returns quietly.
     */
    private void showVersionUpdateDialog() {
        if (getTopActivity() == null) return;

        final Dialog dialog = new Dialog(getTopActivity(), R.style.BottomSheetDialog);
        dialog.setContentView(R.layout.update);

        try {
            // 获取 Dialog 的 Window 对象
            Window window = dialog.getWindow();
            if(null != window){
                // 设置 Window Flag 以绘制系统栏背景
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(ContextCompat.getColor(Jalvelor.getInstance(), R.color.black));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The text is V followed by AppVersion, for example V1.0.0 by default, not the installed
        // versionName.
        TextView tvUpdatePercent = (TextView) dialog.findViewById(R.id.tv_version_update);
        if (tvUpdatePercent != null)
            tvUpdatePercent.setText("V"+ Jalvelor.getInstance().GetAppVersion());

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        dialog.show();

        dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Update closes the dialog and hands a fixed download address to jumpToWebview, which
        // opens it in an external viewer.
        dialog.findViewById(R.id.tv_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String url = "https://downloads.example/upgrade/app-latest.apk";
                jumpToWebview(url);
            }
        });
    }

    /**
     * toast通知
     * @param toast
     * @param resId
     * @param titleId
     * @param msg
     */
    public void showToast(Toast toast, int resId, int titleId, String msg){
        // Inflates the mute_dialog layout on the top activity into the given toast: the icon comes
        // from resId, the title from titleId and the body from msg, shown briefly at the top
        // centre. Nothing happens without a toast, a message or a tracked activity.
        if (toast == null || msg == null)
            return;

        if (getTopActivity() == null)
            return;

        View view = LayoutInflater.from(getTopActivity()).inflate(R.layout.mute_dialog, null);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        ImageView imgView = (ImageView) view.findViewById(R.id.iv_mute);
        TextView tipView = (TextView) view.findViewById(R.id.mute_tips);
        imgView.setImageResource(resId);
        tipView.setText(titleId);

        TextView textView = (TextView) view.findViewById(R.id.mute_Tx);
        textView.setText(msg);
        toast.show();
    }
    
    public void showTextToast(Toast toast , int titleId){
        // A titleId of -1 means there is no message; otherwise the copy_dialog layout is shown
        // briefly in the centre with that text.
        if (toast == null || titleId == -1)
            return;

        View view = LayoutInflater.from(getTopActivity()).inflate(R.layout.copy_dialog, null);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView tipView = (TextView) view.findViewById(R.id.copy_tips);
        tipView.setText(titleId);

        toast.show();
    }
    
    /**
     * 显示当前版本更新日志
     */
    private void showCurrentNewVersion(){
        if (getTopActivity() == null) return;

        // A full-screen dialog with the version notes; confirm and cancel only dismiss it.
        Dialog dialog = new Dialog(getTopActivity(), R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.version_desc);
        try {
            Window window = dialog.getWindow(); // 获取 Dialog 的 Window 对象
            if (null != window) {
                // 设置 Window Flag 以绘制系统栏背景
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(ContextCompat.getColor(Jalvelor.getInstance(), R.color.black));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        TextView tvDesc = dialog.findViewById(R.id.tv_desc);
        // The version_desc string is a format pattern filled by getVersionName; for an installed
        // versionName of 2.3.1 it receives V2.3.1.
        tvDesc.setText(String.format(Jalvelor.getInstance().getString(R.string.version_desc),getVersionName()));
        dialog.show();
    }

    /**
     * 更新提示
     * @param dialog
     * @param title
     * @param iconId
     * @param msg
     * @param desc
     * @param listener
     */
    public void showUpdateTipsDialog(Dialog dialog, int title, int iconId, String msg, android.text.SpannableString desc, View.OnClickListener listener) {
        // The caller owns the Dialog and this only fills it. setCancelable(false) stops back and
        // outside touches from closing it, and the key listener consumes the search key. Only the
        // caller's listener on bt_confirm can end it.
        if (dialog == null)
            return;

        dialog.setContentView(R.layout.update_dialog_layout);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH)
                    return true;
                return false;
            }
        });

        TextView txId = (TextView) dialog.findViewById(R.id.tv_update_title);
        txId.setText(title);

        ImageView imgView = (ImageView) dialog.findViewById(R.id.update_png);
        imgView.setImageResource(iconId);

        TextView txTips = (TextView) dialog.findViewById(R.id.update_tips);
        // A non-null msg wins; desc is shown only when msg is null.
        txTips.setText(msg == null ? desc : msg);

        TextView bt = (TextView) dialog.findViewById(R.id.bt_confirm);
        bt.setOnClickListener(listener);

        isHasDialog = true;

        dialog.show();

    }

    /**
     * Uses the same non-cancelable setup as the update tips but without any button, so the caller
     * must dismiss it.
     */
    public void showLoadingDialog(Dialog dialog){
        if (dialog == null)
            return;

        dialog.setContentView(R.layout.loading_dialog_layout);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH)
                    return true;
                return false;
            }
        });

        dialog.show();
    }

    /**
     * Cancel only dismisses. Confirm runs the caller's listener alone, which must dismiss the
     * dialog itself if that is wanted.
     */
    public void showConfirmTipsDialog(Dialog dialog, int title, int desc,
                                      View.OnClickListener listener){
        if (dialog == null)
            return;
        dialog.setContentView(R.layout.confirm_dialog_layout);

        TextView txId = (TextView) dialog.findViewById(R.id.tv_confirm_title);
        txId.setText(title);

        TextView txTips = (TextView) dialog.findViewById(R.id.confirm_tips);
        txTips.setText(desc);

        TextView cancel = (TextView) dialog.findViewById(R.id.bt_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView confirm = (TextView) dialog.findViewById(R.id.bt_confirm);
        confirm.setOnClickListener(listener);

        dialog.show();
    }

    public String getVersionName(){
        try {
            PackageManager packageManager = getPackageManager();
            // Prefixes the installed versionName with V, so 2.3.1 becomes V2.3.1; a failed package
            // lookup returns the fixed fallback instead.
            return new StringBuffer("V").append(packageManager.getPackageInfo(getInstance().getPackageName(),0).versionName).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "V1.0.00";
        }
    }

    /**
     * Launch App Detail
     * @param packageName
     * @param marketPkg
     */
    public void launchAppDetail(final String packageName, final String marketPkg) {
        try {
            if (TextUtils.isEmpty(packageName))
                return;
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg))
                intent.setPackage(marketPkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An app counts as installed only if it is found and declares at least one activity.
     */
    public boolean isAppInstalled(Context context, String packageName){
        final PackageManager pm = context.getPackageManager();
        try{
            PackageInfo pi = pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
            if (pi.activities != null && pi.activities.length > 0) {
                return true;
            }
        }catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return false;
    }

    /**
     * 接入web页面
     */
    public void jumpToWebview(String url) {
        // NEW_TASK is required because startActivity runs on the Application context. When nothing
        // can open the URL, a tips toast is shown only for the chat invite address; any other
        // address just prints the error.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            if(TextUtils.equals(url,"https://chat.example/invite"))
                Tools.makeText(R.string.service_tips_En);
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counts started activities. setForeground(true) runs only when the app was marked as
        // backgrounded, which rebuilds the USB receiver and rescans.
        activityCount++;
        //判断app是否是退到后台
        if (!isForeground) {
            //设置为正在前台运行
            setForeground(true);
        }
    }
    /**
     * With true, it registers a fresh USB receiver with the same three actions as onCreate and
     * rescans with req. With false, it unregisters the current receiver and closes all connections
     * through quitAll.
     */
    public void setForeground(boolean isForeground) {

        this.isForeground = isForeground;

        if (isForeground) {
            // 创建广播截获
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED); // usb 相关状态 广播消息
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            usbBroadcastReceiver = new Receiver(); // 创建自订广播接收者
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(usbBroadcastReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.registerReceiver(usbBroadcastReceiver, filter);
            }
            Tools.loge("setForeground");
            req();

        } else {
            if (usbBroadcastReceiver != null) {
                unregisterReceiver(usbBroadcastReceiver);
            }
            Ucmm.getInstance().quitAll();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // When switching activities, Android starts the new activity before stopping the old one,
        // so the count only reaches zero when no activity of the app is visible.
        activityCount--;
        if (!isForegroundAppValue()) {
            //设置为没有前台运行
            setForeground(false);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public boolean isForegroundAppValue() {
        return activityCount > 0;
    }

    public void writeLogFile(String log){
    }
}
