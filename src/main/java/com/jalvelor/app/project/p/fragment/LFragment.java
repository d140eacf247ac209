/*
 * Panel of audio controls: an earphone volume slider, a remix slider, a mute button, three
 * distance and four tone buttons, and a 25-bar level meter. User changes go to both PActivity and
 * UdR, while the host pushes values back through setGainProgress, setRemixProgress and
 * setLevelProgress. onResume reloads every control from the activity's getters with init flags
 * raised so those programmatic loads are not echoed back, and attaches the slider listeners once,
 * after the first load.
 */
package com.jalvelor.app.project.p.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.utils.SeekBarView;
import com.jalvelor.app.utils.ViewUtil;

public class LFragment extends BFragment {

    View rootView;

    TextView tvDistanceNear;
    TextView tvDistanceMiddle;
    TextView tvDistanceFar;

    ImageView ivDistance;

    TextView tvDisValue;
    TextView tvVolumeValue;

    TextView tvLow;
    TextView tvNature;
    TextView tvBright;
    TextView tvClassic;

    SeekBar sbEarPhoneVolume;
    SeekBarView sbRemix;

    LinearLayout vLevel;

    boolean touchDragRemixProgress = true;
    /**
     * False only while setGainProgress runs, so that setProgress skips the activity and UdR.
     */
    boolean touchDragGainProgress = true;
    /**
     * True only during onResume's load; the matching listener drops one callback while it is set.
     */
    boolean sbEarPhoneVolumeInit = true;
    boolean sbRemixInit = true;
    /**
     * Listeners are attached once per fragment instance, because the cached rootView keeps its
     * SeekBars when the view is recreated.
     */
    private boolean addOnSeekBarListener = false;


