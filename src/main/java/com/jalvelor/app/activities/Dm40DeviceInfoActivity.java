/*
 * Shows the current device's name and its Rx and Tx1 firmware versions, and offers copying that
 * info and a factory reset. onResume sends a request with opcode 4 and registers a listener. The
 * listener splits each 64-byte frame into 4-byte reports and posts them to readHandler, which
 * writes the versions into the text views on the main thread. Outgoing commands go through
 * serviceHandler on its own HandlerThread, and onDestroy quits that looper. initData sets
 * isWireProduct from the product id, and both the row layout and how the 0x0B report is shown
 * depend on that flag.
 */
package com.jalvelor.app.activities;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.listener.DataListener;
import com.jalvelor.app.utils.DhdCommonUtils;
import com.jalvelor.app.utils.LogUtils;
import com.jalvelor.app.utils.ToastUtils;
import com.jalvelor.app.utils.UsbCommunicationUtil;

import java.util.Arrays;

public class Dm40DeviceInfoActivity extends BActivity implements View.OnClickListener {
    /**
     * View references filled by initView; onCreate calls it before initData and initListener,
     * which dereference them.
     */
    private TextView tv_ResetFactory,tvRxVersion,tvTx1Version,tv_device_name;
    private TextView tvNewTx,tvTx1New;
    private LinearLayout Rx_layout,Tx1_layout,copy_button;
    private ImageView ivProduct,ivBack;
    private String deviceName;
    private Handler serviceHandler;
    /**
     * Set from version reports on the main thread; 0x0B and 0x0C both store into tx1Version, and
     * 0x0D stores into tx2Version.
     */
    public String rxVersion, tx1Version, tx2Version;
    int txState;

    // 添加主线程Handler
    Handler readHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 检查Activity状态
            if (isFinishing() || isDestroyed()) {
                return;
            }
            
