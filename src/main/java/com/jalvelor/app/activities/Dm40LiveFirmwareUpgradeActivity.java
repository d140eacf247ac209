/*
 * Shows the current device's serial number and its Rx, Tx1 and Tx2 firmware versions from its Ucmr
 * record. It compares each version with the newer one on record to decide whether the upgrade
 * controls are enabled. readMainHandler reruns initData on some device events and sends
 * zero-filled opcode commands. serviceHandler, on its own HandlerThread, sends command frames with
 * opcode 3 and is quit in onDestroy. A factory reset queues a command, then removes the device
 * record 100 ms later.
 */
package com.jalvelor.app.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.HttpUrlTools;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.customview.UploadProgressView;

import java.util.Arrays;

public class Dm40LiveFirmwareUpgradeActivity extends BActivity implements View.OnClickListener {
    private TextView tv_ResetFactory, Firmware_update_tips;
    private TextView tvSnVersion,tvRxVersion,tvNewTx,tvTx1Version,tvTx1New,tvTx2Version,tvTx2New;
    private Button confirm_button;
    private UploadProgressView uploadProgressView;
    private LinearLayout snLayout;
    private RelativeLayout rlUpdateLog;
    private ImageView ivProduct,ivBack;
    private String deviceName;
    private Handler serviceHandler;
    /**
     * Upgrade flags set by initData; if any one is true, the confirm button is enabled.
     */
    boolean isNewRx, isNewTx, isNewTx2;
    int txState;

    /**
     * Main-looper handler. what 0 reruns initData when the device byte in arg1 is 2, 3, 4 or 50
     * and the current record still exists. what 1 sends an all-zero 62-byte payload with the
     * opcode taken from arg1.
     */
    Handler readMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 检查Activity状态
            if (isFinishing() || isDestroyed()) {
                return;
            }
            
