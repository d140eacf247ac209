/*
 * Base for fragments hosted by PActivity that share a seek-bar listener, a mute icon and a
 * bar-graph level meter. onAttach stores the host as activity, which addLevelView and subclasses
 * then use, and the cast fails with ClassCastException under any other host. Seek-bar events are
 * routed into the abstract setProgress, while subclasses assign ivVolume and implement the gain,
 * remix and level setters.
 */
package com.jalvelor.app.project.p.fragment;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Tools;
import com.jalvelor.app.project.p.activities.PActivity;

public abstract class BFragment extends Fragment implements View.OnClickListener {


    protected PActivity activity;
    protected ImageView ivVolume;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (PActivity) context;
    }

    public abstract void setProgress(SeekBar seekBar, int progress, boolean fromUser);

    /**
     * Drag updates reach setProgress with fromUser false whatever the SeekBar reports, and only
     * the release in onStopTrackingTouch passes true with the final position, so subclasses can
     * tell the settled value from intermediate ones.
     */
    protected void addOnSeekBarChangeListener(SeekBar seekBar) {
        // 给进度条设置监听
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // 当进度条进度值改变时回调此方法
            // i:当前进度值
            // b:判断是否由用户Set主动操作
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                setProgress(seekBar, i, false);
            }

            // 当用户触碰拖动进度条时回调此方法
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // 当用户离开拖动进度条时回调此方法
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setProgress(seekBar, seekBar.getProgress(), true);
            }
        });
    }

    // 称为判断是否静音，isOpen为1时则静音，为0时则取消静音
    public boolean toggleMute(int... isOpen) {

        // Returns false without touching state until a subclass has found ivVolume.
        if (ivVolume == null) {
            return false;
        }
        boolean mute = false;
        int size = isOpen.length;
        // Only the first argument is read: 0 yields true and any other value false. Without one,
        // the result flips the Boolean stored in the tag, and a view with no Boolean tag yet
        // starts at true.
        if (size > 0) {
            if ((isOpen[0]) == 0) {
                mute = true;
            } else {
                mute = false;
            }
        } else {
            Object object = ivVolume.getTag();
            if (object instanceof Boolean) {
                mute = !((boolean) object);
            } else {
                mute = true;
            }
        }

        if (mute) {
            ivVolume.setImageResource(R.drawable.volume_open);
        } else {
            ivVolume.setImageResource(R.drawable.volume_close);
        }
        // The tag carries the state to the next no-argument call.
        ivVolume.setTag(Boolean.valueOf(mute));
        return mute;
    }

    /**
     * Adds 25 equal-width cells, each a weight-1 LinearLayout centring one 4dp bar;
     * setLevelProgress later recolours these bars by index. Needs activity, so it must run after
     * onAttach.
     */
    public void addLevelView(LinearLayout vLevel) {
        for (int i = 0; i < 25; i++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(linearParams);
            linearParams.weight = 1.0f;
            linearLayout.setGravity(Gravity.CENTER);

            View view = new View(activity);
            // mutate gives each bar its own drawable state, so colouring one bar does not recolour
            // the others built from the same resource.
            view.setBackground(getResources().getDrawable(R.drawable.level_item_bg, null).mutate());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Tools.dip2px(activity, 4), ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
            linearLayout.addView(view);
            vLevel.addView(linearLayout);
        }
    }

    public abstract void setGainBaseProgress(int progress);

    public abstract void setRemixProgress(int progress);

    public abstract void setLevelProgress(int progress);

    public abstract void setGainProgress(int progress);

}
