/*
 * Drives the advanced audio settings screen: headphone volume, gain, limiter and compressor
 * thresholds with full-screen detail dialogs, four EQ presets, a remix toggle and a segmented
 * level meter. User changes arrive through onClick and setProgress, which store each value on the
 * hosting activity and send it through UsbDataRequest. Values pushed from outside come in through
 * setGainProgress, setGainBaseProgress, setRemixProgress and setLevelProgress, which update
 * widgets while flags keep the value from being sent back. onResume rebuilds the widgets from the
 * activity's stored values and attaches the seek bar and toggle listeners once.
 */
package com.jalvelor.app.project.dm30.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.business.HelpTools;
import com.jalvelor.app.business.JalvelorApplication;
import com.jalvelor.app.business.UsbDataRequest;
import com.jalvelor.app.utils.ViewUtil;

public class DM30AdvancedFragment extends DM30BaseFragment {
    public static final String TAG = "DM30AdvancedFragment";

    /**
     * No arguments are attached; the fragment reads all of its state from the activity in initView
     * and onResume.
     */
    public static DM30AdvancedFragment newInstance() {
        DM30AdvancedFragment fragment = new DM30AdvancedFragment();

        return fragment;
    }

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so widgets and listeners are built
        // once. On a later call the cached view is detached from its old parent, because a view
        // that still has a parent cannot be added to the new container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.dm30_advanced, null);
            initView();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    ImageView ivLimiterSwitch, ivCompSwitch, ivLimiter, ivCompressor, ivEq1, ivEq2, ivEq3, ivEq4;
    TextView tvEqValue, tvVolumeValue;
    LinearLayout vLevel;
    ToggleButton tbRemix;
    SeekBar sbEarPhoneVolume, sbGain, sbLimiter, sbCompressor;
    TextView tvGainMs, tvLimiterMs, tvCompMs;

    /**
     * Looks up the widgets once per inflated view and routes their clicks to this fragment's
     * onClick. The limiter and compressor bars start disabled, and ivLimiter and ivCompressor get
     * no click listener here; setLimiter and setComp, called from onResume, enable them only while
     * switched on.
     */
    private void initView() {
        HelpTools.loge("Adv initView");
        ivVolume = rootView.findViewById(R.id.iv_volume);
        tvVolumeValue = rootView.findViewById(R.id.tv_earphone_volume);

        ivLimiterSwitch = rootView.findViewById(R.id.iv_limiter_switch);
        ivCompSwitch = rootView.findViewById(R.id.iv_comp_switch);
        ivLimiter = rootView.findViewById(R.id.iv_limiter);
        ivCompressor = rootView.findViewById(R.id.iv_compressor);

        tvEqValue = rootView.findViewById(R.id.tv_eq_value);
        ivEq1 = rootView.findViewById(R.id.iv_eq1);
        ivEq2 = rootView.findViewById(R.id.iv_eq2);
        ivEq3 = rootView.findViewById(R.id.iv_eq3);
        ivEq4 = rootView.findViewById(R.id.iv_eq4);

        ivEq1.setOnClickListener(this);
        ivEq2.setOnClickListener(this);
        ivEq3.setOnClickListener(this);
        ivEq4.setOnClickListener(this);

        ivVolume.setOnClickListener(this);
        rootView.findViewById(R.id.ll_limiter_switch).setOnClickListener(this);
        rootView.findViewById(R.id.ll_comp_switch).setOnClickListener(this);

        sbEarPhoneVolume = rootView.findViewById(R.id.sb_earphone_volume);

        vLevel = rootView.findViewById(R.id.v_level);

        tbRemix = rootView.findViewById(R.id.tb_mix);

        sbGain = rootView.findViewById(R.id.sb_gain);
        sbLimiter = rootView.findViewById(R.id.sb_limiter);
        sbCompressor = rootView.findViewById(R.id.sb_compressor);
        sbLimiter.setEnabled(false);
        sbCompressor.setEnabled(false);

        tvGainMs = rootView.findViewById(R.id.tv_gain_ms);
        tvLimiterMs = rootView.findViewById(R.id.tv_limiter_ms);
        tvCompMs = rootView.findViewById(R.id.tv_compressor_ms);
        // seek bar progress is the threshold shifted by 40 (limiter) and 80 (compressor)
        sbLimiter.setProgress(activity.getLimitThreshold() + 40);
        // Example: a compressor threshold of -30 dB is stored as progress 50, and setProgress
        // subtracts 80 to get it back. No listener from this class is attached until onResume, so
        // these first values are not sent to the device.
        sbCompressor.setProgress(activity.getCompThreshold() + 80);
        // setLevelProgress later casts each child of vLevel to a LinearLayout whose first child
        // has a GradientDrawable background, so the segments added here must have that shape.
        addLevelView(vLevel);
    }

