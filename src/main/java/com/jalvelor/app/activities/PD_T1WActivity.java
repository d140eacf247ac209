/*
 * Shows one or two wireless transmitter channels as pages of a ViewPager2 and keeps their controls
 * in step with device data that comes through the Ucmm singleton. The page list is built from the
 * stored TxState and product ID. onResume then registers a data listener that splits each 64-byte
 * frame into key/value messages and posts them to readMainHandler on the main thread. A background
 * HandlerThread (serviceHandler) runs the connect loop (what 0) and then the init polling loop
 * (what 1), and sends every read and write, so the rest of the code only queues messages through
 * writeMsg, readDataMsg and readContinueDataMsg. The connect/init flags are shared by both
 * handlers and are reset on resume and whenever the reported TxState changes.
 */
package com.jalvelor.app.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.listener.DataListener;
import com.jalvelor.app.listener.LogListener;
import com.jalvelor.app.listener.OnClickedListener;
import com.jalvelor.app.utils.SharedPreferencesUtils;
import com.jalvelor.app.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PD_T1WActivity extends BActivity implements View.OnClickListener {
    /**
     * Caps the what-0 connect loop. With 500 ms between tries, five unanswered queries (about 2.5
     * s) make the activity give up, remove the device from Ucmm and close.
     */
    private static final int MIX_RETRY = 5;//重连次数

    /**
     * Starts the activity for a result with request code 1. This activity sets RESULT_OK before it
     * closes itself on a failed connection or on TxState 0.
     */
    public static void goToActivity(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent(activity, PD_T1WActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Runs on the PD_T1WActivity HandlerThread. what 0 is the connect loop, 1 the init polling, 2
     * a single write, 3 a single read, 4 an address-plus-params write and 5 a continuous-read
     * request.
     */
    private Handler serviceHandler;//发送队列的handler
    /**
     * Main-looper handler fed by the data listener. what 0 carries one key/value pair with the key
     * in arg1. A what equal to an address (0x207d, 0x287d, 0x307d, 0x208f, 0x288f) carries item
     * arg1 of a continuous read of that address.
     */
    private Handler readMainHandler;//接收主线程
    private TextView tv_device_name, device1_name, device2_name, mic1_progressValue, mic2_progressValue, mic1_name, mic2_name;
    private ImageView bt_sync, T1_deviceIcon, T2_deviceIcon, devicesIconBg, mute_tx1, mute_tx2;
    private LinearLayout level_layout, log_layout, mic1_layout, mic2_layout;
    private ProgressBar progressbar_Mic1, progressbar_Mic2;
    /**
     * Holds one or two page keys: Ucmm.CODE8, or Ucmm.CODE9 with a "_1" or "_2" suffix. Every page
     * index in this class comes from indexOf on this list, so -1 means that channel has no page.
     */
    private List<String> devicesList = new ArrayList<>();
    /**
     * A shared scratch reference that many methods reassign just before use. It is not a stable
     * record of the visible page.
     */
    private DeviceFragment currentFragment;
    private ViewPager2 viewpager_page;
    private RelativeLayout AppLog_layout, syncTips_layout;
    private Dialog loading_dialog;
    private Toast toast;
    private SceneModeStateAdapter pageStateAdapter;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * Keys sent in the first batch query of the connect loop. 0x43 is appended once for product
     * IDs 1040, 1046 and 1052, the same IDs that show rx_layout.
     */
    private List<Integer> initList = new ArrayList<>(Arrays.asList(0x41, 0x42, 0x4a));//初始参数
    /**
     * StateRetry counts connect tries and InitCount counts init polls. TxState mirrors the
     * transmitter state last read from Ucmr and decides which channels and flags matter.
     */
    private int StateRetry = 0, InitCount = 0, InitSyncStateCount = 0, TxState = 0, CurrentPID = 0;
    /**
     * isInit, isInit2 and isInit3 turn true when the first 0x207d, 0x287d or 0x307d continuous
     * item arrives. The ParamSyncCompleted_* flags hold whether keys 0x20b3, 0x28b3 and 0x3092
     * read back as 1.
     */
    private boolean isConnect = false, isInit = false, isMuteTx1 = false, isMuteTx2 = false, isExternal = false,
            isStereo = false, isInit2 = false, isInit3 = false, ParamSyncCompleted_20B3 = false, ParamSyncCompleted_28B3 = false, ParamSyncCompleted_3092 = false;
    /**
     * Key used for every Ucmm.getUcmr lookup. It is written back to Ucmm.setCur on each resume and
     * re-read from Ucmm when key 0x47 arrives.
     */
    private String currentSelectModelCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pd_t1_wactivity);
        level_layout = findViewById(R.id.level_layout);
        viewpager_page = findViewById(R.id.viewpager_page);
        devicesIconBg = findViewById(R.id.devicesIconBg);
        T1_deviceIcon = findViewById(R.id.T1_deviceIcon);
        T2_deviceIcon = findViewById(R.id.T2_deviceIcon);
        mute_tx1 = findViewById(R.id.mute_tx1);
        mute_tx2 = findViewById(R.id.mute_tx2);
        device1_name = findViewById(R.id.device1_name);
        device2_name = findViewById(R.id.device2_name);
        progressbar_Mic1 = findViewById(R.id.progressbar_Mic1);
        progressbar_Mic2 = findViewById(R.id.progressbar_Mic2);
        mic1_progressValue = findViewById(R.id.mic1_progressValue);
        mic2_progressValue = findViewById(R.id.mic2_progressValue);
        tv_device_name = findViewById(R.id.tv_device_name);
        mic1_layout = findViewById(R.id.mic1_layout);
        mic2_layout = findViewById(R.id.mic2_layout);
        mic1_name = findViewById(R.id.mic1_name);
        mic2_name = findViewById(R.id.mic2_name);
        log_layout = findViewById(R.id.log_layout);
        AppLog_layout = findViewById(R.id.AppLog_layout);
        bt_sync = findViewById(R.id.bt_sync);
        syncTips_layout = findViewById(R.id.syncTips_layout);

        tv_device_name.setOnClickListener(this);
        mute_tx1.setOnClickListener(this);
        mute_tx2.setOnClickListener(this);
        bt_sync.setOnClickListener(this);
        findViewById(R.id.device1_layout).setOnClickListener(this);
        findViewById(R.id.device2_layout).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.bt_upgradeActivity).setOnClickListener(this);
        findViewById(R.id.syncTips_close).setOnClickListener(this);

        // Builds the 32 meter segments up front, because setLevelProgress only recolours children
        // that already exist.
        addLevelView(0);

        // The model code must be set before InitDevicePage, which looks up the Ucmr by it. The
        // handlers exist before onResume, and onResume is what starts the first connect loop.
        currentSelectModelCode = Ucmm.getInstance().getCur();
        InitDevicePage();
        InitMyHandler();
    }

    /**
     * Rebuilds the page list, the header and the adapter from the current Ucmr. It runs from
     * onCreate and again from setConnectState when TxState changes, so it first detaches the
     * previous callback and adapter.
     */
    private void InitDevicePage() {
        devicesList.clear();
        if (viewpager_page != null) {
            if (pageChangeCallback != null) viewpager_page.unregisterOnPageChangeCallback(pageChangeCallback);
            viewpager_page.setAdapter(null);
        }
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr != null) {
            CurrentPID = ucmr.getProductID();
            TxState = ucmr.getTxState();
            // Fills the first slot. TxState 4, 6 or 8, or product ID 1041, 1047 or 1053, gives a
            // CODE9 "_1" page, and TxState 1, 3 or 7 gives a CODE8 page. For example, TxState 7
            // ends as [CODE8, CODE9_2] and TxState 3 as [CODE8] alone.
            if (4 == TxState || 6 == TxState || 8 == TxState ||
                    (CurrentPID == 1041 || CurrentPID == 1047 || CurrentPID == 1053)) {
                devicesList.add(Ucmm.CODE9 + "_1");//1个设备分左右通道
            } else if (1 == TxState || 3 == TxState || 7 == ucmr.getTxState()) {
                devicesList.add(Ucmm.CODE8);//1个设备
            }
            // Fills the second slot: TxState 2 or 8 adds CODE8, and 5, 6 or 7 adds CODE9_2.
            // TxState 2 or 5 with other product IDs gives a single page, which then becomes page
            // 0. TxState 6 gives [CODE9_1, CODE9_2].
            if (2 == TxState || 8 == ucmr.getTxState()) {
                devicesList.add(Ucmm.CODE8);
            } else if (5 == TxState || 6 == TxState || 7 == ucmr.getTxState()) {
                devicesList.add(Ucmm.CODE9 + "_2");//1个设备分左右通道
            }

            // These three product IDs hide the transmit power bars.
            if (CurrentPID == 1041 || CurrentPID == 1047 || CurrentPID == 1053) {
                findViewById(R.id.progress_layout).setVisibility(View.GONE);
            }
            // The sync button and its tip appear only for TxState 6, where both pages are CODE9
            // channels. The tip stays hidden after the user has closed it once, which is stored as
            // SyncData.
            if (6 == TxState) {
                if (SharedPreferencesUtils.getBoolean("SyncData")) syncTips_layout.setVisibility(View.GONE);
            } else {
                bt_sync.setVisibility(View.GONE);
                syncTips_layout.setVisibility(View.GONE);
            }
            Tools.log("devicesList -----" + devicesList);
            if (CurrentPID == 1040 || CurrentPID == 1046 || CurrentPID == 1052) {//前频响显示
                findViewById(R.id.rx_layout).setVisibility(View.VISIBLE);
            }

            // One page shows the large icon and the device name. Two pages show the two tabs, with
            // "-1"/"-2" name suffixes for TxState 6. An empty list closes the activity, for
            // example TxState 0 with a product ID other than 1041, 1047 or 1053.
            if (devicesList.size() == 1) {
                devicesIconBg.setVisibility(View.VISIBLE);
                findViewById(R.id.devicesInfo_layout).setVisibility(View.GONE);
                // A CODE8 page gets its icon from the product ID (an Integer key) and a CODE9 page
                // from getDeviceName (a String key). setDeviceIcon chooses its map by the
                // argument's type.
                if (TextUtils.equals(devicesList.get(0), Ucmm.CODE8)) {
                    tv_device_name.setText(devicesList.get(0));
                    setDeviceIcon(devicesIconBg, CurrentPID);
                } else {
                    setDeviceIcon(devicesIconBg, getDeviceName());
                    tv_device_name.setText(getDeviceName());
                }
            } else if (devicesList.size() == 2) {
                devicesIconBg.setVisibility(View.GONE);
                findViewById(R.id.devicesInfo_layout).setVisibility(View.VISIBLE);
                // With two pages, the header shows the name of the whole Ucmr rather than a single
                // device name.
                tv_device_name.setText(ucmr.getName());

                if (TextUtils.equals(devicesList.get(0), Ucmm.CODE8)) {
                    setDeviceIcon(T1_deviceIcon, CurrentPID);
                    device1_name.setText(Ucmm.CODE8);
                } else {
                    setDeviceIcon(T1_deviceIcon, getDeviceName());
                    String deviceName = getDeviceName();
                    deviceName = TxState == 6 ? deviceName + "-1" : deviceName;
                    device1_name.setText(deviceName);
                }
                if (TextUtils.equals(devicesList.get(1), Ucmm.CODE8)) {
                    setDeviceIcon(T2_deviceIcon, CurrentPID);
                    device2_name.setText(Ucmm.CODE8);
                } else {
                    setDeviceIcon(T2_deviceIcon, getDeviceName());
                    String deviceName = getDeviceName();
                    deviceName = TxState == 6 ? deviceName + "-2" : deviceName;
                    device2_name.setText(deviceName);
                }
            } else {
                finish();
            }
        } else {
            finish();
        }

        // On each page change, resizes the pager to the new page's content and points
        // currentFragment at that page.
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                setViewPager2Height(viewpager_page, position);
                currentFragment = getCurrentFragment(position);
            }
        };

        pageStateAdapter = new SceneModeStateAdapter(this, devicesList, 1);
        viewpager_page.setAdapter(pageStateAdapter);
        // Swiping is off, so pages change only through setDevicesPage, which keeps the tab dimming
        // and the 0x48 write in step with the visible page.
        viewpager_page.setUserInputEnabled(false);//false:禁止滑动
        // A limit of 2 keeps both pages' fragments alive, so getFragment can still reach the
        // hidden page for refreshes and sync.
        viewpager_page.setOffscreenPageLimit(2);
        viewpager_page.registerOnPageChangeCallback(pageChangeCallback);
        setDevicesPage(0, false);
        // Measures again after 100 ms, because setViewPager2Height returns without doing anything
        // while the page's view has not been created yet.
        viewpager_page.postDelayed(() -> setViewPager2Height(viewpager_page, 0), 100);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes this activity the receiver of Ucmm data, log and click callbacks. onPause clears
        // all three, so frames that arrive while paused are dropped.
        Ucmm.getInstance().setCur(currentSelectModelCode);
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] content) {
                if (!isFinishing() && !isDestroyed()) {
                    // Only 64-byte frames are handled. Byte 4 is the command; byte 5 is only
                    // logged.
                    if (content.length == 64) {
                        byte command = content[4];
                        byte type = content[5];
                        if (type == (byte) 0xb3 || type == (byte) 0x92) {
                            Tools.loge("content[5] == 0xb3 =");
                        }
                        // For commands 3 and 4, Util.parseDataByR4B returns packed 4-byte records,
                        // each a 2-byte key followed by a 2-byte value. One what-0 message is
                        // posted per record; for example, 12 bytes give index 3 and three
                        // messages.
                        if (command == 0x03 || command == 0x04) {
                            if (readMainHandler != null) {
                                byte[] tmp = Util.parseDataByR4B(content);
                                // Bytes beyond a multiple of 4 are ignored, and a result shorter
                                // than 4 bytes gives index 0, so no message is posted.
                                int index = tmp.length / 4;
                                if (index == 1 && tmp.length < 4) return;
                                for (int k = 0; k < index; k++) {
                                    byte[] valueByte = new byte[4];
                                    byte[] commandByte = new byte[2];
                                    byte[] paramByte = new byte[2];
                                    // With several records, record k is copied from tmp[4k..4k+3].
                                    // With exactly one record, the key and value are read straight
                                    // from tmp below.
                                    if (index != 1) {
                                        int tmpIndex = 0;
                                        for (int i = 4 * k; i < 4 * (k + 1); i++) {
                                            valueByte[tmpIndex] = tmp[i];
                                            tmpIndex += 1;
                                        }
                                    }
                                    for (int i = 0; i < 2; i++) {
                                        commandByte[i] = index == 1 ? tmp[i] : valueByte[i];
                                        paramByte[i] = index == 1 ? tmp[i + 2] : valueByte[i + 2];
                                    }
                                    int key = Util.bytToInt(commandByte);
                                    // Key 0x44 carries the level values and is left out of the
                                    // log.
                                    if (0x44 != key)
                                        Tools.loge("dataResult data = cmd:" + Tools.bytes2hex(commandByte) + " params:" + Tools.bytes2hex(paramByte));
                                    Bundle bundle = new Bundle();
                                    bundle.putByteArray("valueByte", paramByte);
                                    Message m = Message.obtain();
                                    m.what = 0;
                                    // arg2 carries the command byte on to InitRandomData, which
                                    // shows a mute toast only when it equals 3.
                                    m.arg1 = key;
                                    m.arg2 = command;
                                    m.setData(bundle);
                                    readMainHandler.sendMessage(m);
                                }
                            }
                        } else if (command == 0x05 || command == 0x06) {
                            int key = Util.getAddress(content);
                            List<byte[]> data = UdR.parserContinueData(content);//整条指令
                            if (!data.isEmpty()) {
                                for (int i = 0; i < data.size(); i++) {
                                    Bundle bundle = new Bundle();
                                    bundle.putByteArray("valueByte", data.get(i));
                                    Message m = Message.obtain();
                                    m.what = key;
                                    m.arg1 = i;
                                    m.setData(bundle);
                                    readMainHandler.sendMessage(m);
                                }
                            }
                        }
                    }
                }
            }
        });
        Ucmm.getInstance().setLogListener(new LogListener() {
            @Override
            public void setLog(String log) {//设备输出值
                // Device log lines reach the on-screen log only in non-release builds.
                if (!Jalvelor.isRelease) addUpdateLog(log);
            }
        });
        Ucmm.getInstance().setOnClickedListener(new OnClickedListener() {
            @Override
            public void onButtonClick(int what, int arg1) {
                // Click events delivered through Ucmm are forwarded to ClickedEvent only while the
                // activity is alive.
                if (!isFinishing() && !isDestroyed()) ClickedEvent(what, arg1);
            }
        });
        // Clears the meter and the connect/init counters and flags, shows the loading dialog, and
        // restarts the connect loop. Pending what 0 and what 1 messages are removed first so that
        // only one loop runs. The ParamSyncCompleted flags are not reset here.
        setLevelProgress(0);
        isConnect = false;
        isInit = false;
        isInit2 = false;
        isInit3 = false;
        StateRetry = 0;
        InitCount = 0;
        if (loading_dialog == null)
            loading_dialog = new Dialog(this, R.style.BottomSheetDialog);
        Jalvelor.getInstance().showLoadingDialog(loading_dialog);//控制加载中的动画窗
        if (serviceHandler != null) {
            serviceHandler.removeMessages(0);
            serviceHandler.removeMessages(1);
            serviceHandler.sendEmptyMessage(0);
        }
    }

    private void InitMyHandler() {
        // The thread's looper is quit in onDestroy.
        HandlerThread handlerThread = new HandlerThread("PD_T1WActivity");
        handlerThread.start();
        serviceHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // Every message is ignored once the activity is finishing or destroyed.
                if (!isFinishing() && !isDestroyed()) {
                    // Each try sends the init query and reschedules itself 500 ms later. Once key
                    // 0x41 (setConnectState) or a 0x207d reply sets isConnect, the next run moves
                    // on to what 1. For product IDs 1041, 1047 and 1053 it only closes the loading
                    // dialog instead.
                    if (msg.what == 0) {//首次进入 查连接，再重连
                        if (StateRetry < MIX_RETRY) {
                            Tools.log(" StateRetry ++ isConnect=" + isConnect + "------" + StateRetry + "------TxState=" + TxState);
                            if (isConnect) {
                                if (CurrentPID == 1041 || CurrentPID == 1047 || CurrentPID == 1053) {
                                    // The dialog is dismissed through the main looper because this
                                    // handler runs on the background thread.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (loading_dialog != null) loading_dialog.dismiss();
                                        }
                                    }, 100);
                                } else {
                                    serviceHandler.sendEmptyMessage(1);//连接成功 开始进入查询状态
                                }
                            } else {
                                StateRetry++;
                                serviceHandler.sendEmptyMessageDelayed(0, 500);//500ms不返回继续重连
                                // First request for these product IDs: read key 74 (0x4a) now, and
                                // ask for 0x12 items from 0x207d after 150 ms. The 0x207d reply is
                                // what sets isConnect for them.
                                if (CurrentPID == 1041 || CurrentPID == 1047 || CurrentPID == 1053) {//第一帧
                                    readDataMsg(74, 0);
                                    readContinueDataMsg(0x207d, 0x12, 150);
                                } else {
                                    // 67 is 0x43. The contains check keeps repeated tries from
                                    // adding it more than once.
                                    if (!initList.contains(67) && (CurrentPID == 1040 || CurrentPID == 1046 || CurrentPID == 1052)) {//前频响显示
                                        initList.add(0x43);//Rx 前频响
                                    }
                                    Ucmm.getInstance().send((byte) 0x04, UdR.reqInitData(initList));
                                }
                            }
                        } else {//重连失败
                            Tools.makeText(R.string.please_reconnect_device);
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (loading_dialog != null) loading_dialog.dismiss();
                            });
                            Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                            if (ucmr != null) Ucmm.getInstance().remove(ucmr.getProductID());
                            setResult(RESULT_OK);
                            Jalvelor.getInstance().ccActivity(1);
                        }
                    } else if (msg.what == 1) {//查询连接中...
                        if (InitCount < 7) {
                            boolean isInitCompleted = false, isSyncCompleted = false;
                            // TxState 1–3 need 3092 (and isInit3 below), 4 needs 20B3 (isInit), 5
                            // needs 28B3 (isInit2), 6 needs 20B3 and 28B3, 7 needs 3092 and 28B3,
                            // and 8 needs 3092 and 20B3. TxState 0 or above 8 never completes, so
                            // polling runs out.
                            if ((TxState > 0 && TxState < 4 && ParamSyncCompleted_3092) //单发状态
                                    || (TxState == 5 && ParamSyncCompleted_28B3)
                                    || (TxState == 4 && ParamSyncCompleted_20B3)
                                    || (TxState == 6 && ParamSyncCompleted_20B3 && ParamSyncCompleted_28B3)
                                    || (TxState == 7 && ParamSyncCompleted_3092 && ParamSyncCompleted_28B3)
                                    || (TxState == 8 && ParamSyncCompleted_3092 && ParamSyncCompleted_20B3))
                                isSyncCompleted = true;
                            Tools.log(" ParamSyncCompleted_28B3=" + ParamSyncCompleted_28B3 + "------ParamSyncCompleted_20B3=" + ParamSyncCompleted_20B3 + "------ParamSyncCompleted_3092=" + ParamSyncCompleted_3092 + "------TxState=" + TxState);

                            if ((TxState > 0 && TxState < 4 && isInit3) || (TxState == 5 && isInit2) || (TxState == 4 && isInit) || (TxState == 6 && isInit && isInit2) || (TxState == 7 && isInit3 && isInit2) || (TxState == 8 && isInit3 && isInit))
                                isInitCompleted = true;
                            Tools.log(" isInit2=" + isInit2 + "------isInit=" + isInit + "------isInit3=" + isInit3 + "------TxState=" + TxState);
                            Tools.log(" isInitCompleted=" + isInitCompleted + "------InitCount=" + InitCount + "------isSyncCompleted=" + isSyncCompleted + "------TxState=" + TxState);
                            // When both are complete, the dialog closes after 500 ms. No further
                            // what 1 is queued, so polling stops.
                            if (isSyncCompleted && isInitCompleted) {//收满参数
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loading_dialog != null) loading_dialog.dismiss();
                                    }
                                }, 500);
                            } else {
                                // For each channel still missing, this first reads its sync key
                                // (0x20b3, 0x28b3 or 0x3092) until it reads 1. It then asks for
                                // that channel's block (0x207d or 0x287d with 0x12 items, 0x307d
                                // with 0x18) until the matching isInit flag is set. The delays of
                                // 100–400 ms spread the requests apart.
                                InitCount++;
                                serviceHandler.sendEmptyMessageDelayed(1, 700);
                                if (CurrentPID == 1041 || CurrentPID == 1047 || CurrentPID == 1053) {//查询连接中需要
                                    readContinueDataMsg(0x207d, 0x12, 70);
                                } else {
                                    if (TxState == 4 || TxState == 8 || TxState == 6) {
                                        if (ParamSyncCompleted_20B3) {
                                            if (!isInit) readContinueDataMsg(0x207d, 0x12, 100);
                                        } else {
                                            readDataMsg(0x20b3, 200);
                                        }
                                    }
                                    if (TxState == 5 || TxState == 6 || TxState == 7) {
                                        if (ParamSyncCompleted_28B3) {
                                            if (!isInit2) readContinueDataMsg(0x287d, 0x12, 400);
                                        } else {
                                            readDataMsg(0x28b3, 400);
                                        }
                                    }
                                    // TxState 7 and 8 also take this branch through the TxState >
                                    // 6 test, because one of their channels is read from the
                                    // 0x30xx block.
                                    if ((TxState > 0 && TxState < 4) || TxState > 6) {
                                        if (!ParamSyncCompleted_3092) {
                                            readDataMsg(0x3092, 400);
                                        } else {
                                            if (!isInit3) {
                                                readContinueDataMsg(0x307d, 0x18, 400);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // All 7 polls are used up: the same exit path as a failed connect
                            // loop.
                            Tools.makeText(R.string.please_reconnect_device);
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (loading_dialog != null) loading_dialog.dismiss();
                            });
                            Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                            if (ucmr != null) Ucmm.getInstance().remove(ucmr.getProductID());
                            setResult(RESULT_OK);
                            Jalvelor.getInstance().ccActivity(1);
                        }
                    } else if (msg.what == 2) {
                        // Single write: Util.buildrwData packs the key and value and sends them
                        // with command 3.
                        byte[] bytes = Util.buildrwData(msg.arg1, msg.arg2);
                        Tools.logd("send = " + msg.arg1 + "--bytes = " + Tools.bytes2hex(bytes));
                        Ucmm.getInstance().send((byte) 3, bytes);
                    } else if (msg.what == 3) {
                        // Single read of one key, sent with command 4. The reply comes back as a
                        // command 3/4 frame.
                        byte[] bytes = Util.buildrrData(msg.arg1);
                        Ucmm.getInstance().send((byte) 4, bytes);
                    } else if (msg.what == 4) {
                        // Sends the little-endian address followed by the "params" bytes from the
                        // bundle as one command 3 write. It does nothing when the bundle has no
                        // "params".
                        byte[] values = Util.littleEndian(msg.arg1);//根据地址转换
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            byte[] data = bundle.getByteArray("params");//参数
                            if (data != null) {
                                byte[] value = Util.concat(values, data);//地址与参数拼接
                                Ucmm.getInstance().send((byte) 3, value);
                            }
                        }
                    } else if (msg.what == 5) {
                        // Asks for arg2 consecutive items starting at address arg1. The reply
                        // arrives as command 5/6 frames.
                        Util.reqContinueData(msg.arg1, msg.arg2);
                    }
                }
            }
        };

        readMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message message) {
                super.handleMessage(message);
                if (!isFinishing() && !isDestroyed()) {
                    Bundle bundle = message.getData();
                    if (bundle != null) {
                        byte[] valueByte = bundle.getByteArray("valueByte");
                        // Every payload must be exactly 2 bytes. Anything else is logged and
                        // dropped.
                        if (valueByte == null || valueByte.length != 2) {
                            Tools.log(" readMainHandler valueByte.length != 2");
                            return;
                        }
                        if (message.what == 0) {
                            InitRandomData(message.arg1, valueByte, message.arg2);
                        } else if (message.what == 0x207d) {
                            if (CurrentPID == 1041 || CurrentPID == 1047 || CurrentPID == 1053) {
                                isConnect = true;
                            }
                            boolean tm = isInit;
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<Integer> initList = new ArrayList<>(Arrays.asList(0x20af, 0x2022, 0x20b1, 0x20b2, 0x46));
                                    if (!tm) Ucmm.getInstance().send((byte) 0x04, UdR.reqInitData(initList));
                                }
                            }, 1000);
                            isInit = true;
                            Init207Dor287D(0x207d, message.arg1, valueByte);
                        } else if (message.what == 0x287d) {
                            // Same pattern for the second channel, with its own key list and a 1.5
                            // s delay, which keeps it apart from the 0x207d follow-up.
                            boolean tm = isInit2;
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<Integer> initList = new ArrayList<>(Arrays.asList(0x28af, 0x2822, 0x28b1, 0x28b2, 0x46));
                                    if (!tm) Ucmm.getInstance().send((byte) 0x04, UdR.reqInitData(initList));
                                }
                            }, 1500);
                            isInit2 = true;
                            Init207Dor287D(0x287d, message.arg1, valueByte);
                        } else if (message.what == 0x307d) {
                            // The first 0x307d item queues a read of key 0x46 after 150 ms.
                            if (!isInit3) readDataMsg(0x46, 150);
                            isInit3 = true;
                            Init307D_3094(message.arg1, valueByte);
                        } else if (message.what == 0x208f || message.what == 0x288f) {
                            // Passes the address itself so that getPagePosition can pick the
                            // channel page.
                            Init208For288F(message.what, message.arg1, valueByte);//同208/288f
                        }
                    } else {
                        Tools.log(" readMainHandler valueByte is empty");
                    }
                }
            }
        };
    }

    /**
     * 随机数据填充
     */
    private void InitRandomData(int content, byte[] valueByte, int arg) {
        if (valueByte != null && valueByte.length == 2) {
            // The 16-bit value, used by the mute and sync-flag keys.
            int value = Util.bytToInt(valueByte);
            switch (content) {
                case 0x41://连接查询状态
                    setConnectState();
                    break;
                case 0x42://txPower
                    setTxPower(valueByte[0], valueByte[1]);
                    break;
                case 0x43://rxPower
                    setRxPower(valueByte[0]);
                    break;
                case 0x44://电平
                    setDevicesLevel(valueByte);//电平显示
                    break;
                case 0x46:
                case 0x4a:
                    // 0x46 and 0x4a apply to every page, so each existing fragment is refreshed.
                    for (int i = 0; i < devicesList.size(); i++) {
                        currentFragment = getCurrentFragment(i);
                        if (currentFragment != null)
                            currentFragment.RefreshRandomData(content, valueByte);
                    }
                    break;
                case 0x47:
                    currentSelectModelCode = Ucmm.getInstance().getCur();
                    break;
                case 8226://限幅
                case 10274://限幅2
                    RefreshReportData(content, 8226, 10274, valueByte);//传值
                    break;
                case 8317:
                case 12413:
                    // Mute report for the first mute button. A toast appears only when the report
                    // came with command 3. The meter is then zeroed.
                    setMute(true, value == 1, arg == 3);
                    setDevicesLevel(new byte[]{0, 0});
                    break;
                case 8318://HPF 0xf
                case 10366:
                case 12414:
                    RefreshReportData(content, 8318, 10366, valueByte);
                    break;
                case 8319://HPF 0x13
                case 10367:
                case 12415:
                    RefreshReportData(content, 8319, 10367, valueByte);
                    break;
                case 8324://LPF 0xf
                case 10372:
                case 12420:
                    RefreshReportData(content, 8324, 10372, valueByte);
                    break;
                case 8325://LPF 0xf
                case 10373:
                case 12421:
                    RefreshReportData(content, 8325, 10373, valueByte);
                    break;
                case 8329://ECHO 0x12
                case 10377:
                    RefreshReportData(content, 8329, 10377, valueByte);
                    break;
                case 8331://DRC 0xf  门限
                case 10379:
                    RefreshReportData(content, 8331, 10379, valueByte);
                    break;
                case 8332://DRC 0x13  斜率
                case 10380:
                    RefreshReportData(content, 8332, 10380, valueByte);
                    break;
                case 8334:
                case 10382:
                    RefreshReportData(content, 8334, 10382, valueByte);
                    break;
                case 8367://混响
                case 10415://混响2
                case 12424://混响3
                    RefreshReportData(content, 8367, 10415, valueByte);
                    break;
                case 8369://均衡
                case 10417://均衡2
                    RefreshReportData(content, 8369, 10417, valueByte);
                    break;
                case 8370://耳返
                case 10418://耳返2
                    RefreshReportData(content, 8370, 10418, valueByte);
                    break;
                case 0x20b3:
                    // The flag is true only for value 1. As soon as it is true, the 0x207d block
                    // is requested 200 ms later without waiting for the next poll.
                    ParamSyncCompleted_20B3 = value == 1;
                    if (ParamSyncCompleted_20B3) {
                        readContinueDataMsg(0x207d, 0x12, 200);
                    }
                    Tools.log(" ------------ParamSyncCompleted_20B3=" + ParamSyncCompleted_20B3);
                    break;
                case 0x28b3:
                    ParamSyncCompleted_28B3 = value == 1;
                    if (ParamSyncCompleted_28B3) {
                        readContinueDataMsg(0x287d, 0x12, 200);
                    }
                    Tools.log(" ------------ParamSyncCompleted_28B3=" + ParamSyncCompleted_28B3);
                    break;
                case 10365:
                case 12432:
                    // Mute report for the second mute button (0x287d or 0x3090), handled the same
                    // way as 8317/12413.
                    setMute(false, value == 1, arg == 3);
                    setDevicesLevel(new byte[]{0, 0});
                    break;
                case 0x3092:
                    ParamSyncCompleted_3092 = value == 1;
                    if (ParamSyncCompleted_3092) {
                        readContinueDataMsg(0x307d, 0x18, 200);
                    }
                    Tools.log(" ------------ParamSyncCompleted_3092=" + ParamSyncCompleted_3092);
                    break;
            }
        }
    }

    /**
     * 设置链接状态
     */
    private void setConnectState() {
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr != null) {
            isConnect = true;
            int state = ucmr.getTxState();
            CurrentPID = ucmr.getProductID();
            // TxState 0 closes the activity unless the product ID is 0x0411 (1041), 1047 or 1053,
            // the IDs that always get a CODE9 "_1" page.
            if (state == 0 && ucmr.getProductID() != 0x0411 && CurrentPID != 1047 && CurrentPID != 1053) {//退出
                setResult(RESULT_OK);
                Jalvelor.getInstance().ccActivity(1);
            }
            Tools.logd("setConnectState-----state=" + state + "----TxState=" + TxState);
            // On a change, every flag is reset, the pages are rebuilt and the connect loop
            // restarts behind the loading dialog. Because isConnect is false again, the loop
            // queries the device anew.
            if (state != TxState) {//更新
                isConnect = false;
                isInit = false;
                isInit2 = false;
                isInit3 = false;
                StateRetry = 0;
                InitCount = 0;
                ParamSyncCompleted_3092 = false;
                ParamSyncCompleted_20B3 = false;
                ParamSyncCompleted_28B3 = false;
                InitDevicePage();
                if (loading_dialog == null)
                    loading_dialog = new Dialog(this, R.style.BottomSheetDialog);
                Jalvelor.getInstance().showLoadingDialog(loading_dialog);//控制加载中的动画窗
                if (serviceHandler != null) {
                    serviceHandler.removeMessages(0);
                    serviceHandler.removeMessages(1);
                    serviceHandler.sendEmptyMessage(0);
                }
            }
            // Also covers the unchanged case. After a rebuild, InitDevicePage has already stored
            // this same value.
            TxState = state;
        }
    }

    /**
     * Position 0 of a 0x207d or 0x287d block is the mute state of that channel. Every other
     * position is forwarded to the page found through getPagePosition: CODE9_1 for 0x207d, CODE9_2
     * for 0x287d.
     */
    private void Init207Dor287D(int content, int position, @NonNull byte[] value) {
        if (value != null && value.length == 2) {
            int curValue = Util.bytToInt(value);
            currentFragment = getCurrentFragment(getPagePosition(content, 0x207d, 0x287d));
            if (position == 0) {
                if (content == 0x207d)
                    setMute(true, curValue == 1, false);
                else
                    setMute(false, curValue == 1, false);
            } else {
                if (currentFragment != null)
                    currentFragment.Refresh207Dor287D(position, value);
            }
        }
    }

    /**
     * The 0x307d block belongs to the CODE8 page. Position 0 is the first mute only in TxState 1,
     * 3 or 7, and position 0x13 is the second mute only in TxState 2, 3 or 8. In other states
     * those two positions are dropped rather than forwarded.
     */
    private void Init307D_3094(int position, @NonNull byte[] value) {
        if (value != null && value.length == 2) {
            int curValue = Util.bytToInt(value);
            currentFragment = getCurrentFragment(devicesList.indexOf(Ucmm.CODE8));
            if (position == 0) {
                if (TxState == 1 || TxState == 3 || TxState == 7)
                    setMute(true, curValue == 1, false);
            } else if (position == 0x13) {
                if (TxState == 2 || TxState == 3 || TxState == 8)
                    setMute(false, curValue == 1, false);
            } else {
                if (currentFragment != null)
                    currentFragment.Refresh307D_3094(position, value);
            }
        }
    }

    /**
     * Routes 0x208f to the CODE9_1 page and 0x288f to the CODE9_2 page. With no such page, the
     * fragment is null and the data is dropped.
     */
    private void Init208For288F(int content, int position, @NonNull byte[] value) {
        if (value != null && value.length == 2) {
            currentFragment = getCurrentFragment(getPagePosition(content, 0x208f, 0x288f));
            if (currentFragment != null)
                currentFragment.Refresh208For288F(position, value);
        }
    }

    /**
     * 返回数据，刷新界面
     */
    private void RefreshReportData(int key, int channel_0, int channel_1, byte[] valueByte) {
        // Keys equal to channel_0 go to the CODE9_1 page, keys equal to channel_1 to the CODE9_2
        // page, and any other key to the CODE8 page. A missing page gives -1 and no refresh.
        currentFragment = getCurrentFragment(getPagePosition(key, channel_0, channel_1));
        if (currentFragment != null) {
            // 0x208e and 0x288e are shown as position 0x11 of the 0x207d/0x287d block rather than
            // as random data.
            if (0x208e == key || 0x288e == key) {
                currentFragment.Refresh207Dor287D(0x11, valueByte);
            } else currentFragment.RefreshRandomData(key, valueByte);
        }
    }

    /**
     * Turns a Ucmm click event into UI work and a device write. Content 0 only asks for the pager
     * to be resized, on the UI thread.
     */
    private void ClickedEvent(int content, int value) {
        if (content == 0x00) {
            runOnUiThread(() -> setViewPager2Height(viewpager_page, viewpager_page.getCurrentItem()));
        } else if (content == 0x208f || content == 0x288F) {//同208/288f
            // These addresses are requested directly on the calling thread rather than through
            // serviceHandler.
            Util.reqContinueData(content, value);
        } else if (content == 0x46 || content == 0x4a) {
            // Both keys are pushed to every page as 2-byte buildrrData and then written to the
            // device.
            if (content == 0x46) isStereo = value == 1;
            else isExternal = value == 1;
            for (int i = 0; i < devicesList.size(); i++) {
                currentFragment = getCurrentFragment(i);
                if (currentFragment != null)
                    currentFragment.RefreshRandomData(content, Util.buildrrData(value));
            }
            writeMsg(content, value);
        } else if (content == 0x3091) {
            // The value packs two fields: the bits above 8 give the scene style and the low byte
            // gives the mode. For example, 0x0203 gives style 2 and mode 3.
            setSceneStyle(value >> 8 & 0xFFFF, value & 0xFF);
            writeMsg(content, value);
        } else {
            writeMsg(content, value);
        }
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_upgradeActivity:
                DevicesInfoActivity.goToActivity(PD_T1WActivity.this);
                break;
            case R.id.tv_device_name:
                // In non-release builds, tapping the device name toggles the on-screen log panel.
                if (!Jalvelor.isRelease) {//true 正式版本
                    if (AppLog_layout.getVisibility() == View.GONE)
                        AppLog_layout.setVisibility(View.VISIBLE);
                    else AppLog_layout.setVisibility(View.GONE);
                }
                break;
            case R.id.device1_layout:
                setDevicesPage(0, true);
                break;
            case R.id.device2_layout:
                setDevicesPage(1, true);
                break;
            case R.id.mute_tx1:
                // The tap toggles the stored state. setMute sends the write because the button is
                // pressed at that moment.
                setMute(true, !isMuteTx1, true);
                break;
            case R.id.mute_tx2:
                setMute(false, !isMuteTx2, true);
                break;
            case R.id.bt_sync:
                showConfirmDialog();
                break;
            case R.id.syncTips_close:
                syncTips_layout.setVisibility(View.GONE);
                // Stores the dismissal so that InitDevicePage keeps the tip hidden from then on.
                SharedPreferencesUtils.putBoolean("SyncData", true);
                break;
        }
    }

    /**
     * Updates one mute button, its visibility and the divider, optionally shows a toast, and
     * writes to the device when a mute button is pressed. is5pro marks single-mic layouts (product
     * IDs 1041, 1047, 1053 or TxState 1, 2, 4, 5): those use the shared icon, the label "Mic" and
     * a 72 dp height instead of numbered icons at 47 dp.
     */
    private void setMute(boolean isTx1, boolean isMute, boolean isToast) {
        int Id;
        int height;
        String micName;
        boolean isSame;
        boolean is5pro = CurrentPID == 1041 || CurrentPID == 1047 || CurrentPID == 1053 || TxState == 2 || TxState == 1
                || TxState == 4 || TxState == 5;
        if (isTx1) {
            if (isMute) {
                Id = is5pro ? R.drawable.mute_on_tx : R.drawable.mute_on_tx1;
            } else {
                Id = is5pro ? R.drawable.mute_off_tx : R.drawable.mute_off_tx1;
            }
            mute_tx1.setImageResource(Id);
            micName = is5pro ? "Mic" : "Mic1";
            // isSame is computed before the stored state is overwritten, so repeated reports of
            // the same state show no toast.
            isSame = (isMute == isMuteTx1);
            isMuteTx1 = isMute;
            ViewGroup.LayoutParams layoutParams = mute_tx1.getLayoutParams();
            height = is5pro ? 72 : 47;
            layoutParams.height = Tools.dip2px(this, height);
            mute_tx1.setLayoutParams(layoutParams);
        } else {
            if (isMute) {
                Id = is5pro ? R.drawable.mute_on_tx : R.drawable.mute_on_tx2;
            } else {
                Id = is5pro ? R.drawable.mute_off_tx : R.drawable.mute_off_tx2;
            }
            mute_tx2.setImageResource(Id);
            micName = is5pro ? "Mic" : "Mic2";
            isSame = (isMute == isMuteTx2);
            isMuteTx2 = isMute;
            ViewGroup.LayoutParams layoutParams = mute_tx2.getLayoutParams();
            height = is5pro ? 72 : 47;
            layoutParams.height = Tools.dip2px(this, height);
            mute_tx2.setLayoutParams(layoutParams);
        }
        if (isToast && !isSame) {
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(this);
            Jalvelor.getInstance().showToast(toast, isMute ? R.drawable.mute_tip_on : R.drawable.mute_tip_off, isMute ? R.string.Muted_on : R.string.Muted_off, micName);
        }

        // Product IDs 1041, 1047, 1053 and TxState 1 or 4 show only the first button, TxState 2 or
        // 5 only the second, and every other state shows both.
        int visibility0 = View.VISIBLE, visibility1 = View.VISIBLE;
        if (CurrentPID == 1041 || CurrentPID == 1047 || CurrentPID == 1053) {
            visibility0 = View.VISIBLE;
            visibility1 = View.GONE;
        } else if (TxState == 1 || TxState == 4) {
            visibility0 = View.VISIBLE;
            visibility1 = View.GONE;
        } else if (TxState == 2 || TxState == 5) {
            visibility0 = View.GONE;
            visibility1 = View.VISIBLE;
        }

        mute_tx2.setVisibility(visibility1);
        mute_tx1.setVisibility(visibility0);
        findViewById(R.id.mute_line).setVisibility(is5pro ? View.GONE : View.VISIBLE);
        // Picks the address to write. Those three product IDs use 0x207d/0x287d. The 0x30xx
        // channel (0x307d first, 0x3090 second) is used for TxState 1–3, for the first button in
        // TxState 7 and for the second in TxState 8. For example, TxState 7 gives 0x307d for the
        // first button and 0x287d for the second.
        int value = 0;
        if (CurrentPID == 1041 || CurrentPID == 1047 || CurrentPID == 1053) {
            value = isTx1 ? 0x207d : 0x287d;
        } else if (TxState > 0 && TxState < 4 || (TxState == 7 && isTx1) || (TxState == 8 && !isTx1)) {
            value = isTx1 ? 0x307d : 0x3090;
        } else value = isTx1 ? 0x207d : 0x287d;
        // Nothing is written unless a mute button is in the pressed state. Calls driven by device
        // data or by setSyncData therefore only change the UI.
        if (mute_tx1.isPressed() || mute_tx2.isPressed())
            writeMsg(value, (isMute ? 1 : 0));
    }

    /**
     * Shows the two transmit power bytes as percentages, read unsigned from 0 to 255, and shows
     * which bars appear with the same rules as the mute buttons.
     */
    private void setTxPower(byte mic1, byte mic2) {
        int txPower1 = mic1 & 0xFF;
        int txPower2 = mic2 & 0xFF;
        int visibility0 = View.GONE, visibility1 = View.GONE;
        if (CurrentPID == 1041 || CurrentPID == 1047 || CurrentPID == 1053) {
            visibility0 = View.VISIBLE;
            visibility1 = View.GONE;
            mic1_name.setText("Mic");
        } else if (TxState == 1 || TxState == 4) {
            visibility0 = View.VISIBLE;
            visibility1 = View.GONE;
            mic1_name.setText("Mic");
        } else if (TxState == 2 || TxState == 5) {
            visibility0 = View.GONE;
            visibility1 = View.VISIBLE;
            mic2_name.setText("Mic");
        } else {
            visibility0 = View.VISIBLE;
            visibility1 = View.VISIBLE;
            mic1_name.setText("Mic1");
            mic2_name.setText("Mic2");
        }
        findViewById(R.id.mic1_layout).setVisibility(visibility0);
        findViewById(R.id.mic2_layout).setVisibility(visibility1);
        // The low-power threshold is 10, or 20 for a CODE9 channel. For example, 15 % on the first
        // bar is drawn low in TxState 6 but normal in TxState 1.
        int level1 = 10, level2 = 10;
        if (CurrentPID == 1041 || CurrentPID == 1047 || CurrentPID == 1053 || TxState == 4 || TxState == 6 || TxState == 8) {
            level1 = 20;
        }
        if (TxState == 5 || TxState == 6 || TxState == 7) {
            level2 = 20;
        }
        if (txPower1 <= level1) {
            progressbar_Mic1.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low));
        } else {
            progressbar_Mic1.setProgressDrawable(getDrawable(R.drawable.progressbar_bg));
        }
        progressbar_Mic1.setProgress(txPower1);
        mic1_progressValue.setText(txPower1 + "%");
        if (txPower2 <= level2) {
            progressbar_Mic2.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low));
        } else {
            progressbar_Mic2.setProgressDrawable(getDrawable(R.drawable.progressbar_bg));
        }
        progressbar_Mic2.setProgress(txPower2);
        mic2_progressValue.setText(txPower2 + "%");
    }

    /**
     * Receive power uses the same unsigned conversion with a fixed low threshold of 10 %.
     */
    private void setRxPower(byte rxPower) {
        int txPower = rxPower & 0xFF;
        ProgressBar progressbar = findViewById(R.id.progressbar_rx);
        TextView progressValue = findViewById(R.id.rx_progressValue);
        if (txPower <= 10) progressbar.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low));
        else progressbar.setProgressDrawable(getDrawable(R.drawable.progressbar_bg));
        progressbar.setProgress(txPower);
        progressValue.setText(txPower + "%");
    }

    /**
     * Chooses one level from the pair. With two pages it takes the visible page's channel, or 0 if
     * that channel is muted. With one page it takes 0 when the shown channel is muted, otherwise
     * the larger value compared unsigned.
     */
    private void setDevicesLevel(byte[] values) {
        if (values != null && values.length == 2 && viewpager_page != null) {
            int level = 0;
            if (devicesList.size() == 2) {
                if (viewpager_page.getCurrentItem() == 0) {
                    level = isMuteTx1 ? 0 : values[0];
                } else {
                    level = isMuteTx2 ? 0 : values[1];
                }
            } else {
                if (((TxState == 1 || TxState == 4) && isMuteTx1) ||
                        ((TxState == 2 || TxState == 5) && isMuteTx2)) {
                    level = 0;
                } else if (CurrentPID == 1041 || CurrentPID == 1047 || CurrentPID == 1053) {
                    level = isMuteTx1 ? 0 : (values[0] & 0xFF) > (values[1] & 0xFF) ? values[0] : values[1];
                } else {
                    level = (values[0] & 0xFF) > (values[1] & 0xFF) ? values[0] : values[1];
                }
            }
            // Maps the level onto the meter in three bands: up to 50 fills segments from 0 to 22,
            // 50–60 adds up to 6 more, and above 60 adds up to 4. A level at a band edge, such as
            // 50, takes the lower band.
            float RRGap;
            int LevelValue = 0;
            if (level <= 50) {
                RRGap = Util.RangeConvert(level, 0, 50);
                LevelValue = (int) (22 * RRGap);
            } else if (level <= 60) {
                RRGap = Util.RangeConvert(level, 50, 60);
                LevelValue = 22 + (int) (6 * RRGap);
            } else {
                RRGap = Util.RangeConvert(level, 60, 70);
                LevelValue = 28 + (int) (4 * RRGap);
            }
            setLevelProgress(LevelValue);
        }
    }

    /**
     * The scene style always goes to the CODE8 page. Without one, the index is -1 and nothing
     * changes.
     */
    private void setSceneStyle(int sceneStyle, int mode) {
        currentFragment = getCurrentFragment(devicesList.indexOf(Ucmm.CODE8));
        if (currentFragment != null)
            currentFragment.RefreshSceneStyle(sceneStyle, mode);//场景变化
    }

    /**
     * A page number outside the list is ignored. The chosen tab is fully opaque and the other is
     * dimmed to 0.5. Only a user click on a CODE9 tab writes key 0x48 with 1 or 2.
     */
    private void setDevicesPage(int page, boolean isClick) {//标题滑块状态设置
        if (page > devicesList.size() - 1) return;
        if (page == 0) {
            findViewById(R.id.device1_name).setAlpha(1);
            findViewById(R.id.T1_bg).setAlpha(1);
            findViewById(R.id.T1_deviceIcon).setAlpha(1);
            findViewById(R.id.device2_name).setAlpha(0.5f);
            findViewById(R.id.T2_bg).setAlpha(0.5f);
            findViewById(R.id.T2_deviceIcon).setAlpha(0.5f);
            if (devicesList.get(0).contains(Ucmm.CODE9) && isClick)
                writeMsg(0x48, 1);
        } else {
            findViewById(R.id.device1_name).setAlpha(0.5f);
            findViewById(R.id.T1_bg).setAlpha(0.5f);
            findViewById(R.id.T1_deviceIcon).setAlpha(0.5f);
            findViewById(R.id.device2_name).setAlpha(1);
            findViewById(R.id.T2_bg).setAlpha(1);
            findViewById(R.id.T2_deviceIcon).setAlpha(1);
            if (devicesList.get(1).contains(Ucmm.CODE9) && isClick)
                writeMsg(0x48, 2);
        }
        viewpager_page.setCurrentItem(page, true);
    }

    /**
     * Returns the list index, or -1 when that page type is absent.
     */
    private int getPagePosition(int content, int chanel_0, int channel_1) {
        int position;
        if (content == chanel_0) {
            position = devicesList.indexOf(Ucmm.CODE9 + "_1");
        } else if (content == channel_1) {
            position = devicesList.indexOf(Ucmm.CODE9 + "_2");
        } else {//单发单收
            position = devicesList.indexOf(Ucmm.CODE8);
        }
        return position;
    }

    /**
     * Returns null for -1 or when the adapter holds no DeviceFragment at that position.
     */
    private DeviceFragment getCurrentFragment(int position) {
        if (position != -1 && position <= viewpager_page.getChildCount()) {
            Fragment fragment = pageStateAdapter.getFragment(position);
            if (fragment instanceof DeviceFragment) {
                return (DeviceFragment) fragment;
            }
        }
        return null;
    }

    /**
     * 按当前页内容的测量高度设置ViewPager2的高度
     */
    public void setViewPager2Height(ViewPager2 viewPager2, int position) {
        // The first child of a ViewPager2 is its internal RecyclerView.
        RecyclerView recyclerView = (RecyclerView) viewPager2.getChildAt(0);
        if (recyclerView == null) return;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager == null) return;
        // Posted so that it runs after the pending layout pass. The page is measured at the
        // pager's exact width with unbounded height, and the pager takes the measured height.
        recyclerView.post(() -> {
            View view = manager.findViewByPosition(position);
            if (view == null) return;
            view.measure(View.MeasureSpec.makeMeasureSpec(viewPager2.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int height = view.getMeasuredHeight();
            ViewGroup.LayoutParams params = viewPager2.getLayoutParams();
            params.height = height;
            viewPager2.setLayoutParams(params);
        });
    }

    private void showConfirmDialog() {
        // The confirm dialog is built on Jalvelor's top activity. Confirming runs setSyncData and
        // then closes the dialog.
        Dialog dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
        Jalvelor.getInstance().showConfirmTipsDialog(dialog, R.string.Sync_tile, R.string.Sync_tips,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSyncData();
                        dialog.dismiss();
                    }
                });
    }


    /**
     * Copies the visible channel's settings to the other channel. Page 0 writes to the 0x28xx
     * addresses and page 1 to the 0x20xx addresses, and the list order must match getSyncData's
     * values.
     */
    private void setSyncData() {
        if (viewpager_page != null) {
            int curPosition = viewpager_page.getCurrentItem();
            List<Integer> codeList;
            if (curPosition == 0) {//Tx1
                codeList = new ArrayList<>(Arrays.asList(0x287e, 0x287f, 0x2884, 0x2885, 0x28af, 0x2822, 0x287d));
            } else {//Tx2
                codeList = new ArrayList<>(Arrays.asList(0x207e, 0x207f, 0x2084, 0x2085, 0x20af, 0x2022, 0x207d));
            }
            currentFragment = getCurrentFragment(curPosition);
            if (currentFragment != null) {
                List<Integer> valueList = currentFragment.getSyncData();
                if (valueList != null && !valueList.isEmpty()) {
                    // Mirrors the visible channel's mute onto the other button's icon (without
                    // writing) and appends the mute value as the last item, which pairs with
                    // 0x287d or 0x207d.
                    boolean isMuteTx = curPosition == 0 ? isMuteTx1 : isMuteTx2;
                    setMute(curPosition == 1, isMuteTx, false);
                    valueList.add(isMuteTx ? 1 : 0);//1静音，0正常
                    // Pairs addresses and values up to the shorter list and packs 4 bytes per
                    // write into one command 3 frame. For example, 6 values plus mute gives 7
                    // pairs and 28 bytes. An encoded write longer than the space left is not
                    // copied.
                    int count = Math.min(codeList.size(), valueList.size());
                    byte[] syncByte = new byte[4 * count];
                    for (int i = 0; i < count; i++) {
                        byte[] value = Util.buildrwData(codeList.get(i), valueList.get(i));
                        if (value.length <= 4 * (count - i)) {
                            System.arraycopy(value, 0, syncByte, 4 * (i), value.length);
                        }
                    }
                    Tools.logd("syncByte = " + Tools.bytes2hex(syncByte));
                    Ucmm.getInstance().send((byte) 3, syncByte);
                    // The other page redraws from the same values: index 1 when syncing from page
                    // 0, index 0 otherwise.
                    setSyncUI(curPosition == 0 ? 1 : 0, valueList);
                }
            }
        }
    }

    private void setSyncUI(int curPosition, List<Integer> valueList) {
        currentFragment = getCurrentFragment(curPosition);
        if (currentFragment != null && valueList != null) {
            currentFragment.setSyncUI(valueList);
        }
    }

    /**
     * 设置电平图显示
     */
    private void setLevelProgress(int progress) {
        // Returns early whenever ViewUtil.validInterval(50) is false, so some level updates are
        // dropped.
        if (!ViewUtil.validInterval(50)) return;
        if (progress < 0) progress = 0;
        else if (progress > level_layout.getChildCount())
            progress = level_layout.getChildCount() - 1;
        int finalProgress = progress;
        // Runs on the UI thread whatever thread called it. mutate() keeps the colour change from
        // reaching other views that share the drawable.
        runOnUiThread(() -> {
            for (int i = 0; i < level_layout.getChildCount(); i++) {
                LinearLayout linearLayout = (LinearLayout) level_layout.getChildAt(i);
                if (linearLayout != null) {
                    View childView = linearLayout.findViewById(R.id.level_view);
                    if (childView != null) {
                        GradientDrawable drawable = (GradientDrawable) childView.getBackground().mutate();
                        // Segments 0–21 take the low colour, 22–27 the middle colour and 28–31 the
                        // high colour. Any segment at or above progress is then set back to
                        // normal. For example, progress 25 lights 0–21 low and 22–24 middle and
                        // leaves 25 onward normal.
                        if (i < 22) {
                            if (i <= finalProgress) {
                                drawable.setColor(getResources().getColor(R.color.level_low_color, null));
                            }
                        } else if (22 <= i && i <= 27) {
                            if (i <= finalProgress) {
                                drawable.setColor(getResources().getColor(R.color.level_middle_color, null));
                            }
                        } else if (27 < i) {
                            if (i <= finalProgress) {
                                drawable.setColor(getResources().getColor(R.color.level_hight_color, null));
                            }
                        }
                        if (i >= finalProgress) {
                            drawable.setColor(getResources().getColor(R.color.level_normal_color, null));
                        }
                    } else Tools.loge("Advanced:null=view" + i);
                } else Tools.loge("Advanced:null=" + i);
            }
        });
    }

    /**
     * Builds 32 columns, each a 5×12 dp bar with a 5 dp start margin. With progress 0, every bar
     * gets level_bg_normal. setLevelProgress casts these backgrounds to GradientDrawable, so the
     * level_bg drawables must stay shape drawables.
     */
    private void addLevelView(int progress) {
        level_layout.removeAllViews();
        for (int i = 0; i < 32; i++) {
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
            ll.setClipChildren(false);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    Tools.dip2px(this, 5),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMarginStart(Tools.dip2px(this, 5));
            ll.setLayoutParams(layoutParams);

            View levelView = new View(this);
            levelView.setId(R.id.level_view);
            if (i < 22) {
                if (i <= progress) {
                    levelView.setBackground(getResources().getDrawable(R.drawable.level_bg_low, null));
                }
            } else if (22 <= i && i <= 27) {
                if (i <= progress) {
                    levelView.setBackground(getResources().getDrawable(R.drawable.level_bg_middle, null));
                }
            } else if (27 < i) {
                if (i <= progress) {
                    levelView.setBackground(getResources().getDrawable(R.drawable.level_bg_hight, null));
                }
            }
            if (i >= progress) {
                levelView.setBackground(getResources().getDrawable(R.drawable.level_bg_normal, null));
            }

            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(Tools.dip2px(this, 5),
                    Tools.dip2px(this, 12));
            viewParams.setMargins(0, 0, 0, Tools.dip2px(this, 5));
            levelView.setLayoutParams(viewParams);
            ll.addView(levelView);

            // Short scale ticks go under columns 0, 8, 25, 29 and 31.
            if (i == 0 || 8 == i || 25 == i || 31 == i || 29 == i) {
                View dividerView = new View(this);
                dividerView.setBackgroundColor(getResources().getColor(R.color.scale_bg_color));
                dividerView.setLayoutParams(new LinearLayout.LayoutParams(
                        Tools.dip2px(this, 1),
                        Tools.dip2px(this, 6)));
                ll.addView(dividerView);
            }

            level_layout.addView(ll);
        }
        Tools.loge("addLevelView");
    }

    /**
     * 写
     */
    private void writeMsg(int arg1, int arg2) {
        // After onDestroy sets serviceHandler to null, this and the two read helpers do nothing.
        if (serviceHandler != null) {
            Message m = Message.obtain();
            m.what = 2;
            m.arg1 = arg1;
            m.arg2 = arg2;
            serviceHandler.sendMessage(m);
        }
    }

    /**
     * 读
     */
    private void readDataMsg(int arg1, int delayMillis) {
        if (serviceHandler != null) {
            Message m = Message.obtain();
            m.what = 3;
            m.arg1 = arg1;
            serviceHandler.sendMessageDelayed(m, delayMillis);
        }
    }

    /**
     * arg1 is the start address and arg2 the item count. The delay spaces requests out during
     * polling.
     */
    private void readContinueDataMsg(int arg1, int arg2, int delayMillis) {
        if (serviceHandler != null) {
            Message m = Message.obtain();
            m.what = 5;
            m.arg1 = arg1;
            m.arg2 = arg2;
            serviceHandler.sendMessageDelayed(m, delayMillis);
        }
    }

    /**
     * 日志文本
     */
    private void addUpdateLog(String log) {
        if (log_layout != null) {
            if (log == null || Jalvelor.isRelease) return;//true 正式版
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Keeps at most 7 lines by removing the oldest before adding. Lines containing
                    // "send" or "Recording" are red, "receiver" lines use the normal colour, and
                    // any other line is discarded.
                    if (log_layout.getChildCount() > 6) {
                        log_layout.removeViewAt(0);
                    }
                    TextView textView = new TextView(PD_T1WActivity.this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, 0, 0); //设置间距
                    textView.setLayoutParams(layoutParams);
                    int logColor = ContextCompat.getColor(PD_T1WActivity.this, R.color.setup_normal_color_pressed);
                    if (log.contains("send") || log.contains("Recording")) {//检测到
                        logColor = ContextCompat.getColor(PD_T1WActivity.this, R.color.red);
                    } else if (log.contains("receiver")) {//返回数据
                        logColor = ContextCompat.getColor(PD_T1WActivity.this, R.color.setup_normal_color_pressed);
                    } else return;
                    textView.setTextColor(logColor);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                    textView.setLineSpacing(12, 1.0f);
                    textView.setText(log);
                    log_layout.addView(textView);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the connect and polling loops and detaches the listeners. Writes and reads already
        // queued still run, and onResume restarts everything.
        serviceHandler.removeMessages(0);
        serviceHandler.removeMessages(1);
        Ucmm.getInstance().setDataListener(null);
        Ucmm.getInstance().setOnClickedListener(null);
        Ucmm.getInstance().setLogListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (viewpager_page != null) {
            if (pageChangeCallback != null) viewpager_page.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        // Clears every pending message, quits the looper once queued work ends, and nulls both
        // handlers so later helper calls do nothing.
        serviceHandler.removeCallbacksAndMessages(null);
        serviceHandler.getLooper().quitSafely();
        serviceHandler = null;
        readMainHandler.removeCallbacksAndMessages(null);
        readMainHandler = null;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Tools.log("onMultiWindowModeChanged-------=" + isInMultiWindowMode);
        // Entering multi-window mode closes the loading dialog.
        if (isInMultiWindowMode && loading_dialog != null) loading_dialog.dismiss();
    }

    /**
     * Maps each group of four product IDs to one name: CODE9, CODE14 or CODE18. Any other ID
     * returns null, which leaves the icon unchanged and the name text empty.
     */
    private String getDeviceName() {
        String deviceName = null;
        if (CurrentPID == 1038 || CurrentPID == 1040 || CurrentPID == 1039 || CurrentPID == 1041) {
            deviceName = Ucmm.CODE9;
        } else if (CurrentPID == 1044 || CurrentPID == 1045 || CurrentPID == 1046 || CurrentPID == 1047) {
            deviceName = Ucmm.CODE14;
        } else if (CurrentPID == 1050 || CurrentPID == 1051 || CurrentPID == 1052 || CurrentPID == 1053) {
            deviceName = Ucmm.CODE18;
        }
        return deviceName;
    }

    /**
     * Both maps are rebuilt on every call. A String argument is looked up by name and an Integer
     * argument by product ID; the int CurrentPID arrives boxed as Integer. An unknown key leaves
     * the current image in place.
     */
    private void setDeviceIcon(ImageView imageView, Object obj) {
        Map<String, Integer> stringDrawableMap = new HashMap<String, Integer>() {
            {
                put(Ucmm.CODE9, R.drawable.device1_icon);
                put(Ucmm.CODE14, R.drawable.pd100w_icon);
                put(Ucmm.CODE18, R.drawable.dgm20w_icon);
            }
        };
        Map<Integer, Integer> integerDrawableMap = new HashMap<Integer, Integer>() {
            {
                put(1041, R.drawable.device1_icon);
                put(1047, R.drawable.pd100w_icon);
                put(1053, R.drawable.dgm20w_icon);
                put(1040, R.drawable.device2_icon_camera);
                put(1039, R.drawable.device2_icon_lightning);
                put(1038, R.drawable.device2_icon);
                put(1044, R.drawable.device2_icon);
                put(1045, R.drawable.device2_icon_lightning);
                put(1046, R.drawable.device2_icon_camera);
                put(1050, R.drawable.device2_icon);
                put(1051, R.drawable.device2_icon_lightning);
                put(1052, R.drawable.device2_icon_camera);
            }
        };
        // 检查obj是否是String类型
        if (obj instanceof String) {
            Integer drawableId = stringDrawableMap.get(obj);
            if (drawableId != null) {
                imageView.setImageResource(drawableId);
            }
        }
        // 检查obj是否是Integer类型
        else if (obj instanceof Integer) {
            Integer drawableId = integerDrawableMap.get(obj);
            if (drawableId != null) {
                imageView.setImageResource(drawableId);
            }
        }
    }
}
