/*
 * A bottom-sheet panel for a light, with an on/off toggle, three modes, a row of colour buttons
 * and a brightness bar. User actions update the state fields and are passed to
 * LightControlListener together with the touched view's pressed state. The public setters push
 * state in from outside and, as written, call none of the listener methods. Turning the light off
 * masks, disables and dims the controls; mode 1 dims the colour buttons and blocks colour picks.
 * The sheet is built hidden and only expands through the show listener once show() is called.
 */
package com.jalvelor.app.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.utils.LogUtils;
import com.jalvelor.app.utils.ToastUtils;

public class LightControlDialog {
    private final BottomSheetDialog dialog;
    private final BottomSheetBehavior<View> behavior;

    private ToggleButton toggleLight;
    private RadioGroup lightModeGroup;
    private HorizontalScrollView lightLayout;
    private RadioGroup lightRadioGroup;
    private SeekBar lightSeekBar;
    private TextView seekBarValue;
    private RadioButton radioFixed;
    private RadioButton radioBreathe;
    private RadioButton radioLoop;
    private View viewMask;
    private ImageView deviceIcon;
    private ImageView ivTips;

    private LinearLayout llLightValueContainer;

    /**
     * Mode codes: 0 is fixed, 1 is loop, 2 is breathe, the same in the click listener and in
     * setLightMode.
     */
    private int lightMode = 0;
    /**
     * Brightness in percent, 0-100; set by the bar or by setBrightness.
     */
    private int lightBrightValue = 50;
    /**
     * Index of the chosen colour button within lightRadioGroup.
     */
    private int lightFixedValue = 0;

    private final LightControlListener listener;
    private final String pageName;

    private final int productID;

    public interface LightControlListener {
        void onLightSwitchChanged(boolean isOn, boolean isPress);
        void onLightModeChanged(int mode, boolean isPress);
        void onLightColorChanged(int color, boolean isPress);
        void onLightBrightnessChanged(int brightness, boolean isPress);
    }

    public LightControlDialog(Context context, String pageName, int productID, LightControlListener listener) {
        this.pageName = pageName;
        this.productID = productID;
        this.listener = listener;

        dialog = new BottomSheetDialog(context, R.style.BottomSheetDialog);
        View contentView = LayoutInflater.from(context).inflate(R.layout.lights_control_layout, null);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);

