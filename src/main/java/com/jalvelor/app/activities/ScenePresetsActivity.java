/*
 * Runs the scene-preset screen for a connected device, keeping three scene modes (1, 2 and any
 * other value) and one selected style per mode in step with the device. On resume it registers
 * listeners on Ucmm, shows a loading dialog, asks the device for the initList values, and polls on
 * a background handler until a connection report arrives or the retries run out. Incoming 64-byte
 * packets are split into key/value pairs and passed to readMainHandler on the main thread, which
 * switches scenes, refreshes the fragment and stores the saved styles. Outgoing writes go through
 * serviceHandler, so Ucmm.send runs on its own thread.
 */
package com.jalvelor.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both handlers share the mode, style, saved-style and connection fields. readMainHandler runs on
 * the main thread and serviceHandler on the "WM621Activity" thread.
 */
public class ScenePresetsActivity extends BActivity implements View.OnClickListener {

    LinearLayout log_layout;
    RelativeLayout AppLog_layout;
    /**
     * Connection checks allowed before giving up. With checks 500 ms after resume and then every
     * 600 ms, the sixth check, about 3500 ms in, gives up.
     */
    private final static int MIX_RETRY = 5;
    /**
     * Reset to 0 on each resume and raised once per failed connection check.
     */
    private int StateRetry = 0;
    private Dialog loading_dialog;

    RadioGroup scene_radio_layout;
    private String currentSelectModelCode;
    private int sceneMode = 1; // 1: vlog 2: live
    private int sceneStyle = 0;
    private boolean isConnect = false;
    /**
     * Saved style for each mode: index 0 for mode 1, index 1 for mode 2, index 2 for any other
     * mode. Filled from device replies 8339 and 8340 and from button events, and read when a scene
     * radio button is tapped.
     */
    private byte[] saveList = {(byte) 0, (byte) 0, (byte) 0};

    SceneHomeFragment curFragment; // 当前fragment

    RadioButton radio_broadcast;
    RadioButton radio_vlog;
    RadioButton radio_ktv;

    /**
     * Started with request code 1. The give-up path in the connection check sets RESULT_OK, so the
     * caller can tell that the device was dropped.
     */
    public static void goToActivity(Activity activity) {
        if (activity == null) return;

        Intent intent = new Intent(activity, ScenePresetsActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_presets);

        this.log_layout = findViewById(R.id.log_layout);
        this.AppLog_layout = findViewById(R.id.AppLog_layout);

        this.scene_radio_layout = findViewById(R.id.scene_radio_layout);
        this.radio_broadcast = findViewById(R.id.radio_broadcast);
        this.radio_vlog = findViewById(R.id.radio_vlog);
        this.radio_ktv = findViewById(R.id.radio_ktv);

        this.radio_broadcast.setOnClickListener(this);
        this.radio_vlog.setOnClickListener(this);
        this.radio_ktv.setOnClickListener(this);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_ResetFactory).setOnClickListener(this);
        findViewById(R.id.scene_title).setOnClickListener(this);

