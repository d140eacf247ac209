/*
 * Shared base for the DM30 screens hosted by DM30MainActivity, which onAttach stores so subclasses
 * can read and write device state through it. Subclasses implement setProgress, which
 * addOnSeekBarChangeListener feeds from every SeekBar change and once more when a drag ends. The
 * four setters let the host push device values into the screen. The base also keeps the mute icon
 * state in the ImageView's tag, builds the 25-cell level meter, and swaps toggle backgrounds with
 * an optional mask view.
 */
package com.jalvelor.app.project.dm30.fragment;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.jalvelor.app.R;
import com.jalvelor.app.business.HelpTools;
import com.jalvelor.app.project.dm30.activities.DM30MainActivity;

public abstract class DM30BaseFragment extends Fragment implements View.OnClickListener {

    protected DM30MainActivity activity;

    protected ImageView ivVolume;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other host, so
        // these fragments work only inside DM30MainActivity.
        activity = (DM30MainActivity) context;
    }

    protected void addOnSeekBarChangeListener(SeekBar seekBar) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setProgress(seekBar, progress, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Passes the final value again with stopTouch true, so a subclass's rate limit
                // cannot drop the last position of a drag.
                setProgress(seekBar, seekBar.getProgress(), true);
            }
        });
    }

    public abstract void setProgress(SeekBar seekBar, int progress, boolean stopTouch);

    public abstract void setLevelProgress(int progress);

    public abstract void setRemixProgress(int progress);

    public abstract void setGainProgress(int progress);

    public abstract void setGainBaseProgress(int progress);

    /**
     * 切换静音图标
     *
     * @param type 0:打开/ 1:关闭
     */
    public boolean toggleMute(int... type) {
        // Returns false when there is no volume icon, which callers cannot tell apart from the
        // muted state.
        if (null == ivVolume) {
            return false;
        }
        boolean open = true;
        // An argument of 0 opens and any other value closes; with no argument the tag state is
        // flipped, and a missing or non-Boolean tag leaves open true, so the first call opens.
        if (type.length > 0) {
            open = 0 == type[0];
        } else {
            Object mute = ivVolume.getTag();
            if (mute instanceof Boolean) {
                open = !(boolean) mute;
            }
        }

        if (open) {
            ivVolume.setImageResource(R.drawable.volume_open);
        } else {
            ivVolume.setImageResource(R.drawable.volume_close);
        }

        // Example: tag true and toggleMute() with no argument gives open false, shows volume_close
        // and stores false for the next flip.
        ivVolume.setTag(open);
        return open;
    }

    public void addLevelView(LinearLayout levelView) {
        // Builds 25 equal-weight cells, each centring a 4 dp bar; subclasses recolor these bars by
        // index in setLevelProgress.
        for (int i = 0; i < 25; i++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1f;
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setGravity(Gravity.CENTER);
            View view = new View(activity);
            // mutate() gives each bar its own drawable state, so recoloring one bar does not
            // recolor the others loaded from the same resource.
            view.setBackground(getResources().getDrawable(R.drawable.level_item_bg, null).mutate());
            view.setLayoutParams(new LinearLayout.LayoutParams(HelpTools.dip2px(activity, 4.0F), LinearLayout.LayoutParams.MATCH_PARENT));
            linearLayout.addView(view);
            levelView.addView(linearLayout);
        }
    }

    public void setToggleButtonBg(ToggleButton toggleButton, View... viewMask) {
        // Only the first mask view is used: it is hidden when the toggle is checked and shown when
        // it is not.
        if (toggleButton.isChecked()) {
            toggleButton.setBackgroundResource(R.drawable.toggle_checked);
            if (viewMask.length > 0) {
                viewMask[0].setVisibility(View.GONE);
            }
        } else {
            toggleButton.setBackgroundResource(R.drawable.toggle_normal);
            if (viewMask.length > 0) {
                viewMask[0].setVisibility(View.VISIBLE);
            }
        }
    }
}