    /**
     * Limiter dialog widgets. They are reassigned each time showLimiterDialog runs and are read by
     * setProgress and writeMainHandler, so they always refer to the most recently opened dialog.
     */
    TextView tvLimiterThresholdMs, tvLimiterStartTimedMs, tvLimiterResumeTimedMs;
    SeekBar sbLimiterThreshold, sbLimiterStartTime, sbLimiterResumeTime;

    /**
     * Opens a full-screen dialog with threshold, attack and release bars seeded from the activity.
     * Tapping the top area or confirm dismisses it after a 200 ms debounce, and reset starts the
     * step-by-step reset chain on writeMainHandler.
     */
    private void showLimiterDialog() {
        Dialog dialog = new Dialog(rootView.getContext(), R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.px400_limiter_more_dialog);

        // Colouring the navigation bar only works from Lollipop on; any exception is just printed
        // so the dialog still opens.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Window window = dialog.getWindow();
                if (window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setNavigationBarColor(ContextCompat.getColor(JalvelorApplication.getInstance(), R.color.black));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.v_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.validInterval(200)) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        // The views are looked up after show(), and the fields point at this dialog's widgets from
        // here on.
        tvLimiterThresholdMs = dialog.findViewById(R.id.tv_limiter_threshold_ms);
        tvLimiterStartTimedMs = dialog.findViewById(R.id.tv_limiter_start_time_ms);
        tvLimiterResumeTimedMs = dialog.findViewById(R.id.tv_limiter_resume_time_ms);

        sbLimiterThreshold = dialog.findViewById(R.id.sb_limiter_threshold);
        sbLimiterStartTime = dialog.findViewById(R.id.sb_limiter_start_time);
        sbLimiterResumeTime = dialog.findViewById(R.id.sb_limiter_resume_time);

        // The threshold uses the same +40 offset as sbLimiter, so -10 dB becomes progress 30.
        // Attack and release are used as they are, in ms.
        sbLimiterThreshold.setProgress(activity.getLimitThreshold() + 40);
        sbLimiterStartTime.setProgress(activity.getLimitAttack());
        sbLimiterResumeTime.setProgress(activity.getLimitRelease());

        tvLimiterThresholdMs.setText(activity.getLimitThreshold() + getString(R.string.db));
        tvLimiterStartTimedMs.setText(activity.getLimitAttack() + getString(R.string.ms));
        tvLimiterResumeTimedMs.setText(activity.getLimitRelease() + getString(R.string.ms));

        // Listeners are attached only after seeding, so the setProgress calls above do not write
        // the same values back.
        addOnSeekBarChangeListener(sbLimiterThreshold);
        addOnSeekBarChangeListener(sbLimiterStartTime);
        addOnSeekBarChangeListener(sbLimiterResumeTime);

        dialog.findViewById(R.id.tv_limiter_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.validInterval(200)) {
                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.tv_limiter_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses this class's static validInterval and its own lastClickTime rather than
                // ViewUtil's debounce.
                if (validInterval(200)) {
                    // Starts a chain on the main thread: threshold to progress 0 (-40 dB), then
                    // attack 100 after 80 ms, then release 200 after another 80 ms. When these
                    // changes reach setProgress, the 80 ms spacing keeps each step outside its 50
                    // ms debounce for non-final changes.
                    writeMainHandler.sendEmptyMessage(LIMITER_THRESHOLD);
                }
            }
        });
    }

    /**
     * Message codes for writeMainHandler. Each one names the dialog bar that a reset step sets,
     * and they only need to be distinct within that handler.
     */
    private static final int COMP_THRESHOLD = 8231;
    private static final int COMP_MAX_GAIN = 8232;
    private static final int COMP_START_TIME = 8233;
    private static final int COMP_RESUME_TIME = 8234;
    private static final int COMP_RATIO = 8235;
    private static final int LIMITER_THRESHOLD = 8237;
    private static final int LIMITER_START_TIME = 8238;
    private static final int LIMITER_RESUME_TIME = 8239;
    /**
     * Static, so one timestamp is shared by every instance of this fragment.
     */
    private static long lastClickTime;

    /**
     * Returns false when the last accepted call was fewer than intervals ms ago. Otherwise it
     * records the current time and returns true. A rejected call leaves lastClickTime unchanged,
     * and a difference of zero or less counts as accepted. Example with 200: accepted at 1000,
     * then a call at 1150 is rejected and one at 1250 is accepted.
     */
    public static boolean validInterval(int intervals) {
        boolean intervalOk = true;
        if (System.currentTimeMillis() - lastClickTime < intervals
                && System.currentTimeMillis() - lastClickTime > 0) {
            intervalOk = false;
        } else {
            lastClickTime = System.currentTimeMillis();
        }
        return intervalOk;
    }

    // resets the dialog seek bars one after another, 80 ms apart
    Handler writeMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Compressor chain order is threshold 0 (-80 dB), attack 100, release 200, max gain 1
            // and then ratio 1, each step 80 ms after the one before; COMP_RATIO ends the chain.
            // Each case reads the dialog bar fields, so it acts on whichever dialog was opened
            // last.
            switch (msg.what) {
                case LIMITER_THRESHOLD:
                    sbLimiterThreshold.setProgress(0);
                    writeMainHandler.sendEmptyMessageDelayed(LIMITER_START_TIME, 80);
                    break;
                case LIMITER_START_TIME:
                    sbLimiterStartTime.setProgress(100);
                    writeMainHandler.sendEmptyMessageDelayed(LIMITER_RESUME_TIME, 80);
                    break;
                case LIMITER_RESUME_TIME:
                    sbLimiterResumeTime.setProgress(200);
                    break;
                case COMP_THRESHOLD:
                    sbCompThreshold.setProgress(0);
                    writeMainHandler.sendEmptyMessageDelayed(COMP_START_TIME, 80);
                    break;
                case COMP_START_TIME:
                    sbCompStartTime.setProgress(100);
                    writeMainHandler.sendEmptyMessageDelayed(COMP_RESUME_TIME, 80);
                    break;
                case COMP_RESUME_TIME:
                    sbCompResumeTime.setProgress(200);
                    writeMainHandler.sendEmptyMessageDelayed(COMP_MAX_GAIN, 80);
                    break;
                case COMP_RATIO:
                    sbCompRatio.setProgress(1);
                    break;
                case COMP_MAX_GAIN:
                    sbCompMaxGain.setProgress(1);
                    writeMainHandler.sendEmptyMessageDelayed(COMP_RATIO, 80);
                    break;
            }
        }
    };

    /**
     * Compressor dialog widgets, reassigned on each showCompressorDialog call and read by
     * setProgress and writeMainHandler.
     */
    TextView tvCompThresholdMs, tvCompStartTimedMs, tvCompResumeTimedMs, tvCompRatioMs, tvCompMaxGainMs;
    SeekBar sbCompThreshold, sbCompStartTime, sbCompResumeTime, sbCompRatio, sbCompMaxGain;

    /**
     * Works like showLimiterDialog, but with five bars: threshold, attack, release, ratio and max
     * gain. Reset starts the COMP_THRESHOLD chain.
     */
    private void showCompressorDialog() {
        Dialog dialog = new Dialog(rootView.getContext(), R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.px400_compressor_more_dialog);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Window window = dialog.getWindow();
                if (window != null) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setNavigationBarColor(ContextCompat.getColor(JalvelorApplication.getInstance(), R.color.black));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.v_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.validInterval(200)) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        tvCompThresholdMs = dialog.findViewById(R.id.tv_comp_threshold_ms);
        tvCompStartTimedMs = dialog.findViewById(R.id.tv_comp_start_time_ms);
        tvCompResumeTimedMs = dialog.findViewById(R.id.tv_comp_resume_time_ms);
        tvCompRatioMs = dialog.findViewById(R.id.tv_comp_ratio_ms);
        tvCompMaxGainMs = dialog.findViewById(R.id.tv_comp_max_gain_ms);

        sbCompThreshold = dialog.findViewById(R.id.sb_comp_threshold);
        sbCompStartTime = dialog.findViewById(R.id.sb_comp_start_time);
        sbCompResumeTime = dialog.findViewById(R.id.sb_comp_resume_time);
        sbCompRatio = dialog.findViewById(R.id.sb_comp_ratio);
        sbCompMaxGain = dialog.findViewById(R.id.sb_comp_max_gain);

        // The threshold uses the +80 offset shared with sbCompressor, so -20 dB becomes progress
        // 60.
        sbCompThreshold.setProgress(activity.getCompThreshold() + 80);
        sbCompStartTime.setProgress(activity.getCompAttack());
        sbCompResumeTime.setProgress(activity.getCompRelease());
        sbCompRatio.setProgress(activity.getCompRate());
        sbCompMaxGain.setProgress(activity.getCompMaxGain());

        tvCompThresholdMs.setText(activity.getCompThreshold() + getString(R.string.db));
        tvCompStartTimedMs.setText(activity.getCompAttack() + getString(R.string.ms));
        tvCompResumeTimedMs.setText(activity.getCompRelease() + getString(R.string.ms));
        // The ratio is shown as progress to one, so progress 4 reads "4:1".
        tvCompRatioMs.setText(activity.getCompRate() + ":1");
        tvCompMaxGainMs.setText(activity.getCompMaxGain() + getString(R.string.db));

        // Attached after seeding, as in the limiter dialog, so opening the dialog sends nothing.
        addOnSeekBarChangeListener(sbCompThreshold);
        addOnSeekBarChangeListener(sbCompStartTime);
        addOnSeekBarChangeListener(sbCompResumeTime);
        addOnSeekBarChangeListener(sbCompRatio);
        addOnSeekBarChangeListener(sbCompMaxGain);

        dialog.findViewById(R.id.tv_comp_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.validInterval(200)) {
                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.tv_comp_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validInterval(200)) {
                    writeMainHandler.sendEmptyMessage(COMP_THRESHOLD);
                }
            }
        });
    }


    /**
     * First returns all four presets to the unpressed icon and normal background. It then gives
     * the preset whose id matches v its pressed icon and shows its name. A v that matches none of
     * the four ids only gets the selected background.
     */
    private void setEqMode(ImageView v) {

        ivEq1.setImageResource(R.drawable.eq1_n);
        ivEq2.setImageResource(R.drawable.eq2_n);
        ivEq3.setImageResource(R.drawable.eq3_n);
        ivEq4.setImageResource(R.drawable.eq4_n);

        ivEq1.setBackgroundResource(R.drawable.button_normal);
        ivEq2.setBackgroundResource(R.drawable.button_normal);
        ivEq3.setBackgroundResource(R.drawable.button_normal);
        ivEq4.setBackgroundResource(R.drawable.button_normal);

        if (ivEq1.getId() == v.getId()) {
            ivEq1.setImageResource(R.drawable.eq1_p);
            tvEqValue.setText(R.string.flat);
        } else if (ivEq2.getId() == v.getId()) {
            ivEq2.setImageResource(R.drawable.eq2_p);
            tvEqValue.setText(R.string.high_pass);
        } else if (ivEq3.getId() == v.getId()) {
            ivEq3.setImageResource(R.drawable.eq3_p);
            tvEqValue.setText(R.string.presence_boot);
        } else if (ivEq4.getId() == v.getId()) {
            ivEq4.setImageResource(R.drawable.eq4_p);
            tvEqValue.setText(getString(R.string.hpf_presence_boost));
        }

        v.setBackgroundResource(R.drawable.button_selected);
    }

    /**
     * With a value in is, 1 means on and anything else means off. Without one, it flips the
     * Boolean in v's tag; a missing or non-Boolean tag gives off. The result is stored back in the
     * tag so the next toggle can flip it, and v must be an ImageView for the icon cast.
     */
    private boolean toggleViewStatus(View v, int... is) {
        boolean b = false;
        if (is.length > 0) {
            b = is[0] == 1;
        } else {
            Object o = v.getTag();
            if (o instanceof Boolean) {
                b = !((boolean) o);
            }
        }
        if (b) {
            ((ImageView) v).setImageResource(R.drawable.check_p);
        } else {
            ((ImageView) v).setImageResource(R.drawable.check_n);
        }
        v.setTag(b);
        return b;
    }

    @Override
    public void onClick(View v) {
        // All clicks on this screen share one 200 ms debounce.
        if (!ViewUtil.validInterval(200)) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_volume:
                // isMute is 1 when toggleMute returns false. In that case the meter is cleared to
                // -100 after 500 ms.
                int isMute = toggleMute() ? 0 : 1;
                if (1 == isMute) {
                    ivVolume.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable can run after the fragment is detached, and
                            // getResources inside setLevelProgress would then throw, hence the
                            // isAdded check.
                            if (isAdded()) setLevelProgress(-100);
                        }
                    }, 500);
                }
                activity.setMute(isMute);
                UsbDataRequest.setMute(isMute);
                break;
            case R.id.ll_limiter_switch:
                // Passing no value makes setLimiter flip the switch from its tag and send the new
                // state to the device.
                setLimiter(false);
                break;
            case R.id.iv_limiter:
                showLimiterDialog();
                break;
            case R.id.ll_comp_switch:
                setComp(false);
                break;
            case R.id.iv_compressor:
                showCompressorDialog();
                break;

            // The EQ indices 0 to 3 go to the activity and the device first, then setEqMode
            // updates the preset views.
            case R.id.iv_eq1:
                activity.setEqMode(0);
                UsbDataRequest.setEqMode(0);
                setEqMode((ImageView) v);
                break;
            case R.id.iv_eq2:
                activity.setEqMode(1);
                UsbDataRequest.setEqMode(1);
                setEqMode((ImageView) v);
                break;
            case R.id.iv_eq3:
                activity.setEqMode(2);
                UsbDataRequest.setEqMode(2);
                setEqMode((ImageView) v);
                break;
            case R.id.iv_eq4:
                activity.setEqMode(3);
                UsbDataRequest.setEqMode(3);
                setEqMode((ImageView) v);
                break;
        }
    }

    /**
     * Sets the limiter switch and shows its state. When on, ivLimiter opens the dialog, sbLimiter
     * accepts input, and its progress layer and icon are tinted button_selected. When off, the
     * click listener is removed and both are greyed. With isInit true (from onResume) the state is
     * only stored on the activity and not sent to the device.
     */
    private void setLimiter(boolean isInit, int... is) {

        // mutate gives this view its own drawable state, so the colour filter does not spread to
        // other views that use the same resource.
        Drawable drawable = (ivLimiter.getDrawable()).mutate();

        LayerDrawable progressDrawable = (LayerDrawable) (sbLimiter.getProgressDrawable()).mutate();

        boolean b = toggleViewStatus(ivLimiterSwitch, is);
        if (b) {
            ivLimiter.setOnClickListener(this);
            sbLimiter.setEnabled(true);
            // Layer 1 of the progress drawable gets the tint, so the drawable must be a
            // LayerDrawable with at least two layers.
            progressDrawable.getDrawable(1)
                    .setColorFilter(getResources().getColor(R.color.button_selected, null),
                            PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(getResources().getColor(R.color.button_selected, null),
                    PorterDuff.Mode.SRC_ATOP);
            activity.setLimitEnable(1);
            if (!isInit)
                UsbDataRequest.setLimitEnable(1);
        } else {
            ivLimiter.setOnClickListener(null);
            sbLimiter.setEnabled(false);
            progressDrawable.getDrawable(1)
                    .setColorFilter(getResources().getColor(R.color.unavailable_seek_progress, null),
                            PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(getResources().getColor(R.color.button_normal, null),
                    PorterDuff.Mode.SRC_ATOP);
            activity.setLimitEnable(0);
            if (!isInit)
                UsbDataRequest.setLimitEnable(0);
        }
    }

    /**
     * Same switch logic as setLimiter, applied to the compressor switch, icon, main bar and enable
     * state.
     */
    private void setComp(boolean isInit, int... is) {
        LayerDrawable progressDrawable = (LayerDrawable) (sbCompressor.getProgressDrawable()).mutate();

        Drawable drawable = (ivCompressor.getDrawable()).mutate();

        boolean b = toggleViewStatus(ivCompSwitch, is);
        if (b) {
            ivCompressor.setOnClickListener(this);
            sbCompressor.setEnabled(true);
            progressDrawable.getDrawable(1)
                    .setColorFilter(getResources().getColor(R.color.button_selected, null),
                            PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(getResources().getColor(R.color.button_selected, null),
                    PorterDuff.Mode.SRC_ATOP);
            activity.setCompEnable(1);
            if (!isInit)
                UsbDataRequest.setCompEnable(1);
        } else {
            ivCompressor.setOnClickListener(null);
            sbCompressor.setEnabled(false);
            progressDrawable.getDrawable(1)
                    .setColorFilter(getResources().getColor(R.color.unavailable_seek_progress, null),
                            PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(getResources().getColor(R.color.button_normal, null),
                    PorterDuff.Mode.SRC_ATOP);
            activity.setCompEnable(0);
            if (!isInit)
                UsbDataRequest.setCompEnable(0);
        }
    }

    /**
     * Maps a stored EQ index from 0 to 3 to its preset view; any other value leaves the presets as
     * they are.
     */
    public void resetEqModeView(int i) {
        switch (i) {
            case 0:
                setEqMode(ivEq1);
                break;
            case 1:
                setEqMode(ivEq2);
                break;
            case 2:
                setEqMode(ivEq3);
                break;
            case 3:
                setEqMode(ivEq4);
                break;
        }

    }

    /**
     * Paints every segment grey, then lights count segments from the first one. Inputs below -40
     * clear the meter; other inputs are multiplied by 2.5, so -40 maps to -100 and 0 maps to 0.
     * Example with 30 segments and input -20: it becomes -50, count = 30 × 50 / 100 = 15, and all
     * 15 are green.
     */
    @Override
    public void setLevelProgress(int volumeProgress) {
        if (vLevel == null) {
            return;
        }
        for (int i = 0; i < vLevel.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) vLevel.getChildAt(i);
            View rl = ll.getChildAt(0);

            // Each segment's first child needs a GradientDrawable background for this cast and for
            // setColor.
            GradientDrawable gdBg = (GradientDrawable) rl.getBackground();
            gdBg.setColor(getResources().getColor(R.color.color_E6E6E6, null));

        }
        if (volumeProgress < -40) {
            volumeProgress = -100;
        } else {
            // Compound assignment casts back to int and truncates, so -3 becomes -7 rather than
            // -7.5.
            volumeProgress *= 2.5f;
        }
        int count = vLevel.getChildCount() * (volumeProgress + 100) / 100;

        for (int i = 0; i < count; i++) {
            LinearLayout ll = (LinearLayout) vLevel.getChildAt(i);
            // A positive input makes count larger than the number of children (input 10 gives 30 ×
            // 125 / 100 = 37), and getChildAt returns null past the end, so those indices are
            // skipped.
            if (null == ll) {
                HelpTools.loge("Advanced:null=" + i);
                continue;
            }
            View rl = ll.getChildAt(0);
            GradientDrawable gdBg = (GradientDrawable) rl.getBackground();
            if (null == gdBg) {
                continue;
            }
            // Segments 0 to 18 are green, 19 to 22 use the selected colour and 23 onwards are red.
            if (i < 19) {
                gdBg.setColor(getResources().getColor(R.color.green, null));
            } else if (i >= 19 && i <= 22) {
                gdBg.setColor(getResources().getColor(R.color.selected, null));
            } else {
                gdBg.setColor(getResources().getColor(R.color.red, null));
            }
        }

    }

    /**
     * The flag is cleared while setChecked runs, so the checked-change listener stores the mix on
     * the activity without sending it to the device. A progress of zero or less means checked.
     */
    @Override
    public void setRemixProgress(int remixProgress) {
        if (tbRemix != null) {
            touchDragRemixProgress = false;
            tbRemix.setChecked(remixProgress <= 0 ? true : false);
            touchDragRemixProgress = true;
        }
    }

    /**
     * True means a change came from the user and must be sent; the external setters clear these
     * flags around their own widget updates.
     */
    boolean touchDragRemixProgress = true;
    boolean touchDragGainProgress = true;
    boolean touchDragGainBaseProgress = true;

    @Override
    public void setGainProgress(int boomVolume) {

        if (sbEarPhoneVolume != null) {
            // Clearing the flag makes the next sb_earphone_volume callback in setProgress treat
            // the change as coming from outside the UI. The value is shown but not written back to
            // the activity or the device, and the flag is set again once setProgress returns.
            touchDragGainProgress = false;
            tvVolumeValue.setText(boomVolume + "");
            sbEarPhoneVolume.setProgress(boomVolume);
            touchDragGainProgress = true;
        }
    }

    /**
     * Same pattern as setGainProgress for sbGain: the value is shown and the sb_gain case in
     * setProgress does not store or send it.
     */
    @Override
    public void setGainBaseProgress(int gainBaseProgress) {

        if (sbGain != null) {
            touchDragGainBaseProgress = false;
            tvGainMs.setText(gainBaseProgress + "");
            HelpTools.loge("switch = setGainBaseProgress = " + gainBaseProgress);
            sbGain.setProgress(gainBaseProgress);
            touchDragGainBaseProgress = true;
        }
    }

    /**
     * Rebuilds every widget from the activity's stored values each time the fragment resumes,
     * because the cached view may be showing values from before.
     */
    @Override
    public void onResume() {
        super.onResume();

        // When muted, the meter is cleared before the other widgets are restored.
        if (activity.getMute() == 1) {
            setLevelProgress(-100);
        }
        toggleMute(activity.getMute());
        resetEqModeView(activity.getEqMode());
        // These flags make setProgress swallow the callback for these two bars caused by the next
        // two calls. They are cleared right after, so they cannot swallow a later user change.
        sbEarPhoneVolumeInit = true;
        sbRemixInit = true;
        sbGainInit = true;
        sbEarPhoneVolume.setProgress(activity.getGain());
        sbGain.setProgress(activity.getGainBase());
        sbEarPhoneVolumeInit = false;
        sbGainInit = false;
        tvVolumeValue.setText(activity.getGain() + "");
        tvGainMs.setText(activity.getGainBase() + "");
        tvLimiterMs.setText(activity.getLimitThreshold() + getString(R.string.db));
        tvCompMs.setText(activity.getCompThreshold() + getString(R.string.db));
        // isInit true shows the stored enable states without sending them to the device again.
        setLimiter(true, activity.getLimitEnable());
        setComp(true, activity.getCompEnable());
        tbRemix.setChecked(activity.getMix() <= 0 ? true : false);
        setToggleButtonBg(tbRemix);

        // onResume runs on every return to the screen and the view is reused, so listeners are
        // attached only the first time.
        if (!addOnSeekBarListener) {

            addOnSeekBarChangeListener(sbEarPhoneVolume);
            addOnSeekBarChangeListener(sbGain);

            addOnSeekBarChangeListener(sbLimiter);
            addOnSeekBarChangeListener(sbCompressor);


            addOnCheckedChangeListener();

            addOnSeekBarListener = true;
        }
    }

    /**
     * Checked maps to mix 0 and unchecked to 100. The value is always stored on the activity, but
     * sent to the device only when touchDragRemixProgress is true.
     */
    private void addOnCheckedChangeListener() {
        tbRemix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setToggleButtonBg(tbRemix);
                int remixProgress = isChecked ? 0 : 100;
                activity.setMix(remixProgress);
                if (touchDragRemixProgress) {
                    UsbDataRequest.setRemix(remixProgress);
                }

            }
        });
    }

    /**
     * Guards the one-time listener setup in onResume.
     */
    private boolean addOnSeekBarListener = false;

    boolean sbEarPhoneVolumeInit = true;
    boolean sbRemixInit = true;
    boolean sbGainInit = true;

    /**
     * Handles changes from every seek bar on the screen and in the dialogs, by view id. The
     * do/while(false) lets break skip the work: a change within 50 ms of the last accepted one is
     * dropped unless isStopTrackingTouch is set, so the value on release always goes through.
     */
    @Override
    public void setProgress(SeekBar seekBar, int progress, boolean isStopTrackingTouch) {
        HelpTools.loge("setProgress begin pro = " + progress);
        // Swallows the single callback that follows the flag being set in onResume, then clears
        // the flag so later changes go through.
        if (sbEarPhoneVolume.getId() == seekBar.getId() && sbEarPhoneVolumeInit) {
            sbEarPhoneVolumeInit = false;
            return;
        }

        if (sbGain.getId() == seekBar.getId() && sbGainInit) {
            sbGainInit = false;
            return;
        }


        do {
            if (!ViewUtil.validInterval(50) && !isStopTrackingTouch) {
                break;
            }
            HelpTools.loge("setProgress end pro = " + progress);
            switch (seekBar.getId()) {
                case R.id.sb_earphone_volume:
                    tvVolumeValue.setText(progress + "");
                    // A false flag means setGainProgress set this value: it is only shown, and the
                    // flag is restored.
                    if (touchDragGainProgress) {
                        activity.setGain(progress);
                        UsbDataRequest.setVolume(progress);
                    } else {
                        touchDragGainProgress = true;
                    }
                    break;
                case R.id.sb_gain:
                    HelpTools.loge("switch  setProgress = " + progress);
                    if (touchDragGainBaseProgress) {
                        activity.setGainBase(progress);
                        UsbDataRequest.setGainBase(progress);
                        tvGainMs.setText(progress + "");
                    } else {
                        touchDragGainBaseProgress = true;
                    }

                    break;
                case R.id.sb_limiter:
                    // Progress 30 gives -10 dB here, the inverse of the +40 used when seeding.
                    int dbThreshold = progress - 40;
                    activity.setLimitThreshold(dbThreshold);
                    UsbDataRequest.setLimitThreshold(dbThreshold);
                    tvLimiterMs.setText(dbThreshold + getString(R.string.db));
                    break;
                case R.id.sb_limiter_threshold:
                    dbThreshold = progress - 40;
                    activity.setLimitThreshold(dbThreshold);
                    tvLimiterThresholdMs.setText(dbThreshold + getString(R.string.db));
                    tvLimiterMs.setText(dbThreshold + getString(R.string.db));
                    UsbDataRequest.setLimitThreshold(dbThreshold);
                    // Keeps the main sbLimiter in step with the dialog bar; if its listener
                    // reports the change, the sb_limiter case stores and sends the same dB value
                    // again.
                    sbLimiter.setProgress(progress);
                    break;
                case R.id.sb_limiter_start_time:
                    activity.setLimitAttack(progress);
                    UsbDataRequest.setLimitAttack(progress);
                    tvLimiterStartTimedMs.setText(progress + getString(R.string.ms));
                    break;
                case R.id.sb_limiter_resume_time:
                    activity.setLimitRelease(progress);
                    UsbDataRequest.setLimitRelease(progress);
                    tvLimiterResumeTimedMs.setText(progress + getString(R.string.ms));
                    break;
                case R.id.sb_compressor:
                    // Progress 50 gives -30 dB, the inverse of the +80 offset.
                    int dbCompThreshold = progress - 80;
                    activity.setCompThreshold(dbCompThreshold);
                    UsbDataRequest.setCompThreshold(dbCompThreshold);
                    tvCompMs.setText(dbCompThreshold + getString(R.string.db));
                    break;
                case R.id.sb_comp_threshold:
                    dbCompThreshold = progress - 80;
                    activity.setCompThreshold(dbCompThreshold);
                    tvCompThresholdMs.setText(dbCompThreshold + getString(R.string.db));
                    tvCompMs.setText(dbCompThreshold + getString(R.string.db));
                    UsbDataRequest.setCompThreshold(dbCompThreshold);
                    // Mirrors the dialog threshold onto the main compressor bar, as the limiter
                    // case does.
                    sbCompressor.setProgress(progress);
                    break;
                case R.id.sb_comp_start_time:
                    activity.setCompAttack(progress);
                    UsbDataRequest.setCompAttack(progress);
                    tvCompStartTimedMs.setText(progress + getString(R.string.ms));
                    break;
                case R.id.sb_comp_resume_time:
                    activity.setCompRelease(progress);
                    UsbDataRequest.setCompRelease(progress);
                    tvCompResumeTimedMs.setText(progress + getString(R.string.ms));
                    break;
                case R.id.sb_comp_ratio:
                    // The progress is the ratio's first term, so 4 is shown and sent as 4:1.
                    activity.setCompRate(progress);
                    tvCompRatioMs.setText(progress + ":1");
                    UsbDataRequest.setCompRate(progress);
                    break;
                case R.id.sb_comp_max_gain:
                    activity.setCompMaxGain(progress);
                    UsbDataRequest.setCompMaxGain(progress);
                    tvCompMaxGainMs.setText(progress + getString(R.string.db));
                    break;

                case R.id.sb_remix:
                    // Uses the same suppression flag as the remix toggle and restores it when a
                    // change is skipped.
                    if (touchDragRemixProgress) {
                        activity.setMix(progress);
                        UsbDataRequest.setRemix(progress);
                    } else {
                        touchDragRemixProgress = true;
                    }

            }
        } while (false);
    }

}
