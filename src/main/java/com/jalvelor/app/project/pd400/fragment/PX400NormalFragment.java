/*
 * Controls the PX400 settings screen for volume, remix, distance, tone and mute, plus a 25-cell
 * level meter. Button clicks update the selection, store the value on the host activity, then send
 * it through UsbDataRequest. Seek bar drags do the same but are throttled, and their final value
 * is always sent. Outside callers push values in through the set*Progress methods, using flags so
 * that redrawing the bars does not send the values back out. onResume redraws everything from the
 * activity's stored values and attaches the seek bar listeners once.
 */
package com.jalvelor.app.project.pd400.fragment;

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
import com.jalvelor.app.business.HelpTools;
import com.jalvelor.app.business.UsbDataRequest;
import com.jalvelor.app.utils.SeekBarView;
import com.jalvelor.app.utils.ViewUtil;

public class PX400NormalFragment extends PX400BaseFragment {

    /**
     * Inflated once and reused when the fragment's view is created again, so widget state and the
     * level cells survive.
     */
    View rootView;
    TextView tvDistanceNear, tvDistanceMiddle, tvDistanceFar, tvDisValue, tvVolumeValue;
    TextView tvLow, tvNature, tvBright, tvClassic;
    ImageView ivDistance;
    SeekBar sbEarPhoneVolume;
    SeekBarView sbRemix;
    LinearLayout vLevel;
    boolean touchDragRemixProgress = true;
    boolean touchDragGainProgress = true;
    /**
     * Set to true only during onResume's programmatic restore, so the first change callback from
     * that restore is swallowed instead of being sent out.
     */
    boolean sbEarPhoneVolumeInit = true;
    boolean sbRemixInit = true;
    /**
     * Guards against adding a second listener on each later onResume.
     */
    private boolean addOnSeekBarListener = false;


