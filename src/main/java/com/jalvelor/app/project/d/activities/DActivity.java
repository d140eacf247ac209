/*
 * Shows a connected device's sound and light settings in three tabs and keeps a local copy of the
 * device's register values. On each resume it reads three register blocks in a fixed chain:
 * 0x2022, then 0x202C, then 0x2036. The reads go out from a background handler, and each block is
 * retried until it is answered or the screen closes. Parsed answers fill the fields, and the last
 * answer picks the tab from the stored user mode. Device reports of single address/value pairs go
 * through readMainHandler to update fields and the visible fragment, while a mode switch rewrites
 * mode, gains, dynamics and tone through a timed chain on writeMainHandler.
 */
package com.jalvelor.app.project.d.activities;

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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.jalvelor.app.R;
import com.jalvelor.app.activities.AActivity;
import com.jalvelor.app.activities.BActivity;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.listener.DataListener;
import com.jalvelor.app.project.d.fragment.AFragment;
import com.jalvelor.app.project.d.fragment.BFragment;
import com.jalvelor.app.project.d.fragment.LSFragment;
import com.jalvelor.app.project.d.fragment.NFragment;
import com.jalvelor.app.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class DActivity extends BActivity implements View.OnClickListener {
    TextView tvNormal, tvAdv, tvLight;
    ImageView ivNormal, ivAdv, ivLight;
    /**
     * level, mix, compThreshold, compMaxGain and limitThreshold are held in the form returned by
     * Util.paramToValue and turned back with Util.valueToParam before a write; the other register
     * fields hold the raw integer read from the device.
     */
    int level = -100, mix = -100, tone = 3, gain;
    int gainBase, gainAdv;
    int userMode;
    int eqMode;
    /**
     * Model code captured in onCreate; each onResume passes it back to Ucmm.setCur, so the current
     * selection is restored to it even if another screen changed it.
     */
    String currentSelectModelCode;

    int mute;
    int compEnable, limitEnable, compThreshold = -80, compMaxGain, compAttack, compRelease, compRate;
    int limitThreshold = -40, limitAttack, limitRelease;
    int dis;
    int ledShowOnOff, ledBright, ledShowMode;
    /**
     * The fragment now in R.id.frame; readMainHandler pushes report values only to it, and only
     * while it is added.
     */
    private BFragment curFragment;
    private Handler serviceHandler;
    /**
     * Requests sent per block before failing; with 500 ms spacing, a block that never answers
     * fails the screen 2.5 s after its first request.
     */
    public static final int RETRY_MAX = 5;
    /**
     * Retry counter and answered flag per block; each flag is set from the data listener when its
     * block's answer arrives and is read on the service thread.
     */
    private int retryMuteStatus;
    private boolean muteStatusReqResult = false;
    private int retryLimitEnable;
    private boolean limitEnableReqResult = false;
    private int retryLedShowOnOff;
    private boolean ledShowOnOffReqResult = false;
    /**
     * Launches AActivity; a result code of 1 from it makes this screen return 10 and close.
     */
    ActivityResultLauncher launcher;
    /**
     * Accessors for the cached register values; setters change only the local copy and send
     * nothing to the device.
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
     * Opens this screen for result with request code 1. It can return 10 after AActivity reports
     * 1, or -1 when a block read fails; a null activity does nothing.
     */
    public static void goToActivity(Activity activity) {
        if (activity == null) return;

        Intent intent = new Intent(activity, DActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dmain);
        findViewById(R.id.ll_normal).setOnClickListener(this);
        findViewById(R.id.ll_advanced).setOnClickListener(this);
        findViewById(R.id.ll_light).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.bt_upgradeActivity).setOnClickListener(this);
        tvNormal = findViewById(R.id.tv_normal);
        ivNormal = findViewById(R.id.iv_normal);
        tvAdv = findViewById(R.id.tv_adv);
        ivAdv = findViewById(R.id.iv_adv);
        tvLight = findViewById(R.id.tv_light);
        ivLight = findViewById(R.id.iv_light);
        findViewById(R.id.iv_back).setOnClickListener(this);
        String name = Ucmm.getInstance().getSelected();
        TextView tvName = findViewById(R.id.tv_device_name);
        tvName.setText(name);
        // Built here so that serviceHandler exists before onResume posts the first 0x2022 read.
        initMyHandler();
        currentSelectModelCode = Ucmm.getInstance().getCur();

        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            if(result.getResultCode()==1){
                setResult(10);
                finish();
            }
        });
    }

    private NFragment nFragment;
    private AFragment aFragment;
    private LSFragment lsFragment;

    /**
     * Shows tab 0 (normal), 1 (advanced) or, for any other value, the light tab. Each fragment is
     * created once and reused; the chosen tab's label and icon get the selected colour and the
     * others turn white.
     */
    private void setFragment(int position) {
        Tools.loge("setFragment = " + position);
        if (position == 0) {
            if (nFragment == null) {
                nFragment = NFragment.newInstance();
            }
            curFragment = nFragment;
            updateColor(tvNormal, ivNormal, R.color.selected);
            updateColor(tvAdv, ivAdv, R.color.white);
            updateColor(tvLight, ivLight, R.color.white);
        } else if (position == 1) {
            if (aFragment == null) {
                aFragment = AFragment.newInstance();
            }
            curFragment = aFragment;
            updateColor(tvNormal, ivNormal, R.color.white);
            updateColor(tvAdv, ivAdv, R.color.selected);
            updateColor(tvLight, ivLight, R.color.white);
        } else {
            if (lsFragment == null) {
                lsFragment = LSFragment.newInstance();
            }
            curFragment = lsFragment;
            updateColor(tvNormal, ivNormal, R.color.white);
            updateColor(tvAdv, ivAdv, R.color.white);
            updateColor(tvLight, ivLight, R.color.selected);
        }

        // commitAllowingStateLoss lets the swap run even when a handler calls this after the state
        // has been saved, at the cost of the swap not being kept in that saved state.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, curFragment).commitAllowingStateLoss();
    }

    /**
     * Maps the 0x2022 block answer by position, from word 0 (mute) to word 9 (compRate). A shorter
     * list leaves later fields unchanged and extra words are ignored; words 5 and 6 go through
     * Util.paramToValue.
     */
    private void init2022_202BData(List<byte[]> data) {
        for (int i = 0; i < data.size(); i++) {
            byte[] dataItemByte;
            int dataItemInt;
            dataItemByte = data.get(i);
            dataItemInt = Util.bytToInt(dataItemByte);
            switch (i) {
                case 0:
                    this.mute = dataItemInt;
                    break;
                case 1:
                    this.gainBase = dataItemInt;
                    break;
                case 2:
                    this.gainAdv = dataItemInt;
                    break;
                case 3:
                    this.eqMode = dataItemInt;
                    break;
                case 4:
                    this.compEnable = dataItemInt;
                    break;
                case 5:
                    this.compThreshold = Util.paramToValue(dataItemInt);
                    Tools.loge("compThreshold = " + compThreshold);
                    break;
                case 6:
                    this.compMaxGain = Util.paramToValue(dataItemInt);
                    Tools.loge("compMaxGain = " + compMaxGain);
                    break;
                case 7:
                    this.compAttack = dataItemInt;
                    break;
                case 8:
                    this.compRelease = dataItemInt;
                    break;
                case 9:
                    this.compRate = dataItemInt;
                    break;
            }
        }

    }

    /**
     * Same positional mapping for the 0x202C block: limiter settings, gain, mix, tone, dis, level
     * and userMode at word 9. limitThreshold, mix and level go through Util.paramToValue.
     */
    private void init202C_2034(List<byte[]> data) {
        for (int i = 0; i < data.size(); i++) {
            byte[] dataItemByte;
            int dataItemInt;
            dataItemByte = data.get(i);
            dataItemInt = Util.bytToInt(dataItemByte);
            switch (i) {
                case 0:
                    this.limitEnable = dataItemInt;
                    break;
                case 1:
                    this.limitThreshold = Util.paramToValue(dataItemInt);
                    Tools.loge("limitThreshold = " + limitThreshold);
                    break;
                case 2:
                    this.limitAttack = dataItemInt;
                    break;
                case 3:
                    this.limitRelease = dataItemInt;
                    break;
                case 4:
                    this.gain = dataItemInt;
                    break;
                case 5:
                    this.mix = Util.paramToValue(dataItemInt);
                    Tools.loge("mix = " + mix);
                    break;
                case 6:
                    this.tone = dataItemInt;
                    break;
                case 7:
                    this.dis = dataItemInt;
                    break;
                case 8:
                    this.level = Util.paramToValue(dataItemInt);
                    Tools.loge("level = " + level);
                    break;
                case 9:
                    this.userMode = dataItemInt;
                    break;
            }
        }
    }

    /**
     * Positional mapping for the 0x2036 block: LED on/off, brightness and show mode, all stored
     * raw.
     */
    private void init2036_2038(List<byte[]> data) {
        for (int i = 0; i < data.size(); i++) {
            byte[] dataItemByte;
            int dataItemInt;
            dataItemByte = data.get(i);
            dataItemInt = Util.bytToInt(dataItemByte);
            switch (i) {
                case 0:
                    this.ledShowOnOff = dataItemInt;
                    break;
                case 1:
                    this.ledBright = dataItemInt;
                    break;
                case 2:
                    this.ledShowMode = dataItemInt;
                    break;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The mute, limit and LED reads restart with zero retries and no answer on every resume.
        retryMuteStatus = 0;
        retryLimitEnable = 0;
        retryLedShowOnOff = 0;
        muteStatusReqResult = false;
        limitEnableReqResult = false;
        ledShowOnOffReqResult = false;
        // Restores the model code captured in onCreate before the listener is installed.
        Ucmm.getInstance().setCur(currentSelectModelCode);
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] data) {
                // Frames can still arrive while the screen is closing; they are dropped then.
                if (isFinishing()) return;
                // Byte 5 picks the frame kind: 0x6 is a block read answer and 0x3 a report of
                // address/value pairs; anything else is ignored. A frame shorter than six bytes
                // throws here.
                byte b = data[5];
                if (b == 0x6) {
                    // Read response: consecutive 2-byte register values
                    byte[] parseDatas = Util.parseData(data);
                    List<byte[]> list = new ArrayList<>();
                    // The loop bound drops an odd trailing byte. A 20-byte payload gives 10 words
                    // (j = 0..18), and a 21-byte payload also gives 10.
                    int REQUEST_len = parseDatas.length - 1;
                    for (int j = 0; j < REQUEST_len; j += 2) {
                        byte[] dataBytes = new byte[2];
                        dataBytes[0] = parseDatas[j];
                        dataBytes[1] = parseDatas[j + 1];
                        list.add(dataBytes);
                    }
                    // The start address tells which block was answered. Setting its flag stops
                    // that block's retries, and each answer posts the next block's read, so the
                    // three reads never overlap.
                    int address = Util.get(data);
                    if (address == 0x2022) {
                        muteStatusReqResult = true;
                        init2022_202BData(list);
                        if (serviceHandler != null) {
                            serviceHandler.sendEmptyMessage(0x202c);
                        }
                    } else if (address == 0x202c) {
                        limitEnableReqResult = true;
                        init202C_2034(list);
                        if (serviceHandler != null) {
                            serviceHandler.sendEmptyMessage(0x2036);
                        }
                    } else if (address == 0x2036) {
                        ledShowOnOffReqResult = true;
                        init2036_2038(list);
                        // After the last block, userMode from the 0x202C block goes to the main
                        // thread to pick the tab.
                        Message message = Message.obtain();
                        message.what = 0x2035;
                        message.arg1 = userMode;
                        if (readMainHandler != null) {
                            readMainHandler.sendMessage(message);
                        }
                    }
                } else if (b == 0x3) {
                    // Reports are dropped once onDestroy has set readMainHandler to null.
                    if (readMainHandler == null) return;
                    // Report: 4-byte entries of 2-byte address followed by 2-byte value
                    byte[] parseDatas = Util.parseDataByR(data);
                    // Bytes beyond a multiple of four are ignored; for example, 10 bytes give two
                    // entries.
                    int size = parseDatas.length / 4;

                    for (int j = 0; j < size; j++) {
                        int index = 0;
                        byte[] dataBytes = new byte[4];
                        for (int k = j * 4; k < (j + 1) * 4; k++) {
                            dataBytes[index] = parseDatas[k];
                            index++;
                        }
                        byte[] valueByte = new byte[2];
                        byte[] addressByte = new byte[2];
                        for (int k = 0; k < 2; k++) {
                            addressByte[k] = dataBytes[k];
                            valueByte[k] = dataBytes[k + 2];
                        }
                        int value = Util.bytToInt(valueByte);
                        int address = Util.bytToInt(addressByte);
                        if (address == 0x2023) {
                            Tools.loge("DM30 address = " + Tools.bytes2hex(addressByte) + ",value = " + Tools.bytes2hex(valueByte));
                        }
                        // Each entry becomes one message whose what is the register address, so
                        // readMainHandler dispatches on the address.
                        Message message = Message.obtain();
                        message.what = address;
                        message.arg1 = value;
                        readMainHandler.sendMessage(message);
                    }

                }
            }
        });
        // Starts the read chain; the 0x202C read is requested only after the 0x2022 block is
        // answered.
        if (serviceHandler != null) {
            serviceHandler.sendEmptyMessage(0x2022);
        }
    }

    /**
     * Requests go out from a background HandlerThread. Each block is re-requested every 500 ms
     * until its response sets the matching flag. A counter that has reached RETRY_MAX (5) with no
     * response yet fails the screen with result -1 and finishes it.
     */
    private void initMyHandler() {
        // The thread's looper is quit in onDestroy.
        HandlerThread handlerThread = new HandlerThread("DActivity");
        handlerThread.start();
        serviceHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Stops the retry loop once the screen is closing.
                if (isFinishing()) return;

                if (msg.what == 0x2022) {
                    // Checked before sending, so a block gets RETRY_MAX requests. Counts 0 to 4
                    // each send one; the message at count 5 fails the screen if no answer has
                    // come.
                    if (!muteStatusReqResult && retryMuteStatus >= RETRY_MAX) {
                        Tools.makeText(R.string.please_reconnect_device);
                        setResult(-1);
                        finish();
                        return;
                    }

                    // Once the flag is set, the message does nothing more, because the listener
                    // has already posted the next block.
                    if (!muteStatusReqResult) {
                        UdR.req2022_202B();
                        sendEmptyMessageDelayed(0x2022, 500);
                        retryMuteStatus++;
                        return;
                    }
                } else if (msg.what == 0x202c) {
                    if (!limitEnableReqResult && retryLimitEnable >= RETRY_MAX) {
                        Tools.makeText(R.string.please_reconnect_device);
                        setResult(-1);
                        finish();
                        return;
                    }

                    if (!limitEnableReqResult) {
                        UdR.req202C_2034();
                        sendEmptyMessageDelayed(0x202c, 500);
                        retryLimitEnable++;
                        return;
                    }
                } else if (msg.what == 0x2036) {
                    if (!ledShowOnOffReqResult && retryLedShowOnOff >= RETRY_MAX) {
                        Tools.makeText(R.string.please_reconnect_device);
                        setResult(-1);
                        finish();
                        return;
                    }
                    if (!ledShowOnOffReqResult) {
                        UdR.req2036_2038();
                        sendEmptyMessageDelayed(0x2036, 500);
                        retryLedShowOnOff++;
                        return;
                    }
                }
            }
        };
    }

    /**
     * When set, the next message handled by readMainHandler switches to mode 0 and the normal tab,
     * then clears the flag so this runs only once.
     */
    boolean isUpdateUI = false;
    /**
     * Runs on the main thread and applies the listener's values to the fields and the current
     * fragment.
     */
    Handler readMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            int val = msg.arg1;
            // 0x2035 carries userMode after the full read; it picks the tab even when no fragment
            // is shown yet.
            if (msg.what == 0x2035) {
                userMode = val;
                setFragment(userMode);
            } else if (curFragment != null && curFragment.isAdded()) {
                switch (msg.what) {
                    case 0x2022:
                        mute = val;
                        curFragment.toggleMute(mute);
                        // While muted, the level slider is forced to -100 after 500 ms; the
                        // runnable is posted on a view, so it runs on the main thread.
                        if (1 == mute) {
                            tvNormal.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    curFragment.setLevelProgress(-100);
                                }
                            }, 500);

                        }
                        break;
                    case 0x2023:
                        gainBase = val;
                        curFragment.setGainBaseProgress(gainBase);
                        break;
                    case 0x2025:
                        eqMode = val;
                        if (curFragment instanceof AFragment) {
                            ((AFragment) curFragment).resetEqModeView(eqMode);
                        }
                        break;
                    case 0x2034:
                        // level and mix arrive raw and are converted the same way as in the block
                        // reads.
                        level = Util.paramToValue(val);
                        curFragment.setLevelProgress(level);
                        break;
                    case 0x2030:
                        gain = val;
                        curFragment.setGainProgress(gain);
                        break;
                    case 0x2031:
                        mix = Util.paramToValue(val);
                        curFragment.setRemixProgress(mix);
                        break;
                    case 0x2036:
                        ledShowOnOff = val;
                        if (curFragment instanceof LSFragment) {
                            ((LSFragment) curFragment).setLedShowOnOffView(ledShowOnOff);
                        }
                        break;
                    case 0x2037:
                        ledBright = val;
                        if (curFragment instanceof LSFragment) {
                            ((LSFragment) curFragment).setLedBrightView(ledBright);
                        }
                        break;
                    case 0x2038:
                        ledShowMode = val;
                        if (curFragment instanceof LSFragment) {
                            ((LSFragment) curFragment).setLedShowModeView(ledShowMode);
                        }
                        break;
                }
            }
            if (isUpdateUI) {
                isUpdateUI = false;
                switchMode(0);
                setFragment(0);
            }
        }
    };
    /**
     * Sends settings in a fixed order spaced 150 ms apart: user mode (0x2035), gains (0x2023),
     * dynamics (0x2026), then in mode 0 tone and dis (0x2032). Each step reads the fields when it
     * runs, not when the chain starts.
     */
    Handler writeMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x2026:
                    // Mode 0 writes the current compressor and limiter values starting at 0x2026,
                    // then queues the tone write.
                    if (userMode == 0) {
                        UdR.continuouslyWrite(0x2026, compEnable, Util.valueToParam(compThreshold), Util.valueToParam(compMaxGain),
                                compAttack, compRelease, compRate, limitEnable, Util.valueToParam(limitThreshold), limitAttack, limitRelease);
                        writeMainHandler.sendEmptyMessageDelayed(0x2032, 150);
                    } else if (userMode == 1) {
                        compEnable = 0;
                        compThreshold = Util.paramToValue(2000);
                        compMaxGain = Util.paramToValue(2010);
                        compAttack = 100;
                        compRelease = 200;
                        compRate = 1;
                        limitEnable = 0;
                        limitThreshold = Util.paramToValue(2000);
                        limitAttack = 100;
                        limitRelease = 200;
                        UdR.continuouslyWrite(0x2025, eqMode, compEnable, Util.valueToParam(compThreshold), Util.valueToParam(compMaxGain),
                                compAttack, compRelease, compRate, limitEnable, Util.valueToParam(limitThreshold), limitAttack, limitRelease);
                    }
                    break;
                case 0x2023:
                    UdR.continuouslyWrite(0x2023, gainBase, gainAdv);
                    writeMainHandler.sendEmptyMessageDelayed(0x2026, 150);
                    break;
                case 0x2032:
                    UdR.continuouslyWrite(0x2032, tone, dis);
                    break;
                case 0x2035:
                    UdR.setUserMode(userMode);
                    writeMainHandler.sendEmptyMessageDelayed(0x2023, 150);
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Stops listening and cancels pending retries; onResume resets the counters and restarts
        // from 0x2022. Writes already queued on writeMainHandler still run.
        Ucmm.getInstance().setDataListener(null);
        if (serviceHandler != null) {
            serviceHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored unless ViewUtil.validInterval(200) allows them.
        if (!ViewUtil.validInterval(200)) return;

        switch (v.getId()) {
            case R.id.bt_upgradeActivity:
                Intent intent=new Intent(this,AActivity.class);
                launcher.launch(intent);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_normal:
                // Clicking the tab that is already shown does nothing, so the mode is not
                // rewritten.
                if (curFragment instanceof NFragment) break;
                switchMode(0);
                setFragment(0);
                break;
            case R.id.ll_advanced:
                if (curFragment instanceof AFragment) break;
                switchMode(1);
                setFragment(1);
                break;
            case R.id.ll_light:
                if (curFragment instanceof LSFragment) break;
                // The light tab changes no mode and sends nothing.
                setFragment(2);
                break;
        }
    }


    /**
     * Keeps a gain per mode: normal fixes gainBase at 100 and keeps the previous value in gainAdv,
     * and advanced puts it back. Example: with gainBase 70 in advanced, switching to normal gives
     * gainAdv 70 and gainBase 100, and switching back gives gainBase 70.
     */
    public void switchMode(int curMode) {
        userMode = curMode;
        if (userMode == 0) {
            gainAdv = gainBase;
            gainBase = 100;
            // In normal mode the compressor threshold depends on dis: param 1800 when dis is 2,
            // otherwise 2000.
            if (dis == 2) {
                compThreshold = Util.paramToValue(1800);
            } else {
                compThreshold = Util.paramToValue(2000);
            }

        } else if (userMode == 1) {
            gainBase = gainAdv;
            compThreshold = Util.paramToValue(2000);
        }

        Tools.loge("switch = gainBase = " + gainBase + "--gainAdv = " + gainAdv);

        // The message runs on the main looper only after this method returns. The chain reaches
        // the 0x2026 block 300 ms later, so it sends the values assigned below and the threshold
        // chosen above.
        writeMainHandler.sendEmptyMessage(0x2035);

        // These defaults are set for every curMode.
        compEnable = 0;
        compMaxGain = Util.paramToValue(2010);
        compAttack = 100;
        compRelease = 200;
        compRate = 1;
        limitEnable = 0;
        limitThreshold = Util.paramToValue(2000);
        limitAttack = 100;
        limitRelease = 200;
    }


    /**
     * Tints a tab's label and icon together.
     */
    private void updateColor(TextView tv, ImageView img, int colorId) {
        ViewUtil.setTextColor(tv, colorId);
        ViewUtil.setColorFilter(img, colorId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        serviceHandler.removeCallbacksAndMessages(null);
        // quitSafely lets messages that are already due finish and then ends the thread;
        // serviceHandler is nulled so the listener's checks skip it.
        serviceHandler.getLooper().quitSafely();
        serviceHandler = null;

        readMainHandler.removeCallbacks(null);
        // With readMainHandler null, the listener's null checks drop late answers and reports.
        readMainHandler = null;
    }
    /**
     * Also reached from the service thread when a block read fails.
     */
    @Override
    public void finish() {
        super.finish();
    }

}