        // design_bottom_sheet is the container BottomSheetDialog wraps the content in; its
        // behavior controls expanding and hiding.
        behavior = BottomSheetBehavior.from((View) dialog.findViewById(R.id.design_bottom_sheet));
        behavior.setSkipCollapsed(true);
        // Starts hidden with the collapsed step skipped, so the sheet is either hidden or fully
        // expanded.
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        initViews(contentView);
        setupListeners();
    }

    private void initViews(View contentView) {
        toggleLight = contentView.findViewById(R.id.toggle_Light);
        lightModeGroup = contentView.findViewById(R.id.lightMode_group);
        lightLayout = contentView.findViewById(R.id.light_layout);
        lightRadioGroup = contentView.findViewById(R.id.light_RadioGroup);
        lightSeekBar = contentView.findViewById(R.id.light_seekBar);
        seekBarValue = contentView.findViewById(R.id.seekBar_value);
        radioFixed = contentView.findViewById(R.id.radio_fixed);
        radioBreathe = contentView.findViewById(R.id.radio_breathe);
        radioLoop = contentView.findViewById(R.id.radio_loop);
        viewMask = contentView.findViewById(R.id.view_mask);
        deviceIcon = contentView.findViewById(R.id.device_icon);
        ivTips = contentView.findViewById(R.id.ivTips);
        llLightValueContainer = contentView.findViewById(R.id.llLightValueContainer);

        // The tip icon is hidden for these two product IDs and shown for any other.
        if (productID != 1058 && productID != 1043) {
            ivTips.setVisibility(View.VISIBLE);
        } else {
            ivTips.setVisibility(View.GONE);
        }

        View hideButton = contentView.findViewById(R.id.iv_hide);
        hideButton.setOnClickListener(v -> {
            if (behavior != null) {
                // Hides the sheet through its behavior state rather than calling dismiss().
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        deviceIcon.setImageResource(R.mipmap.icon_dm40_main);
    }

    private void setupListeners() {
        llLightValueContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showCenterBlackInternal(Jalvelor.getInstance().getString(R.string.lighting_tips),
                        Toast.LENGTH_SHORT);
            }
        });

        View.OnClickListener modeClickListener = v -> {
            // Without a listener a mode click changes neither lightMode nor the colour-button
            // dimming.
            if (listener != null) {
                if (v.getId() == R.id.radio_fixed) {
                    lightMode = 0;
                } else if (v.getId() == R.id.radio_loop) {
                    lightMode = 1;
                } else {
                    lightMode = 2;
                }
                updateRadioButtonsState();
                listener.onLightModeChanged(lightMode, v.isPressed());
            }
        };

        radioFixed.setOnClickListener(modeClickListener);
        radioBreathe.setOnClickListener(modeClickListener);
        radioLoop.setOnClickListener(modeClickListener);

        toggleLight.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The enable state is applied before the listener runs, so the controls already match
            // the switch.
            updateLightEnableState(isChecked);
            if (listener != null) {
                listener.onLightSwitchChanged(isChecked, toggleLight.isPressed());
            }
        });

        lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lightBrightValue = progress;
                seekBarValue.setText(progress + "%");
                // Only user changes are forwarded. setBrightness's setProgress updates the value
                // and label without calling the listener.
                if (listener != null && fromUser) {
                    listener.onLightBrightnessChanged(progress, lightSeekBar.isPressed());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        lightSeekBar.setOnTouchListener((v, event) -> {
            // A disabled bar consumes the touch, so it neither moves nor reaches the parent.
            if (!v.isEnabled()) {
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Stops the parent, such as the sheet or the scroll view, from taking over a
                    // drag that started on the bar.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Returning false lets the SeekBar handle the event itself.
            return false;
        });

        lightRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Runs on any check change, from a tap or from setChecked, and centres the chosen
            // colour.
            RadioButton selectedButton = group.findViewById(checkedId);
            scrollToView(selectedButton);
        });

        // Every child is cast to RadioButton, so the group must hold only RadioButtons or the cast
        // throws.
        for (int i = 0; i < lightRadioGroup.getChildCount(); i++) {
            final RadioButton childAt = (RadioButton) lightRadioGroup.getChildAt(i);
            if (childAt == null) {
                continue;
            }
            LogUtils.d("LightControl  000" + lightFixedValue);
            childAt.setOnClickListener(v -> {
                // The index is saved before the mode check. In mode 1 the selection changes here,
                // but the listener is not told.
                lightFixedValue = lightRadioGroup.indexOfChild(childAt);
                if (lightMode == 1) {
                    ToastUtils.showLongText(Jalvelor.getInstance().getString(R.string.light_switch_tips));
                    return;
                }
                LogUtils.d("LightControl  111" + lightFixedValue);

                if (listener != null) {
                    listener.onLightColorChanged(lightFixedValue, v.isPressed());
                }
            });
        }

        dialog.setOnShowListener(dialog -> {
            if (behavior != null) {
                // Expands on show, because the constructor left the sheet hidden.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    private void scrollToView(View view) {
        if (view != null) {
            // Centres the button in the scroll view. Example: left 400, width 80, viewport 300
            // gives 400 - 150 + 40 = 290.
            int scrollX = view.getLeft() - lightLayout.getWidth() / 2 + view.getWidth() / 2;
            lightLayout.smoothScrollTo(scrollX, 0);
        }
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public int getLightMode() {
        return lightMode;
    }

    public int getBrightness() {
        return lightBrightValue;
    }

    public int getSelectedColorIndex() {
        return lightFixedValue;
    }

    public boolean isLightOn() {
        return toggleLight != null && toggleLight.isChecked();
    }

    public void setBrightness(int brightness) {
        // Clamps to 0-100, for example 120 to 100.
        if (brightness < 0) brightness = 0;
        if (brightness > 100) brightness = 100;
        lightBrightValue = brightness;
        if (lightSeekBar != null) {
            lightSeekBar.setProgress(brightness);
        }
        if (seekBarValue != null) {
            seekBarValue.setText(brightness + "%");
        }
    }

    public void setLightMode(int mode) {
        // An out-of-range mode is ignored, and no field or view changes.
        if (mode < 0 || mode > 2) return;
        this.lightMode = mode;
        if (lightModeGroup != null) {
            switch (mode) {
                case 0:
                    radioFixed.setChecked(true);
                    break;
                case 1:
                    radioLoop.setChecked(true);
                    break;
                case 2:
                    radioBreathe.setChecked(true);
                    break;
            }
        }
        // setChecked does not fire the click listeners, so only the dimming is refreshed and no
        // callback runs.
        updateRadioButtonsState();
    }

    public RadioButton setSelectedColorIndex(int colorIndex) {
        // Returns the button it checked, or null when the index is out of range or that child is
        // not a RadioButton.
        if (colorIndex >= 0 && colorIndex < lightRadioGroup.getChildCount()) {
            lightFixedValue = colorIndex;
            if (lightRadioGroup != null) {
                View child = lightRadioGroup.getChildAt(colorIndex);
                if (child instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton) child;
                    // Checking fires the group's check-change listener, which also scrolls. No
                    // click listener runs, so there is no callback.
                    radioButton.setChecked(true);
                    scrollToView(radioButton);
                    return radioButton;
                }
            }
        }
        return null;
    }

    public void setLightSwitch(boolean isOn, boolean isSilent) {
        if (toggleLight == null) {
            return;
        }
        // Detaching first keeps this setChecked from calling the listener, so the outside state is
        // not echoed back.
        toggleLight.setOnCheckedChangeListener(null);
        toggleLight.setChecked(isOn);
        updateLightEnableState(isOn);
        // This listener replaces the one from setupListeners for every later toggle. isSilent is
        // captured and applies until the next call.
        toggleLight.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateLightEnableState(isChecked);
            if (listener != null) {
                listener.onLightSwitchChanged(isChecked, toggleLight.isPressed());
            }
            if (isSilent) {
                return;
            }
            if (isChecked) {
                ToastUtils.showToastWithPic(R.drawable.light_on_icon,
                        Jalvelor.getInstance().getString(R.string.Enabled),
                        Jalvelor.getInstance().getString(R.string.light_title));
            } else {
                ToastUtils.showToastWithPic(R.drawable.light_off_icon,
                        Jalvelor.getInstance().getString(R.string.Closed),
                        Jalvelor.getInstance().getString(R.string.light_title));
            }
        });
    }

    private void updateLightEnableState(boolean enabled) {
        // The mask shows while the light is off.
        viewMask.setVisibility(enabled ? View.GONE : View.VISIBLE);
        lightModeGroup.setEnabled(enabled);
        radioFixed.setEnabled(enabled);
        radioBreathe.setEnabled(enabled);
        radioLoop.setEnabled(enabled);
        lightRadioGroup.setEnabled(enabled);
        for (int i = 0; i < lightRadioGroup.getChildCount(); i++) {
            lightRadioGroup.getChildAt(i).setEnabled(enabled);
        }
        lightSeekBar.setEnabled(enabled);
        llLightValueContainer.setEnabled(enabled);
        // Controls drop to half alpha while off.
        lightModeGroup.setAlpha(enabled ? 1.0f : 0.5f);
        lightRadioGroup.setAlpha(enabled ? 1.0f : 0.5f);
        lightSeekBar.setAlpha(enabled ? 1.0f : 0.5f);
    }

    private void updateRadioButtonsState() {
        // Colour buttons are dimmed only in loop mode (1). Their enabled state is left to
        // updateLightEnableState.
        boolean enabled = lightMode != 1;
        for (int i = 0; i < lightRadioGroup.getChildCount(); i++) {
            View child = lightRadioGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) child;
                radioButton.setAlpha(enabled ? 1.0f : 0.5f);
            }
        }
    }
}
