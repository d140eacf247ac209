/*
 * Runs a live control screen for one connected audio device, mirroring device registers into views
 * and writing user changes back by register address. In onResume a DataListener on Ucmm takes
 * 64-byte frames of type 3 or 4 (byte 4), splits their payload into 4-byte address/value records
 * and posts each to readMainHandler, which updates views in InitRandomData on the main thread.
 * User edits go through writeMsg or writeMoreMsg to serviceHandler, a background HandlerThread
 * that builds the outgoing bytes with Util and sends them as type 3, while reads are requested as
 * type 4 lists. Two ConnectionRetryManagers keep re-requesting data until setConnectState or the
 * preset cache reports success. onPause detaches the listener and stops both retry cycles, and
 * onDestroy quits the background looper.
 */
package com.jalvelor.app.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.Ucmr;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.customview.ConnectionRetryManager;
import com.jalvelor.app.customview.DeviceFunctionView;
import com.jalvelor.app.customview.GainControlView;
import com.jalvelor.app.customview.LevelIndicatorView;
import com.jalvelor.app.customview.LightControlDialog;
import com.jalvelor.app.customview.NoiseReductionView;
import com.jalvelor.app.customview.SceneSelectorRadioView;
import com.jalvelor.app.customview.VolumeControlView;
import com.jalvelor.app.listener.DataListener;
import com.jalvelor.app.utils.DhdCommonUtils;
import com.jalvelor.app.utils.LogUtils;
import com.jalvelor.app.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One onClick and one onCheckedChanged serve every clickable view and every switch or checkbox,
 * each dispatching on the view ID.
 */