    public static LFragment newInstance() {
        LFragment fragment = new LFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached and reused when the fragment's view is recreated, so
        // initView and addLevelView run once; a reused view is first removed from its old parent
        // because a View can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.pl, null);
            initView();
        } else {
            ViewGroup vg = (ViewGroup) rootView.getParent();
            if (vg != null) {
                vg.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initView() {

        tvDistanceNear = rootView.findViewById(R.id.tv_distance_near);
        tvDistanceMiddle = rootView.findViewById(R.id.tv_distance_middle);
        tvDistanceFar = rootView.findViewById(R.id.tv_distance_far);
        tvLow = rootView.findViewById(R.id.tv_low);
        tvNature = rootView.findViewById(R.id.tv_nature);
        tvBright = rootView.findViewById(R.id.tv_bright);
        tvClassic = rootView.findViewById(R.id.tv_classic);
        tvDisValue = rootView.findViewById(R.id.tv_dis_value);
        ivVolume = rootView.findViewById(R.id.iv_volume);
        ivDistance = rootView.findViewById(R.id.iv_dis);
        tvVolumeValue = rootView.findViewById(R.id.tv_earphone_volume);

        ivVolume.setOnClickListener(this);
        tvDistanceNear.setOnClickListener(this);
        tvDistanceMiddle.setOnClickListener(this);
        tvDistanceFar.setOnClickListener(this);
        tvLow.setOnClickListener(this);
        tvNature.setOnClickListener(this);
        tvBright.setOnClickListener(this);
        tvClassic.setOnClickListener(this);

        sbEarPhoneVolume = rootView.findViewById(R.id.sb_earphone_volume);
        sbRemix = rootView.findViewById(R.id.sb_remix);
        vLevel = rootView.findViewById(R.id.v_level);

        ScrollView scrollView = rootView.findViewById(R.id.scrollView);
        sbRemix.setScrollView(scrollView);

        addLevelView(vLevel);

    }

    @Override
    public void setProgress(SeekBar seekBar, int progress, boolean fromUser) {
        // A volume callback raised by the setProgress in onResume is dropped.
        if (sbEarPhoneVolume.getId() == seekBar.getId() && sbEarPhoneVolumeInit) {
            sbEarPhoneVolumeInit = false;
            return;
        }
        // When validInterval(50) returns false only the release callback (fromUser true) goes on,
        // so the value left after a drag is always delivered.
        if (!ViewUtil.validInterval(50)) {
            if (!fromUser) {
                return;
            }
        }
        switch (seekBar.getId()) {
            case R.id.sb_earphone_volume:
                // The label is updated before the flag check, so it follows both user drags and
                // host updates.
                tvVolumeValue.setText(progress + "");
                // setGainProgress clears this flag so its own setProgress is not sent back to the
                // activity and UdR. The flag is set again once that setProgress returns.
                if (touchDragGainProgress) {
                    activity.setGain(progress);
                    UdR.setVolume(progress);
                }
                touchDragGainProgress = true;
                break;
        }

    }

    @Override
    public void setGainBaseProgress(int progress) {

    }

    @Override
    public void setLevelProgress(int progress) {
        // Every bar is first reset to the idle colour, then the first count bars are lit.
        if (vLevel != null) {
            for (int i = 0; i < vLevel.getChildCount(); i++) {
                ((GradientDrawable) ((LinearLayout) vLevel.getChildAt(i)).getChildAt(0).getBackground())
                        .setColor(getResources().getColor(R.color.color_E6E6E6, null));
            }

            // Input at or above -40 is scaled by 2.5 (truncated) into a percentage offset from
            // full; anything below -40 empties the meter. E.g. -20 becomes -50, giving 25*50/100 =
            // 12 bars; 0 lights all 25 and -40 lights none.
            if (progress < -40) {
                progress = -100;
            } else {
                progress = (int) (progress * 2.5f);
            }

            int count = vLevel.getChildCount() * (100 + progress) / 100;
            Tools.loge("setLevelProgress progress = " + progress + "     -value = " + count);
            // Positive input gives a count above the child count, e.g. 10 becomes 25 and count 31;
            // getChildAt returns null for those indexes, which are only logged.
            for (int i = 0; i < count; i++) {
                LinearLayout linearLayout = (LinearLayout) vLevel.getChildAt(i);
                if (linearLayout != null) {
                    GradientDrawable gradientDrawable = (GradientDrawable) linearLayout.getChildAt(0).getBackground();
                    if (gradientDrawable != null) {
                        // Bars 0 to 18 are green, 19 to 22 use the selected colour and 23 onward
                        // red.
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

    @Override
    public void setRemixProgress(int progress) {
        if (sbRemix != null) {
            touchDragRemixProgress = false;
            sbRemix.setProgress(progress);
        }
    }

    @Override
    public void setGainProgress(int progress) {
        if (sbEarPhoneVolume != null) {
            touchDragGainProgress = false;
            // The label is set here because setProgress may return before updating it when
            // validInterval fails and fromUser is false.
            tvVolumeValue.setText(progress + "");
            sbEarPhoneVolume.setProgress(progress);
            touchDragGainProgress = true;
        }
    }

    @Override
    public void onClick(View v) {
        // Every click passes through validInterval(200); a click that fails it is ignored with no
        // visual change.
        if (!ViewUtil.validInterval(200)) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_volume:
                int g = 0;
                // A true result from toggleMute is sent as mute 0 and false as 1; onResume feeds
                // getMute back into toggleMute, where 1 gives false, so icon and host stay in
                // step.
                if (toggleMute()) {
                    g = 0;
                } else {
                    g = 1;
                    // When muting, the meter is cleared after 500 ms, only if the fragment is
                    // still attached, since setLevelProgress needs getResources.
                    ivVolume.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) setLevelProgress(-100);
                        }
                    }, 500);

                }
                activity.setMute(g);
                UdR.setMute(g);
                break;
            case R.id.tv_distance_near:
                // Distance codes are 0 near, 1 middle, 2 far, and tone codes run 0 low to 3
                // classic, the same indexes setDisView and setToneView accept.
                updateDistanceBackground(tvDistanceNear);
                activity.setDis(0);
                UdR.setDis(0);
                break;
            case R.id.tv_distance_middle:
                updateDistanceBackground(tvDistanceMiddle);
                activity.setDis(1);
                UdR.setDis(1);
                break;
            case R.id.tv_distance_far:
                updateDistanceBackground(tvDistanceFar);
                activity.setDis(2);
                UdR.setDis(2);
                break;
            case R.id.tv_low:
                updateTonBackground(tvLow);
                activity.setTone(0);
                UdR.setTone(0);
                break;
            case R.id.tv_nature:
                updateTonBackground(tvNature);
                activity.setTone(1);
                UdR.setTone(1);
                break;
            case R.id.tv_bright:
                updateTonBackground(tvBright);
                activity.setTone(2);
                UdR.setTone(2);
                break;
            case R.id.tv_classic:
                updateTonBackground(tvClassic);
                activity.setTone(3);
                UdR.setTone(3);
                break;
        }
    }

    private void updateTonBackground(View tv) {

        // All four tone buttons are cleared before tv is marked, so one stays highlighted when tv
        // is one of them.
        tvLow.setBackgroundResource(R.drawable.button_normal);
        tvNature.setBackgroundResource(R.drawable.button_normal);
        tvBright.setBackgroundResource(R.drawable.button_normal);
        tvClassic.setBackgroundResource(R.drawable.button_normal);
        tv.setBackgroundResource(R.drawable.button_selected);

    }

    private void updateDistanceBackground(View tv) {

        tvDistanceNear.setBackgroundResource(R.drawable.button_normal);
        tvDistanceMiddle.setBackgroundResource(R.drawable.button_normal);
        tvDistanceFar.setBackgroundResource(R.drawable.button_normal);
        tv.setBackgroundResource(R.drawable.button_selected);
        // Matching is by view id; a view that is none of the three gets the selected background
        // but leaves the image and range text as they were.
        if (tv.getId() == tvDistanceNear.getId()) {
            ivDistance.setImageResource(R.drawable.dis_near);
            tvDisValue.setText("5cm-10cm");
        } else if (tv.getId() == tvDistanceMiddle.getId()) {
            ivDistance.setImageResource(R.drawable.dis_middle);
            tvDisValue.setText("11cm-30cm");
        } else if (tv.getId() == tvDistanceFar.getId()) {
            ivDistance.setImageResource(R.drawable.dis_far);
            tvDisValue.setText("31cm-60cm");
        }

    }

    /**
     * Only updates highlighting, without notifying the activity or UdR; values outside 0 to 3
     * change nothing.
     */
    public void setToneView(int toneMode) {
        switch (toneMode) {
            case 0:
                updateTonBackground(tvLow);
                break;
            case 1:
                updateTonBackground(tvNature);
                break;
            case 2:
                updateTonBackground(tvBright);
                break;
            case 3:
                updateTonBackground(tvClassic);
                break;
        }
    }

    /**
     * Like setToneView, visual only; values outside 0 to 2 change nothing.
     */
    public void setDisView(int disMode) {
        switch (disMode) {
            case 0:
                updateDistanceBackground(tvDistanceNear);
                break;
            case 1:
                updateDistanceBackground(tvDistanceMiddle);
                break;
            case 2:
                updateDistanceBackground(tvDistanceFar);
                break;
        }
    }

    /**
     * Called once from onResume after the first load, so the initial sbRemix.setProgress is not
     * reported.
     */
    private void addSbRemixListener() {
        sbRemix.setOnSeekBarProgressListener(new SeekBarView.OnSeekBarProgressListener() {
            @Override
            public void onProgress(int progress) {
                // A remix callback while onResume sets the bar is dropped, and drag updates are
                // throttled. onFinished always sends the final value.
                if (sbRemixInit) {
                    sbRemixInit = false;
                    return;
                }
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
    public void onResume() {
        super.onResume();
        // Flags are raised around the loads below so a callback they trigger is dropped, then
        // cleared so a load that fired no callback does not swallow the user's next change.
        sbEarPhoneVolumeInit = true;
        sbRemixInit = true;
        // A muted host also empties the meter.
        if (activity.getMute() == 1) {
            setLevelProgress(-100);
        }
        toggleMute(activity.getMute());
        setToneView(activity.getTone());
        setDisView(activity.getDis());
        tvVolumeValue.setText(activity.getGain() + "");
        sbEarPhoneVolume.setProgress(activity.getGain());
        sbRemix.setProgress(activity.getMix());
        sbEarPhoneVolumeInit = false;
        sbRemixInit = false;
        // On the first resume the listeners are attached after the loads, so those loads fire no
        // callbacks.
        if (!addOnSeekBarListener) {
            addOnSeekBarChangeListener(sbEarPhoneVolume);
            addSbRemixListener();
            addOnSeekBarListener = true;
        }
    }
}
