/*
 * Runs an audio settings screen with these parts: an input-level meter, volume, gain and remix
 * sliders, four EQ preset buttons, and limiter and compressor controls, each with a full-screen
 * detail dialog. onCreateView inflates the layout once and keeps it. Each onResume then copies the
 * stored values from activity into the views and attaches the slider listeners the first time
 * only. After that, user changes flow through onClick and setProgress into the activity setters
 * and the matching UdR calls. The init flags and touchDrag flags are set around programmatic
 * setProgress calls so those updates are not written back. The dialog reset buttons post a timed
 * message chain on writeMainHandler.
 */
package com.jalvelor.app.project.p.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.activities.CustomEqActivity;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.utils.SeekBarView;
import com.jalvelor.app.utils.ViewUtil;

public class AdFragment extends BFragment {

    public static final String TAG = "AFragment";

    /**
     * Inflated once and reused across view re-creations; initView binds every main-screen field
     * from it.
     */
    View rootView;
    /**
     * sbLimiter and sbCompressor show thresholds with offsets (+40 and +80), so progress 0 means
     * -40 dB and -80 dB respectively.
     */
    SeekBar sbEarPhoneVolume, sbLimiter, sbCompressor, sbGain;
    /**
     * These and the sbComp* bars below point at the views of the most recently opened dialog, and
     * writeMainHandler resets through them.
     */
    SeekBar sbLimiterThreshold, sbLimiterStartTime, sbLimiterResumeTime;
    SeekBar sbCompThreshold, sbCompStartTime, sbCompResumeTime;
    SeekBar sbCompRatio, sbCompMaxGain;
    SeekBarView sbRemix;

    LinearLayout vLevel;

    ImageView ivLimiter, ivCompressor, ivCompSwitch, ivLimiterSwitch;
    ImageView ivEq1, ivEq2, ivEq3, ivEq4;
    TextView tvVolumeValue, tvEqValue, tvGainMs, tvCompMs, tvLimiterMs;
    TextView tvLimiterThresholdMs, tvLimiterStartTimedMs, tvLimiterResumeTimedMs;
    TextView tvCompThresholdMs, tvCompStartTimedMs, tvCompResumeTimedMs, tvCompRatioMs, tvCompMaxGainMs;

    /**
     * When one of these is false, setProgress skips a single write for that slider and then sets
     * the flag back to true.
     */
    boolean touchDragRemixProgress = true;
    boolean touchDragGainProgress = true;
    boolean touchDragGainBaseProgress = true;

    /**
     * Makes sure onResume attaches the main slider listeners only once, even though it runs on
     * every resume.
     */
    private boolean addOnSeekBarListener = false;

    TextView m_customBtn;