public class Dm40LiveActivity extends BActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Mute state as last known here; the mic container click toggles it and each 8317 report
     * overwrites it.
     */
    private boolean isMuted = false;
    /**
     * Set true only by setConnectState when the model record exists, and cleared in onPause; the
     * main retry manager reads it when its retries run out to decide whether to leave the screen.
     */
    private boolean isConnected = false;

    private LevelIndicatorView level_layout;

    private TextView tv_device_name;
    private RelativeLayout bt_upgrade_layout;
    private RelativeLayout rlLightContainer;
    private RelativeLayout helpSupport_layout;
    private RelativeLayout monitorTip_layout;
    private RelativeLayout monitor_layout;
    private RelativeLayout external_layout;
    private ImageView muteIcon;
    private ImageView ivWireConnect;
    private RadioButton lightsIcon;
    private RadioButton loopIcon;
    private TextView tv_lightsValue;
    private TextView tv_lightsMode;
    private GainControlView gainControl;
    private VolumeControlView volumeControl;
    private SceneSelectorRadioView sceneSelectorView;
    private NoiseReductionView noiseView;

    private Switch dpSwitch;
    private Switch lightsSwitch;
    private Switch phoneExternalSwitch;

    private CheckBox cbMonitor;
    private CheckBox cbPhone;

    private LinearLayout mic1_layout;
    private LinearLayout llMicContainer;
    private View dividerView;
    private ImageView ivShowMore;
    private LightControlDialog lightDialog;
    /**
     * Display name of the last light mode, set from both dialog changes and 8331 reports.
     */
    private String lightMode = "";
    private DeviceFunctionView deviceView;

    private Ucmr ucmr;
    /**
     * Background handler for register writes; it is null until initReadHandler runs inside
     * initData, and writeMsg and writeMoreMsg drop their message while it is null.
     */
    private Handler serviceHandler;

    /**
     * Taken from the model record in initData and refreshed in setConnectState; it picks the
     * layout variant, the help link and the meaning of an 8327 value of 0.
     */
    private int productID;

    /**
     * Key of the device this screen controls, captured from Ucmm at creation and set back as
     * Ucmm's current key in every onResume, so returning from another screen re-targets this
     * device.
     */
    private String currentSelectModelCode;

    private ConnectionRetryManager mRetryManager;
    private ConnectionRetryManager mPresetRetryManager;

    // 预设缓存
    private byte[] saveSceneList = {00, 00, 00, 00, 00, 00};
    // 首次更新标记：0静音、2灯光
    public byte[] isFirstList = {00, 00, 00};

    /**
     * Reset to true in onPause and set false whenever the light icon is redrawn.
     */
    private boolean isFirstOtherPageComeback = true;
    /**
     * Scene tab index, or -1 until a tab is chosen or an 8226 report arrives; while it is -1 the
     * preset retry cycle keeps being restarted at the end of InitRandomData.
     */
    private int selectSceneTab = -1;
    /**
     * Passed as the second argument of setSwitchState for the first 8324 report after creation,
     * then false for every later one.
     */
    private boolean isFirstNoise = true;
    /**
     * Gate for addLevelView: while true, incoming level values are dropped and the meter stays at
     * 0; set by mute changes and by turning dpSwitch off.
     */
    private boolean isFinishMute = false;
    /**
     * True only while an 8367 report is setting the two checkboxes, so onCheckedChanged does not
     * queue a write that echoes the report back.
     */
    private boolean isApplyingMonitorReport = false;
    /**
     * Makes the first 8332 report after creation choose the light icon at once; later reports rely
     * only on the delayed check.
     */
    private boolean isFirst = true;
    private ImageView iv_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run first because initData fills the views it finds, and initListener runs
        // last so the listeners are attached to bound views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dm40_live);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        level_layout = findViewById(R.id.level_layout);
        iv_back = findViewById(R.id.iv_back);
        tv_device_name = findViewById(R.id.tv_device_name);
        bt_upgrade_layout = findViewById(R.id.bt_upgrade_layout);
        rlLightContainer = findViewById(R.id.lightContainer);
        helpSupport_layout = findViewById(R.id.helpSupport_layout);
        llMicContainer = findViewById(R.id.llMicContainer);
        muteIcon = findViewById(R.id.ivMic);
        tv_lightsValue = findViewById(R.id.tv_lightsValue);
        dpSwitch = findViewById(R.id.dpSwitch);
        lightsSwitch = findViewById(R.id.lights_switch);
        tv_lightsMode = findViewById(R.id.tv_lightsMode);
        lightsIcon = findViewById(R.id.lightsIcon);
        loopIcon = findViewById(R.id.loopIcon);
        phoneExternalSwitch = findViewById(R.id.phoneExternalSwitch);
        ivShowMore = findViewById(R.id.ivShowMore);
        monitorTip_layout = findViewById(R.id.monitorTip_layout);
        monitor_layout = findViewById(R.id.monitor_layout);
        cbMonitor =  findViewById(R.id.cbMonitor);
        cbPhone =  findViewById(R.id.cbPhone);
        ivWireConnect =  findViewById(R.id.ivWireConnect);
        mic1_layout = findViewById(R.id.mic1_layout);
        external_layout = findViewById(R.id.external_layout);
        dividerView = findViewById(R.id.dividerView);

        // System back returns RESULT_OK with extra "dm40Finish" = 66 to the caller, whereas the
        // iv_back click in onClick finishes without setting a result.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intent = new Intent();
                intent.putExtra("dm40Finish", 66);
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        // These sub-views only need their layout IDs; the light dialog and device view are built
        // later in initData because the dialog takes productID.
        initSceneModeView();
        initGainView();
        initVolumeView();
        initNoiseView();
    }

    private void initNoiseView() {
        noiseView = findViewById(R.id.noiseReductionView);
        // The switch writes 8324 only for user actions; a level change writes 8325 whenever the
        // view reports it enabled, and for a user action first writes 8324 = 1 so the switch turns
        // on before the level is applied.
        noiseView.setOnNoiseReductionChangeListener(new NoiseReductionView.OnNoiseReductionChangeListener() {
            @Override
            public void onSwitchChanged(boolean isOn, boolean isUserAction) {
                Log.d("NoiseReduction", "开关状态: " + (isOn ? "开" : "关"));
                if (isUserAction) {
                    writeMsg(8324, isOn ? 1 : 0);
                }
            }

            @Override
            public void onNoiseLevelChanged(String level, int position, boolean isEnable, boolean isUserAction) {
                Log.d("NoiseReduction", "降噪级别: " + level + ", 位置: " + position);
                if (isEnable) {
                    // Both writes are queued in order on the single serviceHandler thread, so 8324
                    // is sent before 8325.
                    if (isUserAction) {
                        writeMsg(8324, 1);
                        writeMsg(8325, position);
                    } else {
                        writeMsg(8325, position);
                    }
                }

            }
        });
    }

    private void initVolumeView() {
        volumeControl = findViewById(R.id.vcVolume);
        volumeControl.setOnVolumeChangeListener(new VolumeControlView.OnVolumeChangeListener() {
            @Override
            public void onVolumeChanged(int i) {
                LogUtils.d("onProgressChanged2 " + i);
                writeMsg(8319, i);
            }
        });
    }

    private void initGainView() {
        gainControl = findViewById(R.id.vcGain);
        gainControl.setDistanceLayoutVisible(true);
        gainControl.setOnVolumeChangeListener(new GainControlView.OnGainChangeListener() {
            @Override
            public void onGainChanged(int i) {
                LogUtils.d("onProgressChanged1 " + i);
                writeMsg(8318, i);
            }
        });
    }

    private void initDeviceFunctionView() {
        // The mute listener only clears the level meter; it writes nothing to the device.
        deviceView = findViewById(R.id.deviceFunctionView);
        deviceView.setMicName("Mic");
        deviceView.setMicProgress(0);
        deviceView.setDeviceIconBg(R.mipmap.icon_dm40_main);

        deviceView.setOnMuteStateChangeListener(new DeviceFunctionView.OnMuteStateChangeListener() {
            @Override
            public void onMuteStateChanged(boolean isMuted, String aoCodeName) {
                if (isMuted) {
                    level_layout.setCurrentLevel(0);
                }
            }
        });
    }

    private void initSceneModeView() {
        sceneSelectorView = findViewById(R.id.sceneSelector);

        // Tab selections become 8226 writes carrying two bytes, {tab, sub value}; serviceHandler
        // also copies them into saveSceneList.
        DhdCommonUtils.initSceneViewDatas(sceneSelectorView, this);

        sceneSelectorView.setOnTabSelectedListener(new SceneSelectorRadioView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, int subPosition, String title, boolean isCombine) {
                // Recorded before the isCombine check, so a non-combined tab still counts as the
                // chosen tab.
                selectSceneTab = position;
                if (isCombine) {
                    // The cached sub value of the tab is re-sent: for tab 2 with saveSceneList[2]
                    // = 3 the payload is {2, 3}.
                    byte subValue = saveSceneList[position];
                    byte[] data = {(byte) position, subValue};
                    writeMoreMsg(8226, data);
                    clickToUpdateSubSceneUi(selectSceneTab, true);
                    LogUtils.d("Dm40_0x2022 mainPosition " + position + "  subPosition=" + subPosition + "  tabTitle=" + title + "  subValue=" + subValue);
                }

            }

            @Override
            public void onSubTabSelected(int position, int subPosition, String title, boolean isCombine) {
                if (isCombine) {
                    // Here the sub-tab index comes from the view, e.g. tab 1, sub 2 gives {1, 2}.
                    byte[] data = {(byte) position, (byte) subPosition};
                    writeMoreMsg(8226, data);
                    LogUtils.d("Dm40_0x2022 " + position + "  " + subPosition + "  " + title);
                }
            }
        });
    }

    // 预设点击切换的动画加载，修改显示ui，和提示
    private void clickToUpdateSubSceneUi(int position, boolean isUserClick) {
        // With no tab known yet (-1), tab 0 is used for both the lookup and the tip.
        if (position == -1) {
            position = 0;  //默认显示主界面
        }
        // Read before the reset loop, which never touches the current tab, so the value shown is
        // the one cached for it.
        byte subValue = saveSceneList[position];
        // Clearing runs only when the view's selected tab equals selectSceneTab; other tabs then
        // lose a custom value (tab 0 above 0, tabs 1-5 above 2). Example: {1,0,3,0,2,0} with
        // position 2 becomes {0,0,3,0,2,0}, since tab 0 clears, tab 2 is current and tab 4's 2 is
        // not above 2.
        if (sceneSelectorView.getSelectedPosition() == selectSceneTab) {
            for (int i = 0; i < saveSceneList.length; i++) {
                if (i != position) {
                    // 为--》非当前select，并且0值不为0+；如果为0+，则改为0
                    if (i == 0) {
                        if (saveSceneList[0] > 0) {
                            saveSceneList[i] = 0;
                        }
                    } else {
                        if (saveSceneList[i] > 2) {
                            saveSceneList[i] = 0;
                        }
                    }
                }
            }
        }

        sceneSelectorView.setSelectedScenePosition(subValue, isUserClick);

        // The tip uses the same thresholds as the reset loop: any nonzero value on tab 0, or a
        // value above 2 on another tab, shows the custom text.
        if ((position > 0 && subValue > 2) || (position == 0 && subValue > 0)) {
            sceneSelectorView.showSceneTip(position, getString(R.string.custom_tips_text), true);
        } else {
            sceneSelectorView.hideSceneTip();
        }
    }

    private void initListener() {
        // Every clickable view shares onClick, and every switch and checkbox shares
        // onCheckedChanged.
        iv_back.setOnClickListener(this);
        bt_upgrade_layout.setOnClickListener(this);
        rlLightContainer.setOnClickListener(this);
        helpSupport_layout.setOnClickListener(this);
        llMicContainer.setOnClickListener(this);
        monitorTip_layout.setOnClickListener(this);
        dpSwitch.setOnCheckedChangeListener(this);
        lightsSwitch.setOnCheckedChangeListener(this);
        phoneExternalSwitch.setOnCheckedChangeListener(this);
        cbMonitor.setOnCheckedChangeListener(this);
        cbPhone.setOnCheckedChangeListener(this);

        // Returning true consumes every touch, so the external switch never toggles by touch;
        // lifting the finger opens the confirm dialog, and only its confirm button changes the
        // switch.
        phoneExternalSwitch.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showConfirmDialog();
            }
            return true;
        });
    }

    /**
     * On confirm, the switch is flipped and the new value is written to 8372 (checked becomes 0,
     * unchecked becomes 1). After 100 ms the model record is removed from Ucmm, ccActivity(1) is
     * called and the dialog is dismissed.
     */
    private void showConfirmDialog() {
        Dialog dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
        Jalvelor.getInstance().showConfirmTipsDialog(dialog, R.string.Exocytosis, R.string.Exocytosis_tips, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = phoneExternalSwitch.isChecked() ? 0 : 1;
                phoneExternalSwitch.setChecked(value == 0 ? false : true);
                writeMsg(8372, value);

                Dialog finalDialog = dialog;
                // The removal and navigation run 100 ms after the 8372 write has been queued on
                // serviceHandler, posted through the switch on the main thread.
                phoneExternalSwitch.postDelayed(() -> {
                    Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
                    if (ucmr != null) {
                        Ucmm.getInstance().remove(ucmr.getProductID());
                    }
                    Jalvelor.getInstance().ccActivity(1);
                    finalDialog.dismiss();
                }, 100);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.bt_upgrade_layout:
                startActivity(new Intent(this, Dm40DeviceInfoActivity.class));
                break;
            case R.id.helpSupport_layout:
                DhdCommonUtils.setHelpSupportUrl(this, productID);
                break;
            case R.id.lightContainer:
                lightDialog.show();
                break;
            // The local state and icon always toggle, but 8317 is written only while the container
            // reports itself pressed at click time.
            case R.id.llMicContainer:
                LogUtils.d("DeviceView isMuted " + isMuted);
                isMuted = !isMuted;
                updateMuteState(isMuted, 1);
                if (llMicContainer.isPressed()) {
                    if (isMuted) {
                        // 01 and 00 are octal int literals equal to 1 and 0.
                        writeMsg(8317, 01);
                    } else {
                        writeMsg(8317, 00);
                    }
                }
                break;
            case R.id.monitorTip_layout:
                // Toggles the monitor section and swaps the arrow icon to match.
                if(monitor_layout.getVisibility() == View.GONE) {
                    monitor_layout.setVisibility(View.VISIBLE);
                    ivShowMore.setImageResource(R.drawable.monitor_hide);
                } else {
                    monitor_layout.setVisibility(View.GONE);
                    ivShowMore.setImageResource(R.drawable.monitor_show);
                }
                break;
        }
    }

    /**
     * Toasts appear only once isFirstList[0] is nonzero; it is set to 1 at the end and reset to 0
     * in onPause, so the first mute update after each resume changes the icon silently. Both
     * callers pass isMuted, so the field used for the toast agrees with isMute.
     */
    public void updateMuteState(boolean isMute, int flag) {
        LogUtils.d("updateMuteState  " + flag + "  静音 " + isFirstList[0]);
        if (isFirstList[0] > 0) {
            if (isMuted) {
                ToastUtils.showToastWithPic(R.drawable.mute_tip_on, getString(R.string.Muted_on), "Mic");
            } else {
                ToastUtils.showToastWithPic(R.drawable.mute_tip_off, getString(R.string.Muted_off), "Mic");
            }
        }

        // Muting also zeroes the meter and sets isFinishMute, so addLevelView drops level values
        // until unmute or dpSwitch changes it.
        if (isMute) {
            isFinishMute = true;
            level_layout.setCurrentLevel(0);
            muteIcon.setImageResource(R.drawable.mute_on_tx);
        } else {
            isFinishMute = false;
            muteIcon.setImageResource(R.drawable.mute_off_tx);
        }
        isFirstList[0] = 1;
    }

    private void initData() {
        // The device is the one current in Ucmm at creation; without a record productID stays 0
        // and the default layout is kept.
        currentSelectModelCode = Ucmm.getInstance().getCur();
        ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr != null) {
            productID = ucmr.getProductID();
            tv_device_name.setText(ucmr.getName());
            // Products 1058 and 1043 show the wire-connect icon and hide the mic, external and
            // divider views; all others show the mic and external sections.
            if (productID == 1058 || productID == 1043) {
                ivWireConnect.setVisibility(View.VISIBLE );
                mic1_layout.setVisibility(View.GONE);
                external_layout.setVisibility(View.GONE );
                dividerView.setVisibility(View.GONE );
            } else  {
                ivWireConnect.setVisibility(View.GONE );
                external_layout.setVisibility(View.VISIBLE );
                mic1_layout.setVisibility(View.VISIBLE );
            }
        }
        // The light dialog is built after productID is known, and the background write handler is
        // created last.
        initLightControlDialog();
        initRetryManager();
        initDeviceFunctionView();
        initReadHandler();
    }

    private void initRetryManager() {
        // Each manager's main-looper Handler forwards every message to its own handleRetryMessage;
        // the field is read inside the callback, so it is assigned before any message is handled.
        mRetryManager = new ConnectionRetryManager(new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                mRetryManager.handleRetryMessage(msg);
                return true;
            }
        }), new ConnectionRetryManager.RetryListener() {
            @Override
            public void onRetry(int retryCount) {
                // Each retry shows loading and re-sends all three read batches; setConnectState
                // ends the cycle through onConnectionSuccess.
                showLoading();
                getAllCmdData();
            }

            @Override
            public void onMaxRetriesReached() {
                ToastUtils.showShort(R.string.please_reconnect_device);
                hideLoading();
                // When retries run out without an 8327 report having set isConnected, the screen
                // is left through ccActivity(1).
                if (!isConnected) {
                    Jalvelor.getInstance().ccActivity(1);
                }
            }
        }, 8, 1000);

        // 预设pattern预设内容
        mPresetRetryManager = new ConnectionRetryManager(new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                mPresetRetryManager.handleRetryMessage(msg);
                return true;
            }
        }), new ConnectionRetryManager.RetryListener() {
            @Override
            public void onRetry(int retryCount) {
                // Each preset retry re-requests the list dm40PresetCmdList as a type 4 read;
                // InitRandomData ends the cycle once presets and a tab are known.
                Ucmm.getInstance().send((byte) 4, UdR.reqInitData(DhdCommonUtils.dm40PresetCmdList));
            }

            @Override
            public void onMaxRetriesReached() {
                // At the limit the preset cycle simply stops, without a message; InitRandomData
                // restarts it on the next record if presets are still missing.
                mPresetRetryManager.stopRetryCycle();
            }
        }, 3, 1000);
    }

    private void initLightControlDialog() {
        // The switch listener mirrors the state into lightsSwitch, whose own listener writes
        // nothing because lightsSwitch is not pressed; only dialog user actions write 8329.
        lightDialog = new LightControlDialog(this, "TestName", productID, new LightControlDialog.LightControlListener() {
            @Override
            public void onLightSwitchChanged(boolean isOn, boolean isUserAction) {
                Log.d("LightControl", "Light switch: " + (isOn ? "ON" : "OFF"));
                lightsSwitch.setChecked(isOn);
                if (isUserAction) {
                    writeMsg(8329, isOn ? 1 : 0);
                }
            }

            @Override
            public void onLightModeChanged(int mode, boolean isUserAction) {
                String modeName = DhdCommonUtils.getModeName(Dm40LiveActivity.this, mode);
                lightMode = modeName;
                LogUtils.d("Dm40_0x208B--" + modeName + " index " + mode);
                if (isUserAction) {
                    writeMsg(8331, mode);
                }
                tv_lightsMode.setText(modeName);
                // Mode 1 shows the loop icon; any other mode sends the cmd208C read list so the
                // icon tint can be refreshed from the reply.
                if (mode == 1) {
                    setLoopTintIcon(1);
                } else {
                    Ucmm.getInstance().send((byte) 4, UdR.reqInitData(DhdCommonUtils.cmd208C));
                }
            }

            @Override
            public void onLightBrightnessChanged(int brightness, boolean isUserAction) {
                // Brightness is written for every change, but the label only for user actions;
                // incoming 8330 reports set the label in InitRandomData.
                writeMsg(8330, brightness);
                if (isUserAction) {
                    tv_lightsValue.setText(brightness + "%");
                }
            }

            @Override
            public void onLightColorChanged(int colorId, boolean isUserAction) {
                LogUtils.d("Dm40_0x208C--" + colorId + "  lightMode  " + lightMode);
                // Colour is written only for user actions, while the main icon is re-tinted for
                // every change.
                if (isUserAction) {
                    writeMsg(8332, colorId);
                }
                updateMainTintChange(colorId, 1);
            }
        });
    }

    private void setLoopTintIcon(int number) {
        // Shows the loop icon in place of the tinted light icon.
        isFirstOtherPageComeback = false;
        lightsIcon.setVisibility(View.GONE);
        loopIcon.setVisibility(View.VISIBLE);
        loopIcon.setForeground(ContextCompat.getDrawable(this, R.drawable.lights_loop));
    }

    /**
     * The tint comes from the view that setSelectedColorIndex returns and is applied to a fresh
     * light_radio_icon at the end side, so the icon follows the selected colour.
     */
    private void updateMainTintChange(int mColorId, int number) {
        isFirstOtherPageComeback = false;
        loopIcon.setVisibility(View.GONE);
        lightsIcon.setVisibility(View.VISIBLE);
        // 更新图标颜色
        ColorStateList tint = lightDialog.setSelectedColorIndex(mColorId).getCompoundDrawableTintList();
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.light_radio_icon);
        icon.setTintList(tint);
        lightsIcon.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null); // ← 设置到右侧
        if (tint != null) {
            lightsIcon.setCompoundDrawableTintList(tint);
        }
    }

    private void addLevelView(int level) {
        // Dropped while muted or while dpSwitch is off, so the meter keeps the 0 those paths set.
        if (isFinishMute) return;
        level_layout.setCurrentLevel(level);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Tools.log("onMultiWindowModeChanged-------=" + isInMultiWindowMode);
        // Entering multi-window only shows the loading view; nothing here hides it.
        if (isInMultiWindowMode) {
            showLoading();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the first-update flags makes the first mute and light reports after the next
        // resume update silently.
        isFirstList[0] = 0;
        isFirstList[1] = 0;
        isFirstList[2] = 0;
        isFirstOtherPageComeback = true;
        // Detaching both listeners stops frames reaching this screen while paused; onResume
        // installs a new DataListener.
        Ucmm.getInstance().setDataListener(null);
        Ucmm.getInstance().setLogListener(null);
        hideLoading();
        isConnected = false;
        // Both cycles stop here and only the main one restarts in onResume; the preset cycle
        // restarts when the next record is applied.
        mRetryManager.stopRetryCycle();
        mPresetRetryManager.stopRetryCycle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceHandler != null) {
            // quitSafely lets writes already due on the background thread run before the looper
            // ends.
            serviceHandler.getLooper().quitSafely();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-selecting this device first, so the reads below go to it even after another screen
        // changed the current device.
        Ucmm.getInstance().setCur(currentSelectModelCode);
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] value) {
                Log.d("ConnectionRetryManager", "l: " + Arrays.toString(value));
                if (isFinishing() || isDestroyed()) return;

                // Only 64-byte frames are handled; any other length is ignored.
                if (value.length != 64) return;
                if (readMainHandler == null) {
                    finish();
                }

                // Byte 4 holds the frame type, and only types 3 and 4 carry register records.
                byte cmdType = value[4];
                if (cmdType == 3 || cmdType == 4) {
                    if (readMainHandler != null) {
                        byte[] inValue = Util.parseDataByR4B(value);
                        // Each record is 4 bytes, 2 of address then 2 of value, so a 12-byte
                        // payload yields 3 records and a trailing partial record is ignored.
                        int lenList = inValue.length / 4;
                        if (lenList == 1 && inValue.length < 4) {
                            return;
                        }
                        for (int i = 0; i < lenList; i++) {
                            byte[] tempValue = new byte[4];
                            byte[] valueByte = new byte[2];
                            byte[] addrByte = new byte[2];
                            // A single record is read straight from inValue; for several, record i
                            // is copied from bytes i*4 to i*4+3, e.g. bytes 4-7 for i = 1.
                            if (lenList != 1) {
                                int tempIndex = 0;
                                for (int n = i * 4; n < (i + 1) * 4; n++) {
                                    tempValue[tempIndex] = inValue[n];
                                    tempIndex++;
                                }
                            }
                            for (int j = 0; j < 2; j++) {
                                addrByte[j] = (lenList == 1) ? inValue[j] : tempValue[j];
                                valueByte[j] = (lenList == 1) ? inValue[j + 2] : tempValue[j + 2];
                            }

                            int address = Util.bytToInt(addrByte);
                            if (address == 8376) {
                                LogUtils.d("dddddddd  " + Arrays.toString(valueByte));
                            }

                            // Each record goes to the main thread as what 0, with arg1 the
                            // address, arg2 the frame type and the 2 value bytes under
                            // "valueByte".
                            Bundle bundle = new Bundle();
                            bundle.putByteArray("valueByte", valueByte);
                            Message message = Message.obtain();
                            message.what = 0;
                            message.arg1 = address;
                            message.arg2 = cmdType;
                            message.setData(bundle);
                            readMainHandler.sendMessage(message);
                        }
                    }
                }
            }
        });

        // Loading stays visible until setConnectState hides it 800 ms after a connection report,
        // or until retries run out.
        showLoading();
        getAllCmdData();
        mRetryManager.startRetryCycle();
    }

    private void getAllCmdData() {
        // Fifteen addresses are read in three type 4 requests of five each.
        ArrayList<Integer> cmdList1 = new ArrayList<>(Arrays.asList(
                8368, 8327, 8317, 8319, 8318
        ));
        ArrayList<Integer> cmdList2 = new ArrayList<>(Arrays.asList(
                8324, 8325, 8226, 8321, 8330
        ));
        ArrayList<Integer> cmdList3 = new ArrayList<>(Arrays.asList(
                8329, 8331, 8332, 8333, 8372
        ));

        Ucmm.getInstance().send((byte) 4, UdR.reqInitData(cmdList1));
        Ucmm.getInstance().send((byte) 4, UdR.reqInitData(cmdList2));
        Ucmm.getInstance().send((byte) 4, UdR.reqInitData(cmdList3));
    }

    private void initReadHandler() {
        // One background thread carries every outgoing write, so writes are sent in the order they
        // were queued.
        HandlerThread handlerThread = new HandlerThread("Dm40LiveActivity");
        handlerThread.start();
        serviceHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isFinishing() || isDestroyed()) return;

                if (msg.what == 0) {
                    // what 0 is a single register write built from address arg1 and value arg2.
                    byte[] byteData = Util.buildrwData(msg.arg1, msg.arg2);
                    Ucmm.getInstance().send((byte) 3, byteData);
                }

                if (msg.what == 2) {
                    // what 2 sends the address in little-endian bytes followed by the raw params
                    // bytes.
                    byte[] byteData = Util.littleEndian(msg.arg1);
                    Bundle data = msg.getData();
                    if (data != null) {
                        byte[] param = data.getByteArray("params");
                        if (param != null) {
                            if (msg.arg1 == 8226) {
                                // For 8226 the sent {tab, sub} pair is stored in saveSceneList,
                                // posted to the main thread where InitRandomData also reads the
                                // cache; e.g. {2, 3} sets saveSceneList[2] = 3.
                                readMainHandler.post(() -> saveSceneList[param[0]] = param[1]);
                            }
                            byte[] allByteData = Util.concat(byteData, param);
                            Ucmm.getInstance().send((byte) 3, allByteData);
                        }
                    }
                }
            }
        };
        // SceneSelectorRadioView receives the write handler through a static setter.
        SceneSelectorRadioView.setMainHandler(serviceHandler);
    }

    /**
     * Created in a field initializer, so it exists before onCreate; the DataListener posts every
     * decoded record here.
     */
    Handler readMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing() || isDestroyed()) return;

            Bundle data = msg.getData();
            if (data != null) {
                byte[] valueByte = data.getByteArray("valueByte");
                // Only what 0 messages carrying exactly 2 value bytes reach InitRandomData.
                if (valueByte != null && valueByte.length == 2 && msg.what == 0) {
                    InitRandomData(msg.arg1, valueByte, msg.arg2);
                }
            } else {
                Tools.log(" readMainHandler valueByte is empty");
            }
        }
    };

    /**
     * Applies one register record to the views, keyed by address. value decodes both bytes, while
     * some cases read single bytes. After every record the preset retry state is refreshed from
     * saveSceneList and selectSceneTab.
     */
    private void InitRandomData(int address, byte[] valueByte, int cmdType) {
        LogUtils.d("address = " + address);
        LogUtils.d("cmd = " + cmdType);
        int value = Util.bytToInt(valueByte);
        switch (address) {
            case 8372:
                LogUtils.d("Dm40_0x20B4 " + value);
                // 8372 of 1 checks the external switch, and any other value unchecks it.
                phoneExternalSwitch.setChecked(value == 1 ? true : false);
                break;
            case 8327:
                LogUtils.d("0x2087 " + value);
                // A value of 0 counts as connected only for products 1058 and 1043; other products
                // mark disconnected and leave the screen.
                if (value == 0) {
                    if (productID == 1058 || productID == 1043) {
                        setConnectState();
                    } else {
                        isConnected = false;
                        Jalvelor.getInstance().ccActivity(1);
                    }
                } else {
                    setConnectState();
                }
                break;
            case 8329:
                //开关
                lightsSwitch.setChecked(value == 1);
                if (lightDialog != null) {
                    // The second argument is true only until the lights switch has been handled
                    // once since the last pause.
                    lightDialog.setLightSwitch(value == 1, isFirstList[2] == 0);
                }
                break;
            case 8331:
                //模式
                LogUtils.d("Dm40_0x208B " + value);
                if (lightDialog != null) {
                    lightDialog.setLightMode(value);
                }
                lightMode = DhdCommonUtils.getModeName(Dm40LiveActivity.this, value);
                if (value == 1) {
                    setLoopTintIcon(2);
                }
                tv_lightsMode.setText(DhdCommonUtils.getModeName(Dm40LiveActivity.this, value));
                break;
            case 8332:
                //颜色
                LogUtils.d("Dm40_0x208C " + value + "  getLightMode=" + lightDialog.getLightMode());
                if (lightDialog != null) {
                    // The first colour report picks the loop icon when the dialog is in mode 1,
                    // and a tinted icon otherwise.
                    if (isFirst) {
                        if (lightDialog.getLightMode() == 1) {
                            setLoopTintIcon(3);
                        } else {
                            updateMainTintChange(value, 2);
                        }
                        isFirst = false;
                    }

                    // 300 ms later the dialog's mode is checked again and the icon re-tinted
                    // unless the mode is 1, so a mode report applied in the meantime decides.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (lightDialog.getLightMode() != 1) {
                                updateMainTintChange(value, 3);
                            }
                        }
                    }, 300);
                }
                break;
            case 8330:
                //亮度
                if (lightDialog != null) {
                    lightDialog.setBrightness(value);
                }
                tv_lightsValue.setText(value + "%");
                break;
            case 8317:
                LogUtils.d("Dm40_0x2084 下位机设置静音  " + valueByte[0] + "---" + valueByte[1]);
                // Only the first byte decides mute: 1 mutes, and anything else unmutes.
                isMuted = valueByte[0] == 1;
                updateMuteState(isMuted, 2);
                break;
            case 8319:
                volumeControl.setVolume(value);
                break;
            case 8318:
                LogUtils.d("Dm40_0x207E " + value);
                gainControl.setVolume(value);
                break;
            case 8368:
                // The first byte, read unsigned (0-255), becomes the mic progress.
                setTxPower(valueByte[0], valueByte[1]);
                break;
            case 8226:
                // The first byte is the tab index; the sub values arrive separately through
                // 8375-8377.
                selectSceneTab = valueByte[0];
                LogUtils.d("预设0 " + selectSceneTab);
                sceneSelectorView.setSelectedPosition(selectSceneTab);
                break;
            case 8321:
                LogUtils.d("Dm40_0x2081 " + value);
                // 8321 is inverted: 0 checks dpSwitch; onCheckedChanged writes with the same
                // mapping.
                dpSwitch.setChecked(value == 0 ? true : false);
                break;
            case 8324:
                //降噪开关0关1开
                LogUtils.d("Dm40_0x2084 " + Arrays.toString(valueByte));
                noiseView.setSwitchState(valueByte[0] == 1 ? true : false, isFirstNoise);
                isFirstNoise = false;
                break;
            case 8320:
                setLevelViewValue(valueByte);
                break;
            case 8325:
                //降噪模式按钮
                LogUtils.d("Dm40_0x2085 " + Arrays.toString(valueByte));
                noiseView.setSelectedLevel(valueByte[0]);
                break;
            case 8367:
                LogUtils.d("Dm40_0x20AF " + value);
                // While the flag is set, the checkbox changes below queue no 8367 write.
                isApplyingMonitorReport = true;
                if (value == 1) {
                    cbMonitor.setChecked(true);
                    cbPhone.setChecked(false);
                } else if (value == 2) {
                    cbMonitor.setChecked(false);
                    cbPhone.setChecked(true);
                } else if (value == 3) {
                    cbMonitor.setChecked(true);
                    cbPhone.setChecked(true);
                } else {
                    // 0
                    cbMonitor.setChecked(false);
                    cbPhone.setChecked(false);
                }
                isApplyingMonitorReport = false;
                break;
            case 8375:
                LogUtils.d("预设1 " + Arrays.toString(valueByte));
                // Preset pairs fill the cache two tabs at a time: 8375 fills tabs 0-1, 8376 tabs
                // 2-3, 8377 tabs 4-5.
                saveSceneList[0] = valueByte[0];
                saveSceneList[1] = valueByte[1];
                clickToUpdateSubSceneUi(selectSceneTab, false);
                break;
            case 8376:
                LogUtils.d("预设2 " + Arrays.toString(valueByte));
                saveSceneList[2] = valueByte[0];
                saveSceneList[3] = valueByte[1];
                clickToUpdateSubSceneUi(selectSceneTab, false);
                break;
            case 8377:
                LogUtils.d("预设3 " + Arrays.toString(valueByte));
                saveSceneList[4] = valueByte[0];
                saveSceneList[5] = valueByte[1];
                clickToUpdateSubSceneUi(selectSceneTab, false);
                break;
        }

        // The preset cycle ends once the cache holds any nonzero byte and a tab is known;
        // otherwise startRetryCycle is called after each record.
        if (!DhdCommonUtils.isAllZero(saveSceneList) && selectSceneTab != -1) {
            mPresetRetryManager.onConnectionSuccess();
        } else {
            mPresetRetryManager.startRetryCycle();
        }
    }

    private void setLevelViewValue(byte[] valueByte) {
        // The larger of the two bytes, compared unsigned, drives the meter.
        byte maxValue = (valueByte[0] & 0xFF) > (valueByte[1] & 0xFF) ? valueByte[0] : valueByte[1];
        float level = maxValue;
        // 分段映射为电平格数
        if (level <= 50) {
            level = (int) (Util.RangeConvert(level, 0, 50) * 22);
        } else if (level <= 60) {
            float hundredOfRange = (int) (Util.RangeConvert(level, 50, 60) * 6);
            level = hundredOfRange + 22;
        } else {
            float hundredOfRange = (int) (Util.RangeConvert(level, 60, 70) * 4);
            level = hundredOfRange + 28;
        }
        addLevelView((int) level);
    }

    private void setTxPower(byte txPower, byte temperature) {
        // The mask reads txPower as 0-255 rather than a signed byte.
        int registerValue = txPower & 0xFF;
        deviceView.setMicProgress(registerValue);
    }

    private void setConnectState() {
        // The model record is looked up again, so a record removed from Ucmm leaves the screen
        // disconnected.
        Ucmr ucmr = Ucmm.getInstance().getUcmr(currentSelectModelCode);
        if (ucmr != null) {
            isConnected = true;
            // Ends the main retry cycle, and hides loading 800 ms later.
            mRetryManager.onConnectionSuccess();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                }
            }, 800);
            int state = ucmr.getTxState();
            productID = ucmr.getProductID();
            LogUtils.d("setConnectState-----state=" + state + "----productID=" + productID);
        } else {
            isConnected = false;
        }
    }

    /**
     * arg2 carries the value, so serviceHandler rebuilds the write from address and value alone.
     */
    private void writeMsg(int addr, int value) {
        if (serviceHandler != null) {
            Message message = Message.obtain();
            message.what = 0; // 自定义消息标识
            message.arg1 = addr;
            message.arg2 = value;
            serviceHandler.sendMessage(message);
        }
    }

    /**
     * The payload travels in the Bundle under "params", the key serviceHandler reads for what 2.
     */
    private void writeMoreMsg(int cmd, byte[] data) {
        if (serviceHandler != null) {
            Message message = Message.obtain();
            message.what = 2; // 自定义消息标识
            message.arg1 = cmd;

            Bundle bundle = new Bundle();
            bundle.putByteArray("params", data);
            // 将 byte[] 放入消息的 Data
            message.setData(bundle);
            serviceHandler.sendMessage(message);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.dpSwitch:
                LogUtils.d("Dm40_0x2081 " + isChecked);
                // Turning dpSwitch on lets the meter follow the mute state again; turning it off
                // zeroes the meter and gates it.
                if (isChecked) isFinishMute = isMuted;
                else {
                    level_layout.setCurrentLevel(0);
                    isFinishMute = true;
                }

                // Written only while pressed, so setChecked from 8321 reports does not echo; the
                // value is inverted, so checked writes 0.
                if(dpSwitch.isPressed()) writeMsg(8321, (!isChecked ? 1 : 0));
                break;
            case R.id.lights_switch:
                // Only a pressed switch writes 8329, so changes mirrored from the dialog or from
                // reports do not echo.
                if (lightsSwitch.isPressed())
                    writeMsg(8329, (isChecked ? 1 : 0));
                lightDialog.setLightSwitch(isChecked, isFirstList[2] == 0);
                // The first change after each resume (flag 0 or 1) only sets the flag to 2; later
                // changes show the on or off toast.
                if (isFirstList[2] <= 1) {
                    isFirstList[2] = 2;
                } else {
                    LogUtils.d("updateMuteState click");
                    if (isChecked) {
                        ToastUtils.showToastWithPic(R.drawable.light_on_icon, Jalvelor.getInstance().getString(R.string.Enabled), Jalvelor.getInstance().getString(R.string.light_title));
                    } else {
                        ToastUtils.showToastWithPic(R.drawable.light_off_icon, Jalvelor.getInstance().getString(R.string.Closed), Jalvelor.getInstance().getString(R.string.light_title));
                    }
                }
                break;
            case R.id.cbMonitor:
            case R.id.cbPhone:
                LogUtils.d("Dm40_0x20AF  " + isChecked);
                // The two boxes form a bitmask for 8367: monitor 1, phone 2, both 3, none 0.
                // Changes made while applying an incoming 8367 report queue no write.
                if (isApplyingMonitorReport) break;
                // Exactly one of the four conditions holds, so each change queues one write.
                if (cbMonitor.isChecked() && cbPhone.isChecked()) {
                    writeMsg(8367, 3);
                }
                if (cbMonitor.isChecked() && !cbPhone.isChecked()) {
                    writeMsg(8367, 1);
                }
                if (!cbMonitor.isChecked() && cbPhone.isChecked()) {
                    writeMsg(8367, 2);
                }
                if (!cbMonitor.isChecked() && !cbPhone.isChecked()) {
                    writeMsg(8367, 0);
                }
                break;
        }
    }
}
