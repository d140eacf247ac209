/*
 * Runs the firmware upgrade screen for the selected model's Rx unit and one or two Tx units. It
 * reads current and new versions from the model's Ucmr record, shows which units can be upgraded,
 * downloads the chosen image and streams it to the device in the chunks the device asks for.
 * Device replies reach a data listener set in onResume and become messages for two main-looper
 * handlers: readMainHandler sends query commands and handles version and state replies, and
 * writeMainHandler runs the upgrade steps. Download, log and network events arrive as broadcasts
 * to an inner receiver that feeds the same handlers. UpdateState holds the chosen target or a
 * failure, and a 25-second countdown fails the upgrade when no step finishes in time.
 */
package com.jalvelor.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.HttpUrlTools;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.listener.DataListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upgrade screen; state flows from the Ucmr lookup in InitUI, through the select dialog choosing
 * UpdateState, into writeMainHandler steps 0, 1, 3 and 4 driven by broadcasts and device replies.
 */
public class UpgradeActivity extends BActivity implements View.OnClickListener {

    LinearLayout log_layout;
    LinearLayout SN_layout;
    LinearLayout progressTv_layout;
    TextView progress_value;
    TextView RX_Version;
    TextView TX1_Version;
    TextView TX2_Version;
    TextView SN_Version;
    ImageView back_deviceMain;
    ImageView show_SN;
    TextView Firmware_update_tips;
    ImageView UpdateIcon;
    View upgrade_tipIcon;
    TextView tv_ResetFactory;
    Button confirm_button;

    private CircleProgressView progressView;
    /**
     * Local file names of the downloaded images, stored directly under the app files directory;
     * DownloadBinFile writes one and readBinFile reads it back, both choosing the name from the
     * same UpdateState value.
     */
    private final String Rx_TypeC_fileName = "RX_TypeC_ota.bin";
    private final String Rx_Camera_fileName = "RX_Camera_ota.bin";
    private final String Rx_Lightning_fileName = "RX_Lightning_ota.bin";
    private final String Tx_fileName = "TX_ota.bin";
    /**
     * Whole firmware image loaded by readBinFile; the offsets and counts the device requests index
     * into it, and its length is the denominator of the progress percentage.
     */
    private byte[] packageData;

    /**
     * Current versions come from the Ucmr record and stay null until the device reports them;
     * InitUI queries any that are missing.
     */
    private String curRx_version = null;
    private String curTx1_version = null;
    private String curTx2_version = null;
    /**
     * Latest available versions copied from the Ucmr record; null when no update check has
     * succeeded, which showSelectDialog treats as nothing to offer.
     */
    private String newRx_version = null;
    private String newTx_version = null;
    /**
     * Results of Util.compareVersion(current, new) per unit; they decide which Update tips are
     * visible, whether confirm is enabled and which rows the select dialog shows.
     */
    private boolean Rx_isUpdate = false;
    private boolean Tx1_isUpdate = false;
    private boolean Tx2_isUpdate = false;
    /**
     * Set on the first download-success broadcast so a repeated broadcast cannot load the file and
     * send the start command a second time; nothing in this class clears it.
     */
    private boolean isUpdating = false;

    private int progressCount = 0;
    private int UpdateState = 0;//0:Not Update  -1:Update Failed  2:Rx TypeC  3:Tx1  4:Tx2  5:Rx Camera  6:Rx Lightning
    /**
     * Download attempts for the current upgrade; DownloadBinFile increments it before each request
     * and gives up once it is above 2, so attempts 0, 1 and 2 run and the call that finds 3
     * reports failure.
     */
    private int DownloadCount = 0;
    DevicesUpgradeReceiver msgBroadcastReceiver;
    /**
     * Guards unregisterUpgradeReceiver, which several failure paths and onDestroy all call;
     * unregistering an already removed receiver would throw IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * Key of the Ucmr record this screen works on; captured once in onCreate and written back to
     * Ucmm on every resume.
     */
    private String currentSelectModelCode;
    /**
     * Single warning dialog reused by showWarmingDialog; every failure and finish path hides it
     * before showing its own result dialog.
     */
    private Dialog warmingDialog;
    private Dialog selectDialog;
    private int TxState = 0;//1:Tx1 connected  2:Tx2 connected  3:Tx1 and Tx2 connected
    /**
     * StateRetry counts resends of command 50 while isConnect is false; a reply to 50 sets
     * isConnect and ends the retry loop in readMainHandler.
     */
    private int StateRetry = 0;
    private boolean isConnect = false;
    /**
     * Resend limit for command 50: the first send plus four resends one second apart, after which
     * the device record is dropped.
     */
    private static final int MIX_RETRY = 4;
    /**
     * Milliseconds allowed for each upgrade step before countDownTimer.onFinish marks the upgrade
     * failed.
     */
    private final int TIMEOUT_LIMIT = 25 * 1000;

    /**
     * Starts the upgrade screen with request code 1; a null caller is ignored. The screen may
     * later set RESULT_OK when the device stops answering.
     */
    public static void goToActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, UpgradeActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        // Keeps the display on so the screen stays awake while chunks are streamed to the device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        progressView = (CircleProgressView) findViewById(R.id.upgrade_progress);
        progress_value = (TextView) findViewById(R.id.progress_value);
        UpdateIcon = (ImageView) findViewById(R.id.UpdateIcon);
        progressTv_layout = (LinearLayout) findViewById(R.id.progressTv_layout);
        Firmware_update_tips = (TextView) findViewById(R.id.Firmware_update_tips);
        upgrade_tipIcon = (View) findViewById(R.id.upgrade_tipIcon);
        back_deviceMain = (ImageView) findViewById(R.id.back_deviceMain);
        show_SN = (ImageView) findViewById(R.id.show_SN);
        log_layout = (LinearLayout) findViewById(R.id.log_layout);
        confirm_button = (Button) findViewById(R.id.confirm_button);
        SN_layout = (LinearLayout) findViewById(R.id.SN_layout);
        RX_Version = (TextView) findViewById(R.id.RX_Version);
        TX1_Version = (TextView) findViewById(R.id.TX1_Version);
        TX2_Version = (TextView) findViewById(R.id.TX2_Version);
        SN_Version = (TextView) findViewById(R.id.SN_Version);
        tv_ResetFactory = (TextView) findViewById(R.id.tv_ResetFactory);
        show_SN.setOnClickListener(this);
        back_deviceMain.setOnClickListener(this);
        tv_ResetFactory.setOnClickListener(this);
        confirm_button.setOnClickListener(this);

