/*
 * Compound view that inflates the microphone volume layout into itself and wraps a SeekBar, a
 * numeric label, a description and an icon. During a drag every progress change updates the label
 * and thumb at once. The listener is told only when the touch ends, with the last value kept in
 * tempProgress. setVolume drives the same label and thumb updates from code without notifying the
 * listener.
 */
package com.jalvelor.app.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalvelor.app.R;

public class VolumeControlView extends LinearLayout {

    public interface OnVolumeChangeListener {
        void onVolumeChanged(int volume);
    }

    private TextView tvDesc, micProgress;
    private SeekBar seekBar;
    private ImageView micIcon;
    private OnVolumeChangeListener volumeChangeListener;

    private int tempProgress = 0; // 保存当前拖动值

    public VolumeControlView(Context context) {
        super(context);
        init(context);
    }

    public VolumeControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VolumeControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot true makes the inflated views children of this layout, which lets the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.microphone_volumn_layout, this, true);

        tvDesc = findViewById(R.id.tvDesc);
        seekBar = findViewById(R.id.volSeekbar);
        micProgress = findViewById(R.id.mic_progress);
        micIcon = findViewById(R.id.mic_icon);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Kept so onStopTrackingTouch can report the last dragged value.
                tempProgress = progress;
                micProgress.setText(String.valueOf(progress));
                updateSeekBarThumb(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 触发最终回调
                if (volumeChangeListener != null) {
                    volumeChangeListener.onVolumeChanged(tempProgress);
                }
            }
        });
    }

    private void updateSeekBarThumb(int progress) {
        // The thumb is hidden at 14 or below and at 90 or above, so 15 through 89 show thumb_34.
        if (progress >= 90 || progress <= 14) {
            seekBar.setThumb(null);
        } else {
            seekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.thumb_34));
        }
    }

    // 文本
    public void setDescription(String desc) {
        tvDesc.setText(desc);
    }

    public void setDescription(int resId) {
        tvDesc.setText(resId);
    }

    // 音量
    public void setVolume(int progress) {
        // setProgress also fires onProgressChanged, but onStopTrackingTouch does not run, so a
        // volume set from code never reaches the listener.
        seekBar.setProgress(progress);
        micProgress.setText(String.valueOf(progress));
        updateSeekBarThumb(progress);
    }

    public int getVolume() {
        return seekBar.getProgress();
    }

    // 图标
    public void setMicIcon(int resId) {
        micIcon.setImageResource(resId);
    }

    public void setOnVolumeChangeListener(OnVolumeChangeListener listener) {
        this.volumeChangeListener = listener;
    }
}
