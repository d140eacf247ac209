/*
 * Fragment with the advanced audio controls: four EQ presets, mute, earphone volume, base gain, a
 * remix slider, and a limiter and compressor that each have an enable switch and a detail dialog.
 * Each user change goes to two places: the host activity, which keeps the current values, and
 * UsbDataRequest, which sends them to the device. onResume reads the stored values back into the
 * views, so the fragment always reopens with the activity's state. setProgress maps each seek bar
 * id to its pair of setters. Boolean guard flags keep values that are set in code from being sent
 * back to the device.
 */
package com.jalvelor.app.project.pd400.fragment;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.business.HelpTools;
import com.jalvelor.app.business.JalvelorApplication;
import com.jalvelor.app.business.UsbDataRequest;
import com.jalvelor.app.utils.SeekBarView;
import com.jalvelor.app.utils.ViewUtil;

public class PX400AdvancedFragment extends PX400BaseFragment {
    public static final String TAG = "DM30AdvancedFragment";
    /**
     * Two switch images, ivLimiterSwitch and ivCompSwitch, keep their on/off state as a Boolean
     * view tag; see toggleViewStatus. ivLimiter and ivCompressor open the detail dialogs, but only
     * while the matching switch is on.
     */
    ImageView ivEq1, ivEq2, ivEq3, ivEq4, ivLimiterSwitch, ivCompSwitch, ivLimiter, ivCompressor;
    /**
     * The limiter and compressor detail labels are reassigned each time a dialog opens and stay
     * null until then. tvVolumeValue, tvGainMs, tvLimiterMs and tvCompMs live on the main layout.
     */
    TextView tvEqValue, tvLimiterThresholdMs, tvLimiterStartTimedMs, tvLimiterResumeTimedMs,
            tvCompThresholdMs, tvCompStartTimedMs, tvCompResumeTimedMs, tvCompRatioMs, tvCompMaxGainMs,
            tvVolumeValue, tvGainMs, tvLimiterMs, tvCompMs;
    /**
     * sbLimiter and sbCompressor on the main screen mirror the threshold sliders in the dialogs,
     * with the same +40 and +80 progress offsets.
     */
    SeekBar sbEarPhoneVolume, sbLimiterThreshold, sbLimiterStartTime, sbLimiterResumeTime, sbCompMaxGain,
            sbCompressor, sbLimiter, sbCompThreshold, sbCompStartTime, sbCompResumeTime, sbCompRatio, sbGain;
    SeekBarView sbRemix;
    /**
     * Container for the level meter's bars; each child is a LinearLayout whose first child has a
     * GradientDrawable background that gets recoloured.
     */
    LinearLayout vLevel;
    /**
     * Kept across onCreateView calls so the views, and the listeners attached to them, are built
     * only once per fragment instance.
     */
    View rootView;

    /**
     * True means the next reported change is the user's and should be sent. A setter that moves a
     * bar in code sets it to false, so the callback that follows is skipped instead of echoed to
     * the device.
     */
    boolean touchDragRemixProgress = true, touchDragGainProgress = true, touchDragGainBaseProgress = true;
    /**
     * Set after the first onResume attaches the listeners, so later resumes do not attach a second
     * set to the same reused views.
     */
    private boolean addOnSeekBarListener = false;

    /**
     * Static, so one timestamp is shared by every instance. Only the reset buttons in the two
     * dialogs use it.
     */
    private static long lastClickTime;