        // Kept so that onResume can restore this device as current, in case it was changed while
        // the screen was in the background.
        this.currentSelectModelCode = Ucmm.getInstance().getCur();
        initMyHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ucmm.getInstance().setCur(this.currentSelectModelCode);
        // A packet is used only when it is exactly 64 bytes long and its address byte at index 4
        // is 3 or 4. Anything else is dropped before parsing.
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] data) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (data.length != 64) {
                    return;
                }
                // 地址
                int address = data[4];
                if (address != 3 && address != 4) {
                    return;
                }
                if (readMainHandler == null) {
                    return;
                }
                // The parsed bytes are read as 4-byte groups: two key bytes, then two value bytes.
                // For example, 8 bytes give two groups, bytes 0–3 and 4–7. A single group is read
                // straight from xy, and fewer than 4 bytes give zero groups, so nothing is posted.
                byte[] xy = Util.parseDataByR4B(data);
                int groupsNum = xy.length / 4;
                if (groupsNum != 1 || xy.length >= 4) {
                    for (int i = 0; i < groupsNum; i++) {
                        byte[] temp = new byte[4];
                        byte[] valueByte = new byte[2];
                        byte[] keyByte = new byte[2];
                        int index = 0;
                        if (groupsNum != 1) {
                            for (int j = i * 4; j < (i + 1) * 4; j++) {
                                temp[index] = xy[j];
                                index++;
                            }
                        }
                        for (int k = 0; k < 2; k++) {
                            keyByte[k] = groupsNum == 1 ? xy[k] : temp[k];
                            valueByte[k] = groupsNum == 1 ? xy[k + 2] : temp[k + 2];
                        }
                        int cmd = Util.bytToInt(keyByte);
                        // Key 8320 is not logged. Every other key is logged with its value bytes.
                        if (8320 != cmd) {
                            Tools.loge("dataResult data = cmd:" + Tools.bytes2hex(keyByte) + " params:" + Tools.bytes2hex(valueByte));
                        }
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("valueByte", valueByte);
                        // Each pair goes to the main thread as what 0, with the key in arg1, the
                        // packet address in arg2 and the two value bytes under "valueByte".
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.arg1 = cmd;
                        msg.arg2 = address;
                        msg.setData(bundle);
                        readMainHandler.sendMessage(msg);
                    }
                }
            }
        });
        Ucmm.getInstance().setLogListener(new LogListener() {
            @Override
            public void setLog(String msg) {
                addUpdateLog(msg);
            }
        });
        Ucmm.getInstance().setOnClickedListener(new OnClickedListener() {
            @Override
            public void onButtonClick(int cmd, int value) {
                // A style change from the device's button (8337) is stored in the current mode's
                // slot of saveList and written back to the device. 200 ms later the stored
                // parameters of the new scene are sent. Any other button event is passed through
                // as a single write.
                if (8337 == cmd) {
                    if (scene_radio_layout == null) return;
                    sceneStyle = value;
                    if (sceneMode == 1) {
                        saveList[0] = (byte) sceneStyle;
                    } else if (sceneMode == 2) {
                        saveList[1] = (byte) sceneStyle;
                    } else {
                        saveList[2] = (byte) sceneStyle;
                    }
                    byte[] params = new byte[]{(byte) sceneStyle, (byte) sceneMode};
                    writeMoreMsg(8337, params);

                    // 切换场景后重新发送当前场景参数
                    Message msg = Message.obtain();
                    msg.what = 1;
                    readMainHandler.sendMessageDelayed(msg, 200);
                } else {
                    writeMsg(cmd, value);
                }
            }
        });
        // The connection flag and retry count are reset before the init request, so each return to
        // the screen waits for a new 8327 reply.
        isConnect = false;
        StateRetry = 0;
        if (null == loading_dialog) {
            loading_dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
        }
        Jalvelor.getInstance().showLoadingDialog(loading_dialog);
        Ucmm.getInstance().send((byte) 0x04, UdR.reqInitData(initList)); // 先初始化数据

        // Any pending check is cleared first, so that only one connection-check chain runs after
        // several resumes.
        serviceHandler.removeMessages(1);
        Message msg = Message.obtain();
        msg.what = 1;
        serviceHandler.sendMessageDelayed(msg, 500);
    }

    private Handler serviceHandler;

    /**
     * Creates the background thread that runs every device write and the connection check, so that
     * Ucmm.send never blocks the UI. It must run before onResume posts to serviceHandler.
     */
    private void initMyHandler() {
        HandlerThread handlerThread = new HandlerThread("WM621Activity");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        serviceHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // what 0: a single command and its value, built by Util.buildrwData and sent on
                // channel 0x03.
                if (msg.what == 0) {
                    byte[] writeData = Util.buildrwData(msg.arg1, msg.arg2);
                    Tools.logd("send = " + msg.arg1 + "--bytes = " + Tools.bytes2hex(writeData));
                    Ucmm.getInstance().send((byte) 0x03, writeData);
                } else if (msg.what == 1) {
                    if (StateRetry < MIX_RETRY) {
                        if (isConnect) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (null != loading_dialog) {
                                        loading_dialog.dismiss();
                                    }
                                }
                            }, 150);
                            return;
                        } else {
                            StateRetry++;
                            Tools.log(" StateRetry ++ isConnect" + isConnect + "------" + StateRetry);
                            Message msg2 = Message.obtain();
                            msg2.what = 1;
                            serviceHandler.sendMessageDelayed(msg2, 600);
                        }
                    } else {
                        Tools.makeText(R.string.please_reconnect_device);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (null != loading_dialog) {
                                loading_dialog.dismiss();
                            }
                        });
                        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                        if (ucmr != null) {
                            Ucmm.getInstance().remove(ucmr.getProductID());
                        }
                        setResult(RESULT_OK);
                        Jalvelor.getInstance().ccActivity(1);
                    }
                    // The init request is sent again after each failed or final check, so the
                    // device gets another chance to send its 8327 reply.
                    Ucmm.getInstance().send((byte) 0x04, UdR.reqInitData(initList));
                } else if (msg.what == 2) {
                    byte[] cByte = Util.littleEndian(msg.arg1);
                    Bundle data = msg.getData();
                    if (data == null) return;
                    byte[] params = data.getByteArray("params");
                    if (params != null) {
                        byte[] writeData = Util.concat(cByte, params);
                        Ucmm.getInstance().send((byte) 0x03, writeData);
                    }
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            // Deletes the stored values for the current scene, seeds the defaults, sends them,
            // then redraws the current scene.
            case R.id.tv_ResetFactory:
                //恢复当前场景的预设值
                setCurSceneParams(true);
                SceneSwitch(sceneMode, sceneStyle);
                break;

            // Each radio button restores the style last saved for its mode, so switching back to a
            // mode brings back the style chosen there before.
            case R.id.radio_vlog:
                SceneSwitch(1, saveList[0]);
                break;
            case R.id.radio_broadcast:
                SceneSwitch(2, saveList[1]);
                break;

            case R.id.radio_ktv:
                SceneSwitch(3, saveList[2]);
                break;

            // In non-release builds, tapping the title shows or hides the log panel. Old lines are
            // cleared each time the panel is shown.
            case R.id.scene_title:
                if (!Jalvelor.isRelease) {
                    if (this.AppLog_layout.getVisibility() == View.GONE) {
                        this.AppLog_layout.setVisibility(View.VISIBLE);
                        this.log_layout.removeAllViews();
                    } else {
                        this.AppLog_layout.setVisibility(View.GONE);
                    }
                }
                break;
        }

    }

    /**
     * 添加指定按键的fragment
     */
    private void SceneSwitch(int sceneMode, int sceneStyle) {
        this.sceneMode = sceneMode;
        this.sceneStyle = sceneStyle;
        if (sceneMode == 2) {
            this.curFragment = SceneHomeFragment.newInstance(getResources().getStringArray(R.array.live), R.array.live_key);
            runOnUiThread(() -> {
                findViewById(R.id.tv_broadcast).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_vlog).setVisibility(View.GONE);
                findViewById(R.id.tv_ktv).setVisibility(View.GONE);
            });
            this.scene_radio_layout.check(R.id.radio_broadcast);
        } else if (sceneMode == 1) {
            this.curFragment = SceneHomeFragment.newInstance(getResources().getStringArray(R.array.vlog), R.array.vlog_key);
            runOnUiThread(() -> {
                findViewById(R.id.tv_broadcast).setVisibility(View.GONE);
                findViewById(R.id.tv_vlog).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_ktv).setVisibility(View.GONE);
            });
            this.scene_radio_layout.check(R.id.radio_vlog);
        } else {
            this.curFragment = SceneHomeFragment.newInstance(getResources().getStringArray(R.array.karaoke), R.array.karaoke_key);
            runOnUiThread(() -> {
                findViewById(R.id.tv_broadcast).setVisibility(View.GONE);
                findViewById(R.id.tv_vlog).setVisibility(View.GONE);
                findViewById(R.id.tv_ktv).setVisibility(View.VISIBLE);
            });
            this.scene_radio_layout.check(R.id.radio_ktv);
        }

        if (curFragment != null) {

            getSupportFragmentManager().beginTransaction().replace(R.id.frame, curFragment).commitAllowingStateLoss();

            //更新场景的视图
            scene_radio_layout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        if (curFragment != null) {
                            curFragment.setCurItem(ScenePresetsActivity.this.sceneStyle);
                        }
                    });

                }
            }, 200);

            // The scene is sent to the device only while a radio button is being pressed by the
            // user. When the device itself reports 8337 and this method is called from
            // readMainHandler, nothing is sent back.
            if (this.radio_broadcast.isPressed() || this.radio_vlog.isPressed() || this.radio_ktv.isPressed()) {
                byte[] params = new byte[]{(byte) sceneStyle, (byte) sceneMode};
                writeMoreMsg(8337, params);

                // 切换场景后重新发送当前场景参数
                Message msg = Message.obtain();
                msg.what = 1;
                readMainHandler.sendMessageDelayed(msg, 200);
            }
        }
    }

    /**
     * Looks up the preference key for the current mode and style and sends its stored values as
     * one 0x03 packet. A style outside the key array sends nothing. A missing entry is first
     * seeded with saveSceneData(key, 1, 1, 1, 1, 0).
     */
    private void setCurSceneParams(boolean isResetFactory) {
        int keyList = R.array.vlog_key;
        if (sceneMode == 1) {
            keyList = R.array.vlog_key;
        } else if (sceneMode == 2) {
            keyList = R.array.live_key;
        } else {
            keyList = R.array.karaoke_key;
        }
        String[] mSceneKeys;
        mSceneKeys = getResources().getStringArray(keyList);
        //发送当前值给设备
        if (sceneStyle >= 0 && sceneStyle < mSceneKeys.length) {
            String key = mSceneKeys[sceneStyle];

            //重置预设值
            if (isResetFactory) SharedPreferencesUtils.deleteJsonData(key);

            JSONObject sceneParams = SharedPreferencesUtils.getJsonData(key);
            if (sceneParams == null) {
                SharedPreferencesUtils.saveSceneData(key, 1, 1, 1, 1, 0);
                sceneParams = SharedPreferencesUtils.getJsonData(key);
            }

            if (sceneParams == null) {
                return;
            }
            try {
                // The packet holds command/value pairs in order: denoise switch and level (8324,
                // 8325), reverb switch and level (8322, 8323), and vocal effect (8329).
                byte[] sync = Util.concatMoreParams(new int[]{
                        8324,
                        sceneParams.getInt("DenoiseSwitch"),
                        8325,
                        sceneParams.getInt("DenoiseLevel"),

                        8322,
                        sceneParams.getInt("ReverbSwitch"),
                        8323,
                        sceneParams.getInt("ReverbLevel"),

                        8329,
                        sceneParams.getInt("VocalEffect")
                });

                Ucmm.getInstance().send((byte) 0x03, sync);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Packets and button events are ignored while the screen is not in front. onResume
        // registers the listeners again and restarts the connection check.
        serviceHandler.removeMessages(1);
        Ucmm.getInstance().setDataListener(null);
        Ucmm.getInstance().setLogListener(null);
        Ucmm.getInstance().setOnClickedListener(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The background thread's looper is stopped and both handlers are cleared. writeMsg and
        // writeMoreMsg check serviceHandler for null, so a late button event does not post to a
        // dead thread.
        isConnect = false;
        serviceHandler.removeCallbacks(null);
        serviceHandler.getLooper().quit();
        serviceHandler = null;

        readMainHandler.removeCallbacks(null);
        readMainHandler = null;
    }

    /**
     * Queued as what 0 with a 30 ms delay, so each single write reaches the device thread a little
     * after the event that caused it.
     */
    private void writeMsg(int cmd, int params) {
        if (serviceHandler != null) {
            Message msg = Message.obtain();
            msg.what = 0;
            msg.arg1 = cmd;
            msg.arg2 = params;
            serviceHandler.sendMessageDelayed(msg, 30);
        }
    }

    /**
     * Queued as what 2 without delay. The byte parameters travel in the message Bundle because
     * arg2 can hold only one int.
     */
    private void writeMoreMsg(int cmd, byte[] params) {
        if (serviceHandler != null) {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.arg1 = cmd;
            Bundle data = new Bundle();
            data.putByteArray("params", params);
            msg.setData(data);
            serviceHandler.sendMessage(msg);
        }
    }


    /**
     * Values asked for on each resume: 8327 marks the link as connected, 8337 gives the current
     * scene, and 8339 and 8340 give the saved styles for the three modes.
     */
    private final List<Integer> initList = Arrays.asList(
            8327,
            8337,
            8339,
            8340
    );

    /**
     * Adds one line to the on-screen log, only in non-release builds. It posts to the main looper
     * because LogListener may be called from any thread.
     */
    private void addUpdateLog(String msgProgress) {
        if (this.log_layout == null) {
            return;
        }
        if (msgProgress == null) {
            return;
        }
        if (Jalvelor.isRelease) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // At most seven lines stay visible. For example, with seven lines the oldest is
                // removed before the new one is added.
                if (ScenePresetsActivity.this.log_layout.getChildCount() > 6) {
                    ScenePresetsActivity.this.log_layout.removeViewAt(0);
                }
                TextView textview = new TextView(ScenePresetsActivity.this);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
                layoutParams2.setMargins(0, 0, 0, 0);
                textview.setLayoutParams(layoutParams2);
                int color;
                // Lines that mention "send" or "Recording" are shown in red, lines with "other" in
                // the pressed colour, and all others in the normal log colour.
                if (msgProgress.contains("send") || msgProgress.contains("Recording")) {
                    color = ContextCompat.getColor(ScenePresetsActivity.this, R.color.red);
                } else if (msgProgress.contains("other")) {
                    color = ContextCompat.getColor(ScenePresetsActivity.this, R.color.setup_normal_color_pressed);
                } else {
                    color = ContextCompat.getColor(ScenePresetsActivity.this, R.color.Update_log_text_color);
                }
                textview.setTextColor(color);
                textview.setTextSize(2, 8.0f);
                textview.setLineSpacing(12.0f, 1.0f);
                textview.setText(msgProgress);
                ScenePresetsActivity.this.log_layout.addView(textview);
            }
        });
    }

    /**
     * Main-thread dispatcher. what 0 handles one key/value pair from the device, and what 1 sends
     * the current scene's stored parameters again.
     */
    Handler readMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (msg.what == 0) {
                Bundle data = msg.getData();
                if (data == null) {
                    Tools.log(" readMainHandler valueByte is empty");
                    return;
                }
                byte[] valueByte = data.getByteArray("valueByte");
                if (valueByte == null || valueByte.length != 2) {
                    return;
                }
                int value = Util.bytToInt(valueByte);
                int cmd = msg.arg1;

                if (cmd == 8324) {
                    runOnUiThread(() -> {
                        if (curFragment != null)
                            curFragment.RefreshNoiseUI(8324, value);
                    });

                } else if (cmd == 8325) { //降噪值

                    runOnUiThread(() -> {
                        if (curFragment != null)
                            curFragment.RefreshNoiseUI(8325, value);
                    });

                } else if (cmd == 8337) {
                    // In an 8337 reply, byte 1 is the mode and byte 0 is the style. The scene is
                    // redrawn without being sent back, and then its stored parameters are pushed
                    // to the device.
                    int SceneMode = valueByte[1];
                    int styleIndex = valueByte[0];
                    SceneSwitch(SceneMode, styleIndex);
                    setCurSceneParams(false);
                } else if (cmd == 8339) {
                    // 8339 carries the saved styles for modes 1 and 2, and 8340 carries the saved
                    // style for the third mode in byte 0.
                    saveList[0] = valueByte[0];
                    saveList[1] = valueByte[1];
                } else if (cmd == 8340) {
                    saveList[2] = valueByte[0];
                } else if (cmd == 8327) {
                    // Any 8327 reply counts as connected, which ends the polling at its next
                    // check. A value of two zero bytes also closes the screen through
                    // ccActivity(1).
                    isConnect = true;
                    if (valueByte[0] == 0x00 && valueByte[1] == 0x00) {
                        //CloseCurActivity
                        Jalvelor.getInstance().ccActivity(1);
                    }
                }
            } else if (msg.what == 1) {
                setCurSceneParams(false);
            }
        }
    };
}
