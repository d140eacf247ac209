/*
 * Base for the PX400 screens: it keeps the host activity, sends seek bar changes to the subclass's
 * setProgress, keeps the volume icon's state in the icon's own tag, and builds the level meter
 * cells. Subclasses must assign ivVolume before toggleMute can do anything. They must also
 * implement the abstract setters, which other code calls to push values into the screen.
 */
package com.jalvelor.app.project.pd400.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.jalvelor.app.R;
import com.jalvelor.app.business.HelpTools;
import com.jalvelor.app.project.pd400.activities.PX400MainActivity;

public abstract class PX400BaseFragment extends Fragment implements View.OnClickListener {


    protected ImageView ivVolume;
    protected PX400MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity, so
        // every subclass depends on a PX400MainActivity host.
        activity = (PX400MainActivity) context;
    }


    protected void addOnSeekBarChangeListener(SeekBar seekBar) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Android also raises onProgressChanged for programmatic setProgress calls, not
                // only for drags. Passing false marks this as an update in the middle of a drag,
                // which the subclass may throttle.
                setProgress(seekBar, progress, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the final value is passed with true, so it can get past the
                // subclass's throttle even if the last drag update was dropped.
                setProgress(seekBar, seekBar.getProgress(), true);
            }
        });
    }

    public abstract void setProgress(SeekBar seekBar, int progress,boolean isStopTrackingTouch);

    /**
     * With an argument, the result is true exactly when mute[0] is 0, so 0 shows volume_open and
     * any other value shows volume_close. With no argument, a Boolean tag is inverted, for example
     * true becomes false. An untagged icon gives true. The result is stored back as the tag. If
     * ivVolume is null it returns false and changes nothing.
     */
    public boolean toggleMute(int... mute) {
        if (ivVolume == null) {
            return false;
        }
        boolean muteTag = false;
        if (mute.length > 0) {
            muteTag = mute[0] == 0;
        } else {
            Object tag = ivVolume.getTag();
            if (tag instanceof Boolean) {
                muteTag = !(boolean) tag;
            } else {
                muteTag = true;
            }
        }


        if (muteTag) {
            ivVolume.setImageResource(R.drawable.volume_open);
        } else {
            ivVolume.setImageResource(R.drawable.volume_close);
        }
        ivVolume.setTag(muteTag);
        return muteTag;
    }

    public abstract void setGainProgress(int progress);

    public abstract void setGainBaseProgress(int progress);

    public abstract void setLevelProgress(int progress);

    public abstract void setRemixProgress(int progress);


    public void addLevelView(LinearLayout vLevel) {
        for (int i = 0; i < 25; i++) {
            LinearLayout levelLayout = new LinearLayout(activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            levelLayout.setLayoutParams(layoutParams);
            levelLayout.setGravity(Gravity.CENTER);
            View view = new View(activity);
            // mutate() gives each cell its own drawable state, so later setColor calls colour one
            // cell instead of every cell that shares the resource.
            Drawable levelBg = getResources().getDrawable(R.drawable.level_item_bg, null).mutate();
            view.setBackground(levelBg);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(HelpTools.dip2px(activity, 4), ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
            levelLayout.addView(view);
            vLevel.addView(levelLayout);
        }
    }

}