    public static PX400NormalFragment newInstance() {
        return new PX400NormalFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.px400_normal, null);
            initView();
        } else {
            // A view can have only one parent, so the reused root is detached from its old
            // container before being returned.
            ViewGroup viewGroup = (ViewGroup) rootView.getParent();
            if (viewGroup != null)
                viewGroup.removeView(rootView);

        }
        return rootView;
    }


    /**
     * Runs only when rootView is first inflated, so the click wiring and the 25 level cells are
     * set up exactly once per view tree.
     */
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


    /**
     * 耳机音量
     *
     * @param seekBar
     * @param progress
     * @param isStopTrackingTouch
     */
    @Override
    public void setProgress(SeekBar seekBar, int progress, boolean isStopTrackingTouch) {

        //这里需要过滤初始化时的回调
        if (sbEarPhoneVolume.getId() == seekBar.getId()) {
            // Drops a volume callback raised while onResume restores the bar. This stops the bar
            // restore from being sent back to the device.
            if (sbEarPhoneVolumeInit) {
                sbEarPhoneVolumeInit = false;
                return;
            }
        }

        // If ViewUtil.validInterval(50) returns false, updates in the middle of a drag are
        // skipped; release updates pass whatever the interval check says.
        if (!ViewUtil.validInterval(50) && !isStopTrackingTouch) {
            return;
        }

        int id = seekBar.getId();
        switch (id) {
            case R.id.sb_earphone_volume:
                // The label is updated before the echo check, so values pushed in by callers and
                // values dragged by the user both show.
                tvVolumeValue.setText(progress + "");

                // This is false only while setGainProgress sets the bar, so a value that came from
                // the device is not echoed back.
                if (touchDragGainProgress) {
                    activity.setGain(progress);
                    UsbDataRequest.setVolume(progress);
                }

                // Reset here so that after an outside update the next user drag is sent again.
                touchDragGainProgress = true;
                break;
        }
    }

    /**
     * 等级view颜色
     *
     * @param progress 当前进度
     */
    @Override
    public void setLevelProgress(int progress) {
        if (vLevel == null) {
            return;
        }

        // Every cell is reset to grey first, so a lower reading leaves no stale coloured cells
        // behind.
        for (int i = 0; i < vLevel.getChildCount(); i++) {
            LinearLayout childAt = (LinearLayout) vLevel.getChildAt(i);
            View view = childAt.getChildAt(0);
            GradientDrawable background = (GradientDrawable) view.getBackground();
            background.setColor(getResources().getColor(R.color.color_E6E6E6, null));
        }

        // Readings below -40 light no cells; otherwise the reading is scaled by 2.5. For example,
        // -20 becomes -50, so 25*(−50+100)/100 = 12 cells light. A reading of -40 becomes -100,
        // which lights 0 cells, and 0 lights all 25. The integer division rounds down.
        if (progress < -40) {
            progress=-100;
        }else{
            progress= (int) (progress * 2.5f);
        }
        int value = vLevel.getChildCount() * (progress + 100) / 100;
        HelpTools.loge("setLevelProgress progress = " + progress + "     -value = " + value);
        for (int i = 0; i < value; i++) {
            LinearLayout view = (LinearLayout) vLevel.getChildAt(i);
            // A positive reading gives a count above 25, for example 10 becomes 25 and then 31.
            // getChildAt returns null past the last child, so those indexes are skipped.
            if (view == null) {
                HelpTools.loge("Advanced:null=" + i);
                continue;
            }
            GradientDrawable background = (GradientDrawable) view.getChildAt(0).getBackground();
            if (background == null) {
                continue;
            }
            // Cells 0–18 are green, 19–22 use the selected colour, and 23 and up are red.
            if (i < 19) {
                background.setColor(getResources().getColor(R.color.green, null));
            } else if (i >= 19 && i <= 22) {
                background.setColor(getResources().getColor(R.color.selected, null));
            } else {
                background.setColor(getResources().getColor(R.color.red, null));
            }
        }

    }

    /**
     * 混音进度
     *
     * @param progress 当前进度
     */
    @Override
    public void setRemixProgress(int progress) {
        // The remix bar is null until onCreateView has run, so earlier calls do nothing.
        if (sbRemix != null) {
            touchDragRemixProgress = false;
            sbRemix.setProgress(progress);
        }
    }

    /**
     * @param progress 当前进度
     */
    @Override
    public void setGainProgress(int progress) {
        if (sbEarPhoneVolume != null) {
            touchDragGainProgress = false;
            // The label is set directly because the change callback this triggers may be dropped
            // by the 50 ms throttle before it reaches the label.
            tvVolumeValue.setText(progress + "");
            sbEarPhoneVolume.setProgress(progress);
            // Reset after the synchronous callback, including when that callback returned early
            // and skipped its own reset.
            touchDragGainProgress = true;
        }
    }

    @Override
    public void setGainBaseProgress(int progress) {

    }


    @Override
    public void onClick(View v) {

        // Any click within 200 ms of the last accepted one is ignored for every button here.
        if (!ViewUtil.validInterval(200)) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_volume:
                boolean b = toggleMute();
                // A true result from toggleMute means the icon shows volume_open and is sent as 0;
                // false is sent as 1.
                int mute = b ? 0 : 1;
                if (b) {
                } else {
                    // When the new state is 1, the meter is cleared after 500 ms. The isAdded
                    // check avoids calling getResources on a detached fragment, which would throw.
                    ivVolume.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) setLevelProgress(-100);
                        }
                    }, 500);
                }

                // The activity keeps the value that onResume later restores from, and
                // UsbDataRequest sends it out.
                activity.setMute(mute);
                UsbDataRequest.setMute(mute);
                break;
            case R.id.tv_distance_near:
                updateDistanceBackground(tvDistanceNear);
                // Distance codes 0, 1 and 2 match the cases in setDisView.
                activity.setDis(0);
                UsbDataRequest.setDis(0);
                break;
            case R.id.tv_distance_middle:
                updateDistanceBackground(tvDistanceMiddle);
                activity.setDis(1);
                UsbDataRequest.setDis(1);
                break;
            case R.id.tv_distance_far:
                updateDistanceBackground(tvDistanceFar);
                activity.setDis(2);
                UsbDataRequest.setDis(2);
                break;
            case R.id.tv_low:
                updateTonBackground(tvLow);
                // Tone codes 0 to 3 match the cases in setToneView.
                activity.setTone(0);
                UsbDataRequest.setTone(0);
                break;
            case R.id.tv_nature:
                updateTonBackground(tvNature);
                activity.setTone(1);
                UsbDataRequest.setTone(1);
                break;
            case R.id.tv_bright:
                updateTonBackground(tvBright);
                activity.setTone(2);
                UsbDataRequest.setTone(2);
                break;
            case R.id.tv_classic:
                updateTonBackground(tvClassic);
                activity.setTone(3);
                UsbDataRequest.setTone(3);
                break;

        }
    }

    /**
     * 更改音调背景
     *
     * @param view
     */
    private void updateTonBackground(View view) {
        // Clears all four tone buttons and then selects one, so exactly one appears selected after
        // each call.
        tvLow.setBackgroundResource(R.drawable.button_normal);
        tvNature.setBackgroundResource(R.drawable.button_normal);
        tvBright.setBackgroundResource(R.drawable.button_normal);
        tvClassic.setBackgroundResource(R.drawable.button_normal);

        view.setBackgroundResource(R.drawable.button_selected);
    }


    /**
     * 更改距离背景
     *
     * @param view
     */
    private void updateDistanceBackground(View view) {
        tvDistanceNear.setBackgroundResource(R.drawable.button_normal);
        tvDistanceMiddle.setBackgroundResource(R.drawable.button_normal);
        tvDistanceFar.setBackgroundResource(R.drawable.button_normal);

        view.setBackgroundResource(R.drawable.button_selected);

        // The chosen button is matched by view id to pick its icon and range text. A view that is
        // not one of the three changes neither.
        if (view.getId() == tvDistanceNear.getId()) {
            ivDistance.setImageResource(R.drawable.dis_near);
            tvDisValue.setText("5cm-10cm");
        } else if (view.getId() == tvDistanceMiddle.getId()) {
            ivDistance.setImageResource(R.drawable.dis_middle);
            tvDisValue.setText("11cm-30cm");
        } else if (view.getId() == tvDistanceFar.getId()) {
            ivDistance.setImageResource(R.drawable.dis_far);
            tvDisValue.setText("31cm-60cm");
        }
    }

    /**
     * 设置tone界面
     */
    public void setToneView(int tone) {
        // Codes outside 0–3 leave the current selection unchanged; setDisView does the same for
        // codes outside 0–2.
        switch (tone) {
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
     * 设置distance界面
     */
    public void setDisView(int distance) {
        switch (distance) {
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
     * 监听sb滚动
     */
    private void addSbRemixListener() {
        sbRemix.setOnSeekBarProgressListener(new SeekBarView.OnSeekBarProgressListener() {
            @Override
            public void onProgress(int progress) {
                // A remix callback while onResume restores the bar is dropped, as with the volume
                // bar.
                if (sbRemixInit) {
                    sbRemixInit = false;
                    return;
                }
                // Drag updates are rate-limited here, while onFinished below always sends the
                // final position.
                if (!ViewUtil.validInterval(50)) {
                    return;
                }
                activity.setMix(progress);
                UsbDataRequest.setRemix(progress);
            }

            @Override
            public void onFinished(int progress) {
                // 当滚动停止时设置
                activity.setMix(progress);
                UsbDataRequest.setRemix(progress);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        sbEarPhoneVolumeInit = true;
        sbRemixInit = true;
        // A stored mute value of 1 clears the meter straight away. toggleMute(mute) then draws the
        // icon from the stored value instead of inverting its tag.
        int mute = activity.getMute();
        if (mute == 1) {
            setLevelProgress(-100);
        }
        toggleMute(mute);
        setToneView(activity.getTone());
        setDisView(activity.getDis());

        tvVolumeValue.setText(activity.getGain() + "");

        // These programmatic restores can fire the listeners, which is why the init flags were
        // raised just above.
        sbEarPhoneVolume.setProgress(activity.getGain());
        sbRemix.setProgress(activity.getMix());
        // Cleared even when the restore raised no callback, because the value did not change, so
        // the next real user change is not swallowed.
        sbEarPhoneVolumeInit = false;
        sbRemixInit = false;

        // On the first resume the listeners are attached only after the restore, so that restore
        // triggers no listener at all.
        if (!addOnSeekBarListener) {
            addOnSeekBarChangeListener(sbEarPhoneVolume);
            addSbRemixListener();
            addOnSeekBarListener = true;
        }

    }
}
