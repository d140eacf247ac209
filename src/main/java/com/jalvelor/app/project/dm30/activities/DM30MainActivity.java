/*
 * Device screen that reads its settings over USB, keeps them in fields, and shows one of three
 * fragments. On each resume it registers a frame receiver and starts a chained read of three
 * register blocks (0x2022, 0x202C, 0x2036) on a background handler thread. Each block is retried
 * every 500 ms until a reply sets its flag, and the screen gives up with result -1 after five
 * unanswered tries. Replies fill the fields that the fragments read through getters, and the last
 * block's user mode picks the fragment on the main thread. Pushed address/value frames update
 * fields and the shown fragment through readMainHandler. Tab changes write settings back through
 * writeMainHandler as a chain spaced 150 ms apart.
 */
package com.jalvelor.app.project.dm30.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvelor.app.R;
import com.jalvelor.app.activities.BaseActivity;
import com.jalvelor.app.business.DataConvertUtil;
import com.jalvelor.app.business.HelpTools;
import com.jalvelor.app.business.UsbConnectionManagerMap;
import com.jalvelor.app.business.UsbDataRequest;
import com.jalvelor.app.listener.DataReceiverListener;
import com.jalvelor.app.project.dm30.fragment.DM30AdvancedFragment;
import com.jalvelor.app.project.dm30.fragment.DM30BaseFragment;
import com.jalvelor.app.project.dm30.fragment.DM30LightShowFragment;
import com.jalvelor.app.project.dm30.fragment.DM30NormalFragment;
import com.jalvelor.app.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class DM30MainActivity extends BaseActivity implements View.OnClickListener{


    /**
     * Fragment now in R.id.frame. readMainHandler pushes live values into it, and onClick checks
     * its type so that tapping the tab already shown does nothing.
     */
    private DM30BaseFragment dm30CurFragment;
    /**
     * Each fragment is created once in setFragment and reused on later switches, so its instance
     * lives as long as the activity.
     */
    private DM30NormalFragment dm30NormalFragment;
    private DM30AdvancedFragment dm30AdvancedFragment;
    private DM30LightShowFragment dm30LightShowFragment;



    /**
     * Captured in onCreate and written back to the shared manager in onResume, so the manager
     * points at this model again after another screen changed it.
     */
    String currentSelectModelCode;
    /**
     * Selects the fragment (0 normal, 1 advanced, anything else light show) and the layout of the
     * write chain, which only handles 0 and 1.
     */
    int userMode;
    int eqMode;
    int gain;
    int gainBase;
    int gainAdv;
    int mute;
    /**
     * These initial values hold only until the first reply overwrites them. mix, level and both
     * thresholds are stored after paramToValue, and writes convert them back with valueToParam.
     */
    int mix = -100;
    int level = -100;
    int tone = 3;
    int dis;
    int compEnable;
    int compThreshold = -80;
    int compMaxGain;
    int compAttack;
    int compRelease;
    int compRate;
    int limitEnable;
    int limitThreshold = -40;
    int limitAttack;
    int limitRelease;



    /**
     * Filled from the 0x2036 block reply and from pushed values at 0x2036 to 0x2038.
     */
    int ledShowOnOff;
    int ledShowMode;
    int ledBright;

    /**
     * The setters change only the field. A changed value reaches the device only when
     * writeMainHandler's chain reads the fields.
     */
    public int getMix() {
        return mix;
    }

    public void setMix(int mix) {
        this.mix = mix;
    }

    public int getMute() {
        return mute;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getGain() {
        return gain;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public int getGainBase() {
        return gainBase;
    }

    public void setGainBase(int gainBase) {
        this.gainBase = gainBase;
    }

    public void setGainAdv(int gainAdv) {
        this.gainAdv = gainAdv;
    }

    public int getGainAdv() {
        return gainAdv;
    }

    public int getEqMode() {
        return eqMode;
    }

    public void setEqMode(int eqMode) {
        this.eqMode = eqMode;
    }

    public int getCompEnable() {
        return compEnable;
    }

    public void setCompEnable(int compEnable) {
        this.compEnable = compEnable;
    }

    public int getCompThreshold() {
        return compThreshold;
    }

    public void setCompThreshold(int compThreshold) {
        this.compThreshold = compThreshold;
    }

    public int getCompMaxGain() {
        return compMaxGain;
    }

    public void setCompMaxGain(int compMaxGain) {
        this.compMaxGain = compMaxGain;
    }

    public int getCompAttack() {
        return compAttack;
    }

    public void setCompAttack(int compAttack) {
        this.compAttack = compAttack;
    }

    public int getCompRelease() {
        return compRelease;
    }

    public void setCompRelease(int compRelease) {
        this.compRelease = compRelease;
    }

    public int getCompRate() {
        return compRate;
    }

    public void setCompRate(int compRate) {
        this.compRate = compRate;
    }

    public int getLimitEnable() {
        return limitEnable;
    }

    public void setLimitEnable(int limitEnable) {
        this.limitEnable = limitEnable;
    }

    public int getLimitThreshold() {
        return limitThreshold;
    }

    public void setLimitThreshold(int limitThreshold) {
        this.limitThreshold = limitThreshold;
    }

    public int getLimitAttack() {
        return limitAttack;
    }

    public void setLimitAttack(int limitAttack) {
        this.limitAttack = limitAttack;
    }

    public int getLimitRelease() {
        return limitRelease;
    }

    public void setLimitRelease(int limitRelease) {
        this.limitRelease = limitRelease;
    }

    public int getTone() {
        return tone;
    }

    public void setTone(int tone) {
        this.tone = tone;
    }

    public int getDis() {
        return dis;
    }

    public void setDis(int dis) {
        this.dis = dis;
    }

    /**
     * Runs on the HandlerThread made in initMyHandler and drives the read retries. onDestroy sets
     * it to null, which is why the receiver and onResume check it first.
     */
    private Handler serviceHandler;

    public int getLedShowOnOff() {
        return ledShowOnOff;
    }

    public int getLedBright() {
        return ledBright;
    }

    public int getLedShowMode() {
        return ledShowMode;
    }

    public void setLedBright(int ledBright) {
        this.ledBright = ledBright;
    }

    public void setLedShowMode(int ledShowMode) {
        this.ledShowMode = ledShowMode;
    }

    public void setLedShowOnOff(int ledShowOnOff) {
        this.ledShowOnOff = ledShowOnOff;
    }

    /**
     * Started for a result with request code 1. The path where reads fail sets result -1 before
     * finishing.
     */
    public static void goToActivity(Activity context) {
        Intent intent = new Intent(context, DM30MainActivity.class);
        context.startActivityForResult(intent, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dm30_main);
        findViewById(R.id.ll_normal).setOnClickListener(this);
        findViewById(R.id.ll_advanced).setOnClickListener(this);
        findViewById(R.id.ll_light).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tvNormal = findViewById(R.id.tv_normal);
        ivNormal = findViewById(R.id.iv_normal);
        tvAdv = findViewById(R.id.tv_adv);
        ivAdv = findViewById(R.id.iv_adv);
        tvLight = findViewById(R.id.tv_light);
        ivLight = findViewById(R.id.iv_light);

        findViewById(R.id.iv_back).setOnClickListener(this);


        String deviceName = UsbConnectionManagerMap.getInstance().getSelectedDeviceName();

        TextView tvDeviceName = findViewById(R.id.tv_device_name);
        tvDeviceName.setText(deviceName);

        // Must run before onResume, which posts the first read request to this handler.
        initMyHandler();

        currentSelectModelCode = UsbConnectionManagerMap.getInstance().getCurrentSelectModelCode();

    }

    TextView tvNormal;
    ImageView ivNormal;
    TextView tvAdv;
    ImageView ivAdv;
    TextView tvLight;
    ImageView ivLight;


    /**
     * Creates the fragment for the mode if needed, highlights the matching tab, and replaces the
     * frame content. For example, a user mode of 2 read from the device falls into default and
     * shows the light show fragment.
     */
    private void setFragment(int mode) {
        HelpTools.loge("setFragment = " + mode);
        switch (mode) {
            case 0:
                if (dm30NormalFragment == null) {
                    dm30NormalFragment = DM30NormalFragment.newInstance();
                }
                dm30CurFragment = dm30NormalFragment;
                updateColor(tvNormal, ivNormal, R.color.selected);
                updateColor(tvAdv, ivAdv, R.color.white);
                updateColor(tvLight, ivLight, R.color.white);

                break;
            case 1:
                if (dm30AdvancedFragment == null) {
                    dm30AdvancedFragment = DM30AdvancedFragment.newInstance();
                }
                dm30CurFragment = dm30AdvancedFragment;
                updateColor(tvNormal, ivNormal, R.color.white);
                updateColor(tvAdv, ivAdv, R.color.selected);
                updateColor(tvLight, ivLight, R.color.white);

                break;

            default:
                if (dm30LightShowFragment == null) {
                    dm30LightShowFragment = DM30LightShowFragment.newInstance();
                }
                dm30CurFragment = dm30LightShowFragment;
                updateColor(tvNormal, ivNormal, R.color.white);
                updateColor(tvAdv, ivAdv, R.color.white);
                updateColor(tvLight, ivLight, R.color.selected);
                break;
        }


        // Allowing state loss lets this run from readMainHandler messages that can arrive after
        // the activity state is saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, dm30CurFragment).commitAllowingStateLoss();
    }

    /**
     * Entry i holds register 0x2022 + i, matching the addresses readMainHandler uses; for example,
     * index 3 is 0x2025, eqMode. Entries past index 9 are ignored, and a shorter list leaves the
     * later fields unchanged. Only the threshold and max gain go through paramToValue; the rest
     * are stored as read.
     */
    private void init2022_202BData(List<byte[]> list) {
        for (int i = 0; i < list.size(); i++) {
            int value = DataConvertUtil.bytToInt(list.get(i));
            switch (i) {
                case 0:
                    mute = value;
                    break;
                case 1:
                    gainBase = value;
                    break;
                case 2:
                    gainAdv = value;
                    break;
                case 3:
                    eqMode = value;
                    break;
                case 4:
                    compEnable = value;
                    break;
                case 5:
                    compThreshold =  DataConvertUtil.paramToValue(value);
                    HelpTools.loge("compThreshold = " + compThreshold);
                    break;
                case 6:
                    compMaxGain =  DataConvertUtil.paramToValue(value);
                    HelpTools.loge("compMaxGain = " + compMaxGain);
                    break;
                case 7:
                    compAttack = value;
                    break;
                case 8:
                    compRelease = value;
                    break;
                case 9:
                    compRate = value;
                    break;
            }
        }
    }

    /**
     * Entry i holds register 0x202C + i. Index 4 is 0x2030 (gain), 5 is 0x2031 (mix), 8 is 0x2034
     * (level), and 9 is 0x2035, which the main handler treats as user mode. Only limitThreshold,
     * mix and level go through paramToValue.
     */
    private void init202C_2034(List<byte[]> list) {
        for (int i = 0; i < list.size(); i++) {
            int value = DataConvertUtil.bytToInt(list.get(i));
            switch (i) {
                case 0:
                    limitEnable = value;
                    break;
                case 1:
                    limitThreshold = DataConvertUtil.paramToValue(value);
                    HelpTools.loge("limitThreshold = " + limitThreshold);
                    break;
                case 2:
                    limitAttack = value;
                    break;
                case 3:
                    limitRelease = value;
                    break;
                case 4:
                    gain = value;
                    break;
                case 5:
                    mix = DataConvertUtil.paramToValue(value);
                    HelpTools.loge("mix = " + mix);
                    break;
                case 6:
                    tone = value;
                    break;
                case 7:
                    dis = value;
                    break;
                case 8:
                    level = DataConvertUtil.paramToValue(value);
                    HelpTools.loge("level = " + level);
                    break;
                case 9:
                    userMode = value;
                    break;
            }
        }
    }

    /**
     * Entry i holds register 0x2036 + i. Any entry past index 2 is ignored.
     */
    private void init2036_2038(List<byte[]> list) {
        for (int i = 0; i < list.size(); i++) {
            int value = DataConvertUtil.bytToInt(list.get(i));
            switch (i) {
                case 0:
                    ledShowOnOff = value;
                    break;
                case 1:
                    ledBright = value;
                    break;
                case 2:
                    ledShowMode = value;
                    break;
            }
        }
    }


    /**
     * The counters count the requests sent per block, and the flags are set by the receiver once
     * that block's reply arrives. The serviceHandler loop reads both to decide whether to resend,
     * give up, or stop.
     */
    private int retryMuteStatus;
    private int retryLimitEnable;
    private int retryLedShowOnOff;
    private boolean muteStatusReqResult = false;
    private boolean limitEnableReqResult = false;
    private boolean ledShowOnOffReqResult = false;

    /**
     * Resetting the counters and flags lets every resume start the read chain from scratch, even
     * after an earlier chain finished or gave up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        retryMuteStatus = 0;
        retryLimitEnable = 0;
        muteStatusReqResult = false;
        limitEnableReqResult = false;
        retryLedShowOnOff = 0;
        ledShowOnOffReqResult = false;
        UsbConnectionManagerMap.getInstance().setCurrentSelectModelCode(currentSelectModelCode);

        // The byte at index 5 selects the frame type. 0x06 frames answer a block read, and 0x03
        // frames carry address/value pairs.
        UsbConnectionManagerMap.getInstance().setDataReceiverListener(new DataReceiverListener() {
            @Override
            public void receiver(byte[] data) {
                // Frames that arrive while the activity is finishing are dropped, so no field or
                // handler is touched.
                if (DM30MainActivity.this.isFinishing()) {
                    return;
                }
                int content = data[5];
                if (content == 0x06) {
                    // The payload is split into 2-byte register values. The length - 1 bound drops
                    // an odd trailing byte; for example, 7 bytes give 3 entries.
                    byte[] srcContent = DataConvertUtil.parseData(data);
                    List<byte[]> lists = new ArrayList<>();
                    for (int i = 0; i < srcContent.length - 1; i += 2) {
                        byte[] b = new byte[2];
                        b[0] = srcContent[i];
                        b[1] = srcContent[i + 1];
                        lists.add(b);
                    }
                    int address = DataConvertUtil.getAddress(data);
                    // Each reply marks its block as received, stores its values and starts the
                    // next block. The order runs 0x2022, then 0x202C, then 0x2036, then fragment
                    // selection.
                    if (address == 0x2022) {
                        muteStatusReqResult = true;
                        DM30MainActivity.this.init2022_202BData(lists);
                        if (serviceHandler!=null) {
                            serviceHandler.sendEmptyMessage(0x202C);
                        }
                    } else if (address == 0x202C) {
                        limitEnableReqResult = true;
                        DM30MainActivity.this.init202C_2034(lists);

                        if (serviceHandler!=null) {
                            serviceHandler.sendEmptyMessage(0x2036);
                        }
                    } else if (address == 0x2036) {
                        ledShowOnOffReqResult = true;
                        DM30MainActivity.this.init2036_2038(lists);
                        // Fragment selection goes to readMainHandler so that setFragment runs on
                        // the main thread with the user mode just read.
                        Message message = Message.obtain();
                        message.what = 0x2035;
                        message.arg1 = userMode;
                        if (readMainHandler!=null) {
                            readMainHandler.sendMessage(message);
                        }
                    }
                } else if (content == 0x03) {
                    // Pushed values are useless without the main handler, which is set to null in
                    // onDestroy.
                    if (readMainHandler == null) {
                        return;
                    }
                    // The payload is read as 4-byte records: 2 address bytes, then 2 value bytes.
                    // size uses integer division, so 10 bytes give 2 records and the last 2 bytes
                    // are ignored.
                    byte[] srcContent = DataConvertUtil.parseDataByRandom(data);
                    int size = srcContent.length / 4;
                    for (int i = 0; i < size; i++) {
                        byte[] addressData = new byte[4];
                        for (int j = i * 4, k = 0; j < (i + 1) * 4; j++, k++) {
                            addressData[k] = srcContent[j];
                        }
                        byte[] ctrData = new byte[2];
                        byte[] addData = new byte[2];
                        for (int m = 0; m < 2; m++) {
                            addData[m] = addressData[m];
                            ctrData[m] = addressData[m + 2];
                        }
                        int ctr = DataConvertUtil.bytToInt(ctrData);
                        int add = DataConvertUtil.bytToInt(addData);
                        // Level updates at 0x2034 are left out of the log but are still sent
                        // below.
                        if (add !=0x2034) {
                            HelpTools.loge("DM30 address = " + HelpTools.bytes2hex(addData) + ",value = " + HelpTools.bytes2hex(ctrData));
                        }
                        // Each record becomes a message with what set to the address and arg1 set
                        // to the value, which readMainHandler switches on.
                        Message message = Message.obtain();
                        message.what = add;
                        message.arg1 = ctr;
                        readMainHandler.sendMessage(message);

                    }
                }
            }
        });
        // Starts the read chain. Later blocks are requested from the receiver as each reply
        // arrives.
        if (serviceHandler!=null) {
            serviceHandler.sendEmptyMessage(0x2022);
        }

    }
    /**
     * Each block request is sent at most this many times before the screen gives up.
     */
    public static final int RETRY_MAX = 5;
    /**
     * Every block message runs the same loop. While fewer than RETRY_MAX requests have gone out
     * and no reply has arrived, it sends the request and reposts itself 500 ms later. Once the
     * flag is set, the reposted message does nothing and the loop ends. For example, with no
     * reply, requests go out at 0, 500, 1000, 1500 and 2000 ms, and the message at 2500 ms finds
     * the count at 5, shows the reconnect text, sets result -1 and finishes.
     */
    private void initMyHandler() {
        HandlerThread handlerThread = new HandlerThread("DM30MainActivity");
        handlerThread.start();
        serviceHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (DM30MainActivity.this.isFinishing()) {
                    return;
                }
                // 0x1f4 below is the 500 ms retry delay, the same as the other two blocks.
                if (msg.what == 0x2022 ) {
                    // check mute status
                    if (retryMuteStatus < RETRY_MAX) {
                        if (!muteStatusReqResult) {
                            UsbDataRequest.req2022_202B();
                            sendEmptyMessageDelayed(0x2022, 0x1f4);
                            retryMuteStatus++;
                        }
                    } else if (!muteStatusReqResult) {
                        HelpTools.makeText(R.string.please_reconnect_device);
                        setResult(-1);
                        finish();
                    }
                } else if (msg.what == 0x202C) {
                    //check limit enable status
                    if (retryLimitEnable < RETRY_MAX) {
                        if (!limitEnableReqResult) {
                            UsbDataRequest.req202C_2034();
                            sendEmptyMessageDelayed(0x202C, 500);
                            retryLimitEnable++;
                        }
                    } else if (!limitEnableReqResult) {
                        HelpTools.makeText(R.string.please_reconnect_device);
                        setResult(-1);
                        finish();
                    }

                } else if (msg.what == 0x2036) {
                    //check ledShowOnoff status
                    if (retryLedShowOnOff < RETRY_MAX) {
                        if (!ledShowOnOffReqResult) {
                            UsbDataRequest.req2036_2038();
                            sendEmptyMessageDelayed(0x2036, 500);
                            retryLedShowOnOff++;
                        }
                    } else if (!ledShowOnOffReqResult) {
                        HelpTools.makeText(R.string.please_reconnect_device);
                        setResult(-1);
                        finish();
                    }

                }

            }
        };
    }

    /**
     * Runs on the main thread because it calls setFragment and updates fragment views.
     */
    Handler readMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (DM30MainActivity.this.isFinishing()) {
                return;
            }
            int value = msg.arg1;
            // User mode is handled before the fragment check because it is the message that
            // creates the first fragment.
            if (msg.what == 0x2035) {
                userMode = value;
                setFragment(userMode);
                return;
            }
            // Until a fragment is attached, pushed values are dropped entirely, and their fields
            // are not updated either.
            if (dm30CurFragment == null || !dm30CurFragment.isAdded()) {
                return;
            }
            switch (msg.what) {
                case 0x2022:
                    // mute
                    mute = value;
                    dm30CurFragment.toggleMute(mute);
                    // When muted, the level bar is set to -100 500 ms later. The runnable reads
                    // dm30CurFragment at run time, so it acts on whichever fragment is shown then.
                    if (mute == 1) {
                        tvNormal.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dm30CurFragment.setLevelProgress(-100);
                            }
                        },500L);
                    }
                  break;
                case 0x2030:
                    // gain
                    gain = value;
                    dm30CurFragment.setGainProgress(gain);
                break;
                case 0x2031:
                    // mix
                    mix = DataConvertUtil.paramToValue(value);
                    dm30CurFragment.setRemixProgress(mix);
                break;
                case 0x2034:
                    // level
                    level = DataConvertUtil.paramToValue(value);
                    dm30CurFragment.setLevelProgress(level);
                break;
                case 0x2025:
                    // eqMode
                    eqMode = value;
                    // The field always updates, but only the advanced fragment has an EQ view to
                    // refresh.
                    if (dm30CurFragment instanceof DM30AdvancedFragment) {
                        ((DM30AdvancedFragment) dm30CurFragment).resetEqModeView(eqMode);
                    }
                break;
                case 0x2023:
                    // gainBase
                    HelpTools.loge("switch DM30MainActivity =" + gainBase);
                    gainBase = value;
                    dm30CurFragment.setGainBaseProgress(gainBase);
                break;

                case 0x2036:
                    // ledShowOnOff
                    ledShowOnOff = value;
                    // The LED fields always update, but only the light show fragment shows them.
                    if (dm30CurFragment instanceof DM30LightShowFragment) {
                        ((DM30LightShowFragment) dm30CurFragment).setLedShowOnOffView(ledShowOnOff);
                    }
                 break;
                case 0x2037:
                    // led bright
                    ledBright = value;
                    if (dm30CurFragment instanceof DM30LightShowFragment) {
                        ((DM30LightShowFragment) dm30CurFragment).setLedBrightView(ledBright);
                    }
                 break;
                case 0x2038:
                    // led show mode
                    ledShowMode = value;
                    if (dm30CurFragment instanceof DM30LightShowFragment) {
                        ((DM30LightShowFragment) dm30CurFragment).setLedShowModeView(ledShowMode);
                    }
                 break;
            }
        }
    };

    /**
     * Write chain started by switchMode. 0x2035 writes the user mode, then after 150 ms 0x2023
     * writes gainBase and gainAdv, then after another 150 ms 0x2026 writes the compressor and
     * limiter block. In mode 0 only, 0x2032 then writes tone and dis. Each step reads the fields
     * at the time it runs.
     */
    Handler writeMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x2026:
                    // The first argument matches the register of the first value in the read
                    // layout. Mode 0 starts at 0x2026 (compEnable) and leaves eqMode out; mode 1
                    // starts at 0x2025 so that eqMode is included. For any other mode, nothing is
                    // written at this step.
                    if (userMode == 0) {
                        UsbDataRequest.continuouslyWrite(
                                0x2026
                                , compEnable
                                , DataConvertUtil.valueToParam(compThreshold)
                                , DataConvertUtil.valueToParam(compMaxGain)
                                , compAttack
                                , compRelease
                                , compRate
                                , limitEnable
                                , DataConvertUtil.valueToParam(limitThreshold)
                                , limitAttack
                                , limitRelease
                        );
                        writeMainHandler.sendEmptyMessageDelayed(0x2032, 0x96);
                    } else if (userMode == 1) {
                        UsbDataRequest.continuouslyWrite(
                                0x2025
                                , eqMode
                                , compEnable
                                , DataConvertUtil.valueToParam(compThreshold)
                                , DataConvertUtil.valueToParam(compMaxGain)
                                , compAttack
                                , compRelease
                                , compRate
                                , limitEnable
                                , DataConvertUtil.valueToParam(limitThreshold)
                                , limitAttack
                                , limitRelease

                        );
                    }
                 break;
                case 0x2023:
                    UsbDataRequest.continuouslyWrite(0x2023,gainBase,gainAdv);
                    writeMainHandler.sendEmptyMessageDelayed(0x2026, 0x96);
                break;
                case 0x2032:
                    UsbDataRequest.continuouslyWrite(0x2032, tone, dis);
                break;
                case 0x2035:
                    UsbDataRequest.setUserMode(userMode);
                    writeMainHandler.sendEmptyMessageDelayed(0x2023, 0x96);
                break;
            }
        }
    };


    /**
     * Unregisters the receiver and drops pending read retries, so no requests go out while paused.
     * onResume restarts the chain.
     */
    @Override
    protected void onPause() {
        super.onPause();
        UsbConnectionManagerMap.getInstance().setDataReceiverListener(null);
        if (serviceHandler!=null) {
            serviceHandler.removeCallbacksAndMessages(null);
        }
    }


    @Override
    public void onClick(View view) {
        // ViewUtil.validInterval(200) gates clicks; when it returns false, the tap is ignored.
        if (!ViewUtil.validInterval(200)) {
            return;
        }
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
            break;
            case R.id.ll_normal:
                if (dm30CurFragment instanceof DM30NormalFragment) {
                    return;
                }
                // The mode is written to the device before the fragment is swapped. The light tab
                // below only swaps the fragment and leaves userMode and the device mode as they
                // were.
                switchMode(0);
                setFragment(0);
            break;
            case R.id.ll_advanced:
                if (dm30CurFragment instanceof DM30AdvancedFragment) {
                    return;
                }
                switchMode(1);
                setFragment(1);

            break;
            case R.id.ll_light:
                if (dm30CurFragment instanceof DM30LightShowFragment) {
                    return;
                }
                setFragment(2);
            break;
        }

    }

    /**
     * userMode is set before the chain starts because every write step reads it, including the
     * first one at 0x2035.
     */
    public void switchMode(int mode) {
        userMode = mode;
        HelpTools.loge("switch = gainBase = " + gainBase +
                "--gainAdv = " + gainAdv);
        writeMainHandler.sendEmptyMessage(0x2035);
    }

    private void updateColor(TextView textView, ImageView imageView, int id) {
        ViewUtil.setTextColor(textView, id);
        ViewUtil.setColorFilter(imageView, id);
    }

    /**
     * Quits the background looper so its thread ends. The read handler is set to null, which the
     * receiver's null checks rely on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        serviceHandler.removeCallbacksAndMessages(null);
        serviceHandler.getLooper().quit();
        serviceHandler = null;
        readMainHandler.removeCallbacksAndMessages(null);
        readMainHandler = null;
    }

    @Override
    public void finish() {
        super.finish();
    }

}
