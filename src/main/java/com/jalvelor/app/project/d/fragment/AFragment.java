/*
 * Fragment screen that shows and edits audio-processing settings: earphone volume, base gain, a
 * remix toggle, four EQ presets, mute, a level meter, and a limiter and a compressor. The limiter
 * and compressor each have an enable switch, a main threshold bar and a full-screen detail dialog.
 * User changes are stored in the host object `activity` and sent out through the static UdR calls.
 * Values pushed in through the set*Progress overrides, and the reload done in onResume, only
 * update the views; flags stop these from being sent back to UdR. Seek-bar callbacks for the main
 * bars and both dialogs end up in setProgress, which dispatches on the bar id. Threshold bars hold
 * the value plus an offset, 40 for the limiter and 80 for the compressor, so a limit of -10 sits
 * at progress 30.
 */
package com.jalvelor.app.project.d.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.utils.ViewUtil;

public class AFragment extends BFragment {
    public static final String TAG = "AFragment";
    /**
     * Time of the last press accepted by the static validInterval. It is static, so it is shared
     * by every instance, and it starts at 0, so the first call passes.
     */
    private static long lastClickTime;
    /**
     * Inflated once and then reused each time the fragment's view is recreated; see onCreateView.
     */
    View rootView;
    ImageView ivLimiter;
    ImageView ivCompressor;
    ImageView ivEq1;
    ImageView ivEq2;
    ImageView ivEq3;
    ImageView ivEq4;
    LinearLayout vLevel;
    ToggleButton tbRemix;
    SeekBar sbEarPhoneVolume;
    TextView tvGainMs;
    TextView tvLimiterMs;
    TextView tvCompMs;
    TextView tvVolumeValue;
    TextView tvEqValue;
    ImageView ivCompSwitch;
    ImageView ivLimiterSwitch;
    SeekBar sbGain;
    SeekBar sbLimiter;
    SeekBar sbCompressor;
    /**
     * While true, remix changes are sent to UdR. setRemixProgress clears it around its own
     * setChecked so that an incoming value is not echoed back.
     */
    boolean touchDragRemixProgress = true;
    /**
     * Same rule for the earphone volume bar; setGainProgress clears it around its setProgress
     * call.
     */
    boolean touchDragGainProgress = true;
    /**
     * Same rule for the base gain bar sbGain.
     */
    boolean touchDragGainBaseProgress = true;
    TextView tvLimiterThresholdMs;
    TextView tvLimiterStartTimedMs;
    TextView tvLimiterResumeTimedMs;
    TextView tvCompThresholdMs;
    TextView tvCompStartTimedMs;
    TextView tvCompResumeTimedMs;
    TextView tvCompRatioMs;
    TextView tvCompMaxGainMs;
    SeekBar sbLimiterThreshold;
    SeekBar sbLimiterStartTime;
    SeekBar sbLimiterResumeTime;
    SeekBar sbCompThreshold;
    SeekBar sbCompStartTime;
    SeekBar sbCompResumeTime;
    SeekBar sbCompRatio;
    SeekBar sbCompMaxGain;
    /**
     * Set once onResume has attached the listeners, so later resumes skip attaching them again.
     */
    private boolean addOnSeekBarListener = false;
    /**
     * Bound to the main looper, so the reset steps may touch views. Each case sets one dialog bar
     * and queues the next code after 80 ms, so the bars change one at a time. The compressor chain
     * starts at 0x2027 and the limiter chain starts at 0x202D. A changed bar reports fromUser
     * false, so it passes the non-user throttle in setProgress.
     */
    Handler writeMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                //压缩
                case 0x2027:
                    // Progress 0 becomes -80 once setProgress subtracts the compressor offset.
                    sbCompThreshold.setProgress(0);
                    writeMainHandler.sendEmptyMessageDelayed(0x2029, 80);
                    break;
                case 0x2029:
                    sbCompStartTime.setProgress(100);
                    writeMainHandler.sendEmptyMessageDelayed(0x202A, 80);
                    break;
                case 0x202A:
                    sbCompResumeTime.setProgress(200);
                    writeMainHandler.sendEmptyMessageDelayed(0x2028, 80);
                    break;
                case 0x2028:
                    // Max gain and ratio both reset to 1, shown as 1 and 1:1.
                    sbCompMaxGain.setProgress(1);
                    writeMainHandler.sendEmptyMessageDelayed(0x202B, 80);
                    break;
                case 0x202B:
                    sbCompRatio.setProgress(1);
                    break;
                //限制
                case 0x202D:
                    // Progress 0 becomes -40 once setProgress subtracts the limiter offset.
                    sbLimiterThreshold.setProgress(0);
                    writeMainHandler.sendEmptyMessageDelayed(0x202E, 80);
                    break;
                case 0x202E:
                    sbLimiterStartTime.setProgress(100);
                    writeMainHandler.sendEmptyMessageDelayed(0x202F, 80);
                    break;
                case 0x202F:
                    // Last limiter step; no further message is queued.
                    sbLimiterResumeTime.setProgress(200);
                    break;
            }
        }
    };
    /**
     * While one of these is true, the next callback from that bar is dropped once. onResume arms
     * them around its own setProgress calls, and setProgress reads the volume and gain flags.
     */
    boolean sbEarPhoneVolumeInit = true;
    boolean sbRemixInit = true;
    boolean sbGainInit = true;

    /**
     * No arguments bundle is set; the initial values are read from activity in onResume.
     */
    public static AFragment newInstance() {
        return new AFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built only on the first call. Later calls return the same views, so the
        // bindings from initView and the listeners attached in onResume stay in place.
        if (rootView == null) {
            // Inflated without a parent, so the container's layout params are not applied; the
            // fragment manager attaches the returned view itself.
            rootView = inflater.inflate(R.layout.ad, null);
            initView();
        } else {
            // A reused view may still sit in the container of an earlier view. A View can have
            // only one parent, and adding an attached view throws, so it is removed first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    /**
     * Binds the fields to the layout views and sets this fragment as click listener for the EQ
     * buttons, the mute icon and both enable rows. The limiter and compressor icons get a click
     * listener only from setLimiter and setComp, while they are enabled.
     */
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
        // Both threshold bars start disabled; setLimiter and setComp enable them while the switch
        // is on.
        sbLimiter.setEnabled(false);
        sbCompressor.setEnabled(false);
        tvGainMs = rootView.findViewById(R.id.tv_gain_ms);
        tvLimiterMs = rootView.findViewById(R.id.tv_limiter_ms);
        tvCompMs = rootView.findViewById(R.id.tv_compressor_ms);
        // Offsets applied: a limit of -10 gives progress 30, and a compressor threshold of -20
        // gives progress 60.
        sbLimiter.setProgress(activity.getLimitThreshold() + 40);
        sbCompressor.setProgress(activity.getCompThreshold() + 80);
        // Hands the meter container to the inherited addLevelView; setLevelProgress later colours
        // the children of vLevel.
        addLevelView(vLevel);
    }

    /**
     * Builds a new full-screen dialog on every call and rebinds the tvLimiter* and sbLimiter*
     * fields to its views, so setProgress and writeMainHandler act on the latest dialog. The bars
     * are loaded from activity before their listeners are attached, so loading the current values
     * does not reach setProgress.
     */
    private void showLimiterDialog() {
        Dialog dialog = new Dialog(rootView.getContext(), R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.lmd);

        // 上下导航栏颜色
        try {
            Window window = dialog.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(ContextCompat.getColor(Jalvelor.getInstance(), R.color.black));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //back dismiss
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        //popup close
        dialog.findViewById(R.id.v_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ViewUtil.validInterval(200)) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        tvLimiterThresholdMs = dialog.findViewById(R.id.tv_limiter_threshold_ms);
        tvLimiterStartTimedMs = dialog.findViewById(R.id.tv_limiter_start_time_ms);
        tvLimiterResumeTimedMs = dialog.findViewById(R.id.tv_limiter_resume_time_ms);
        sbLimiterThreshold = dialog.findViewById(R.id.sb_limiter_threshold);
        sbLimiterStartTime = dialog.findViewById(R.id.sb_limiter_start_time);
        sbLimiterResumeTime = dialog.findViewById(R.id.sb_limiter_resume_time);
        // Same +40 offset as the main limiter bar and the sb_limiter_threshold case in
        // setProgress.
        sbLimiterThreshold.setProgress(activity.getLimitThreshold() + 40);
        sbLimiterStartTime.setProgress(activity.getLimitAttack());
        sbLimiterResumeTime.setProgress(activity.getLimitRelease());

        tvLimiterThresholdMs.setText(activity.getLimitThreshold() + getString(R.string.db));
        tvLimiterStartTimedMs.setText(activity.getLimitAttack() + getString(R.string.ms));
        tvLimiterResumeTimedMs.setText(activity.getLimitRelease() + getString(R.string.ms));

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
                // Uses this class's own static validInterval, not the one in ViewUtil. A call that
                // passes starts the limiter reset chain.
                if (validInterval(200)) {
                    writeMainHandler.sendEmptyMessage(0x202D);
                }
            }
        });
    }

    /**
     * Rejects a call that comes more than 0 but less than interval ms after the last accepted one;
     * otherwise it records now and returns true. With interval 200 and a call accepted at 1000, a
     * call at 1150 gives 150 and returns false, and lastClickTime stays 1000. A call at 1200 gives
     * 200, which is not below 200, so it passes. A difference of 0 or less also passes.
     */
    public static boolean validInterval(int interval) {
        if (System.currentTimeMillis() - lastClickTime < interval
                && System.currentTimeMillis() - lastClickTime > 0) {
            return false;
        }
        lastClickTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Same structure as showLimiterDialog, for the five compressor bars. Its reset button starts
     * the chain at 0x2027.
     */
    private void showCompressorDialog() {
        Dialog dialog = new Dialog(rootView.getContext(), R.style.Dialog_Fullscreen);
        dialog.setContentView(R.layout.pcmd);

        // 上下导航栏颜色
        try {
            Window window = dialog.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(ContextCompat.getColor(Jalvelor.getInstance(), R.color.black));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //back dismiss
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });
        //popup close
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

        // +80 offset, matching sbCompressor and the sb_comp_threshold case in setProgress.
        sbCompThreshold.setProgress(activity.getCompThreshold() + 80);
        sbCompStartTime.setProgress(activity.getCompAttack());
        sbCompResumeTime.setProgress(activity.getCompRelease());
        sbCompRatio.setProgress(activity.getCompRate());
        sbCompMaxGain.setProgress(activity.getCompMaxGain());

        tvCompThresholdMs.setText(activity.getCompThreshold() + getString(R.string.db));
        tvCompStartTimedMs.setText(activity.getCompAttack() + getString(R.string.ms));
        tvCompResumeTimedMs.setText(activity.getCompRelease() + getString(R.string.ms));
        // Ratio shown as progress:1, so progress 4 gives 4:1.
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
                if (validInterval(200)) {
                    writeMainHandler.sendEmptyMessage(0x2027);
                }
            }
        });

    }

    /**
     * Puts all four EQ buttons back to their normal image and background, then marks the one whose
     * id matches v and shows its name in tvEqValue. v gets the selected background even if it
     * matches none of the four.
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
     * 返回false是关，true是开
     *
     * @param modes     非空：用于同步app端/设备端状态；空：用于app端切换
     */
    private boolean toggleViewStatus(View imageView, int... modes) {
        // With a mode, the result is on only when modes[0] is exactly 1. Without a mode, the
        // result is the inverse of the Boolean kept in the view's tag. A tag that is not a
        // Boolean, as before the first sync, gives off rather than a flip.
        boolean isSelected = false;
        if (modes.length > 0) {
            isSelected = modes[0] == 1;
        } else {
            Object tag = imageView.getTag();
            if (tag instanceof Boolean) {
                isSelected = !(boolean) tag;
            }
        }
        // The cast requires the view to be an ImageView.
        if (isSelected) {
            ((ImageView) imageView).setImageResource(R.drawable.check_p);
        } else {
            ((ImageView) imageView).setImageResource(R.drawable.check_n);
        }
        // The result is stored back in the tag, so the next toggle with no mode flips from it.
        imageView.setTag(isSelected);
        return isSelected;
    }

    /**
     * Every click is first debounced through ViewUtil.validInterval(200); a rejected click does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (!ViewUtil.validInterval(200)) {
            return;
        }
        // Mute value to send for the volume icon; it stays 1 unless toggleMute() returns true.
        int mute = 1;
        switch (v.getId()) {
            //限制
            case R.id.iv_limiter:
                showLimiterDialog();
                break;
            //压缩
            case R.id.iv_compressor:
                showCompressorDialog();
                break;
            case R.id.iv_volume:
                // When toggleMute returns false, mute stays 1 and the meter is cleared 500 ms
                // later. isAdded guards that delayed call because setLevelProgress uses
                // getResources, which throws once the fragment is detached.
                if (toggleMute()) {
                    mute = 0;
                } else {
                    ivVolume.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) setLevelProgress(-100);
                        }
                    }, 500);
                }
                // Host state first, then UdR.
                activity.setMute(mute);
                UdR.setMute(mute);
                break;
            // The buttons map to EQ modes 0 to 3 in order; resetEqModeView uses the same mapping
            // to restore them.
            case R.id.iv_eq1:
                activity.setEqMode(0);
                UdR.setEqMode(0);
                setEqMode((ImageView) v);
                break;
            case R.id.iv_eq2:
                activity.setEqMode(1);
                UdR.setEqMode(1);
                setEqMode((ImageView) v);
                break;
            case R.id.iv_eq3:
                activity.setEqMode(2);
                UdR.setEqMode(2);
                setEqMode((ImageView) v);
                break;
            case R.id.iv_eq4:
                activity.setEqMode(3);
                UdR.setEqMode(3);
                setEqMode((ImageView) v);
                break;
            case R.id.ll_comp_switch:
                // isView false and no mode: the switch flips from its tag and the new state is
                // also sent to UdR.
                setComp(false);
                break;
            case R.id.ll_limiter_switch:
                setLimiter(false);
                break;
        }
    }

    /**
     * Applies a limiter on or off state to the views and to activity. From onResume (isView true,
     * with a mode) the state comes from the mode and UdR is not written. From a click (isView
     * false, no mode) the switch flips and UdR is told. When on, the icon opens the dialog and the
     * main bar is enabled. When off, the icon's listener is removed so the dialog cannot open.
     */
    private void setLimiter(boolean isView, int... modes) {
        // mutate() keeps the colour filters below to this view's drawables, not others that share
        // the same drawable state.
        Drawable drawable = ivLimiter.getDrawable().mutate();
        Drawable seekProgressDrawable = sbLimiter.getProgressDrawable().mutate();
        // The cast requires the bar's progress drawable to be a LayerDrawable with at least two
        // layers; layer 1 is the one tinted.
        LayerDrawable layerDrawable = (LayerDrawable) seekProgressDrawable;
        boolean isSelected = toggleViewStatus(ivLimiterSwitch, modes);
        if (isSelected) {
            ivLimiter.setOnClickListener(this);
            sbLimiter.setEnabled(true);
            Drawable secondDrawable = layerDrawable.getDrawable(1);
            secondDrawable.setColorFilter(getResources().getColor(R.color.button_selected, null), PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(getResources().getColor(R.color.button_selected, null), PorterDuff.Mode.SRC_ATOP);
            activity.setLimitEnable(1);
            if (!isView) {
                UdR.setLimitEnable(1);
            }
        } else {
            ivLimiter.setOnClickListener(null);
            sbLimiter.setEnabled(false);
            Drawable secondDrawable = layerDrawable.getDrawable(1);
            secondDrawable.setColorFilter(getResources().getColor(R.color.unavailable_seek_progress, null), PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(getResources().getColor(R.color.button_normal, null), PorterDuff.Mode.SRC_ATOP);
            activity.setLimitEnable(0);
            if (!isView) {
                UdR.setLimitEnable(0);
            }
        }
    }

    /**
     * Mirror of setLimiter for the compressor icon, bar, switch and enable value.
     */
    private void setComp(boolean isView, int... modes) {
        Drawable seekProgressDrawable = sbCompressor.getProgressDrawable().mutate();
        LayerDrawable layerDrawable = (LayerDrawable) seekProgressDrawable;
        Drawable drawable = ivCompressor.getDrawable().mutate();
        boolean isSelected = toggleViewStatus(ivCompSwitch, modes);
        if (isSelected) {
            ivCompressor.setOnClickListener(this);
            sbCompressor.setEnabled(true);
            Drawable secondDrawable = layerDrawable.getDrawable(1);
            secondDrawable.setColorFilter(getResources().getColor(R.color.button_selected, null), PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(getResources().getColor(R.color.button_selected, null), PorterDuff.Mode.SRC_ATOP);
            activity.setCompEnable(1);
            if (!isView) {
                UdR.setCompEnable(1);
            }
        } else {
            ivCompressor.setOnClickListener(null);
            sbCompressor.setEnabled(false);
            Drawable secondDrawable = layerDrawable.getDrawable(1);
            secondDrawable.setColorFilter(getResources().getColor(R.color.unavailable_seek_progress, null), PorterDuff.Mode.SRC_ATOP);
            drawable.setColorFilter(getResources().getColor(R.color.button_normal, null), PorterDuff.Mode.SRC_ATOP);
            activity.setCompEnable(0);
            if (!isView) {
                UdR.setCompEnable(0);
            }
        }
    }

    /**
     * Restores the EQ highlight from a mode of 0 to 3; any other value leaves the buttons
     * unchanged.
     */
    public void resetEqModeView(int eqMode) {
        switch (eqMode) {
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
     * Lights the first `all` segments of vLevel according to the level and leaves the rest grey.
     */
    @Override
    public void setLevelProgress(int level) {
        if (vLevel != null) {
            // Every segment is set to grey first, so a lower level clears the segments that an
            // earlier call lit.
            for (int j = 0; j < vLevel.getChildCount(); j++) {
                LinearLayout linearLayout = (LinearLayout) vLevel.getChildAt(j);
                GradientDrawable gradientDrawable = (GradientDrawable) linearLayout.getChildAt(0).getBackground();
                gradientDrawable.setColor(getResources().getColor(R.color.color_E6E6E6, null));
            }
            //滞零
            if (level < -40) {
                level = -100;
            } else {
                level *= 2.5f;
            }
            // With 30 segments, level -8 becomes -20 and all = 30*80/100 = 24, which lights
            // indices 0 to 23. A level above 0 makes all larger than the child count.
            int all = vLevel.getChildCount() * (100 + level) / 100;
            for (int i = 0; i < all; i++) {
                LinearLayout linearLayout = (LinearLayout) vLevel.getChildAt(i);
                // getChildAt returns null past the last child, so indices beyond the bar are only
                // logged.
                if (null != linearLayout) {
                    GradientDrawable gradientDrawable = (GradientDrawable) linearLayout.getChildAt(0).getBackground();
                    if (null != gradientDrawable) {
                        // Indices 0-18 are green, 19-22 use the selected colour and 23 and up are
                        // red. The 24 segments in the example give 19 green, 4 selected and 1 red.
                        if (i < 19) {
                            gradientDrawable.setColor(getResources().getColor(R.color.green, null));
                        } else if (i >= 19 && i <= 22) {
                            gradientDrawable.setColor(getResources().getColor(R.color.selected, null));
                        } else {
                            gradientDrawable.setColor(getResources().getColor(R.color.red, null));
                        }
                    }
                } else {
                    Tools.loge("Advanced:null=" + i);
                }
            }
        }
    }

    /**
     * Shows an incoming remix value, where 0 or less checks the toggle. A change of state runs the
     * checked listener, which still updates activity but skips UdR while the flag is cleared.
     */
    @Override
    public void setRemixProgress(int remix) {
        if (tbRemix != null) {
            touchDragRemixProgress = false;
            tbRemix.setChecked(remix <= 0);
            touchDragRemixProgress = true;
        }
    }

    /**
     * Shows an incoming volume. With touchDragGainProgress cleared, the sb_earphone_volume case
     * skips activity and UdR for a callback raised by this setProgress.
     */
    @Override
    public void setGainProgress(int gain) {
        if (sbEarPhoneVolume != null) {
            touchDragGainProgress = false;
            tvVolumeValue.setText(gain + "");
            sbEarPhoneVolume.setProgress(gain);
            touchDragGainProgress = true;
        }
    }

    @Override
    public void setGainBaseProgress(int gainBase) {
        // The drag flag is cleared only while setProgress runs, so the pushed value is not echoed.
        Tools.loge("switch = setGainBaseProgress = " + gainBase + " isDrag = " + touchDragGainBaseProgress);
        if (sbGain != null) {
            tvGainMs.setText(gainBase + "");
            touchDragGainBaseProgress = false;
            sbGain.setProgress(gainBase);
            touchDragGainBaseProgress = true;
        }
    }

    /**
     * Reloads every view from activity on each resume and attaches the listeners on the first
     * resume only.
     */
    @Override
    public void onResume() {
        super.onResume();
        // When muted, the meter is cleared at once.
        if (activity.getMute() == 1) {
            setLevelProgress(-100);
        }
        // Calling the inherited toggleMute with a value syncs the mute icon to activity's state.
        toggleMute(activity.getMute());
        resetEqModeView(activity.getEqMode());
        // Armed on every resume only while each bar's progress is set here, so callbacks from
        // those calls are ignored.
        sbEarPhoneVolumeInit = true;
        sbRemixInit = true;
        sbGainInit = true;
        // On the first resume no listener is attached yet. On later resumes a changed value
        // reaches setProgress, where the armed flag drops it.
        sbEarPhoneVolume.setProgress(activity.getGain());
        sbGain.setProgress(activity.getGainBase());
        // Cleared even when no callback consumed them, so a later user change is not dropped.
        sbEarPhoneVolumeInit = false;
        sbGainInit = false;
        tvVolumeValue.setText(activity.getGain() + "");
        tvGainMs.setText(activity.getGainBase() + "");
        tvLimiterMs.setText(activity.getLimitThreshold() + getString(R.string.db));
        tvCompMs.setText(activity.getCompThreshold() + getString(R.string.db));
        // isView true with the stored mode: the views follow activity and nothing is written to
        // UdR.
        setLimiter(true, activity.getLimitEnable());
        setComp(true, activity.getCompEnable());
        // On the first resume this runs before the listener exists. On later resumes, a change of
        // state here runs the attached checked listener.
        tbRemix.setChecked(activity.getMix() <= 0);
        setToggleButtonBg(tbRemix);

        if (!addOnSeekBarListener) {
            addOnSeekBarChangeListener(sbEarPhoneVolume);
            addOnSeekBarChangeListener(sbGain);
            addOnSeekBarChangeListener(sbLimiter);
            addOnSeekBarChangeListener(sbCompressor);
            addOnCheckedChangeListener();
            addOnSeekBarListener = true;
        }
        // Set after the listeners exist, so a changed value goes through setProgress as a non-user
        // change and is converted back by subtracting the offset.
        sbLimiter.setProgress(activity.getLimitThreshold() + 40);
        sbCompressor.setProgress(activity.getCompThreshold() + 80);
    }

    private void addOnCheckedChangeListener() {
        tbRemix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setToggleButtonBg(tbRemix);
                // Checked gives mix 0 and unchecked gives 100. activity always receives the value;
                // UdR receives it only while touchDragRemixProgress is set.
                int mix = isChecked ? 0 : 100;
                activity.setMix(mix);
                if (touchDragRemixProgress) {
                    UdR.setRemix(mix);
                }
            }
        });
    }

    /**
     * Runs for every bar added through addOnSeekBarChangeListener. The init flags set in onResume
     * swallow callbacks from onResume setting the volume and gain bars. Non-user changes are then throttled
     * through ViewUtil.validInterval; user drags always pass that check.
     */
    @Override
    public void setProgress(SeekBar seekBar, int progress, boolean fromUser) {
        // An armed init flag drops exactly one callback for its bar and disarms itself.
        if (sbEarPhoneVolume.getId() == seekBar.getId()) {
            if (sbEarPhoneVolumeInit) {
                sbEarPhoneVolumeInit = false;
                return;
            }
        }
        if (sbGain.getId() == seekBar.getId()) {
            if (sbGainInit) {
                sbGainInit = false;
                return;
            }
        }
        // For sbGain, a non-user change is dropped when ViewUtil.validInterval(800) returns true.
        // Otherwise any non-user change is dropped when ViewUtil.validInterval(50) returns false.
        // Both calls run before fromUser is tested, so they are also made during user drags.
        if (sbGain.getId() == seekBar.getId() && ViewUtil.validInterval(800) && !fromUser) {
            return;
        } else if (!ViewUtil.validInterval(50) && !fromUser) {
            return;
        }
        switch (seekBar.getId()) {
            // The label always follows the bar. While setGainProgress holds the flag cleared, the
            // value is not stored or sent, and the flag is set back to true here.
            case R.id.sb_earphone_volume:
                tvVolumeValue.setText(progress + "");
                if (touchDragGainProgress) {
                    activity.setGain(progress);
                    UdR.setVolume(progress);
                } else {
                    touchDragGainProgress = true;
                }
                break;
            // sb_remix has no field in this class; this case runs only for a bar with that id
            // whose callback reaches this method.
            case R.id.sb_remix:
                if (touchDragRemixProgress) {
                    activity.setMix(progress);
                    UdR.setRemix(progress);
                } else {
                    touchDragRemixProgress = true;
                }
                break;
            case R.id.sb_gain:
                if (touchDragGainBaseProgress) {
                    Tools.loge("------------------------------ isDrag= " + progress);
                    activity.setGainBase(progress);
                    UdR.setGainBase(progress);
                    tvGainMs.setText(progress + "");
                } else {
                    touchDragGainBaseProgress = true;
                }
                break;
            // Main limiter bar: progress 30 becomes a threshold of -10.
            case R.id.sb_limiter:
                progress -= 40;
                activity.setLimitThreshold(progress);
                UdR.setLimitThreshold(progress);
                tvLimiterMs.setText(progress + getString(R.string.db));
                break;
            case R.id.sb_compressor:
                progress -= 80;
                activity.setCompThreshold(progress);
                UdR.setCompThreshold(progress);
                tvCompMs.setText(progress + getString(R.string.db));
                break;
            // The dialog threshold also updates the main label and bar.
            // sbLimiter.setProgress(progress + 40) can re-enter this method as a non-user
            // sb_limiter change, subject to the throttle.
            case R.id.sb_limiter_threshold:
                progress -= 40;
                activity.setLimitThreshold(progress);
                tvLimiterThresholdMs.setText(progress + getString(R.string.db));
                tvLimiterMs.setText(progress + getString(R.string.db));
                UdR.setLimitThreshold(progress);
                sbLimiter.setProgress(progress + 40);
                break;
            case R.id.sb_limiter_start_time:
                activity.setLimitAttack(progress);
                UdR.setLimitAttack(progress);
                tvLimiterStartTimedMs.setText(progress + getString(R.string.ms));
                break;
            case R.id.sb_limiter_resume_time:
                activity.setLimitRelease(progress);
                UdR.setLimitRelease(progress);
                tvLimiterResumeTimedMs.setText(progress + getString(R.string.ms));
                break;

            // Same as the limiter threshold, with the 80 offset: progress 60 gives -20, and
            // sbCompressor is moved to match.
            case R.id.sb_comp_threshold:
                progress -= 80;
                activity.setCompThreshold(progress);
                tvCompThresholdMs.setText(progress + getString(R.string.db));
                tvCompMs.setText(progress + getString(R.string.db));
                UdR.setCompThreshold(progress);
                sbCompressor.setProgress(progress + 80);
                break;
            case R.id.sb_comp_start_time:
                activity.setCompAttack(progress);
                UdR.setCompAttack(progress);
                tvCompStartTimedMs.setText(progress + getString(R.string.ms));
                break;
            case R.id.sb_comp_resume_time:
                activity.setCompRelease(progress);
                UdR.setCompRelease(progress);
                tvCompResumeTimedMs.setText(progress + getString(R.string.ms));
                break;
            // Ratio progress is stored as it is and shown as progress:1.
            case R.id.sb_comp_ratio:
                activity.setCompRate(progress);
                tvCompRatioMs.setText(progress + ":1");
                UdR.setCompRate(progress);
                break;
            case R.id.sb_comp_max_gain:
                activity.setCompMaxGain(progress);
                UdR.setCompMaxGain(progress);
                tvCompMaxGainMs.setText(progress + getString(R.string.db));
                break;
        }
    }

}
