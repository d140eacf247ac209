/*
 * Shared base for the device control fragments: it holds the hosting DActivity, sends every
 * SeekBar change through one abstract setProgress, and builds and switches widgets the subclasses
 * share. Subclasses assign ivVolume and call addLevelView and addOnSeekBarChangeListener on their
 * own views. The five abstract setters are the entry points each subclass fills in or leaves
 * empty.
 */
package com.jalvelor.app.project.d.fragment;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.project.d.activities.DActivity;

public abstract class BFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned by a subclass; until then toggleMute does nothing and returns false. Its tag holds
     * the last open state as a Boolean.
     */
    protected ImageView ivVolume;
    protected DActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a DActivity, so these fragments
        // can only be attached to that activity.
        activity = (DActivity) context;
    }

    protected void addOnSeekBarChangeListener(SeekBar seekBar) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every drag step passes false, so subclasses may drop intermediate values; the
                // value at release comes through onStopTrackingTouch with true.
                setProgress(seekBar, progress, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setProgress(seekBar, seekBar.getProgress(), true);
            }
        });
    }

    /**
     * With an argument, 0 means open and any other value muted; without one, the Boolean tag is
     * flipped, and an untagged view becomes open. Returns the new open state, e.g. tag true gives
     * false and the closed icon.
     */
    public boolean toggleMute(int... args) {
        if (ivVolume == null) return false;
        boolean isOpen = true;
        if (args.length > 0) {
            isOpen = args[0] == 0;
        } else {
            Object tag = ivVolume.getTag();
            if (tag instanceof Boolean) {
                isOpen = !(boolean) tag;
            }
        }

        if (isOpen) {
            ivVolume.setImageResource(R.drawable.volume_open);
        } else {
            ivVolume.setImageResource(R.drawable.volume_close);
        }

        ivVolume.setTag(isOpen);
        return isOpen;
    }

    public void addLevelView(LinearLayout levelView) {
        LinearLayout child;
        View item;
        // Builds 25 equal-width cells, each holding a 4 dp bar; subclasses color these bars by
        // index.
        for (int i = 0; i < 25; i++) {
            child = new LinearLayout(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            child.setLayoutParams(params);
            child.setGravity(Gravity.CENTER);

            item = new View(activity);
            // mutate gives each bar its own drawable state, so recoloring one bar leaves the
            // others alone; subclasses cast this background to GradientDrawable.
            item.setBackground(getResources().getDrawable(R.drawable.level_item_bg, null).mutate());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Tools.dip2px(activity, 4), ViewGroup.LayoutParams.MATCH_PARENT);

            item.setLayoutParams(layoutParams);
            child.addView(item);
            levelView.addView(child);
        }
    }

    /**
     * Only the first extra view is used: hidden when checked, shown when not.
     */
    public void setToggleButtonBg(ToggleButton toggleButton, View... views) {
        if (toggleButton.isChecked()) {
            toggleButton.setBackgroundResource(R.drawable.toggle_checked);
            if (views.length > 0) {
                views[0].setVisibility(View.GONE);
            }
        } else {
            toggleButton.setBackgroundResource(R.drawable.toggle_normal);
            if (views.length > 0) {
                views[0].setVisibility(View.VISIBLE);
            }
        }
    }

    public abstract void setProgress(SeekBar seekBar, int progress, boolean fromUser);

    public abstract void setLevelProgress(int value);

    public abstract void setRemixProgress(int value);

    public abstract void setGainProgress(int value);

    public abstract void setGainBaseProgress(int value);
}
