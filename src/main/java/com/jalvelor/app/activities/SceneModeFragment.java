/*
 * Shows one scene's preset choices as radio groups and reports what the user picks. The scene
 * string from the arguments decides which layout onCreateView makes visible; a null or unknown
 * scene shows only the custom-scene tips. A radio tap goes through showCustomSceneTIpsDialog,
 * which asks for confirmation first while the custom tips are showing, and then calls
 * setSceneStyle. setSceneStyle checks the matching button. It sends a packed item/style value to
 * Ucmm and the listener only while a radio is pressed or after a confirmed dialog. The Karaoke
 * layout adds a reverb switch and seekbar, which report their changes the same way.
 */
package com.jalvelor.app.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.bis.Ucmm;
import com.jalvelor.app.utils.ViewUtil;

/**
 * Implements both listener interfaces so the one instance handles every preset radio tap and the
 * reverb switch toggle.
 */
public class SceneModeFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Optional receiver of reported choices; every use is null-checked, so reporting to Ucmm still
     * happens without it.
     */
    private OnChildClickListener callback;
    private View fragmentView;
    private RadioGroup ktv_group1, ktv_group2;
    private RadioGroup broadcast_layout, podcast_layout, game_layout, vlog_layout, ktv_layout1;
    private RelativeLayout custom_tips;
    private LinearLayout reverb_scale;
    private RadioButton radio_indoor, radio_studio, radio_cabaret, radio_valley,
            radio_interview, radio_streetSnap, radio_indoorEvent, radio_sell, radio_recreation,
            radio_game, radio_pop, radio_folk, radio_game1, radio_game2, radio_podcast1, radio_podcast2,
            radio_stream1, radio_stream2;
    private Switch reverb_switch;
    private SeekBar reverb_seekbar;
    private TextView reverb_progress;
    private Dialog scene_dialog;
    /**
     * Three-way reporting flag read by setSceneStyle: 1 suppresses reporting, -1 forces it, and 0
     * reports only when a radio is currently pressed.
     */
    private int isRefreshScene = 0;
    /**
     * scene selects the visible layout and the style mapping; pageName selects which Ucmm event
     * code is sent.
     */
    private String scene, pageName;
    /**
     * Cleared by setReverbLevel so that the progress change it causes is not reported back;
     * setProgress sets it true again after its next reporting window.
     */
    private boolean touchDragReverbProgress = true;
    private RadioGroup stream_layout;

    public void setOnChildClickListener(OnChildClickListener callback) {
        this.callback = callback;
    }

    /**
     * Stores the values under "key" and "name", the same keys onCreate reads back.
     */
    public static SceneModeFragment newInstance(String scene, String pageName) {
        SceneModeFragment fragment = new SceneModeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key", scene);
        bundle.putString("name", pageName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null, and onCreateView then falls through to the
        // custom-tips-only layout.
        if (getArguments() != null) {
            scene = getArguments().getString("key");
            pageName = getArguments().getString("name");
            if (scene == null || pageName == null) {
                Tools.loge("SceneModeFragment:scene is NULL ");
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Copies the arguments into the saved state as well.
            outState.putAll(arguments);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (scene == null) {
            Tools.loge("SceneModeFragment:scene is NULL ");
        }
        // Every view looked up below must exist in this layout, because the listener setup that
        // follows dereferences them without null checks.
        fragmentView = inflater.inflate(R.layout.fragment_scene_mode, container, false);
        ktv_group1 = fragmentView.findViewById(R.id.ktv_group1);
        ktv_group2 = fragmentView.findViewById(R.id.ktv_group2);
        broadcast_layout = fragmentView.findViewById(R.id.broadcast_layout);
        podcast_layout = fragmentView.findViewById(R.id.podcast_layout);
        game_layout = fragmentView.findViewById(R.id.game_layout);
        ktv_layout1 = fragmentView.findViewById(R.id.ktv_layout1);
        vlog_layout = fragmentView.findViewById(R.id.vlog_layout);

        radio_indoor = fragmentView.findViewById(R.id.radio_indoor);
        radio_studio = fragmentView.findViewById(R.id.radio_studio);
        radio_cabaret = fragmentView.findViewById(R.id.radio_cabaret);
        radio_valley = fragmentView.findViewById(R.id.radio_valley);

        radio_interview = fragmentView.findViewById(R.id.radio_interview);
        radio_streetSnap = fragmentView.findViewById(R.id.radio_streetSnap);
        radio_indoorEvent = fragmentView.findViewById(R.id.radio_indoorEvent);

        radio_sell = fragmentView.findViewById(R.id.radio_sell);
        radio_recreation = fragmentView.findViewById(R.id.radio_recreation);
        radio_game = fragmentView.findViewById(R.id.radio_game);

        radio_pop = fragmentView.findViewById(R.id.radio_pop);
        radio_folk = fragmentView.findViewById(R.id.radio_folk);
        radio_game1 = fragmentView.findViewById(R.id.radio_game1);
        radio_game2 = fragmentView.findViewById(R.id.radio_game2);
        radio_podcast1 = fragmentView.findViewById(R.id.radio_podcast1);
        radio_podcast2 = fragmentView.findViewById(R.id.radio_podcast2);
        custom_tips = fragmentView.findViewById(R.id.custom_tips);

        reverb_scale = fragmentView.findViewById(R.id.reverb_scale);
        reverb_switch = fragmentView.findViewById(R.id.reverb_switch);
        reverb_seekbar = fragmentView.findViewById(R.id.reverb_seekbar);
        reverb_progress = fragmentView.findViewById(R.id.reverb_progress);
        stream_layout = fragmentView.findViewById(R.id.stream_layout);
        radio_stream1 = fragmentView.findViewById(R.id.radio_stream1);
        radio_stream2 = fragmentView.findViewById(R.id.radio_stream2);
        radio_indoor.setOnClickListener(this);
        radio_studio.setOnClickListener(this);
        radio_cabaret.setOnClickListener(this);
        radio_valley.setOnClickListener(this);

        radio_interview.setOnClickListener(this);
        radio_streetSnap.setOnClickListener(this);
        radio_indoorEvent.setOnClickListener(this);

        radio_sell.setOnClickListener(this);
        radio_recreation.setOnClickListener(this);
        radio_game.setOnClickListener(this);

        radio_pop.setOnClickListener(this);
        radio_folk.setOnClickListener(this);
        radio_game1.setOnClickListener(this);
        radio_game2.setOnClickListener(this);
        radio_podcast1.setOnClickListener(this);
        radio_podcast2.setOnClickListener(this);
        radio_stream1.setOnClickListener(this);
        radio_stream2.setOnClickListener(this);
        reverb_switch.setOnCheckedChangeListener(this);
        addOnSeekBarChangeListener(reverb_seekbar);
        // TextUtils.equals accepts null, so a missing scene reaches the final else instead of
        // throwing.
        if (TextUtils.equals(scene, "Stream")) {
            broadcast_layout.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(scene, "Stream1")) {
            stream_layout.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(scene, "Vlog")) {
            vlog_layout.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(scene, "Karaoke")) {
            fragmentView.findViewById(R.id.ktv_layout).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.reverb_layout).setVisibility(View.VISIBLE);
            // Karaoke starts with reverb off, which disables and greys out the seekbar and dims
            // the scale dots.
            setReverbSwitch(false);
        } else if (TextUtils.equals(scene, "Podcast") || TextUtils.equals(scene, "Podcast1")) {
            podcast_layout.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(scene, "Game") || TextUtils.equals(scene, "Game1")) {
            game_layout.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(scene, "Karaoke_2")) {
            ktv_layout1.setVisibility(View.VISIBLE);
        } else {
            // For a scene with no preset layout, the tips block has its margins zeroed so it sits
            // flush, and it becomes the only visible content.
            ViewGroup.LayoutParams params1 = custom_tips.getLayoutParams();
            if (params1 instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) params1;
                params2.setMargins(0, 0, 0, 0);
                custom_tips.setLayoutParams(params2);
            }
            custom_tips.setVisibility(View.VISIBLE);
        }
        return fragmentView;
    }

    @Override
    public void onClick(View v) {
        // Maps each button to the style number that setSceneStyle and getSceneStyle use for its
        // scene. For example, radio_cabaret gives 2, which in Karaoke checks radio_cabaret in
        // ktv_group2; radio_valley gives 3, which only Karaoke handles.
        switch (v.getId()) {
            case R.id.radio_indoor:
            case R.id.radio_interview:
            case R.id.radio_sell:
            case R.id.radio_game1:
            case R.id.radio_podcast1:
            case R.id.radio_pop:
            case R.id.radio_stream1: {
                showCustomSceneTIpsDialog(0);
                break;
            }
            case R.id.radio_streetSnap:
            case R.id.radio_recreation:
            case R.id.radio_podcast2:
            case R.id.radio_folk:
            case R.id.radio_game2:
            case R.id.radio_studio:
            case R.id.radio_stream2: {
                showCustomSceneTIpsDialog(1);
                break;
            }
            case R.id.radio_valley: {
                showCustomSceneTIpsDialog(3);
                break;
            }
            case R.id.radio_game:
            case R.id.radio_indoorEvent:
            case R.id.radio_cabaret: {
                showCustomSceneTIpsDialog(2);
                break;
            }
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the reverb switch is registered here; setReverbSwitch then uses isPressed to tell a
        // user toggle from a programmatic one.
        switch (buttonView.getId()) {
            case R.id.reverb_switch: {
                setReverbSwitch(isChecked);
                break;
            }
            default:
        }
    }

    /**
     * Checks the button for the given style in the current scene's group and returns true when the
     * style made the scene custom. That happens only in Stream1, Podcast, Game and Karaoke_2, for
     * styles above 1. It returns false without doing anything until the views exist and while the
     * fragment is detached or being removed. item is a per-scene category number that is reported
     * together with style.
     */
    public boolean setSceneStyle(int style) {
        if (isRemoving() || getActivity() == null || null == radio_interview) return false;
        int item = 0;
        boolean isCustom = false;
        if (TextUtils.equals(scene, "Stream")) {
            item = 2;
            if (1 == style) {
                broadcast_layout.check(R.id.radio_streetSnap);
            } else if (2 == style) {
                broadcast_layout.check(R.id.radio_indoorEvent);
            } else {
                broadcast_layout.check(R.id.radio_interview);
            }
        } else if (TextUtils.equals(scene, "Stream1")) {
            item = 2;
            // The group keeps only the last checked button, so style 1 ends on radio_stream2 and
            // style 0 ends on radio_stream1. This matches what getSceneStyle reads back.
            if (1 == style) {
                stream_layout.check(R.id.radio_stream1);
                stream_layout.check(R.id.radio_stream2);
            } else if (0 == style) {
                stream_layout.check(R.id.radio_stream2);
                stream_layout.check(R.id.radio_stream1);
            }
            // Styles 0 and 1 hide the tips. A larger style clears the group's selection and shows
            // the tips instead, marking the scene as custom.
            if (1 >= style) {
                custom_tips.setVisibility(View.GONE);
            } else {
                isCustom = true;
                stream_layout.clearCheck();
                custom_tips.setVisibility(View.VISIBLE);
            }
        } else if (TextUtils.equals(scene, "Vlog")) {
            item = 1;
            if (1 == style) {
                vlog_layout.check(R.id.radio_recreation);
            } else if (2 == style) {
                vlog_layout.check(R.id.radio_game);
            } else {
                vlog_layout.check(R.id.radio_sell);
            }
        } else if (TextUtils.equals(scene, "Karaoke")) {
            item = 3;
            // The two Karaoke groups act as one four-way choice: style 0 is indoor and 1 is studio
            // in ktv_group1, style 2 is cabaret and 3 is valley in ktv_group2. Checking one group
            // always clears the other.
            if (1 == style) {
                ktv_group1.check(R.id.radio_studio);
                ktv_group2.clearCheck();
            } else if (2 == style) {
                ktv_group2.check(R.id.radio_cabaret);
                ktv_group1.clearCheck();
            } else if (3 == style) {
                ktv_group2.check(R.id.radio_valley);
                ktv_group1.clearCheck();
            } else {
                ktv_group1.check(R.id.radio_indoor);
                ktv_group2.clearCheck();
            }
        } else if (TextUtils.equals(scene, "Podcast") || TextUtils.equals(scene, "Podcast1")) {
            // Podcast1 reports item 4 and Podcast reports item 1, though both share the same
            // buttons.
            if (TextUtils.equals(scene, "Podcast1"))
                item = 4;
            else
                item = 1;
            if (1 == style) {
                podcast_layout.check(R.id.radio_podcast1);
                podcast_layout.check(R.id.radio_podcast2);
            } else if (0 == style) {
                podcast_layout.check(R.id.radio_podcast2);
                podcast_layout.check(R.id.radio_podcast1);
            }
            if (1 < style) {
                isCustom = true;
                podcast_layout.clearCheck();
                custom_tips.setVisibility(View.VISIBLE);
            } else {
                custom_tips.setVisibility(View.GONE);
            }
        } else if (TextUtils.equals(scene, "Game") || TextUtils.equals(scene, "Game1")) {
            if (TextUtils.equals(scene, "Game"))
                item = 2;
            else
                item = 1;
            // Checks individual buttons instead of the group id. The last one set stays checked:
            // radio_game2 for style 1, radio_game1 for style 0.
            if (1 == style) {
                radio_game1.setChecked(true);
                radio_game2.setChecked(true);
            } else if (0 == style) {
                radio_game2.setChecked(true);
                radio_game1.setChecked(true);
            }
            if (1 < style) {
                isCustom = true;
                game_layout.clearCheck();
                custom_tips.setVisibility(View.VISIBLE);
            } else {
                custom_tips.setVisibility(View.GONE);
            }
        } else if (TextUtils.equals(scene, "Karaoke_2")) {
            item = 3;
            if (1 == style) {
                radio_pop.setChecked(true);
                radio_folk.setChecked(true);
            } else if (0 == style) {
                radio_folk.setChecked(true);
                radio_pop.setChecked(true);
            }
            if (1 < style) {
                isCustom = true;
                ktv_layout1.clearCheck();
                custom_tips.setVisibility(View.VISIBLE);
            } else {
                custom_tips.setVisibility(View.GONE);
            }
        } else {
            // A scene without presets touches no views and only reports whether the style is
            // non-zero.
            return style > 0;
        }
        // Reports only when not suppressed, and only when a radio is being pressed (a real tap) or
        // a confirmed dialog set the flag to -1. Programmatic calls from the host therefore change
        // the selection silently.
        if (isRefreshScene != 1 && (radio_interview.isPressed() || radio_streetSnap.isPressed()
                || radio_indoorEvent.isPressed() || radio_sell.isPressed() || radio_recreation.isPressed()
                || radio_game.isPressed() || radio_pop.isPressed() || radio_folk.isPressed()
                || radio_game1.isPressed() || radio_game2.isPressed() || radio_podcast1.isPressed()
                || radio_podcast2.isPressed() || radio_stream1.isPressed() || radio_stream2.isPressed()
                || radio_indoor.isPressed() || radio_studio.isPressed() || radio_cabaret.isPressed()
                || radio_valley.isPressed() || isRefreshScene == -1)) {
            isRefreshScene = 0;
            // Packs item above style: Karaoke item 3 with style 2 gives (3 << 8) | 2 = 770. style
            // is not masked, so it stays in the low 8 bits only while it is below 256.
            int result = (0xffff & item) << 8 | style;
            // pageName chooses among three event codes: an exact match on CODE8, CODE9 followed by
            // "_1", and everything else.
            if (TextUtils.equals(pageName, Ucmm.CODE8)) {
                Ucmm.getInstance().setOnClicked(12433, result);
            } else if (TextUtils.equals(pageName, Ucmm.CODE9 + "_1")) {
                Ucmm.getInstance().setOnClicked(8226, result);
            } else {
                Ucmm.getInstance().setOnClicked(10274, result);
            }
            if (callback != null) callback.onChildButtonClicked(item, style);
        }
        return isCustom;
    }

    /**
     * Reads the current selection back as a style number, using the same mapping setSceneStyle
     * uses to write it. A cleared (custom) group, no selection, or a detached fragment all read as
     * 0.
     */
    public int getSceneStyle() {
        if (isRemoving() || getActivity() == null || null == radio_interview) return 0;
        int tag = 0;
        if (TextUtils.equals(scene, "Stream")) {
            if (broadcast_layout.getCheckedRadioButtonId() == R.id.radio_streetSnap) {
                tag = 1;
            } else if (broadcast_layout.getCheckedRadioButtonId() == R.id.radio_indoorEvent) {
                tag = 2;
            } else {
                tag = 0;
            }
        } else if (TextUtils.equals(scene, "Stream1")) {
            if (stream_layout.getCheckedRadioButtonId() == R.id.radio_stream2) {
                tag = 1;
            } else {
                tag = 0;
            }
        } else if (TextUtils.equals(scene, "Vlog")) {
            if (vlog_layout.getCheckedRadioButtonId() == R.id.radio_recreation) {
                tag = 1;
            } else if (vlog_layout.getCheckedRadioButtonId() == R.id.radio_game) {
                tag = 2;
            } else {
                tag = 0;
            }
        } else if (TextUtils.equals(scene, "Karaoke")) {
            // With both groups empty, or only ktv_group1 holding radio_indoor, the result is 0.
            // Otherwise radio_studio gives 1, radio_cabaret gives 2, and any other ktv_group2
            // button gives 3.
            if (ktv_group1.getCheckedRadioButtonId() == -1 && ktv_group2.getCheckedRadioButtonId() == -1) {
                tag = 0;
            } else if (ktv_group2.getCheckedRadioButtonId() == -1) {
                if (ktv_group1.getCheckedRadioButtonId() == R.id.radio_studio) {
                    tag = 1;
                } else {
                    tag = 0;
                }
            } else if (ktv_group2.getCheckedRadioButtonId() == R.id.radio_cabaret) {
                tag = 2;
            } else {
                tag = 3;
            }
        } else if (TextUtils.equals(scene, "Podcast") || TextUtils.equals(scene, "Podcast1")) {
            if (podcast_layout.getCheckedRadioButtonId() == R.id.radio_podcast2) {
                tag = 1;
            } else {
                tag = 0;
            }
        } else if (TextUtils.equals(scene, "Game") || TextUtils.equals(scene, "Game1")) {
            if (game_layout.getCheckedRadioButtonId() == R.id.radio_game2) {
                tag = 1;
            } else {
                tag = 0;
            }
        } else if (TextUtils.equals(scene, "Karaoke_2")) {
            if (ktv_layout1.getCheckedRadioButtonId() == R.id.radio_folk) {
                tag = 1;
            } else {
                tag = 0;
            }
        }
        return tag;
    }

    /**
     * Uses the tips' visibility as the custom flag, so it may only be called after onCreateView
     * has assigned custom_tips.
     */
    public boolean isCustomScene() {
        return custom_tips.getVisibility() == View.VISIBLE;
    }

    public void setReverbLevel(int level) {
        if (isRemoving() || getActivity() == null || null == reverb_seekbar || null == reverb_progress)
            return;
        // Cleared before setProgress so that the onProgressChanged this triggers reaches
        // setProgress without posting the level back. The flag returns to true only when a later
        // setProgress call passes its interval check or is forced.
        touchDragReverbProgress = false;
        reverb_progress.setText(String.valueOf(level));
        reverb_seekbar.setProgress(level);
        Tools.logd("setReverbLevel------" + level);
    }

    /**
     * Syncs the switch to the given state, then enables or disables the seekbar and swaps its
     * drawables, label colour and scale-dot alpha to match.
     */
    public void setReverbSwitch(boolean showDrawable) {
        if (isRemoving() || getActivity() == null || null == reverb_switch) return;
        Tools.logd("setReverbSwitch------" + showDrawable);
        // setChecked fires onCheckedChanged, which calls this method again. This comparison makes
        // that nested call skip setChecked, so the recursion stops after one level.
        if (showDrawable != reverb_switch.isChecked())
            reverb_switch.setChecked(showDrawable);
        if (showDrawable) {
            reverb_seekbar.setEnabled(true);
            reverb_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_noise_style, null));
            reverb_seekbar.setThumb(getResources().getDrawable(R.drawable.bg_seekbar_thume, null));
            reverb_progress.setTextColor(getResources().getColor(R.color.white, null));
            setNoiseScale(reverb_seekbar.getProgress(), false);
        } else {
            reverb_seekbar.setEnabled(false);
            reverb_seekbar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_noise_style_disable, null));
            reverb_seekbar.setThumb(getResources().getDrawable(R.drawable.bg_seekbar_thume_disable, null));
            reverb_progress.setTextColor(getResources().getColor(R.color.white_color_40, null));
            setNoiseScale(reverb_seekbar.getProgress(), true);
        }
        // Only a user press on the CODE8 page is reported. The listener receives item -1 to mark
        // the reverb switch, with 1 for on and 0 for off.
        if (reverb_switch.isPressed() && TextUtils.equals(pageName, Ucmm.CODE8)) {
            Ucmm.getInstance().setOnClicked(12418, showDrawable ? 1 : 0);
            if (callback != null)
                callback.onChildButtonClicked(-1, showDrawable ? 1 : 0);
        }
    }

    /**
     * When the scene is currently custom, setSceneStyle(2) runs with reporting suppressed so the
     * custom state stays put. The chosen style is applied only if the user confirms the tips
     * dialog. Any earlier dialog is cancelled first, so only one stays open.
     */
    private void showCustomSceneTIpsDialog(int sceneStyle) {
        if (custom_tips.getVisibility() == View.VISIBLE) {
            isRefreshScene = 1;
            setSceneStyle(2);
            if (null != scene_dialog)
                scene_dialog.cancel();
            // The dialog is built on the top activity from Jalvelor.
            scene_dialog = new Dialog(Jalvelor.getInstance().getTopActivity(), R.style.BottomSheetDialog);
            Jalvelor.getInstance().showConfirmTipsDialog(scene_dialog, R.string.CustomScene_tips_Title, R.string.CustomScene_tips, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting -1 makes the following setSceneStyle report the choice even though
                    // no radio is pressed inside the dialog.
                    isRefreshScene = -1;
                    setSceneStyle(sceneStyle);
                    scene_dialog.dismiss();
                }
            });
        } else {
            // With the flag at 0, reporting depends on the tapped radio still being pressed, which
            // holds while onClick runs from a tap.
            isRefreshScene = 0;
            setSceneStyle(sceneStyle);
        }
    }

    private void addOnSeekBarChangeListener(SeekBar seekBar) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Drag updates pass forcePost false and are throttled in setProgress.
                setProgress(seekBar, progress, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb forces a post, so the final value is sent even if the
                // throttle skipped the last drag update.
                setProgress(seekBar, seekBar.getProgress(), true);
            }
        });
    }

    /**
     * Updates the label and scale dots on every change. Posting to Ucmm (on the CODE8 page) and to
     * the listener, as item -2 with the progress, happens only when ViewUtil.validInterval(50)
     * passes or forcePost is true.
     */
    public void setProgress(SeekBar seekBar, int progress, boolean forcePost) {
        if (seekBar.getId() == R.id.reverb_seekbar) {
            reverb_progress.setText(Integer.toString(progress));
            setNoiseScale(progress, false);
            if (ViewUtil.validInterval(50) || forcePost) {
                if (touchDragReverbProgress) {
                    if (TextUtils.equals(pageName, Ucmm.CODE8))
                        Ucmm.getInstance().setOnClicked(12419, progress);
                    if (callback != null)
                        callback.onChildButtonClicked(-2, progress);
                }
                // Re-arms reporting once a post window has passed, including one that was
                // suppressed after setReverbLevel.
                touchDragReverbProgress = true;
            }
        }
    }

    /**
     * Enables the first progress children of reverb_scale and disables the rest; with progress 3
     * and ten dots, children 0 to 2 are enabled. Each child must have a background. isDisable dims
     * every dot to alpha 102 out of 255, which is 40 percent.
     */
    private void setNoiseScale(int progress, boolean isDisable) {
        int pointCount = reverb_scale.getChildCount();
        if (progress < 0 && progress > pointCount) return;
        for (int index = 0; index < pointCount; index++) {
            View view = reverb_scale.getChildAt(index);
            if (view != null) {
                if (index < progress)
                    view.setEnabled(true);
                else
                    view.setEnabled(false);
                if (isDisable)
                    view.getBackground().setAlpha(102);
                else
                    view.getBackground().setAlpha(255);
            }
        }
    }

    /**
     * item is a scene category number from setSceneStyle, -1 for the reverb switch, or -2 for the
     * reverb level. tag carries the style, 0 or 1, or the progress value.
     */
    public interface OnChildClickListener {
        void onChildButtonClicked(int item, int tag);
    }
}