            Bundle data = msg.getData();
            if (data == null) {
                Tools.log(" readMainHandler valueByte is empty");
                return;
            }
            byte[] value = data.getByteArray("valueByte");
            // Each report carries exactly two value bytes, so any other length is dropped; only
            // what 0 is handled below.
            if (value == null || value.length != (byte) 2){
                return;
            }
            switch (msg.what){
                case 0:
                    int reportId = msg.arg1;
                    int device = msg.arg2;
                    InitRandomData(reportId, value, device);
                    break;
            }
        }
    };
    /**
     * Dispatches one report by its 16-bit id; ids other than 0x0B, 0x0C and 0x0D are ignored.
     */
    private void InitRandomData(int reportId, byte[] value, int device) {
        String randomData;
        switch (reportId){
            case 0x0B://Rx version
                LogUtils.d("Rx_version_000B  "+Arrays.toString(value));
                // value[0] is a signed byte, so 0 and anything from 0x80 up (for example 0x85,
                // which reads as -123) fail this test and leave the row unchanged.
                if (value[0] > 0) {
                    tx1Version =  UsbCommunicationUtil.getInstance().formatVersion(value[0]);
                    randomData = tx1Version;
                    tvRxVersion.setText(randomData);
                    // Wired products hide the Rx row (see initData), so this report is also
                    // written into the visible Tx1 row.
                    if (isWireProduct) {
                        tvTx1Version.setText(tx1Version);
                    }
                }
                break;
            case 0x0C://Tx1 version
                LogUtils.d("Tx1_version_000C  "+Arrays.toString(value));
                // Same signed-byte rule as for 0x0B: only 1 to 127 update the Tx1 row.
                if (value[0] > 0) {
                    tx1Version =   UsbCommunicationUtil.getInstance().formatVersion(value[0]);
                    randomData = tx1Version;
                    tvTx1Version.setText(randomData);
                }
                break;
            // The screen has no Tx2 row, so this report is only kept.
            case 0x0D://Tx2 version
                LogUtils.d("Tx2_version_000D 33 "+Arrays.toString(value));
                if (value[0] > 0) {
                    tx2Version =  UsbCommunicationUtil.getInstance().formatVersion(value[0]);
                }
                break;
        }
    }

    /**
     * Written by initData during onCreate and read by InitRandomData when reports arrive, so it is
     * set before any report is handled.
     */
    private boolean isWireProduct = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dm40live_device_info);
        setTransparentStatusBar();
        // Views must be bound before initData fills them; the read handler is created before the
        // listeners, so writeMsg has a handler once a click can reach it.
        initView();
        initReadHandler();
        initData();
        initListener();
    }

    /**
     * Lets the layout draw under a transparent status bar. The window is null-checked first.
     */
    private void setTransparentStatusBar() {
        Window window =getWindow();
        if (window == null) {
            return;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Creates serviceHandler on a new HandlerThread so that sends to Ucmm run off the main thread.
     * what 0 builds a read/write frame from command and device ids; what 2 prefixes the "params"
     * bytes from the bundle with the little-endian command id. Both send with opcode 3.
     */
    private void initReadHandler() {
        // 初始化handler
        HandlerThread mHandlerThread = new HandlerThread("Dm40LiveFirmwareUpgradeActivity");
        mHandlerThread.start();
        serviceHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 检查Activity状态
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                
                if (msg.what == 0){
                    int commandId = msg.arg1;
                    int deviceId = msg.arg2;
                    byte[] writeData = Util.buildrwData(commandId, deviceId);
                    Ucmm.getInstance().send((byte) 3, writeData);
                }
                if (msg.what == 2){
                    int commandId = msg.arg1;
                    byte[] cmdData = Util.littleEndian(commandId);
                    Bundle bundle = msg.getData();
                    // A what-2 message without a bundle or "params" array is dropped without
                    // sending.
                    if (null == bundle) {
                        return;
                    }
                    byte[] params = bundle.getByteArray("params");
                    if (null == params) {
                        return;
                    }
                    byte[] writeData = Util.concat(cmdData, params);
                    Ucmm.getInstance().send((byte) 3, writeData);
                }

            }
        };

    }
    /**
     * Queues a what-0 command on the background thread; before initReadHandler runs, the call does
     * nothing.
     */
    private void writeMsg(int commandId, int deviceId){
        if (null == serviceHandler) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 0;
        msg.arg1 = commandId;
        msg.arg2 = deviceId;
        serviceHandler.sendMessage(msg);
    }

    private void initView() {
        tv_ResetFactory = findViewById(R.id.tv_ResetFactory);
        copy_button = findViewById(R.id.copy_button);
        ivBack = findViewById(R.id.ivBack);
        tvRxVersion = findViewById(R.id.tvRxVersion);
        tvNewTx = findViewById(R.id.tvNewTx);
        tvTx1Version = findViewById(R.id.tvTx1Version);
        tvTx1New = findViewById(R.id.tvTx1New);
        ivProduct = findViewById(R.id.ivProduct);
        tv_device_name = findViewById(R.id.tv_device_name);
        Tx1_layout = findViewById(R.id.Tx1_layout);
        Rx_layout = findViewById(R.id.Rx_layout);

    }

    /**
     * Reads the current device record from Ucmm. Product ids 1058 and 1043 select the wired
     * layout, which shows only the Tx1 row; any other id shows both the Rx and Tx1 rows.
     */
    private void initData() {
        Ucmm dhdCallManager = Ucmm.getInstance();
        deviceName = dhdCallManager.getCur();
        Ucmr ucmr = dhdCallManager.getUcmr(deviceName);
        int product_id = ucmr.getProductID();
        tv_device_name.setText(deviceName);
        ivProduct.setImageResource(R.mipmap.icon_dm40_main);
        txState = ucmr.getTxState();

        if (product_id == 1058 || product_id == 1043) {
            Tx1_layout.setVisibility(View.VISIBLE);
            Rx_layout.setVisibility(View.GONE);
            isWireProduct = true;
        } else {
            isWireProduct = false;
            Rx_layout.setVisibility(View.VISIBLE);
            Tx1_layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The request is sent again on every resume, and the listener is registered again, so the
        // version rows refresh each time the screen returns.
        Ucmm.getInstance().send((byte) 4, UdR.reqInitData(DhdCommonUtils.deviceInfoCmdList));
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] bytes) {
                Log.d("ConnectionRetryManager", "l: " + Arrays.toString(bytes));
                // 检查Activity状态
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                
                // Only 64-byte frames whose byte 4 is device 3 or 4 are parsed; everything else is
                // ignored.
                if (bytes.length != 64) {
                    return;
                }
                if (null == readHandler) {
                    finish();
                }
                byte device = bytes[4];
                if ((device != 3) && (device != 4) ) {
                    return;
                }
                if (null == readHandler) {
                    return;
                }
                // parseDataByR4B yields packed reports of 4 bytes each, a 2-byte id followed by a
                // 2-byte value. For example, 8 bytes give reportCount 2, read at temp[0..3] and
                // temp[4..7]; trailing bytes short of a full 4 are not read.
                byte[] temp = Util.parseDataByR4B(bytes);
                int reportCount = temp.length/4;
                if((reportCount==1)&&(temp.length<4)) {
                    return;
                }
                for (int a=0; a<reportCount; a++){
                    byte[] reportByte = new byte[4];
                    byte[] reportId = new byte[2];
                    byte[] valueByte = new byte[2];
                    if (reportCount!=1) {
                        //If Report information is more than one, copy Report Word length data
                        for (int i=a*4,q=0; i<(a+1)*4; i++,q++) {
                            reportByte[q] = temp[i];
                        }
                    }
                    for (int b=0; b<2; b++) {
                        //with a single report read the data directly, otherwise read the copied report
                        reportId[b] = reportCount==1?temp[b]:reportByte[b];
                        valueByte[b] = reportCount==1?temp[b+2]:reportByte[b+2];
                    }
                    // Util.bytToInt turns the two id bytes into the report id that InitRandomData
                    // switches on (0x0B, 0x0C, 0x0D).
                    int IdNew = Util.bytToInt(reportId);
                    if (IdNew == 0x20B8) {
                        LogUtils.d("dddddddd  "+Arrays.toString(valueByte));
                    }
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("valueByte", valueByte);
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.arg1 = IdNew;
                    // The device byte travels in arg2 and the value in the "valueByte" bundle
                    // entry, matching what readHandler reads back.
                    msg.arg2 = device;
                    msg.setData(bundle);
                    readHandler.sendMessage(msg);
                }


            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != serviceHandler) {
            // quitSafely still delivers messages that are already due and drops later ones, then
            // the background thread ends.
            serviceHandler.getLooper().quitSafely();
        }
    }

    private void initListener() {
        tv_ResetFactory.setOnClickListener(this);
        copy_button.setOnClickListener(this);
        ivBack.setOnClickListener(this);
    }

    /**
     * Builds plain text from whichever rows are visible. A wired product gives "Microphone:" plus
     * the name, then "\r\n Mic:V " plus the Tx1 version. Other products also get "\r\n RX:V " plus
     * the Rx version before the Mic line.
     */
    private void copyDeviceInfo() {
        // 获取剪贴板管理器
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        Ucmm dhdCallManager = Ucmm.getInstance();
        dhdCallManager.getUcmr(deviceName);

        StringBuilder sb = new StringBuilder();

        sb.append("Microphone:");
        if (null != tv_device_name.getText()) {
            sb.append(tv_device_name.getText());
        }

        if (findViewById(R.id.Rx_layout).getVisibility() == View.VISIBLE) {
            sb.append("\r\n");
            sb.append(" RX:V ");
            sb.append(tvRxVersion.getText());
        }
        if (findViewById(R.id.Tx1_layout).getVisibility() == View.VISIBLE) {
            sb.append("\r\n");
            sb.append(" Mic:V ");
            sb.append(tvTx1Version.getText());
        }
        // 创建剪贴数据
        ClipData clip = ClipData.newPlainText("label", sb.toString());
        // 设置剪贴数据到剪贴板
        clipboard.setPrimaryClip(clip);
        ToastUtils.showShort(R.string.Copy_successful);
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.copy_button:
                copyDeviceInfo();
                break;
            case R.id.tv_ResetFactory:
                // The dialog is built on the top activity from Jalvelor instead of on this
                // activity.
                Dialog dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
                Jalvelor.getInstance().showConfirmTipsDialog(dialog, R.string.Restore_factory_title,R.string.Restore_factory_tips, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Command 0x20AE for device 1 is only queued on the background thread
                        // here; removing the device record waits 100 ms on the main thread after
                        // that.
                        writeMsg(0x20AE, 1);
                        // 延迟100ms后移除设备
                        tv_ResetFactory.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //恢复出厂设置后移除当前设备
                                Ucmm dhdCallManager = Ucmm.getInstance();
                                Ucmr ucmr = dhdCallManager.getUcmr(deviceName);
                                // Removal is keyed by product id, and it is skipped if the record
                                // is already gone; ccActivity(1) and the dismiss still run.
                                if (null != ucmr) {
                                    dhdCallManager.remove(ucmr.getProductID());
                                }
                                Jalvelor.getInstance().ccActivity(1);
                                dialog.dismiss();
                            }
                        }, 100);
                    }
                });
                break;
            case R.id.ivBack:
                finish();
                break;
        }
    }
}
