/*
 * Runs a control screen for a connected audio device with two transmitter channels, shown as Tx1
 * and Tx2. The screen requests a list of settings from the device, turns each reply into UI state,
 * and turns user touches into write commands. Incoming 64-byte frames from Ucmm are split into
 * command/value pairs and posted to readMainHandler, which updates the views on the main thread.
 * Outgoing writes and reads are posted to serviceHandler, whose own HandlerThread builds the bytes
 * and calls Ucmm.send. A connection check repeats every 500 ms until the transmitter-state reply
 * arrives. A live level meter is fed by AudioRecorderUtils through the record listener, and all
 * listeners are attached in onResume and detached in onPause.
 */
package com.jalvelor.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.AudioRecorderUtils;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.listener.AudioRecordListener;
import com.jalvelor.app.listener.DataListener;
import com.jalvelor.app.listener.LogListener;
import com.jalvelor.app.utils.ViewUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Many handlers here check isPressed() on a view before writing to the device. State applied from
 * a device reply still updates the views, but only a real touch is sent back to the device, so
 * replies are not echoed.
 */
public class WM621Activity extends BActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Read from Ucmm.getCur() in onCreate and set back in onResume. It is also the key used to
     * look up the Ucmr record that is removed when the connection check gives up or external sound
     * is confirmed.
     */
    private String currentSelectModelCode;
    RelativeLayout AppLog_layout;
    LinearLayout log_layout;
    private Toast toast;
    private Dialog scene_dialog;
    RadioGroup scene_radio_layout, scene_select_layout;
    RadioButton radio_broadcast, radio_vlog, radio_ktv;
    ToggleButton toggle_side, toggle_blue, toggle_external;
    /**
     * Counts the failed 500 ms connection checks and is reset in each onResume. With MIX_RETRY at
     * 5, checks run at about 500, 1000, 1500, 2000 and 2500 ms, raising the counter from 0 to 5.
     * The check at about 3000 ms gives up.
     */
    private int StateRetry = 0;
    private static final int MIX_RETRY = 5;
    Button scene_select, bt_scene_presets;
    ImageView mute_tx1, mute_tx2;
    SeekBar mic_seekbar, monitor_seekbar;
    TextView mic_progress, monitor_progress;
    TextView tv_device_name;
    LinearLayout item_layout;
    /**
     * sceneMode 1 selects vlog, 2 selects broadcast (titled Live), and any other value selects
     * karaoke. sceneStyle is an index into that mode's list in InitSceneDialog.
     */
    private int sceneMode = 0x01;
    private int sceneStyle = 0x00;
    private boolean isConnect = false;
    /**
     * Cleared just before a device reply moves a seekbar, so the onProgressChanged that follows
     * only updates the label and does not write. setProgress sets them back to true.
     */
    private boolean touchDragMicProgress = true, touchDragMonitorProgress = true;
    private boolean isMuteTx1 = false;
    private boolean isMuteTx2 = false;
    /**
     * True while the microphone permission request is outstanding. onResume then stops right after
     * showing the loading dialog, and the rest of the startup runs on the onResume that follows
     * the permission result.
     */
    private boolean isFirst = false;

    ProgressBar progressbar_Mic1, progressbar_Mic2;
    TextView mic1_progressValue, mic2_progressValue;
    RadioGroup voice1_layout, voice2_layout;
    LinearLayout level_layout;
    private Dialog loading_dialog;
    TextView tv_sceneName;
    private AudioManager audioManager = null;

    /**
     * Opens this screen with request code 1. This screen sets result 12 when no transmitter is
     * online and 0xffffffff (-1) when the connection check gives up.
     */
    public static void goToActivity(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent(activity, WM621Activity.class);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * what 0 carries one command/value pair: the command is in arg1, the frame type in arg2, and
     * the two value bytes are in the "valueByte" bundle entry. what 1 carries a meter level in
     * arg1. Nothing is applied once the activity is finishing or destroyed.
     */
    Handler readMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (msg.what == 0) {
                Bundle b = msg.getData();
                if (b == null) {
                    Tools.log(" readMainHandler valueByte is empty");
                    return;
                }
                byte[] valueByte = b.getByteArray("valueByte");
                // Each entry's value is exactly two bytes. Util.bytToInt combines them into value,
                // and some commands read the two bytes separately.
                if (valueByte == null || valueByte.length != 2) {
                    return;
                }
                int value = Util.bytToInt(valueByte);
                // When the frame type is 3, the cases below also show the tip toast. setMute
                // receives type == 3 as its isWrite flag.
                int type = msg.arg2;
                switch (msg.arg1) {
                    case 8317:
                        setMute(true, value != 0x00, type == 3);
                        break;
                    case 8336:
                        setMute(false, value != 0x00, type == 3);
                        break;
                    case 8318:
                        setGain(value);
                        break;
                    case 8319:
                        setHPVolume(value);
                        break;
                    case 8335:
                        // The two bytes are the Tx1 and Tx2 readings, shown as percentages by
                        // setTxPower.
                        setTxPower(valueByte[0x00], valueByte[0x01]);
                        break;
                    case 8332:
                        boolean isChecked = value != 0x00;
                        if (type == 0x03) {
                            showMuteDialog(isChecked ? R.drawable.tip_side_on : R.drawable.tip_side_off, isChecked ? R.string.Enabled : R.string.Closed, getResources().getString(R.string.Side_Chain));
                        }
                        toggle_side.setChecked(isChecked);
                        // The side-chain toggle is activated, meaning locked in onCheckedChanged,
                        // whenever the bluetooth toggle is not checked. Each bluetooth update
                        // repeats this rule.
                        toggle_side.setActivated(!toggle_blue.isChecked());
                        break;
                    case 8333:
                        isChecked = value != 0x00;
                        if (type == 0x03) {
                            showMuteDialog(isChecked ? R.drawable.tip_blue_on : R.drawable.tip_blue_off, isChecked ? R.string.Enabled : R.string.Closed, getResources().getString(R.string.BlueTooth));
                        }
                        toggle_blue.setChecked(isChecked);
                        toggle_side.setActivated(!isChecked);
                        break;
                    case 8334:
                        // Only the exact value 1 counts as on here, while the side-chain and
                        // bluetooth cases treat any nonzero value as on.
                        isChecked = value == 0x01;
                        if (type == 0x03) {
                            showMuteDialog(isChecked ? R.drawable.tip_external_on : R.drawable.tip_external_off, isChecked ? R.string.Enabled : R.string.Closed, getResources().getString(R.string.External_sound));
                        }
                        toggle_external.setChecked(isChecked);
                        break;
                    case 8330:
                        VoiceSwitchEvent(value);
                        break;
                    case 8337:
                        // The reply's byte 0 is the style and byte 1 is the mode, the same {style,
                        // mode} order that setSceneMode and the scene radios send under 8337.
                        setSceneMode(valueByte[0x01], valueByte[0x00]);
                        break;
                    case 8327:
                        // Receiving 8327 is what ends the connection retry loop in serviceHandler.
                        isConnect = true;
                        // Each byte flags one transmitter, where 1 means online. TxState becomes 3
                        // for both, 1 for Tx1 only, 2 for Tx2 only and 0 for none. If both are
                        // online, one init request asks for both mute states. If only one is
                        // online, its mute state is read after 50 ms and the other channel is
                        // drawn as offline. If none is online, the screen closes with result 12.
                        if (valueByte[0x00] == 0x01 && valueByte[0x01] == 0x01) {
                            TxState = 0x03;
                            mute_tx1.setEnabled(true);
                            mute_tx2.setEnabled(true);
                            List<Integer> list = Arrays.asList(8317, 8336);
                            Ucmm.getInstance().send((byte) 4, UdR.reqInitData(list));
                        } else {
                            if (valueByte[0x00] == 0x01) {
                                readDataMsg(8317);
                                TxState = 0x01;
                                mute_tx1.setEnabled(true);
                                mute_tx2.setEnabled(false);
                                mute_tx2.setImageResource(R.drawable.tx2_offline);
                                progressbar_Mic2.setProgress(0);
                                mic2_progressValue.setText(R.string.Offline);
                            } else {
                                if (valueByte[0x01] == 0x01) {
                                    readDataMsg(8336);
                                    TxState = 0x02;
                                    mute_tx1.setEnabled(false);
                                    mute_tx2.setEnabled(true);
                                    mute_tx1.setImageResource(R.drawable.tx1_offline);
                                    progressbar_Mic1.setProgress(0);
                                    mic1_progressValue.setText(R.string.Offline);
                                } else {
                                    TxState = 0x00;
                                    setResult(12);
                                    finish();
                                }
                            }
                        }
                        break;
                    case 8339:
                        // 8339 delivers the remembered styles for vlog (slot 0) and broadcast
                        // (slot 1). 8340 delivers karaoke (slot 2).
                        saveList[0x00] = valueByte[0x00];
                        saveList[0x01] = valueByte[0x01];
                        break;
                    case 8340:
                        saveList[0x02] = valueByte[0x00];
                        break;
                    default:
                        break;
                }
            } else if (msg.what == 1) {
                int level = msg.arg1;
                // Drawing is deferred to the next frame. Recording is checked again at draw time,
                // so a meter level that arrives after recording stopped is drawn as empty.
                Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long frameTimeNanos) {
                        if (AudioRecorderUtils.getInstance().getAudioRecord() == null) {
                            setLevelProgress(0x00);
                            return;
                        }
                        setLevelProgress(level);
                    }
                });
            }
        }
    };
    /**
     * Last style used per mode: index 0 is vlog, 1 is broadcast and 2 is karaoke. It is filled
     * from device replies and from scene dialog clicks. onClick passes the matching slot to
     * setSceneMode, so switching modes restores that mode's last style.
     */
    private byte[] saveList = new byte[]{0x00, 0x00, 0x00};
    /**
     * Runs for 0xc8 (200) ms with a 200 ms interval. onFinish clears the meter on the UI thread,
     * and the timer is restarted whenever recording is stopped by the callback below, so the meter
     * empties shortly afterward.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(0xc8, 0xc8) {
        @Override
        public void onTick(long l) {
            Tools.log("countDownTimer:onTick---------" + l + "ms");
        }

        @Override
        public void onFinish() {
            countDownTimer.cancel();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLevelProgress(0);
                }
            });
            Tools.log("countDownTimer:onFinish---------");
        }
    };
    /**
     * Recording configurations can change while this screen records. If AudioRecorderUtils reports
     * the audio is not this activity's own and a recorder exists, recording stops, the tv_level
     * notice appears and the meter is cleared by the timer. Otherwise StartRecord runs, which
     * returns at once if a recorder already exists.
     */
    private AudioManager.AudioRecordingCallback mRecordingCallback
            = new AudioManager.AudioRecordingCallback() {
        @Override
        public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
            if (!AudioRecorderUtils.getInstance().isOwnAudio(WM621Activity.this)) {
                if (AudioRecorderUtils.getInstance().getAudioRecord() != null) {
                    AudioRecorderUtils.getInstance().stopRecording();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.tv_level).setVisibility(View.VISIBLE);
                            countDownTimer.cancel();
                            countDownTimer.start();
                        }
                    });
                }
            } else {
                StartRecord();
            }
        }
    };
    /**
     * 0 means no transmitter online, 1 Tx1 only, 2 Tx2 only and 3 both. It is set from 8327, and
     * setTxPower and setMute ignore any channel it marks offline.
     */
    int TxState = 0x00;
    /**
     * Requested in onResume and again after each failed connection check. 8327 is part of this
     * list, and its reply sets isConnect.
     */
    private final List<Integer> initList = Arrays.asList(8327, 8317, 8336, 8335, 8318, 8337, 8339, 8340, 8319, 8333, 8332, 8334, 8330);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wm621);
        level_layout = findViewById(R.id.level_layout);
        radio_broadcast = findViewById(R.id.radio_broadcast);
        radio_vlog = findViewById(R.id.radio_vlog);
        radio_ktv = findViewById(R.id.radio_ktv);
        scene_radio_layout = findViewById(R.id.scene_radio_layout);
        toggle_side = findViewById(R.id.toggle_side);

        toggle_blue = findViewById(R.id.toggle_blue);
        toggle_external = findViewById(R.id.toggle_external);
        scene_select = findViewById(R.id.scene_select);
        tv_sceneName = findViewById(R.id.tv_sceneName);
        mic_seekbar = findViewById(R.id.mic_seekbar);
        monitor_seekbar = findViewById(R.id.monitor_seekbar);
        mic_progress = findViewById(R.id.mic_progress);
        monitor_progress = findViewById(R.id.monitor_progress);
        mute_tx1 = findViewById(R.id.mute_tx1);
        mute_tx2 = findViewById(R.id.mute_tx2);
        bt_scene_presets = findViewById(R.id.bt_scene_presets);
        tv_device_name = findViewById(R.id.tv_device_name);
        progressbar_Mic1 = findViewById(R.id.progressbar_Mic1);
        progressbar_Mic2 = findViewById(R.id.progressbar_Mic2);
        mic1_progressValue = findViewById(R.id.mic1_progressValue);
        mic2_progressValue = findViewById(R.id.mic2_progressValue);
        voice1_layout = findViewById(R.id.voice1_layout);
        voice2_layout = findViewById(R.id.voice2_layout);
        log_layout = findViewById(R.id.log_layout);
        AppLog_layout = findViewById(R.id.AppLog_layout);


        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.bt_upgradeActivity).setOnClickListener(this);
        findViewById(R.id.tv_device_name).setOnClickListener(this);
        findViewById(R.id.helpSupport_layout).setOnClickListener(this);
        findViewById(R.id.voice_Uncle).setOnClickListener(this);
        findViewById(R.id.voice_lolita).setOnClickListener(this);
        findViewById(R.id.voice_goddess).setOnClickListener(this);
        findViewById(R.id.voice_original).setOnClickListener(this);

        radio_broadcast.setOnClickListener(this);
        radio_vlog.setOnClickListener(this);
        radio_ktv.setOnClickListener(this);

        mute_tx1.setOnClickListener(this);
        mute_tx2.setOnClickListener(this);
        scene_select.setOnClickListener(this);
        bt_scene_presets.setOnClickListener(this);

        toggle_side.setOnCheckedChangeListener(this);
        toggle_blue.setOnCheckedChangeListener(this);
        toggle_external.setOnCheckedChangeListener(this);

        addOnSeekBarChangeListener(mic_seekbar);
        addOnSeekBarChangeListener(monitor_seekbar);

        // Builds the 32 meter bars, all unlit, before any level can arrive.
        addLevelView(0x00);
        currentSelectModelCode = Ucmm.getInstance().getCur();
        tv_device_name.setText(currentSelectModelCode);
        // The worker handler must exist before any write. writeMsg, writeMoreMsg and readDataMsg
        // drop their requests while serviceHandler is null.
        initMyHandler();
        // Both branches set isFirst and ask for RECORD_AUDIO with request code 0x64 (100), which
        // onRequestPermissionsResult matches. When the permission is already granted, isFirst
        // stays false and onResume proceeds fully.
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.RECORD_AUDIO")) {
                {
                    Tools.loge("try requestCode==");
                    isFirst = true;
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"},
                            0x64);
                }
            } else {
                isFirst = true;
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"},
                        0x64);

            }
        }
        // Used by onResume and onPause to register and unregister mRecordingCallback.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets this screen's model code back in Ucmm when returning from another screen, before
        // the listeners below are attached.
        Ucmm.getInstance().setCur(currentSelectModelCode);
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] result) {
                if (WM621Activity.this.isFinishing() || WM621Activity.this.isDestroyed()) {
                    return;
                }
                // Only 64-byte (0x40) frames are processed, and byte 4 holds the frame type. Only
                // types 3 and 4 carry setting entries.
                if (result.length != 0x40) {
                    return;
                }
                if (readMainHandler == null) {
                    finish();
                }
                byte type = result[0x04];
                if (type == 0x03 || type == 0x04) {
                    if (readMainHandler != null) {
                        // Util.parseDataByR4B extracts the entry payload from the frame.
                        byte[] data = Util.parseDataByR4B(result);
                        // each entry is a 2-byte command followed by a 2-byte value
                        int count = data.length / 0x04;
                        if (count == 0x01 && data.length < 0x04) {
                            return;
                        }
                        // A 12-byte payload gives count 3, with entries at bytes 0-3, 4-7 and
                        // 8-11. Bytes past the last full multiple of four are ignored, and a
                        // payload shorter than four bytes gives count 0 and posts nothing.
                        for (int i = 0x00; i < count; i++) {
                            byte[] result1 = new byte[0x04];
                            byte[] value = new byte[0x02];
                            byte[] cmdByte = new byte[0x02];
                            // A single entry is read straight from data. With several entries,
                            // each 4-byte slice is first copied into result1 so the same index
                            // arithmetic applies.
                            if (count != 0x01) {

                                int uu = 0x00;
                                for (int x = i * 0x04; x < (i + 0x01) * 0x04; x++) {
                                    result1[uu] = data[x];
                                    uu++;
                                }
                            }
                            for (int jj = 0x00; jj < 0x02; jj++) {
                                cmdByte[jj] = (count == 0x01) ? data[jj] : result1[jj];
                                value[jj] = (count == 0x01) ? data[jj + 0x02] : result1[jj + 0x02];
                            }


                            int cmd = Util.bytToInt(cmdByte);
                            if (8320 != cmd) {
                                Tools.loge("dataResult data = cmd:" + Tools.bytes2hex(cmdByte) + " params:" + Tools.bytes2hex(value));
                            }
                            // Each entry is posted as its own message, so readMainHandler applies
                            // them in payload order on the main thread.
                            Bundle b = new Bundle();
                            b.putByteArray("valueByte", value);
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.arg1 = cmd;
                            msg.arg2 = type;
                            msg.setData(b);
                            readMainHandler.sendMessage(msg);
                        }
                    }
                }

            }
        });
        Ucmm.getInstance().setLogListener(new LogListener() {
            @Override
            public void setLog(String log) {
                // The on-screen log only collects lines while Jalvelor.isRelease is false.
                if (!Jalvelor.isRelease) {
                    addUpdateLog(log);
                }
            }
        });
        Ucmm.getInstance().setRecordListener(new AudioRecordListener() {
            @Override
            public void setAudioDataRead(short[] shorts) {
                // Each audio buffer from the recorder becomes one meter update through
                // ReadAudioRecord.
                ReadAudioRecord(shorts);
            }
        });
        // Resets the meter, the connection flag and the retry counter so every resume starts a
        // fresh connection check. The loading dialog object is reused across resumes.
        setLevelProgress(0x00);
        isConnect = false;
        StateRetry = 0x00;
        if (loading_dialog == null) {
            loading_dialog = new Dialog(this, R.style.BottomSheetDialog);
        }
        Jalvelor.getInstance().showLoadingDialog(loading_dialog);
        if (isFirst) {
            return;
        }
        StartRecord();
        // With a null handler, AudioManager delivers the callbacks on the main thread.
        audioManager.registerAudioRecordingCallback(mRecordingCallback, null);

        Ucmm.getInstance().send((byte) 4, UdR.reqInitData(initList));
        // Any pending check is removed first, so repeated resumes do not start two retry chains.
        // The first check runs 500 ms after the init request.
        serviceHandler.removeMessages(1);
        Message msg = Message.obtain();
        msg.what = 1;
        serviceHandler.sendMessageDelayed(msg, 500);


    }

    private Handler serviceHandler;

    /**
     * Message kinds: 0 writes one value, 1 is the connection check, 2 writes a byte array and 3
     * reads one command. Building and sending happen on this dedicated thread instead of the UI
     * thread. onDestroy quits its looper.
     */
    private void initMyHandler() {
        HandlerThread mWorkHandler = new HandlerThread("WM621Activity");
        mWorkHandler.start();
        serviceHandler = new Handler(mWorkHandler.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (msg.what == 0x00) {
                    // arg1 is the command and arg2 the value, as posted by writeMsg. Writes go out
                    // with first argument 3.
                    byte[] result = Util.buildrwData(msg.arg1, msg.arg2);
                    Ucmm.getInstance().send((byte) 3, result);
                } else if (msg.what == 1) {
                    // Success dismisses the loading dialog on the main looper after 100 ms and
                    // stops checking. Failure raises StateRetry and schedules another check in 500
                    // ms, until StateRetry reaches MIX_RETRY.
                    if (StateRetry < MIX_RETRY) {
                        if (isConnect) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (loading_dialog != null) {
                                        loading_dialog.dismiss();
                                    }
                                }
                            }, 100);
                            return;
                        } else {
                            StateRetry++;
                            Tools.log(" StateRetry ++ isConnect" + isConnect + "------" + StateRetry);
                            Message msg1 = Message.obtain();
                            msg1.what = 1;
                            serviceHandler.sendMessageDelayed(msg1, 500);
                        }
                    } else {
                        // Giving up shows a reconnect toast, dismisses the loading dialog, removes
                        // the Ucmr record for this model, and sets result 0xffffffff. That is the
                        // int -1, the value of Activity.RESULT_OK. It then calls ccActivity(1).
                        Tools.makeText(R.string.please_reconnect_device);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (loading_dialog != null) {
                                loading_dialog.dismiss();
                            }
                        });
                        Ucmr info = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                        if (info != null) {
                            Ucmm.getInstance().remove(info.getProductID());
                        }
                        setResult(0xffffffff);
                        Jalvelor.getInstance().ccActivity(1);

                    }
                    // Only the retry and give-up paths reach this point, because success returns
                    // earlier. Each failed check therefore repeats the full init request.
                    Ucmm.getInstance().send((byte) 4, UdR.reqInitData(initList));
                } else if (msg.what == 2) {
                    // The command in arg1 becomes little-endian bytes placed before the params.
                    // For example, 8337 with {style, mode} is sent as the command bytes followed
                    // by those two bytes.
                    byte[] packReceive_head = Util.littleEndian(msg.arg1);
                    Bundle b = msg.getData();
                    if (b == null) {
                        return;
                    }
                    byte[] bodyHead = b.getByteArray("params");
                    if (bodyHead == null) {
                        return;
                    }
                    byte[] result_All = Util.concat(packReceive_head, bodyHead);
                    Ucmm.getInstance().send((byte) 3, result_All);

                } else if (msg.what == 3) {
                    // A single-command read is sent with first argument 4, the same value the init
                    // requests use.
                    byte[] result = Util.buildrrData(msg.arg1);
                    Ucmm.getInstance().send((byte) 4, result);
                }

            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_upgradeActivity:
                DevicesInfoActivity.goToActivity(this);
                break;
            // The voice type numbers match what VoiceSwitchEvent and reply 8330 use: 0 original, 1
            // Uncle, 2 goddess and 3 lolita.
            case R.id.voice_Uncle:
                VoiceSwitchEvent(0x01);
                break;
            case R.id.voice_lolita:
                VoiceSwitchEvent(0x03);
                break;
            case R.id.voice_original:
                VoiceSwitchEvent(0x00);
                break;
            case R.id.voice_goddess:
                VoiceSwitchEvent(0x02);
                break;
            case R.id.tv_device_name:
                if (Jalvelor.isRelease) {
                    return;
                }
                if (AppLog_layout.getVisibility() == View.GONE) {
                    AppLog_layout.setVisibility(View.VISIBLE);
                } else {
                    AppLog_layout.setVisibility(View.GONE);
                }
                break;
            // Each scene radio restores the style last saved for its mode. Vlog uses slot 0,
            // broadcast slot 1 and karaoke slot 2.
            case R.id.radio_vlog:
                setSceneMode((byte) 0x01, saveList[0x00]);
                break;
            case R.id.radio_broadcast:
                setSceneMode((byte) 0x02, saveList[0x01]);
                break;
            case R.id.radio_ktv:
                setSceneMode((byte) 0x03, saveList[0x02]);
                break;
            case R.id.iv_back:
                finish();
                break;
            // Flips the local flag and calls setMute with isWrite true. The button is still
            // pressed while its click runs, so setMute shows the toast and also sends 8317.
            case R.id.mute_tx1:
                if (isMuteTx1) {
                    isMuteTx1 = false;
                } else {
                    isMuteTx1 = true;
                }
                setMute(true, isMuteTx1, true);
                break;
            case R.id.mute_tx2:
                if (isMuteTx2) {
                    isMuteTx2 = false;
                } else {
                    isMuteTx2 = true;
                }
                setMute(false, isMuteTx2, true);
                break;
            case R.id.helpSupport_layout:
                // Chinese-language devices get one help page and all other languages get the
                // other.
                String language = Locale.getDefault().getLanguage();
                if (TextUtils.equals(language, "zh")) {
                    WVActivity.goToActivity(this, "https://faq.audio-vendor.example/wireless/wa80c0e76fvet1");
                } else {
                    WVActivity.goToActivity(this, "https://update.audio-vendor.example/Html/WM621/wave%20t1.html");
                }
                break;
            case R.id.bt_scene_presets:
                ScenePresetsActivity.goToActivity(this);
                break;
            case R.id.scene_select:
                InitSceneDialog(true);
                break;
            default:
                break;
        }
    }


    /**
     * Bytes are masked to 0..255 so values above 127 do not turn negative. Only channels that
     * TxState marks online are updated. For example, Tx1 byte 0x08 shows "8%" with the low
     * drawable, because anything at or below 10 counts as low, and 0x40 shows "64%" with the
     * normal drawable.
     */
    private void setTxPower(byte Tx1, byte Tx2) {
        int value1 = Tx1 & 0xff;
        int value2 = Tx2 & 0xff;
        if (TxState == 0x01 || TxState == 0x03) {
            if (value1 <= 0x0A) {
                progressbar_Mic1.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low));
            } else {
                progressbar_Mic1.setProgressDrawable(getDrawable(R.drawable.progressbar_bg));
            }
            progressbar_Mic1.setProgress(value1);
            mic1_progressValue.setText(value1 + "%");
        }
        if (TxState == 0x02 || TxState == 0x03) {
            if (value2 <= 0x0A) {
                progressbar_Mic2.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low));
            } else {
                progressbar_Mic2.setProgressDrawable(getDrawable(R.drawable.progressbar_bg));
            }
            progressbar_Mic2.setProgress(value2);
            mic2_progressValue.setText(value2 + "%");
        }
    }

    /**
     * The parameter isMuteTx1 hides the field of the same name, so the field is written as
     * this.isMuteTx1, and the toast label also uses the parameter. A channel that TxState marks
     * offline returns early, with no icon change, toast or write.
     */
    private void setMute(boolean isMuteTx1, boolean isChecked, boolean isWrite) {
        int id = 0x00;
        if (isMuteTx1) {
            if (TxState == 0x01 || TxState == 0x03) {
                id = isChecked ? R.drawable.mute_on_tx1 : R.drawable.mute_off_tx1;
                mute_tx1.setImageResource(id);
                this.isMuteTx1 = isChecked;
            } else {
                return;
            }
        } else {
            if (TxState == 0x02 || TxState == 0x03) {
                id = isChecked ? R.drawable.mute_on_tx2 : R.drawable.mute_off_tx2;
                mute_tx2.setImageResource(id);
                isMuteTx2 = isChecked;
            } else {
                return;
            }
        }
        if (isWrite) {
            showMuteDialog(id, isChecked ? R.string.Muted_on : R.string.Muted_off, isMuteTx1 ? "Tx1" : "Tx2");
        }
        // Only a touch on a mute button writes 8317 or 8336, so applying a device reply does not
        // send it back.
        if (mute_tx1.isPressed() || mute_tx2.isPressed()) {
            writeMsg(isMuteTx1 ? 8317 : 8336, isChecked ? 0x01 : 0x00);
        }
    }

    /**
     * The device value is shown one higher, so device 0 appears as 1 and device 9 as 10.
     * setProgress subtracts one again when the user drags, so dragging to 10 writes 9.
     */
    private void setGain(int num) {
        touchDragMicProgress = false;
        mic_seekbar.setProgress(num + 0x01);
        mic_progress.setText(Integer.toString(num + 0x01));
        Tools.log(" setGain num==" + num + "1");
    }

    /**
     * Works the same way as setGain but for the monitor seekbar, whose value is written back as
     * 8319.
     */
    private void setHPVolume(int num) {
        touchDragMonitorProgress = false;
        monitor_seekbar.setProgress(num + 0x01);
        monitor_progress.setText(Integer.toString(num + 0x01));
        Tools.log(" setGain num==" + num + "1");
    }

    /**
     * Stores the mode and style and checks the matching mode radio. It writes {style, mode} as
     * 8337 only when a mode radio is being pressed.
     */
    private void setSceneMode(byte sceneMode, byte sceneStyle) {
        this.sceneStyle = sceneStyle;
        this.sceneMode = sceneMode;
        if (this.sceneMode == 0x01) {
            scene_radio_layout.check(R.id.radio_vlog);
        } else {
            if (this.sceneMode == 0x02) {
                scene_radio_layout.check(R.id.radio_broadcast);
            } else {
                scene_radio_layout.check(R.id.radio_ktv);
            }
        }
        if (radio_broadcast.isPressed() || radio_vlog.isPressed() || radio_ktv.isPressed()) {
            byte[] value = {(byte) this.sceneStyle, (byte) this.sceneMode};
            writeMoreMsg(8337, value);
        }
        // Rebuilds the dialog content for the new mode without showing it. It then clicks the
        // radio at sceneStyle, which updates scene_select's text and the saveList slot. That click
        // sends nothing because that radio is not pressed.
        InitSceneDialog(false);
        if (scene_select_layout == null) {
            return;
        }
        // InitSceneDialog has already reset an out-of-range style to 0, so this check mainly
        // protects against an empty list.
        if (this.sceneStyle < 0x00 || this.sceneStyle >= scene_select_layout.getChildCount()) {
            return;
        }
        RadioButton button = (RadioButton) scene_select_layout.getChildAt(this.sceneStyle);
        if (button == null) {
            return;
        }
        button.performClick();
    }

    /**
     * The four voices are split across two RadioGroups. Checking one group clears the other, so at
     * most one voice is checked across both. Type 0 shows the disable tip and every other type
     * shows the enable tip.
     */
    public void VoiceSwitchEvent(int type) {
        int id = 0x00;
        int ids = 0x00;
        if (type == 0x00) {

            voice2_layout.check(R.id.voice_original);
            voice1_layout.clearCheck();
            id = R.drawable.voice_original_tips;
            ids = R.string.Voice_disable_tips;
        } else {
            ids = R.string.Voice_enable_tips;
            if (type == 0x01) {
                voice1_layout.check(R.id.voice_Uncle);
                voice2_layout.clearCheck();
            } else if (type == 0x02) {
                voice2_layout.check(R.id.voice_goddess);
                voice1_layout.clearCheck();
            } else {
                voice1_layout.check(R.id.voice_lolita);
                voice2_layout.clearCheck();
            }
            id = R.drawable.voice_change_tips;
        }
        // Only a touch on one of the four voice views writes 8330 and shows the toast. A device
        // reply only updates the checked state.
        if (findViewById(R.id.voice_original).isPressed()
                || findViewById(R.id.voice_Uncle).isPressed() || findViewById(R.id.voice_goddess).isPressed()
                || findViewById(R.id.voice_lolita).isPressed()) {
            writeMsg(8330, type);
            // Whichever group holds the checked voice supplies the button text for the toast. Type
            // 0 uses the generic Voice_Changer label instead.
            int checkID = voice1_layout.getCheckedRadioButtonId();
            if (checkID == -1) {
                checkID = voice2_layout.getCheckedRadioButtonId();
            }
            RadioButton button = (RadioButton) findViewById(checkID);
            if (button == null) return;
            String mes = type == 0x00 ? getString(R.string.Voice_Changer) : button.getText().toString();
            showMuteDialog(id, ids, mes);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.toggle_side:
                // While activated, meaning the bluetooth toggle is off, any side-chain change is
                // reverted. A tip is shown only if the user pressed it.
                if (toggle_side.isActivated()) {
                    if (toggle_side.isPressed()) {
                        Tools.makeText(R.string.side_tips);
                    }
                    toggle_side.setChecked(!isChecked);
                } else {
                    if (toggle_side.isPressed() && !toggle_side.isActivated()) {
                        writeMsg(8332, isChecked ? 0x01 : 0x00);
                        showMuteDialog(isChecked ? R.drawable.tip_side_on : R.drawable.tip_side_off, isChecked ? R.string.Enabled : R.string.Closed, getResources().getString(R.string.Side_Chain));
                    }
                }
                break;
            case R.id.toggle_blue:
                // Turning bluetooth on unlocks the side-chain toggle, and turning it off locks it
                // again.
                toggle_side.setActivated(!isChecked);
                if (toggle_blue.isPressed()) {
                    writeMsg(8333, isChecked ? 0x01 : 0x00);
                    showMuteDialog(isChecked ? R.drawable.tip_blue_on : R.drawable.tip_blue_off, isChecked ? R.string.Enabled : R.string.Closed, getResources().getString(R.string.BlueTooth));
                }
                break;
            case R.id.toggle_external:
                // A pressed change is reverted at once and only takes effect through the confirm
                // dialog, which is shown on the top activity. Confirming writes 8334. After 100 ms
                // it removes the Ucmr record for this model, calls ccActivity(1) and closes the
                // dialog. If the dialog is not confirmed, nothing is written.
                if (toggle_external.isPressed()) {
                    toggle_external.setChecked(!isChecked);
                    Dialog dialog1 = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
                    Jalvelor.getInstance().showConfirmTipsDialog(dialog1,
                            R.string.Exocytosis, R.string.Exocytosis_tips, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    writeMsg(8334, isChecked ? 0x01 : 0x00);
                                    if (toggle_external.isPressed()) {
                                        showMuteDialog(isChecked ? R.drawable.tip_external_on : R.drawable.tip_external_off, isChecked ? R.string.Enabled : R.string.Closed, getResources().getString(R.string.External_sound));
                                    }
                                    toggle_external.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                                            if (ucmr != null) {
                                                Ucmm.getInstance().remove(ucmr.getProductID());
                                            }
                                            Jalvelor.getInstance().ccActivity(1);
                                            dialog1.dismiss();
                                        }
                                    }, 100);
                                }
                            });
                }
                break;
            default:
                break;
        }
    }

    private void addOnSeekBarChangeListener(SeekBar seekBar) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUserTouch) {
                // Runs for every change, including changes from setGain and setHPVolume. The
                // touchDrag flags keep those programmatic changes from writing.
                setProgress(seekBar, progress, false);
                if (seekBar != null) {
                    if (seekBar.getId() == R.id.mic_seekbar || seekBar.getId() == R.id.monitor_seekbar) {
                        // At progress 20 or 3 the thumb is removed. Any other value shows thumb_34
                        // with offset 25.
                        if (progress != 20 && progress != 3) {
                            seekBar.setThumb(getDrawable(R.drawable.thumb_34));
                            seekBar.setThumbOffset(25);
                            seekBar.invalidate();
                            seekBar.setThumb(getDrawable(R.drawable.thumb_34));
                            seekBar.setThumbOffset(25);
                            seekBar.invalidate();
                        } else {
                            seekBar.setThumb(null);
                            seekBar.invalidate();
                        }
                    }
                    return;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The final position is sent with isTouchUp true, so the throttle in setProgress
                // cannot drop it.
                setProgress(seekBar, seekBar.getProgress(), true);
            }
        });
    }

    /**
     * Mid-drag calls are dropped unless ViewUtil.validInterval(0x32) lets them through. Each call
     * that passes sets the label and writes curProgress minus one, unless the matching touchDrag
     * flag was cleared by a device reply. The flag is set back to true on every call that passes.
     */
    public void setProgress(SeekBar seekBar, int curProgress, boolean isTouchUp) {
        if (!ViewUtil.validInterval(0x32) && !isTouchUp) {
            return;
        }
        int id = seekBar.getId();
        if (id == R.id.mic_seekbar) {
            mic_progress.setText(Integer.toString(curProgress));
            if (touchDragMicProgress) {
                writeMsg(8318, curProgress - 0x01);
            }
            touchDragMicProgress = true;
        } else if (id == R.id.monitor_seekbar) {
            monitor_progress.setText(Integer.toString(curProgress));
            if (touchDragMonitorProgress) {
                writeMsg(8319, curProgress - 0x01);
            }
            touchDragMonitorProgress = true;
        }
    }

    /**
     * Colours the 32 bars: indices 0-21 use the low colour, 22-27 the middle colour and 28-31 the
     * high colour. Bars at or above curProgress are reset to normal. For example, 24 lights 0-21
     * low and 22-23 middle and leaves 24-31 normal. A value of 33 is clamped to 31, which lights
     * 0-30. Negative values light nothing.
     */
    private void setLevelProgress(int curProgress) {
        if (curProgress < 0x00) {
            curProgress = 0x00;
        } else if (curProgress > level_layout.getChildCount()) {
            curProgress = level_layout.getChildCount() - 0x01;
        }
        for (int i = 0x00; i < level_layout.getChildCount(); i++) {
            LinearLayout childAt = (LinearLayout) level_layout.getChildAt(i);
            if (childAt == null) {
                Tools.loge("Advanced:null=" + i);
                continue;
            }
            View childView = (View) childAt.findViewById(R.id.level_view);
            if (childView == null) {
                Tools.loge("Advanced:null=view" + i);
                continue;
            }
            // mutate() gives each bar its own drawable state, so recolouring one bar does not
            // recolour the others. The cast requires each bar's background to be a
            // GradientDrawable.
            GradientDrawable drawable = (GradientDrawable) childView.getBackground().mutate();
            if (i < 0x16 && i <= curProgress) {
                drawable.setColor(getResources().getColor(R.color.level_low_color, null));
            } else if (0x16 <= i && i <= 0x1B && i <= curProgress) {
                drawable.setColor(getResources().getColor(R.color.level_middle_color, null));
            } else if (0x1B < i && i <= curProgress) {
                drawable.setColor(getResources().getColor(R.color.level_hight_color, null));
            }
            if (i >= curProgress) {

                drawable.setColor(getResources().getColor(R.color.level_normal_color, null));
            }
        }

    }

    /**
     * Adds 32 columns, each 5 dp wide with a 5 dp start margin, holding a 5x12 dp bar with a 5 dp
     * bottom margin. The bar's id is R.id.level_view, which setLevelProgress looks up. With
     * curProgress 0, every bar ends up with the normal background.
     */
    private void addLevelView(int curProgress) {
        level_layout.removeAllViews();
        for (int i = 0x00; i < 0x20; i++) {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setClipChildren(false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Tools.dip2px(this, 5), LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMarginStart(Tools.dip2px(this, 5));
            layout.setLayoutParams(params);

            View view = new View(this);
            view.setId(R.id.level_view);
            if (i < 0x16 && i <= curProgress) {
                view.setBackground(getResources().getDrawable(R.drawable.level_bg_low, null));
            } else if (0x16 <= i && i <= 0x1B && i <= curProgress) {
                view.setBackground(getResources().getDrawable(R.drawable.level_bg_middle, null));
            } else if (0x1B < i && i <= curProgress) {
                view.setBackground(getResources().getDrawable(R.drawable.level_bg_hight, null));
            }
            if (i >= curProgress) {


                view.setBackground(getResources().getDrawable(R.drawable.level_bg_normal, null));
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Tools.dip2px(this, 5), Tools.dip2px(this, 12));
            layoutParams.setMargins(0x00, 0x00, 0x00, Tools.dip2px(this, 5));
            view.setLayoutParams(layoutParams);
            layout.addView(view);
            // Columns 0, 8, 25, 29 and 31 also get a 1x6 dp scale tick under their bar.
            if (i == 0 || 8 == i || 25 == i || 31 == i || 29 == i) {
                View view1 = new View(this);
                view1.setBackgroundColor(getResources().getColor(R.color.scale_bg_color));
                view1.setLayoutParams(new LinearLayout.LayoutParams(Tools.dip2px(this, 1), Tools.dip2px(this, 6)));
                layout.addView(view1);
            }
            level_layout.addView(layout);
        }
        Tools.loge("addLevelView");
    }


    /**
     * Creates the dialog lazily, anchored to the bottom and raised 34 dp. Every call clears and
     * rebuilds the label list in item_layout and the radios in scene_select_layout for the current
     * sceneMode. The dialog is shown only when isShow is true.
     */
    private void InitSceneDialog(boolean isShow) {
        if (scene_dialog == null || scene_select_layout == null || item_layout == null) {
            scene_dialog = new Dialog(this, R.style.BottomSheetDialog);
            scene_dialog.setContentView(R.layout.scene_select_layout);
            Window m_Window = scene_dialog.getWindow();
            if (m_Window != null) {
                WindowManager.LayoutParams params = m_Window.getAttributes();
                params.gravity = Gravity.BOTTOM;
                params.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, getResources().getDisplayMetrics());
                m_Window.setAttributes(params);
            }
            item_layout = scene_dialog.findViewById(R.id.item_layout);
            scene_select_layout = scene_dialog.findViewById(R.id.scene_select_layout);
        }
        item_layout.removeAllViews();
        scene_select_layout.removeAllViews();
        TextView main_title = scene_dialog.findViewById(R.id.select_title);
        List<Integer> list = null;
        if (sceneMode == 0x02) {
            list = Arrays.asList(R.string.Selling, R.string.Chat, R.string.Game, R.string.PK_battle);
            main_title.setText(R.string.Live);
            tv_sceneName.setText(R.string.Live);

        } else if (sceneMode == 0x01) {
            list = Arrays.asList(R.string.Interview, R.string.Indoor_event, R.string.Downtown, R.string.Outdoor_event, R.string.Nature);
            main_title.setText(R.string.Vlog);
            tv_sceneName.setText(R.string.Vlog);
        } else {
            list = Arrays.asList(R.string.Indoor, R.string.Studio, R.string.Cabaret, R.string.Valley);
            main_title.setText(R.string.Karaoke);
            tv_sceneName.setText(R.string.Karaoke);
        }
        // An out-of-range style falls back to the first entry. For example, style 7 in the
        // five-entry vlog list becomes 0.
        if (sceneStyle < 0x00 || sceneStyle > list.size() - 0x01) {
            sceneStyle = 0x00;
        }
        for (int i = 0x00; i < list.size(); i++) {
            TextView textView = new TextView(this);
            textView.setLayoutParams(new LinearLayout.LayoutParams(Tools.dip2px(this, 262), Tools.dip2px(this, 60)));
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextColor(ContextCompat.getColor(this, R.color.text_color_80));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 0x10);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setText(list.get(i));
            item_layout.addView(textView);
            if (i != list.size() - 0x01) {
                View view = new View(this);
                view.setBackgroundColor(Color.parseColor("#1Affffff"));
                view.setLayoutParams(new LinearLayout.LayoutParams(Tools.dip2px(this, 259), Tools.dip2px(this, 1)));
                item_layout.addView(view);
            }
            // Copies of the loop index and the list for the click listener to capture.
            int index = i;
            List<Integer> finalList = list;
            // The transparent radios match the labels' 262x60 dp size and carry the checkbox
            // selector at their end in place of the standard button.
            RadioButton radio = new RadioButton(this);
            radio.setBackgroundColor(Color.parseColor("#00000000"));
            radio.setLayoutParams(new LinearLayout.LayoutParams(Tools.dip2px(this, 262), Tools.dip2px(this, 60)));
            radio.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                    getDrawable(R.drawable.checkbox_selector), null);
            radio.setButtonDrawable(null);
            // A click stores the style in sceneStyle and in the saveList slot for the current
            // mode, writes {style, mode} as 8337 only if the radio is pressed, sets scene_select's
            // text, and hides the dialog so it can be reused.
            radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WM621Activity.this.sceneStyle = index;
                    byte[] value = {(byte) sceneStyle, (byte) sceneMode};
                    if (sceneMode == 0x02) {
                        saveList[0x01] = (byte) sceneStyle;
                    } else if (sceneMode == 0x01) {
                        saveList[0x00] = (byte) sceneStyle;

                    } else {
                        saveList[0x02] = (byte) sceneStyle;

                    }
                    if (radio.isPressed()) {
                        writeMoreMsg(8337, value);
                    }
                    scene_select.setText(finalList.get(index));
                    scene_dialog.hide();
                }
            });
            if (sceneStyle == i) {
                radio.setChecked(true);
            }
            scene_select_layout.addView(radio);
        }
        if (isShow) {
            scene_dialog.show();
        }
    }


    /**
     * Cancels any previous tip so rapid changes replace it instead of queueing. It then shows the
     * mute_dialog layout at the top centre with the given icon, message and channel label, created
     * for the top activity.
     */
    private void showMuteDialog(int id, int resId, String Tx) {
        if (toast == null) {
            Activity activity = Jalvelor.getInstance().getTopActivity();
            toast = new Toast(activity);
        } else {
            toast.cancel();
            Activity activity = Jalvelor.getInstance().getTopActivity();
            toast = new Toast(activity);
        }
        View v = LayoutInflater.from(this).inflate(R.layout.mute_dialog, null);
        toast.setView(v);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 0);
        ImageView img_side = v.findViewById(R.id.iv_mute);
        TextView tvMessage = v.findViewById(R.id.mute_tips);
        img_side.setImageResource(id);
        tvMessage.setText(resId);
        TextView mute_Tx = v.findViewById(R.id.mute_Tx);
        mute_Tx.setText(Tx);
        toast.show();
    }

    /**
     * Posted as kind 0 to the worker thread. It is dropped once onDestroy has cleared
     * serviceHandler.
     */
    private void writeMsg(int cmd, int arg2) {
        if (serviceHandler == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 0;
        msg.arg1 = cmd;
        msg.arg2 = arg2;
        serviceHandler.sendMessage(msg);
    }

    /**
     * Posted as kind 2. The params travel in the "params" bundle entry, which the worker prefixes
     * with the command bytes.
     */
    private void writeMoreMsg(int cmd, byte[] Params) {
        if (serviceHandler == null) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = 2;
        msg.arg1 = cmd;
        Bundle b = new Bundle();
        b.putByteArray("params", Params);
        msg.setData(b);
        serviceHandler.sendMessage(msg);
    }

    /**
     * Posted as kind 3 with a 50 ms delay.
     */
    private void readDataMsg(int cmd) {
        if (serviceHandler == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 3;
        msg.arg1 = cmd;
        serviceHandler.sendMessageDelayed(msg, 50);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Tools.log("onMultiWindowModeChanged-------=" + isInMultiWindowMode);
        // Entering multi-window mode dismisses the loading dialog.
        if (isInMultiWindowMode) {
            if (loading_dialog != null) {
                loading_dialog.dismiss();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the retry chain, audio callbacks and recording, and detaches all Ucmm listeners.
        // Nothing arrives while another screen is in front, and onResume attaches everything
        // again.
        serviceHandler.removeMessages(1);
        audioManager.unregisterAudioRecordingCallback(mRecordingCallback);
        AudioRecorderUtils.getInstance().stopRecording();
        Ucmm.getInstance().setDataListener(null);
        Ucmm.getInstance().setRecordListener(null);
        Ucmm.getInstance().setLogListener(null);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isConnect = false;
        AudioRecorderUtils.getInstance().stopRecording();
        serviceHandler.removeCallbacksAndMessages(null);
        // quitSafely lets messages that are already due finish before the thread stops. Nulling
        // both handlers makes the write helpers drop later requests, and the data listener checks
        // readMainHandler for null.
        serviceHandler.getLooper().quitSafely();
        serviceHandler = null;
        readMainHandler.removeCallbacksAndMessages(null);
        readMainHandler = null;

    }

    @Override
    public void finish() {
        super.finish();

    }

    /**
     * The log listener can call this from any thread, so adding the view is posted to the main
     * looper.
     */
    private void addUpdateLog(final String log) {
        if (log_layout == null || log == null) {
            return;
        }
        if (Jalvelor.isRelease) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Keeps at most seven lines. When seven are present, the oldest is removed before
                // the new one is added.
                if (log_layout.getChildCount() > 0x06) {
                    log_layout.removeViewAt(0x00);
                }
                TextView textView = new TextView(WM621Activity.this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0x00, 0x00, 0x00, 0x00);
                textView.setLayoutParams(layoutParams);
                // Lines containing "send" or "Recording" are red, lines containing "other" use the
                // pressed setup colour, and all others use the normal log colour.
                int color = (log.contains("send") || log.contains("Recording")) ? ContextCompat.getColor(WM621Activity.this, R.color.red)
                        : (log.contains("other") ? ContextCompat.getColor(WM621Activity.this, R.color.setup_normal_color_pressed)
                        : ContextCompat.getColor(WM621Activity.this, R.color.Update_log_text_color));
                textView.setTextColor(color);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                textView.setLineSpacing(12, 1);
                textView.setText(log);
                log_layout.addView(textView);

            }
        });
    }

    /**
     * Does nothing if a recorder already exists, so repeated calls from onResume and the recording
     * callback do not start a second one. After starting, a missing recorder means recording did
     * not start, so the tv_level notice is shown and the meter is cleared.
     */
    private void StartRecord() {
        if (AudioRecorderUtils.getInstance().getAudioRecord() != null) {
            return;
        }
        setLevelProgress(0);
        AudioRecorderUtils.getInstance().startAudioRecord(WM621Activity.this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AudioRecorderUtils.getInstance().getAudioRecord() == null) {
                    findViewById(R.id.tv_level).setVisibility(View.VISIBLE);
                    setLevelProgress(0);
                } else {
                    findViewById(R.id.tv_level).setVisibility(View.GONE);
                }
            }
        });

    }

    private void ReadAudioRecord(short[] shorts) {
        if (readMainHandler == null) {
            finish();
        }
        // Three decibel bands are mapped onto the meter's bar ranges. At or below -20 dB maps to
        // 0-22 (low bars), above -20 up to -15 dB maps to 22-28 (middle bars), and above -15 dB
        // maps to 28-32 (high bars). For example, if RangeConvert returns 0.5 in the middle band,
        // value is (int)(0.5 * 6) + 22 = 25.
        float decibel = Util.analyzeAudioBuffer(shorts);
        float percent;
        int value;
        if (decibel <= -20) {
            percent = Util.RangeConvert(decibel, -55, -20);
            value = (int) (percent * 0x16);
        } else if (decibel > -20 && decibel <= -15) {
            percent = Util.RangeConvert(decibel, -20, -15);
            value = (int) (percent * 0x06) + 0x16;
        } else {
            percent = Util.RangeConvert(decibel, -15, -6.5f);
            value = (int) (percent * 0x04) + 28;
        }

        Ucmm.getInstance().log("------percent--=" + percent + "------value--=" + value + "------db--=" + decibel);
        Message msg = Message.obtain();
        msg.what = 1;
        msg.arg1 = value;
        // Posted as what 1 so readMainHandler draws the level on the main thread at the next
        // frame.
        readMainHandler.sendMessage(msg);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // isFirst is cleared whatever the outcome, so the next onResume completes startup. A
        // refusal shows a toast about microphone permission.
        if (requestCode == 0x64) {
            if (isFirst) {
                isFirst = false;
            }
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Tools.loge("requestCode==" + requestCode);
                return;
            } else {
                Tools.makeText(R.string.Micophone_permissions);
                Tools.loge("reject permissions==" + requestCode);
            }
        }
    }
}
