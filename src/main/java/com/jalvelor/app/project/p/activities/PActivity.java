/*
 * Reads a connected device's audio settings as two register blocks, shows them in a normal or an
 * advanced fragment, and writes settings back when the user switches mode. onResume installs a
 * DataListener on Ucmm and posts 8226 to serviceHandler, which runs on its own HandlerThread and
 * requests the first block every 500 ms until a reply arrives. The reply fills the fields and
 * posts 8236, which fetches the second block the same way. That reply hands the user mode to
 * readMainHandler, which picks the fragment and later applies single-register updates.
 * writeMainHandler sends the write chain with 150 ms gaps, and all three handlers share the int
 * fields below.
 */
package com.jalvelor.app.project.p.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvelor.app.R;
import com.jalvelor.app.activities.AActivity;
import com.jalvelor.app.activities.BActivity;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.bis.Util;
import com.jalvelor.app.listener.DataListener;
import com.jalvelor.app.project.p.fragment.AdFragment;
import com.jalvelor.app.project.p.fragment.BFragment;
import com.jalvelor.app.project.p.fragment.LFragment;
import com.jalvelor.app.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class PActivity extends BActivity implements View.OnClickListener {
    private LFragment lFragment;
    private AdFragment adFragment;
    private BFragment curFragment;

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

    /**
     * Count how many requests each block has sent; onResume resets both to zero before a new read
     * cycle starts.
     */
    private int retryLimitEnable = 0;
    private int retryMuteStatus = 0;
    /**
     * Each block is requested at most this many times. With 500 ms between tries, five requests go
     * out, and the sixth handling finishes the activity about 2.5 s after the first request.
     */
    public static final int RETRY_MAX = 5;
    /**
     * serviceHandler runs on a background HandlerThread and only sends read requests.
     * readMainHandler and writeMainHandler run on the main looper.
     */
    private Handler serviceHandler;
    Handler readMainHandler;
    Handler writeMainHandler;
    /**
     * Set by the data listener when a block's reply arrives, which stops that block's retry loop.
     * onResume clears them.
     */
    private boolean muteStatusReqResult = false;
    private boolean limitEnableReqResult = false;

    /**
     * level and mix start at -100, and the thresholds and tone keep the defaults below, until the
     * first block replies overwrite them.
     */
    int level = -100;
    int mix = -100;
    int mute;
    int gain;
    int userMode;//0:user 1 advanced
    int limitEnable;
    int dis;
    int compEnable;
    TextView tvAdv;
    TextView tvNormal;
    ImageView ivNormal;
    ImageView ivAdv;
    int tone = 3;
    int gainAdv, gainBase;
    int compThreshold = -80;
    int limitThreshold = -40;
    int compMaxGain, compAttack, compRelease, compRate, limitAttack, limitRelease;
    int eqMode;
    /**
     * Captured from Ucmm in onCreate and put back in onResume, so another screen that changes
     * Ucmm's current value cannot change it for this one.
     */
    String currentSelectModelCode;

    /**
     * Registered in onCreate and used by the upgrade button. Its callback ends this activity when
     * the launched one returns result code 1.
     */
    ActivityResultLauncher launcher;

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
     * Starts this activity with request code 1. A null caller is ignored.
     */
    public static void goToActivity(Activity activity) {
        if (null == activity) {
            return;
        }
        Intent intent = new Intent(activity, PActivity.class);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pm);

        findViewById(R.id.ll_normal).setOnClickListener(this);
        findViewById(R.id.ll_advanced).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.bt_upgradeActivity).setOnClickListener(this);
        tvNormal = findViewById(R.id.tv_normal);
        ivNormal = findViewById(R.id.iv_normal);
        tvAdv = findViewById(R.id.tv_adv);
        ivAdv = findViewById(R.id.iv_adv);
        findViewById(R.id.iv_back).setOnClickListener(this);

        String selected = Ucmm.getInstance().getSelected();
        TextView tvDeviceName = findViewById(R.id.tv_device_name);
        tvDeviceName.setText(selected);
        // The handlers must exist before onResume, which posts the first read request to
        // serviceHandler.
        initMyHandler();
        currentSelectModelCode = Ucmm.getInstance().getCur();

        // AndroidX requires registerForActivityResult before the activity is started, which is why
        // it is called here. Result code 1 from the launched screen makes this one finish with
        // result 11.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == 1) {
                    setResult(11);
                    finish();
                }
            }
        });

    }

    /**
     * Handles results of activities started with startActivityForResult rather than through the
     * launcher. Result 11 carries the EQ mode under "backEqModel" (0 if absent). Result 15
     * recreates the activity, which runs onCreate and onResume again and rereads the device.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 11) {
            eqMode = data.getIntExtra("backEqModel", 0);
        }
        if (resultCode == 15) {
            recreate();
        }
    }

    /**
     * Mode 0 shows the LFragment and any other value the AdFragment. Each fragment is created once
     * and reused, and the two labels swap highlight colors to match.
     */
    private void setFragment(int userMode) {
        Tools.loge("setFragment = " + userMode);
        if (userMode == 0) {
            if (lFragment == null) {
                lFragment = LFragment.newInstance();
            }
            curFragment = lFragment;
            updateColor(tvNormal, ivNormal, R.color.selected);
            updateColor(tvAdv, ivAdv, R.color.white);
        } else {
            if (adFragment == null) {
                adFragment = AdFragment.newInstance();
            }
            curFragment = adFragment;
            updateColor(tvNormal, ivNormal, R.color.white);
            updateColor(tvAdv, ivAdv, R.color.selected);
        }
        // commitAllowingStateLoss lets this run even after state is saved, for example when a late
        // handler message arrives. The cost is that the change may not survive state restoration.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame, curFragment).commitAllowingStateLoss();
    }


    // Values of registers 0x2022-0x202B, in order
    private void init2022_202BData(List<byte[]> datList) {
        // Index i holds register 0x2022 + i, so index 5 (0x2027) becomes compThreshold after
        // paramToValue. A shorter list leaves the remaining fields unchanged, and entries past
        // index 9 are ignored.
        for (int i = 0; i < datList.size(); i++) {
            byte[] bytes = datList.get(i);
            int bytToInt = Util.bytToInt(bytes);
            switch (i) {
                case 0:
                    mute = bytToInt;
                    break;
                case 1:
                    gainBase = bytToInt;
                    break;
                case 2:
                    gainAdv = bytToInt;
                    break;
                case 3:
                    eqMode = bytToInt;
                    break;
                case 4:
                    compEnable = bytToInt;
                    break;
                case 5:
                    compThreshold = Util.paramToValue(bytToInt);
                    Tools.loge("compThreshold = " + compThreshold);
                    break;
                case 6:
                    compMaxGain = Util.paramToValue(bytToInt);
                    Tools.loge("compMaxGain = " + compMaxGain);
                    break;
                case 7:
                    compAttack = bytToInt;
                    break;
                case 8:
                    compRelease = bytToInt;
                    break;
                case 9:
                    compRate = bytToInt;
                    break;
            }
        }

    }

    // Values of registers 0x202C-0x2034 and the user mode, in order
    private void init202C_2034(List<byte[]> datList) {
        // Same positional mapping as init2022_202BData. Threshold, mix and level go through
        // paramToValue, and index 9 sets userMode.
        for (int i = 0; i < datList.size(); i++) {
            byte[] bytes = datList.get(i);
            int bytToInt = Util.bytToInt(bytes);
            switch (i) {
                case 0:
                    limitEnable = bytToInt;
                    break;
                case 1:
                    limitThreshold = Util.paramToValue(bytToInt);
                    Tools.loge("limitThreshold = " + limitThreshold);
                    break;
                case 2:
                    limitAttack = bytToInt;
                    break;
                case 3:
                    limitRelease = bytToInt;
                    break;
                case 4:
                    gain = bytToInt;
                    break;
                case 5:
                    mix = bytToInt;
                    mix = Util.paramToValue(mix);
                    Tools.loge("mix = " + mix);
                    break;
                case 6:
                    tone = bytToInt;
                    break;
                case 7:
                    dis = bytToInt;
                    break;
                case 8:
                    level = bytToInt;
                    level = Util.paramToValue(level);
                    Tools.loge("level = " + level);
                    break;
                case 9:
                    userMode = bytToInt;
                    break;
            }
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume starts a fresh read cycle, because onPause cancels any retries still
        // pending.
        retryMuteStatus = 0;
        retryLimitEnable = 0;
        muteStatusReqResult = false;
        limitEnableReqResult = false;
        // Restores the selection captured in onCreate before any request goes out.
        Ucmm.getInstance().setCur(currentSelectModelCode);
        Ucmm.getInstance().setDataListener(new DataListener() {
            @Override
            public void onDataReceived(byte[] bt) {
                if (isFinishing()) {
                    return;
                }
                // Byte 5 of a frame picks the reply type, so a frame shorter than six bytes cannot
                // be handled here.
                if (bt[5] == (byte) 0x06) {
                    // Continuous read: payload holds two bytes per register
                    byte[] parseData = Util.parseData(bt);
                    Tools.loge("aaaaaaaareq_continuous_read " + Tools.bytes2hex(bt));
                    List<byte[]> dataList = new ArrayList<>();
                    // Pairs bytes into register values, dropping an odd trailing byte. Six payload
                    // bytes give three values.
                    for (int i = 0; i < parseData.length - 1; i += 2) {
                        byte[] value = new byte[]{parseData[i], parseData[i + 1]};
                        dataList.add(value);
                    }
                    int code = Util.get(bt);
                    // The reply for the first block also triggers the second block's request. This
                    // keeps the two reads in sequence, never concurrent.
                    if (code == 8226) {
                        muteStatusReqResult = true;
                        init2022_202BData(dataList);
                        if (serviceHandler != null) {
                            serviceHandler.sendEmptyMessage(8236);
                        }
                    } else if (code == 8236) {
                        limitEnableReqResult = true;
                        init202C_2034(dataList);
                        // userMode has just been read from index 9 and is passed to the main
                        // thread, where it selects the fragment.
                        Message message = Message.obtain();
                        message.what = 8245;
                        message.arg1 = userMode;
                        if (readMainHandler != null) {
                            readMainHandler.sendMessage(message);
                        }
                    }
                } else if (bt[5] == (byte) 0x03) {
                    if (readMainHandler != null) {
                        byte[] data = Util.parseData(bt);
                        int value = Util.bytToInt(data);
                        int code = Util.get(bt);
                        Message message = Message.obtain();
                        message.what = code;
                        message.arg1 = value;
                        if (8227 == code) {
                            Log.e("PX400", "receiver: gain_base");
                        }
                        readMainHandler.sendMessage(message);
                    }

                }

            }
        });
        // Starts the read cycle. Nothing else is requested until this first block replies or its
        // retries run out.
        if (serviceHandler != null) {
            serviceHandler.sendEmptyMessage(8226);
        }
    }

    private void initMyHandler() {
        // The thread's looper is quit in onDestroy.
        HandlerThread thread = new HandlerThread("DActivity");
        thread.start();
        // Requests the device state, retrying every 500 ms until a reply arrives
        serviceHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (isFinishing()) {
                    return;
                }
                if (msg.what == 8226) {
                    // Gives up only when no reply has come after RETRY_MAX requests. It shows a
                    // reconnect message and finishes with result -1.
                    if (!muteStatusReqResult && retryMuteStatus >= RETRY_MAX) {
                        Tools.makeText(R.string.please_reconnect_device);
                        setResult(-1);
                        finish();
                        return;
                    }
                    // Once the reply has arrived, the pending delayed message does nothing, which
                    // ends the loop.
                    if (!muteStatusReqResult) {
                        UdR.req2022_202B();
                        sendEmptyMessageDelayed(8226, 500);
                        retryMuteStatus++;
                    }
                } else if (msg.what == 8236) {
                    if (!limitEnableReqResult && retryLimitEnable >= RETRY_MAX) {
                        Tools.makeText(R.string.please_reconnect_device);
                        setResult(-1);
                        finish();
                        return;
                    }
                    if (!limitEnableReqResult) {
                        UdR.req202C_2034();
                        sendEmptyMessageDelayed(8236, 500);
                        retryLimitEnable++;
                    }

                }
            }
        };

        readMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (isFinishing()) {
                    return;
                }
                int i1 = msg.arg1;

                // The user-mode message is handled before the fragment check, because it is what
                // creates and attaches the fragment.
                if (msg.what == 8245) {
                    userMode = i1;
                    setFragment(userMode);
                    return;
                }
                // Register updates that arrive before a fragment is attached are dropped. The
                // fields only change in the cases below.
                if (curFragment == null || !curFragment.isAdded()) {
                    return;
                }
                switch (msg.what) {
                    case 8226:
                        mute = i1;
                        curFragment.toggleMute(mute);

                        // When muted, the level display is forced to -100 after 500 ms. This
                        // overrides any level value applied just before.
                        if (mute == 1) {
                            tvNormal.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    curFragment.setLevelProgress(-100);
                                }
                            }, 500);
                        }
                        break;
                    case 8244:
                        level = i1;
                        // Converted the same way as level in the block read, so both paths store
                        // the same scale.
                        level = Util.paramToValue(level);
                        curFragment.setLevelProgress(level);
                        break;
                    case 8240:
                        gain = i1;
                        curFragment.setGainProgress(gain);

                        break;
                    case 8227:
                        // Base gain is applied only when the advanced fragment is showing.
                        // Otherwise the message is ignored and the field keeps its old value.
                        if (curFragment instanceof AdFragment) {
                            Tools.loge("switch DActivity =" + gainBase);
                            gainBase = i1;
                            curFragment.setGainBaseProgress(gainBase);
                        }
                        break;
                    case 8229:
                        // The EQ mode is stored in every mode, but only the advanced fragment
                        // redraws it.
                        eqMode = i1;
                        if (curFragment instanceof AdFragment) {
                            ((AdFragment) curFragment).resetEqModeView(eqMode);
                        }
                        break;

                    case 8241:
                        mix = i1;
                        mix = Util.paramToValue(mix);
                        curFragment.setRemixProgress(mix);
                        break;

                }
            }
        };

        // Writes the settings in sequence: user mode, gains, compressor/limiter, tone
        writeMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 8227:
                        UdR.continuouslyWrite(8227, gainBase, gainAdv);
                        writeMainHandler.sendEmptyMessageDelayed(8230, 150);
                        break;
                    case 8230:
                        if (userMode == 0) {
                            // Threshold and max gain are stored after paramToValue, so they are
                            // converted with valueToParam before writing.
                            UdR.continuouslyWrite(8230,
                                    compEnable, Util.valueToParam(compThreshold), Util.valueToParam(compMaxGain),
                                    compAttack, compRelease, compRate,
                                    limitEnable, Util.valueToParam(limitThreshold), limitAttack, limitRelease);
                            writeMainHandler.sendEmptyMessageDelayed(8242, 150);
                        } else if (userMode == 1) {
                            // In advanced mode the compressor and limiter are reset to fixed
                            // values and written starting at 8229 with eqMode first. No 8242 is
                            // queued after this, so tone and dis are not written in this mode.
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
                            UdR.continuouslyWrite(8229, eqMode, compEnable, Util.valueToParam(compThreshold), Util.valueToParam(compMaxGain),
                                    compAttack, compRelease, compRate, limitEnable, Util.valueToParam(limitThreshold), limitAttack, limitRelease);
                        }

                        break;
                    case 8242:
                        // Last step of the chain. Nothing is queued after it.
                        UdR.continuouslyWrite(8242, tone, dis);
                        break;
                    case 8245:
                        UdR.setUserMode(userMode);
                        writeMainHandler.sendEmptyMessageDelayed(8227, 150);
                        break;
                }
            }
        };

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching the listener and cancelling both retry loops stops requests while the screen
        // is hidden. onResume restarts them from zero.
        Ucmm.getInstance().setDataListener(null);
        serviceHandler.removeMessages(8226);
        serviceHandler.removeMessages(8236);
    }

    @Override
    public void onClick(View v) {
        // Clicks are handled only when ViewUtil.validInterval(200) allows them.
        if (ViewUtil.validInterval(200)) {
            switch (v.getId()) {
                case R.id.iv_back:
                    finish();
                    break;
                case R.id.ll_advanced:
                    // Choosing the mode already shown does nothing, so no write chain is sent.
                    if (curFragment instanceof AdFragment) {
                        break;
                    } else {
                        switchMode(1);
                        setFragment(1);
                    }
                    break;

                case R.id.ll_normal:
                    if (curFragment instanceof LFragment) {
                        break;
                    } else {
                        switchMode(0);
                        setFragment(0);
                    }
                    break;
                case R.id.bt_upgradeActivity:
                    // Started through the launcher so its result reaches the callback registered
                    // in onCreate.
                    Intent intent = new Intent(this, AActivity.class);
                    launcher.launch(intent);
                    break;
            }
        }
    }


    /**
     * Swaps gain values between modes. With gainBase 70, switching to 0 gives gainAdv 70 and
     * gainBase 100, and switching back to 1 restores gainBase 70. The compressor threshold depends
     * on the mode and, in mode 0, on dis.
     */
    public void switchMode(int mode) {
        this.userMode = mode;
        if (mode == 0) {
            gainAdv = gainBase;
            gainBase = 100;
            if (dis == 2) {
                compThreshold = Util.paramToValue(1800);
            } else {
                compThreshold = Util.paramToValue(2000);
            }
        } else if (mode == 1) {
            gainBase = gainAdv;
            compThreshold = Util.paramToValue(2000);
        }
        Tools.loge("switch = gainBase = " + gainBase + "--gainAdv = " + gainAdv);
        // Posting only queues the chain, which runs on the main looper after this method returns.
        // So the defaults assigned below are already in place when step 8230 writes them.
        writeMainHandler.sendEmptyMessage(8245);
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
     * The text color and the icon's color filter are set to the same color resource.
     */
    private void updateColor(TextView textView, ImageView imageView, int color) {
        ViewUtil.setTextColor(textView, color);
        ViewUtil.setColorFilter(imageView, color);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears pending retries before quitting the background looper. The handlers are nulled so
        // the listener's null checks skip any later reply.
        serviceHandler.removeCallbacksAndMessages(null);
        serviceHandler.getLooper().quit();
        serviceHandler = null;
        readMainHandler.removeCallbacksAndMessages(null);
        readMainHandler = null;
    }
}
