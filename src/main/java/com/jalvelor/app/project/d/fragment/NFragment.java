/*
 * Screen for audio controls: volume and gain-base SeekBars, a mute icon with a 25-bar level meter,
 * four tone buttons and a remix toggle. User input goes to both the activity and UdR, while
 * setGainProgress, setGainBaseProgress and setRemixProgress push outside values into widgets with
 * a touchDrag flag cleared, so the resulting callback is not sent to UdR. onResume restores every
 * widget from the activity and attaches the listeners on the first resume only; the view is
 * inflated once and reused.
 */
package com.jalvelor.app.project.d.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.bis.UdR;
import com.jalvelor.app.utils.ViewUtil;

public class NFragment extends BFragment {

    TextView tvLow;
    TextView tvNature;
    TextView tvBright;
    TextView tvClassic;

    TextView tvVolumeValue;
    TextView tvGainMs;
    SeekBar sbEarPhoneVolume;
    SeekBar sbGain;
    ToggleButton tbRemix;
    LinearLayout vLevel;

    View rootView;

    /**
     * Each flag is cleared by its setter around a programmatic change and read by the matching
     * callback to skip the UdR send.
     */
    boolean touchDragRemixProgress = true;
    boolean touchDragGainProgress = true;
    boolean touchDragGainBaseProgress = true;


    /**
     * Set on every resume while the bar is restored. A volume callback during that restore is
     * dropped before any other check.
     */
    boolean sbEarPhoneVolumeInit = true;
    boolean sbRemixInit = true;
    /**
     * Set after the first onResume so the listeners are added once.
     */
    private boolean addOnSeekBarListener = false;

    public static NFragment newInstance() {
        return new NFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept across view recreations; a reused view is removed from its old parent before being
        // returned.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.dl, null);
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
        tvLow = (TextView) rootView.findViewById(R.id.tv_low);
        tvNature = (TextView) rootView.findViewById(R.id.tv_nature);
        tvBright = (TextView) rootView.findViewById(R.id.tv_bright);
        tvClassic = (TextView) rootView.findViewById(R.id.tv_classic);
        ivVolume = (ImageView) rootView.findViewById(R.id.iv_volume);
        tvVolumeValue = (TextView) rootView.findViewById(R.id.tv_earphone_volume);

        String model = Ucmm.getInstance().getCur();
        // For P0KT05 the second and third buttons show other labels, but they still send tones 1
        // and 2.
        if (TextUtils.equals(model, "P0KT05")) {
            tvNature.setText(R.string.original);
            tvBright.setText(R.string.nature);
        } else {
            tvNature.setText(R.string.nature);
            tvBright.setText(R.string.bright);
        }
        ivVolume.setOnClickListener(this);
        tvLow.setOnClickListener(this);
        tvNature.setOnClickListener(this);
        tvBright.setOnClickListener(this);
        tvClassic.setOnClickListener(this);
        sbEarPhoneVolume = (SeekBar) rootView.findViewById(R.id.sb_earphone_volume);
        sbGain = (SeekBar) rootView.findViewById(R.id.sb_gain);
        tbRemix = (ToggleButton) rootView.findViewById(R.id.tb_mix);
        tvGainMs = (TextView) rootView.findViewById(R.id.tv_gain_ms);

        vLevel = (LinearLayout) rootView.findViewById(R.id.v_level);
        addLevelView(vLevel);
    }

    @Override
    public void setProgress(SeekBar seekBar, int progress, boolean fromUser) {
        // Checked before the interval gate, so the restore callback from onResume is dropped even
        // when it is a release.
        if (sbEarPhoneVolume.getId() == seekBar.getId() && sbEarPhoneVolumeInit) {
            sbEarPhoneVolumeInit = false;
            return;
        }

        if (!ViewUtil.validInterval(50) && !fromUser)
            return;

        switch (seekBar.getId()) {
            case R.id.sb_earphone_volume:
                // The label follows every volume callback, including programmatic ones from
                // setGainProgress.
                tvVolumeValue.setText(progress + "");
                // This branch resets touchDragGainProgress on every call; the gain branch below
                // resets its flag only when it was false.
                if (touchDragGainProgress) {
                    activity.setGain(progress);
                    UdR.setVolume(progress);
                }
                touchDragGainProgress = true;
                break;
            case R.id.sb_gain:
                Tools.loge("switch  setProgress = " + progress);
                if (touchDragGainBaseProgress) {
                    activity.setGainBase(progress);
                    UdR.setGainBase(progress);
                    tvGainMs.setText(progress + "");
                } else {
                    touchDragGainBaseProgress = true;
                }
                break;
        }
    }