            if (msg.what == 0) {
                // arg1 is cast to byte, so only its low 8 bits are compared against the device
                // codes.
                byte device = (byte) msg.arg1;

                Ucmr ucmr = Ucmm.getInstance().getUcmr(deviceName);
                if (null == ucmr) {
                    return;
                }
                if (device == 2 || device == 3
                        || device == 4 || device == 50) {
                    initData();
                }
            }else if (msg.what == 1) {
                byte[] buffer = new byte[62];
                Arrays.fill(buffer, (byte) 0);
                byte invokeOpcode = (byte) msg.arg1;
                Ucmm.getInstance().send(invokeOpcode, buffer);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dm40_upgrade);
        initView();
        initReadHandler();
        initData();
        initListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != serviceHandler) {
            serviceHandler.getLooper().quitSafely();
        }
    }
    /**
     * Same background sender as in the info screen: what 0 builds a frame from command and device
     * ids, and what 2 prepends the little-endian command id to the bundle's "params". Both use
     * opcode 3.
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
        confirm_button = findViewById(R.id.confirm_button);
        ivBack = findViewById(R.id.ivBack);
        uploadProgressView = findViewById(R.id.centerView);
        tvSnVersion = findViewById(R.id.tvSnVersion);
        tvRxVersion = findViewById(R.id.tvRxVersion);
        tvNewTx = findViewById(R.id.tvNewTx);
        tvTx1Version = findViewById(R.id.tvTx1Version);
        tvTx1New = findViewById(R.id.tvTx1New);
        tvTx2Version = findViewById(R.id.tvTx2Version);
        tvTx2New = findViewById(R.id.tvTx2New);
        snLayout = findViewById(R.id.snLayout);
        Firmware_update_tips = findViewById(R.id.Firmware_update_tips);
        rlUpdateLog = findViewById(R.id.rlUpdateLog);

    }


    /**
     * Can run again after onCreate through readMainHandler, so it rereads the current device name
     * each time. A missing record hides the product image, if that view is bound, and stops before
     * any rows are touched.
     */
    private void initData() {
        Ucmm dhdCallManager = Ucmm.getInstance();
        deviceName = dhdCallManager.getCur();
        Ucmr ucmr = dhdCallManager.getUcmr(deviceName);
        if (null == ucmr) {
            if (null != ivProduct) {
                ivProduct.setVisibility(View.GONE);
            }
            return;
        }

        // 加载产品图片
        if (null != ivProduct) {
            ivProduct.setImageResource(R.mipmap.icon_dm40_main);
        }

        txState = ucmr.getTxState();

        // The serial row is shown only when the record has a serial number.
        if (null != ucmr.getSerialNumber()) {
            snLayout.setVisibility(View.VISIBLE);
            tvSnVersion.setText(ucmr.getSerialNumber());
        }
        String newTx_version = ucmr.getNewTx_version();
        // A true result from compareVersion marks that part as upgradable, which drives the enable
        // logic below. Both Tx rows compare against the same newTx_version.
        isNewRx = Util.compareVersion(ucmr.getCurRx_version(), ucmr.getNewRx_version());

        String curTx1_version = ucmr.getCurTx1_version();
        String curTx2_version = ucmr.getCurTx2_version();

        // A version row is shown only when its current version is known. Each Tx flag is
        // reassigned only in that case, so it otherwise keeps its value from an earlier call.
        if (null != curTx1_version) {
            findViewById(R.id.Tx1_layout).setVisibility(View.VISIBLE);
            tvTx1Version.setText(curTx1_version);
            if (isNewTx = Util.compareVersion(curTx1_version, newTx_version)) {
                tvTx1New.setVisibility(View.VISIBLE);
            } else {
                tvTx1New.setVisibility(View.GONE);
            }
        }

        if (null != curTx2_version) {
            findViewById(R.id.Tx2_layout).setVisibility(View.VISIBLE);
            tvTx2Version.setText(curTx2_version);
            if (isNewTx2 = Util.compareVersion(curTx2_version, newTx_version)) {
                tvTx2New.setVisibility(View.VISIBLE);
            } else {
                tvTx2New.setVisibility(View.GONE);
            }
        }
        // 检查是否需要升级
        if (!(isNewRx || isNewTx || isNewTx2)) {
            confirm_button.setEnabled(false);
            uploadProgressView.setCenterIcon(ContextCompat.getDrawable(this, R.drawable.update_icon_disable));
            findViewById(R.id.upgrade_tipIcon).setEnabled(false);
            Firmware_update_tips.setText(R.string.No_upgrade_required);
        }  else {
            confirm_button.setEnabled(true);
            uploadProgressView.setCenterIcon(ContextCompat.getDrawable(this, R.drawable.updataicon_dark));
            findViewById(R.id.upgrade_tipIcon).setEnabled(true);
            Firmware_update_tips.setText(R.string.Discovering_new_firmware);
            HttpUrlTools.getInstance().downLoad("http://203.0.113.10/dnfile_test.aspx?f_sn=68", "WM650_UpdateLog.json", 0);
        }

    }

    /**
     * Posts a what-1 message, so readMainHandler sends the opcode with an all-zero payload on the
     * main thread.
     */
    private void writeCmdMsg(byte invokeOpcode){
        if (null == readMainHandler) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 1;
        msg.arg1 = invokeOpcode;
        readMainHandler.sendMessage(msg);
    }


    private void initListener() {
        tv_ResetFactory.setOnClickListener(this);
        confirm_button.setOnClickListener(this);
        ivBack.setOnClickListener(this);
    }



    /**
     * Only reset and back are handled here; confirm_button is registered on this listener but has
     * no case, so its clicks do nothing in this method.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_ResetFactory:
                Dialog dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
                Jalvelor.getInstance().showConfirmTipsDialog(dialog, R.string.Restore_factory_title,R.string.Restore_factory_tips, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The reset command is only queued on serviceHandler; the device record is
                        // removed 100 ms later on the main thread.
                        writeMsg(0x20AE, 1);
                        // 延迟100ms后移除设备
                        tv_ResetFactory.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //恢复出厂设置后移除当前设备
                                Ucmm dhdCallManager = Ucmm.getInstance();
                                Ucmr ucmr = dhdCallManager.getUcmr(deviceName);
                                // The record is removed by product id if it still exists;
                                // navigation through ccActivity(1) and the dismiss run either way.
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