    public static AdFragment newInstance() {
        AdFragment fragment = new AdFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view can have only one parent, so a cached rootView is detached from its old container
        // before being returned again.
        if (rootView == null) {
            // Inflated with no root, so the layout's root parameters are not applied here; the
            // container attaches it later.
            rootView = inflater.inflate(R.layout.pad, null);
            initView();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    private void initView() {

        Tools.loge("Adv initView");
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

        m_customBtn = rootView.findViewById(R.id.CustomEQBtn);

        ivEq1.setOnClickListener(this);
        ivEq2.setOnClickListener(this);
        ivEq3.setOnClickListener(this);
        ivEq4.setOnClickListener(this);

        ivVolume.setOnClickListener(this);
        m_customBtn.setOnClickListener(this);
        // The custom-EQ entry exists and has a listener, but it starts hidden.
        m_customBtn.setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_limiter_switch).setOnClickListener(this);
        rootView.findViewById(R.id.ll_comp_switch).setOnClickListener(this);

        sbEarPhoneVolume = rootView.findViewById(R.id.sb_earphone_volume);
        vLevel = rootView.findViewById(R.id.v_level);
        sbRemix = rootView.findViewById(R.id.sb_remix);
        sbGain = rootView.findViewById(R.id.sb_gain);
        sbLimiter = rootView.findViewById(R.id.sb_limiter);
        sbCompressor = rootView.findViewById(R.id.sb_compressor);
        // Both summary sliders stay disabled until setLimiter/setComp turn the matching switch on.
        sbLimiter.setEnabled(false);
        sbCompressor.setEnabled(false);
        tvGainMs = rootView.findViewById(R.id.tv_gain_ms);
        tvLimiterMs = rootView.findViewById(R.id.tv_limiter_ms);
        tvCompMs = rootView.findViewById(R.id.tv_compressor_ms);
        ScrollView scrollView = rootView.findViewById(R.id.scrollView);

        sbRemix.setScrollView(scrollView);

        // Threshold to progress: a limiter threshold of -30 dB gives progress 10; a compressor
        // threshold of -30 dB gives progress 50.
        sbLimiter.setProgress(activity.getLimitThreshold() + 40);
        sbCompressor.setProgress(activity.getCompThreshold() + 80);

        // Fills vLevel with the meter segments that setLevelProgress later colours by child index.
        addLevelView(vLevel);
    }

    /**
     * Opens the limiter detail dialog, shows the current threshold, attack and release, and routes
     * its sliders through setProgress. Confirm and the top area only close the dialog, because
     * each slider change has already been written.
     */
    private void showLimiterDialog() {
        Dialog dialog = new Dialog(rootView.getContext(), R.style.Dialog_Fullscreen);
        // 第二步,将视图加载到 Dialog 中
        dialog.setContentView(R.layout.lmd);
        try {
            Window window = dialog.getWindow();
            if (window != null) {
                // setNavigationBarColor only takes effect when the window draws its own system bar
                // backgrounds, so the flag is added first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(ContextCompat.getColor(Jalvelor.getInstance(), R.color.black));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.setOnCancelListener(dialog1 -> dialog1.dismiss());
        dialog.findViewById(R.id.v_top).setOnClickListener(v -> {
            if (!ViewUtil.validInterval(200)) {
                return;
            }
            dialog.dismiss();
        });
        // 第三步,显示 Dialog
        dialog.show();
        // These fields are replaced each time the dialog opens, so setProgress and the reset chain
        // always act on the visible dialog.
        tvLimiterThresholdMs = dialog.findViewById(R.id.tv_limiter_threshold_ms);
        tvLimiterStartTimedMs = dialog.findViewById(R.id.tv_limiter_start_time_ms);
        tvLimiterResumeTimedMs = dialog.findViewById(R.id.tv_limiter_resume_time_ms);
        sbLimiterThreshold = dialog.findViewById(R.id.sb_limiter_threshold);
        sbLimiterStartTime = dialog.findViewById(R.id.sb_limiter_start_time);
        sbLimiterResumeTime = dialog.findViewById(R.id.sb_limiter_resume_time);
        // Text and progress are set before the listeners are attached, so these initial values do
        // not fire writes.
        sbLimiterThreshold.setProgress(activity.getLimitThreshold() + 40);
        sbLimiterStartTime.setProgress(activity.getLimitAttack());
        sbLimiterResumeTime.setProgress(activity.getLimitRelease());
        tvLimiterThresholdMs.setText(activity.getLimitThreshold() + getString(R.string.db));
        tvLimiterStartTimedMs.setText(activity.getLimitAttack() + getString(R.string.ms));
        tvLimiterResumeTimedMs.setText(activity.getLimitRelease() + getString(R.string.ms));
        addOnSeekBarChangeListener(sbLimiterThreshold);
        addOnSeekBarChangeListener(sbLimiterStartTime);
        addOnSeekBarChangeListener(sbLimiterResumeTime);
        dialog.findViewById(R.id.tv_limiter_confirm).setOnClickListener(v -> {
            if (!ViewUtil.validInterval(200)) {
                return;
            }
            dialog.dismiss();
        });
        dialog.findViewById(R.id.tv_limiter_reset).setOnClickListener(v -> {
            // Uses this class's own static timer rather than ViewUtil's, so a reset is throttled
            // separately from the confirm and dismiss clicks.
            if (validInterval(200)) {
                // Starts the limiter reset chain that writeMainHandler runs as 8237, 8238, 8239.
                writeMainHandler.sendEmptyMessage(8237);
            }
        });
    }

    /**
     * Static, so the 200 ms window is shared by every instance and by both dialog reset buttons.
     */
    private static long lastClickTime;

    /**
     * Returns false only when the last accepted call was 1 to time-1 ms ago. An elapsed time of 0,
     * or a negative one after a clock change, still passes. For example, with time 200, calls at
     * t=0 and t=150 give true then false, and a call at t=250 gives true.
     */
    public static boolean validInterval(int time) {
        if (System.currentTimeMillis() - lastClickTime < time
                && (System.currentTimeMillis() - lastClickTime) > 0) {
            return false;
        }
        lastClickTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Compressor version of showLimiterDialog. It adds ratio and max-gain sliders, and its
     * threshold slider uses the +80 offset instead of +40.
     */
    private void showCompressorDialog() {
        Dialog dialog = new Dialog(rootView.getContext(), R.style.Dialog_Fullscreen);
        // 第二步,将视图加载到 Dialog 中
        dialog.setContentView(R.layout.pcmd);
        try {
            Window window = dialog.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(ContextCompat.getColor(Jalvelor.getInstance(), R.color.black));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.setOnCancelListener(dialog1 -> dialog1.dismiss());
        dialog.findViewById(R.id.v_top).setOnClickListener(v -> {
            if (!ViewUtil.validInterval(200)) {
                return;
            }
            dialog.dismiss();
        });
        // 第三步,显示 Dialog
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
        sbCompThreshold.setProgress(activity.getCompThreshold() + 80);
        sbCompStartTime.setProgress(activity.getCompAttack());
        sbCompResumeTime.setProgress(activity.getCompRelease());
        sbCompRatio.setProgress(activity.getCompRate());
        sbCompMaxGain.setProgress(activity.getCompMaxGain());
        tvCompThresholdMs.setText(activity.getCompThreshold() + getString(R.string.db));
        tvCompStartTimedMs.setText(activity.getCompAttack() + getString(R.string.ms));
        tvCompResumeTimedMs.setText(activity.getCompRelease() + getString(R.string.ms));
        // The ratio is shown as progress:1, so progress 4 reads "4:1".
        tvCompRatioMs.setText(activity.getCompRate() + ":1");
        tvCompMaxGainMs.setText(activity.getCompMaxGain() + getString(R.string.db));
        addOnSeekBarChangeListener(sbCompThreshold);
        addOnSeekBarChangeListener(sbCompStartTime);
        addOnSeekBarChangeListener(sbCompResumeTime);
        addOnSeekBarChangeListener(sbCompRatio);
        addOnSeekBarChangeListener(sbCompMaxGain);
        dialog.findViewById(R.id.tv_comp_confirm).setOnClickListener(v -> {
            if (!ViewUtil.validInterval(200)) {
                return;
            }
            dialog.dismiss();
        });
        dialog.findViewById(R.id.tv_comp_reset).setOnClickListener(v -> {
            if (validInterval(200)) {
                // Starts the compressor reset chain 8231, 8233, 8234, 8232, 8235 on
                // writeMainHandler.
                writeMainHandler.sendEmptyMessage(8231);
            }
        });
    }

    /**
     * Clears all four presets to their unselected icon and background, then highlights the one
     * whose id matches view. The selected background goes on view even if no id matches.
     */
    private void setEqMode(ImageView view) {
        ivEq1.setImageResource(R.drawable.eq1_n);
        ivEq2.setImageResource(R.drawable.eq2_n);
        ivEq3.setImageResource(R.drawable.eq3_n);
        ivEq4.setImageResource(R.drawable.eq4_n);

        ivEq1.setBackgroundResource(R.drawable.button_normal);
        ivEq2.setBackgroundResource(R.drawable.button_normal);
        ivEq3.setBackgroundResource(R.drawable.button_normal);
        ivEq4.setBackgroundResource(R.drawable.button_normal);

        if (ivEq1.getId() == view.getId()) {
            ivEq1.setImageResource(R.drawable.eq1_p);
            tvEqValue.setText(R.string.flat);
        } else if (ivEq2.getId() == view.getId()) {
            ivEq2.setImageResource(R.drawable.eq2_p);
            tvEqValue.setText(R.string.high_pass);
        } else if (ivEq3.getId() == view.getId()) {
            ivEq3.setImageResource(R.drawable.eq3_p);
            tvEqValue.setText(R.string.presence_boot);
        } else if (ivEq4.getId() == view.getId()) {
            ivEq4.setImageResource(R.drawable.eq4_p);
            tvEqValue.setText(getString(R.string.hpf_presence_boost));
        }
        view.setBackgroundResource(R.drawable.button_selected);

        // Type 1 paints the custom button in the normal colour, showing that a preset, not the
        // custom curve, is active.
        m_customBtn.setBackground(getSelectCutWane(m_customBtn.getWidth() / 2, 1));
    }

    /**
     * 切换开关
     */
    private boolean toggleViewStatus(View v, int... status) {
        // With an explicit status, 1 means on and any other value means off. Without one, the
        // Boolean tag is flipped; a missing or non-Boolean tag gives off.
        boolean s = false;
        if (status.length > 0) {
            s = status[0] == 1;
        } else {
            Object vS = v.getTag();
            if (vS instanceof Boolean) {
                s = !(boolean) vS;
            }
        }
        if (s) {
            ((ImageView) v).setImageResource(R.drawable.check_p);
        } else {
            ((ImageView) v).setImageResource(R.drawable.check_n);
        }
        // The tag holds the state so that a later call with no status can flip it.
        v.setTag(s);
        return s;
    }
    @Override
    public void onClick(View v) {

        // A 200 ms debounce covers every button on this screen, so a second tap within that window
        // is dropped.
        if (!ViewUtil.validInterval(200)) {
            return;
        }
        switch (v.getId()) {
            case R.id.CustomEQBtn: {
                Intent intent = new Intent(activity, CustomEqActivity.class);
                intent.putExtra("modelValue", activity.getEqMode());
                // Passes the current EQ mode as "modelValue" so the custom editor starts from it;
                // request code 0.
                startActivityForResult(intent, 0);
            }
            break;
            case R.id.iv_eq1: {
                // Modes 16-19 are the alternate set of the presets whose base modes are 0-3. Each
                // preset uses the alternate value whenever the current mode is 16 or higher.
                int model = (activity.getEqMode() >= 16 ? 16 : 0);
                activity.setEqMode(model);
                UdR.setEqMode2(model);
                setEqMode((ImageView) v);
            }
            break;
            case R.id.iv_eq2: {
                int model = (activity.getEqMode() >= 16 ? 17 : 1);
                activity.setEqMode(model);
                UdR.setEqMode2(model);
                setEqMode((ImageView) v);
            }
            break;
            case R.id.iv_eq3: {
                int model = (activity.getEqMode() >= 16 ? 18 : 2);
                activity.setEqMode(model);
                UdR.setEqMode2(model);
                setEqMode((ImageView) v);
            }
            break;
            case R.id.iv_eq4: {
                int model = (activity.getEqMode() >= 16 ? 19 : 3);
                activity.setEqMode(model);
                UdR.setEqMode2(model);
                setEqMode((ImageView) v);
            }
            break;
            case R.id.ll_limiter_switch:
                // isInit false with no status: the switch flips its tagged state and the new
                // enable value is also sent to UdR.
                setLimiter(false);
                break;
            case R.id.ll_comp_switch:
                setComp(false);
                break;
            case R.id.iv_limiter:
                showLimiterDialog();
                break;
            case R.id.iv_compressor:
                showCompressorDialog();
                break;
            case R.id.iv_volume: {
                // mu is the new mute value; 1 is the muted state, matching onResume, which clears
                // the meter when getMute() is 1.
                int mu = (toggleMute() ? 0 : 1);
                if (mu == 1) {
                    // Clears the meter 500 ms later. isAdded keeps it from touching resources
                    // after the fragment has been detached.
                    ivVolume.postDelayed(() -> { if (isAdded()) setLevelProgress(-100); }, 500);
                }
                activity.setMute(mu);
                UdR.setMute(mu);
            }
            break;
        }
    }


    /**
     * Applies the limiter switch state. When on, the detail icon opens the dialog, the summary
     * slider is enabled and both are tinted with the selected colour. When off, the click is
     * removed and both are greyed. isInit true (used from onResume) updates only activity and does
     * not send the value to UdR.
     */
    private void setLimiter(boolean isInit, int... sw) {
        // mutate gives this view its own drawable state, so the colour filter does not spread to
        // other users of the same drawable.
        Drawable d = ivLimiter.getDrawable().mutate();
        LayerDrawable layerDrawable = (LayerDrawable)
                sbLimiter.getProgressDrawable().mutate();
        if (toggleViewStatus(ivLimiterSwitch, sw)) {
            ivLimiter.setOnClickListener(this);
            sbLimiter.setEnabled(true);
            // Layer 1 of the progress drawable is the one tinted; its colour shows whether the
            // slider is active.
            layerDrawable.getDrawable(1).setColorFilter(getResources()
                    .getColor(R.color.button_selected, null), PorterDuff.Mode.SRC_ATOP);
            d.setColorFilter(getResources()
                    .getColor(R.color.button_selected, null), PorterDuff.Mode.SRC_ATOP);
            activity.setLimitEnable(1);
            if (!isInit) {
                UdR.setLimitEnable(1);
            }
        } else {
            ivLimiter.setOnClickListener(null);
            sbLimiter.setEnabled(false);
            layerDrawable.getDrawable(1).setColorFilter(getResources()
                    .getColor(R.color.unavailable_seek_progress, null), PorterDuff.Mode.SRC_ATOP);
            d.setColorFilter(getResources()
                    .getColor(R.color.button_normal, null), PorterDuff.Mode.SRC_ATOP);
            activity.setLimitEnable(0);
            if (!isInit) {
                UdR.setLimitEnable(0);
            }
        }
    }


    /**
     * Same flow as setLimiter, applied to the compressor switch, icon, slider and enable value.
     */
    private void setComp(boolean isInit, int... sw) {
        Drawable d = ivCompressor.getDrawable().mutate();
        LayerDrawable layerDrawable = (LayerDrawable)
                sbCompressor.getProgressDrawable().mutate();
        if (toggleViewStatus(ivCompSwitch, sw)) {
            ivCompressor.setOnClickListener(this);
            sbCompressor.setEnabled(true);
            layerDrawable.getDrawable(1).setColorFilter(getResources()
                    .getColor(R.color.button_selected, null), PorterDuff.Mode.SRC_ATOP);
            d.setColorFilter(getResources()
                    .getColor(R.color.button_selected, null), PorterDuff.Mode.SRC_ATOP);
            activity.setCompEnable(1);
            if (!isInit) {
                UdR.setCompEnable(1);
            }
        } else {
            ivCompressor.setOnClickListener(null);
            sbCompressor.setEnabled(false);
            layerDrawable.getDrawable(1).setColorFilter(getResources()
                    .getColor(R.color.unavailable_seek_progress, null), PorterDuff.Mode.SRC_ATOP);
            d.setColorFilter(getResources()
                    .getColor(R.color.button_normal, null), PorterDuff.Mode.SRC_ATOP);
            activity.setCompEnable(0);
            if (!isInit) {
                UdR.setCompEnable(0);
            }
        }
    }


    /**
     * Maps a stored mode to a button: 0-3 and their alternates 16-19 select the same four presets,
     * and 4 and 20 show the custom state with no preset selected. Any other mode leaves the views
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
            case 16:
                setEqMode(ivEq1);
                break;
            case 17:
                setEqMode(ivEq2);
                break;
            case 18:
                setEqMode(ivEq3);
                break;
            case 19:
                setEqMode(ivEq4);
                break;
            case 4://custom
            case 20:
                // Type 0 gives the custom button the selected colour.
                m_customBtn.setBackground(getSelectCutWane(m_customBtn.getWidth() / 2, 0));
                ivEq1.setImageResource(R.drawable.eq1_n);
                ivEq2.setImageResource(R.drawable.eq2_n);
                ivEq3.setImageResource(R.drawable.eq3_n);
                ivEq4.setImageResource(R.drawable.eq4_n);
                ivEq1.setBackgroundResource(R.drawable.button_normal);
                ivEq2.setBackgroundResource(R.drawable.button_normal);
                ivEq3.setBackgroundResource(R.drawable.button_normal);
                ivEq4.setBackgroundResource(R.drawable.button_normal);
                tvEqValue.setText(R.string.custom);
                break;
        }
    }

    /**
     * Lights a bar meter. lvl below -40 becomes -100 (all off); otherwise it is scaled by 2.5 into
     * -100..0. The lit count is children*(lvl+100)/100. With 30 children, lvl -20 becomes -50 and
     * lights 15 segments, and lvl 0 lights all 30.
     */
    @Override
    public void setLevelProgress(int lvl) {
        if (vLevel != null) {
            // Every segment is first reset to the unlit colour, so a lower level turns off
            // segments lit by the previous call.
            for (int i = 0; i < vLevel.getChildCount(); ++i) {
                LinearLayout seg = (LinearLayout) vLevel.getChildAt(i);
                GradientDrawable segment = (GradientDrawable) seg.getChildAt(0).getBackground();
                segment.setColor(getResources().getColor(R.color.color_E6E6E6,null));
            }
            if(lvl < -40){
                lvl = -100;
            }else{
                lvl = (int) (lvl * 2.5f);
            }
            int lim = (vLevel.getChildCount() * (lvl+100)) / 100;
            for (int i = 0; i < lim; ++i) {
                LinearLayout seg = (LinearLayout) vLevel.getChildAt(i);
                // A positive lvl makes lim exceed the child count; getChildAt returns null for
                // those indexes, and they are only logged.
                if (null != seg) {
                    GradientDrawable segment = (GradientDrawable) seg.getChildAt(0).getBackground();
                    if (null != segment) {
                        // Colour bands by index: 0-18 green, 19-22 the selected colour, 23 and
                        // above red.
                        if (i < 19) {
                            segment.setColor(getResources().getColor(R.color.green,null));
                        } else if (i >= 19 && i <= 22) {
                            segment.setColor(getResources().getColor(R.color.selected,null));
                        } else {
                            segment.setColor(getResources().getColor(R.color.red,null));
                        }
                    }
                } else {
                    Tools.loge("Advanced:null=" + i);
                }
            }

        }
    }

    @Override
    public void setRemixProgress(int remix) {
        if (sbRemix != null) {
            // The flag stays false until the sb_remix case in setProgress consumes it, so that one
            // programmatic change is not written back.
            touchDragRemixProgress = false;
            sbRemix.setProgress(remix);
        }
    }

    @Override
    public void setGainProgress(int pro) {
        if (sbEarPhoneVolume != null) {
            // Lowered only around this synchronous setProgress, so the listener sees a
            // device-driven value and does not send it back to UdR.
            touchDragGainProgress = false;
            tvVolumeValue.setText("" + pro);
            sbEarPhoneVolume.setProgress(pro);
            touchDragGainProgress = true;
        }
    }

    @Override
    public void setGainBaseProgress(int pro) {
        Tools.loge("switch = setGainBaseProgress = " + pro + "--" + touchDragGainBaseProgress);
        if (sbGain != null) {
            touchDragGainBaseProgress = false;
            tvGainMs.setText("" + pro);
            sbGain.setProgress(pro);
            touchDragGainBaseProgress = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When muted, the meter is cleared here, because no level updates are expected to light
        // it.
        if (activity.getMute() == 1) {
            setLevelProgress(-100);
        }
        toggleMute(activity.getMute());
        resetEqModeView(activity.getEqMode());
        // These flags swallow callbacks from the setProgress calls below, so they do not send the
        // stored values back to the device.
        sbEarPhoneVolumeInit = true;
        sbRemixInit = true;
        sbGainInit = true;
        sbEarPhoneVolume.setProgress(activity.getGain());
        sbRemix.setProgress(activity.getMix());
        sbGain.setProgress(activity.getGainBase());
        sbEarPhoneVolumeInit = false;
        sbRemixInit = false;
        sbGainInit = false;
        tvVolumeValue.setText("" + activity.getGain());
        tvGainMs.setText("" + activity.getGainBase());
        tvLimiterMs.setText((activity.getLimitThreshold() + getString(R.string.db)));
        tvCompMs.setText((activity.getCompThreshold() + getString(R.string.db)));
        // Passes the stored enable value explicitly, so the switch is set rather than flipped, and
        // isInit keeps the value from being resent to UdR.
        setLimiter(true, activity.getLimitEnable());
        setComp(true, activity.getCompEnable());
        // Listeners are attached after the first round of setProgress calls, so the initial values
        // fill the views without being written back.
        if (!addOnSeekBarListener) {
            addOnSeekBarChangeListener(sbEarPhoneVolume);
            addOnSeekBarChangeListener(sbGain);
            addOnSeekBarChangeListener(sbLimiter);
            addOnSeekBarChangeListener(sbCompressor);
            addSbRemixListener();
            addOnSeekBarListener = true;
        }
        // Brings both summary sliders in line with thresholds that the dialogs or other code may
        // have changed while the fragment was away.
        sbLimiter.setProgress(activity.getLimitThreshold() + 40);
        sbCompressor.setProgress(activity.getCompThreshold() + 80);
        resetEqModeView(activity.getEqMode());
    }

    /**
     * Each flag is raised around one programmatic setProgress in onResume; setProgress or the
     * remix listener clears it when it drops the matching callback.
     */
    boolean sbEarPhoneVolumeInit = true;
    boolean sbRemixInit = true;
    boolean sbGainInit = true;

    private void addSbRemixListener() {
        sbRemix.setOnSeekBarProgressListener(new SeekBarView.OnSeekBarProgressListener() {
            @Override
            public void onProgress(int progress) {
                // A progress event while onResume calls setProgress(activity.getMix()) is ignored.
                if (sbRemixInit) {
                    sbRemixInit = false;
                    return;
                }
                // While the remix bar moves, writes are limited to one per 50 ms window;
                // onFinished always writes the final value, so the resting position is never lost.
                if (ViewUtil.validInterval(50)) {
                    activity.setMix(progress);
                    UdR.setRemix(progress);
                }
            }

            @Override
            public void onFinished(int progress) {
                activity.setMix(progress);
                UdR.setRemix(progress);
            }
        });
    }
    @Override
    public void setProgress(SeekBar sb, int pro, boolean isDrag) {
        Tools.loge("setProgress begin pro = " + pro);
        // A pending init flag drops exactly one callback for that slider and then clears itself.
        if (sbEarPhoneVolume.getId() == sb.getId()) {
            if (sbEarPhoneVolumeInit) {
                sbEarPhoneVolumeInit = false;
                return;
            }
        }
        if (sbGain.getId() == sb.getId()) {
            if (sbGainInit) {
                sbGainInit = false;
                return;
            }
        }
        // validInterval is always called, so accepted calls also move its timestamp. Non-drag
        // changes within 50 ms of the last accepted one are dropped; drag changes always go
        // through.
        if (!ViewUtil.validInterval(50) && !isDrag) {
            return;
        }
        Tools.loge("setProgress end pro = " + pro);
        switch (sb.getId()) {
            case R.id.sb_remix:
                if (touchDragRemixProgress) {
                    activity.setMix(pro);
                    UdR.setRemix(pro);
                } else {
                    touchDragRemixProgress = true;
                }
                break;
            case R.id.sb_earphone_volume:
                tvVolumeValue.setText("" + pro);
                if (touchDragGainProgress) {
                    activity.setGain(pro);
                    UdR.setVolume(pro);
                } else {
                    touchDragGainProgress = true;
                }
                break;
            case R.id.sb_gain:
                Tools.loge("------------------------------ isDrag= " + pro);
                if (touchDragGainBaseProgress) {
                    activity.setGainBase(pro);
                    UdR.setGainBase((pro));
                    tvGainMs.setText("" + pro);
                } else {
                    touchDragGainBaseProgress = true;
                }
                break;
            case R.id.sb_limiter:
                // Progress to threshold: progress 10 gives -30 dB, and the range starts at -40 dB
                // for progress 0.
                activity.setLimitThreshold(pro - 40);
                UdR.setLimitThreshold((pro - 40));
                tvLimiterMs.setText((pro - 40) + getString(R.string.db));
                break;
            case R.id.sb_compressor:
                // Progress 50 gives -30 dB; progress 0 gives -80 dB.
                activity.setCompThreshold(pro - 80);
                UdR.setCompThreshold((pro - 80));
                tvCompMs.setText((pro - 80) + getString(R.string.db));
                break;
            case R.id.sb_limiter_threshold: {
                int v = pro - 40;
                activity.setLimitThreshold(v);
                tvLimiterThresholdMs.setText((v + getString(R.string.db)));
                tvLimiterMs.setText((v + getString(R.string.db)));
                UdR.setLimitThreshold(v);
                // Moves the main limiter slider to match. Its own callback then repeats the same
                // threshold write through the sb_limiter case.
                sbLimiter.setProgress(pro);
            }
            break;
            case R.id.sb_limiter_start_time:
                activity.setLimitAttack(pro);
                UdR.setLimitAttack(pro);
                tvLimiterStartTimedMs.setText(pro + getString(R.string.ms));
                break;
            case R.id.sb_limiter_resume_time:
                activity.setLimitRelease(pro);
                UdR.setLimitRelease(pro);
                tvLimiterResumeTimedMs.setText(pro + getString(R.string.ms));
                break;
            case R.id.sb_comp_threshold: {
                // Same offset as sb_compressor, so the dialog value and the summary slider show
                // the same dB value.
                int v = pro - 80;
                activity.setCompThreshold((v));
                tvCompThresholdMs.setText((v + getString(R.string.db)));
                tvCompMs.setText((v + getString(R.string.db)));
                UdR.setCompThreshold(v);
                // Keeps the main compressor slider in step; its callback writes the same threshold
                // again.
                sbCompressor.setProgress(pro);
            }
            break;
            case R.id.sb_comp_start_time:
                activity.setCompAttack(pro);
                UdR.setCompAttack(pro);
                tvCompStartTimedMs.setText(pro + getString(R.string.ms));
                break;
            case R.id.sb_comp_resume_time:
                activity.setCompRelease(pro);
                UdR.setCompRelease(pro);
                tvCompResumeTimedMs.setText(pro + getString(R.string.ms));
                break;
            case R.id.sb_comp_ratio:
                activity.setCompRate(pro);
                tvCompRatioMs.setText((pro + ":1"));
                UdR.setCompRate(pro);
                break;
            case R.id.sb_comp_max_gain:
                activity.setCompMaxGain(pro);
                UdR.setCompMaxGain(pro);
                tvCompMaxGainMs.setText((pro + getString(R.string.db)));
                break;
        }
    }

    /**
     * Builds a rounded rectangle with a fixed 40-pixel corner radius; type 0 picks the selected
     * colour and any other type the normal colour.
     */
    private GradientDrawable getSelectCutWane(int roundRadiusdp, int type) {
        int selectedColor = ContextCompat.getColor(requireContext(),
                type == 0 ? R.color.button_selected : R.color.button_normal);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(40);
        gradientDrawable.setColor(selectedColor);
        return gradientDrawable;
    }

    /**
     * Runs on the main looper because each step moves dialog sliders. Each step posts the next one
     * 80 ms later. That is longer than the 50 ms window setProgress applies to non-drag changes,
     * so no step is dropped by that throttle.
     */
    Handler writeMainHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 8231://Comp重置
                    // Progress 0 maps to -80 dB through the sb_comp_threshold offset, and the
                    // listener writes it along with the summary slider.
                    sbCompThreshold.setProgress(0);
                    writeMainHandler.sendEmptyMessageDelayed(8233, 80);
                    break;
                case 8233://Comp重置开始时间
                    sbCompStartTime.setProgress(100);
                    writeMainHandler.sendEmptyMessageDelayed(8234, 80);
                    break;
                case 8234://Comp重置恢复时间
                    // Each step writes through its slider's listener, so activity, UdR and the
                    // labels change step by step rather than all at once.
                    sbCompResumeTime.setProgress(200);
                    writeMainHandler.sendEmptyMessageDelayed(8232, 80);
                    break;
                case 8232://Comp重置最大增益
                    sbCompMaxGain.setProgress(1);
                    writeMainHandler.sendEmptyMessageDelayed(8235, 80);
                    break;
                case 8235:
                    // Final step of the compressor chain; no further message is posted.
                    sbCompRatio.setProgress(1);
                    break;
                case 8237://Limiter重置
                    // Progress 0 maps to -40 dB through the limiter offset.
                    sbLimiterThreshold.setProgress(0);
                    writeMainHandler.sendEmptyMessageDelayed(8238, 80);
                    break;
                case 8238:
                    sbLimiterStartTime.setProgress(100);
                    writeMainHandler.sendEmptyMessageDelayed(8239, 80);
                    break;
                case 8239:
                    // Final step of the limiter chain; attack has been set to 100 and release to
                    // 200, in ms as the labels show.
                    sbLimiterResumeTime.setProgress(200);
                    break;
            }
        }
    };
}
