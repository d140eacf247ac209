/*
 * Shows and edits one scene's audio presets: a denoise switch with three levels, a reverb switch
 * with three levels, and a vocal effect picked from a bottom dialog. onCreate loads the scene's
 * JSON record from SharedPreferencesUtils into int fields. onCreateView copies those values into
 * the widgets through setNoiseUI and setReverbUI, which detach the switch listeners so that
 * restoring does not echo back. User actions go through onClick, onCheckedChanged and the dialog's
 * group listener; each writes the changed key into sceneData, saves it through setCurJsonData, and
 * for level clicks or touches passes a numeric key and value to Ucmm's setOnClicked.
 * NoiseSwitchEvent restyles a level group whenever a switch state is applied.
 */
package com.jalvelor.app.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.utils.SharedPreferencesUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Index of the selected vocal-effect option, 0 to 4 in the order of the labels built in
     * InitSceneDialog; updated by the dialog's group listener.
     */
    private int VocalMode = 0;
    /**
     * The scene's stored record, edited in place and saved whole by setCurJsonData; stays null
     * when the fragment has no arguments.
     */
    JSONObject sceneData = null;
    /**
     * Copies of the five stored values, read once in onCreate and used by onCreateView to restore
     * the widgets; levels 0, 1 and 2 map to weak, middle and powerful.
     */
    int denoiseSwitch = 0;
    int denoiseLevel = 0;
    int reverbSwitch = 0;
    int reverbLevel = 0;
    int vocalEffect = 0;
    ///ui
    Switch noise_switch;
    Switch reverb_switch;
    RadioGroup noise_radio_layout;
    RadioGroup reverb_radio_layout;
    TextView vocal_select;
    RadioGroup scene_select_layout;
    /**
     * Built once per view and reused: the group listener only hides it, and onDestroyView
     * dismisses it.
     */
    Dialog vocalEffect_dialog;

    /**
     * Scene name, used both as the fragment argument and as the storage key for this scene's
     * record.
     */
    private String scene;

    /**
     * The scene name travels in the arguments Bundle, so it is still there when the system
     * recreates the fragment.
     */
    public static SceneFragment newInstance(String scene) {
        SceneFragment fragment = new SceneFragment();
        Bundle args = new Bundle();
        args.putString("scene", scene);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            scene = getArguments().getString("scene");
            // On first use no record exists, so a default one is saved with saveSceneData and read
            // back, which gives every later step a record to edit.
            sceneData = SharedPreferencesUtils.getJsonData(scene);
            if (sceneData == null) {
                SharedPreferencesUtils.saveSceneData(scene, 1, 1, 1, 1, 0);
                sceneData = SharedPreferencesUtils.getJsonData(scene);
            }
            if (sceneData != null) {
                // A record that lacks any of the five keys makes getInt throw, and the
                // RuntimeException aborts creation of the fragment.
                try {
                    denoiseSwitch = sceneData.getInt("DenoiseSwitch");
                    denoiseLevel = sceneData.getInt("DenoiseLevel");
                    reverbSwitch = sceneData.getInt("ReverbSwitch");
                    reverbLevel = sceneData.getInt("ReverbLevel");
                    vocalEffect = sceneData.getInt("VocalEffect");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scene_presets_fragment, container, false);
        noise_switch = view.findViewById(R.id.noise_switch);
        reverb_switch = view.findViewById(R.id.reverb_switch);
        noise_radio_layout = view.findViewById(R.id.noise_radio_layout);
        reverb_radio_layout = view.findViewById(R.id.reverb_radio_layout);
        vocal_select = view.findViewById(R.id.vocal_select);

        view.findViewById(R.id.radio_weak).setOnClickListener(this);
        view.findViewById(R.id.radio_middle).setOnClickListener(this);
        view.findViewById(R.id.radio_powerful).setOnClickListener(this);
        view.findViewById(R.id.reverb_weak).setOnClickListener(this);
        view.findViewById(R.id.reverb_middle).setOnClickListener(this);
        view.findViewById(R.id.reverb_powerful).setOnClickListener(this);
        view.findViewById(R.id.vocal_layout).setOnClickListener(this);

        noise_switch.setOnCheckedChangeListener(this);
        reverb_switch.setOnCheckedChangeListener(this);

        // The dialog must exist before the restore below, because scene_select_layout is created
        // inside it.
        InitSceneDialog(false);

        // Restores the stored state without running onCheckedChanged; for example, denoiseLevel 2
        // checks radio_powerful, and denoiseSwitch 0 leaves the noise group in its disabled style.
        setNoiseUI(8324, denoiseSwitch);
        setNoiseUI(8325, denoiseLevel);
        setReverbUI(8322, reverbSwitch);
        setReverbUI(8323, reverbLevel);
        // Vocal effect radio buttons use ids 10000 + option index
        if (scene_select_layout != null) {
            RadioButton radioButton = scene_select_layout.findViewById(10000 + vocalEffect);
            if (radioButton != null) {
                // performClick does not mark the button pressed, so the group listener stores the
                // effect and updates vocal_select but sends nothing to Ucmm. If that button is
                // already checked, as option 0 is after the dialog is built, no change event
                // fires.
                radioButton.performClick();
            }
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Each level button stores its level and sends it with key 8325 for the noise group or
        // 8323 for the reverb group. If the matching switch is off, key 8324 or 8322 is sent with
        // 1 and the switch is checked. That setChecked runs onCheckedChanged, which clicks the
        // checked level again, and the re-entered onClick finds the switch already on and stops
        // there.
        switch (view.getId()) {
            case R.id.radio_weak:
                denoiseLevel = 0;
                setCurJsonData("DenoiseLevel", denoiseLevel);
                Ucmm.getInstance().setOnClicked(8325, denoiseLevel);
                if (!noise_switch.isChecked()) {
                    Ucmm.getInstance().setOnClicked(8324, 1);
                    noise_switch.setChecked(true);
                }
                break;
            case R.id.radio_middle:
                denoiseLevel = 1;
                setCurJsonData("DenoiseLevel", denoiseLevel);
                Ucmm.getInstance().setOnClicked(8325, denoiseLevel);
                if (!noise_switch.isChecked()) {
                    Ucmm.getInstance().setOnClicked(8324, 1);
                    noise_switch.setChecked(true);
                }
                break;
            case R.id.radio_powerful:
                denoiseLevel = 2;
                setCurJsonData("DenoiseLevel", denoiseLevel);
                Ucmm.getInstance().setOnClicked(8325, denoiseLevel);
                if (!noise_switch.isChecked()) {
                    Ucmm.getInstance().setOnClicked(8324, 1);
                    noise_switch.setChecked(true);
                }
                break;
            case R.id.reverb_weak:
                reverbLevel = 0;
                setCurJsonData("ReverbLevel", reverbLevel);
                Ucmm.getInstance().setOnClicked(8323, reverbLevel);
                if (!reverb_switch.isChecked()) {
                    Ucmm.getInstance().setOnClicked(8322, 1);
                    reverb_switch.setChecked(true);
                }
                break;
            case R.id.reverb_middle:
                reverbLevel = 1;
                setCurJsonData("ReverbLevel", reverbLevel);
                Ucmm.getInstance().setOnClicked(8323, reverbLevel);
                if (!reverb_switch.isChecked()) {
                    Ucmm.getInstance().setOnClicked(8322, 1);
                    reverb_switch.setChecked(true);
                }
                break;
            case R.id.reverb_powerful:
                reverbLevel = 2;
                setCurJsonData("ReverbLevel", reverbLevel);
                Ucmm.getInstance().setOnClicked(8323, reverbLevel);
                if (!reverb_switch.isChecked()) {
                    Ucmm.getInstance().setOnClicked(8322, 1);
                    reverb_switch.setChecked(true);
                }
                break;

            case R.id.vocal_layout:
                vocalEffect_dialog.show();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning a switch on clicks the group's checked level, so that level is stored and sent
        // again through onClick. With no level checked, getCheckedRadioButtonId is -1,
        // findViewById returns null and the click is skipped.
        switch (buttonView.getId()) {
            case R.id.noise_switch:
                if (isChecked) {
                    RadioButton radioButton1 = noise_radio_layout.findViewById(noise_radio_layout.getCheckedRadioButtonId());
                    if (radioButton1 != null) {
                        radioButton1.performClick();
                    }
                }
                // isPressed is true only for a touch. Programmatic setChecked calls, such as the
                // one from onClick, store but do not send here.
                setCurJsonData("DenoiseSwitch", isChecked ? 1 : 0);
                if (noise_switch.isPressed()) {
                    Ucmm.getInstance().setOnClicked(8324, isChecked ? 1 : 0);
                }
                NoiseSwitchEvent(isChecked, noise_radio_layout);
                break;
            case R.id.reverb_switch:
                if (isChecked) {
                    RadioButton radioButton1 = reverb_radio_layout.findViewById(reverb_radio_layout.getCheckedRadioButtonId());
                    if (radioButton1 != null) {
                        radioButton1.performClick();
                    }
                }
                setCurJsonData("ReverbSwitch", isChecked ? 1 : 0);
                if (reverb_switch.isPressed()) {
                    Ucmm.getInstance().setOnClicked(8322, isChecked ? 1 : 0);
                }
                // The reverb group is restyled by the same method as the noise group, since it
                // depends only on the group passed in.
                NoiseSwitchEvent(isChecked, reverb_radio_layout);
                break;
        }
    }

    /**
     * Restyles every child of group, and each child must be a RadioButton or the cast throws. When
     * on, all children get full alpha and the enabled selectors. When off, the checked child gets
     * the disabled-selected background and dim text, and the others drop to alpha 178 of 255,
     * about 70 percent. Does nothing while the fragment is detached, because the colour lookups
     * need the activity.
     */
    private void NoiseSwitchEvent(boolean isChecked, RadioGroup group) {
        if (group != null && getActivity() != null) {
            if (isChecked) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton item = (RadioButton) group.getChildAt(i);
                    item.getBackground().setAlpha(255);
                    item.setTextColor(ContextCompat.getColorStateList(getActivity(), R.drawable.noise_reduction_text_selector));
                    item.setBackgroundResource(R.drawable.noise_reduction_selector);
                }
            } else {
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton item = (RadioButton) group.getChildAt(i);
                    if (item.getId() == group.getCheckedRadioButtonId()) {
                        item.setTextColor(getResources().getColor(R.color.white_color_30, null));
                        item.setBackgroundResource(R.drawable.noise_reduction_disable_select);
                    } else {
                        item.getBackground().setAlpha(178);
                        item.setTextColor(ContextCompat.getColorStateList(getActivity(), R.drawable.noise_reduction_text_disable_selector));
                    }
                }
            }
        }
    }

    /**
     * Key 8322 sets the switch; any other key sets the level, where 0 is weak, 1 is middle and
     * every other value, such as 2 or 7, is powerful. The switch listener is detached meanwhile,
     * so a restore is neither stored nor sent. The group needs no detaching, because check() does
     * not call onClick. Ends by restyling the group for the switch's current state.
     */
    public void setReverbUI(int key, int value) {
        reverb_switch.setOnCheckedChangeListener(null);
        if (key == 8322) {
            reverb_switch.setChecked(value == 1);
        } else {
            reverb_radio_layout.clearCheck();
            if (value == 0) {
                reverb_radio_layout.check(R.id.reverb_weak);
            } else if (value == 1) {
                reverb_radio_layout.check(R.id.reverb_middle);
            } else {
                reverb_radio_layout.check(R.id.reverb_powerful);
            }
        }
        reverb_switch.setOnCheckedChangeListener(this);
        NoiseSwitchEvent(reverb_switch.isChecked(), reverb_radio_layout);
    }

    /**
     * Same scheme as setReverbUI, with key 8324 for the switch and any other key for the level;
     * setChecked runs only when the state actually differs.
     */
    public void setNoiseUI(int key, int value) {
        noise_switch.setOnCheckedChangeListener(null);
        if (key == 8324) {
            boolean checked = value == 1;
            if (noise_switch.isChecked() != checked) {
                noise_switch.setChecked(checked);
            }
        } else {
            noise_radio_layout.clearCheck();
            if (value == 0) {
                noise_radio_layout.check(R.id.radio_weak);
            } else if (value == 1) {
                noise_radio_layout.check(R.id.radio_middle);
            } else {
                noise_radio_layout.check(R.id.radio_powerful);
            }
        }
        noise_switch.setOnCheckedChangeListener(this);
        NoiseSwitchEvent(noise_switch.isChecked(), noise_radio_layout);
    }

    /**
     * Five labels go into item_layout with a divider between neighbours. Five matching radio
     * buttons go into scene_select_layout with ids 10000 to 10004, so option i is button 10000 + i
     * and sits at position i in the group.
     */
    private void InitSceneDialog(boolean isShow) {
        vocalEffect_dialog = new Dialog(getActivity(), R.style.BottomSheetDialog);
        vocalEffect_dialog.setContentView(R.layout.scene_select_layout);
        Window window = vocalEffect_dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.BOTTOM;
            // Lifts the bottom-anchored dialog 34 dp above the screen edge, converted to pixels
            // for the current screen density.
            layoutParams.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34, getResources().getDisplayMetrics());
            window.setAttributes(layoutParams);
        }
        LinearLayout item_layout = vocalEffect_dialog.findViewById(R.id.item_layout);
        scene_select_layout = vocalEffect_dialog.findViewById(R.id.scene_select_layout);
        List<Integer> datas = Arrays.asList(R.string.None, R.string.Vocal_enhancement, R.string.Bright, R.string.Warmth, R.string.Husky);
        TextView select_title = vocalEffect_dialog.findViewById(R.id.select_title);
        select_title.setText(R.string.Vocal_Effect);
        for (int i = 0; i < datas.size(); i++) {
            TextView itemView = new TextView(getActivity());
            itemView.setLayoutParams(new LinearLayout.LayoutParams(Tools.dip2px(getActivity(), 262), Tools.dip2px(getActivity(), 60)));
            itemView.setGravity(Gravity.CENTER_VERTICAL);
            itemView.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_80));
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            itemView.setTypeface(null, Typeface.BOLD);
            itemView.setText(datas.get(i));
            item_layout.addView(itemView);
            if (i != datas.size() - 1) {
                View item_view = new View(getActivity());
                item_view.setBackgroundColor(Color.parseColor("#1affffff"));
                item_view.setLayoutParams(new LinearLayout.LayoutParams(Tools.dip2px(getActivity(), 259), Tools.dip2px(getActivity(), 1)));
                item_layout.addView(item_view);
            }
            RadioButton radioButton = new RadioButton(getActivity());
            radioButton.setId(10000 + i);
            radioButton.setBackgroundColor(Color.parseColor("#00000000"));
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(Tools.dip2px(getActivity(), 262), Tools.dip2px(getActivity(), 60)));
            radioButton.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.checkbox_selector, null), null);
            radioButton.setButtonDrawable(null);
            // Checked before the group listener is attached, so this initial choice fires no
            // callback.
            if (VocalMode == i) {
                radioButton.setChecked(true);
            }
            scene_select_layout.addView(radioButton);
        }
        scene_select_layout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioButton = group.findViewById(checkedId);
                if (radioButton == null) {
                    return;
                }
                // The position in the group gives the option index; it matches the id offset
                // because the buttons were added in order.
                int index = group.indexOfChild(radioButton);
                VocalMode = index;
                setCurJsonData("VocalEffect", VocalMode);
                // Only a touch sends key 8329; the performClick from onCreateView only stores the
                // effect and relabels.
                if (radioButton.isPressed()) {
                    Ucmm.getInstance().setOnClicked(8329, VocalMode);
                }
                // Labels and dividers alternate in item_layout, so the label sits at index * 2
                TextView itemView = (TextView) item_layout.getChildAt(index * 2);
                if (itemView != null) {
                    vocal_select.setText(itemView.getText());
                }
                // Hiding rather than dismissing keeps the dialog for the next tap on vocal_layout.
                vocalEffect_dialog.hide();
            }
        });
        if (isShow) {
            vocalEffect_dialog.show();
        }
    }

    @Override
    public void onDestroyView() {
        // The dialog belongs to the activity's window, not to this view, so it is dismissed when
        // the view goes away.
        if (vocalEffect_dialog != null) {
            vocalEffect_dialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Changes one key in the record and writes the whole record back under the scene name on every
     * call, even when sceneData is null or put failed.
     */
    private void setCurJsonData(String key, int Value) {
        try {
            if (sceneData != null) {
                sceneData.put(key, Value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferencesUtils.setJsonData(scene, sceneData);
    }
}
