/*
 * A microphone gain panel. It inflates its own layout and uses a SeekBar to drive a number label,
 * three distance labels and the thumb drawable. During a drag the display updates on every step,
 * but the listener hears only once, when the finger lifts, and gets the last progress held in
 * tempProgress. setVolume sets the state from code and does not call the listener, because
 * notifying happens only in onStopTrackingTouch.
 */
package com.jalvelor.app.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;

public class GainControlView extends LinearLayout {

    private TextView nearDistance;
    private TextView middleDistance;
    private TextView farDistance;
    private TextView tvDesc;
    private SeekBar seekBar;
    private TextView micProgress;
    private LinearLayout distanceLayout;
    private ImageView micIcon;

    /**
     * Last progress seen by onProgressChanged; handed to the listener when the drag ends.
     */
    private int tempProgress = 0;

    public interface OnGainChangeListener {
        void onGainChanged(int progress);
    }

    private OnGainChangeListener gainChangeListener;

    public GainControlView(Context context) {
        super(context);
        init(context);
    }

    public GainControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GainControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot is true, so the inflated views become children of this LinearLayout. The
        // findViewById calls below search them and must come after this line.
        LayoutInflater.from(context).inflate(R.layout.microphone_gain_layout, this, true);

        nearDistance = findViewById(R.id.near_distance);
        middleDistance = findViewById(R.id.middle_distance);
        farDistance = findViewById(R.id.far_distance);
        tvDesc = findViewById(R.id.tvDesc);
        seekBar = findViewById(R.id.seekbar);
        micProgress = findViewById(R.id.mic_progress);
        distanceLayout = findViewById(R.id.distance_layout);
        micIcon = findViewById(R.id.mic_icon);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tempProgress = progress;
                micProgress.setText(String.valueOf(progress));
                updateDistanceTextColor(progress);
                updateSeekBarThumb(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // With no listener set, dragging still updates the display.
                if (gainChangeListener != null) {
                    gainChangeListener.onGainChanged(tempProgress);
                }
            }
        });
    }

    /**
     * 根据进度更新 SeekBar Thumb 样式
     */
    private void updateSeekBarThumb(int progress) {
        // The thumb is hidden at both ends: at 90 or above and at 14 or below nothing is drawn.
        // From 15 to 89 thumb_34 is shown, fetched again on each call. Example: 14 gives none, 15
        // gives the thumb.
        if (progress >= 90) {
            seekBar.setThumb(null);
        } else if (progress <= 14) {
            seekBar.setThumb(null);
        } else {
            Drawable thumb = ContextCompat.getDrawable(getContext(), R.drawable.thumb_34);
            seekBar.setThumb(thumb);
        }
    }

    /**
     * 根据进度更新距离文本颜色
     * @param progress 当前进度值
     */
    private void updateDistanceTextColor(int progress) {
        int selectedColor = getResources().getColor(R.color.white);

        int defaultColor = getResources().getColor(R.color.white_color_40);

        // All three labels go back to the default colour first, so after each call exactly one is
        // highlighted.
        nearDistance.setTextColor(defaultColor);
        middleDistance.setTextColor(defaultColor);
        farDistance.setTextColor(defaultColor);

        // 0 to 33 highlights near, 34 to 64 middle, 65 and above far. For example, 50 highlights
        // middle.
        if (progress <= 33) {
            nearDistance.setTextColor(selectedColor);
        } else if (progress <= 64) {
            middleDistance.setTextColor(selectedColor);
        } else {
            farDistance.setTextColor(selectedColor);
        }
    }

    public void setDescription(String description) {
        tvDesc.setText(description);
    }

    public void setDescription(int resId) {
        tvDesc.setText(resId);
    }

    public void setVolume(int volume) {
        // setProgress updates the same views through onProgressChanged only when the value
        // changes. The lines after it redraw the display even when the value is the same.
        seekBar.setProgress(volume);
        micProgress.setText(String.valueOf(volume));
        updateDistanceTextColor(volume);
        updateSeekBarThumb(volume);
    }

    public int getVolume() {
        // Reads the bar directly, so during a drag it can differ from the last value sent to the
        // listener.
        return seekBar.getProgress();
    }

    public void setDistanceLayoutVisible(boolean visible) {
        // GONE also frees the layout's space, not just its pixels.
        distanceLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setMicIcon(int resId) {
        micIcon.setImageResource(resId);
    }

    public void setOnVolumeChangeListener(OnGainChangeListener listener) {
        // Replaces any earlier listener; null stops notifications.
        this.gainChangeListener = listener;
    }
}