        findViewById(R.id.version_layout).setOnClickListener(this);
        findViewById(R.id.bt_close_tips).setOnClickListener(this);
        // Must be read before InitUI, which looks up the Ucmr record by this key.
        currentSelectModelCode = Ucmm.getInstance().getCur();
        //Register Receiver
        msgBroadcastReceiver = new DevicesUpgradeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.download_succeed");
        intentFilter.addAction("com.android.download_failed");
        intentFilter.addAction("com.android.download_succeed_log");
        intentFilter.addAction("com.android.download_failed_Log");
        intentFilter.addAction("com.android.version_success");
        intentFilter.addAction("com.android.network_connect");
        intentFilter.addAction("com.android.network_disconnect");
        // Registered as not exported, so only broadcasts from this app or the system reach it; the
        // flag lets later code unregister it exactly once.
        ContextCompat.registerReceiver(this, msgBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;

        // Watches the default network so a regained connection triggers an update check and a lost
        // one clears the offered versions.
        networkService = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (networkService != null) {
            networkService.registerDefaultNetworkCallback(networkCallback);
        }

        // InitUI can call writeCmdMsg here because readMainHandler is a field initializer and
        // already exists; writeMainHandler is built afterwards, which is fine because InitUI never
        // posts to it.
        InitUI();
        warmingDialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
        // Must run before any device data or download broadcast arrives, because both post to
        // writeMainHandler; the receiver skips everything while it is null.
        InitWriteHandler();

    }

