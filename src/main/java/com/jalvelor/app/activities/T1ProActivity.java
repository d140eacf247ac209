/*
 * Drives the settings screen for one device with a receiver (Rx) and one or two mic transmitters
 * (Tx1, Tx2), and keeps the widgets and the device in step. Incoming 64-byte packets from the Ucmm
 * data listener are split into two-byte values and posted to readMainHandler on the main thread.
 * That handler routes them to InitRandomData or Refresh2022to202D, which call the same setX
 * methods the widgets use. User changes reach the device through writeMsg, which queues a message
 * for serviceHandler on a background HandlerThread; that handler builds and sends the frame. On
 * each resume, serviceHandler polls until a connection reply arrives, then polls until the 0x2022
 * register block has been read, or gives up through finishEvent after MIX_RETRY tries.
 */
package com.jalvelor.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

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
import com.jalvelor.app.listener.LogListener;
import com.jalvelor.app.utils.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One listener serves every click and switch change; the view id picks the setter to call.
 */
public class T1ProActivity extends BActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Model code read from Ucmm at creation. It is the key for every Ucmr lookup and is set back
     * as current on each resume.
     */
    private String currentSelectModelCode;
    private TextView tv_device_name, mic1_progressValue, mic2_progressValue;
    private TextView mic1_name, mic2_name;
    private Toast toast;
    private SeekBar mic_seekbar, reverb_seekbar;
    private TextView mic_progress, reverb_progress;
    private RadioGroup channel_group, coloration_group1, coloration_group2;
    private RadioGroup noise_radio_layout;
    private RadioButton radio_slight, radio_medium, radio_aggressive;
    private RadioButton radio_enhancer, radio_warmth, radio_brightness, radio_huskiness;
    private ImageView mute_tx1, mute_tx2, bg_flicker, devicesIconBg;
    private ProgressBar progressbar_Mic1, progressbar_Mic2;
    private LinearLayout level_layout, log_layout, reverb_scale;
    /**
     * Number of polls per handshake phase. With the 400 ms re-post delay, a phase waits 5 × 400 =
     * 2000 ms before calling finishEvent.
     */
    private static final int MIX_RETRY = 5;
    private Switch reverb_switch, noise_switch, coloration_switch, Indicator_switch;
    private Switch recognition_switch, autoOff_switch, external_switch;
    private Button bt_minutes;
    private View upgrade_tip;
    /**
     * StateRetry and InitCount count the polls of the connection and init phases and are reset on
     * resume. TxState caches the transmitter set: 1 means only Tx1, 2 only Tx2, 3 both, as
     * setMute, setTxPower and InitVersion read it.
     */
    private int StateRetry = 0, InitCount = 0, TxState = 0, CurrentPID = 0;
    /**
     * isConnect and isInit end the two polling phases. touchDragGainProgress is cleared before a
     * programmatic seek bar update so the echoed change is not written back. isNoiseSwitch,
     * isColorationSwitch and isChanelPress mark a pending toast or write. The three isUpdate flags
     * drive upgrade_tip.
     */
    private boolean isConnect = false, isInit = false, isMuteTx1 = false, isMuteTx2 = false,
            touchDragGainProgress = true, isNoiseSwitch = false, isColorationSwitch = false, isChanelPress = false, Rx_isUpdate = false,
            Tx1_isUpdate = false, Tx2_isUpdate = false;
    private Dialog loading_dialog;
    private RelativeLayout AppLog_layout;
    /**
     * serviceHandler runs on its own HandlerThread and does all sending; readMainHandler runs on
     * the main looper and does all widget updates that come from device data.
     */
    private Handler serviceHandler;
    private Handler readMainHandler;
    /**
     * Keys requested on every connection poll. Their replies reach InitRandomData: 0x41 connection
     * state, 0x42 transmitter percentages, 0x46 channel, 0x4A external switch.
     */
    private List<Integer> initList = new ArrayList<>(Arrays.asList(0x41, 0x42, 0x46, 0x4A));
    private ConnectivityManager networkService;

    /**
     * Starts this screen for a result with request code 1; a null caller is ignored.
     */
    public static void goToActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.startActivityForResult(new Intent(activity, T1ProActivity.class), 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The meter is built before any level update arrives. InitMyHandler creates serviceHandler
        // here so that onResume, which runs after onCreate, can start the handshake.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t1_pro);
        level_layout = findViewById(R.id.level_layout);
        log_layout = findViewById(R.id.log_layout);
        AppLog_layout = findViewById(R.id.AppLog_layout);
        mute_tx1 = findViewById(R.id.mute_tx1);
        mute_tx2 = findViewById(R.id.mute_tx2);
        tv_device_name = findViewById(R.id.tv_device_name);
        mic1_name = findViewById(R.id.mic1_name);
        mic2_name = findViewById(R.id.mic2_name);
        progressbar_Mic1 = findViewById(R.id.progressbar_Mic1);
        progressbar_Mic2 = findViewById(R.id.progressbar_Mic2);
        mic1_progressValue = findViewById(R.id.mic1_progressValue);
        mic2_progressValue = findViewById(R.id.mic2_progressValue);
        devicesIconBg = findViewById(R.id.devicesIconBg);
        mic_seekbar = findViewById(R.id.mic_seekbar);
        mic_progress = findViewById(R.id.mic_progress);
        reverb_switch = findViewById(R.id.reverb_switch);
        reverb_seekbar = findViewById(R.id.reverb_seekbar);
        reverb_scale = findViewById(R.id.reverb_scale);
        reverb_progress = findViewById(R.id.reverb_progress);
        noise_radio_layout = findViewById(R.id.noise_radio_layout);
        noise_switch = findViewById(R.id.noise_switch);
        radio_slight = findViewById(R.id.radio_slight);
        radio_medium = findViewById(R.id.radio_medium);
        radio_aggressive = findViewById(R.id.radio_aggressive);
        coloration_group1 = findViewById(R.id.coloration_group1);
        coloration_group2 = findViewById(R.id.coloration_group2);
        radio_enhancer = findViewById(R.id.radio_enhancer);
        radio_warmth = findViewById(R.id.radio_warmth);
        radio_brightness = findViewById(R.id.radio_brightness);
        radio_huskiness = findViewById(R.id.radio_huskiness);
        coloration_switch = findViewById(R.id.coloration_switch);
        channel_group = findViewById(R.id.channel_group);
        external_switch = findViewById(R.id.external_switch);
        Indicator_switch = findViewById(R.id.Indicator_switch);
        bg_flicker = findViewById(R.id.bg_flicker);
        recognition_switch = findViewById(R.id.recognition_switch);
        autoOff_switch = findViewById(R.id.autoOff_switch);
        bt_minutes = findViewById(R.id.bt_minutes);
        upgrade_tip = findViewById(R.id.upgrade_tip);

        // The external switch takes a click listener rather than a checked listener so that
        // setExternalSwitch can ask for confirmation before anything is written.
        mute_tx1.setOnClickListener(this);
        mute_tx2.setOnClickListener(this);
        tv_device_name.setOnClickListener(this);
        radio_slight.setOnClickListener(this);
        radio_medium.setOnClickListener(this);
        radio_aggressive.setOnClickListener(this);
        radio_enhancer.setOnClickListener(this);
        radio_warmth.setOnClickListener(this);
        radio_brightness.setOnClickListener(this);
        radio_huskiness.setOnClickListener(this);
        external_switch.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.radio_mono).setOnClickListener(this);
        findViewById(R.id.radio_stereo).setOnClickListener(this);
        findViewById(R.id.bt_upgrade_layout).setOnClickListener(this);

        // These switches report through onCheckedChanged, so a setter's setChecked that changes
        // the state also lands there; the setters' isPressed checks keep that second pass from
        // writing.
        reverb_switch.setOnCheckedChangeListener(this);
        noise_switch.setOnCheckedChangeListener(this);
        coloration_switch.setOnCheckedChangeListener(this);
        Indicator_switch.setOnCheckedChangeListener(this);
        recognition_switch.setOnCheckedChangeListener(this);
        autoOff_switch.setOnCheckedChangeListener(this);
        addOnSeekBarChangeListener(mic_seekbar);
        addOnSeekBarChangeListener(reverb_seekbar);

        // Builds 32 bars for level 0, so every bar starts with the normal background.
        addLevelView(0);
        InitUI();
        InitMyHandler();
        InitNetworkService();
    }

    private void InitUI() {
        // Without a record for the model, CurrentPID and TxState stay 0 and the device name and
        // icon are left as laid out.
        currentSelectModelCode = Ucmm.getInstance().getCur();
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr != null) {
            CurrentPID = ucmr.getProductID();
            TxState = ucmr.getTxState();
            tv_device_name.setText(currentSelectModelCode);
            // Product id 1049 selects the alternate device icon.
            devicesIconBg.setImageResource(CurrentPID == 1049 ? R.drawable.t1pro_icon_lightning : R.drawable.t1pro_icon);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are set here and cleared in onPause, so packets are only handled while the
        // screen is in front.
        Ucmm.getInstance().setCur(currentSelectModelCode);
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] content) {
                // Only 64-byte packets are decoded. Byte 4 holds the packet type that picks the
                // parsing path below.
                if (isFinishing() || isDestroyed() || content.length != 64) {
                    return;
                }

                // Byte 5 values 0xB3 and 0x92 are only logged; the packet is still decoded below.
                if (content[5] == (byte) 0xB3 || content[5] == (byte) 0x92) {
                    Tools.loge("content[5] == 0xb3 =");
                }
                byte type = content[4];
                // Types 0x03 and 0x04 carry pairs in 4-byte groups: a 2-byte key followed by a
                // 2-byte value.
                if (type == 0x03 || type == 0x04) {
                    if (readMainHandler == null) {
                        return;
                    }
                    byte[] bytes = Util.parseDataByR4B(content);
                    // Number of whole 4-byte groups; bytes past the last multiple of four are
                    // ignored. Example: 10 parsed bytes give 2 groups, with keys from bytes 0-1
                    // and 4-5 and values from bytes 2-3 and 6-7. Fewer than 4 bytes give 0 groups
                    // and nothing is posted.
                    int forBorder = bytes.length / 4;
                    if (forBorder == 1 && bytes.length < 4) {
                        return;
                    }
                    for (int index = 0; index < forBorder; index++) {
                        byte[] data4 = new byte[4];
                        byte[] valueByte = new byte[2];
                        byte[] bytesKey = new byte[2];
                        // With one group the bytes are read in place; with several, the current
                        // group is first copied into data4, so both paths yield the same key and
                        // value layout.
                        if (forBorder != 1) {
                            int dataIndex = 0;
                            for (int i = index * 4; i < (index + 1) * 4; i++) {
                                data4[dataIndex] = bytes[i];
                                dataIndex++;
                            }
                        }
                        for (int i = 0; i < 2; i++) {
                            bytesKey[i] = forBorder == 1 ? bytes[i] : data4[i];
                            valueByte[i] = forBorder == 1 ? bytes[i + 2] : data4[i + 2];
                        }
                        // Key 0x44 feeds the level meter and is kept out of the log.
                        int key = Util.bytToInt(bytesKey);
                        if (0x44 != key) {
                            Tools.loge("dataResult data = " + "cmd:" + Tools.bytes2hex(bytesKey) + " params:" + Tools.bytes2hex(valueByte));
                        }
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("valueByte", valueByte);
                        // what 0 routes the pair to InitRandomData on the main thread; arg2
                        // carries the packet type along.
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.arg1 = key;
                        msg.arg2 = type;
                        msg.setData(bundle);
                        readMainHandler.sendMessage(msg);
                    }
                } else if (type == 0x06 || type == 0x05) {
                    int address = Util.getAddress(content);
                    List<byte[]> datas = UdR.parserContinueData(content);
                    if (datas.isEmpty()) {
                        return;
                    }
                    for (int j = 0; j < datas.size(); j++) {
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("valueByte", datas.get(j));
                        Message msg = Message.obtain();
                        msg.what = address;
                        msg.arg1 = j;
                        msg.setData(bundle);
                        readMainHandler.sendMessage(msg);
                    }
                }
            }
        });

        // Log lines reach the on-screen panel only in non-release builds.
        Ucmm.getInstance().setLogListener(new LogListener() {
            @Override
            public void setLog(String log) {
                if (!Jalvelor.isRelease) {
                    addUpdateLog(log);
                }
            }
        });

        // Each resume restarts the handshake from scratch: it clears the meter, resets flags and
        // counters, shows the loading dialog, and replaces any pending polls with a fresh
        // connection poll (message 0).
        setLevelProgress(0);
        isConnect = false;
        isInit = false;
        StateRetry = 0;
        InitCount = 0;
        // The dialog is created once and reused on later resumes and reconnects.
        if (loading_dialog == null) {
            loading_dialog = new Dialog(this, R.style.BottomSheetDialog);
        }
        Jalvelor.getInstance().showLoadingDialog(loading_dialog);
        if (serviceHandler != null) {
            serviceHandler.removeMessages(0);
            serviceHandler.removeMessages(1);
            serviceHandler.sendEmptyMessage(0);
        }
    }

    private void InitMyHandler() {
        // Frames are sent from this thread, off the main thread; onDestroy stops it with
        // quitSafely.
        HandlerThread serviceHandlerThread = new HandlerThread("T1ProActivity");
        serviceHandlerThread.start();
        serviceHandler = new Handler(serviceHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Message 0, connection phase. Until MIX_RETRY polls have failed, it moves on to
                // the init phase once a 0x41 reply has set isConnect, and otherwise re-polls after
                // 400 ms. Past the limit it gives up through finishEvent.
                if (msg.what == 0) {
                    if (StateRetry < MIX_RETRY) {
                        Tools.log(" StateRetry ++ isConnect=" + isConnect + "------" + StateRetry + "------TxState=" + TxState);
                        if (isConnect) {
                            serviceHandler.sendEmptyMessage(1);
                        } else {
                            StateRetry++;
                            serviceHandler.sendEmptyMessageDelayed(0, 400);
                        }
                    } else {
                        finishEvent();
                    }
                    // The initList request is sent on every pass of this phase, with packet type
                    // 4.
                    Ucmm.getInstance().send((byte) 4, UdR.reqInitData(initList));
                } else if (msg.what == 1) {//Init
                    // Message 1, init phase. Once a 0x2022 block reply has set isInit, the loading
                    // dialog is dismissed 300 ms later on the main thread and polling stops.
                    // Otherwise InitCount is bumped, the block is requested again, and the poll
                    // repeats every 400 ms until MIX_RETRY, then finishEvent is called.
                    if (InitCount < MIX_RETRY) {
                        Tools.log(" isInit ++ InitCount=" + isInit + "------" + InitCount + "------TxState=" + TxState);
                        if (isInit) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (loading_dialog != null) {
                                        loading_dialog.dismiss();
                                    }
                                }
                            }, 300);
                            return;
                        }
                        InitCount++;
                        serviceHandler.sendEmptyMessageDelayed(1, 400);
                    } else {
                        finishEvent();
                    }
                    // Requests the block that starts at register 0x2022 with 0x000C as the second
                    // argument. Refresh2022to202D handles its items 0 to 11, which are registers
                    // 0x2022 to 0x202D.
                    readContinueDataMsg(0x2022, 0x000C, 0);
                } else if (msg.what == 2) { //wr
                    // Message 2: writes value arg2 to register arg1 as packet type 3. writeMsg
                    // queues these.
                    byte[] rwData = Util.buildrwData(msg.arg1, msg.arg2);
                    Tools.logd("send = " + msg.arg1 + "--bytes = " + Tools.bytes2hex(rwData));
                    Ucmm.getInstance().send((byte) 3, rwData);
                } else if (msg.what == 3) { //rr
                    // Message 3: reads register arg1 as packet type 4.
                    byte[] rrData = Util.buildrrData(msg.arg1);
                    Ucmm.getInstance().send((byte) 4, rrData);
                } else if (msg.what == 4) { //wr>=2
                    // Message 4: writes a multi-byte value taken from the params bundle entry,
                    // prefixed by the key from Util.littleEndian. It is skipped when no bundle or
                    // array is attached.
                    byte[] keys = Util.littleEndian(msg.arg1);
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        byte[] values = bundle.getByteArray("params");
                        if (values != null) {
                            byte[] buf = Util.concat(keys, values);
                            Ucmm.getInstance().send((byte) 3, buf);
                        }
                    }
                } else if (msg.what == 5) {
                    // Message 5: block read queued by readContinueDataMsg, passed to
                    // Util.reqContinueData with the start register and the second argument.
                    Util.reqContinueData(msg.arg1, msg.arg2);
                }
            }
        };

        readMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Values must be exactly two bytes. Anything else is logged and dropped, and this
                // applies to block items too.
                Bundle bundle = msg.getData();
                if (bundle == null) {
                    Tools.log(" readMainHandler valueByte is empty");
                    return;
                }

                byte[] bytes = bundle.getByteArray("valueByte");
                if (bytes == null || bytes.length != 2) {
                    Tools.log(" readMainHandler valueByte.length != 2");
                    return;
                }
                // what 0 is a pair from a 0x03/0x04 packet; arg1 is its key.
                if (msg.what == 0) {
                    InitRandomData(msg.arg1, bytes, msg.arg2);
                    return;
                }
                // A block starting at 0x2022 marks init as complete, which ends the message 1
                // poll. InitVersion runs again after every item of the block.
                if (msg.what == 0x2022) {
                    isInit = true;
                    Refresh2022to202D(msg.arg1, bytes);
                    InitVersion();
                }
            }
        };
    }

    private void InitNetworkService() {
        // Three app-internal actions. On API 33 and later the receiver must declare its export
        // state, and it is registered as not exported.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.version_success");
        intentFilter.addAction("com.android.network_connect");
        intentFilter.addAction("com.android.network_disconnect");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new ServiceReceiver(), intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new ServiceReceiver(), intentFilter);
        }

        // The default-network callback feeds the upgrade check: when the network is lost, the
        // known new versions are cleared.
        networkService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkService != null) {
            networkService.registerDefaultNetworkCallback(networkCallback);
        }
    }


    /**
     * Decides whether receiver or transmitter firmware has a newer version and shows upgrade_tip.
     * When no new receiver version is known, isConnectedAvailableNetwork decides instead.
     * Otherwise each missing current version is requested as key 11 (Rx), 12 (Tx1, when TxState is
     * 1 or 3) or 13 (Tx2, when TxState is 2 or 3), and present ones are compared with
     * Util.compareVersion. Replies to keys 11-13 come back through InitRandomData and call this
     * again with the versions filled in.
     */
    private void InitVersion() {
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr != null) {
            // Refreshes TxState from the record, since the transmitter set can change after
            // connecting.
            TxState = ucmr.getTxState();

            List<Integer> list = new ArrayList<>();
            if (ucmr.getNewRx_version() == null) {
                isConnectedAvailableNetwork();
            } else {
                if (ucmr.getCurRx_version() == null) {
                    list.add(11);
                } else {
                    Rx_isUpdate = Util.compareVersion(ucmr.getCurRx_version(), ucmr.getNewRx_version());
                }
                if (TxState == 1 || TxState == 3) {
                    if (ucmr.getCurTx1_version() == null) {
                        list.add(12);
                    } else {
                        Tx1_isUpdate = Util.compareVersion(ucmr.getCurTx1_version(), ucmr.getNewTx_version());
                    }
                }
                if (TxState == 2 || TxState == 3) {
                    if (ucmr.getCurTx2_version() == null) {
                        list.add(13);
                    } else {
                        Tx2_isUpdate = Util.compareVersion(ucmr.getCurTx2_version(), ucmr.getNewTx_version());
                    }
                }
            }
            if (!list.isEmpty()) {
                Ucmm.getInstance().send((byte) 4, UdR.reqInitData(list));
            }
            // A flag not recomputed in this run keeps its earlier value, because flags are only
            // set by a comparison or cleared by isConnectedAvailableNetwork.
            if (Rx_isUpdate || Tx1_isUpdate || Tx2_isUpdate) {
                upgrade_tip.setVisibility(View.VISIBLE);
            } else {
                upgrade_tip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles one key/value pair from a 0x03/0x04 packet. value is the pair decoded by
     * Util.bytToInt; keys 0x42 and 0x44 use the raw bytes instead.
     */
    private void InitRandomData(int key, byte[] valueByte, int rescode) {
        if (valueByte == null || valueByte.length != 2) {
            return;
        }
        int value = Util.bytToInt(valueByte);
        if (key == 0x41) { // 连接检查
            setConnectState();
        } else if (key == 0x42) {
            setTxPower(valueByte[0], valueByte[1]);
        } else if (key == 0x44) {
            setDevicesLevel(valueByte);
        } else if (key == 0x46) { // 通道号
            setChanel(value);
        } else if (key == 0x4A) {
            external_switch.setChecked(value == 1);
        } else if (key == 0x2027) { // 降噪开关
            // Marks the change as coming from the device, so setNoiseSwitch shows a toast if the
            // state really changed.
            isNoiseSwitch = true;
            setNoiseSwitch(value == 1);
        } else if (key == 0x2028) { // 降噪级别
            setNoiseLevel(value);
        } else if (key == 11 || key == 12 || key == 13) { // 版本号
            InitVersion();
        }
    }

    /**
     * Applies one item of the 0x2022 block. key is the item's position, so key k matches register
     * 0x2022 + k, the same numbers the setters write: 0 and 1 mute, 2 gain, 3 and 4 reverb, 5 and
     * 6 noise, 8 timed shutdown, 9 indicator, 10 and 11 mic EQ. Position 7 has no branch here.
     */
    public void Refresh2022to202D(int key, byte[] valueByte) {
        if (valueByte == null || valueByte.length != 2) {
            return;
        }
        int value = Util.bytToInt(valueByte);
        if (key == 0) { // 静音
            // isCallBack is false, so no toast appears when the device reports the mute state.
            setMute(true, value == 1, false);
        } else if (key == 1) {
            setMute(false, value == 1, false);
        } else if (key == 2) { // Gain
            setGain(value);
        } else if (key == 3) { // 混响开关
            setReverbSwitch(value == 1, false);
        } else if (key == 4) { // 混响级别
            setReverbLevel(value);
        } else if (key == 5) {
            setNoiseSwitch(value == 1);
        } else if (key == 6) { // 降噪级别
            setNoiseLevel(value);
        } else if (key == 8) { // 定时关机
            // Timed shutdown counts as on only when the register holds 15, the value
            // setTimedShutdownSwitch writes.
            setTimedShutdownSwitch(value == 0x0f);
        } else if (key == 9) { // 指示灯：开/关
            setIndicatorSwitch(value == 1);
        } else if (key == 10) {
            setMicEQSwitch(value == 1);
        } else if (key == 11) {
            setMicEQLevel(value);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.mute_tx1:
                // Flips the stored mute state; isCallBack true asks for a toast that names the
                // mic.
                setMute(true, !isMuteTx1, true);
                break;
            case R.id.mute_tx2:
                setMute(false, !isMuteTx2, true);
                break;
            case R.id.tv_device_name:
                // The debug log panel can only be toggled in non-release builds.
                if (!Jalvelor.isRelease) {
                    if (AppLog_layout.getVisibility() == View.GONE) {
                        AppLog_layout.setVisibility(View.VISIBLE);
                    } else {
                        AppLog_layout.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.radio_slight:
                setNoiseLevel(0);
                break;
            case R.id.radio_medium:
                setNoiseLevel(1);
                break;
            case R.id.radio_aggressive:
                setNoiseLevel(2);
                break;
            case R.id.radio_enhancer:
                setMicEQLevel(0);
                break;
            case R.id.radio_warmth:
                setMicEQLevel(1);
                break;
            case R.id.radio_brightness:
                setMicEQLevel(2);
                break;
            case R.id.radio_huskiness:
                setMicEQLevel(3);
                break;
            case R.id.radio_mono:
                // isChanelPress makes setChanel write and show a toast; device refreshes call
                // setChanel without it.
                isChanelPress = true;
                setChanel(0);
                break;
            case R.id.radio_stereo:
                isChanelPress = true;
                setChanel(1);
                break;
            case R.id.external_switch:
                setExternalSwitch();
                break;
            case R.id.bt_upgrade_layout:
                WsUpgradeActivity.goToActivity(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Fires for user toggles and also for setChecked calls made by the setters when the state
        // changes.
        switch (button.getId()) {
            case R.id.reverb_switch:
                // isWrite is false, so reverb is written only if the switch itself is pressed.
                setReverbSwitch(isChecked, false);
                break;
            case R.id.noise_switch:
                setNoiseSwitch(isChecked);
                break;
            case R.id.coloration_switch:
                setMicEQSwitch(isChecked);
                break;
            case R.id.recognition_switch:
                setTxIdentification(isChecked);
                break;
            case R.id.Indicator_switch:
                setIndicatorSwitch(isChecked);
                break;
            case R.id.autoOff_switch:
                setTimedShutdownSwitch(isChecked);
                break;
            default:
                break;
        }
    }

    /**
     * Updates one mute image, its label, size and visibility for the current transmitter set. When
     * a mute image is pressed, it also writes 0x2022 for Tx1 or 0x2023 for Tx2. TxSingle is 1 when
     * only one transmitter is present (TxState 1 or 2); that selects the plain Mic label and
     * drawables and a 72 dp image instead of 47 dp, and hides the divider line.
     */
    private void setMute(boolean isTx1, boolean isMute, boolean isCallBack) {
        int TxSingle = 0;
        if (TxState == 2) {
            TxSingle = 1;
        } else if (TxState == 1) {
            TxSingle = 1;
        }
        String name = "Mic";
        boolean isSame = true;
        if (isTx1) {
            int callback = isMute ? TxSingle == 0 ? R.drawable.mute_on_tx1 : R.drawable.mute_on_tx : TxSingle == 0 ? R.drawable.mute_off_tx1 : R.drawable.mute_off_tx;
            mute_tx1.setImageResource(callback);
            name = TxSingle == 0 ? "Mic1" : "Mic";
            // isSame is read before the field is updated, so a call that repeats the current state
            // shows no toast.
            isSame = isMute == isMuteTx1;
            isMuteTx1 = isMute;

            ViewGroup.LayoutParams params = mute_tx1.getLayoutParams();
            params.height = Tools.dip2px(this, TxSingle == 0 ? 47 : 72);
            mute_tx1.setLayoutParams(params);
        } else {
            int callback = isMute ? TxSingle == 0 ? R.drawable.mute_on_tx2 : R.drawable.mute_on_tx : TxSingle == 0 ? R.drawable.mute_off_tx2 : R.drawable.mute_off_tx;
            mute_tx2.setImageResource(callback);
            name = TxSingle == 0 ? "Mic2" : "Mic";
            isSame = isMute == isMuteTx2;
            isMuteTx2 = isMute;

            ViewGroup.LayoutParams params = mute_tx2.getLayoutParams();
            params.height = Tools.dip2px(this, TxSingle == 0 ? 47 : 72);
            mute_tx2.setLayoutParams(params);
        }

        // Every setter shares the toast field; cancelling the previous toast keeps only the latest
        // message on screen.
        if (isCallBack && !isSame) {
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(this);
            int icon = isMute ? R.drawable.mute_tip_on : R.drawable.mute_tip_off;
            int title = isMute ? R.string.Muted_on : R.string.Muted_off;
            Jalvelor.getInstance().showToast(toast, icon, title, name);
        }
        int visibility1 = View.VISIBLE;
        int visibility2 = View.VISIBLE;
        // TxState 1 hides the Tx2 control and TxState 2 hides the Tx1 control; any other value
        // shows both.
        if (TxState == 1) {
            visibility2 = View.GONE;
        } else if (TxState == 2) {
            visibility1 = View.GONE;
        }
        mute_tx2.setVisibility(visibility2);
        mute_tx1.setVisibility(visibility1);
        findViewById(R.id.mute_line).setVisibility(TxSingle == 0 ? View.VISIBLE : View.GONE);
        int msg = isTx1 ? 0x2022 : 0x2023;
        // Writes only while a mute image is pressed, so a state reported by the device is not sent
        // back.
        if (mute_tx1.isPressed() || mute_tx2.isPressed()) {
            writeMsg(msg, isMute ? 1 : 0);
        }

    }

    /**
     * Shows the two transmitter percentages from the raw bytes, masked to 0-255 so that 0xFF reads
     * 255 rather than -1. Only the rows of present transmitters are shown. A value of 10 or less
     * uses the low bar drawable: 10 is low, 11 is normal.
     */
    private void setTxPower(byte data0, byte data1) {
        int rate0 = data0 & 0xff;
        int rate1 = data1 & 0xff;
        int visibility1 = View.VISIBLE, visibility2 = View.VISIBLE;
        if (TxState == 1) {
            visibility2 = View.GONE;
            mic1_name.setText("Mic");
        } else if (TxState == 2) {
            visibility1 = View.GONE;
            mic2_name.setText("Mic");
        } else {
            mic1_name.setText("Mic1");
            mic2_name.setText("Mic2");
        }
        findViewById(R.id.mic1_layout).setVisibility(visibility1);
        findViewById(R.id.mic2_layout).setVisibility(visibility2);
        if (rate0 <= 10) {
            progressbar_Mic1.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low));
        } else {
            progressbar_Mic1.setProgressDrawable(getDrawable(R.drawable.progressbar_bg));
        }
        progressbar_Mic1.setProgress(rate0);
        mic1_progressValue.setText(rate0 + "%");

        if (rate1 <= 10) {
            progressbar_Mic2.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low));
        } else {
            progressbar_Mic2.setProgressDrawable(getDrawable(R.drawable.progressbar_bg));
        }
        progressbar_Mic2.setProgress(rate1);
        mic2_progressValue.setText(rate1 + "%");
    }

    /**
     * Turns the first byte into a bar count for the meter. With both transmitters muted, the meter
     * drops to 0.
     */
    private void setDevicesLevel(byte[] valueByte) {
        if (valueByte != null && valueByte.length == 2) {
            float result = 0;
            if (isMuteTx1 && isMuteTx2) {
                result = 0;
            } else {
                result = valueByte[0];
            }

            // The three segments 0-50, 50-60 and 60-70 are scaled by 22, 6 and 4 with offsets 0,
            // 22 and 28. These match the meter's colour bands (bars 0-21 low, 22-27 middle, 28 and
            // up high), for 22 + 6 + 4 = 32 bars. The byte is signed, so 0x80 and above arrive
            // negative and fall in the first segment.
            if (result <= 50) {
                result = Util.RangeConvert(result, 0, 50) * 22;
            } else if (result <= 60) {
                result = Util.RangeConvert(result, 50, 60) * 6 + 22;
            } else {
                result = Util.RangeConvert(result, 60, 70) * 4 + 28;
            }
            setLevelProgress((int) result);
        }
    }

    /**
     * Gain update from the device. Clearing touchDragGainProgress first stops the
     * onProgressChanged it triggers from writing 0x2024 back.
     */
    private void setGain(int value) {
        touchDragGainProgress = false;
        mic_progress.setText(Integer.toString(value));
        mic_seekbar.setProgress(value);
    }

    /**
     * Syncs the switch and switches the seek bar, label and scale between enabled and dimmed
     * styling. It writes 0x2025 when the switch is pressed or isWrite asks for it, as setProgress
     * does when dragging the reverb level turns reverb on.
     */
    public void setReverbSwitch(boolean checked, boolean isWrite) {
        // setChecked is called only on a change, and CompoundButton notifies only on a change, so
        // the re-entry through onCheckedChanged stops after one pass.
        if (checked != reverb_switch.isChecked()) {
            reverb_switch.setChecked(checked);
        }
        if (checked) {
            reverb_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_noise_style, null));
            reverb_seekbar.setThumb(getResources().getDrawable(R.drawable.bg_seekbar_thume, null));
            reverb_progress.setTextColor(getResources().getColor(R.color.white, null));
            setNoiseScale(reverb_seekbar.getProgress(), false);
        } else {
            reverb_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_noise_style_disable, null));
            reverb_seekbar.setThumb(getResources().getDrawable(R.drawable.bg_seekbar_thume_disable, null));
            reverb_progress.setTextColor(getResources().getColor(R.color.white_color_40, null));
            setNoiseScale(reverb_seekbar.getProgress(), true);
        }
        if (reverb_switch.isPressed() || isWrite) {
            writeMsg(0x2025, reverb_switch.isChecked() ? 1 : 0);
        }
    }

    /**
     * Reverb level update from the device. The flag is cleared as in setGain so that 0x2026 is not
     * written back.
     */
    public void setReverbLevel(int value) {
        touchDragGainProgress = false;
        reverb_progress.setText(String.valueOf(value));
        reverb_seekbar.setProgress(value);
    }

    /**
     * Syncs the noise switch and sets the level radios' opacity to 1.0 when on and 0.4 when off.
     * It writes 0x2027 on a user toggle. A toast appears for a user toggle, or when isNoiseSwitch
     * marks an expected change and the state did change; the toast consumes the flag.
     */
    private void setNoiseSwitch(boolean checked) {
        boolean isSame = checked == noise_switch.isChecked();
        if (checked) {
            noise_radio_layout.setAlpha(1.0f);
            noise_switch.setChecked(true);
        } else {
            noise_radio_layout.setAlpha(0.4f);
            noise_switch.setChecked(false);
        }
        if (noise_switch.isPressed()) {
            writeMsg(0x2027, noise_switch.isChecked() ? 1 : 0);
        }
        if (isNoiseSwitch && !isSame || noise_switch.isPressed()) {
            isNoiseSwitch = false;
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(this);
            int icon = checked ? R.drawable.noise_on_icon : R.drawable.noise_off_icon;
            int title = checked ? R.string.Enabled : R.string.Closed;
            Jalvelor.getInstance().showToast(toast, icon, title, getString(R.string.Noise_Reduction));
        }
    }

    /**
     * Level 0 is slight, 1 medium, and any other value aggressive. A tapped radio writes 0x2028
     * and turns the switch on in the UI with a toast. Only 0x2028 is sent here, since the switch
     * itself is not pressed.
     */
    private void setNoiseLevel(int level) {
        if (level == 0) {
            noise_radio_layout.check(R.id.radio_slight);
        } else if (level == 1) {
            noise_radio_layout.check(R.id.radio_medium);
        } else {
            noise_radio_layout.check(R.id.radio_aggressive);
        }
        if (radio_slight.isPressed() || radio_medium.isPressed() || radio_aggressive.isPressed()) {
            writeMsg(0x2028, level);

            isNoiseSwitch = true;
            setNoiseSwitch(true);
        }
    }

    /**
     * Dims both colour groups to half opacity when off. 0x202C is written when the switch is
     * pressed, or when a colour radio is tapped while the switch is still off, so picking a colour
     * turns EQ on.
     */
    private void setMicEQSwitch(boolean check) {
        if (check) {
            coloration_group1.setAlpha(1.0f);
            coloration_group2.setAlpha(1.0f);
        } else {
            coloration_group1.setAlpha(0.5f);
            coloration_group2.setAlpha(0.5f);
        }
        if (coloration_switch.isPressed() || (radio_enhancer.isPressed() || radio_warmth.isPressed() || radio_brightness.isPressed() || radio_huskiness.isPressed()) && !coloration_switch.isChecked()) {
            writeMsg(0x202C, check ? 1 : 0);
        }

        // isSame has to be read before setChecked changes the switch.
        boolean isSame = check == coloration_switch.isChecked();
        coloration_switch.setChecked(check);
        // Returns without a toast unless isColorationSwitch marks a real change, or the switch or
        // a colour radio is pressed.
        if (!isColorationSwitch || isSame) {
            if (!coloration_switch.isPressed() && !radio_enhancer.isPressed() && !radio_warmth.isPressed() && !radio_brightness.isPressed() && !radio_huskiness.isPressed()) {
                return;
            }
        }

        isColorationSwitch = false;
        if (toast != null) {
            toast.cancel();
        }
        toast = new Toast(this);

        // The toast names the checked colour. When none of the first three is checked, it falls
        // back to the High_frequency string.
        if (check) {
            if (coloration_group1.getCheckedRadioButtonId() == R.id.radio_enhancer) {
                Jalvelor.getInstance().showToast(toast, R.drawable.checkbox_on, R.string.Balanced, getString(R.string.Cooledit));

            } else if (coloration_group1.getCheckedRadioButtonId() == R.id.radio_warmth) {
                Jalvelor.getInstance().showToast(toast, R.drawable.checkbox_on, R.string.Intermediate_frequency, getString(R.string.Cooledit));

            } else if (coloration_group2.getCheckedRadioButtonId() == R.id.radio_brightness) {
                Jalvelor.getInstance().showToast(toast, R.drawable.checkbox_on, R.string.Low_frequency, getString(R.string.Cooledit));
            } else {
                Jalvelor.getInstance().showToast(toast, R.drawable.checkbox_on, R.string.High_frequency, getString(R.string.Cooledit));
            }
        } else {
            Jalvelor.getInstance().showToast(toast, R.drawable.checkbox_on, R.string.Set_Original, getString(R.string.Cooledit));
        }
    }

    /**
     * The four colours sit in two radio groups, so the other group is cleared to keep a single
     * choice checked overall. Levels 0 and 1 live in group 1; level 2 and any other value live in
     * group 2. A tapped radio writes 0x202D and then turns EQ on through setMicEQSwitch.
     */
    private void setMicEQLevel(int level) {
        if (level == 0) {
            coloration_group2.clearCheck();
            coloration_group1.check(R.id.radio_enhancer);
        } else if (level == 1) {
            coloration_group2.clearCheck();
            coloration_group1.check(R.id.radio_warmth);

        } else if (level == 2) {
            coloration_group1.clearCheck();
            coloration_group2.check(R.id.radio_brightness);
        } else {
            coloration_group1.clearCheck();
            coloration_group2.check(R.id.radio_huskiness);
        }
        if (radio_enhancer.isPressed() || radio_warmth.isPressed() || radio_brightness.isPressed() || radio_huskiness.isPressed()) {
            writeMsg(0x202D, level);

            isColorationSwitch = true;
            setMicEQSwitch(true);
        }
    }

    /**
     * 0 is mono and anything else is stereo. The write to register 0x46 and the toast happen only
     * after a tap has set isChanelPress, which is cleared here.
     */
    private void setChanel(int value) {
        channel_group.check(value == 0 ? R.id.radio_mono : R.id.radio_stereo);
        if (isChanelPress) {
            if (toast != null) {
                toast.cancel();
            }
            toast = new Toast(this);
            Jalvelor.getInstance().showToast(toast, R.drawable.switch_chanel, R.string.Chanel_tips, getString(value == 0 ? R.string.Mono : R.string.Stereo));
            isChanelPress = false;
            writeMsg(0x46, value);
        }
    }

    /**
     * Writes 0x202B only for a user toggle; device refreshes just move the switch.
     */
    private void setIndicatorSwitch(boolean checked) {
        if (checked != Indicator_switch.isChecked()) {
            Indicator_switch.setChecked(checked);
        }
        if (Indicator_switch.isPressed()) {
            writeMsg(0x202B, checked ? 1 : 0);
        }
    }

    /**
     * A Switch click has already toggled the switch, so this toggle puts it back until the user
     * confirms. On confirm, the requested state, the opposite of the one shown, is written to
     * 0x4A. 100 ms later the device record is removed and Jalvelor.ccActivity(1) is called before
     * the dialog closes.
     */
    private void setExternalSwitch() {
        external_switch.setChecked(!external_switch.isChecked());
        Dialog dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
        Jalvelor.getInstance().showConfirmTipsDialog(dialog, R.string.Exocytosis, R.string.Exocytosis_tips, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeMsg(0x4a, !external_switch.isChecked() ? 1 : 0);
                external_switch.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                        if (ucmr != null) {
                            Ucmm.getInstance().remove(ucmr.getProductID());
                        }
                        Jalvelor.getInstance().ccActivity(1);
                        dialog.dismiss();
                    }
                }, 100);
            }
        });
    }

    /**
     * Swaps the flicker image and writes 0x2029 only when the switch is pressed.
     */
    private void setTxIdentification(boolean checked) {
        bg_flicker.setImageResource(checked ? R.drawable.bg_flicker_on : R.drawable.bg_flicker);
        recognition_switch.setChecked(checked);
        if (recognition_switch.isPressed()) {
            writeMsg(0x2029, checked ? 1 : 0);
        }
    }

    /**
     * On is written as 15 and off as 0; the minutes button shows only while the switch is on.
     */
    private void setTimedShutdownSwitch(boolean checked) {
        autoOff_switch.setChecked(checked);
        bt_minutes.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (autoOff_switch.isPressed()) {
            writeMsg(0x202A, checked ? 15 : 0);
        }
    }

    /**
     * Colours the meter bars up to levelProgress, and drops a call whenever
     * ViewUtil.validInterval(50) returns false. Bars below the level take their band colour, and
     * bars from the level up take the normal colour, so the bar at exactly the level stays unlit.
     * For example, 25 gives low bars 0-21, middle bars 22-24 and normal bars 25-31.
     */
    private void setLevelProgress(int levelProgress) {
        if (!ViewUtil.validInterval(50)) {
            return;
        }

        // Negative values become 0, and values above the bar count become count - 1 (31 for 32
        // bars). A value equal to the count passes through and lights every bar.
        if (levelProgress < 0) {
            levelProgress = 0;
        } else if (levelProgress > level_layout.getChildCount()) {
            levelProgress = level_layout.getChildCount() - 1;
        }
        int finalLevelProgress = levelProgress;
        // runOnUiThread runs the update at once when already on the main thread, and posts it
        // otherwise.
        runOnUiThread(() -> {
            for (int i = 0; i < level_layout.getChildCount(); i++) {
                LinearLayout child = (LinearLayout) level_layout.getChildAt(i);
                if (child != null) {
                    View view = child.findViewById(R.id.level_view);
                    if (view != null) {
                        // mutate gives each bar its own drawable state, so recolouring one bar
                        // leaves others from the same resource alone. The cast needs the level_bg
                        // drawables to be GradientDrawables.
                        GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
                        if (0 <= i && i < 22) {
                            if (i <= finalLevelProgress) {
                                drawable.setColor(getResources().getColor(R.color.level_low_color, null));
                            }
                        } else if (22 <= i && i <= 27) {
                            if (i <= finalLevelProgress) {
                                drawable.setColor(getResources().getColor(R.color.level_middle_color, null));
                            }
                        } else {
                            if (27 < i && i <= finalLevelProgress) {
                                drawable.setColor(getResources().getColor(R.color.level_hight_color, null));
                            }
                        }
                        if (i >= finalLevelProgress) {
                            drawable.setColor(getResources().getColor(R.color.level_normal_color, null));
                        }
                    } else {
                        Tools.loge("Advanced:" + "null=view" + i);
                    }
                } else {
                    Tools.loge("Advanced:" + "null=" + i);
                }
            }
        });
    }

    /**
     * Rebuilds the meter as 32 columns, each a 5 dp wide, 12 dp tall bar with a 5 dp start margin.
     * Columns 0, 8, 25, 29 and 31 also get a 1 dp by 6 dp tick below the bar. Bars follow the same
     * band rules as setLevelProgress, and each keeps the id level_view so setLevelProgress can
     * find it.
     */
    private void addLevelView(int level) {
        level_layout.removeAllViews();
        int sum = 32;
        for (int i = 0; i < sum; i++) {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            linearLayout.setClipChildren(false);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Tools.dip2px(this, 5), LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMarginStart(Tools.dip2px(this, 5));
            linearLayout.setLayoutParams(layoutParams);

            View view = new View(this);
            view.setId(R.id.level_view);
            if (0 <= i && i < 22) {
                if (i <= level) {
                    view.setBackground(getResources().getDrawable(R.drawable.level_bg_low, null));
                }
            } else if (22 <= i && i <= 27) {
                if (i <= level) {
                    view.setBackground(getResources().getDrawable(R.drawable.level_bg_middle, null));
                }
            } else {
                if (27 < i && i <= level) {
                    view.setBackground(getResources().getDrawable(R.drawable.level_bg_hight, null));
                }
            }
            if (i >= level) {
                view.setBackground(getResources().getDrawable(R.drawable.level_bg_normal, null));
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Tools.dip2px(this, 5), Tools.dip2px(this, 12));
            params.setMargins(0, 0, 0, Tools.dip2px(this, 5));
            view.setLayoutParams(params);
            linearLayout.addView(view);
            if (i == 0 || 8 == i || 25 == i || 31 == i || 29 == i) {
                View view1 = new View(this);
                view1.setBackgroundColor(getResources().getColor(R.color.scale_bg_color));
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(Tools.dip2px(this, 1), Tools.dip2px(this, 6));
                view1.setLayoutParams(params2);

                linearLayout.addView(view1);
            }
            level_layout.addView(linearLayout);
        }
        Tools.loge("addLevelView");
    }

    /**
     * Intermediate changes go through setProgress with tv false and are throttled there. Releasing
     * the thumb calls it with tv true, so the final value passes the throttle.
     */
    private void addOnSeekBarChangeListener(SeekBar seekBar) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setProgress(seekBar, progress, false);

                if (seekBar.getId() == R.id.mic_seekbar) {
                    // On the mic seek bar the thumb is hidden at progress 2 and 19, and restored
                    // with offset 25 at any other value.
                    if (progress == 19 || progress == 2) {
                        seekBar.setThumb(null);
                        seekBar.invalidate();
                    } else {
                        seekBar.setThumb(ContextCompat.getDrawable(T1ProActivity.this, R.drawable.thumb_34));
                        seekBar.setThumbOffset(25);
                        seekBar.invalidate();
                        seekBar.setThumb(ContextCompat.getDrawable(T1ProActivity.this, R.drawable.thumb_34));
                        seekBar.setThumbOffset(25);
                        seekBar.invalidate();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setProgress(seekBar, seekBar.getProgress(), true);
            }
        });
    }

    /**
     * Updates the label, and when the throttle passes or tv is set, writes gain (0x2024) or reverb
     * level (0x2026). Both bars share touchDragGainProgress. It is false only right after setGain
     * or setReverbLevel, so one device-driven change skips the write and then re-arms the flag.
     */
    public void setProgress(SeekBar seekBar, int progress, boolean tv) {
        int id = seekBar.getId();
        if (id == R.id.mic_seekbar) {
            mic_progress.setText(Integer.toString(progress));
            if (ViewUtil.validInterval(50) || tv) {
                if (touchDragGainProgress) {
                    writeMsg(0x2024, progress);
                }
                touchDragGainProgress = true;
            }
        } else if (id == R.id.reverb_seekbar) {
            reverb_progress.setText(Integer.toString(progress));
            // The scale follows the new level at once and stays dimmed while reverb is off.
            setNoiseScale(progress, !reverb_switch.isChecked());
            if (ViewUtil.validInterval(50) || tv) {
                if (touchDragGainProgress) {
                    // Changing the reverb level while reverb is off switches it on and queues
                    // 0x2025 before the level write.
                    if (!reverb_switch.isChecked()) {
                        setReverbSwitch(true, true);
                    }
                    writeMsg(0x2026, progress);
                }
                touchDragGainProgress = true;
            }
        }
    }

    /**
     * Enables the first level marks of reverb_scale and disables the rest; level 3 enables marks
     * 0-2. With disable set, every mark's background gets alpha 102 of 255, about 40%; otherwise
     * it is fully opaque.
     */
    private void setNoiseScale(int level, boolean disable) {
        int childCount = reverb_scale.getChildCount();
        if (level < 0 && level > childCount) {
            return;
        }
        for (int i = 0; i < childCount; i++) {
            View view = reverb_scale.getChildAt(i);
            if (view != null) {
                if (i < level) {
                    view.setEnabled(true);
                } else {
                    view.setEnabled(false);
                }
                if (disable) {
                    view.getBackground().setAlpha(102);
                } else {
                    view.getBackground().setAlpha(255);
                }
            }
        }
    }

    /**
     * Appends a coloured line to the debug log on the main thread. Lines containing send or
     * Recording are red, lines containing receiver use the pressed setup colour, and all others
     * are dropped. When more than six lines are shown, the oldest is removed first, so at most
     * seven remain.
     */
    private void addUpdateLog(String log) {
        if (log_layout == null || log == null || Jalvelor.isRelease) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int color = 0;
                if (log_layout.getChildCount() > 6) {
                    log_layout.removeViewAt(0);
                }
                TextView textView = new TextView(T1ProActivity.this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);
                textView.setLayoutParams(layoutParams);

                if (log.contains("send") || log.contains("Recording")) {
                    color = ContextCompat.getColor(T1ProActivity.this, R.color.red);
                } else if (log.contains("receiver")) {
                    color = ContextCompat.getColor(T1ProActivity.this, R.color.setup_normal_color_pressed);
                } else {
                    return;
                }
                textView.setTextColor(color);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                textView.setLineSpacing(12.0f, 1.0f);

                textView.setText(log);
                log_layout.addView(textView);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both handshake polls and detaches the listeners; onResume restores them and
        // restarts from message 0. Write messages already queued are still sent.
        serviceHandler.removeMessages(0);
        serviceHandler.removeMessages(1);
        Ucmm.getInstance().setDataListener(null);
        Ucmm.getInstance().setLogListener(null);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the network callback, then clears and quits the service thread. The handler
        // fields are nulled so writeMsg and readContinueDataMsg skip any later requests.
        super.onDestroy();
        if (networkService != null && networkCallback != null) {
            networkService.unregisterNetworkCallback(networkCallback);
        }
        serviceHandler.removeCallbacksAndMessages(null);
        serviceHandler.getLooper().quitSafely();
        serviceHandler = null;
        readMainHandler.removeCallbacksAndMessages(null);
        readMainHandler = null;
    }
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode){
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Tools.log("onMultiWindowModeChanged-------=" + isInMultiWindowMode);
        // Entering multi-window closes the loading dialog while the polls keep running.
        if(isInMultiWindowMode){
            if (loading_dialog != null) {
                loading_dialog.dismiss();
            }
        }
    }
    /**
     * Receives the three actions registered in InitNetworkService, returning early when the
     * activity is finishing or the device record is missing.
     */
    private class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
            if (ucmr == null) {
                return;
            }

            if (intent.getAction().equals("com.android.version_success")) {
            } else if (intent.getAction().equals("com.android.network_disconnect")) {
            }
        }

    }

    /**
     * Handles the 0x41 reply. It marks the connection, so the message 0 poll moves on, and reads
     * the current transmitter set. State 0 returns result -1 (RESULT_OK) and calls
     * Jalvelor.ccActivity(1). If the set differs from the cached TxState, the loading dialog is
     * shown again and the init poll restarts from message 1 with reset counters. TxState is
     * updated last so that this comparison sees the old value.
     */
    private void setConnectState() {
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr == null) {
            return;
        }
        isConnect = true;
        int state = ucmr.getTxState();
        CurrentPID = ucmr.getProductID();
        if (state == 0) {
            setResult(-1);
            Jalvelor.getInstance().ccActivity(1);
        }

        Tools.logd("setConnectState-----state=" + state + "----TxState=" + TxState);
        if (state != TxState) {
            isConnect = true;
            isInit = false;
            StateRetry = 0;
            InitCount = 0;
            if (loading_dialog == null) {
                loading_dialog = new Dialog(this, R.style.BottomSheetDialog);
            }
            Jalvelor.getInstance().showLoadingDialog(loading_dialog);
            if (serviceHandler != null) {
                serviceHandler.removeMessages(0);
                serviceHandler.removeMessages(1);
                serviceHandler.sendEmptyMessage(1);
            }
        }
        TxState = state;
    }


    /**
     * Queues a single-register write (message 2) on the service thread, and drops it once
     * onDestroy has nulled the handler. The handler runs messages in order, so writes reach
     * Ucmm.send in the order they were made.
     */
    private void writeMsg(int id, int push) {
        if (serviceHandler != null) {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.arg1 = id;
            msg.arg2 = push;
            serviceHandler.sendMessage(msg);
        }
    }

    /**
     * Queues a block read (message 5) after the given delay in milliseconds.
     */
    private void readContinueDataMsg(int start, int end, int delayed) {
        if (serviceHandler != null) {
            Message msg = Message.obtain();
            msg.what = 5;
            msg.arg1 = start;
            msg.arg2 = end;
            serviceHandler.sendMessageDelayed(msg, delayed);
        }
    }

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);

            // Acts only when the network is usable and the model is Ucmm.CODE5.
            if (!HttpUrlTools.isConnectedAvailableNetwork(getBaseContext()) || !Ucmm.CODE5.equals(currentSelectModelCode)) {
                return;
            }
            Ucmm.getInstance().getUcmr(currentSelectModelCode);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            // Announces the disconnect through a broadcast and forgets the known new versions, so
            // the next InitVersion goes through isConnectedAvailableNetwork.
            Intent success = new Intent("com.android.network_disconnect");
            Jalvelor.getInstance().sendBroadcast(success);

            Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
            if (ucmr == null) {
                return;
            }
            ucmr.setNewTx_version(null);
            ucmr.setNewRx_version(null);
        }
    };

    /**
     * Gives up on the device. It shows the reconnect message and closes the loading dialog on the
     * main thread, since a poll limit calls this from the service thread. It then removes the
     * device record, sets result -1 and calls Jalvelor.ccActivity(1).
     */
    void finishEvent() {
        Tools.makeText(R.string.please_reconnect_device);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loading_dialog != null) {
                loading_dialog.dismiss();
            }
        });
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr != null) {
            Ucmm.getInstance().remove(ucmr.getProductID());
        }
        setResult(-1);
        Jalvelor.getInstance().ccActivity(1);
    }

    /**
     * When there is no usable network or the model is not Ucmm.CODE22, clears the known new
     * versions and all three update flags and hides upgrade_tip; otherwise leaves them unchanged.
     */
    private void isConnectedAvailableNetwork() {
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr == null) {
            return;
        }

        if (!HttpUrlTools.isConnectedAvailableNetwork(this) || !Ucmm.CODE22.equals(currentSelectModelCode)) {
            ucmr.setNewTx_version(null);
            ucmr.setNewRx_version(null);
            Rx_isUpdate = false;
            Tx1_isUpdate = false;
            Tx2_isUpdate = false;
            upgrade_tip.setVisibility(View.GONE);
        }
    }
}
