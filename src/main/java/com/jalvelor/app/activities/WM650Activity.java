/*
 * Controls a connected audio device for two model codes. Outgoing queries and parameter writes go
 * through the Ucmm singleton, 64-byte replies are split into 4-byte records, and the records
 * update switches, radio groups, seekbars, a 32-segment level meter and progress bars. Incoming
 * frames reach the DataListener installed in onResume and are posted to readMainHandler on the
 * main looper, which hands each record to UpdateData. Queries go through serviceHandler on a
 * background HandlerThread, which keeps re-sending code 50 until a 50 reply sets isConnect or the
 * retries run out. Many handlers check isPressed(), so a programmatic setChecked or check only
 * restyles views, while a real tap also writes to the device.
 */
package com.jalvelor.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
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
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.AudioRecorderUtils;
import com.jalvelor.app.bis.HttpUrlTools;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.listener.AudioRecordListener;
import com.jalvelor.app.listener.DataListener;
import com.jalvelor.app.listener.LogListener;
import com.jalvelor.app.utils.SharedPreferencesUtils;
import com.jalvelor.app.utils.ViewUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click and checked-change listener, so onClick and onCheckedChanged pick
 * the action from the view id of each control wired in onCreate.
 */
public class WM650Activity extends BActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Caps the 50 probes that serviceHandler re-queues. The first probe goes out 100 ms after
     * onResume and each retry waits 600 ms, so the screen gives up about 0.1 + 5 × 0.6 = 3.1
     * seconds after resuming.
     */
    private static final int MIX_RETRY = 5;
    ImageView mute_tx1, mute_tx2, eq_Button, devicesIconBg;
    ProgressBar progressbar_Mic1, progressbar_Mic2, progressbar_rx;
    TextView mic1_progressValue, mic2_progressValue, noise_progress, tv_device_name, rx_progressValue, eq_style, exocytosis_title;
    Switch exocytosis_switch, cooledit_switch, JL_noise_switch, sound_switch, toggle_switch;
    LinearLayout noise_scale, log_layout, level_layout;
    RelativeLayout helpSupport_layout, seekbar_layout, AppLog_layout;
    RadioGroup channel_group, voice1_layout, voice2_layout, sound2_layout, sound1_layout, noise_radio_layout, JL_noise_radio_layout, eq_RadioGroup;
    RadioButton bt_enhancer, bt_brightness, bt_warmth, bt_huskiness, voice_Uncle, voice_lolita, voice_goddess, voice_original, voice_QiYin, voice_JiQiYin, voice_TangLaoYa,
            voice_XiaoHuangRen, voice_guaishou, voice_MoShouNvSheng, voice_TiaoZhiYin, voice_XuanLvYin, radio_middle, radio_weak, radio_powerful, radio_mono, radio_stereo;
    RadioButton custom_noise_switch;
    SeekBar noise_seekBar, seekBar, seekbar_gain;
    TextView currentValue, tv_level, tv_mono, tv_stereo;
    Dialog dialog, loading_dialog;
    View upgrade_tip;

    /**
     * Read once in onCreate from Ucmm.getCur(). InitUI compares it with Ucmm.CODE5 to set isWM650,
     * every Ucmr lookup uses it, and onResume writes it back with setCur.
     */
    private String currentSelectModelCode;
    /**
     * Kept so showMuteDialog can cancel the previous custom toast before showing the next one,
     * instead of queueing them.
     */
    private Toast toast;
    private TextView textView;

    /**
     * Opens this screen with request code 1 and ignores a null caller. This screen sets result 12
     * when the Tx state is 0 or less or no Ucmr is found, and result -1 when the 50 retries run
     * out.
     */
    public static void goToActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, WM650Activity.class);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Guard for gain writes. setGain clears it before moving a seekbar from device data, so the
     * setProgress pass caused by that move only updates the text. setProgress sets it back to true
     * after the pass.
     */
    boolean touchDragGainProgress = true;
    /**
     * Same guard for the noise seekbar. setNoiseState clears it so that a level reported by the
     * device is not sent straight back as a new custom level.
     */
    boolean touchDragNoiseProgress = true;
    boolean isWrite = false;
    /**
     * Local copy of each mute state. A tap flips it, and setMute overwrites it whenever a 19 or 20
     * reply arrives.
     */
    boolean isMuteTx1 = false;
    boolean isMuteTx2 = false;
    /**
     * Counts the 50 probes re-queued without seeing isConnect. onResume resets it to 0.
     */
    private int StateRetry = 0;
    /**
     * Set true by the DataListener when a frame with msg[1] equal to 50 arrives. serviceHandler
     * reads it to end the probe loop.
     */
    private boolean isConnect = false;
    /**
     * Makes the cached-power fill run once per resume. It is cleared by the first 23, 6 or 7
     * frame, or by a 50 frame, whichever comes first.
     */
    private boolean isStartInit = true;


    /**
     * EQ mode last read from preferences. A value of -1 is treated as nothing stored yet.
     */
    int EqMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up first because InitUI, setNoiseScale and the listeners below all
        // touch them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wm650);

        level_layout = findViewById(R.id.level_layout);
        seekBar = findViewById(R.id.seekbar);
        seekbar_gain = findViewById(R.id.seekbar_gain);
        currentValue = findViewById(R.id.currentValue_progress);//等级值
        custom_noise_switch = findViewById(R.id.custom_noise_switch);//降噪开关
        exocytosis_switch = findViewById(R.id.exocytosis_switch);//吐出开关
        cooledit_switch = findViewById(R.id.cooledit_switch);//均衡器开关
        JL_noise_switch = findViewById(R.id.JL_noise_switch);//风噪开关
        sound_switch = findViewById(R.id.sound_switch);//音效开关

        radio_weak = findViewById(R.id.radio_weak);//降噪弱强度
        radio_powerful = findViewById(R.id.radio_powerful);//降噪强
        radio_middle = findViewById(R.id.radio_middle);//降噪中
        toggle_switch = findViewById(R.id.toggle_switch);//降噪开关
        noise_radio_layout = findViewById(R.id.noise_radio_layout);//降噪选项
        JL_noise_radio_layout = findViewById(R.id.JL_noise_radio_layout);//风噪选项
        noise_progress = findViewById(R.id.noise_progress);//降噪等级
        seekbar_layout = findViewById(R.id.seekbar_layout);//降噪选择条
        progressbar_Mic1 = findViewById(R.id.progressbar_Mic1);//发射器电量
        progressbar_Mic2 = findViewById(R.id.progressbar_Mic2);//发射器电量
        mic1_progressValue = findViewById(R.id.mic1_progressValue);//发射器电量值
        mic2_progressValue = findViewById(R.id.mic2_progressValue);//发射器电量值
        progressbar_rx = findViewById(R.id.progressbar_rx);//接收器电量
        rx_progressValue = findViewById(R.id.rx_progressValue);//接收器电量值
        tv_device_name = findViewById(R.id.tv_device_name);//设备名称
        noise_seekBar = findViewById(R.id.noise_seekbar);//降噪seekbar
        mute_tx1 = findViewById(R.id.mute_tx1);//mute_tx1
        mute_tx2 = findViewById(R.id.mute_tx2);//mute_tx2
        eq_Button = findViewById(R.id.eq_Button);//均衡选择
        eq_style = findViewById(R.id.eq_style);
        upgrade_tip = findViewById(R.id.upgrade_tip);//升级提示点
        noise_scale = findViewById(R.id.noise_scale);//降噪刻度
        helpSupport_layout = findViewById(R.id.helpSupport_layout);//帮助与反馈
        tv_eq = findViewById(R.id.tv_eq);//均衡器
        devicesIconBg = findViewById(R.id.devicesIconBg);//设备图标

        voice1_layout = findViewById(R.id.voice1_layout);//变声选项
        voice2_layout = findViewById(R.id.voice2_layout);//变声选项
        voice_Uncle = findViewById(R.id.voice_Uncle);//大叔
        voice_lolita = findViewById(R.id.voice_lolita);//萝莉
        voice_goddess = findViewById(R.id.voice_goddess);//女神
        voice_original = findViewById(R.id.voice_original);//原声
        bt_enhancer = findViewById(R.id.bt_enhancer);//增强
        bt_brightness = findViewById(R.id.bt_brightness);//明亮
        bt_warmth = findViewById(R.id.bt_warmth);//温暖
        bt_huskiness = findViewById(R.id.bt_huskiness);//嘶哑

        sound1_layout = findViewById(R.id.sound1_layout);//音效选项
        sound2_layout = findViewById(R.id.sound2_layout);//音效选项

        voice_guaishou = findViewById(R.id.voice_guaishou);//怪兽
        voice_MoShouNvSheng = findViewById(R.id.voice_MoShouNvSheng);//魔兽女声
        voice_TangLaoYa = findViewById(R.id.voice_TangLaoYa);//唐老鸭
        voice_XiaoHuangRen = findViewById(R.id.voice_XiaoHuangRen);//小黄人
        voice_JiQiYin = findViewById(R.id.voice_JiQiYin);//机器音
        voice_QiYin = findViewById(R.id.voice_QiYin);//奇音
        voice_XuanLvYin = findViewById(R.id.voice_XuanLvYin);//旋律音
        voice_TiaoZhiYin = findViewById(R.id.voice_TiaoZhiYin);//调制音

        channel_group = findViewById(R.id.channel_group);//声道
        tv_mono = findViewById(R.id.tv_mono);//单声道
        tv_stereo = findViewById(R.id.tv_stereo);//立体声
        radio_mono = findViewById(R.id.radio_mono);//单声道
        radio_stereo = findViewById(R.id.radio_stereo);//立体声
        tv_level = findViewById(R.id.tv_level);
        exocytosis_title = findViewById(R.id.exocytosis_title);

        voice_guaishou.setOnClickListener(this);
        voice_MoShouNvSheng.setOnClickListener(this);
        voice_TangLaoYa.setOnClickListener(this);
        voice_XiaoHuangRen.setOnClickListener(this);
        voice_JiQiYin.setOnClickListener(this);
        voice_QiYin.setOnClickListener(this);
        voice_XuanLvYin.setOnClickListener(this);
        voice_TiaoZhiYin.setOnClickListener(this);
        log_layout = findViewById(R.id.log_layout);//Log
        AppLog_layout = findViewById(R.id.AppLog_layout);//Log

        toggle_switch.setOnCheckedChangeListener(this);
        cooledit_switch.setOnCheckedChangeListener(this);
        JL_noise_switch.setOnCheckedChangeListener(this);
        sound_switch.setOnCheckedChangeListener(this);
        // 添加32个等级View
        addLevelView(0);
        // Must be read before InitUI, because InitUI derives isWM650 from it and the preference
        // key chosen just below depends on isWM650.
        currentSelectModelCode = Ucmm.getInstance().getCur();
        // serviceHandler must exist before any serviceMsg or writeParamMsg call; both do nothing
        // while it is null.
        initMyHandler();
        // Creates eq_RadioGroup, which SwitchEq reads. It must therefore come before any
        // checked-change event can reach SwitchEq.
        InitEqDialog();
        InitUI();

        // When nothing is stored, 2 is written as the default. EqMode stays -1 in memory until
        // SwitchEq or setSoundDisable reads the preference again.
        EqMode = SharedPreferencesUtils.getInt(isWM650 ? EQ_MODE : EQ_MODE_622);
        if (EqMode == -1) {
            SharedPreferencesUtils.putInt(isWM650 ? EQ_MODE : EQ_MODE_622, 2);
        }
        // All three seekbars share one listener. setProgress picks the behaviour from the bar's
        // id.
        addOnSeekBarChangeListener(seekBar);
        addOnSeekBarChangeListener(noise_seekBar);
        addOnSeekBarChangeListener(seekbar_gain);
        findViewById(R.id.bt_upgradeActivity).setOnClickListener(this);//升级
        findViewById(R.id.iv_back).setOnClickListener(this);//返回
        findViewById(R.id.radio_slight).setOnClickListener(this);//开放降噪 轻度
        findViewById(R.id.radio_medium).setOnClickListener(this);//开放降噪 中度
        findViewById(R.id.radio_aggressive).setOnClickListener(this);//开放降噪 强
        findViewById(R.id.radio_super).setOnClickListener(this);//开放降噪 超强
        findViewById(R.id.tv_device_name).setOnClickListener(this);//设备名称
        radio_mono.setOnClickListener(this);
        radio_stereo.setOnClickListener(this);
        voice_Uncle.setOnClickListener(this);//大叔
        voice_lolita.setOnClickListener(this);//萝莉
        voice_goddess.setOnClickListener(this);//女神
        voice_original.setOnClickListener(this);//原声
        bt_enhancer.setOnClickListener(this);//增强
        bt_brightness.setOnClickListener(this);//明亮
        bt_warmth.setOnClickListener(this);//温暖
        bt_huskiness.setOnClickListener(this);//嘶哑
        eq_Button.setOnClickListener(this);//均衡设置
        mute_tx1.setOnClickListener(this);
        mute_tx2.setOnClickListener(this);
        radio_weak.setOnClickListener(this);
        radio_middle.setOnClickListener(this);
        radio_powerful.setOnClickListener(this);
        helpSupport_layout.setOnClickListener(this);
        exocytosis_switch.setOnClickListener(this);
        custom_noise_switch.setOnClickListener(this);

        // The receiver handles version-check results and network loss, including the
        // network_disconnect broadcast sent by networkCallback.onLost.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.version_success");
        filter.addAction("com.android.network_connect");
        filter.addAction("com.android.network_disconnect");
        // The registerReceiver overload that takes an export flag exists from API 33.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(new ServiceReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new ServiceReceiver(), filter);
        }

        // Watches the default network: capability changes re-run the update check, and loss clears
        // the cached new versions.
        networkService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (networkService != null) {
            networkService.registerDefaultNetworkCallback(networkCallback);
        }
        // Draws the noise scale at level 7 before any reply arrives. setNoiseScale turns 7 into
        // (7-1)/2 = 3 enabled ticks.
        setNoiseScale(7, false);
        // Only the non-CODE5 model reads the phone microphone, so the permission is requested only
        // for it. While isFirst is set, onResume returns early after showing the loading dialog;
        // onRequestPermissionsResult clears the flag.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED && !isWM650) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Tools.loge("try requestCode==");
                isFirst = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
            } else {
                isFirst = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
            }
        }
        // Used in onResume and onPause to register and unregister mRecordingCallback.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private AudioManager audioManager = null;

    /**
     * Shows or hides panels for the model code. CODE5 shows seekbar, the built-in noise panel and
     * the mute panel; any other code shows seekbar_gain, the JL noise panel and the voice panel.
     * The product ID then picks the icon and extra rows, and a null Ucmr leaves the icon
     * unchanged.
     */
    private void InitUI() {
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        // With a null model code, ccActivity(1) is called but execution continues. Because
        // CODE5.equals(null) is false, the non-CODE5 layout is applied.
        if (currentSelectModelCode == null) {
            Jalvelor.getInstance().ccActivity(1);
        }

        if (Ucmm.CODE5.equals(currentSelectModelCode)) {
            // Every later model branch reads isWM650: the frame header byte, the preference keys,
            // which seekbar is used, the recorder path and the help page.
            isWM650 = true;
            tv_device_name.setText(Jalvelor.getInstance().getResources().getString(R.string.DEVICE_NAME));
            if (ucmr != null) {
                // Product 1027 shows the rx row, and it is the only product for which code 5 is
                // queried in UpdateData and setTxPowerState. Other CODE5 products show the channel
                // row instead.
                if (ucmr.getProductID() == 1027) {
                    findViewById(R.id.rx_layout).setVisibility(View.VISIBLE);//设备
                    devicesIconBg.setImageResource(R.drawable.wm650_camera);
                } else {
                    if (ucmr.getProductID() == 1025) {
                        devicesIconBg.setImageResource(R.drawable.wm650_lightning);
                    } else {
                        devicesIconBg.setImageResource(R.drawable.device650);
                    }
                    findViewById(R.id.channel_Rlayout).setVisibility(View.VISIBLE);//声道
                }
            }
            seekBar.setVisibility(View.VISIBLE);
            seekbar_gain.setVisibility(View.GONE);
            findViewById(R.id.noise_Rlayout).setVisibility(View.VISIBLE);//机内降噪
            findViewById(R.id.JL_NoiseCancel_Rlayout).setVisibility(View.GONE);//机外降噪
            findViewById(R.id.voice_Rlayout).setVisibility(View.GONE);//变声
            findViewById(R.id.mute_layout).setVisibility(View.VISIBLE);//Mute
        } else {
            isWM650 = false;
            tv_device_name.setText(Jalvelor.getInstance().getResources().getString(R.string.WM622));
            if (ucmr != null) {
                // Product 1032 hides the gain and ignore rows and shows the sound-effect panel.
                // UpdateData also sends 47 replies to setSoundDisable for this product under
                // Ucmm.CODE7.
                if (ucmr.getProductID() == 1032) {
                    findViewById(R.id.ignore_layout).setVisibility(View.GONE);
                    findViewById(R.id.gain_layout).setVisibility(View.GONE);//音量
                    findViewById(R.id.sound_Rlayout).setVisibility(View.VISIBLE);//音效
                    devicesIconBg.setImageResource(R.drawable.wm622_camera);
                } else {
                    devicesIconBg.setImageResource(R.drawable.wm622_type_c);
                }
            }
            seekBar.setVisibility(View.GONE);
            seekbar_gain.setVisibility(View.VISIBLE);
            findViewById(R.id.noise_Rlayout).setVisibility(View.GONE);//机内降噪
            findViewById(R.id.JL_NoiseCancel_Rlayout).setVisibility(View.VISIBLE);//机外降噪
            findViewById(R.id.voice_Rlayout).setVisibility(View.VISIBLE);//变声
            findViewById(R.id.mute_layout).setVisibility(View.GONE);//Mute
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ucmm.getInstance().setCur(currentSelectModelCode);
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] msg) {
                // Any UI work in this listener goes through readMainHandler or runOnUiThread, so
                // it does not depend on the thread Ucmm delivers on.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (readMainHandler == null) {
                    finish();
                }
                // Only 64-byte frames are parsed, and only when the first byte matches the model:
                // 86 for CODE5, 85 otherwise. Every other frame is dropped.
                if (msg.length == 64 && msg[0] == (isWM650 ? 86 : 85)) {
                    // When msg[2] is 1, only frames with msg[1] of 21 or 23 go on. For example,
                    // msg[1] = 12 with msg[2] = 1 is discarded.
                    if ((1 == msg[2]) && (21 != msg[1] && 23 != msg[1])) {
                        return;
                    }
                    // A 21 frame is a level reading, not a record. For CODE5 the larger of bytes 2
                    // and 3, read unsigned, becomes arg1: 0x40 and 0xC8 give 200. For the other
                    // model arg1 stays at Message's default of 0.
                    if (msg[1] == 21) {
                        Message message = Message.obtain();
                        message.what = 0;

                        if (isWM650) {
                            if ((msg[2] & 0xff) > (msg[3] & 0xff)) {
                                message.arg1 = (msg[2] & 0xff);
                            } else {
                                message.arg1 = (msg[3] & 0xff);
                            }
                        }
                        readMainHandler.sendMessage(message);
                        return;
                    }
                    // The first 23, 6 or 7 frame after a resume calls setTxPowerState on the UI
                    // thread. That fills the bars from the values cached in Ucmr before the
                    // individual power records arrive.
                    if (msg[1] == 23 || msg[1] == 6 || msg[1] == 7) {
                        if (isStartInit) {
                            Tools.loge("WM650Activity Init:");
                            isStartInit = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setTxPowerState();
                                }
                            });
                        }
                    }

                    // Frames 50 and 48 carry several records: msg[2] is the count and record i
                    // sits at msg[3+4i] to msg[6+4i]. Any other frame carries one record at
                    // msg[1..4]. A 50 frame with count 2 yields records from bytes 3–6 and 7–10.
                    boolean multipleData = false;
                    if (msg[1] == 50) {
                        multipleData = true;
                        isConnect = true;
                        isStartInit = false;
                    }
                    if (msg[1] == 48) {
                        multipleData = true;
                    }
                    int num = 1;
                    if (multipleData) {
                        num = (msg[2] & 0xff);
                    }
                    for (int i = 0; i < num; i++) {
                        // A new 4-byte array is made for each record, so every posted message
                        // holds its own bytes and none share the frame buffer.
                        final byte[] result = new byte[4];
                        Arrays.fill(result, (byte) 0);
                        int temp = 1;
                        if (multipleData) {
                            temp = (3 + i * 4);
                        }
                        for (int j = 0; j < result.length; j++) {
                            result[j] = msg[temp + j];
                        }
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("content", result);
                        Tools.log("result: = " + Tools.bytes2hex(result));
                        Message message = Message.obtain();
                        message.what = 1;
                        message.setData(bundle);
                        readMainHandler.sendMessage(message);
                    }
                }
            }
        });
        // Log lines reach the on-screen log panel only in non-release builds; addUpdateLog checks
        // the same flag again.
        Ucmm.getInstance().setLogListener(new LogListener() {
            @Override
            public void setLog(String string) {
                if (!Jalvelor.isRelease) {
                    addUpdateLog(string);
                }
            }
        });
        // Microphone samples from Ucmm go to ReadAudioRecord, which turns them into a meter value
        // for readMainHandler.
        Ucmm.getInstance().setRecordListener(new AudioRecordListener() {
            @Override
            public void setAudioDataRead(final short[] samples) {
                ReadAudioRecord(samples);
            }
        });
        // Empties the meter so no level from before the pause stays visible.
        setLevelProgress(0);

        // Reset on every resume so the probe loop and the one-time power fill start over.
        isStartInit = true;
        isConnect = false;
        StateRetry = 0;
        // Created lazily and then reused here and by setChannelUI, so both dismiss paths act on
        // the same dialog.
        if (loading_dialog == null) {
            loading_dialog = new Dialog(this, R.style.BottomSheetDialog);
        }
        Jalvelor.getInstance().showLoadingDialog(loading_dialog);
        // While the permission request for the non-CODE5 model is pending, nothing is queried and
        // the loading dialog stays up.
        if (isFirst && !isWM650) {
            return;
        }
        // Only the non-CODE5 model meters the microphone. The recording callback stops the
        // recorder when another app takes the input and starts it again otherwise.
        if (!isWM650) {
            StartRecord();
            audioManager.registerAudioRecordingCallback(mRecordingCallback, null);
        }
        // Clears probes left from an earlier resume so that only one retry chain runs.
        serviceHandler.removeMessages(0);
        // Both queries are delayed 100 ms in serviceHandler. The 50 starts the probe loop that
        // decides whether the screen stays open.
        serviceMsg((byte) 23);
        serviceMsg((byte) 50);
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr != null) {
            // The update check runs only for CODE5 with a usable network. Otherwise the cached new
            // versions and all three update flags are cleared and the upgrade dot is hidden.
            if (HttpUrlTools.isConnectedAvailableNetwork(this) && Ucmm.CODE5.equals(currentSelectModelCode)) {
                ucmr.sendCheckUpdate();
            } else {
                ucmr.setNewTx_version(null);
                ucmr.setNewRx_version(null);
                Rx_isUpdate = false;
                Tx1_isUpdate = false;
                Tx2_isUpdate = false;
                upgrade_tip.setVisibility(View.GONE);
            }
        } else {
            // With no Ucmr for the model code, the screen closes with result 12.
            setResult(12);
            finish();
        }
    }

    /**
     * Label beside the EQ switch. SwitchEq changes its text, size and colour between the on and
     * off styles.
     */
    TextView tv_eq;

    /**
     * Creates serviceHandler on its own HandlerThread. A what-0 message carries a query code in
     * arg1; a what-1 message is a parameter write with code arg1 and value arg2. onDestroy quits
     * this thread's looper.
     */
    private void initMyHandler() {
        final HandlerThread handlerThread = new HandlerThread("WM650Activity");
        handlerThread.start();
        serviceHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (WM650Activity.this.isFinishing() || WM650Activity.this.isDestroyed()) {
                    return;
                }
                if (msg.what == 0) {
                    final byte arg1 = (byte) msg.arg1;
                    // Code 50 is the connection probe. Once isConnect is set, 23 is queried and
                    // the loading dialog closes 200 ms later on the main looper. Until then the
                    // probe is re-queued every 600 ms while StateRetry is below MIX_RETRY.
                    if (arg1 == 50) {
                        if (StateRetry < MIX_RETRY) {
                            if (isConnect) {
                                serviceMsg((byte) 23);
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loading_dialog != null) {
                                            loading_dialog.dismiss();
                                        }
                                    }
                                }, 200);
                                return;
                            }
                            if (WM650Activity.this.serviceHandler == null) {
                                finish();
                            }
                            StateRetry++;
                            Tools.log(" StateRetry ++ isConnect" + WM650Activity.this.isConnect + "------" + StateRetry);
                            Message message = Message.obtain();
                            message.what = 0;
                            message.arg1 = arg1;
                            WM650Activity.this.serviceHandler.sendMessageDelayed(message, 300 * 2);
                        } else {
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
                    } else if (arg1 == 6) {
                        serviceMsg((byte) 19);
                    } else if (arg1 == 7) {
                        serviceMsg((byte) 20);
                    }
                    // Reached by every what-0 code except a 50 probe after isConnect, which
                    // returns above. The follow-ups queued just before are delayed 100 ms, so this
                    // request goes out first.
                    UdR.reqKSDData(arg1);
                } else if (msg.what == 1) {
                    byte arg1temp = (byte) msg.arg1;
                    byte arg2temp = (byte) msg.arg2;
                    // Parameter writes use a 62-byte payload: byte 0 is 1, byte 1 holds the value,
                    // the rest are zero. setSwitch, setTxNoise and setEQMode build the same
                    // layout.
                    byte[] value = new byte[62];
                    Arrays.fill(value, (byte) 0);
                    value[0] = 1;
                    value[1] = arg2temp;
                    Ucmm.getInstance().send(arg1temp, value);
                }
            }
        };
    }

    /**
     * Runs on the main thread for each 4-byte record and branches on byte 0, the code. Depending
     * on the code, the value is in byte 1 or byte 2.
     */
    private void UpdateData(byte[] result) {
        if (result[0] == 23) {
            // A Tx state of 0 or less closes the screen with result 12.
            TxState = UdR.getTxState(result[1]);
            if (TxState <= 0) {
                setResult(12);
                finish();
                return;
            }
            Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
            if (ucmr != null) {
                if (ucmr.getProductID() == 1027) {
                    serviceMsg((byte) 5);
                }
            }
            // States 1 and 2 enable one mute button and mark the other side offline with an empty
            // bar. State 3 enables both. The 6 and 7 queries made here in turn queue 19 and 20.
            if (TxState == 1) {
                mute_tx1.setEnabled(true);
                mute_tx2.setEnabled(false);
                mute_tx2.setImageResource(R.drawable.tx2_offline);
                progressbar_Mic2.setProgress(0);
                mic2_progressValue.setText(R.string.Offline);
                serviceMsg((byte) 6);
            } else if (TxState == 2) {
                mute_tx1.setEnabled(false);
                mute_tx2.setEnabled(true);
                mute_tx1.setImageResource(R.drawable.tx1_offline);
                progressbar_Mic1.setProgress(0);
                mic1_progressValue.setText(R.string.Offline);
                serviceMsg((byte) 7);
            } else if (TxState == 3) {
                mute_tx1.setEnabled(true);
                mute_tx2.setEnabled(true);
                serviceMsg((byte) 6);
                serviceMsg((byte) 7);
            }
        } else if (result[0] == 7 || result[0] == 6 || result[0] == 5) {
            setTxPower(result[0], (result[1] & 0xff));
        } else if (result[0] == 18) {
            // Code 18 carries the gain in byte 2.
            setGain(result[2]);
        } else if (result[0] == 12) {
            if (isWM650) {
                setNoiseState(result[2], result[3]);
            } else {
                setJlNoise(result[2], result[3]);
            }
        } else if (result[0] == 46) {
            setNoiseSwitchState(result[2]);
        } else if (result[0] == 19) {
            // Codes 19 and 20 report Tx1 and Tx2 mute. Byte 2 equal to 2 means muted, and byte 1
            // equal to 2 also shows the toast.
            setMute(true, (result[2] == 2), (result[1] == 2));
        } else if (result[0] == 20) {
            setMute(false, (result[2] == 2), (result[1] == 2));
        } else if (result[0] == 24) {
            // Code 24 is on when byte 2 is 1. The title is dimmed to the 30% colour when it is
            // off.
            boolean enable = result[2] == 1;
            exocytosis_switch.setChecked(enable);
            exocytosis_title.setTextColor(getColor(enable ? R.color.white : R.color.white_color_30));
        } else if (result[0] == 47) {
            boolean enable = result[2] != 1;
            if (enable) {
                SharedPreferencesUtils.putInt(isWM650 ? EQ_MODE : EQ_MODE_622, result[2]);
            }
            Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
            if (ucmr != null) {
                // For Ucmm.CODE7 with product 1032, the EQ reply drives the sound-effect panel
                // instead of the EQ switch.
                if (Ucmm.CODE7.equals(currentSelectModelCode) && ucmr.getProductID() == 1032) {
                    setSoundDisable(enable);
                    return;
                }
                if (enable == cooledit_switch.isChecked()) {
                    SwitchEq(enable);
                } else {
                    cooledit_switch.setChecked(enable);
                }
            }
        } else if (result[0] == 2) {
            Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
            if (ucmr != null) {
                Rx_isUpdate = Util.compareVersion(ucmr.getCurRx_version(), ucmr.getNewRx_version());
                if (Rx_isUpdate) {
                    upgrade_tip.setVisibility(View.VISIBLE);
                    return;
                }
            }

        } else if (result[0] == 3) {
            // Tx1 is checked only when the state includes it (1 or 3), and Tx2 only in states 2 or
            // 3.
            if (TxState == 1 || TxState == 3) {
                Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                if (ucmr != null) {
                    Tx1_isUpdate = Util.compareVersion(ucmr.getCurTx1_version(), ucmr.getNewTx_version());
                    if (Tx1_isUpdate) {
                        upgrade_tip.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
        } else if (result[0] == 4) {
            if (TxState == 2 || TxState == 3) {
                Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                if (ucmr != null) {
                    Tx2_isUpdate = Util.compareVersion(ucmr.getCurTx2_version(), ucmr.getNewTx_version());
                    if (Tx2_isUpdate) {
                        upgrade_tip.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
        } else if (result[0] == 51) {
            // Code 51 is the voice effect and is handled only for the non-CODE5 model. Byte 2 is
            // the voice index, and byte 1 equal to 2 shows the toast.
            if (!isWM650) {
                VoiceSwitchEvent(result[2] & 0xff, (result[1] == 2));
            }
        } else if (result[0] == 10) {
            // Code 10 is the channel: byte 2 equal to 1 selects mono, anything else stereo.
            setChannelUI((result[2] == 1));
        }
    }

    /**
     * Last Tx presence state. Per the branches here and in UpdateData, 1 means only Tx1 is
     * handled, 2 only Tx2, and 3 both.
     */
    int TxState = 0;

    /**
     * First refreshes TxState from Ucmr. Code 6 fills the Tx1 bar, 7 the Tx2 bar and any other
     * code the rx bar, each only when that side is present. A value of 10 or below uses the low
     * drawable: 10 is low, 11 is normal.
     */
    private void setTxPower(byte result, int power) {
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr != null) {
            TxState = ucmr.getTxState();
        }
        if (result == 6) {
            if (TxState == 1 || TxState == 3) {
                if (power <= 10) {
                    progressbar_Mic1.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low));
                } else {
                    progressbar_Mic1.setProgressDrawable(getDrawable(R.drawable.progressbar_bg));
                }
                progressbar_Mic1.setProgress(power);
                mic1_progressValue.setText(power + "%");
            }
        } else if (result == 7) {
            if (TxState == 2 || TxState == 3) {
                if (power <= 10) {
                    progressbar_Mic2.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low));
                } else {
                    progressbar_Mic2.setProgressDrawable(getDrawable(R.drawable.progressbar_bg));
                }
                progressbar_Mic2.setProgress(power);
                mic2_progressValue.setText(power + "%");
            }
        } else {
            if (TxState > 0) {
                if (power <= 10) {
                    progressbar_rx.setProgressDrawable(getDrawable(R.drawable.progressbar_bg_low));
                } else {
                    progressbar_rx.setProgressDrawable(getDrawable(R.drawable.progressbar_bg));
                }
                progressbar_rx.setProgress(power);
                rx_progressValue.setText(power + "%");
            }
        }
    }

    /**
     * Fills the bars from Ucmr's cached power values without waiting for 6 and 7 replies. It
     * applies the same per-state enabling as the 23 branch of UpdateData but queues no 6 or 7
     * queries.
     */
    private void setTxPowerState() {
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr == null) return;
        TxState = ucmr.getTxState();
        if (TxState <= 0) return;
        if (ucmr.getProductID() == 1027) {
            serviceMsg((byte) 5);
        }

        if (TxState == 1) {
            mute_tx1.setEnabled(true);
            mute_tx2.setEnabled(false);
            mute_tx2.setImageResource(R.drawable.tx2_offline);
            progressbar_Mic2.setProgress(0);
            mic2_progressValue.setText(R.string.Offline);
            setTxPower((byte) 6, ucmr.getTx1power());
        } else if (TxState == 2) {
            mute_tx1.setEnabled(false);
            mute_tx2.setEnabled(true);
            mute_tx1.setImageResource(R.drawable.tx1_offline);
            progressbar_Mic1.setProgress(0);
            mic1_progressValue.setText(R.string.Offline);
            setTxPower((byte) 7, ucmr.getTx2power());
        } else if (TxState == 3) {
            mute_tx1.setEnabled(true);
            mute_tx2.setEnabled(true);
            setTxPower((byte) 6, ucmr.getTx1power());
            setTxPower((byte) 7, ucmr.getTx2power());
        }
    }

    /**
     * Clears the gain guard so the seekbar move it causes sends nothing back. The non-CODE5 bar is
     * one-based: a device value of 0 shows 1, and setProgress sends progress - 1.
     */
    private void setGain(byte result) {
        touchDragGainProgress = false;
        int num = result & 0xff;
        if (isWM650) {
            seekBar.setProgress(num);
            currentValue.setText(Integer.toString(num));
        } else {
            seekbar_gain.setProgress(num + 1);
            currentValue.setText(Integer.toString(num + 1));
        }
        Tools.log(" setGain num==" + num);
    }

    /**
     * A non-zero type means a custom level: the seekbar, the text, the scale and the stored
     * CustomNoise follow num. A zero type selects a preset by range and writes the preset's exact
     * level back when num differs; for example, 5 checks middle and sends 7.
     */
    private void setNoiseState(byte result, byte type) {
        int num = result & 0xff;
        int state = type & 0xff;
        if (state != 0) {
            touchDragNoiseProgress = false;
            noise_progress.setText(Integer.toString(num));
            SharedPreferencesUtils.putInt("CustomNoise", num);
            setNoiseScale(num, false);
            noise_seekBar.setProgress(num);
            noise_radio_layout.check(R.id.custom_noise_switch);
            seekbar_layout.setVisibility(View.VISIBLE);
        } else {
            noise_radio_layout.clearCheck();
            seekbar_layout.setVisibility(View.GONE);
            // Ranges are 0–3 weak (level 3), 4–7 middle (level 7), and 8 or more powerful (level
            // 14).
            if (num <= 3) {//轻度
                noise_radio_layout.check(R.id.radio_weak);
                if (num != 3)
                    setTxNoise(3, 0);
            } else if (num <= 7) {//中度
                noise_radio_layout.check(R.id.radio_middle);
                if (num != 7)
                    setTxNoise(7, 0);
            } else {
                noise_radio_layout.check(R.id.radio_powerful);
                if (num != 14)
                    setTxNoise(14, 0);
            }
        }
    }

    /**
     * Strengths 1–4 check slight, medium, aggressive or super. Any other strength writes on with
     * strength 1 and checks slight. num then sets the switch and dims or lights the group.
     */
    private void setJlNoise(byte result, byte type) {
        int state = type & 0xff;
        int num = result & 0xff;
        if (state == 1) {//轻度
            JL_noise_radio_layout.check(R.id.radio_slight);
        } else if (state == 2) {//中度
            JL_noise_radio_layout.check(R.id.radio_medium);
        } else if (state == 3) {//强
            JL_noise_radio_layout.check(R.id.radio_aggressive);
        } else if (state == 4) {//超强
            JL_noise_radio_layout.check(R.id.radio_super);
        } else {
            setTxNoise(1, 1);
            JL_noise_radio_layout.check(R.id.radio_slight);
        }

        if (num == 1) {//开
            JL_noise_switch.setChecked(true);
            setRadioBackground(true, false);
        } else {//关
            JL_noise_switch.setChecked(false);
            setRadioBackground(false, false);
        }
    }

    /**
     * State 1 turns the switch off and dims the presets. State 2 lights them, queries 12 for the
     * level and turns the switch on. Any other value changes nothing. The setChecked calls
     * re-enter NoiseSwitchEvent, which writes nothing because the switch is not pressed.
     */
    private void setNoiseSwitchState(byte result) {
        int state = result & 0xff;
        if (state == 1) {
            toggle_switch.setChecked(false);
            setRadioBackground(false, true);
        } else if (state == 2) {//开
            setRadioBackground(true, true);
            serviceMsg((byte) 12);
            toggle_switch.setChecked(true);
        }
    }

    private void addOnSeekBarChangeListener(SeekBar seekbar) {
        // Every progress change, from a user or from code, goes through setProgress with fromUser
        // false, which is throttled. Releasing the thumb calls it again with fromUser true, which
        // bypasses the throttle, so the final position still reaches the device.
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setProgress(seekBar, progress, false);
                if (seekBar != null && (seekBar.getId() == R.id.seekbar || seekBar.getId() == R.id.seekbar_gain)) {
                    // The thumb is removed at positions 2, 3 and 19 of seekbar and 2 and 15 of
                    // seekbar_gain. Any other position restores thumb_34 with offset 25.
                    if ((seekBar.getId() == R.id.seekbar && (progress == 2 || progress == 3 || progress == 19)) || (seekBar.getId() == R.id.seekbar_gain && (progress == 2 || progress == 15))) {
                        seekBar.setThumb(null);
                        seekBar.invalidate();
                    } else {
                        seekBar.setThumb(getDrawable(R.drawable.thumb_34));
                        seekBar.setThumbOffset(25);
                        seekBar.invalidate();

                        seekBar.setThumb(getDrawable(R.drawable.thumb_34));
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
     * ViewUtil.validInterval, called with 50 for CODE5 and 100 otherwise, gates rapid calls unless
     * fromUser is true. A call that passes updates the text and, while the guard flag is set,
     * queues a device write.
     */
    public void setProgress(SeekBar seekBar, int progress, boolean fromUser) {
        if (ViewUtil.validInterval(isWM650 ? 50 : 100) || fromUser) {
            switch (seekBar.getId()) {
                case R.id.seekbar:
                    currentValue.setText(Integer.toString(progress));
                    Tools.log(" setTxGain ====" + progress);
                    if (touchDragGainProgress) {
                        setTxGain(progress);
                    }
                    touchDragGainProgress = true;
                    break;
                // seekbar_gain is one-based, so progress - 1 is written; position 8 sends 7.
                case R.id.seekbar_gain:
                    currentValue.setText(Integer.toString(progress));
                    if (touchDragGainProgress) {
                        if (fromUser) {
                            setTxGain(progress - 1);
                        }
                        setTxGain(progress - 1);
                    }
                    touchDragGainProgress = true;
                    break;
                // Moving the noise bar while noise is off turns the switch on, lights the presets
                // and writes 46 on before sending the level with custom flag 1.
                case R.id.noise_seekbar:
                    if (!toggle_switch.isChecked()) {
                        toggle_switch.setChecked(true);
                        setRadioBackground(true, true);
                        setSwitch((byte) 46, true);
                    }
                    noise_progress.setText(Integer.toString(progress));
                    setNoiseScale(progress, false);
                    SharedPreferencesUtils.putInt("CustomNoise", progress);
                    Tools.loge("setTxNoise  =====" + progress);
                    if (touchDragNoiseProgress) {
                        setTxNoise(progress, 1);
                    }
                    touchDragNoiseProgress = true;
                    break;
            }
        }
    }

    /**
     * On the next frame, maps a 0–255 device level onto the 32-segment meter in four bands: 0–24
     * covers 12 segments from 0, 24–90 covers 10 from 12, 90–177 covers 6 from 22, and 177–255
     * covers 4 from 28.
     */
    private void setTxLevel(int level) {
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                int value = 0;
                float num = 0;
                if (level <= 24) {
                    num = Util.RangeConvert(level, 0, 24);
                    value = (int) (num * 12);
                } else if (level <= 90) {
                    num = Util.RangeConvert(level, 24, 90);
                    value = (int) (num * 10) + 12;
                } else if (level <= 177) {
                    num = Util.RangeConvert(level, 90, 177);
                    value = (int) (num * 6) + 22;
                } else {
                    num = Util.RangeConvert(level, 177, 255);
                    value = (int) (num * 4) + 28;
                }
                Ucmm.getInstance().log("setTxLevel=value" + value + "------num" + num);
                setLevelProgress(value);
            }
        });
    }


    /**
     * Segments up to level are coloured by zone: below 22 low, 22–27 middle, above 27 high. Every
     * segment at or above level then gets the normal colour, including index level itself. For
     * level 24, segments 0–21 are low, 22–23 middle and 24–31 normal.
     */
    private void setLevelProgress(int level) {
        if (level < 0) {
            level = 0;
        } else if (level > level_layout.getChildCount()) {
            level = level_layout.getChildCount() - 1;
        }
        for (int i = 0; i < level_layout.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) level_layout.getChildAt(i);
            if (linearLayout != null) {
                View view = linearLayout.findViewById(R.id.level_view);
                if (view != null) {
                    // mutate() gives each segment its own drawable state, so setColor does not
                    // spread to other views sharing the background.
                    GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
                    if (i < 22 && i <= level) {//低
                        drawable.setColor(getResources().getColor(R.color.level_low_color, null));
                    } else if (22 <= i && i <= 27 && i <= level) {//中
                        drawable.setColor(getResources().getColor(R.color.level_middle_color, null));
                    } else if (27 < i && i <= level) {//高
                        drawable.setColor(getResources().getColor(R.color.level_hight_color, null));
                    }
                    if (i >= level) {
                        drawable.setColor(getResources().getColor(R.color.level_normal_color, null));
                    }
                } else {
                    Tools.loge("Advanced:null=view" + i);
                }
            } else {
                Tools.loge("Advanced:null=" + i);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A preset tap acts only when that preset is now checked. It turns noise on if needed,
            // hides the custom bar and writes the preset level with flag 0.
            case R.id.radio_middle:
                if (noise_radio_layout.getCheckedRadioButtonId() == R.id.radio_middle) {
                    if (!toggle_switch.isChecked()) {
                        setSwitch((byte) 46, true);
                        toggle_switch.setChecked(true);
                    }
                    seekbar_layout.setVisibility(View.GONE);
                    setTxNoise(7, 0);
                    setRadioBackground(true, true);
                }
                break;
            // JL strength taps write on (1) with strength 3, 4, 2 or 1 and turn the JL switch on.
            // The resulting onCheckedChanged sends nothing, because the switch itself is not
            // pressed.
            case R.id.radio_aggressive:
                setTxNoise(1, 3);
                JL_noise_switch.setChecked(true);
                setRadioBackground(true, false);
                break;
            case R.id.radio_super:
                setTxNoise(1, 4);
                JL_noise_switch.setChecked(true);
                setRadioBackground(true, false);
                break;
            case R.id.radio_medium:
                setTxNoise(1, 2);
                JL_noise_switch.setChecked(true);
                setRadioBackground(true, false);
                break;
            case R.id.radio_slight:
                setTxNoise(1, 1);
                JL_noise_switch.setChecked(true);
                setRadioBackground(true, false);
                break;
            case R.id.radio_weak:
                if (noise_radio_layout.getCheckedRadioButtonId() == R.id.radio_weak) {
                    if (!toggle_switch.isChecked()) {
                        setSwitch((byte) 46, true);
                        toggle_switch.setChecked(true);
                    }
                    seekbar_layout.setVisibility(View.GONE);
                    setTxNoise(3, 0);
                    setRadioBackground(true, true);
                }
                break;
            case R.id.radio_powerful:
                if (noise_radio_layout.getCheckedRadioButtonId() == R.id.radio_powerful) {
                    if (!toggle_switch.isChecked()) {
                        setSwitch((byte) 46, true);
                        toggle_switch.setChecked(true);
                    }
                    seekbar_layout.setVisibility(View.GONE);
                    setTxNoise(14, 0);
                    setRadioBackground(true, true);
                }
                break;
            // The custom option shows the seekbar and sends the stored custom level.
            case R.id.custom_noise_switch:
                CheckedChangeEvent(true);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_upgradeActivity:
                // CODE5 opens the upgrade screen; the other model opens the device-info screen.
                if (Ucmm.CODE5.equals(currentSelectModelCode)) {
                    UpgradeActivity.goToActivity(this);
                } else {
                    DevicesInfoActivity.goToActivity(this);
                }
                break;
            case R.id.radio_stereo:
                setChannelUI(false);
                break;
            case R.id.radio_mono:
                setChannelUI(true);
                break;
            // The local flag flips first. setMute then writes 19 with it, because the mute button
            // is pressed during this click.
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
            // Voice indices used here: 0 original, 1 Uncle, 2 goddess, 3 lolita, and 4–11 for the
            // remaining buttons further down.
            case R.id.voice_Uncle:
                VoiceSwitchEvent(1, true);
                break;
            case R.id.voice_lolita:
                VoiceSwitchEvent(3, true);
                break;
            case R.id.voice_goddess:
                VoiceSwitchEvent(2, true);
                break;
            case R.id.eq_Button:
                if (dialog != null) {
                    dialog.show();
                }
                break;
            // Sound-effect modes 2–5, the same numbers SoundSwitchEvent and setEQMode use.
            case R.id.bt_enhancer:
                SoundSwitchEvent(2);
                break;
            case R.id.bt_brightness:
                SoundSwitchEvent(3);
                break;
            case R.id.bt_warmth:
                SoundSwitchEvent(4);
                break;
            case R.id.bt_huskiness:
                SoundSwitchEvent(5);
                break;
            case R.id.helpSupport_layout:
                // The help page is chosen by whether the device language is zh and by the model.
                if (TextUtils.equals(Locale.getDefault().getLanguage(), "zh")) {
                    WVActivity.goToActivity(this, isWM650 ? "https://faq.vendor.example/docs/Wave-T5-shou-ji-duan-APP-shi-yong-bang-zhu" : "https://faq.vendor.example/docs/Wave-T1-mini");
                } else {
                    WVActivity.goToActivity(this, isWM650 ? "https://update.vendor.example/Html/WM650/WM650.html" : "https://update.vendor.example/Html/WM622/wave%20t1%20mini.html");
                }
                break;
            case R.id.voice_original:
                VoiceSwitchEvent(0, true);
                break;
            case R.id.exocytosis_switch:
                // The tap has already toggled the switch, so it is flipped back while the dialog
                // is open. Confirming writes 24 with the switch's current state, then after 100 ms
                // removes the device from Ucmm and calls ccActivity(1).
                exocytosis_switch.setChecked(!exocytosis_switch.isChecked());
                Dialog tipDialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
                Jalvelor.getInstance().showConfirmTipsDialog(tipDialog, R.string.Exocytosis, R.string.Exocytosis_tips, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSwitch((byte) 24, exocytosis_switch.isChecked());
                        exocytosis_switch.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                                if (ucmr != null) {
                                    Ucmm.getInstance().remove(ucmr.getProductID());
                                }
                                Jalvelor.getInstance().ccActivity(1);
                                tipDialog.dismiss();
                            }
                        }, 100);
                    }
                });
                break;
            case R.id.tv_device_name:
                // The log panel can be toggled only in non-release builds.
                if (!Jalvelor.isRelease) {
                    if (AppLog_layout.getVisibility() == View.GONE) {
                        AppLog_layout.setVisibility(View.VISIBLE);
                    } else {
                        AppLog_layout.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.voice_guaishou://怪兽
                VoiceSwitchEvent(4, true);
                break;
            case R.id.voice_MoShouNvSheng://魔兽女声
                VoiceSwitchEvent(5, true);
                break;
            case R.id.voice_TangLaoYa://唐老鸭
                VoiceSwitchEvent(6, true);
                break;
            case R.id.voice_XiaoHuangRen://小黄人
                VoiceSwitchEvent(7, true);
                break;
            case R.id.voice_JiQiYin://机器音
                VoiceSwitchEvent(8, true);
                break;
            case R.id.voice_QiYin://奇音
                VoiceSwitchEvent(9, true);
                break;
            case R.id.voice_XuanLvYin://旋律音
                VoiceSwitchEvent(10, true);
                break;
            case R.id.voice_TiaoZhiYin://调制音
                VoiceSwitchEvent(11, true);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.JL_noise_switch:
                // The strength comes from the checked radio. It stays 0 when none is checked.
                int type = 0;
                if (JL_noise_radio_layout.getCheckedRadioButtonId() == R.id.radio_slight) {
                    type = 1;
                } else if (JL_noise_radio_layout.getCheckedRadioButtonId() == R.id.radio_medium) {
                    type = 2;
                } else if (JL_noise_radio_layout.getCheckedRadioButtonId() == R.id.radio_aggressive) {
                    type = 3;
                } else if (JL_noise_radio_layout.getCheckedRadioButtonId() == R.id.radio_super) {
                    type = 4;
                }
                setRadioBackground(isChecked, false);
                if (JL_noise_switch.isPressed()) {
                    if (isChecked) {
                        setTxNoise(1, type);
                    } else {
                        setTxNoise(0, type);
                    }
                }
                break;
            case R.id.toggle_switch:
                NoiseSwitchEvent(isChecked);
                break;
            case R.id.cooledit_switch:
                SwitchEq(isChecked);
                break;
            case R.id.sound_switch:
                setSoundDisable(isChecked);
                break;
        }
    }

    /**
     * A user turning noise on also queries 12 to refresh the level. 46 is written only for a user
     * toggle, while the presets are restyled either way.
     */
    private void NoiseSwitchEvent(boolean isChecked) {
        if (isChecked && toggle_switch.isPressed()) {
            serviceMsg((byte) 12);
        }
        if (toggle_switch.isPressed()) {
            setSwitch((byte) 46, isChecked);
        }
        setRadioBackground(isChecked, true);
    }


    /**
     * A stored CustomNoise of -1 means it was never set, so 7 is saved. The level is sent only
     * while custom_noise_switch is pressed, with flag 1 when isCustom is true.
     */
    public void CheckedChangeEvent(boolean isCustom) {
        int currentValue = SharedPreferencesUtils.getInt("CustomNoise");
        if (currentValue == -1) {
            currentValue = 7;
            SharedPreferencesUtils.putInt("CustomNoise", currentValue);
        }
        if (isCustom) {//开
            seekbar_layout.setVisibility(View.VISIBLE);
            if (!toggle_switch.isChecked()) {
                toggle_switch.setChecked(true);
                setSwitch((byte) 46, true);
            }
            if (custom_noise_switch.isPressed()) {
                noise_seekBar.setProgress(currentValue);
                noise_progress.setText(Integer.toString(currentValue));
                setNoiseScale(currentValue, false);
            }
        } else {
            seekbar_layout.setVisibility(View.GONE);
        }

        if (custom_noise_switch.isPressed()) {
            setTxNoise(currentValue, isCustom ? 1 : 0);
        }
        setRadioBackground(true, true);
    }

    /**
     * level true restyles noise_radio_layout; false restyles JL_noise_radio_layout. Both restyle
     * the noise seekbar and scale. When disabled, the checked button gets its own drawable and the
     * others drop to alpha 178 of 255, about 70%.
     */
    private void setRadioBackground(boolean ischecked, boolean level) {
        RadioGroup radioGroup;
        if (level) {
            radioGroup = noise_radio_layout;
        } else {
            radioGroup = JL_noise_radio_layout;
        }
        if (radioGroup == null) return;
        if (ischecked) {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                radioButton.getBackground().setAlpha(255);
                radioButton.setTextColor(getColorStateList(R.drawable.noise_reduction_text_selector));
                radioButton.setBackgroundResource(R.drawable.noise_reduction_selector);
            }
            noise_seekBar.setProgressDrawable(getDrawable(R.drawable.seekbar_noise_style));
            noise_seekBar.setThumb(getDrawable(R.drawable.bg_seekbar_thume));
            noise_progress.setTextColor(getColor(R.color.white));
            setNoiseScale((noise_seekBar.getProgress()), false);
        } else {
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
                if (radioButton.getId() == radioGroup.getCheckedRadioButtonId()) {
                    radioButton.setTextColor(getColorStateList(R.color.white_color_30));
                    radioButton.setBackgroundResource(R.drawable.noise_reduction_disable_select);
                } else {
                    radioButton.getBackground().setAlpha(178);
                    radioButton.setTextColor(getColorStateList(R.drawable.noise_reduction_text_disable_selector));
                }
            }
            noise_seekBar.setProgressDrawable(getDrawable(R.drawable.seekbar_noise_style_disable));
            noise_seekBar.setThumb(getDrawable(R.drawable.bg_seekbar_thume_disable));
            noise_progress.setTextColor(getColor(R.color.white_color_40));
            setNoiseScale((noise_seekBar.getProgress()), true);
        }
    }

    /**
     * Voice indices are split across two groups, and checking one group clears the other so only
     * one button stays selected. Indices 0, 2 and 8–11 belong to voice2_layout; 1 and 3–7 belong
     * to voice1_layout. 51 is written only while a voice button is pressed.
     */
    private void VoiceSwitchEvent(int mic, boolean isTouch) {
        if (mic == 0) {//原声
            voice2_layout.check(R.id.voice_original);
            voice1_layout.clearCheck();
        } else if (mic == 1) {//大叔
            voice1_layout.check(R.id.voice_Uncle);
            voice2_layout.clearCheck();
        } else if (mic == 2) {//女神
            voice2_layout.check(R.id.voice_goddess);
            voice1_layout.clearCheck();
        } else if (mic == 3) {//萝莉
            voice1_layout.check(R.id.voice_lolita);
            voice2_layout.clearCheck();
        } else if (mic == 4) {//怪兽
            voice1_layout.check(R.id.voice_guaishou);
            voice2_layout.clearCheck();
        } else if (mic == 5) {//魔兽女声
            voice1_layout.check(R.id.voice_MoShouNvSheng);
            voice2_layout.clearCheck();
        } else if (mic == 6) {//唐老鸭
            voice1_layout.check(R.id.voice_TangLaoYa);
            voice2_layout.clearCheck();
        } else if (mic == 7) {//小黄人
            voice1_layout.check(R.id.voice_XiaoHuangRen);
            voice2_layout.clearCheck();
        } else if (mic == 8) {//机器音
            voice2_layout.check(R.id.voice_JiQiYin);
            voice1_layout.clearCheck();
        } else if (mic == 9) {//奇音
            voice2_layout.check(R.id.voice_QiYin);
            voice1_layout.clearCheck();
        } else if (mic == 10) {//旋律音
            voice2_layout.check(R.id.voice_XuanLvYin);
            voice1_layout.clearCheck();
        } else if (mic == 11) {//调制音
            voice2_layout.check(R.id.voice_TiaoZhiYin);
            voice1_layout.clearCheck();
        }
        if (voice_Uncle.isPressed() || voice_lolita.isPressed() || voice_goddess.isPressed() || voice_original.isPressed()
                || voice_guaishou.isPressed() || voice_MoShouNvSheng.isPressed() || voice_TangLaoYa.isPressed() || voice_XiaoHuangRen.isPressed()
                || voice_JiQiYin.isPressed() || voice_QiYin.isPressed() || voice_XuanLvYin.isPressed() || voice_TiaoZhiYin.isPressed()) {
            writeParamMsg((byte) 51, (byte) mic);
        }
        if (isTouch) {
            // Uses whichever group holds the checked button to label the toast. Index 0 uses the
            // Voice_Changer text, which showMuteDialog turns into the original-voice tip.
            RadioGroup radioGroup = (voice1_layout.getCheckedRadioButtonId() == -1) ? voice2_layout : voice1_layout;
            RadioButton checkedRadioButton = findViewById(radioGroup.getCheckedRadioButtonId());
            if (checkedRadioButton != null) {
                showMuteDialog(true, true,
                        (mic == 0) ? getString(R.string.Voice_Changer) : ((TextView) checkedRadioButton).getText().toString());
            }
        }
    }

    /**
     * tag true clears the activated state of the sound buttons, and false sets it. A user toggle
     * writes and stores the checked mode or mode 1; otherwise only the stored selection is
     * restored. setChecked re-enters this method through onCheckedChanged, so the body can run
     * twice, but only a pressed switch writes.
     */
    private void setSoundDisable(boolean tag) {
        if (tag != sound_switch.isChecked()) {
            sound_switch.setChecked(tag);
        }
        // sound2_layout is indexed with sound1_layout's child count, so both groups need the same
        // number of buttons.
        for (int i = 0; i < sound1_layout.getChildCount(); i++) {
            ((RadioButton) sound1_layout.getChildAt(i)).setActivated(!tag);
            ((RadioButton) sound2_layout.getChildAt(i)).setActivated(!tag);
        }
        if (tag) {
            if (sound_switch.isPressed()) {
                // The checked button is looked up in whichever group holds it. Anything other than
                // the three named ids falls back to Balanced, mode 2.
                RadioGroup radioGroup = (sound1_layout.getCheckedRadioButtonId() != -1) ? sound1_layout : sound2_layout;
                int mode;
                String msg;
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.bt_huskiness:
                        msg = getString(R.string.High_frequency);
                        mode = 5;
                        break;
                    case R.id.bt_warmth:
                        msg = getString(R.string.Intermediate_frequency);
                        mode = 4;
                        break;
                    case R.id.bt_brightness:
                        msg = getString(R.string.Low_frequency);
                        mode = 3;
                        break;
                    default:
                        msg = getString(R.string.Balanced);
                        mode = 2;
                        break;
                }
                SharedPreferencesUtils.putInt(EQ_MODE_622, mode);
                setEQMode((byte) mode);
                showMuteDialog(true, true, msg);
            } else {
                EqMode = SharedPreferencesUtils.getInt(EQ_MODE_622);
                SoundSwitchEvent(EqMode);
            }
            return;
        }
        EqMode = SharedPreferencesUtils.getInt(EQ_MODE_622);
        SoundSwitchEvent(EqMode);
        if (sound_switch.isPressed()) {
            showMuteDialog(true, true, getString(R.string.Cooledit));
            setEQMode((byte) 1);
        }
    }

    /**
     * Modes 2–5 check bt_enhancer, bt_brightness, bt_warmth or bt_huskiness. Any other value, such
     * as -1 from an empty preference, stores 2 and checks nothing. A tap on one of the four
     * buttons also stores the mode, turns the switch on and writes it.
     */
    private void SoundSwitchEvent(int mode) {
        String msg;
        if (mode == 5) {//高
            sound2_layout.check(R.id.bt_huskiness);
            sound1_layout.clearCheck();
            msg = getString(R.string.High_frequency);
            mode = 5;
        } else if (mode == 4) {//中
            sound2_layout.check(R.id.bt_warmth);
            sound1_layout.clearCheck();
            msg = getString(R.string.Intermediate_frequency);
            mode = 4;
        } else if (mode == 3) {//低
            sound1_layout.check(R.id.bt_brightness);
            sound2_layout.clearCheck();
            msg = getString(R.string.Low_frequency);
            mode = 3;
        } else if (mode == 2) {//均衡
            sound1_layout.check(R.id.bt_enhancer);
            sound2_layout.clearCheck();
            msg = getString(R.string.Balanced);
        } else {//未知值按均衡保存
            msg = getString(R.string.Balanced);
            mode = 2;
            SharedPreferencesUtils.putInt(EQ_MODE_622, 2);
        }
        if (bt_enhancer.isPressed() || bt_brightness.isPressed() || bt_warmth.isPressed() || bt_huskiness.isPressed()) {
            SharedPreferencesUtils.putInt(EQ_MODE_622, mode);
            if (!sound_switch.isChecked()) {
                sound_switch.setChecked(true);
            }
            setEQMode((byte) mode);
            showMuteDialog(true, true, msg);
        }

    }

    /**
     * Reads the stored mode for the model. When on, it selects the matching dialog option
     * (anything other than 3, 4 or 5 falls back to Balanced, mode 2) and styles the label. The
     * mode is written and the toast shown only on a switch press. When off, a press writes mode 1.
     */
    private void SwitchEq(boolean isChecked) {
        EqMode = SharedPreferencesUtils.getInt(isWM650 ? EQ_MODE : EQ_MODE_622);
        if (isChecked) {//开
            int checkId;
            int textId;
            int mode;
            if (EqMode == 3) {//低
                checkId = R.id.radio_Low;
                textId = R.string.Low;
                mode = 3;
            } else if (EqMode == 4) {//中
                checkId = R.id.radio_Intermediate;
                textId = R.string.Intermediate;
                mode = 4;
            } else if (EqMode == 5) {//高
                checkId = R.id.radio_High;
                textId = R.string.High;
                mode = 5;
            } else {
                checkId = R.id.radio_Balanced;
                textId = R.string.Balanced;
                mode = 2;
            }
            if (checkId == eq_RadioGroup.getCheckedRadioButtonId()) {
                eq_style.setText(textId);
                if (cooledit_switch.isPressed()) {
                    setEQMode((byte) mode);
                }
            } else {
                eq_style.setText(textId);
                eq_RadioGroup.check(checkId);
                if (cooledit_switch.isPressed()) {
                    setEQMode((byte) mode);
                }
            }
            eq_Button.setImageResource(R.drawable.expand_pic_enable);
            eq_style.setVisibility(View.VISIBLE);
            tv_eq.setText(R.string.Cooledit);
            tv_eq.setTextSize(12);
            tv_eq.setTextColor(Color.parseColor("#80FFFFFF"));
            if (cooledit_switch.isPressed()) {
                showMuteDialog(true, true, eq_style.getText().toString());
            }
        } else {//关
            if (cooledit_switch.isPressed()) {
                showMuteDialog(true, true, getString(R.string.Cooledit));
            }
            eq_Button.setImageResource(R.drawable.expand_pic_disable);
            tv_eq.setText(R.string.Cooledit_1);
            eq_style.setVisibility(View.GONE);
            tv_eq.setTextSize(16);
            tv_eq.setTextColor(getColor(R.color.white_color_30));
            if (cooledit_switch.isPressed()) {
                setEQMode((byte) 1);
            }
        }
    }

    /**
     * Builds the EQ dialog once and sets its options' click handlers. The window sits at the
     * bottom, raised 34 dp; at a density of 3.0 that is 102 px.
     */
    private void InitEqDialog() {
        dialog = new Dialog(this, R.style.BottomSheetDialog);
        dialog.setContentView(R.layout.eq_select_layout);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            float bottomMarginInDp = 34;
            lp.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomMarginInDp, this.getResources().getDisplayMetrics());
            window.setAttributes(lp);
        }
        eq_RadioGroup = dialog.findViewById(R.id.eq_RadioGroup);//均衡选择
        //设置点击监听器
        for (int i = 0; i < eq_RadioGroup.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) eq_RadioGroup.getChildAt(i);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int mode = 0;
                    switch (v.getId()) {
                        case R.id.radio_Balanced:
                            eq_style.setText(R.string.Balanced);
                            mode = 2;
                            break;
                        case R.id.radio_Intermediate:
                            eq_style.setText(R.string.Intermediate);
                            mode = 4;
                            break;
                        case R.id.radio_Low:
                            eq_style.setText(R.string.Low);
                            mode = 3;
                            break;
                        case R.id.radio_High:
                            eq_style.setText(R.string.High);
                            mode = 5;
                            break;
                        default:
                            break;
                    }
                    SharedPreferencesUtils.putInt(isWM650 ? EQ_MODE : EQ_MODE_622, mode);
                    if (((RadioButton) dialog.findViewById(eq_RadioGroup.getCheckedRadioButtonId())).isPressed()) {
                        if (!cooledit_switch.isChecked()) {
                            cooledit_switch.setChecked(true);
                        }
                        showMuteDialog(true, true, eq_style.getText().toString());
                        setEQMode((byte) mode);
                    }
                    dialog.hide();
                }
            });
        }
    }

    /**
     * true means mono. The bold, enabled label marks the chosen side. A tap shows the loading
     * dialog for 2 seconds and writes 10 with 1 for mono or 2 for stereo.
     */
    private void setChannelUI(boolean status) {
        if (status) {
            channel_group.check(R.id.radio_mono);
        } else {
            channel_group.check(R.id.radio_stereo);
        }
        tv_mono.setTypeface(null, status ? Typeface.BOLD : Typeface.NORMAL);
        tv_stereo.setTypeface(null, status ? Typeface.NORMAL : Typeface.BOLD);
        findViewById(R.id.tv_mono).setEnabled(status);
        findViewById(R.id.tv_stereo).setEnabled(!status);
        if (radio_mono.isPressed() || radio_stereo.isPressed()) {
            if (loading_dialog == null) {
                loading_dialog = new Dialog(this, R.style.BottomSheetDialog);
            }
            Jalvelor.getInstance().showLoadingDialog(loading_dialog);
            channel_group.postDelayed(() -> {
                if (loading_dialog != null) {
                    loading_dialog.dismiss();
                }
            }, 2000);
            writeParamMsg((byte) 10, (byte) (status ? 1 : 2));
        }
    }

    /**
     * Queues a query with a 100 ms delay. Calls made in sequence keep their order, since each
     * waits the same delay from its own post time.
     */
    private void serviceMsg(byte arg1) {
        if (serviceHandler != null) {
            Message message = Message.obtain();
            message.what = 0;
            message.arg1 = arg1;
            serviceHandler.sendMessageDelayed(message, 100);
        }
    }

    /**
     * Parameter writes are queued without delay, on the same thread as the queries.
     */
    private void writeParamMsg(byte arg1, byte arg2) {
        if (serviceHandler != null) {
            Message message = Message.obtain();
            message.what = 1;
            message.arg1 = arg1;
            message.arg2 = arg2;
            serviceHandler.sendMessage(message);
        }
    }

    /**
     * Set to null in onDestroy; every sender checks for null before posting.
     */
    private Handler serviceHandler;

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Tools.log("onMultiWindowModeChanged-------=" + isInMultiWindowMode);
        // Entering multi-window mode closes the loading dialog.
        if (isInMultiWindowMode) {
            if (loading_dialog != null) {
                loading_dialog.dismiss();
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops pending probes and recording and detaches the listeners, so no frames reach
        // UpdateData while paused. onResume installs them again.
        super.onPause();
        serviceHandler.removeMessages(0);
        audioManager.unregisterAudioRecordingCallback(mRecordingCallback);
        AudioRecorderUtils.getInstance().stopRecording();
        Ucmm.getInstance().setDataListener(null);
        Ucmm.getInstance().setRecordListener(null);
        Ucmm.getInstance().setLogListener(null);
    }

    @Override
    protected void onDestroy() {
        // Clears the handler queue before quitting the looper. readMainHandler is then set to
        // null, which the DataListener and ReadAudioRecord check.
        super.onDestroy();
        isConnect = false;
        AudioRecorderUtils.getInstance().stopRecording();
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
    public void finish() {
        super.finish();
    }


    /**
     * Updates the icon and the local flag, and shows the toast when isTips is true. 19 or 20 is
     * written only while a mute button is pressed, so device replies do not echo back.
     */
    private void setMute(boolean isTx1, boolean Muted, boolean isTips) {
        if (isTx1) {//Tx1
            if (Muted) {
                mute_tx1.setImageResource(R.drawable.mute_on_tx1);
            } else {
                mute_tx1.setImageResource(R.drawable.mute_off_tx1);
            }
            isMuteTx1 = Muted;
        } else {//Tx2
            if (Muted) {
                mute_tx2.setImageResource(R.drawable.mute_on_tx2);
            } else {
                mute_tx2.setImageResource(R.drawable.mute_off_tx2);
            }
            isMuteTx2 = Muted;
        }
        if (isTips) {
            showMuteDialog(Muted, isTx1, null);
        }
        if (mute_tx1.isPressed() || mute_tx2.isPressed()) {
            setSwitch(isTx1 ? (byte) 19 : (byte) 20, Muted);
        }
    }

    /**
     * Queues an 18 write 100 ms later. progress travels in arg2 and becomes payload byte 1.
     */
    private void setTxGain(int progress) {
        if (serviceHandler != null) {
            Message message = Message.obtain();
            message.what = 1;
            message.arg1 = 18;
            message.arg2 = progress;
            serviceHandler.sendMessageDelayed(message, 100);
        }
    }

    /**
     * Boolean writes encode on as 2 and off as 1 in byte 1.
     */
    private void setSwitch(byte type, boolean enable) {
        byte[] value = new byte[62];
        Arrays.fill(value, (byte) 0);
        value[0] = 1;
        value[1] = (byte) (enable ? 2 : 1);
        Ucmm.getInstance().send(type, value);
    }

    /**
     * Code 12, sent at once rather than through serviceHandler. For CODE5, byte 1 is the level and
     * byte 2 the custom flag; for the JL panel, byte 1 is on/off and byte 2 the strength.
     */
    private void setTxNoise(int progress, int enable) {
        byte[] value = new byte[62];
        Arrays.fill(value, (byte) 0);
        value[0] = 1;
        value[1] = (byte) progress;
        value[2] = (byte) enable;
        Ucmm.getInstance().send((byte) 12, value);
    }

    /**
     * Code 47 with the mode in byte 1. This class sends 1 for off and 2–5 for the selected mode.
     */
    private void setEQMode(byte EQMode) {
        byte[] value = new byte[62];
        Arrays.fill(value, (byte) 0);
        value[0] = 1;
        value[1] = EQMode;
        Ucmm.getInstance().send((byte) 47, value);
    }

    /**
     * Builds 32 columns, each with a 5 × 12 dp segment whose id is level_view so setLevelProgress
     * can find it. Columns 0, 8, 25, 29 and 31 also get a tick and a hidden label. Because
     * onCreate passes 0, every segment gets the normal background.
     */
    private void addLevelView(int level) {
        level_layout.removeAllViews();
        for (int i = 0; i < 32; i++) {
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);//添加在线性布局里
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            linearLayout.setClipChildren(false);
            LinearLayout.LayoutParams linearLayoutContentParams = new LinearLayout.LayoutParams(Tools.dip2px(this, 5), LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutContentParams.setMarginStart(Tools.dip2px(this, 5));
            linearLayout.setLayoutParams(linearLayoutContentParams);

            View view = new View(this);
            view.setId(R.id.level_view);

            if (i < 22 && i <= level) {//低
                view.setBackground(getResources().getDrawable(R.drawable.level_bg_low, null));
            } else if (22 <= i && i <= 27 && i <= level) {//中
                view.setBackground(getResources().getDrawable(R.drawable.level_bg_middle, null));
            } else if (27 < i && i <= level) {//高
                view.setBackground(getResources().getDrawable(R.drawable.level_bg_hight, null));
            }
            if (i >= level) {
                view.setBackground(getResources().getDrawable(R.drawable.level_bg_normal, null));
            }

            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(Tools.dip2px(this, 5), Tools.dip2px(this, 12));
            viewParams.setMargins(0, 0, 0, Tools.dip2px(this, 5));
            view.setLayoutParams(viewParams);
            linearLayout.addView(view);

            if (i == 0 || 8 == i || 25 == i || 31 == i || 29 == i) {
                View view_line = new View(this);
                view_line.setBackgroundColor(getResources().getColor(R.color.scale_bg_color));
                LinearLayout.LayoutParams view_lineParams = new LinearLayout.LayoutParams(Tools.dip2px(this, 1), Tools.dip2px(this, 6));
                view_line.setLayoutParams(view_lineParams);
                linearLayout.addView(view_line);

                TextView textView = new TextView(this);
                LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(Tools.dip2px(this, 25), LinearLayout.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(textViewParams);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(getResources().getColor(R.color.scale_bg_color));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                if (i == 0) {
                    textView.setText("-45");
                } else if (8 == i) {
                    textView.setText("-17");
                } else if (25 == i) {
                    textView.setText("-10");
                } else if (29 == i) {
                    textView.setText("-4");
                } else {
                    textView.setText("0");
                }
                textView.setVisibility(View.GONE);
                linearLayout.addView(textView);
            }
            level_layout.addView(linearLayout);
        }
        Tools.loge("addLevelView");
    }

    /**
     * Enables floor(progress / 2) ticks from the left: 7 gives 3 and 14 gives 7. mState dims every
     * tick to alpha 255 × 40 / 100 = 102.
     */
    private void setNoiseScale(int progress, boolean mState) {
        int count = noise_scale.getChildCount();
        int value = 0;
        if (progress % 2 == 0) {
            value = progress / 2;
        } else {
            value = (progress - 1) / 2;
        }
        if (value >= 0 || value <= count) {
            for (int i = 0; i < count; i++) {
                View childView = noise_scale.getChildAt(i);
                if (childView != null) {
                    if (i < value) {
                        childView.setEnabled(true);
                    } else {
                        childView.setEnabled(false);
                    }
                    if (mState) {
                        childView.getBackground().setAlpha(255 * 40 / 100);
                    } else {
                        childView.getBackground().setAlpha(255);
                    }
                }
            }
        }
    }

    /**
     * Builds a custom toast at the top of the screen after cancelling the previous one. With msg,
     * it confirms a setting and has special texts for Cooledit, Voice_Changer and three voice
     * names. Without msg, it shows mute on or off for Tx1 or Tx2.
     */
    private void showMuteDialog(boolean Muted, boolean isTx1, String msg) {
        if (toast == null) {
            toast = new Toast(this);
        } else {
            toast.cancel();
            toast = new Toast(this);
        }
        View view = LayoutInflater.from(this).inflate(R.layout.mute_dialog, null);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        ImageView imageView = view.findViewById(R.id.iv_mute);
        TextView tipTextView = view.findViewById(R.id.mute_tips);
        TextView mic_textView = view.findViewById(R.id.mute_Tx);
        if (msg != null) {
            imageView.setImageResource(R.drawable.checkbox_on);
            mic_textView.setText(msg);
            if (msg.equals(getString(R.string.Cooledit))) {
                tipTextView.setText(R.string.Set_Original);
            } else if (msg.equals(getString(R.string.Voice_Changer))) {
                tipTextView.setText(R.string.Voice_disable_tips);
                imageView.setImageResource(R.drawable.voice_original_tips);
                mic_textView.setText(R.string.Voice_original_title);
            } else if (msg.equals(getString(R.string.Uncle))) {
                tipTextView.setText(R.string.Voice_enable_tips);
                imageView.setImageResource(R.drawable.voice_change_tips);
            } else if (msg.equals(getString(R.string.Goddess))) {
                tipTextView.setText(R.string.Voice_enable_tips);
                imageView.setImageResource(R.drawable.voice_change_tips);
            } else if (msg.equals(getString(R.string.Lolita))) {
                tipTextView.setText(R.string.Voice_enable_tips);
                imageView.setImageResource(R.drawable.voice_change_tips);
            } else {
                tipTextView.setText(R.string.Set_success);
            }
        } else {
            if (Muted) {
                imageView.setImageResource(R.drawable.mute_tip_on);
                tipTextView.setText(R.string.Muted_on);
            } else {
                imageView.setImageResource(R.drawable.mute_tip_off);
                tipTextView.setText(R.string.Muted_off);
            }
            if (isTx1) {
                mic_textView.setText("Tx1");
            } else {
                mic_textView.setText("Tx2");
            }
        }
        toast.show();
    }

    private void addUpdateLog(final String str) {
        // Nothing is logged in release builds or before the log panel exists.
        if (log_layout == null || str == null || Jalvelor.isRelease) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // With more than 6 lines the oldest is removed before adding, so the panel keeps
                // at most 7 lines.
                if (log_layout.getChildCount() > 6) {
                    log_layout.removeViewAt(0);
                }
                TextView textView = new TextView(WM650Activity.this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);
                textView.setLayoutParams(layoutParams);

                if (str.contains("send") || str.contains("Recording")) {
                    textView.setTextColor(ContextCompat.getColor(WM650Activity.this, R.color.red));
                } else if (str.contains("other")) {
                    textView.setTextColor(ContextCompat.getColor(WM650Activity.this, R.color.setup_normal_color_pressed));
                } else {
                    textView.setTextColor(ContextCompat.getColor(WM650Activity.this, R.color.Update_log_text_color));
                }
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                textView.setLineSpacing(12, 1);
                textView.setText(str);
                log_layout.addView(textView);
            }
        });
    }


    /**
     * When this app no longer owns the input, recording stops, tv_level appears and the 200 ms
     * timer restarts to clear the meter. Otherwise StartRecord runs, which returns at once if a
     * recorder already exists.
     */
    private AudioManager.AudioRecordingCallback mRecordingCallback = new AudioManager.AudioRecordingCallback() {
        @Override
        public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
            // 录音被其他应用占用时停止本应用录音
            if (!AudioRecorderUtils.getInstance().isOwnAudio(WM650Activity.this)) {
                if (AudioRecorderUtils.getInstance().getAudioRecord() != null) {
                    AudioRecorderUtils.getInstance().stopRecording();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_level.setVisibility(View.VISIBLE);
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
     * Returns if a recorder already exists. Otherwise it clears the meter and starts recording,
     * and shows tv_level if no recorder exists afterwards.
     */
    private void StartRecord() {
        if (AudioRecorderUtils.getInstance().getAudioRecord() != null) {
            return;
        }
        setLevelProgress(0);
        AudioRecorderUtils.getInstance().startAudioRecord(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AudioRecorderUtils.getInstance().getAudioRecord() == null) {
                    tv_level.setVisibility(View.VISIBLE);
                    setLevelProgress(0);
                } else {
                    tv_level.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * One-shot 200 ms timer. When it finishes, the meter resets to 0 so no stale level remains
     * after recording stops.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(200, 200) {

        @Override
        public void onTick(long millisUntilFinished) {
            Tools.log("countDownTimer:onTick---------" + millisUntilFinished + "ms");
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
     * Converts the samples' dB value into 0–32 segments in three bands: up to -20 dB uses segments
     * 0–22, -20 to -15 dB adds 6 from 22, and -15 to -6.5 dB adds 4 from 28. The result is posted
     * as what 0.
     */
    private void ReadAudioRecord(final short[] samples) {
        if (readMainHandler == null) {
            finish();
        }
        float percent = 0;
        float volumeDB = Util.analyzeAudioBuffer(samples);
        int value = 0;
        if (volumeDB <= -20) {
            percent = Util.RangeConvert(volumeDB, -55, -20);
            value = (int) (percent * 22);
        } else if (volumeDB > -20 && volumeDB <= -15) {
            percent = Util.RangeConvert(volumeDB, -20, -15);
            value = (int) (percent * 6) + 22;
        } else {
            percent = Util.RangeConvert(volumeDB, -15, -6.5f);
            value = (int) (percent * 4) + 28;
        }
        Ucmm.getInstance().log("------percent--=" + percent + "------value--=" + value + "------db--=" + volumeDB);
        Message message = Message.obtain();
        message.what = 0;
        message.arg1 = value;
        readMainHandler.sendMessage(message);
    }

    /**
     * Main-thread handler. what 0 is a level: raw 0–255 for CODE5 through setTxLevel, otherwise a
     * segment count drawn only while a recorder exists. what 1 carries a record for UpdateData.
     */
    Handler readMainHandler = new Handler(Looper.getMainLooper()) {//创建Handler对象
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (msg.what == 0) {
                if (isWM650) {
                    setTxLevel(msg.arg1);
                } else {
                    final int num = msg.arg1;
                    Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                        @Override
                        public void doFrame(long frameTimeNanos) {
                            if (AudioRecorderUtils.getInstance().getAudioRecord() != null) {
                                setLevelProgress(num);
                            } else {
                                setLevelProgress(0);
                            }
                        }
                    });
                }
            } else if (msg.what == 1) {
                Bundle data = msg.getData();//接收从子线程里面传过来的msg
                if (data != null) {
                    byte[] content = data.getByteArray("content");
                    if (content != null) {
                        UpdateData(content);
                    }
                } else {
                    Tools.log(" readMainHandler content is empty");
                }
            }
        }
    };

    /**
     * eq_mode 刷新记录
     */
    private static final String EQ_MODE = "eq_mode";
    private static final String EQ_MODE_621 = "eq_mode_621";
    /**
     * Every non-CODE5 read and write of the EQ mode uses this key; CODE5 uses EQ_MODE.
     */
    private static final String EQ_MODE_622 = "eq_mode_622";

    /**
     * Rx是否有更新
     */
    private boolean Rx_isUpdate = false;
    /**
     * Set from version comparisons. Any of the three being true shows upgrade_tip in
     * ServiceReceiver.
     */
    private boolean Tx1_isUpdate = false;
    private boolean Tx2_isUpdate = false;
    /**
     * true until InitUI runs, so it must not be relied on before the InitUI call in onCreate.
     */
    private boolean isWM650 = true;
    /**
     * Set when the microphone permission is requested; it makes onResume skip the queries until it
     * is cleared.
     */
    private boolean isFirst = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        if (requestCode == 100) {
            if (isFirst) {
                isFirst = false;
            }
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Tools.loge("requestCode==" + requestCode);
            } else {
                Tools.makeText(R.string.Micophone_permissions);
                Tools.loge("reject permissions==" + requestCode);
            }
        }

    }

    private ConnectivityManager networkService;
    /**
     * When a usable network is present, a capability change re-runs the CODE5 update check. onLost
     * broadcasts network_disconnect to ServiceReceiver and clears the cached new versions.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            if (HttpUrlTools.isConnectedAvailableNetwork(getBaseContext())) {
                if (Ucmm.CODE5.equals(currentSelectModelCode)) {
                    Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                    if (ucmr != null) {
                        ucmr.sendCheckUpdate();
                    }
                }
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Intent intent = new Intent("com.android.network_disconnect");
            Jalvelor.getInstance().sendBroadcast(intent);
            Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
            if (ucmr != null) {
                ucmr.setNewTx_version(null);
                ucmr.setNewRx_version(null);
            }
        }
    };

    /**
     * Inner class, so it reads and writes the activity's flags directly. version_success
     * recomputes the update flags for the sides TxState includes and shows or hides the dot.
     * network_disconnect clears all three flags and hides it.
     */
    public class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
            if (ucmr == null) return;
            if (intent.getAction().equals("com.android.version_success")) {  //是否有新版本更新
                Rx_isUpdate = Util.compareVersion(ucmr.getCurRx_version(), ucmr.getNewRx_version());//判断Rx是否有更新
                if (TxState == 1) {
                    Tx1_isUpdate = Util.compareVersion(ucmr.getCurTx1_version(), ucmr.getNewTx_version());//判断Tx1是否有更新
                } else if (TxState == 2) {
                    Tx2_isUpdate = Util.compareVersion(ucmr.getCurTx2_version(), ucmr.getNewTx_version());//判断Tx2是否有更新
                } else if (TxState == 3) {
                    Tx1_isUpdate = Util.compareVersion(ucmr.getCurTx1_version(), ucmr.getNewTx_version());//判断Tx1是否有更新
                    Tx2_isUpdate = Util.compareVersion(ucmr.getCurTx2_version(), ucmr.getNewTx_version());//判断Tx2是否有更新
                }
                if (Rx_isUpdate || Tx1_isUpdate || Tx2_isUpdate) {
                    upgrade_tip.setVisibility(View.VISIBLE);
                } else {
                    upgrade_tip.setVisibility(View.GONE);
                }
            } else if (intent.getAction().equals("com.android.network_disconnect")) {//网络连接断开
                Rx_isUpdate = false;//判断Rx是否有更新
                Tx1_isUpdate = false;//判断Tx1是否有更新
                Tx2_isUpdate = false;//判断Tx2是否有更新
                upgrade_tip.setVisibility(View.GONE);
            }
        }
    }
}