    /**
     * Redraws the version rows from the Ucmr record and recomputes the three update flags; with no
     * record it does nothing. It is called from onCreate, offline resume, version and disconnect
     * broadcasts, device replies and showSelectDialog, so it must stay repeatable. A missing
     * version triggers a query command whose reply reruns it.
     */
    private void InitUI() {
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr != null) {
            TxState = ucmr.getTxState();
            // TxState 0 means no Tx is connected; ccActivity(1) is called, but the rest of the
            // redraw still runs.
            if (TxState == 0) {
                Jalvelor.getInstance().ccActivity(1);
            }
            if (ucmr.getSerialNumber() != null) {
                SN_Version.setText(ucmr.getSerialNumber());
            }
            newTx_version = ucmr.getNewTx_version();
            newRx_version = ucmr.getNewRx_version();
            if (ucmr.getCurRx_version() != null) {
                curRx_version = ucmr.getCurRx_version();
                findViewById(R.id.Rx_layout).setVisibility(View.VISIBLE);
                RX_Version.setText(curRx_version);
                // newRx_version may be null when no update check succeeded; the flag then comes
                // straight from Util.compareVersion with a null new version.
                Rx_isUpdate = Util.compareVersion(curRx_version, newRx_version);
                if (Rx_isUpdate) {
                    findViewById(R.id.Rx_UpdateTips).setVisibility(View.VISIBLE);

                } else {
                    findViewById(R.id.Rx_UpdateTips).setVisibility(View.GONE);
                }

            } else {
                findViewById(R.id.Rx_layout).setVisibility(View.GONE);
                // No Rx version yet, so command 50 is sent; the device reply comes back as id 86
                // command 50 and readMainHandler reruns InitUI.
                writeCmdMsg((byte) 50);
            }
            if (ucmr.getCurTx1_version() != null) {
                curTx1_version = ucmr.getCurTx1_version();
                findViewById(R.id.Tx1_layout).setVisibility(View.VISIBLE);
                TX1_Version.setText(curTx1_version);
                Tx1_isUpdate = Util.compareVersion(curTx1_version, newTx_version);
                if (Tx1_isUpdate) {
                    findViewById(R.id.Tx1_UpdateTips).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.Tx1_UpdateTips).setVisibility(View.GONE);
                }
            } else {
                // A missing Tx1 version is queried only when TxState says Tx1 is connected (1 or
                // 3); otherwise its row is hidden.
                if (TxState == 1 || TxState == 3) {
                    //Query Tx1 version
                    writeCmdMsg((byte) 3);
                } else {
                    findViewById(R.id.Tx1_layout).setVisibility(View.GONE);
                }
            }
            if (ucmr.getCurTx2_version() != null) {
                curTx2_version = ucmr.getCurTx2_version();
                findViewById(R.id.Tx2_layout).setVisibility(View.VISIBLE);
                TX2_Version.setText(curTx2_version);
                Tx2_isUpdate = Util.compareVersion(curTx2_version, newTx_version);
                if (Tx2_isUpdate) {
                    findViewById(R.id.Tx2_UpdateTips).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.Tx2_UpdateTips).setVisibility(View.GONE);
                }
            } else {
                // Same rule for Tx2: query with command 4 when TxState is 2 or 3, hide the row
                // otherwise.
                if (TxState == 2 || TxState == 3) {
                    //Query Tx2 version
                    writeCmdMsg((byte) 4);
                } else {
                    findViewById(R.id.Tx2_layout).setVisibility(View.GONE);
                }
            }

            if (TxState != 3) {
                SN_layout.setVisibility(View.GONE);
                show_SN.setVisibility(View.GONE);
            } else {
                SN_layout.setVisibility(View.GONE);
                show_SN.setVisibility(View.GONE);
            }
            // With nothing to upgrade the confirm button and tip icon are disabled and the log
            // area shows a single No log entry.
            if (!Rx_isUpdate && !Tx1_isUpdate && !Tx2_isUpdate) {
                confirm_button.setEnabled(false);
                UpdateIcon.setImageResource(R.drawable.update_icon_disable);
                findViewById(R.id.upgrade_tipIcon).setEnabled(false);
                Firmware_update_tips.setText(R.string.No_upgrade_required);
                addUpdateLog(null);
            } else {
                // Enables upgrading and requests the update log as style 0; its result arrives as
                // the download_succeed_log or download_failed_Log broadcast handled in
                // DevicesUpgradeReceiver.
                confirm_button.setEnabled(true);
                UpdateIcon.setImageResource(R.drawable.updataicon_dark);
                findViewById(R.id.upgrade_tipIcon).setEnabled(true);
                Firmware_update_tips.setText(R.string.Discovering_new_firmware);
                //Get UpdateLog
                HttpUrlTools.getInstance().downLoad("http://203.0.113.10/dnfile_test.aspx?f_sn=68", "WM650_UpdateLog.json", 0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the selected model in Ucmm, since another screen may have changed it while this
        // one was paused.
        Ucmm.getInstance().setCur(currentSelectModelCode);
        // The listener is replaced on every resume and cleared in onPause, so device data is
        // handled only while this screen is in front. Byte 0 of each frame picks the family: 85
        // for upgrade replies and 86 for query replies.
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] bytes) {
                // Frames can arrive after finish starts; they are dropped so no view or dialog is
                // touched on a dying activity.
                if (!isFinishing() && !isDestroyed()) {
                    byte id = bytes[0];
                    if (id == 85) {
                        byte cmdType = bytes[1];
                        // cmdType 2 answers the start command sent in writeMainHandler step 1;
                        // bytes[2] equal to 1 means accepted, any other value fails the upgrade at
                        // once.
                        if (cmdType == 2) {
                            byte updateStyle = bytes[2];
                            if (updateStyle == 1) {
                                //Update Logic start
                                Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                                if (ucmr != null) {
                                    Jalvelor.getInstance().SetCurUpdatePid(ucmr.getProductID());
                                    // Restarts the step deadline while waiting for the device's
                                    // first chunk request.
                                    countDownTimer.start();
                                    Tools.loge("Start_upgrading_firmware ==" + ucmr.getProductID());
                                }
                            } else {
                                if (warmingDialog.isShowing()) {
                                    warmingDialog.hide();
                                }
                                // UpdateState -1 marks a final failure; showWarmingDialog no
                                // longer appears and onKeyDown still blocks the first back press.
                                UpdateState = -1;
                                Firmware_update_tips.setText(R.string.Upgrade_failed);
                                String UpdateLog = getResources().getString(R.string.Upgrade_failed_tips);
                                countDownTimer.cancel();
                                unregisterUpgradeReceiver();
                                Dialog faildialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
                                Jalvelor.getInstance().showUpdateTipsDialog(faildialog, R.string.Upgrade_failed, R.drawable.update_failed, UpdateLog, null, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Jalvelor.getInstance().isHasDialog = false;
                                        Jalvelor.getInstance().SetCurUpdatePid(0);
                                        Jalvelor.getInstance().ccActivity(1);
                                        faildialog.dismiss();

                                    }
                                });
                            }
                        } else if (cmdType == 112) {
                            // cmdType 112 is a chunk request: the offset and byte count are read
                            // with Tools.bytesToInt at positions 2 and 6 and handed to
                            // writeMainHandler step 3 so sending runs on the main looper.
                            int offsetPos = Tools.bytesToInt(bytes, 2);
                            int dataCount = Tools.bytesToInt(bytes, 6);
                            Bundle bundle = new Bundle();
                            bundle.putInt("offsetPos", offsetPos);
                            bundle.putInt("dataCount", dataCount);
                            final Message msg = Message.obtain();
                            msg.what = 3;
                            msg.setData(bundle);
                            writeMainHandler.sendMessage(msg);
                        } else if (cmdType == 1) {
                            Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                            if (ucmr != null) {
                                Tools.loge("EVT_UpdateFinished" + UpdateState + " == " + currentSelectModelCode);
                                Ucmm.getInstance().remove(ucmr.getProductID());
                            }
                            countDownTimer.cancel();

                            Message msg = Message.obtain();
                            msg.what = 4;
                            msg.arg1 = bytes[2];//Update result
                            writeMainHandler.sendMessageDelayed(msg, 2000);
                        }
                    } else if (id == 86) {
                        // Query replies; only commands 50, 2, 3, 4 and 23 are forwarded. Masking
                        // with 0xff keeps arg1 in 0..255, and readMainHandler casts it back to a
                        // byte, so the comparison values survive the round trip.
                        byte command = bytes[1];
                        if (50 == command || 2 == command || 3 == command ||
                                4 == command || 23 == command) {
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.arg1 = bytes[1] & 0xff;
                            readMainHandler.sendMessage(msg);
                        }
                    }
                }
            }
        });
        // Starts a fresh command 50 retry loop on every resume: not connected yet and no resends
        // used.
        isConnect = false;
        StateRetry=0;
        //Reset packageData
        if (packageData != null && UpdateState == 0) Arrays.fill(packageData, (byte) 0);
        // Queues the Rx version query (50), which retries itself, then the Tx connection state
        // query (23).
        writeCmdMsg((byte) 50);
        writeCmdMsg((byte) 23);
        Jalvelor.getInstance().isUpdate = false;
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr != null) {
            // Online, the record is asked to check for updates; offline, the new versions and all
            // three flags are cleared and InitUI redraws, which leaves confirm disabled.
            if (HttpUrlTools.isConnectedAvailableNetwork(UpgradeActivity.this)) {
                ucmr.sendCheckUpdate();
            } else {
                ucmr.setNewTx_version(null);
                ucmr.setNewRx_version(null);
                Rx_isUpdate = false;
                Tx1_isUpdate = false;
                Tx2_isUpdate = false;
                InitUI();
            }
        }
    }

    /**
     * Runs the upgrade steps; created in InitWriteHandler and set to null in onDestroy, which the
     * receiver checks before posting.
     */
    private Handler writeMainHandler;

    /**
     * Builds the step handler once; a second call keeps the existing one. Steps: 0 start a
     * download, 1 load the file and send the start command, 3 send a requested chunk, 4 show the
     * final result.
     */
    void InitWriteHandler() {
        if (writeMainHandler != null) return;
        writeMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    // Step 0 is posted both when the user picks a target and after each failed
                    // download broadcast, so every retry passes through DownloadBinFile's attempt
                    // limit.
                    countDownTimer.start();
                    UpdateIcon.setVisibility(View.GONE);
                    progressTv_layout.setVisibility(View.VISIBLE);
                    upgrade_tipIcon.setVisibility(View.GONE);
                    Firmware_update_tips.setText(R.string.Start_downloading);
                    DownloadBinFile();
                } else if (msg.what == 1) {
                    // Step 1: msg.arg1 is the UpdateState taken from the download-success
                    // broadcast and selects which local file readBinFile loads.
                    countDownTimer.cancel();
                    int msgArg = msg.arg1;
                    Firmware_update_tips.setText(R.string.Firmware_preparing);
                    Tools.log("msg.what == 1h---------d");
                    boolean result = readBinFile(msgArg);
                    if (result) {
                        // Progress runs 5% after download, 10% once the image is loaded, and then
                        // 10 to 100 as chunks are sent.
                        progressView.setProgress(10, 1000);
                        progress_value.setText(String.valueOf(10));
                        byte[] databuf = new byte[62];
                        Arrays.fill(databuf, (byte) 0);
                        //Upgrade target: 0 for Rx, 1 for Tx1 (or the only Tx), 2 for Tx2 when both Tx are connected
                        if (msgArg == 3) {
                            // Example: target 4 with only one Tx connected (TxState 1 or 2) goes
                            // to slot 1, since that Tx is addressed as the only one.
                            databuf[0] = 1;
                        } else if (msgArg == 4) {
                            if (TxState == 3) {
                                databuf[0] = 2;
                            } else {
                                databuf[0] = 1;
                            }
                        } else {
                            databuf[0] = 0;
                        }
                        //Send Data
                        String updateTips = getResources().getString(R.string.Start_upgrading_firmware);
                        // Fills the %s in the Start_upgrading_firmware text with the unit label;
                        // every Rx target (2, 5, 6) uses "Rx".
                        if (UpdateState == 3) {
                            updateTips = String.format(updateTips, "Tx1");
                        } else if (UpdateState == 4) {
                            updateTips = String.format(updateTips, "Tx2");
                        } else {
                            updateTips = String.format(updateTips, "Rx");
                        }
                        Firmware_update_tips.setText(updateTips);
                        // Start command 85 with the target in byte 0; the device answers with
                        // cmdType 2, handled in the data listener.
                        Ucmm.getInstance().send((byte) 85, databuf);
                        countDownTimer.start();
                    }
                } else if (msg.what == 3) {
                    // Step 3 answers one chunk request from the device; the deadline is paused
                    // while packets are sent and restarted afterwards.
                    countDownTimer.cancel();
                    Bundle bundle = msg.getData();
                    int offsetPos = bundle.getInt("offsetPos");
                    int dataCount = bundle.getInt("dataCount");
                    // Maps the offset onto 10..100 with integer math; for a 9000-byte image and
                    // offset 4500 it gives 10 + 4500*90/9000 = 55.
                    int curProgressValue = (int) (10 + (offsetPos * 90 / packageData.length));
                    progressView.setProgress(curProgressValue);
                    progress_value.setText(String.valueOf(curProgressValue));
                    Tools.loge("offsetPos == " + offsetPos + "---dataCount== " + dataCount + "---curProgressValue== " + curProgressValue + "---packageData.length== " + packageData.length);
                    Jalvelor.getInstance().writeLogFile("offsetPos == " + offsetPos + "---dataCount== " + dataCount + "---curProgressValue== " + curProgressValue);
                    // The request must lie inside the image, so copyOfRange and the padding loop
                    // never read past the end; a request outside it sends nothing but still
                    // restarts the deadline.
                    if (packageData != null && offsetPos <= packageData.length && (offsetPos + dataCount) <= packageData.length) {
                        int loadCount = 0;
                        // Each packet is a 0x41 header plus 63 data bytes, 64 in all. Example:
                        // dataCount 200 gives 200/63 = 3 remainder 11, so loadCount is 4: three
                        // full packets and one with 11 data bytes and zero padding.
                        int size = 63;
                        if (dataCount % size == 0) {
                            loadCount = dataCount / size;
                        } else {
                            loadCount = (dataCount / size) + 1;
                        }
                        for (int i = 0; i < loadCount; i++) {
                            // The short last packet is built separately so the zero-filled buffer
                            // pads it to 64 bytes; the loop then stops.
                            if (i == (loadCount - 1) && dataCount % size != 0) {
                                //Last partial package, zero padded
                                byte[] viewData = new byte[64];
                                Arrays.fill(viewData, (byte) 0);
                                viewData[0] = 0x41;
                                for (int j = 0; j < (dataCount % size); j++) {
                                    viewData[j + 1] = packageData[offsetPos + j];
                                }
                                Tools.logd("PackageEnd[" + i + "] " + offsetPos + ": " + Tools.bytes2hex(viewData));
                                Ucmm.getInstance().send((byte) 0, viewData);
                                break;
                            }
                            // A full 63-byte packet from the current offset; when dataCount is an
                            // exact multiple of 63 every packet takes this path.
                            byte[] data = Arrays.copyOfRange(packageData, offsetPos, offsetPos + size);
                            byte[] viewData = Tools.concat(new byte[]{0x41}, data);
                            curProgressValue = (int) (10 + (offsetPos * 90 / packageData.length));
                            progressView.setProgress(curProgressValue, 1000);
                            progress_value.setText(String.valueOf(curProgressValue));

                            Tools.logd("Package[" + curProgressValue + "%][" + i + "] " + offsetPos + ": " + Tools.bytes2hex(viewData));
                            Ucmm.getInstance().send((byte) 0, viewData);
                            // Advances to the next packet; progress shown inside the loop uses
                            // this running offset.
                            offsetPos += size;
                        }
                    }
                    countDownTimer.start();
                    Tools.loge("==========================================================================================");
                    Jalvelor.getInstance().writeLogFile("==========================================================================================");
                } else if (msg.what == 4) {
                    // Step 4: arg1 is the result byte from the cmdType 1 frame; 1 means success,
                    // anything else fails the upgrade.
                    int state = msg.arg1;
                    if (warmingDialog.isShowing()) {
                        warmingDialog.hide();
                    }
                    if (state == 1) {
                        progress_value.setText(String.valueOf(100));
                        progressView.setProgress(100);
                        Firmware_update_tips.setText(R.string.Upgrade_completed);
                        String UpdateLog_1 = getString(R.string.Upgrade_completed_tips);
                        String UpdateLog_2 = getString(R.string.Upgrade_completed_tips_4);
                        String UpdateLog;
                        if ((UpdateState == 3) || (UpdateState == 4)) {
                            // The completion text gets the new version with a V prefix, or V1.0.0
                            // when none is known, plus the closing sentence that is highlighted
                            // below.
                            UpdateLog = String.format(UpdateLog_1, newTx_version != null ? "V" + newTx_version : "V1.0.0", UpdateLog_2);
                        } else {
                            UpdateLog = String.format(UpdateLog_1, newRx_version != null ? "V" + newRx_version : "V1.0.0", UpdateLog_2);
                        }
                        // Start of the highlighted sentence inside the formatted text; the span
                        // covers exactly its length.
                        int start = UpdateLog.indexOf(UpdateLog_2);
                        unregisterUpgradeReceiver();
                        SpannableString ss = new SpannableString(UpdateLog);
                        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#F8C027")), start, start + UpdateLog_2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//色彩
                        ss.setSpan(new StyleSpan(Typeface.BOLD), start, start + UpdateLog_2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//粗体
                        // Confirming the dialog clears the dialog flag and the current update
                        // product, then calls ccActivity(1).
                        Dialog Finisheddialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
                        Jalvelor.getInstance().showUpdateTipsDialog(Finisheddialog, R.string.Upgrade_completed, R.drawable.update_finished, null, ss, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Jalvelor.getInstance().isHasDialog = false;
                                Jalvelor.getInstance().SetCurUpdatePid(0);
                                Jalvelor.getInstance().ccActivity(1);
                                Finisheddialog.dismiss();
                            }
                        });
                    } else {
                        // Failure result: red progress ring, failure text, receiver removed so no
                        // further download broadcasts arrive, and a failure dialog.
                        UpdateState = -1;
                        progressView.setProgColor(R.color.progressbar_red_color);
                        Firmware_update_tips.setText(R.string.Upgrade_failed);
                        unregisterUpgradeReceiver();
                        String UpdateLog = getResources().getString(R.string.Upgrade_failed_tips);
                        Dialog faildialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
                        Jalvelor.getInstance().showUpdateTipsDialog(faildialog, R.string.Upgrade_failed, R.drawable.update_failed, UpdateLog, null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Jalvelor.getInstance().isHasDialog = false;
                                Jalvelor.getInstance().SetCurUpdatePid(0);
                                Jalvelor.getInstance().ccActivity(1);
                                faildialog.dismiss();

                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * Chooses the image name from the target: 2 TypeC, 3 or 4 Tx, 6 Lightning, anything else
     * Camera (covers 5). Reads the whole file in 64-byte reads into packageData and returns true;
     * a missing file or IOException returns false and leaves packageData as it was.
     */
    private boolean readBinFile(int type) {
        boolean result = true;
        try {
            String FileName = null;
            if (type == 2) {
                FileName = Rx_TypeC_fileName;
            } else if (type == 3 || type == 4) {
                FileName = Tx_fileName;
            } else if (type == 6) {
                FileName = Rx_Lightning_fileName;
            } else {
                FileName = Rx_Camera_fileName;
            }

            String path = Jalvelor.getInstance().getFilesDir().getAbsolutePath() + "/" + FileName;
            File file = new File(path);
            if (file.isFile() && file.exists()) { //file exists
                // openFileInput opens the same name in the app files directory that the existence
                // check used; try-with-resources closes the stream even when a read fails.
                try (FileInputStream in = Jalvelor.getInstance().openFileInput(FileName)) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[64];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bos.write(buffer, 0, n);
                    }
                    packageData = bos.toByteArray();
                }
            } else {
                //Handle File No exists
                Tools.loge("readBinFile:file.exists()?");
                result = false;
                return result;
            }
        } catch (IOException e) {
            Tools.loge("readBinFile fail");
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Starts one download of the image for the current UpdateState, or ends the upgrade once three
     * attempts are used. Success and failure come back as broadcasts; on success the receiver
     * reads an UpdateStyle extra and uses it as the target.
     */
    private void DownloadBinFile() {
        Tools.logd("DownLoad BinFile try:" + DownloadCount + "----UpdateState=" + UpdateState);
        // Fourth call: marks the upgrade failed, stops the deadline and receiver, and shows a
        // check-your-network dialog whose confirm calls ccActivity(1).
        if (DownloadCount > 2) {
            Tools.loge("DownLoad BinFile Fail DownloadCount > 2");
            if (warmingDialog.isShowing()) {
                warmingDialog.hide();
            }
            UpdateState = -1;
            Firmware_update_tips.setText(R.string.Download_failed);
            countDownTimer.cancel();
            unregisterUpgradeReceiver();
            String UpdateLog = getResources().getString(R.string.Check_your_network);
            Dialog downloadFailsDialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
            Jalvelor.getInstance().showUpdateTipsDialog(downloadFailsDialog, R.string.Upgrade_failed, R.drawable.update_failed, UpdateLog, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Jalvelor.getInstance().isHasDialog = false;
                    Jalvelor.getInstance().SetCurUpdatePid(0);
                    Jalvelor.getInstance().ccActivity(1);
                    downloadFailsDialog.dismiss();
                }
            });
            return;
        }
        String path = Jalvelor.getInstance().getFilesDir().getAbsolutePath();

        // A previous TypeC image is removed before a new request is made.
        File file1 = new File(path + "/" + Rx_TypeC_fileName);
        if (file1.exists()) {
            file1.delete();
        }
        // Counted before the request, so DownloadCount includes the attempt now in flight.
        DownloadCount++;
        // UpdateState is passed as the download style; the same 2, 3/4, 6 and other mapping is
        // used by readBinFile.
        if (UpdateState==2) {
            HttpUrlTools.getInstance().downLoad(HttpUrlTools.RX_TypeC_BinFileUrl, Rx_TypeC_fileName, UpdateState);
        } else if (UpdateState==3||UpdateState==4) {
            HttpUrlTools.getInstance().downLoad(HttpUrlTools.TX_BinFileUrl, Tx_fileName, UpdateState);
        }else if (UpdateState==6) {
            HttpUrlTools.getInstance().downLoad(HttpUrlTools.RX_Lightning_BinFileUrl, Rx_Lightning_fileName, UpdateState);
        } else {
            HttpUrlTools.getInstance().downLoad(HttpUrlTools.RX_Camera_BinFileUrl, Rx_Camera_fileName, UpdateState);
        }

    }

    /**
     * Queues a command for readMainHandler step 1, which sends it with a zeroed 62-byte payload;
     * after onDestroy the handler is null and the command is dropped.
     */
    private void writeCmdMsg(byte cmd) {
        if (readMainHandler != null) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = cmd;
            readMainHandler.sendMessage(msg);
        }
    }

    /**
     * Safe to call repeatedly: only the first call after registration unregisters.
     */
    private void unregisterUpgradeReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(msgBroadcastReceiver);
        }
    }

    /**
     * Back and factory reset are only allowed while UpdateState is 0; during or after an upgrade
     * they show the warning instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_deviceMain:
                //Back Page
                if (UpdateState == 0) {
                    finish();
                } else {
                    showWarmingDialog();
                }
                break;
            case R.id.show_SN:
                if (SN_layout.getVisibility() == View.GONE) {
                    show_SN.setImageResource(R.drawable.sn_hide);
                    SN_layout.setVisibility(View.VISIBLE);
                } else {
                    show_SN.setImageResource(R.drawable.sn_show);
                    SN_layout.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_ResetFactory:
                if (UpdateState == 0) {
                    Dialog dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
                    // Confirming sends command 1 with a zeroed payload, then 100 ms later removes
                    // the device record, calls ccActivity(1) and dismisses the dialog.
                    Jalvelor.getInstance().showConfirmTipsDialog(dialog, R.string.Restore_factory_title, R.string.Restore_factory_tips, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            byte[] databuf = new byte[62];
                            Arrays.fill(databuf, (byte) 0);
                            Ucmm.getInstance().send((byte) 1, databuf);
                            tv_ResetFactory.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                                    if (ucmr != null) {
                                        Tools.loge("EVT_UpdateFinished" + UpdateState + " == " + currentSelectModelCode);
                                        Ucmm.getInstance().remove(ucmr.getProductID());
                                    }
                                    Jalvelor.getInstance().ccActivity(1);
                                    dialog.dismiss();
                                }
                            }, 100);
                        }
                    });
                } else {
                    showWarmingDialog();
                }
                break;
            case R.id.confirm_button:
                // Confirm opens or skips the select dialog depending on how many units need an
                // upgrade.
                showSelectDialog();
                break;
            case R.id.bt_close_tips:
                findViewById(R.id.bk_update_layout).setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private ConnectivityManager networkService;
    /**
     * Network changes act on the record named by the DEVICE_NAME string resource: a usable
     * connection asks it to check for updates.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            if (HttpUrlTools.isConnectedAvailableNetwork(getBaseContext())) {
                Ucmr ucmr = Ucmm.getInstance().getUcmr(Jalvelor.getInstance().getResources().getString(R.string.DEVICE_NAME));
                if (ucmr != null) {
                    ucmr.sendCheckUpdate();
                }
            }
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);

            // Broadcast to this screen's own receiver, which clears the three update flags and
            // redraws; the record's new versions are cleared too so the redraw offers no update.
            Intent intent = new Intent("com.android.network_disconnect");
            Jalvelor.getInstance().sendBroadcast(intent);
            Ucmr ucmr = Ucmm.getInstance().getUcmr(Jalvelor.getInstance().getResources().getString(R.string.DEVICE_NAME));
            if (ucmr != null) {
                ucmr.setNewTx_version(null);
                ucmr.setNewRx_version(null);
            }
        }
    };

    /**
     * With no Tx connected or a missing new version the affected flags are cleared and the screen
     * redrawn instead of upgrading. Otherwise one row per unit needing an update is shown; two or
     * more rows open the dialog, while one or none start the upgrade directly.
     */
    private void showSelectDialog() {
        if (TxState == 0 || newRx_version == null || newTx_version == null) {
            if (TxState == 0) {
                Rx_isUpdate = false;
                Tx1_isUpdate = false;
                Tx2_isUpdate = false;
            } else if (newRx_version == null) {
                Rx_isUpdate = false;
            } else {
                Tx1_isUpdate = false;
                Tx2_isUpdate = false;
            }
            UpdateState = 0;
            InitUI();
            Tools.loge("UpdateCount xState == 0 || newRx_version == null || newTx_version == null= " + UpdateState);
        } else {
            // Dismisses the previous dialog so repeated confirms do not stack dialogs.
            if (selectDialog != null) selectDialog.dismiss();
            Dialog dialog = new Dialog(this, R.style.BottomSheetDialog);
            selectDialog = dialog;
            dialog.setContentView(R.layout.select_updatestyle_layout);

            ImageView rx_png = (ImageView) dialog.findViewById(R.id.rx_png);
            Ucmr wm650_Rx = Ucmm.getInstance().getUcmr(currentSelectModelCode);
            if (wm650_Rx != null) {
                // The Rx picture is chosen by product ID: 1026 and 1025 have their own images, any
                // other ID uses the default one.
                if (wm650_Rx.getProductID() == 1026) {
                    rx_png.setImageResource(R.drawable.update_rx_typec);
                } else if (wm650_Rx.getProductID() == 1025) {
                    rx_png.setImageResource(R.drawable.wm650_lightning_updata);
                } else {
                    rx_png.setImageResource(R.drawable.update_rx);
                }
            }

            RelativeLayout rx_layout = (RelativeLayout) dialog.findViewById(R.id.rx_layout);
            rx_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ucmr wm650_Rx = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                    if (wm650_Rx != null) {
                        // Rx target by product ID: 1026 gives 2, 1027 gives 5, anything else gives
                        // 6, matching the file choice in readBinFile and DownloadBinFile.
                        if (wm650_Rx.getProductID() == 1026) {
                            UpdateState = 2;
                        } else if (wm650_Rx.getProductID() == 1027) {
                            UpdateState = 5;
                        }else{
                            UpdateState = 6;
                        }
                    }
                    // Disabled before step 0 is posted so a second tap cannot start another
                    // download.
                    confirm_button.setEnabled(false);
                    writeMainHandler.sendEmptyMessage(0);
                    Jalvelor.getInstance().isUpdate = true;
                    dialog.hide();
                }
            });
            TextView rx_nVersion = (TextView) dialog.findViewById(R.id.rx_newVersion);
            rx_nVersion.setText("V" + newRx_version);

            RelativeLayout tx1_layout = (RelativeLayout) dialog.findViewById(R.id.tx1_layout);
            tx1_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpdateState = 3;
                    confirm_button.setEnabled(false);
                    writeMainHandler.sendEmptyMessage(0);
                    Jalvelor.getInstance().isUpdate = true;
                    dialog.hide();

                }
            });
            TextView tx1_nVersion = (TextView) dialog.findViewById(R.id.tx1_newVersion);
            tx1_nVersion.setText("V" + newTx_version);

            RelativeLayout tx2_layout = (RelativeLayout) dialog.findViewById(R.id.tx2_layout);
            tx2_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpdateState = 4;
                    confirm_button.setEnabled(false);
                    writeMainHandler.sendEmptyMessage(0);
                    Jalvelor.getInstance().isUpdate = true;
                    dialog.hide();
                }
            });
            TextView tx2_nVersion = (TextView) dialog.findViewById(R.id.tx2_newVersion);
            tx2_nVersion.setText("V" + newTx_version);


            ImageView close_update = (ImageView) dialog.findViewById(R.id.close_png);
            close_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.hide();
                }
            });
            // Counts visible rows to decide between asking the user and starting at once.
            int tipLayoutCount = 0;
            if (Tx2_isUpdate) {
                tx2_layout.setVisibility(View.VISIBLE);
                tipLayoutCount++;
            } else {
                tx2_layout.setVisibility(View.GONE);
            }
            if (Tx1_isUpdate) {
                tx1_layout.setVisibility(View.VISIBLE);
                tipLayoutCount++;
            } else {
                tx1_layout.setVisibility(View.GONE);
            }
            if (Rx_isUpdate) {
                rx_layout.setVisibility(View.VISIBLE);
                tipLayoutCount++;
            } else {
                rx_layout.setVisibility(View.GONE);
            }
            // Example: only Tx1_isUpdate true gives a count of 1, so UpdateState becomes 3 and
            // step 0 starts the Tx download without showing the dialog.
            if (tipLayoutCount > 1) {
                //UpdateSelect
                dialog.show();
            } else {
                //UpdateStart
                if (Tx2_isUpdate) {
                    UpdateState = 4;
                } else if (Tx1_isUpdate) {
                    UpdateState = 3;
                } else {
                    Ucmr wm650 = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                    if (wm650 != null) {
                        if (wm650.getProductID() == 1026) {
                            UpdateState = 2;
                        } else if (wm650.getProductID() == 1027) {
                            UpdateState = 5;
                        }else{
                            UpdateState = 6;
                        }
                    }
                }
                confirm_button.setEnabled(false);
                Jalvelor.getInstance().isUpdate = true;
                writeMainHandler.sendEmptyMessage(0);
            }

        }
    }


    /**
     * Replaces the log area with one line per entry, splitting on "、". A null log becomes "No
     * log、", and because split drops trailing empty strings it yields exactly one entry.
     */
    private void addUpdateLog(String str) {
        log_layout.removeAllViews();
        if (str == null) {
            str = getResources().getString(R.string.No_log) + "、";
        }
        Tools.loge("logStr = " + str);
        String[] logStr = str.split("、");
        for (int i = 0; i < logStr.length; i++) {
            if (logStr[i] != null) {
                TextView textViewH = new TextView(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 12);
                textViewH.setLayoutParams(layoutParams);
                textViewH.setTextColor(ContextCompat.getColor(this, R.color.Update_log_text_color));
                textViewH.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textViewH.setLineSpacing(12, 1);
                textViewH.setText(logStr[i]);
                log_layout.addView(textViewH);
            }
        }
    }

    /**
     * Not shown once the result is final (UpdateState 1 or -1); otherwise the shared dialog gets
     * fresh content and a button that only hides it.
     */
    private void showWarmingDialog() {
        if (UpdateState != 1 && UpdateState != -1) {
            if (warmingDialog == null)
                warmingDialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);

            warmingDialog.setContentView(R.layout.warming_dialog_layout);
            TextView bt_confirm = (TextView) warmingDialog.findViewById(R.id.bt_confirm);
            bt_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    warmingDialog.hide();
                }
            });
            warmingDialog.show();
        }
    }

    /**
     * Stops device data handling while the screen is not in front; onResume installs a new
     * listener.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Ucmm.getInstance().setDataListener(null);
    }

    /**
     * Stops the deadline, clears the current update product and unregisters the network callback
     * and receiver. Both handlers drop pending messages, such as the 2-second result or the
     * 1-second retry, and are set to null so later posts and broadcasts are skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
        Jalvelor.getInstance().SetCurUpdatePid(0);
        if (networkService != null && networkCallback != null) {
            networkService.unregisterNetworkCallback(networkCallback);
        }
        unregisterUpgradeReceiver();
        writeMainHandler.removeCallbacksAndMessages(null);
        writeMainHandler = null;
        readMainHandler.removeCallbacksAndMessages(null);
        readMainHandler = null;
    }

    /**
     * While UpdateState is not 0 every key shows the warning, and the first back press returns
     * false without calling super.onKeyDown, so the default handling is not run for it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (UpdateState != 0) {
            showWarmingDialog();
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 25-second deadline with a tick every 5 seconds that only logs; start() sets a fresh
     * deadline, and reaching onFinish ends the upgrade as a timeout failure.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(TIMEOUT_LIMIT, 5*1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            Tools.log("countDownTimer:onTick---------" + millisUntilFinished + "ms");
        }

        @Override
        public void onFinish() {
            countDownTimer.cancel();
            if (warmingDialog.isShowing()) {
                warmingDialog.hide();
            }
            // Timeout is final: red ring, failure text, receiver removed and a timeout dialog
            // whose confirm calls ccActivity(1).
            UpdateState = -1;
            progressView.setProgColor(R.color.progressbar_red_color);
            Firmware_update_tips.setText(R.string.Upgrade_failed);
            unregisterUpgradeReceiver();
            String UpdateLog = getResources().getString(R.string.Upgrade_timeout_failure);
            Dialog Finisheddialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
            Jalvelor.getInstance().showUpdateTipsDialog(Finisheddialog, R.string.Upgrade_failed, R.drawable.update_failed, UpdateLog, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Jalvelor.getInstance().isHasDialog = false;
                    Jalvelor.getInstance().SetCurUpdatePid(0);
                    Jalvelor.getInstance().ccActivity(1);
                    Finisheddialog.dismiss();

                }
            });
            Tools.log("countDownTimer:onFinish---------Update Failed");
        }
    };

    /**
     * BroadcastReceiver for download, version and network state messages
     */
    public class DevicesUpgradeReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast once writeMainHandler is null, which happens in onDestroy.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (writeMainHandler != null) {
                if (intent.getAction().equals("com.android.download_succeed")) {
                    // A success without an UpdateStyle extra is ignored; otherwise that extra
                    // becomes UpdateState and the target for step 1.
                    if (intent.getIntExtra("UpdateStyle", -1) != -1) {
                        UpdateState = intent.getIntExtra("UpdateStyle", -1);
                        if (!isUpdating) {
                            isUpdating = true;
                            Tools.loge("DevicesUpgradeReceiver:DOWNLOAD_SUCCEED UpdateState==" + UpdateState);
                            Firmware_update_tips.setText(R.string.Download_successful);
                            progressView.setProgress(5, 1000);
                            progress_value.setText(String.valueOf(5));
                            countDownTimer.cancel();
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.arg1 = UpdateState;
                            // Step 1 runs 50 ms later, with the deadline cancelled meanwhile and
                            // progress set to 5%.
                            writeMainHandler.sendMessageDelayed(msg,50);
                            Tools.loge("DevicesUpgradeReceiver:writeMainHandler==");
                        }
                    }
                } else if (intent.getAction().equals("com.android.download_failed")) {
                    // Firmware download failures retry through step 0 only when a target is
                    // chosen; DownloadBinFile ends the retries after three attempts.
                    if (UpdateState != 0) {
                        countDownTimer.cancel();
                        Tools.loge("DevicesUpgradeReceiver:DOWNLOAD_FAILED UpdateState==" + UpdateState);
                        writeMainHandler.sendEmptyMessage(0);
                    }
                } else if (intent.getAction().equals("com.android.download_succeed_log")) {
                    // The saved log is JSON with CN_Log used for the zh language and EN_Log for
                    // all others, each a list of entries separated by "、"; a JSONException leaves
                    // the log area as it is.
                    String logData = HttpUrlTools.readUpdateLocal("WM650_UpdateLog.json");
                    if (logData != null) {
                        try {
                            JSONObject updatelog = new JSONObject(logData);
                            String lan = Locale.getDefault().getLanguage();
                            String logStr = "";
                            if (TextUtils.equals(lan, "zh")) {
                                logStr = updatelog.getString("CN_Log");
                            } else {
                                logStr = updatelog.getString("EN_Log");
                            }
                            addUpdateLog(logStr);
                        } catch (JSONException e) {
                            Tools.loge("readJsonData fail");
                            e.printStackTrace();
                        }
                    } else {
                        // An empty or unreadable log file adds a single No log line.
                        Tools.loge("readLogFile Empty");
                        TextView textViewH = new TextView(UpgradeActivity.this);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, 0, 0, 12);
                        textViewH.setLayoutParams(layoutParams);
                        textViewH.setTextColor(ContextCompat.getColor(UpgradeActivity.this, R.color.Update_log_text_color));
                        textViewH.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textViewH.setLineSpacing(12, 1);
                        textViewH.setText(R.string.No_log);
                        log_layout.addView(textViewH);
                    }
                } else if (intent.getAction().equals("com.android.download_failed_Log")) {
                    Tools.loge("readLogFile ACTION_DOWNLOAD_FAILED_LOG");
                    TextView textViewH = new TextView(UpgradeActivity.this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, 0, 12);
                    textViewH.setLayoutParams(layoutParams);
                    textViewH.setTextColor(ContextCompat.getColor(UpgradeActivity.this, R.color.Update_log_text_color));
                    textViewH.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textViewH.setLineSpacing(12, 1);
                    textViewH.setText(R.string.No_log);
                    log_layout.addView(textViewH);
                } else if (intent.getAction().equals("com.android.version_success")) {
                    // A finished version check may change the new versions, so the rows and flags
                    // are recomputed.
                    InitUI();
                } else if (intent.getAction().equals("com.android.network_disconnect")) {
                    // Flags are cleared before InitUI so that an offline redraw offers no upgrade.
                    Rx_isUpdate = false;
                    Tx1_isUpdate = false;
                    Tx2_isUpdate = false;
                    InitUI();
                }
            }
        }
    }

    /**
     * Created with the activity as a field initializer, so InitUI can queue commands during
     * onCreate. Step 0 handles query replies and step 1 sends a command; nothing runs once the
     * activity is finishing or destroyed.
     */
    Handler readMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing() || isDestroyed()) return;
            if (msg.what == 0) {
                byte command = (byte) msg.arg1;
                Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                if (ucmr != null) {
                    // Version replies reread the record through InitUI; a reply to 50 also marks
                    // the device connected, which ends the command 50 retry loop.
                    if (command == 50 || command == 2 ||
                            command == 3 || command == 4) {
                        InitUI();
                        if (50 == command) {
                            isConnect = true;
                        }
                    } else {
                        // The state reply refreshes TxState and the Tx rows: 1 shows only Tx1, 2
                        // only Tx2, 3 both; any other value calls ccActivity(1).
                        if (command == 23) {
                            TxState = ucmr.getTxState();
                            if (TxState == 1) {
                                Tx2_isUpdate = false;
                                findViewById(R.id.Tx1_layout).setVisibility(View.VISIBLE);
                                findViewById(R.id.Tx2_layout).setVisibility(View.GONE);
                            } else if (TxState == 2) {
                                Tx1_isUpdate = false;
                                findViewById(R.id.Tx1_layout).setVisibility(View.GONE);
                                findViewById(R.id.Tx2_layout).setVisibility(View.VISIBLE);
                            } else if (TxState == 3) {
                                findViewById(R.id.Tx1_layout).setVisibility(View.VISIBLE);
                                findViewById(R.id.Tx2_layout).setVisibility(View.VISIBLE);
                            } else {
                                Jalvelor.getInstance().ccActivity(1);
                            }
                        }
                    }
                }
            } else if (msg.what == 1) {
                // Commands are always sent with a zeroed 62-byte payload.
                byte[] data = new byte[62];
                Arrays.fill(data, (byte) 0);
                byte cmd = (byte) msg.arg1;
                Ucmm.getInstance().send(cmd, data);
                // Command 50 resends itself every second while no reply has set isConnect.
                // Example: StateRetry goes 0 to 4 over four resends; on the next send with no
                // reply the record is removed, RESULT_OK is set and the user is told to reconnect.
                if (cmd == 50) {
                    //Retry until the device answers or the retry limit is reached
                    if (StateRetry < MIX_RETRY) {
                        if (!isConnect) {
                            StateRetry++;
                            Message msg1 = Message.obtain();
                            msg1.what = 1;
                            msg1.arg1 = cmd;
                            readMainHandler.sendMessageDelayed(msg1, 1000);
                        }
                    } else if (!isConnect) {
                        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                        if (ucmr != null) {
                            Ucmm.getInstance().remove(ucmr.getProductID());
                        }
                        setResult(RESULT_OK);
                        // UpdateState above 1 means a target (2 to 6) is in progress, so the loss
                        // is shown as an upgrade failure; otherwise ccActivity(1) is called
                        // directly.
                        if (UpdateState > 1) {
                            UpdateState = -1;
                            progressView.setProgColor(R.color.progressbar_red_color);
                            Firmware_update_tips.setText(R.string.Upgrade_failed);
                            countDownTimer.cancel();
                            unregisterUpgradeReceiver();
                            String UpdateLog = getResources().getString(R.string.Upgrade_failed_tips);
                            Dialog faildialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
                            Jalvelor.getInstance().showUpdateTipsDialog(faildialog, R.string.Upgrade_failed, R.drawable.update_failed, UpdateLog, null, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Jalvelor.getInstance().isHasDialog = false;
                                    Jalvelor.getInstance().SetCurUpdatePid(0);
                                    Jalvelor.getInstance().ccActivity(1);
                                    faildialog.dismiss();

                                }
                            });
                        } else {
                            Jalvelor.getInstance().ccActivity(1);
                        }

                        Tools.makeText(R.string.please_reconnect_device);
                    }
                }
            }
        }
    };
}
