/*
 * Shows and edits the settings of a USB-connected audio device, held as int fields that a normal
 * fragment and an advanced fragment read and change through the getters and setters. On resume it
 * registers a data listener, then reads two ten-register blocks in turn on a background handler
 * thread, retrying each every 500 ms. The first block's reply starts the second read, and the
 * second block's reply picks the fragment from the device's user mode. Single-register replies
 * reach readMainHandler, which updates a field and the visible fragment. Changing mode writes the
 * mode and then the settings back as a chain of messages 150 ms apart.
 */
package com.jalvelor.app.project.pd400.activities;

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
import com.jalvelor.app.project.pd400.fragment.PX400AdvancedFragment;
import com.jalvelor.app.project.pd400.fragment.PX400BaseFragment;
import com.jalvelor.app.project.pd400.fragment.PX400NormalFragment;
import com.jalvelor.app.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class PX400MainActivity extends BaseActivity implements View.OnClickListener {


    /**
     * How many read requests are sent per block before giving up. With 500 ms between attempts, a
     * block that never answers ends the activity about 2.5 s after its first request.
     */
    public static final int RETRY_MAX = 5;
    /**
     * Each field mirrors one device register. The non-zero starting values (-100, -80, -40, 3) are
     * kept only until the block reads overwrite them.
     */
    int level = -100;
    int gain;
    int mix = -100;
    int gainBase;
    int gainAdv;
    int eqMode;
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
    int mute;
    int tone = 3;
    int dis;
    /**
     * 0 selects the normal fragment and 1 the advanced one. It is loaded from the last register of
     * the second block and changed by switchMode.
     */
    int userMode;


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

    ImageView ivNormal, ivAdv;
    private PX400BaseFragment curFragment;
    private PX400NormalFragment normalFragment;
    private PX400AdvancedFragment advancedFragment;
    TextView tvNormal, tvAdv;

    /**
     * Captured once in onCreate and pushed back to the shared connection manager in every
     * onResume, so the manager's selected model matches this screen whenever it returns to the
     * foreground.
     */
    String currentSelectModelCode;

    /**
     * Attempts made so far for the first and second block reads. They are reset to 0 in onResume
     * so that each visit gets a fresh set of RETRY_MAX attempts.
     */
    private int retryMuteStatus;
    private int retryLimitEnable;
    private Handler serviceHandler;


    /**
     * Set by the data listener when a block's reply arrives. The serviceHandler loop reads them to
     * stop retrying.
     */
    private boolean muteStatusReqResult;
    private boolean limitEnableReqResult;

    /**
     * Request code 1 lets the caller detect the RESULT_OK that is set when the reads fail and the
     * activity closes itself.
     */
    public static void goToActivity(Activity context) {
        Intent intent = new Intent(context, PX400MainActivity.class);
        context.startActivityForResult(intent, 1);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.px400_main);
        findViewById(R.id.ll_normal).setOnClickListener(this);
        findViewById(R.id.ll_advanced).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tvNormal = findViewById(R.id.tv_normal);
        ivNormal = findViewById(R.id.iv_normal);
        tvAdv = findViewById(R.id.tv_adv);
        ivAdv = findViewById(R.id.iv_adv);
        findViewById(R.id.iv_back).setOnClickListener(this);
        String deviceName = UsbConnectionManagerMap.getInstance().getSelectedDeviceName();
        TextView tvDevice = findViewById(R.id.tv_device_name);
        tvDevice.setText(deviceName);
        // The background handler must exist before onResume, which posts the first read to it.
        initMyHandler();
        currentSelectModelCode = UsbConnectionManagerMap.getInstance().getCurrentSelectModelCode();
    }

    /**
     * Fragments are created on first use and reused afterwards. The tab colours are swapped so
     * only the chosen tab shows the selected colour. Any mode other than 0 is treated as advanced.
     */
    private void setFragment(int mode) {
        HelpTools.loge("setFragment = " + mode);
        if (mode == 0) {
            if (normalFragment == null) {
                normalFragment = PX400NormalFragment.newInstance();
            }
            curFragment = normalFragment;
            updateColor(tvNormal, ivNormal, R.color.selected);
            updateColor(tvAdv, ivAdv, R.color.white);
        } else {
            if (advancedFragment == null) {
                advancedFragment = PX400AdvancedFragment.newInstance();
            }
            curFragment = advancedFragment;
            updateColor(tvNormal, ivNormal, R.color.white);
            updateColor(tvAdv, ivAdv, R.color.selected);
        }
        // commitAllowingStateLoss lets this run from a handler message that arrives after the
        // activity state has been saved, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame, curFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Maps the words of the first block in order. Index i holds register 8226 + i, which is why
     * single-register replies for 8227 and 8229 update gainBase and eqMode. If there are fewer
     * than ten words, the remaining fields keep their old values, and words beyond index 9 are
     * ignored.
     */
    private void init2022_202BData(List<byte[]> tempList) {
        for (int i = 0; i < tempList.size(); i++) {
            int value = DataConvertUtil.bytToInt(tempList.get(i));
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
                    // Threshold and max gain arrive as raw parameters and are stored converted.
                    // The write path turns them back with valueToParam.
                    compThreshold = DataConvertUtil.paramToValue(value);
                    HelpTools.loge("compThreshold = " + compThreshold);
                    break;
                case 6:
                    compMaxGain = DataConvertUtil.paramToValue(value);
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
     * Same mapping for the second block starting at 8236, so gain, mix and level sit at 8240, 8241
     * and 8244, matching the cases in readMainHandler. Index 9 (8245) carries the user mode.
     */
    private void init202C_2034(List<byte[]> tempList) {
        for (int i = 0; i < tempList.size(); i++) {
            int value = DataConvertUtil.bytToInt(tempList.get(i));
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

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the counters and flags here restarts both block reads each time the activity
        // returns to the foreground.
        retryMuteStatus = 0;
        retryLimitEnable = 0;
        muteStatusReqResult = false;
        limitEnableReqResult = false;
        UsbConnectionManagerMap.getInstance().setCurrentSelectModelCode(currentSelectModelCode);
        UsbConnectionManagerMap.getInstance().setDataReceiverListener(new DataReceiverListener() {
            @Override
            public void receiver(byte[] content) {
                if (isFinishing()) return;
                // Byte 5 of the frame is the command code: 6 is a multi-register read reply and 3
                // a single-register reply. Frames with any other code are ignored.
                int requestCmd = content[5];
                if (requestCmd == 6) {
                    final byte[] temData = DataConvertUtil.parseData(content);
                    HelpTools.loge("req_continuous_read " + HelpTools.bytes2hex(content));
                    List<byte[]> tempList = new ArrayList<>();
                    // Splits the payload into 2-byte register words. For example, 20 bytes give 10
                    // pairs, and an odd trailing byte is dropped.
                    for (int i = 0; i < temData.length - 1; i += 2) {
                        tempList.add(new byte[]{temData[i], temData[i + 1]});
                    }
                    int addr = DataConvertUtil.getAddress(content);
                    // Setting the flag before the next read is posted stops the first block's
                    // retry loop on its next tick.
                    if (addr == 8226) {
                        muteStatusReqResult = true;
                        init2022_202BData(tempList);
                        // Chains the second block's read only after the first has answered, so
                        // both reads never run at the same time.
                        if (serviceHandler != null)
                            serviceHandler.sendEmptyMessage(8236);
                    } else if (addr == 8236) {
                        limitEnableReqResult = true;
                        init202C_2034(tempList);
                        // The user mode has just been parsed into userMode. Posting it as arg1
                        // moves fragment selection onto the main thread.
                        Message message = Message.obtain();
                        message.what = 8245;
                        message.arg1 = userMode;
                        if (readMainHandler != null) {
                            readMainHandler.sendMessage(message);
                        }
                    }

                } else if (requestCmd == 3) {
                    if (readMainHandler != null) {
                        final byte[] temData = DataConvertUtil.parseData(content);
                        int value = DataConvertUtil.bytToInt(temData);
                        int addr = DataConvertUtil.getAddress(content);
                        Message message = Message.obtain();
                        message.what = addr;
                        message.arg1 = value;
                        readMainHandler.sendMessage(message);
                    }
                }
            }
        });
        // Starts the first block's read loop. The data listener must be registered above before
        // any reply can come back.
        if (serviceHandler != null)
            serviceHandler.sendEmptyMessage(8226);
    }

    /**
     * Runs the read retry loop off the main thread. Each message either sends one request and
     * reschedules itself, or stops once the block's reply flag is set.
     */
    private void initMyHandler() {
        HandlerThread handlerThread = new HandlerThread("DM30MainActivity");
        handlerThread.start();
        serviceHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (isFinishing()) return;
                if (msg.what == 8226) {
                    // With no reply, attempts run at 0, 500, 1000, 1500 and 2000 ms, raising the
                    // counter to 5. The tick at 2500 ms falls to the else branch. Once the flag is
                    // set, the message does nothing and the loop ends.
                    if (muteStatusReqResult || retryMuteStatus < RETRY_MAX) {
                        if (!muteStatusReqResult) {
                            UsbDataRequest.req2022_202B();
                            sendEmptyMessageDelayed(8226, 500);
                            retryMuteStatus++;
                        }
                    } else {
                        // After RETRY_MAX unanswered requests, the user is told to reconnect and
                        // the activity closes with RESULT_OK.
                        HelpTools.makeText(R.string.please_reconnect_device);
                        setResult(RESULT_OK);
                        finish();
                    }
                } else if (msg.what == 8236) {
                    if (limitEnableReqResult || retryLimitEnable < RETRY_MAX) {
                        if (!limitEnableReqResult) {
                            UsbDataRequest.req202C_2034();
                            sendEmptyMessageDelayed(8236, 500);
                            retryLimitEnable++;
                        }
                    } else {
                        HelpTools.makeText(R.string.please_reconnect_device);
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }
        };
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Detaching the listener and clearing pending retries stops all reads while the activity
        // is hidden. onResume starts them again.
        UsbConnectionManagerMap.getInstance().setDataReceiverListener(null);
        if (serviceHandler != null)
            serviceHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onClick(View v) {
        // Taps closer together than the 200 ms interval are ignored.
        if (!ViewUtil.validInterval(200)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.ll_normal) {
            // Tapping the tab already shown sends nothing to the device.
            if (curFragment instanceof PX400NormalFragment) return;
            switchMode(0);
            setFragment(0);
        } else if (id == R.id.ll_advanced) {
            if (curFragment instanceof PX400AdvancedFragment) return;
            switchMode(1);
            setFragment(1);
        }
    }

    /**
     * The gain values are remapped before the write chain runs. For example, with gainBase 80 and
     * gainAdv 60, mode 0 gives gainAdv 80 and gainBase 100, while mode 1 gives gainBase 60. The
     * chain then writes the mode first and the settings afterwards.
     */
    public void switchMode(int mode) {
        userMode = mode;
        if (userMode == 0) {
            gainAdv = gainBase;
            gainBase = 100;
        } else if (userMode == 1) {
            gainBase = gainAdv;
        }
        HelpTools.loge("switch = gainBase = " + gainBase + "--gainAdv = " + gainAdv);
        writeMainHandler.sendEmptyMessage(8245);
    }

    private void updateColor(TextView tv, ImageView iv, int color) {
        ViewUtil.setTextColor(tv, color);
        ViewUtil.setColorFilter(iv, color);
    }

    /**
     * Applies device values on the main thread. Message 8245 selects the fragment, and every other
     * code is a register address that is applied only while a fragment is attached.
     */
    Handler readMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            int value = msg.arg1;
            if (msg.what == 8245) {
                userMode = value;
                setFragment(userMode);
            } else if (curFragment != null && curFragment.isAdded()) {
                switch (msg.what) {
                    case 8226:
                        mute = value;
                        curFragment.toggleMute(mute);
                        //静音时延时500ms后将音量显示置为-100
                        if (mute == 1) {
                            // curFragment is read when the runnable runs, so the -100 level goes
                            // to whichever fragment is shown 500 ms later.
                            tvNormal.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    curFragment.setLevelProgress(-100);
                                }
                            }, 500);
                        }
                        break;
                    case 8227:
                        // The base gain from the device is applied only while the advanced
                        // fragment is shown. Otherwise gainBase keeps its current value.
                        if (curFragment instanceof PX400AdvancedFragment) {
                            HelpTools.loge("switch DM30MainActivity =" + gainBase);
                            gainBase = value;
                            curFragment.setGainBaseProgress(gainBase);
                        }
                        break;
                    case 8229:
                        eqMode = value;
                        if (curFragment instanceof PX400AdvancedFragment) {
                            ((PX400AdvancedFragment) curFragment).resetEqModeView(eqMode);
                        }
                        break;
                    case 8240:
                        gain = value;
                        curFragment.setGainProgress(gain);
                        break;
                    case 8241:
                        mix = DataConvertUtil.paramToValue(value);
                        curFragment.setRemixProgress(mix);
                        break;
                    case 8244:
                        level = DataConvertUtil.paramToValue(value);
                        curFragment.setLevelProgress(level);
                        break;
                }
            }
        }
    };
    /**
     * Writes settings as a timed chain: 8245 writes the mode, then 8227 the two gains, then 8230
     * the block settings, each 150 ms after the previous step. In mode 0 the chain ends with 8242
     * for tone and dis.
     */
    Handler writeMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int intervalStamp = 150;
            switch (msg.what) {
                case 8227:
                    UsbDataRequest.continuouslyWrite(msg.what, gainBase, gainAdv);
                    writeMainHandler.sendEmptyMessageDelayed(8230, intervalStamp);
                    break;
                case 8230:

                    // Mode 0 writes ten consecutive registers from 8230, covering the compressor
                    // and limiter values up to 8239. Mode 1 starts one register earlier to include
                    // eqMode and ends the chain without writing tone and dis.
                    if (userMode == 0) {
                        UsbDataRequest.continuouslyWrite(msg.what, compEnable, DataConvertUtil.valueToParam(compThreshold), DataConvertUtil.valueToParam(compMaxGain), compAttack, compRelease, compRate, limitEnable, DataConvertUtil.valueToParam(limitThreshold), limitAttack, limitRelease);
                        writeMainHandler.sendEmptyMessageDelayed(8242, intervalStamp);
                    } else if (userMode == 1) {
                        UsbDataRequest.continuouslyWrite(8229, eqMode, compEnable, DataConvertUtil.valueToParam(compThreshold), DataConvertUtil.valueToParam(compMaxGain), compAttack, compRelease, compRate, limitEnable, DataConvertUtil.valueToParam(limitThreshold), limitAttack, limitRelease);
                    }
                    break;
                case 8242:
                    UsbDataRequest.continuouslyWrite(msg.what, tone, dis);
                    break;
                case 8245:
                    UsbDataRequest.setUserMode(userMode);
                    writeMainHandler.sendEmptyMessageDelayed(8227, intervalStamp);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends the background thread. Nulling the handlers makes the data
        // listener's null checks skip any late replies.
        serviceHandler.removeCallbacks(null);
        serviceHandler.getLooper().quit();
        serviceHandler = null;
        readMainHandler.removeCallbacks(null);
        readMainHandler = null;
    }
}