    @Override
    public void setLevelProgress(int value) {
        // First greys all bars, then colors the first vol bars by index.
        if (vLevel != null) {
            for (int i = 0; i < vLevel.getChildCount(); i++) {
                LinearLayout child = (LinearLayout) vLevel.getChildAt(i);
                View view = child.getChildAt(0);
                GradientDrawable drawable = (GradientDrawable) view.getBackground();
                drawable.setColor(getResources().getColor(R.color.color_E6E6E6, null));
            }

            int vol;
            // Values below -40 clamp to -100; otherwise the value is multiplied by 2.5, so -40
            // gives -100 and 0 gives 0.
            if (value < -40) {
                vol = (int) (-100);
            } else {
                vol = (int) (value * 2.5f);
            }

            vol += 100;
            // With 25 bars: -100 lights none; -20 gives -50, then 50, then 50*25/100 = 12 bars; 0
            // lights all 25. A positive value gives a count past 25, and those indexes return null
            // children that are only logged.
            vol = vol * vLevel.getChildCount() / 100;
            for (int i = 0; i < vol; i++) {
                LinearLayout child = (LinearLayout) vLevel.getChildAt(i);
                if (child != null) {
                    View view = child.getChildAt(0);
                    GradientDrawable drawable = (GradientDrawable) view.getBackground();
                    if (drawable != null) {
                        // Bars 0 to 18 are green, 19 to 22 use the selected color, and 23 and 24
                        // are red.
                        if (i < 19) {
                            drawable.setColor(getResources().getColor(R.color.green, null));
                        } else if (i >= 19 && i <= 22) {
                            drawable.setColor(getResources().getColor(R.color.selected, null));
                        } else {
                            drawable.setColor(getResources().getColor(R.color.red, null));
                        }
                    }
                } else {
                    Tools.loge("Advanced:null=" + i);
                }
            }
        }
    }

    @Override
    public void setRemixProgress(int value) {
        if (tbRemix != null) {
            // Checked means a mix of 0. The cleared flag keeps the listener from sending the value
            // back through UdR.
            touchDragRemixProgress = false;
            // A positive value unchecks it, and the listener then stores 100 in the activity
            // whatever the value was.
            tbRemix.setChecked(value <= 0);
            touchDragRemixProgress = true;
        }
    }

    @Override
    public void setGainProgress(int value) {
        if (sbEarPhoneVolume != null) {
            touchDragGainProgress = false;
            tvVolumeValue.setText(value + "");
            // If the callback is dropped by the interval gate, the flag is still restored on the
            // next line.
            sbEarPhoneVolume.setProgress(value);
            touchDragGainProgress = true;
        }
    }

    @Override
    public void setGainBaseProgress(int value) {
        Tools.loge("switch = setGainBaseProgress = " + value + " isDrag = " + touchDragGainBaseProgress);
        if (sbGain != null) {
            touchDragGainBaseProgress = false;
            tvGainMs.setText(value + "");
            sbGain.setProgress(value);
            touchDragGainBaseProgress = true;
        }
    }

    @Override
    public void onClick(View view) {
        // Taps that arrive while ViewUtil.validInterval(200) returns false are ignored.
        if (!ViewUtil.validInterval(200))
            return;

        switch (view.getId()) {
            case R.id.iv_volume:
                // toggleMute returns the new open state; open sends mute 0 and closed sends 1.
                boolean toggleMute = toggleMute();
                int mute = toggleMute ? 0 : 1;
                if (!toggleMute) {
                    // After muting, the meter is cleared 500 ms later; this is skipped if the
                    // fragment has been removed by then.
                    ivVolume.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) setLevelProgress(-100);
                        }
                    }, 500);
                }
                activity.setMute(mute);
                UdR.setMute(mute);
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

    private void updateTonBackground(View view) {
        tvLow.setBackgroundResource(R.drawable.button_normal);
        tvNature.setBackgroundResource(R.drawable.button_normal);
        tvBright.setBackgroundResource(R.drawable.button_normal);
        tvClassic.setBackgroundResource(R.drawable.button_normal);

        view.setBackgroundResource(R.drawable.button_selected);
    }


    public void setToneView(int tone) {
        // Values other than 0 to 3 leave the highlight unchanged.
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

    private void addOnCheckedChangeListener() {
        //add listener
        tbRemix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setToggleButtonBg(tbRemix);
                // Checked maps to 0 and unchecked to 100; the activity always gets it, UdR only
                // when the flag is set.
                int value = isChecked ? 0 : 100;
                activity.setMix(value);
                if (touchDragRemixProgress) {
                    UdR.setRemix(value);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // From the second resume on, the volume and gain listeners already exist, so the
        // setProgress calls below can raise callbacks.
        sbEarPhoneVolumeInit = true;
        sbRemixInit = true;
        if (activity.getMute() == 1) {
            setLevelProgress(-100);
        }

        tvGainMs.setText(activity.getGainBase() + "");
        // Passes the activity's mute flag, so 0 shows the open icon and any other value shows the
        // closed one.
        toggleMute(activity.getMute());
        setToneView(activity.getTone());
        tvVolumeValue.setText(activity.getGain() + "");
        sbEarPhoneVolume.setProgress(activity.getGain());
        // Also cleared directly, because setProgress to an unchanged value raises no callback to
        // clear it.
        sbEarPhoneVolumeInit = false;
        // Restored with its flag set, so once a listener exists a changed value is sent to the
        // activity and UdR again unless the interval gate drops it.
        sbGain.setProgress(activity.getGainBase());
        tbRemix.setChecked(activity.getMix() <= 0);
        setToggleButtonBg(tbRemix);

        // Listeners are attached after the first restore, so that restore raises no callbacks.
        if (!addOnSeekBarListener) {
            addOnSeekBarChangeListener(sbEarPhoneVolume);
            addOnSeekBarChangeListener(sbGain);
            addOnCheckedChangeListener();
            addOnSeekBarListener = true;
        }
    }
}