    // Reset steps for the dialog seek bars, run one after another 80 ms apart
    Handler writeMainHandler = new Handler(Looper.getMainLooper()) {
        // Each step sets one bar and queues the next. The 80 ms spacing is longer than the 50 ms
        // window that setProgress checks, so a change reported through it is not dropped by that
        // gate.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes 8231 and 8237 start the compressor and limiter chains. They are only posted
            // from the dialogs' reset buttons, so the dialog seek bar fields have been assigned by
            // then.
            switch (msg.what) {
                case 8231:
                    // Progress 0 with the -80 offset in setProgress gives a compressor threshold
                    // of -80 dB.
                    sbCompThreshold.setProgress(0);
                    // Compressor chain order: threshold, attack (8233), release (8234), max gain
                    // (8232), ratio (8235). The codes are not in numeric order.
                    writeMainHandler.sendEmptyMessageDelayed(8233, 80);
                    break;
                case 8233:
                    sbCompStartTime.setProgress(100);
                    writeMainHandler.sendEmptyMessageDelayed(8234, 80);
                    break;
                case 8234:
                    sbCompResumeTime.setProgress(200);
                    writeMainHandler.sendEmptyMessageDelayed(8232, 80);
                    break;
                case 8232:
                    sbCompMaxGain.setProgress(1);
                    writeMainHandler.sendEmptyMessageDelayed(8235, 80);
                    break;
                case 8235:
                    // Last compressor step, so nothing further is queued.
                    sbCompRatio.setProgress(1);
                    break;
                case 8237:
                    // Progress 0 with the -40 offset gives a limiter threshold of -40 dB.
                    sbLimiterThreshold.setProgress(0);
                    writeMainHandler.sendEmptyMessageDelayed(8238, 80);
                    break;
                case 8238:
                    sbLimiterStartTime.setProgress(100);
                    writeMainHandler.sendEmptyMessageDelayed(8239, 80);
                    break;
                case 8239:
                    sbLimiterResumeTime.setProgress(200);
                    // Last limiter step; the limiter dialog has no ratio or max-gain bars.
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One-shot guards for onResume: setProgress swallows the first report for earphone volume and
     * base gain, and the remix listener does the same for remix, while the matching flag is true.
     */
    boolean sbEarPhoneVolumeInit = true;
    boolean sbRemixInit = true;
    boolean sbGainInit = true;

    public static PX400AdvancedFragment newInstance() {
        return new PX400AdvancedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // First call inflates and wires the layout. Later calls reuse the cached view, but a View
        // can have only one parent, so it is first removed from the container it was last attached
        // to.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.px400_advanced, null);
            initView();
        } else {
            ViewGroup p = (ViewGroup) rootView.getParent();
            if (p != null) {
                p.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initView() {
        HelpTools.loge("Adv initView");
        // ivVolume is not declared here; it is assigned from the cached root like the other views.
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
        // The switch rows take the clicks, not the check images inside them. onClick toggles those
        // images through setLimiter and setComp.
        rootView.findViewById(R.id.ll_limiter_switch).setOnClickListener(this);
        rootView.findViewById(R.id.ll_comp_switch).setOnClickListener(this);

        sbEarPhoneVolume = rootView.findViewById(R.id.sb_earphone_volume);
        vLevel = rootView.findViewById(R.id.v_level);

        sbRemix = rootView.findViewById(R.id.sb_remix);
        sbGain = rootView.findViewById(R.id.sb_gain);
        sbLimiter = rootView.findViewById(R.id.sb_limiter);
        sbCompressor = rootView.findViewById(R.id.sb_compressor);
        // Both mirror bars start disabled; setLimiter and setComp enable them together with the
        // switch.
        sbLimiter.setEnabled(false);
        sbCompressor.setEnabled(false);

        tvGainMs = rootView.findViewById(R.id.tv_gain_ms);
        tvLimiterMs = rootView.findViewById(R.id.tv_limiter_ms);
        tvCompMs = rootView.findViewById(R.id.tv_compressor_ms);

        ScrollView scrollView = rootView.findViewById(R.id.scrollView);
        sbRemix.setScrollView(scrollView);
        // A threshold of -40 dB maps to progress 0 on the limiter bar, and -80 dB maps to progress
        // 0 on the compressor bar; e.g. -10 dB gives progress 30 and 60.
        sbLimiter.setProgress(activity.getLimitThreshold() + 40);
        sbCompressor.setProgress(activity.getCompThreshold() + 80);
        addLevelView(vLevel);
    }

    private void showLimiterDialog() {
        // A new full-screen Dialog is built on every open. The fields below are rebound to its
        // views, so older dialogs' views are no longer referenced by the fragment.
        Dialog dialog = new Dialog(rootView.getContext(), R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.px400_limiter_more_dialog);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = dialog.getWindow();
                if (window != null) {
                    // Drawing the system bar background is needed for setNavigationBarColor to
                    // take effect. Both calls exist only from Lollipop on, hence the version
                    // check.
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
        // Tapping the v_top view dismisses, with a 200 ms guard against double taps.
        dialog.findViewById(R.id.v_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.validInterval(200)) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();

        // Looked up after show(). Done every time, because each dialog has its own view instances.
        tvLimiterThresholdMs = dialog.findViewById(R.id.tv_limiter_threshold_ms);
        tvLimiterStartTimedMs = dialog.findViewById(R.id.tv_limiter_start_time_ms);
        tvLimiterResumeTimedMs = dialog.findViewById(R.id.tv_limiter_resume_time_ms);
        sbLimiterThreshold = dialog.findViewById(R.id.sb_limiter_threshold);
        sbLimiterStartTime = dialog.findViewById(R.id.sb_limiter_start_time);
        sbLimiterResumeTime = dialog.findViewById(R.id.sb_limiter_resume_time);

        // The bars are seeded from the activity before their listeners are added, so this seeding
        // is not sent to the device.
        sbLimiterThreshold.setProgress(activity.getLimitThreshold() + 40);
        sbLimiterStartTime.setProgress(activity.getLimitAttack());
        sbLimiterResumeTime.setProgress(activity.getLimitRelease());
        tvLimiterThresholdMs.setText(activity.getLimitThreshold() + getString(R.string.db));
        tvLimiterStartTimedMs.setText(activity.getLimitAttack() + getString(R.string.ms));
        tvLimiterResumeTimedMs.setText(activity.getLimitRelease() + getString(R.string.ms));
        addOnSeekBarChangeListener(sbLimiterThreshold);
        addOnSeekBarChangeListener(sbLimiterStartTime);
        addOnSeekBarChangeListener(sbLimiterResumeTime);

        // Confirm only closes the dialog; each slider change was already applied and sent while it
        // moved.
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
                // Uses this class's own validInterval, not ViewUtil's, so its 200 ms window is
                // tracked apart from other taps.
                if (validInterval(200)) {
                    // Starts the three-step limiter reset chain in writeMainHandler.
                    writeMainHandler.sendEmptyMessage(8237);
                }
            }
        });
    }

    /**
     * Returns false only when the time since the last accepted call is strictly between 0 and
     * intervals. A zero or negative gap (same millisecond, or a clock set back) passes. A rejected
     * call leaves lastClickTime as it was; e.g. with intervals 200, calls at 1000 and 1150 give
     * true then false, and a call at 1250 is accepted because the stored time is still 1000.
     */
    public static boolean validInterval(int intervals) {
        if (System.currentTimeMillis() - lastClickTime < intervals) {
            if (System.currentTimeMillis() - lastClickTime > 0) {
                return false;
            }
        }
        lastClickTime = System.currentTimeMillis();
        return true;
    }

    private void showCompressorDialog() {
        // Same structure as the limiter dialog, with two more bars: ratio and max gain.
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
        // The threshold is shown as dB and stored on the bar with a +80 offset; ratio is shown as
        // N:1 with no offset.
        sbCompThreshold.setProgress(activity.getCompThreshold() + 80);
        sbCompStartTime.setProgress(activity.getCompAttack());
        sbCompResumeTime.setProgress(activity.getCompRelease());
        sbCompRatio.setProgress(activity.getCompRate());
        sbCompMaxGain.setProgress(activity.getCompMaxGain());
        tvCompThresholdMs.setText(activity.getCompThreshold() + getString(R.string.db));
        tvCompStartTimedMs.setText(activity.getCompAttack() + getString(R.string.ms));
        tvCompResumeTimedMs.setText(activity.getCompRelease() + getString(R.string.ms));
        tvCompRatioMs.setText(activity.getCompRate() + ":1");
        tvCompMaxGainMs.setText(activity.getCompMaxGain() + getString(R.string.db));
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
                // Starts the five-step compressor reset chain.
                if (validInterval(200)) {
                    writeMainHandler.sendEmptyMessage(8231);
                }
            }
        });
    }

    /**
     * Clears all four presets to their normal image and background, then highlights the one whose
     * id matches iv. The selected background is applied to iv even if it matches none of the four.
     */
    private void setEqMode(ImageView iv) {
        ivEq1.setImageResource(R.drawable.eq1_n);
        ivEq2.setImageResource(R.drawable.eq2_n);
        ivEq3.setImageResource(R.drawable.eq3_n);
        ivEq4.setImageResource(R.drawable.eq4_n);
        ivEq1.setBackgroundResource(R.drawable.button_normal);
        ivEq2.setBackgroundResource(R.drawable.button_normal);
        ivEq3.setBackgroundResource(R.drawable.button_normal);
        ivEq4.setBackgroundResource(R.drawable.button_normal);

        if (ivEq1.getId() == iv.getId()) {
            ivEq1.setImageResource(R.drawable.eq1_p);
            tvEqValue.setText(R.string.flat);
        } else if (ivEq2.getId() == iv.getId()) {
            ivEq2.setImageResource(R.drawable.eq2_p);
            tvEqValue.setText(R.string.high_pass);
        } else if (ivEq3.getId() == iv.getId()) {
            ivEq3.setImageResource(R.drawable.eq3_p);
            tvEqValue.setText(R.string.presence_boot);
        } else if (ivEq4.getId() == iv.getId()) {
            ivEq4.setImageResource(R.drawable.eq4_p);
            tvEqValue.setText(getString(R.string.hpf_presence_boost));
        }
        iv.setBackgroundResource(R.drawable.button_selected);
    }

    /**
     * With an explicit status, only 1 turns the switch on and any other value turns it off.
     * Without one, it flips the Boolean stored in the tag; a missing or non-Boolean tag counts as
     * already on and becomes off. The result is written back as the tag and returned.
     */
    private boolean toggleViewStatus(View v, int... status) {
        boolean change;
        if (status.length > 0) {
            change = status[0] == 1;
        } else {
            Object tag = v.getTag();
            change = tag instanceof Boolean && !(Boolean) tag;
        }
        if (change) {
            ((ImageView) v).setImageResource(R.drawable.check_p);
        } else {
            ((ImageView) v).setImageResource(R.drawable.check_n);
        }
        v.setTag(change);
        return change;
    }

    @Override
    public void onClick(View v) {
        // One 200 ms guard covers every control routed here.
        if (!ViewUtil.validInterval(200)) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_eq1:
                // Each preset index (0 to 3) is stored in the activity, sent to the device, and
                // then shown in the view.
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
            case R.id.ll_comp_switch:
                // Passing no status makes toggleViewStatus flip the current tag. initView false
                // means the new state is also sent to the device.
                setComp(false);
                break;
            // This case is reached only while the limiter switch is on, because setLimiter removes
            // the listener when it turns off; the same holds for iv_compressor.
            case R.id.iv_limiter:
                showLimiterDialog();
                break;
            case R.id.ll_limiter_switch:
                setLimiter(false);
                break;
            case R.id.iv_compressor:
                showCompressorDialog();
                break;
            case R.id.iv_volume:
                // mute is 1 when toggleMute() returns false. Only in that case is the level meter
                // emptied 500 ms later, and only if the fragment is still attached by then.
                int mute = toggleMute() ? 0 : 1;
                if (mute == 1) {
                    ivVolume.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) setLevelProgress(-100);
                        }
                    }, 500);
                }
                activity.setMute(mute);
                UsbDataRequest.setMute(mute);
                break;
        }
    }

    private void setLimiter(boolean initView, int... status) {
        // mutate() gives these drawables their own state, so the colour filters below do not
        // spread to other views sharing the same drawable resource.
        Drawable drawable = ivLimiter.getDrawable().mutate();
        LayerDrawable progressDrawable = (LayerDrawable) sbLimiter.getProgressDrawable().mutate();
        // On: the detail icon becomes clickable, the mirror bar is enabled, and both are tinted
        // with the selected colour. The activity's flag is always updated, but the device is told
        // only when initView is false.
        if (toggleViewStatus(ivLimiterSwitch, status)) {
            ivLimiter.setOnClickListener(this);
            sbLimiter.setEnabled(true);
            // Only the layer at index 1 of the progress drawable is tinted.
            progressDrawable.getDrawable(1).setColorFilter(getResources().getColor(R.color.button_selected, null), PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(getResources().getColor(R.color.button_selected, null), PorterDuff.Mode.SRC_ATOP);
            activity.setLimitEnable(1);
            if (!initView) {
                UsbDataRequest.setLimitEnable(1);
            }
        } else {
            ivLimiter.setOnClickListener(null);
            sbLimiter.setEnabled(false);
            progressDrawable.getDrawable(1).setColorFilter(getResources().getColor(R.color.unavailable_seek_progress, null), PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(getResources().getColor(R.color.button_normal, null), PorterDuff.Mode.SRC_ATOP);
            activity.setLimitEnable(0);
            if (!initView) {
                UsbDataRequest.setLimitEnable(0);
            }
        }
    }

    /**
     * Same steps as setLimiter, applied to the compressor switch, icon and mirror bar.
     */
    private void setComp(boolean initView, int... status) {
        LayerDrawable progressDrawable = (LayerDrawable) sbCompressor.getProgressDrawable().mutate();
        Drawable drawable = ivCompressor.getDrawable().mutate();
        if (toggleViewStatus(ivCompSwitch, status)) {
            ivCompressor.setOnClickListener(this);
            sbCompressor.setEnabled(true);
            progressDrawable.getDrawable(1).setColorFilter(getResources().getColor(R.color.button_selected, null), PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(getResources().getColor(R.color.button_selected, null), PorterDuff.Mode.SRC_ATOP);
            activity.setCompEnable(1);
            if (!initView) {
                UsbDataRequest.setCompEnable(1);
            }
        } else {
            ivCompressor.setOnClickListener(null);
            sbCompressor.setEnabled(false);
            progressDrawable.getDrawable(1).setColorFilter(getResources().getColor(R.color.unavailable_seek_progress, null), PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(getResources().getColor(R.color.button_normal, null), PorterDuff.Mode.SRC_ATOP);
            activity.setCompEnable(0);
            if (!initView) {
                UsbDataRequest.setCompEnable(0);
            }
        }
    }

    /**
     * Maps a stored preset index to its button; values outside 0 to 3 leave the EQ views
     * unchanged.
     */
    public void resetEqModeView(int mode) {
        switch (mode) {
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

    @Override
    public void setLevelProgress(int progress) {
        if (vLevel == null) {
            return;
        }
        // Every bar is first reset to the neutral colour, so a lower reading turns off bars lit by
        // an earlier one.
        for (int j = 0; j < vLevel.getChildCount(); j++) {
            LinearLayout itemV = (LinearLayout) vLevel.getChildAt(j);
            GradientDrawable itemBackground = (GradientDrawable) itemV.getChildAt(0).getBackground();
            itemBackground.setColor(getResources().getColor(R.color.color_E6E6E6, null));
        }
        // Input at or above -40 is scaled by 2.5 so that -40 maps to -100; anything lower becomes
        // -100, which lights no bars. E.g. -20 becomes -50, lighting half the bars.
        if (progress < -40) {
            progress = -100;
        } else {
            progress = (int) (progress * 2.5F);
        }
        // Lit bar count = children × (scaled + 100) / 100, using integer division. An input of 0
        // lights every bar, and a positive input asks for more bars than exist.
        int showCount = (vLevel.getChildCount() * (progress + 100) / 100);
        for (int i = 0; i < showCount; i++) {
            LinearLayout childV = (LinearLayout) vLevel.getChildAt(i);
            // getChildAt returns null for an index past the last child, so any overshoot from a
            // positive input is only logged.
            if (childV != null) {
                GradientDrawable background = (GradientDrawable) childV.getChildAt(0).getBackground();
                if (background != null) {
                    // Bars at index 0 to 18 are green, 19 to 22 use the selected colour, and 23
                    // and above are red.
                    if (i < 19) {
                        background.setColor(getResources().getColor(R.color.green, null));
                    } else if (i >= 19 && i <= 22) {
                        background.setColor(getResources().getColor(R.color.selected, null));
                    } else {
                        background.setColor(getResources().getColor(R.color.red, null));
                    }
                }
            } else {
                HelpTools.loge("Advanced:null=" + i);
            }
        }
    }

    @Override
    public void setRemixProgress(int RemixRate) {
        if (sbRemix != null) {
            // The flag is left false here. The sb_remix branch of setProgress turns it back to
            // true on the next report instead of sending that report.
            touchDragRemixProgress = false;
            sbRemix.setProgress(RemixRate);
        }
    }

    @Override
    public void setGainProgress(int gain) {
        if (sbEarPhoneVolume != null) {
            // Cleared only for the length of the setProgress call, so only a callback fired
            // synchronously inside it is kept from being sent.
            touchDragGainProgress = false;
            tvVolumeValue.setText(gain + "");
            sbEarPhoneVolume.setProgress(gain);
            touchDragGainProgress = true;
        }
    }

    @Override
    public void setGainBaseProgress(int gainBase) {
        if (sbGain != null) {
            // Same pattern as setGainProgress, for the base-gain bar and its label.
            touchDragGainBaseProgress = false;
            tvGainMs.setText(gainBase + "");
            HelpTools.loge("switch = " + "setGainBaseProgress = " + gainBase);
            sbGain.setProgress(gainBase);
            touchDragGainBaseProgress = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A muted device shows an empty meter as soon as the page returns.
        if (activity.getMute() == 1) {
            setLevelProgress(-100);
        }
        // The int overload of toggleMute is passed the stored mute state, unlike the no-argument
        // toggle used in onClick.
        toggleMute(activity.getMute());
        resetEqModeView(activity.getEqMode());
        // These flags are armed only while the programmatic setProgress calls below run, so
        // callbacks from restoring stored values do not send them back to the device.
        sbEarPhoneVolumeInit = true;
        sbRemixInit = true;
        sbGainInit = true;
        sbEarPhoneVolume.setProgress(activity.getGain());
        sbRemix.setProgress(activity.getMix());
        sbGain.setProgress(activity.getGainBase());
        sbEarPhoneVolumeInit = false;
        sbRemixInit = false;
        sbGainInit = false;
        tvVolumeValue.setText(activity.getGain() + "");
        tvGainMs.setText(activity.getGainBase() + "");
        tvLimiterMs.setText(activity.getLimitThreshold() + getString(R.string.db));
        tvCompMs.setText(activity.getCompThreshold() + getString(R.string.db));
        // initView true restores the switch state and tints without sending anything to the
        // device.
        setLimiter(true, activity.getLimitEnable());
        setComp(true, activity.getCompEnable());
        // On the first resume the listeners are attached after the restoring setProgress calls, so
        // those calls report to no listener; the flags matter on later resumes.
        if (!addOnSeekBarListener) {
            addOnSeekBarChangeListener(sbEarPhoneVolume);
            addOnSeekBarChangeListener(sbGain);
            addOnSeekBarChangeListener(sbLimiter);
            addOnSeekBarChangeListener(sbCompressor);
            addSbRemixListener();
            addOnSeekBarListener = true;
        }
    }

    private void addSbRemixListener() {
        sbRemix.setOnSeekBarProgressListener(new SeekBarView.OnSeekBarProgressListener() {
            @Override
            public void onProgress(int progress) {
                // Swallows a callback while onResume restores the mix position.
                if (sbRemixInit) {
                    sbRemixInit = false;
                    return;
                }
                // While dragging, at most one send per 50 ms window.
                if (ViewUtil.validInterval(50)) {
                    activity.setMix(progress);
                    UsbDataRequest.setRemix(progress);
                }
            }

            @Override
            public void onFinished(int progress) {
                // The end of a drag always stores and sends its position, even if the last
                // intermediate update was dropped by the 50 ms gate.
                activity.setMix(progress);
                UsbDataRequest.setRemix(progress);
            }
        });
    }

    @Override
    public void setProgress(final SeekBar seekBar, int progress, boolean isFinish) {
        HelpTools.loge("setProgress begin pro = " + progress);
        // Swallows only the first report after onResume armed the flag, and disarms it.
        if (sbEarPhoneVolume.getId() == seekBar.getId() && sbEarPhoneVolumeInit) {
            sbEarPhoneVolumeInit = false;
            return;
        }
        if (sbGain.getId() == seekBar.getId() && sbGainInit) {
            sbGainInit = false;
            return;
        }

        // Intermediate reports pass the 50 ms gate, and a final report (isFinish) always passes,
        // so the last position always lands.
        if (ViewUtil.validInterval(50) || isFinish) {
            HelpTools.loge("setProgress end pro = " + progress);
            switch (seekBar.getId()) {
                case R.id.sb_remix:
                    if (touchDragRemixProgress) {
                        activity.setMix(progress);
                        UsbDataRequest.setRemix(progress);
                    } else {
                        touchDragRemixProgress = true;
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
                case R.id.sb_earphone_volume:
                    // The label follows the bar even when the value is not sent.
                    tvVolumeValue.setText(progress + "");
                    if (touchDragGainProgress) {
                        activity.setGain(progress);
                        UsbDataRequest.setVolume(progress);
                    } else {
                        touchDragGainProgress = true;
                    }
                    break;
                case R.id.sb_limiter_threshold:
                    // Dialog threshold: progress minus 40 is the dB value; e.g. progress 30 gives
                    // -10 dB. The main-screen bar is then moved to the same progress so the two
                    // stay in step.
                    progress -= 40;
                    activity.setLimitThreshold(progress);
                    tvLimiterThresholdMs.setText(progress + getString(R.string.db));
                    tvLimiterMs.setText(progress + getString(R.string.db));
                    UsbDataRequest.setLimitThreshold(progress);
                    sbLimiter.setProgress(progress + 40);
                    break;
                case R.id.sb_limiter:
                    // The main-screen branch updates only main-screen views, because the dialog
                    // labels are null until a dialog has been opened.
                    progress -= 40;
                    activity.setLimitThreshold(progress);
                    UsbDataRequest.setLimitThreshold(progress);
                    tvLimiterMs.setText(progress + getString(R.string.db));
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
                case R.id.sb_comp_resume_time:
                    activity.setCompRelease(progress);
                    UsbDataRequest.setCompRelease(progress);
                    tvCompResumeTimedMs.setText(progress + getString(R.string.ms));
                    break;
                case R.id.sb_comp_ratio:
                    activity.setCompRate(progress);
                    // The ratio is used as is; progress 4 is shown as 4:1.
                    tvCompRatioMs.setText(progress + ":1");
                    UsbDataRequest.setCompRate(progress);
                    break;
                case R.id.sb_comp_max_gain:
                    activity.setCompMaxGain(progress);
                    UsbDataRequest.setCompMaxGain(progress);
                    tvCompMaxGainMs.setText(progress + getString(R.string.db));
                    break;
                case R.id.sb_comp_threshold:
                    // Dialog threshold with the -80 offset; e.g. progress 20 gives -60 dB. It also
                    // moves the main compressor bar to match.
                    progress -= 80;
                    activity.setCompThreshold(progress);
                    tvCompThresholdMs.setText(progress + getString(R.string.db));
                    tvCompMs.setText(progress + getString(R.string.db));
                    UsbDataRequest.setCompThreshold(progress);
                    sbCompressor.setProgress(progress + 80);
                    break;
                case R.id.sb_comp_start_time:
                    activity.setCompAttack(progress);
                    UsbDataRequest.setCompAttack(progress);
                    tvCompStartTimedMs.setText(progress + getString(R.string.ms));
                    break;
                case R.id.sb_compressor:
                    // Main-screen compressor bar: the same offset, touching only the main label.
                    progress -= 80;
                    activity.setCompThreshold(progress);
                    UsbDataRequest.setCompThreshold(progress);
                    tvCompMs.setText(progress + getString(R.string.db));
                    break;
            }
        }
    }
}
