/*
 * Drives a firmware upgrade screen for a connected receiver and up to two transmitters. On resume
 * a background handler polls the device with an init request until a reply with id 65 confirms the
 * link, and then InitUI compares current and newest versions and enables the upgrade button.
 * Choosing a part reads its image from app storage into packageData and sends a start command.
 * Each device frame that asks for an offset and length is answered by SendUpgradeData with 64-byte
 * packets, until a result frame ends the run. A 25-second countdown, restarted after each send,
 * fails the upgrade if the device goes quiet, and frames reach the handlers only while the
 * listener set in onResume is attached.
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
import android.os.HandlerThread;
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
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.listener.DataListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so every clickable view registered in onCreate goes
 * through the single onClick switch on view id.
 */
public class WsUpgradeActivity extends BActivity implements View.OnClickListener {
    /**
     * Feedback polynomial that getCrcByte XORs into the register whenever the register's top bit
     * differs from the current data bit.
     */
    private static final int POLY_CRC16 = 0x1021; // CRC16-CCITT标准多项式
    private static final int CRC_INIT = 0xFFFF;   // 初始值
    // 定义 Service and read
    private Handler serviceHandler;
    /**
     * Bound to the main looper, so every view change it makes runs on the UI thread. It takes
     * parsed device frames from the data listener and the delayed completion (-1) or failure (-2)
     * posts from GetUpgradeState.
     */
    private Handler readMainHandler;
    private static final int REQUEST_CODE_OPEN_FILE = 1001;
    /**
     * Upper bound on StateRetry: after four unanswered polls 400 ms apart, serviceHandler gives up
     * and calls finishEvent.
     */
    private static final int MIX_RETRY = 4;

    /**
     * File names inside the app files directory; readBinFile opens one of them and DownloadBinFile
     * downloads into them. Both transmitters share the Tx image, while the receiver image depends
     * on CurrentPID.
     */
    private static final String Tx_fileName = "WaveT1Pro_Tx.up";
    private static final String Rx_TypeC_fileName = "WaveT1Pro_TypeC_Rx.up";
    private static final String Rx_Lightning_fileName = "WaveT1Pro_Lightning_Rx.up";

    private int progressCount = 0;
    /**
     * Upgrade mode: 0 idle, 2 to 8 a chosen part or combination (see CheckUpgradeStyle), -1
     * failed. Back, factory reset and the warning dialog all check it, and any non-zero value
     * means an upgrade is running or has ended.
     */
    private int UpdateState = 0;
    /**
     * Part being flashed in this run: 1 Tx1, 2 Tx2, 3 Rx. sendUpgradeCmd sets it, and
     * GetUpgradeState reads it to clear that part's flag on success.
     */
    private int CurUpdateState = 0;
    /**
     * Number of download attempts made by DownloadBinFile; a fourth call reports failure instead
     * of downloading.
     */
    private int DownloadCount = 0;
    /**
     * Transmitter layout copied from Ucmr.getTxState: 1 Tx1, 2 Tx2, 3 both. setConnectState
     * restarts polling when the device reports a different value.
     */
    private int TxState = 0;
    /**
     * Count of polls made without a connect reply; onResume and setConnectState reset it to 0.
     */
    private int StateRetry = 0;
    /**
     * Product id from the last connect reply; 1049 makes readBinFile pick the Lightning receiver
     * image.
     */
    private int CurrentPID = 0;

    /**
     * Whole firmware image read by readBinFile. Device requests carry byte offsets into it, and
     * the progress percentage is computed against its length.
     */
    private byte[] packageData;

    private CircleProgressView progressView;
    private Dialog selectDialog;
    private Dialog warmingDialog;

    TextView progress_value;
    TextView Firmware_update_tips;
    TextView RX_Version;
    TextView TX1_Version;
    TextView TX2_Version;
    TextView SN_Version;
    TextView tv_ResetFactory;

    Button confirm_button;

    ImageView UpdateIcon;
    ImageView back_deviceMain;
    ImageView show_SN;

    LinearLayout log_layout;
    LinearLayout SN_layout;
    LinearLayout progressTv_layout;

    View upgrade_tipIcon;

    /**
     * Current versions filled in by InitUI from Ucmr. The two newest versions below hold the
     * latest known releases, and ShowUpdateCompleted shows V1.0.0 when they are null.
     */
    private String curRx_version = null;
    private String curTx1_version = null;
    private String curTx2_version = null;
    private String newRx_version = null;
    private String newTx_version = null;

    /**
     * Per-part update flags set by InitUI. GetUpgradeState clears them one at a time on success,
     * and a network loss clears all three. They decide which rows the select dialog shows and
     * which image and command byte are used.
     */
    private boolean Rx_isUpdate = false;
    private boolean Tx1_isUpdate = false;
    private boolean Tx2_isUpdate = false;
    /**
     * When true, starting an upgrade waits 5000 ms before posting message 2 instead of posting it
     * at once; GetUpgradeState resets it after a success.
     */
    private boolean isContinueUpdate = false;
    /**
     * Set by setConnectState when the connect reply arrives; serviceHandler moves from polling to
     * InitUI only once it is true.
     */
    private boolean isConnect = false;
    private boolean isRead = false;
    private String currentSelectModelCode;

    /**
     * Ids requested on each poll: 65 is answered through setConnectState, and 11 to 13 through
     * InitUI.
     */
    private List<Integer> initList;
    private ConnectivityManager networkService;
    DevicesUpgradeReceiver msgBroadcastReceiver;
    /**
     * Watchdog limit: countDownTimer reaches onFinish if no data request or result arrives within
     * 25 s of the last send.
     */
    private final int TIMEOUT_LIMIT = 25 * 1000;

