/*
 * Main DM30 control screen, with earphone volume and gain SeekBars, a mute icon that also drives a
 * 25-cell level meter, four tone buttons and a remix toggle. User actions update DM30MainActivity
 * and send the value through UsbDataRequest. The set*Progress methods and setToneView let the host
 * display device values, and the touchDrag flags mark the callbacks those calls raise so they are
 * not sent back. onResume restores every control from the activity and attaches listeners once,
 * after the first restore.
 */
package com.jalvelor.app.project.dm30.fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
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
import com.jalvelor.app.business.HelpTools;
import com.jalvelor.app.business.UsbDataRequest;
import com.jalvelor.app.utils.ViewUtil;

public class DM30NormalFragment extends DM30BaseFragment {

    View rootView;
    LinearLayout vLevel;

    SeekBar sbEarPhoneVolume, sbGain;
    ToggleButton tbRemix;
    TextView tvGainMs, tvLow, tvNature, tvBright, tvClassic, tvVolumeValue;


    /**
     * A false flag marks callbacks of its control raised while a device value is applied as
     * device-driven, so they are shown but not sent back. touchDragGainProgress guards the earphone volume bar and
     * touchDragGainBaseProgress guards the gain bar.
     */
    boolean touchDragRemixProgress = true;
    boolean touchDragGainProgress = true;
    boolean touchDragGainBaseProgress = true;

    /**
     * Cleared by the first earphone volume callback it sees, which is then dropped; onResume sets
     * it for the restore and clears it afterwards.
     */
    boolean sbEarPhoneVolumeInit = true;
    boolean sbRemixInit = true;

    /**
     * Listeners are attached in the first onResume only, after the initial values are set.
     */
    private boolean addOnSeekBarListener = false;

