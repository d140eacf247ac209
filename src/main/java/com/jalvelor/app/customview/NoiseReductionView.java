/*
 * Compound control pairing a noise-reduction on/off switch with a three-level radio group, and
 * reporting changes through a listener. Two listeners share switchState, selectedLevel and the
 * isFirstToast flag. Tapping a level while the switch is off turns the switch on from inside the
 * radio listener, so the switch listener runs nested within it. Public setters drive the same
 * listeners, with fromUser reported as false.
 */
package com.jalvelor.app.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.utils.ToastUtils;

public class NoiseReductionView extends LinearLayout {
    private TextView noiseTitle;
    private Switch noiseSwitch;
    private RadioGroup noiseRadioLayout;
    private RadioButton radio_weak, radio_middle, radio_powerful;

    /**
     * Display names indexed by level position; selectedLevel, from 0 to 2, picks from this array
     * for getSelectedNoiseLevel and the level callback.
     */
    private String[] noiseLevels = {"Weak", "Middle", "Powerful"};
    /**
     * When set, the next switch change skips its toast and clears the flag, so a caller that shows
     * its own toast avoids a duplicate.
     */
    private boolean isFirstToast;
    private boolean switchState = true;
    private int selectedLevel = 0;
    private OnNoiseReductionChangeListener listener;

    public NoiseReductionView(Context context) {
        this(context, null);
    }

    public NoiseReductionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoiseReductionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.noise_reduction_layout, this, true);

        noiseTitle = findViewById(R.id.noise_title);
        noiseSwitch = findViewById(R.id.noise_switch);
        noiseRadioLayout = findViewById(R.id.noise_radio_layout);
        radio_weak = findViewById(R.id.radio_weak);
        radio_middle = findViewById(R.id.radio_middle);
        radio_powerful = findViewById(R.id.radio_powerful);
        setupListeners();
    }

    private void setupListeners() {
        noiseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updated first because the radio listener may be running further up the stack and
                // reads switchState after its setChecked call returns.
                switchState = isChecked;
                setRadioGroupEnabled(isChecked);

                if (listener != null) {
                    // isPressed separates a tap from setChecked calls made by setSwitchState or
                    // the radio listener, which report fromUser false.
                    listener.onSwitchChanged(isChecked, noiseSwitch.isPressed());
                }

                if (!isFirstToast) {
                    if (isChecked) {
                        ToastUtils.showToastWithPic(R.drawable.noise_on_icon, Jalvelor.getInstance().getString(R.string.Enabled), Jalvelor.getInstance().getString(R.string.Noise_Reduction));
                    } else {
                        ToastUtils.showToastWithPic(R.drawable.noise_off_icon, Jalvelor.getInstance().getString(R.string.Closed), Jalvelor.getInstance().getString(R.string.Noise_Reduction));
                    }
                } else {
                    isFirstToast = false;
                }
            }
        });

        noiseRadioLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean isPressed = false;
                boolean enable = false;

                // Each branch reads whether that button is being touched, so a programmatic
                // check() yields isPressed false.
                if (checkedId == R.id.radio_weak) {
                    isPressed = radio_weak.isPressed();
                    selectedLevel = 0;
                } else if (checkedId == R.id.radio_middle) {
                    isPressed = radio_middle.isPressed();
                    selectedLevel = 1;
                } else if (checkedId == R.id.radio_powerful) {
                    isPressed = radio_powerful.isPressed();
                    selectedLevel = 2;
                }
                // With the switch off, a tapped level turns it on. isFirstToast silences the
                // switch listener's toast, the toast is shown here instead, and enable tells the
                // callback that this choice also switched the feature on.
                if (!noiseSwitch.isChecked() && isPressed) {
                    enable = true;
                    isFirstToast = true;
                    noiseSwitch.setChecked(true);
                    ToastUtils.showToastWithPic(R.drawable.noise_on_icon, Jalvelor.getInstance().getString(R.string.Enabled), Jalvelor.getInstance().getString(R.string.Noise_Reduction));
                }
                // Because setChecked(true) runs the switch listener synchronously, switchState is
                // already true here in that case, while a programmatic level change made with the
                // switch off is not reported.
                if (listener != null && switchState) {
                    listener.onNoiseLevelChanged(noiseLevels[selectedLevel], selectedLevel, isPressed, enable);
                }
            }
        });
    }

    /**
     * Only transparency changes, to 1.0 or 0.5, so the buttons stay clickable and a level tap can
     * still re-enable the switch.
     */
    private void setRadioGroupEnabled(boolean enabled) {
        if (enabled) {
            noiseRadioLayout.setAlpha(1.0f);
        } else {
            noiseRadioLayout.setAlpha(0.5f);
        }
    }

    public void setTitle(String title) {
        noiseTitle.setText(title);
    }

    /**
     * The flag is set before setChecked so the triggered listener sees it; if enabled matches the
     * current state, no change event fires and the flag stays set for the next change.
     */
    public void setSwitchState(boolean enabled, boolean isFirstToast) {
        this.isFirstToast = isFirstToast;
        this.switchState = enabled;
        noiseSwitch.setChecked(enabled);
    }

    /**
     * Reads the widget directly, whereas isSwitchOn returns the cached switchState.
     */
    public boolean gtSwitchState() {
        return noiseSwitch.isChecked();
    }

    public void setSelectedLevel(int position) {
        // Positions outside 0 to 2 are ignored. For example, setSelectedLevel(2) with the switch
        // off updates selectedLevel, but sends no level callback.
        if (position >= 0 && position < 3) {
            selectedLevel = position;
            switch (position) {
                case 0:
                    noiseRadioLayout.check(R.id.radio_weak);
                    break;
                case 1:
                    noiseRadioLayout.check(R.id.radio_middle);
                    break;
                case 2:
                    noiseRadioLayout.check(R.id.radio_powerful);
                    break;
            }
        }
    }

    public void setSelectedLevel(String level) {
        // Exact, case-sensitive match against noiseLevels; with no match, nothing changes.
        for (int i = 0; i < noiseLevels.length; i++) {
            if (noiseLevels[i].equals(level)) {
                setSelectedLevel(i);
                break;
            }
        }
    }

    /**
     * 获取开关状态
     */
    public boolean isSwitchOn() {
        return switchState;
    }

    /**
     * 获取选中的噪音等级
     */
    public String getSelectedNoiseLevel() {
        return noiseLevels[selectedLevel];
    }

    /**
     * 获取选中的等级位置
     */
    public int getSelectedLevelPosition() {
        return selectedLevel;
    }

    /**
     * 设置监听器
     */
    public void setOnNoiseReductionChangeListener(OnNoiseReductionChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 设置自定义噪音等级
     */
    public void setNoiseLevels(String[] levels) {
        this.noiseLevels = levels;
    }

    public interface OnNoiseReductionChangeListener {
        /**
         * 开关状态改变
         */
        void onSwitchChanged(boolean isOn, boolean fromUser);

        /**
         * 噪音等级改变
         */
        void onNoiseLevelChanged(String level, int position, boolean fromUser, boolean firstChecked);
    }
}