    /**
     * Restarted after the start command and after each data batch, and cancelled when the next
     * request or the result comes in. Only a 25 s gap between device messages therefore reaches
     * onFinish; onTick just logs every 5 s.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(TIMEOUT_LIMIT, 5000) {

        @Override
        public void onTick(long millisUntilFinished) {
            Tools.log("countDownTimer:onTick---------" + millisUntilFinished + "ms");
        }

        @Override
        public void onFinish() {
            // Sets UpdateState to -1, which also keeps the warning dialog from opening. It then
            // hides any open warning, paints the bar red and shows a timeout dialog whose button
            // calls ccActivity(1).
            countDownTimer.cancel();
            if (warmingDialog.isShowing()) warmingDialog.hide();
            UpdateState = -1;
            progressView.setProgColor(R.color.progressbar_red_color);
            Firmware_update_tips.setText(R.string.Upgrade_failed);
            String msg = getResources().getString(R.string.Upgrade_timeout_failure);
            final Dialog dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
            Jalvelor.getInstance().showUpdateTipsDialog(dialog, R.string.Upgrade_failed, R.drawable.update_failed, msg, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Jalvelor.getInstance().isHasDialog = false;
                    Jalvelor.getInstance().ccActivity(1);
                    dialog.dismiss();
                }
            });
            Tools.log("countDownTimer:onFinish---------Update Failed");
        }
    };

    /**
     * Registered as the default network callback in InitNetworkService and unregistered in
     * onDestroy.
     */
    private final ConnectivityManager.NetworkCallback networkCallback =
        new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                HttpUrlTools.isConnectedAvailableNetwork(getBaseContext());
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                // Sent to this screen's own receiver, which clears the update flags and reruns
                // InitUI; the newest versions on the device record are cleared here as well.
                Intent intent = new Intent("com.android.network_disconnect");
                Jalvelor.getInstance().sendBroadcast(intent);
                Ucmr Ucmr = Ucmm.getInstance().getUcmr(Jalvelor.getInstance().getResources().getString(R.string.DEVICE_NAME));
                if (Ucmr != null) {
                    Ucmr.setNewTx_version(null);
                    Ucmr.setNewRx_version(null);
                }
            }
        };

    /**
     * Starts the screen with request code 1 and ignores a null activity; finishEvent sets result
     * -1 for that request.
     */
    public static void goToActivity(Activity activity) {
        if (null == activity) {
            return;
        }
        Intent oTA = new Intent(activity, WsUpgradeActivity.class);
        activity.startActivityForResult(oTA, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressView = findViewById(R.id.upgrade_progress);
        progress_value = findViewById(R.id.progress_value);
        UpdateIcon = findViewById(R.id.UpdateIcon);
        progressTv_layout = findViewById(R.id.progressTv_layout);
        Firmware_update_tips = findViewById(R.id.Firmware_update_tips);
        upgrade_tipIcon = findViewById(R.id.upgrade_tipIcon);
        back_deviceMain = findViewById(R.id.back_deviceMain);
        show_SN = findViewById(R.id.show_SN);
        log_layout = findViewById(R.id.log_layout);
        confirm_button = findViewById(R.id.confirm_button);

        SN_layout = findViewById(R.id.SN_layout);
        RX_Version = findViewById(R.id.RX_Version);
        TX1_Version = findViewById(R.id.TX1_Version);
        TX2_Version = findViewById(R.id.TX2_Version);
        SN_Version = findViewById(R.id.SN_Version);
        tv_ResetFactory = findViewById(R.id.tv_ResetFactory);

        show_SN.setOnClickListener(this);
        back_deviceMain.setOnClickListener(this);
        tv_ResetFactory.setOnClickListener(this);
        confirm_button.setOnClickListener(this);
        findViewById(R.id.version_layout).setOnClickListener(this);

        findViewById(R.id.bt_close_tips).setOnClickListener(this);
        // Built once here against the top activity. showWarmingDialog reuses it, and
        // countDownTimer and DownloadBinFile hide it on failure.
        warmingDialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
        // Model code of the selected device; every Ucmr lookup on this screen uses it, and
        // onResume makes it current again in Ucmm.
        currentSelectModelCode = Ucmm.getInstance().getCur();
        // The receiver is registered before the handlers exist and returns early while
        // serviceHandler is null. InitMyHandler must run here, before onResume posts message 0 to
        // serviceHandler.
        InitNetworkService();
        InitMyHandler();

    }

    /**
     * TxState 1 means Tx1 only, 2 means Tx2 only, and 3 means both. A known current version sets
     * that part's isUpdate flag, unless a known newest version is not newer than it. A missing
     * version for an expected part is requested by id (11, 12 or 13), and the reply calls this
     * method again.
     */
    private void InitUI() {
        // Runs on the UI thread because it is called from serviceHandler's thread, from
        // readMainHandler and from the receiver.
        runOnUiThread(() -> {
            Ucmr Ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
            if (Ucmr != null) {
                // Collects the ids of versions not yet known, so they can be requested together in
                // one reqInitData call below.
                List<Integer> list = new ArrayList<>();
                TxState = Ucmr.getTxState();
                if (null != Ucmr.getSerialNumber()) {
                    SN_Version.setText(Ucmr.getSerialNumber());
                }

                newTx_version = Ucmr.getNewTx_version();
                newRx_version = Ucmr.getNewRx_version();
                if (Ucmr.getCurRx_version() != null) {
                    curRx_version = Ucmr.getCurRx_version();
                    findViewById(R.id.Rx_layout).setVisibility(View.VISIBLE);
                    RX_Version.setText(curRx_version);
                    Rx_isUpdate = newRx_version == null || Util.compareVersion(curRx_version, newRx_version);
                    findViewById(R.id.Rx_UpdateTips).setVisibility(Rx_isUpdate ? View.VISIBLE : View.GONE);
                } else {
                    findViewById(R.id.Rx_layout).setVisibility(View.GONE);
                    list.add(11);
                }

                if ((Ucmr.getCurTx1_version() != null) && (TxState == 1 || TxState == 3)) {
                    curTx1_version = Ucmr.getCurTx1_version();
                    findViewById(R.id.Tx1_layout).setVisibility(View.VISIBLE);
                    TX1_Version.setText(curTx1_version);
                    Tx1_isUpdate = newTx_version == null || Util.compareVersion(curTx1_version, newTx_version);
                    findViewById(R.id.Tx1_UpdateTips).setVisibility(Tx1_isUpdate ? View.VISIBLE : View.GONE);
                } else {
                    // For a transmitter the layout expects, a missing version is requested and the
                    // row keeps its visibility until the reply reruns this method. A transmitter
                    // outside the layout has its row hidden.
                    if ((TxState == 1 || TxState == 3))
                        list.add(12);
                    else findViewById(R.id.Tx1_layout).setVisibility(View.GONE);
                }

                if ((Ucmr.getCurTx2_version() != null) && (TxState == 2 || TxState == 3)) {
                    curTx2_version = Ucmr.getCurTx2_version();
                    findViewById(R.id.Tx2_layout).setVisibility(View.VISIBLE);
                    TX2_Version.setText(curTx2_version);
                    Tx2_isUpdate = newTx_version == null || Util.compareVersion(curTx2_version, newTx_version);
                    findViewById(R.id.Tx2_UpdateTips).setVisibility(Tx2_isUpdate ? View.VISIBLE : View.GONE);
                } else {
                    if ((TxState == 2 || TxState == 3))
                        list.add(13);
                    else findViewById(R.id.Tx2_layout).setVisibility(View.GONE);
                }

                if (!list.isEmpty()) {
                    Ucmm.getInstance().send((byte) 4, UdR.reqInitData(list));
                }

                // Both branches hide the serial-number row and its toggle; only the show_SN click
                // reveals them.
                if (TxState == 3) {
                    SN_layout.setVisibility(View.GONE);
                    show_SN.setVisibility(View.GONE);
                } else {
                    SN_layout.setVisibility(View.GONE);
                    show_SN.setVisibility(View.GONE);
                }

                // Enables the upgrade button when any part has an update; otherwise
                // addUpdateLog(null) shows the placeholder log line.
                if (Rx_isUpdate || Tx1_isUpdate || Tx2_isUpdate) {
                    confirm_button.setEnabled(true);
                    UpdateIcon.setImageResource(R.drawable.updataicon_dark);
                    findViewById(upgrade_tipIcon.getId()).setEnabled(true);
                    Firmware_update_tips.setText(R.string.Discovering_new_firmware);
                } else {
                    confirm_button.setEnabled(false);
                    UpdateIcon.setImageResource(R.drawable.update_icon_disable);
                    findViewById(upgrade_tipIcon.getId()).setEnabled(false);
                    Firmware_update_tips.setText(R.string.No_upgrade_required);
                    addUpdateLog(null);
                }
            }
        });
    }

    /**
     * Listens for download, update-log, version and network events, all handled by
     * DevicesUpgradeReceiver on the main thread.
     */
    private void InitNetworkService() {
        msgBroadcastReceiver = new DevicesUpgradeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.download_succeed");
        intentFilter.addAction("com.android.download_failed");
        intentFilter.addAction("com.android.download_succeed_log");
        intentFilter.addAction("com.android.download_failed_Log");
        intentFilter.addAction("com.android.version_success");
        intentFilter.addAction("com.android.network_connect");
        intentFilter.addAction("com.android.network_disconnect");
        // Newer platform levels expect an export flag on receivers registered at run time. The
        // receiver is not exported, so broadcasts from other apps cannot reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(msgBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else this.registerReceiver(msgBroadcastReceiver, intentFilter);

        networkService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkService != null) {
            networkService.registerDefaultNetworkCallback(networkCallback);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the selected model as current in Ucmm before the listener is attached.
        Ucmm.getInstance().setCur(currentSelectModelCode);
        // A new listener is set on each resume and removed in onPause, so frames arrive only while
        // this screen is in front.
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] contentByte) {
                // Only full 64-byte frames are handled, and byte 4 selects the frame kind.
                if (isFinishing() || isDestroyed() || contentByte.length != 64)
                    return;
                int cmd = contentByte[4];
                int cmdDate = contentByte[5];
                // Frames whose byte 5 is 0xB3 or 0x92 are only logged here and still go on to the
                // dispatch below.
                if (cmdDate == (byte) 0xb3 || cmdDate == (byte) 0x92)
                    Tools.loge("content[5] == 0xb3 =");
                // Kinds 3 and 4 carry 4-byte records after Util.parseDataByR4B: two bytes of id,
                // then two bytes of value. For example, an 8-byte payload gives two records, each
                // posted as what 0 with the id in arg1 and the kind in arg2.
                if (cmd == 3 || cmd == 4) {
                    if (readMainHandler == null)
                        return;
                    byte[] rdData = Util.parseDataByR4B(contentByte);
                    // A payload shorter than 4 bytes gives index 0, so no message is posted.
                    int index = rdData.length / 4;
                    if (index == 1 && rdData.length < 4)
                        return;

                    for (int i = 0; i < index; i++) {
                        int MSG_CMD_HEAD_Pos = i * 4;
                        byte[] data1 = new byte[4];
                        byte[] data_CMD = new byte[2];
                        byte[] data = new byte[2];

                        // With one record the bytes are read straight from rdData; with several,
                        // each record is first copied into data1. Both paths give the same id and
                        // value bytes.
                        if (index != 1) {
                            for (int index1 = 0, index2 = MSG_CMD_HEAD_Pos; index2 < MSG_CMD_HEAD_Pos + 4; index2++, index1++) {
                                data1[index1] = rdData[index2];
                            }
                        }

                        for (int index1 = 0; index1 < 2; index1++) {
                            data_CMD[index1] = (index == 1) ? rdData[index1] : data1[index1];
                            data[index1] = (index == 1) ? rdData[index1 + 2] : data1[index1 + 2];
                        }
                        int cmd_ = Util.bytToInt(data_CMD);
                        // Id 68 is left out of the log.
                        if (68 != cmd_)
                            Tools.loge("dataResult data = cmd:" + Tools.bytes2hex(data_CMD) + " params:" + Tools.bytes2hex(data));

                        Bundle bundle = new Bundle();
                        bundle.putByteArray("valueByte", data);
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.arg1 = cmd_;
                        msg.arg2 = cmd;
                        msg.setData(bundle);
                        readMainHandler.sendMessage(msg);
                    }

                } else {

                    // Other frames need the 0xAA or 0x55 header byte. A frame with byte 4 of -127
                    // is a data request and is passed whole with arg1 -127. Any other kind is
                    // posted with what set to byte 4 and arg1 to byte 7, so a byte 4 of -126
                    // delivers the upgrade result.
                    if ((contentByte[0] == (byte) 0xAA) || (contentByte[1] == (byte) 0x55)) {
                        Message msg = Message.obtain();
                        if (contentByte[4] == -127) {
                            Bundle bundle = new Bundle();
                            bundle.putByteArray("valueByte", contentByte);
                            msg.setData(bundle);
                            msg.what = 0;
                            msg.arg1 = contentByte[4];

                        } else {
                            msg.what = contentByte[4];
                            msg.arg1 = contentByte[7];
                        }
                        readMainHandler.sendMessage(msg);
                    }
                }
            }
        });
        // Resets the polling state so that each resume polls the device afresh through
        // serviceHandler message 0.
        isConnect = false;
        StateRetry = 0;
        // Clears the old firmware bytes, when no upgrade is under way, but keeps the array and its length.
        if (null != packageData && UpdateState == 0) Arrays.fill(packageData, (byte) 0);
        if (serviceHandler != null) serviceHandler.sendEmptyMessage(0);
        // Runs after message 0 is queued. It clears the newest versions and the update flags
        // unless the network is up and the model is Ucmm.CODE22; InitUI later rebuilds the flags
        // from Ucmr.
        isConnectedAvailableNetwork();
    }

    private void InitMyHandler() {
        initList = new ArrayList<>(Arrays.asList(65, 11, 12, 13));

        // 创建一个 HandlerThread 对象
        HandlerThread handlerThread = new HandlerThread("WsUpgradeActivity");
        // 启动 HandlerThread
        handlerThread.start();
        // Runs on its own HandlerThread, so the polling delays and sendUpgradeCmd's file read stay
        // off the UI thread. Message 0 polls, 1 refreshes the UI and 2 starts the upgrade.
        serviceHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 处理消息
                super.handleMessage(msg);
                if (isFinishing() || isDestroyed()) return;

                if (msg.what == 0) {
                    // Example: the first connect reply reports state 3 while TxState is still 0,
                    // so setConnectState restarts polling. The next reply matches and leaves
                    // isConnect true, and the following message 0 posts 1. With no reply at all,
                    // StateRetry reaches 4 after about 1.6 s and finishEvent runs.
                    if (StateRetry < MIX_RETRY) {
                        Tools.log(" StateRetry ++ isConnect=" + isConnect + "------" + StateRetry + "------TxState=" + TxState);
                        if (isConnect) serviceHandler.sendEmptyMessage(1);
                        else {
                            StateRetry++;
                            serviceHandler.sendEmptyMessageDelayed(0, 400);
                        }
                    } else {
                        finishEvent();
                    }
                    // The init request goes out on every message 0, including the round that hands
                    // over to InitUI and the one that calls finishEvent.
                    Ucmm.getInstance().send((byte) 4, UdR.reqInitData(initList));
                } else if (msg.what == 1) {
                    InitUI();
                } else if (msg.what == 2) {
                    // View changes are posted to the UI thread, while sendUpgradeCmd itself runs
                    // on this background thread.
                    runOnUiThread(() -> {
                        UpdateIcon.setVisibility(View.GONE);
                        progressTv_layout.setVisibility(View.VISIBLE);
                        upgrade_tipIcon.setVisibility(View.GONE);
                        Firmware_update_tips.setText(R.string.Start_downloading);
                    });
                    sendUpgradeCmd();
                }
            }
        };

        readMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isFinishing() || isDestroyed())
                    return;

                if (msg.what == 0) {
                    Bundle bundle = msg.getData();
                    if (null == bundle) {
                        Tools.log(" readMainHandler valueByte is empty");
                        return;
                    }
                    byte[] valueByte = bundle.getByteArray("valueByte");
                    if (null == valueByte || valueByte.length == 0) {
                        Tools.log(" readMainHandler valueByte.length != 2");
                        return;
                    }

                    // Records from kinds 3 and 4 go to InitRandomData. The value -127 marks a data
                    // request frame, which is handled only when it is a full 64 bytes.
                    if (msg.arg1 != -127) {
                        InitRandomData(msg.arg1, valueByte, msg.arg2);

                    } else if (valueByte.length == 64) {
                        // The requested offset starts at byte 7, and the byte count is the
                        // little-endian pair at bytes 11 and 12. For example, bytes 11 and 12 of
                        // 0x00 and 0x01 give 256.
                        int offset = Tools.bytesToIntLittleEndian(valueByte, 7);
                        byte[] dataSizeBytes = Arrays.copyOfRange(valueByte, 11, 13); // 从索引 11 开始取两个字节
                        // 将字节数组转换为整数
                        int low = dataSizeBytes[0] & 0xFF;  // 取第一个字节
                        int high = (dataSizeBytes[1] & 0xFF) << 8;  // 取第二个字节并左移8位
                        int dataCount = high | low;

                        SendUpgradeData(offset, dataCount);
                    }

                } else if (msg.what == -126) {
                    // Only the low four bits of byte 7 carry the result: 0 is success, 1 is logged
                    // as a version too low, and other values are logged as a CRC or other failure.
                    int stateResult = msg.arg1 & 0x0F;
                    GetUpgradeState(stateResult);

                } else if (msg.what == -1) {
                    // The values -1 and -2 come from GetUpgradeState after its one-second delay,
                    // or from a frame whose byte 4 holds that value.
                    ShowUpdateCompleted();
                } else if (msg.what == -2) {
                    ShowUpdateFailed();
                }
            }
        };
    }

    /**
     * Records whose value is not exactly two bytes are dropped, and the choice rests on the id
     * alone. Id 65 updates the connection state, and ids 11 to 13 redraw the versions.
     */
    private void InitRandomData(int cmd, byte[] valueByte, int state) {
        if (null == valueByte || valueByte.length != 2) return;
        Util.bytToInt(valueByte);
        switch (cmd) {
            case 65:
                setConnectState();
                break;
            case 11:
            case 12:
            case 13:
                InitUI();
                break;
            default:
                break;
        }
    }

    /**
     * Marks the device as linked once its Ucmr exists and stores its product id. If the reported
     * transmitter layout differs from TxState, polling restarts, so InitUI runs only after a reply
     * matches the layout already stored.
     */
    private void setConnectState() {
        Ucmr Ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (Ucmr != null) {
            isConnect = true;
            int state = Ucmr.getTxState();
            CurrentPID = Ucmr.getProductID();
            Tools.logd("setConnectState-----state=" + state + "----TxState=" + TxState);
            if (state != TxState) {
                isConnect = false;
                StateRetry = 0;
                if (serviceHandler != null) serviceHandler.sendEmptyMessage(0);
            }
            TxState = state;
        }

    }

    /**
     * Builds a fresh dialog each time and dismisses the old one. Each row sets UpdateState to a
     * single part (2 Rx, 3 Tx1, 4 Tx2) and posts message 2 to serviceHandler, and rows for parts
     * without an update are hidden.
     */
    private void showSelectDialog() {

        if (selectDialog != null) selectDialog.dismiss();
        selectDialog = new Dialog(this, R.style.BottomSheetDialog);
        selectDialog.setContentView(R.layout.select_updatestyle_layout);

        ImageView png = selectDialog.findViewById(R.id.rx_png);
        // icon image
        png.setImageResource(R.drawable.update_rx_typec);
        RelativeLayout confirm_Rx = selectDialog.findViewById(R.id.rx_layout);
        confirm_Rx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateState = 2;
                confirm_button.setEnabled(false);
                Jalvelor.getInstance().isUpdate = true;
                serviceHandler.sendEmptyMessageDelayed(2, isContinueUpdate ? 5000 : 0);
                selectDialog.hide();
            }
        });
        TextView rx_newVersion = selectDialog.findViewById(R.id.rx_newVersion);
        rx_newVersion.setText("V" + "0.0.0");

        RelativeLayout confirm_Tx1 = selectDialog.findViewById(R.id.tx1_layout);
        confirm_Tx1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateState = 3;
                confirm_button.setEnabled(false);
                Jalvelor.getInstance().isUpdate = true;
                serviceHandler.sendEmptyMessageDelayed(2, isContinueUpdate ? 5000 : 0);
                selectDialog.hide();
            }
        });
        TextView tx1_newVersion = selectDialog.findViewById(R.id.tx1_newVersion);
        tx1_newVersion.setText("V" + "0.0.0");

        RelativeLayout confirm_Tx2 = selectDialog.findViewById(R.id.tx2_layout);
        confirm_Tx2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateState = 4;
                confirm_button.setEnabled(false);
                Jalvelor.getInstance().isUpdate = true;
                serviceHandler.sendEmptyMessageDelayed(2, isContinueUpdate ? 5000 : 0);
                selectDialog.hide();
            }
        });
        TextView tx2_newVersion = selectDialog.findViewById(R.id.tx2_newVersion);
        tx2_newVersion.setText("V" + "0.0.0");

        ImageView close_png = selectDialog.findViewById(R.id.close_png);
        close_png.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDialog.hide();
            }
        });

        if (Tx2_isUpdate) confirm_Tx2.setVisibility(View.VISIBLE);
        else confirm_Tx2.setVisibility(View.GONE);
        if (Tx1_isUpdate) confirm_Tx1.setVisibility(View.VISIBLE);
        else confirm_Tx1.setVisibility(View.GONE);
        if (Rx_isUpdate) confirm_Rx.setVisibility(View.VISIBLE);
        else confirm_Rx.setVisibility(View.GONE);

        // The dialog is not shown once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        selectDialog.show();
    }

    /**
     * Maps the three flags to one code: 2 Rx, 3 Tx1, 4 Tx2, 5 Rx+Tx1, 6 Rx+Tx2, 7 Tx1+Tx2, 8 all,
     * 0 none. A code above 1 locks the button, marks the app busy and queues message 2, and the
     * return value tells whether an upgrade was started.
     */
    private boolean CheckUpgradeStyle() {
        if (Rx_isUpdate && !Tx1_isUpdate && !Tx2_isUpdate) UpdateState = 2;
        else if (!Rx_isUpdate && Tx1_isUpdate && !Tx2_isUpdate) UpdateState = 3;
        else if (!Rx_isUpdate && !Tx1_isUpdate && Tx2_isUpdate) UpdateState = 4;
        else if (Rx_isUpdate && Tx1_isUpdate && !Tx2_isUpdate) UpdateState = 5;
        else if (Rx_isUpdate && !Tx1_isUpdate && Tx2_isUpdate) UpdateState = 6;
        else if (!Rx_isUpdate && Tx1_isUpdate && Tx2_isUpdate) UpdateState = 7;
        else if (Rx_isUpdate && Tx1_isUpdate && Tx2_isUpdate) UpdateState = 8;
        else UpdateState = 0;

        if (UpdateState > 1) {
            confirm_button.setEnabled(false);
            Jalvelor.getInstance().isUpdate = true;
            serviceHandler.sendEmptyMessageDelayed(2, isContinueUpdate ? 5000 : 0);
            return true;
        } else return false;
    }

    /**
     * Runs on serviceHandler's thread, so view updates go through post. The image is read first,
     * and nothing is sent if that fails. Part priority is Tx1, then Tx2, then Rx, so a combined
     * code starts with a transmitter. The chosen part sets the single payload byte (0x01, 0x11 or
     * 0x00) and CurUpdateState.
     */
    private void sendUpgradeCmd() {
        countDownTimer.cancel();
        Firmware_update_tips.post(() -> Firmware_update_tips.setText(R.string.Firmware_preparing));

        if (!readBinFile()) return;
        byte[] VALUE_CONTENT = new byte[1];
        String txString = getResources().getString(R.string.Start_upgrading_firmware);
        String msg = txString;
        if (Tx1_isUpdate && (UpdateState == 3 || UpdateState == 5 || UpdateState == 7 || UpdateState == 8)) {
            VALUE_CONTENT[0] = 0x01;
            msg = String.format(msg, "Tx1");
            CurUpdateState = 1;
        } else if (Tx2_isUpdate && (UpdateState == 4 || UpdateState == 6 || UpdateState == 7 || UpdateState == 8)) {
            VALUE_CONTENT[0] = 0x11;
            msg = String.format(msg, "Tx2");
            CurUpdateState = 2;
        } else {
            VALUE_CONTENT[0] = 0x00;
            msg = String.format(msg, "Rx");
            CurUpdateState = 3;
        }
        String finalMsg = msg;
        progress_value.post(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(10, 3000);
                progress_value.setText(String.valueOf(10));
                Firmware_update_tips.setText(finalMsg);
            }
        });
        // Start command -128 with one payload byte. buildCommandPackage yields AA 55, the CRC,
        // -128, length 1 0, the part byte and then zeros up to 64 bytes.
        byte[] Cmd = buildCommandPackage((byte) -128, VALUE_CONTENT);
        Ucmm.getInstance().sendDataDelay(Cmd, 0);
        countDownTimer.start();
    }

    /**
     * Answers one device request by sending dataCount bytes of packageData from offsetPos. Up to
     * 51 bytes travel in a first framed packet, and the rest go as raw 64-byte packets. Runs on
     * the main thread, so views are updated directly.
     */
    private void SendUpgradeData(int offsetPos, int dataCount) {
        if (null == packageData) {
            Tools.loge("SendUpgradeData packageData is NULL!");
            return;
        }
        countDownTimer.cancel();
        // Maps the offset onto 10 to 100 percent, the first 10 being the start command. For
        // example, offset 5000 of a 10000-byte image gives 5000*90/10000+10 = 55.
        int curProgressValue = offsetPos * 90 / packageData.length + 10;
        progressView.setProgress(curProgressValue);
        progress_value.setText(String.valueOf(curProgressValue));
        Tools.loge("offsetPos == " + offsetPos + "---dataCount== " + dataCount + "---curProgressValue== " + curProgressValue + "---packageData.length== " + packageData.length);
        Jalvelor.getInstance().writeLogFile("offsetPos == " + offsetPos + "---dataCount== " + dataCount + "---curProgressValue== " + curProgressValue);
        // A request that runs past the end of the image sends nothing, but the watchdog still
        // restarts below.
        if ((offsetPos <= packageData.length) && ((offsetPos + dataCount) <= packageData.length)) {

            int startPos = offsetPos;//布新文件偏移量起始地址
            int totalNum = dataCount + startPos;//布新文件偏移量结束地址
            byte[] data = null;
            byte[] CrcData = null;
            byte[] bytes = null;
            int surplusNum = 0, integerNum = 0;
            // A request of up to 51 bytes fits whole in the first packet, with the CRC over the
            // header and those same bytes.
            if (dataCount <= 51) {
                bytes = Arrays.copyOfRange(packageData, startPos, totalNum);
                CrcData = data = bytes;
                byte[] Cmd = buildFirmwarePacket((byte) -127, offsetPos, dataCount, data, CrcData);
                Tools.logd("firstPackage[" + curProgressValue + "%]" + offsetPos + ": " + Tools.bytes2hex(Cmd));
                Ucmm.getInstance().sendDataDelay(Cmd, 0);
            } else {
                // Example: dataCount 200 leaves 149 after the first 51 bytes, so surplusNum is 149
                // % 64 = 21 and integerNum is 3. Two full 64-byte packets and one zero-padded
                // packet of 21 bytes follow, and 51+64+64+21 = 200.
                surplusNum = (dataCount - 51) % 64;//剩余小于64Bytes数据
                integerNum = (surplusNum == 0) ? ((dataCount - 51) / 64) : ((dataCount - 51) / 64 + 1);//大于64整数倍
                startPos += 51;//首包发送剩余数据地址偏移量
                // The CRC covers the header and all dataCount bytes, while only the first 51
                // travel in this packet.
                bytes = Arrays.copyOfRange(packageData, offsetPos, totalNum);//CRC计算需要使用整包数据结束地址
                data = Arrays.copyOfRange(packageData, offsetPos, startPos);//首次存储CRC计算里面的数据固定长度
                CrcData = data;
                byte[] Cmd = buildFirmwarePacket((byte) -127, offsetPos, dataCount, bytes, CrcData);
                Tools.logd("scendPackage[" + curProgressValue + "%][surplusNum:" + surplusNum + "][integerNum:" + integerNum + "][dataCount:" + dataCount + "]" + offsetPos + ": " + Tools.bytes2hex(Cmd));
                Ucmm.getInstance().sendDataDelay(Cmd, 0);
            }

            for (int i = 0; i < integerNum; i++) {

                // The last partial packet is padded with zeros to 64 bytes and ends the loop.
                if (i == (integerNum - 1) && surplusNum != 0) {
                    byte[] PackageEnd = new byte[64];
                    Arrays.fill(PackageEnd, (byte) 0);

                    for (int j = 0; j < surplusNum; j++) {
                        PackageEnd[j] = packageData[startPos + j];
                    }
                    Tools.logd("PackageEnd[" + i + "] " + startPos + ": " + Tools.bytes2hex(PackageEnd));
                    Ucmm.getInstance().sendDataDelay(PackageEnd, 0);
                    break;
                } else {
                    data = Arrays.copyOfRange(packageData, startPos, startPos + 64);
                    startPos += 64;
                    // Progress here uses the offset at which this packet started.
                    curProgressValue = (startPos - 64) * 90 / packageData.length + 10;
                    progressView.setProgress(curProgressValue, 1000);
                    progress_value.setText(String.valueOf(curProgressValue));
                    Tools.logd("Package[" + curProgressValue + "%][" + i + "] " + (startPos - 64) + ": " + Tools.bytes2hex(data));
                    Ucmm.getInstance().sendDataDelay(data, 0);
                }
            }
        }
        // Restarted after every batch, even an out-of-range one, so the device has 25 s to send
        // its next request or the result.
        countDownTimer.start();
        Tools.loge("==========================================================================================");
        Jalvelor.getInstance().writeLogFile("==========================================================================================");
    }

    /**
     * State 0 clears the flag of the part just flashed, chosen by CurUpdateState, and posts -1
     * after one second; any other state posts -2. The watchdog is cancelled either way.
     */
    private void GetUpgradeState(int state) {
        // 升级成功或失败
        countDownTimer.cancel();
        if (state == 0) {
            if (CurUpdateState == 1) Tx1_isUpdate = false;
            else if (CurUpdateState == 2) Tx2_isUpdate = false;
            else Rx_isUpdate = false;
            CurUpdateState = 0;
            isContinueUpdate = false;
            readMainHandler.sendEmptyMessageDelayed(-1, 1000);
        } else {
            if (state == 1) Tools.loge("Update Failed[" + state + "]: 版本低！");
            else Tools.loge("Update Failed[" + state + "]: CRC校验失败或其他问题！");
            readMainHandler.sendEmptyMessageDelayed(-2, 1000);
        }
    }

    /**
     * Picks the image with the same part priority as sendUpgradeCmd. Both transmitters use the Tx
     * file; the receiver uses the Lightning file for product id 1049 and the Type-C file
     * otherwise. A missing file or a read error returns false and leaves packageData unchanged.
     */
    private boolean readBinFile() {
        try {
            String fileName = Tx_fileName;
            if (Tx1_isUpdate && (UpdateState == 3 || UpdateState == 5 || UpdateState == 7 || UpdateState == 8))
                fileName = Tx_fileName;
            else if (Tx2_isUpdate && (UpdateState == 4 || UpdateState == 6 || UpdateState == 7 || UpdateState == 8))
                fileName = Tx_fileName;
            else {
                if (CurrentPID == 1049) fileName = Rx_Lightning_fileName;
                else fileName = Rx_TypeC_fileName;
            }

            File file = new File(Jalvelor.getInstance().getFilesDir(), fileName);
            if (!file.exists() || !file.isFile()) {
                Tools.loge("readBinFile: file does not exist");
                return false;
            }

            try (FileInputStream inputStream = Jalvelor.getInstance().openFileInput(fileName);
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[64];
                int bytesRead;
                // Copies in 64-byte reads until end of stream, so a file of any length is taken
                // whole.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                packageData = outputStream.toByteArray();
            }
            return true;
        } catch (IOException e) {
            Tools.loge("readBinFile fail" + e);
            return false;
        }
    }

    /**
     * Three attempts are allowed; a fourth call sets UpdateState to -1 and shows a network failure
     * dialog. Each attempt deletes the Type-C receiver file, then downloads according to
     * UpdateState: 2 the Type-C receiver, 3 or 4 the transmitter, 6 the Lightning receiver. Any
     * other code starts no download.
     */
    private void DownloadBinFile() {
        Tools.logd("DownLoad BinFile try:" + DownloadCount + "----UpdateState=" + UpdateState);
        if (DownloadCount > 2) {
            Tools.loge("DownLoad BinFile Fail DownloadCount > 2");
            if (warmingDialog.isShowing()) warmingDialog.hide();
            UpdateState = -1;
            Firmware_update_tips.setText(R.string.Download_failed);
            String msg = getResources().getString(R.string.Check_your_network);
            final Dialog dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
            Jalvelor.getInstance().showUpdateTipsDialog(dialog, R.string.Upgrade_failed, R.drawable.update_failed, msg, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Jalvelor.getInstance().isHasDialog = false;
                    Jalvelor.getInstance().ccActivity(1);
                    dialog.dismiss();
                }
            });
            return;
        }
        String fileFullPath = Jalvelor.getInstance().getFilesDir().getAbsolutePath() + "/" + Rx_TypeC_fileName;
        File file = new File(fileFullPath);
        if (file.exists()) {
            file.delete();
        }
        DownloadCount++;
        if (UpdateState == 2)
            HttpUrlTools.getInstance().downLoad(HttpUrlTools.RX_TypeC_BinFileUrl, Rx_TypeC_fileName, UpdateState);
        else if (UpdateState == 3 || UpdateState == 4)
            HttpUrlTools.getInstance().downLoad(HttpUrlTools.TX_BinFileUrl, Tx_fileName, UpdateState);
        else if (UpdateState == 6)
            HttpUrlTools.getInstance().downLoad(HttpUrlTools.RX_Lightning_BinFileUrl, Rx_Lightning_fileName, UpdateState);
    }

    /**
     * Back and factory reset act only when UpdateState is 0; during or after an upgrade they show
     * the warning dialog instead.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.show_SN) {
            if (SN_layout.getVisibility() == View.GONE) {
                show_SN.setImageResource(R.drawable.sn_hide);
                SN_layout.setVisibility(View.VISIBLE);
            } else {
                show_SN.setImageResource(R.drawable.sn_show);
                SN_layout.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.bt_close_tips) findViewById(R.id.bk_update_layout).setVisibility(View.GONE);
        else if (v.getId() == R.id.back_deviceMain) {
            if (UpdateState == 0) finish();
            else showWarmingDialog();
        } else if (v.getId() == R.id.confirm_button) {
            showSelectDialog();
        } else if (v.getId() == R.id.tv_ResetFactory) {
            if (UpdateState == 0) {
                final Dialog dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
                Jalvelor.getInstance().showConfirmTipsDialog(dialog, R.string.Restore_factory_title, R.string.Restore_factory_tips, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Factory reset sends 62 zero bytes with type 1, then after 100 ms removes
                        // the device record and calls ccActivity(1).
                        byte[] bytes = new byte[62];
                        Arrays.fill(bytes, (byte) 0);
                        Ucmm.getInstance().send((byte) 1, bytes);
                        tv_ResetFactory.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Ucmr Ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                                if (Ucmr != null) {
                                    Tools.loge("EVT_UpdateFinished" + UpdateState + " == " + currentSelectModelCode);
                                    Ucmm.getInstance().remove(Ucmr.getProductID());
                                }
                                Jalvelor.getInstance().ccActivity(1);
                                dialog.dismiss();
                            }
                        }, 100);
                    }
                });
            } else showWarmingDialog();
        }
    }

    /**
     * Fills the bar to 100 and builds the message from the newest version: the Tx version for
     * codes 3 and 4 and the Rx version otherwise, with V1.0.0 when it is unknown.
     */
    void ShowUpdateCompleted() {
        countDownTimer.cancel();
        progress_value.setText(String.valueOf(100));
        progressView.setProgress(100);
        Firmware_update_tips.setText(R.string.Upgrade_completed);
        String msgTx = getString(R.string.Upgrade_completed_tips);
        String msgTx2 = getString(R.string.Upgrade_completed_tips_4);
        String msg = String.format(msgTx, (newRx_version != null) ? ("V" + newRx_version) : "V1.0.0", msgTx2);
        if (UpdateState == 3 || UpdateState == 4) msg = String.format(msgTx, (newTx_version != null) ? ("V" + newTx_version) : "V1.0.0", msgTx2);
        // The span starts where msgTx2 appears in the formatted text, so Upgrade_completed_tips
        // must include its second argument; that part of the text is shown colored and bold.
        int keywordPosition = msg.indexOf(msgTx2);
        //setSpannableString
        SpannableString spannableString = new SpannableString(msg);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#F8C027")), keywordPosition, keywordPosition + msgTx2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //setSpannableStr Style:bold
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), keywordPosition, keywordPosition + msgTx2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        final Dialog dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
        Jalvelor.getInstance().showUpdateTipsDialog(dialog, R.string.Upgrade_completed, R.drawable.update_finished, null, spannableString, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jalvelor.getInstance().isHasDialog = false;
                Jalvelor.getInstance().ccActivity(1);
                dialog.dismiss();
            }
        });
    }

    /**
     * Sets UpdateState to -1, which keeps the warning dialog from opening, paints the bar red and
     * offers a dialog whose button calls ccActivity(1).
     */
    void ShowUpdateFailed() {
        countDownTimer.cancel();
        UpdateState = -1;
        progressView.setProgColor(R.color.progressbar_red_color);
        Firmware_update_tips.setText(R.string.Upgrade_failed);
        String msg = getResources().getString(R.string.Upgrade_failed_tips);
        final Dialog dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
        Jalvelor.getInstance().showUpdateTipsDialog(dialog, R.string.Upgrade_failed, R.drawable.update_failed, msg, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Jalvelor.getInstance().isHasDialog = false;
                Jalvelor.getInstance().ccActivity(1);
                dialog.dismiss();
            }
        });
    }

    /**
     * Does nothing for states 1 and -1. The same dialog object is reused and its content view is
     * reset on each call; its button only hides it.
     */
    private void showWarmingDialog() {
        if (UpdateState == 1 || UpdateState == -1) return;

        if (warmingDialog == null) warmingDialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
        warmingDialog.setContentView(R.layout.warming_dialog_layout);

        TextView confirm = warmingDialog.findViewById(R.id.bt_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warmingDialog.hide();
            }
        });
        warmingDialog.show();
    }

    /**
     * Replaces the log list with one TextView per entry, split on the ideographic comma. Null
     * shows the No_log text; the appended separator still leaves one entry, because split drops
     * trailing empty strings. For example, "Fix A、Fix B" gives two lines.
     */
    private void addUpdateLog(String logStr) {
        log_layout.removeAllViews();
        if (logStr == null) logStr = getResources().getString(R.string.No_log) + "、";

        Tools.loge("logStr = " + logStr);
        String[] mLogs = logStr.split("、");
        for (int i = 0; i < mLogs.length; i++) {
            if (mLogs[i] == null) continue;

            TextView logText = new TextView(this);
            LinearLayout.LayoutParams logTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            logTextLayout.setMargins(0, 0, 0, 12);  // 设置间距
            logText.setLayoutParams(logTextLayout);

            logText.setTextColor(ContextCompat.getColor(WsUpgradeActivity.this, R.color.Update_log_text_color));
            logText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            logText.setLineSpacing(12, 1.0f);  // 行间距
            logText.setText(mLogs[i]);
            log_layout.addView(logText);

        }
    }

    /**
     * Detaching the listener stops frames from reaching the handlers while another screen is in
     * front; onResume attaches a new one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Ucmm.getInstance().setDataListener(null);
    }

    /**
     * The timer, receiver and network callback are stopped before the handlers are cleared and set
     * to null. The receiver checks serviceHandler for null, so broadcasts arriving after this
     * point are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (selectDialog != null && selectDialog.isShowing()) selectDialog.dismiss();

        countDownTimer.cancel();
        if (msgBroadcastReceiver != null) unregisterReceiver(msgBroadcastReceiver);
        if ((networkService != null) && (networkCallback != null))
            networkService.unregisterNetworkCallback(networkCallback);
        serviceHandler.removeCallbacksAndMessages(null);
        // Ends the HandlerThread's looper; its pending messages were removed just before.
        serviceHandler.getLooper().quitSafely();
        serviceHandler = null;
        // 清空所有消息
        readMainHandler.removeCallbacksAndMessages(null);
        readMainHandler = null;
    }

    /**
     * While UpdateState is not 0, any key shows the warning dialog. The first press of back then
     * returns false without calling the superclass, so the default back handling is skipped for
     * it; repeats and other keys go on to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (UpdateState != 0) {
            showWarmingDialog();
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called when the connection poll gives up: shows a reconnect toast, drops the device record,
     * sets result -1 (RESULT_OK) and calls ccActivity(1).
     */
    void finishEvent() {
        Tools.makeText(R.string.please_reconnect_device);
        Ucmr Ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (Ucmr != null) {
            Ucmm.getInstance().remove(Ucmr.getProductID());
        }
        setResult(-1);
        Jalvelor.getInstance().ccActivity(1);
    }

    /**
     * Keeps the newest versions only when the network is available and the model is Ucmm.CODE22.
     * Otherwise it clears them on the device record and resets the three update flags.
     */
    private void isConnectedAvailableNetwork() {
        Ucmr Ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (Ucmr != null) {
            if (!(HttpUrlTools.isConnectedAvailableNetwork(this) && Ucmm.CODE22.equals(currentSelectModelCode))) {
                Ucmr.setNewTx_version(null);
                Ucmr.setNewRx_version(null);

                Rx_isUpdate = false;
                Tx1_isUpdate = false;
                Tx2_isUpdate = false;
            }
        }

    }


    /**
     * Registered in InitNetworkService and unregistered in onDestroy. It runs on the main thread
     * and ignores every action once serviceHandler is null.
     */
    public class DevicesUpgradeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (serviceHandler == null) return;

            // Success and failure of the image download take no action here.
            if (intent.getAction().equals("com.android.download_succeed")) {
            } else if (intent.getAction().equals("com.android.download_failed")) {
            } else if (intent.getAction().equals("com.android.download_succeed_log")) {
                // Reads the downloaded log JSON and shows CN_Log when the default language is zh
                // and EN_Log otherwise; a missing key raises JSONException, which is only logged.
                String jsonStr = HttpUrlTools.readUpdateLocal("WM650_UpdateLog.json");
                if (jsonStr != null) {
                    String logStr = null;
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        if (TextUtils.equals(Locale.getDefault().getLanguage(), "zh"))
                            logStr = jsonObject.getString("CN_Log");
                        else logStr = jsonObject.getString("EN_Log");
                        addUpdateLog(logStr);
                    } catch (JSONException e) {
                        Tools.loge("readJsonData fail");
                        e.printStackTrace();
                    }
                } else {
                    // Without a local log file, a single No_log line is appended without clearing
                    // the list first.
                    Tools.loge("readLogFile Empty");
                    TextView logText = new TextView(WsUpgradeActivity.this);
                    LinearLayout.LayoutParams logTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    logTextLayout.setMargins(0, 0, 0, 12);  // 设置间距
                    logText.setLayoutParams(logTextLayout);

                    logText.setTextColor(ContextCompat.getColor(WsUpgradeActivity.this, R.color.Update_log_text_color));
                    logText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    logText.setLineSpacing(12, 1.0f);  // 行间距
                    logText.setText(R.string.No_log);
                    log_layout.addView(logText);
                }

            } else if (intent.getAction().equals("com.android.download_failed_Log")) {
                Tools.loge("readLogFile ACTION_DOWNLOAD_FAILED_LOG");
                TextView logText = new TextView(WsUpgradeActivity.this);
                LinearLayout.LayoutParams logTextLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                logTextLayout.setMargins(0, 0, 0, 12);  // 设置间距
                logText.setLayoutParams(logTextLayout);

                logText.setTextColor(ContextCompat.getColor(WsUpgradeActivity.this, R.color.Update_log_text_color));
                logText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                logText.setLineSpacing(12, 1.0f);  // 行间距
                logText.setText(R.string.No_log);
                log_layout.addView(logText);
            } else if (intent.getAction().equals("com.android.version_success")) {
                InitUI();
            } else if (intent.getAction().equals("com.android.network_disconnect")) {
                // Losing the network clears all three flags before InitUI recomputes them from
                // Ucmr.
                Rx_isUpdate = false;
                Tx1_isUpdate = false;
                Tx2_isUpdate = false;
                InitUI();
            }
        }
    }

    // 计算 CRC16
    public static int calculateCrc(byte[] data) {
        // Starts from 0xFFFF and feeds each byte through getCrcByte as an unsigned value, so empty
        // input returns 0xFFFF. Both packet builders store the result low byte first at indexes 2
        // and 3.
        int crc = 0xFFFF; // 初始化CRC值
        for (byte b : data) {
            int byteValue = b & 0xFF; // 将有符号的字节转换为无符号整数
            crc = getCrcByte(crc, byteValue);
        }
        return crc & 0xFFFF; // 结果转换为 16 位无符号整数
    }

    // 构建命令包
    public static byte[] buildCommandPackage(byte cmd, byte[] payloadBytes) {
        // 固定包头和完整长度
        byte[] packageHeader = {(byte) 0xAA, (byte) 0x55};
        // Layout: AA 55, CRC low and high, then cmd, payload length low and high, the payload, and
        // zero padding to 64 bytes. The CRC covers only cmd, length and payload. Bytes 4 to 63
        // hold 3 plus the payload, so the payload may hold at most 57 bytes.
        final int FIXED_TOTAL_LENGTH = 64; // 固定总长度为 64 字节

        // 计算 payload 长度（不包括命令字节）
        int payloadLength = (payloadBytes != null ? payloadBytes.length : 0);
        // 原始有效数据（命令字节 + payload 长度字节 + 数据字节）
        int validDataLength = 1 + 2 + payloadLength; // Cmd + Len + Payload

        // 总有效数据
        byte[] validData = new byte[validDataLength];
        int index = 0;

        // 填充命令 (CMD)
        validData[index++] = cmd;

        // 填充数据长度（Len，占 2 字节，小端模式）
        validData[index++] = (byte) (payloadLength & 0xFF); // 低字节
        validData[index++] = (byte) ((payloadLength >> 8) & 0xFF); // 高字节

        // 填充数据 (Data)
        if (payloadLength > 0) {
            System.arraycopy(payloadBytes, 0, validData, index, payloadLength);
        }

        // 计算 CRC16 校验（对有效数据区）
        int crc16 = calculateCrc(validData);

        // 创建 64 字节固定输出数组
        byte[] outputPacket = new byte[FIXED_TOTAL_LENGTH];
        Arrays.fill(outputPacket, (byte) 0x00); // 初始化为 0

        // 填充包头
        System.arraycopy(packageHeader, 0, outputPacket, 0, packageHeader.length);

        // 填充 CRC16（小端模式）
        outputPacket[2] = (byte) (crc16 & 0xFF);         // 低字节
        outputPacket[3] = (byte) ((crc16 >> 8) & 0xFF);  // 高字节

        // 填充有效数据（从索引 4 开始）
        System.arraycopy(validData, 0, outputPacket, 4, validData.length);

        return outputPacket;
    }

    // 构建数据传输包
    public static byte[] buildFirmwarePacket(byte cmd, int packetNo, int payloadLen, byte[] packet, byte[] payloadBytes) {
        // 固定包头和完整长度
        byte[] packageHeader = {(byte) 0xAA, (byte) 0x55};
        // The header is 9 bytes: cmd, Len (payloadLen + 6) as two bytes, packetNo (the image
        // offset) as four bytes and payloadLen as two bytes, all low byte first.
        final int FIXED_TOTAL_LENGTH = 64; // 固定长度为 64 字节

        // 构建数据长度（Len）
        int Len = payloadLen + 6;

        // 构建头部信息（不包括数据区）
        byte[] header = {
                cmd,  // CMD
                (byte) (Len & 0xFF),  // Len 低字节
                (byte) ((Len >> 8) & 0xFF),  // Len 高字节
                (byte) (packetNo & 0xFF),  // No 低字节
                (byte) ((packetNo >> 8) & 0xFF),  // No 次低字节
                (byte) ((packetNo >> 16) & 0xFF),  // No 次高字节
                (byte) ((packetNo >> 24) & 0xFF),  // No 高字节
                (byte) (payloadLen & 0xFF),  // payloadLen 低字节
                (byte) ((payloadLen >> 8) & 0xFF) // payloadLen 高字节
        };

        // 构建 Data 区
        byte[] data = new byte[0];
        // The header and payloadBytes go out only when payloadLen is positive and payloadBytes
        // holds at most 51 bytes, so 4 + 9 + 51 fills exactly 64. Otherwise the packet carries
        // just the marker and the CRC.
        if (payloadLen > 0) {
            if (payloadBytes.length <= 51) {
                data = Util.concat(header, payloadBytes);
            }
        }

        // 构建 CRC 计算的完整数据（头部 + packet）
        byte[] crcPacket = Util.concat(header, packet);

        // 计算 CRC16
        int crc16 = calculateCrc(crcPacket);

        // 构建输出包
        byte[] outputPacket = new byte[FIXED_TOTAL_LENGTH];
        Arrays.fill(outputPacket, (byte) 0x00); // 初始化为 0

        // 填充包头
        System.arraycopy(packageHeader, 0, outputPacket, 0, packageHeader.length);

        // 填充 CRC16（小端模式）
        outputPacket[2] = (byte) (crc16 & 0xFF);         // 低字节
        outputPacket[3] = (byte) ((crc16 >> 8) & 0xFF);  // 高字节

        // 填充数据区（从索引 4 开始）
        System.arraycopy(data, 0, outputPacket, 4, data.length);

        return outputPacket; // 返回构建的完整数据包
    }

    /**
     * Processes one byte most significant bit first. In each of 8 steps it compares bit 15 of the
     * register with data bit 7 - i, shifts the register left, XORs POLY_CRC16 when the two bits
     * differ and keeps the low 16 bits.
     */
    public static int getCrcByte(int crc, int data) {
        crc &= 0xFFFF;
        data &= 0xFF;

        for (int i = 0; i < 8; i++) {
            crc = ((((crc >> 8) ^ (data << i)) & 0x80) != 0) ? (crc << 1) ^ POLY_CRC16 : (crc << 1);
            crc &= 0xFFFF; // 保留低16位
        }
        return crc;
    }


}