    public static DM30NormalFragment newInstance() {
        DM30NormalFragment fragment = new DM30NormalFragment();

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated and wired once; later calls return the cached root after detaching it from its
        // previous parent, since a View can have only one parent.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.dm30_normal, null);
            initView();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (null != parent) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void initView() {
        tvLow = rootView.findViewById(R.id.tv_low);
        tvNature = rootView.findViewById(R.id.tv_nature);
        tvBright = rootView.findViewById(R.id.tv_bright);
        tvClassic = rootView.findViewById(R.id.tv_classic);
        // ivVolume is the base-class field that toggleMute works on, so it must be set before any
        // mute call.
        ivVolume = rootView.findViewById(R.id.iv_volume);
        tvVolumeValue = rootView.findViewById(R.id.tv_earphone_volume);
        ivVolume.setOnClickListener(this);
        tvLow.setOnClickListener(this);
        tvNature.setOnClickListener(this);
        tvBright.setOnClickListener(this);
        tvClassic.setOnClickListener(this);


        sbEarPhoneVolume = rootView.findViewById(R.id.sb_earphone_volume);
        sbGain = rootView.findViewById(R.id.sb_gain);
        tbRemix = rootView.findViewById(R.id.tb_mix);
        tvGainMs = rootView.findViewById(R.id.tv_gain_ms);

        vLevel = rootView.findViewById(R.id.v_level);
        // Fills vLevel with the 25 meter cells that setLevelProgress recolors.
        addLevelView(vLevel);
    }

    @Override
    public void setProgress(SeekBar seekBar, int progress, boolean stopTouch) {
        // The init check runs before the rate limit, so a callback raised by the setProgress in
        // onResume is always dropped.
        if (sbEarPhoneVolume.getId() == seekBar.getId()) {
            if (sbEarPhoneVolumeInit) {
                sbEarPhoneVolumeInit = false;
                return;
            }
        }
        // Intermediate moves are dropped unless ViewUtil.validInterval(50) passes; the end-of-drag
        // call always goes through.
        if (!ViewUtil.validInterval(50) && !stopTouch) {
            return;
        }
        switch (seekBar.getId()) {
            case R.id.sb_earphone_volume: {

                // The label updates on every accepted callback, including device-driven ones; only
                // user changes are stored and sent.
                tvVolumeValue.setText(progress + "");

                if (touchDragGainProgress) {
                    activity.setGain(progress);
                    UsbDataRequest.setVolume(progress);
                }
                // Re-armed after every callback, so only the one raised by setGainProgress is
                // skipped.
                touchDragGainProgress = true;

                break;
            }

            case R.id.sb_gain: {
                HelpTools.loge("switch  setProgress = " + progress);

                // setGainBaseProgress already set the label for device-driven changes, so the else
                // branch only re-arms the flag.
                if (touchDragGainBaseProgress) {
                    activity.setGainBase(progress);
                    UsbDataRequest.setGainBase(progress);
                    tvGainMs.setText(progress + "");
                    break;

                } else {
                    touchDragGainBaseProgress = true;
                    break;
                }
            }
        }
    }

    @Override
    public void setLevelProgress(int progress) {
        if (null == vLevel) {
            return;
        }

        // Greys every cell first, so a lower level clears the bars above it.
        for (int i = 0; i < vLevel.getChildCount(); i++) {
            LinearLayout childAtLayout = (LinearLayout) vLevel.getChildAt(i);
            // The cast relies on the bar background built in addLevelView being a
            // GradientDrawable.
            GradientDrawable levelItem = (GradientDrawable) childAtLayout.getChildAt(0).getBackground();

            levelItem.setColor(getResources().getColor(R.color.color_E6E6E6, null));
        }

        // Inputs below -40 empty the meter; other values are scaled by 2.5, so -8 becomes -20.
        progress = progress < -40 ? -100 : (int) (2.5F * (float) progress);

        // Integer arithmetic over 25 cells: -20 gives 25*80/100 = 20 lit cells, 0 gives all 25,
        // -100 gives none, and positive input gives more than 25, e.g. 4 becomes 10 and then 27.
        int level = (vLevel.getChildCount() * (100 + progress) / 100);

        for (int i = 0; i < level; i++) {
            LinearLayout childAt = (LinearLayout) vLevel.getChildAt(i);

            // Indices past the last cell return null and are only logged, which happens whenever
            // the level exceeds the cell count.
            if (null != childAt) {
                GradientDrawable levelItem = (GradientDrawable) childAt.getChildAt(0).getBackground();

                if (null != levelItem) {
                    // Fixed bands for the 25 cells: 0 to 18 green, 19 to 22 the selected color, 23
                    // and up red.
                    if (i < 19) {
                        levelItem.setColor(getResources().getColor(R.color.green, null));
                    } else if (i >= 19 && i <= 22) {
                        levelItem.setColor(getResources().getColor(R.color.selected, null));
                    } else {
                        levelItem.setColor(getResources().getColor(R.color.red, null));
                    }
                }
            } else {
                HelpTools.loge("Advanced:null=" + i);
            }
        }
    }

    @Override
    public void setRemixProgress(int progress) {
        if (null != tbRemix) {
            // Checked means remix value 0 or less; the flag keeps the change listener from sending
            // this back, though it still stores 0 or 100 in the activity.
            touchDragRemixProgress = false;
            tbRemix.setChecked(progress <= 0);
            touchDragRemixProgress = true;
        }
    }

    @Override
    public void setGainProgress(int progress) {
        if (null != sbEarPhoneVolume) {
            // The flag keeps the callback raised by setProgress from storing or sending the device
            // value; the callback still updates the label.
            touchDragGainProgress = false;
            tvVolumeValue.setText(progress + "");
            sbEarPhoneVolume.setProgress(progress);
            touchDragGainProgress = true;
        }
    }

    @Override
    public void setGainBaseProgress(int progress) {
        if (null != sbGain) {
            touchDragGainBaseProgress = false;
            tvGainMs.setText(progress + "");
            sbGain.setProgress(progress);
            touchDragGainBaseProgress = true;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored when ViewUtil.validInterval(200) does not pass.
        if (!ViewUtil.validInterval(200)) {
            return;
        }

        switch (v.getId()) {
            case R.id.iv_volume: {
                int mute;
                // toggleMute flips the icon; the open state maps to mute 0 and the closed state to
                // mute 1.
                if (toggleMute()) {
                    mute = 0;
                } else {
                    mute = 1;
                    // The meter is emptied 500 ms later; isAdded skips this if the fragment was
                    // removed in the meantime, since getResources needs an attached fragment.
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

            case R.id.tv_low: {
                updateTonBackground(tvLow);
                // Tone codes 0 to 3 follow the button order low, nature, bright and classic, the
                // same mapping setToneView reads back.
                activity.setTone(0);
                UsbDataRequest.setTone(0);
            }
            break;

            case R.id.tv_nature: {
                updateTonBackground(tvNature);
                activity.setTone(1);
                UsbDataRequest.setTone(1);
            }
            break;

            case R.id.tv_bright: {
                updateTonBackground(tvBright);
                activity.setTone(2);
                UsbDataRequest.setTone(2);
            }
            break;

            case R.id.tv_classic: {
                updateTonBackground(tvClassic);
                activity.setTone(3);
                UsbDataRequest.setTone(3);
            }
            break;
        }
    }

    private void updateTonBackground(View selectTextView) {
        tvLow.setBackgroundResource(R.drawable.button_normal);
        tvNature.setBackgroundResource(R.drawable.button_normal);
        tvBright.setBackgroundResource(R.drawable.button_normal);
        tvClassic.setBackgroundResource(R.drawable.button_normal);
        selectTextView.setBackgroundResource(R.drawable.button_selected);
    }
    
    public void setToneView(int tone){
        // Values other than 0 to 3 leave the current highlight unchanged.
        switch(tone){
            case 0:{
                updateTonBackground(tvLow);
            }break;
            case 1:{
                updateTonBackground(tvNature);
            }break;
            case 2:{
                updateTonBackground(tvBright);
            }break;
            case 3:{
                updateTonBackground(tvClassic);
            }break;
        }
    }

    private void addOnCheckedChangeListener() {
        tbRemix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setToggleButtonBg(tbRemix);
                // Checked maps to mix 0 and unchecked to 100; the activity always stores it, but
                // the device only gets it when the flag shows a user change.
                int mix = isChecked ? 0 : 100;
                activity.setMix(mix);
                if (touchDragRemixProgress) {
                    UsbDataRequest.setRemix(mix);
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Armed so the volume restore below is not treated as a user change.
        sbEarPhoneVolumeInit = true;
        sbRemixInit = true;

        // A muted device shows an empty meter.
        if (activity.getMute() == 1) {
            setLevelProgress(-100);
        }

        tvGainMs.setText(activity.getGainBase() + "");
        // Mute code 0 shows the open icon; any other value shows the closed one.
        toggleMute(activity.getMute());
        setToneView(activity.getTone());
        tvVolumeValue.setText(activity.getGain() + "");
        sbEarPhoneVolume.setProgress(activity.getGain());
        // Cleared here as well, because setProgress raises no callback when the value is unchanged
        // and would otherwise leave the flag set.
        sbEarPhoneVolumeInit = false;
        // The gain bar has no init flag; on the first resume no listener exists yet, and on later
        // ones the callback runs like any other.
        sbGain.setProgress(activity.getGainBase());

        // Set before the listener is attached on the first resume, so the initial remix state is
        // not stored or sent.
        tbRemix.setChecked(activity.getMix() <= 0);
        setToggleButtonBg(tbRemix);

        if (!addOnSeekBarListener) {
            addOnSeekBarChangeListener(sbEarPhoneVolume);
            addOnSeekBarChangeListener(sbGain);
            addOnCheckedChangeListener();
            addOnSeekBarListener = true;
        }
    }
}
