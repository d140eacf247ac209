/*
 * Compound view for one microphone row: a name, a level bar with percentage text, a device icon
 * and a mute toggle. init inflates the layout into this view, finds the child views and shows the
 * unmuted icon. The isMuted field drives the icon: a tap on the mute area flips it, redraws the
 * icon and notifies the listener with the current name, while setMuteState changes it without
 * notifying. Callers set the name, progress and icons through setters, and the getters read the
 * values back from the child views.
 */
package com.jalvelor.app.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvelor.app.R;

/**
 * 设备功能View组件
 * 支持Mic头像、名称、进度条和静音按钮
 * 静音按钮支持点击切换状态
 */
public class DeviceFunctionView extends RelativeLayout {
    // UI组件
    private TextView micNameText;
    private ProgressBar progressBar;
    private TextView micProgressValueText;
    private ImageView devicesIconBg;

    private LinearLayout muteLayout;
    private ImageView muteIcon;

    // 资源ID
    private int muteIconRes = R.drawable.mute_on_tx;
    private int unmuteIconRes = R.drawable.mute_off_tx;

    public DeviceFunctionView(Context context) {
        this(context, null);
    }

    public DeviceFunctionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceFunctionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    /**
     * 初始化组件
     */
    private void init(Context context, AttributeSet attrs) {
        // 加载布局
        LayoutInflater.from(context).inflate(R.layout.product_mainpic_voice_control_layout, this, true);

        // 获取UI组件
        micNameText = findViewById(R.id.mic1_name);
        progressBar = findViewById(R.id.progressbar_Mic1);
        micProgressValueText = findViewById(R.id.mic1_progressValue);
        devicesIconBg = findViewById(R.id.devicesIconBg);

        muteLayout = findViewById(R.id.mute_layout);
        muteIcon = findViewById(R.id.mute_tx1);
        setupMuteLayoutClickListener();
        // isMuted already holds false from its initializer, so the row starts with the unmuted
        // drawable.
        updateMuteState(false);

    }


    /**
     * 设置整个mute_layout的点击事件
     */
    private void setupMuteLayoutClickListener() {
        muteLayout.setOnClickListener(v -> {
            toggleMuteState();

        });
    }

    /**
     * 切换静音状态
     */
    private void toggleMuteState() {
        // Only user taps reach the listener; setMuteState changes the state without notifying.
        isMuted = !isMuted;
        updateMuteState(isMuted);

        // 通知监听器状态变化
        if (listener != null) {
            // The name passed is whatever the text view shows at that moment, as last set by
            // setMicName.
            String micName = micNameText.getText().toString();
            listener.onMuteStateChanged(isMuted, micName);
        }
    }

    /**
     * 更新静音状态显示
     */
    public void updateMuteState(boolean isMuted) {

        // Only the icon changes; the isMuted field is untouched, so a direct call can leave the
        // icon different from isMuted() until the next toggle or setMuteState.
        if (isMuted){
            muteIcon.setImageResource(muteIconRes);
        }else {
            muteIcon.setImageResource(unmuteIconRes);
        }

    }




    /**
     * 设置mic名称
     */
    public void setMicName(String name) {
        micNameText.setText(name);
    }

    /**
     * 设置progressbar进度 (0-100)
     */
    public void setMicProgress(int progress) {
        // Values outside 0..100 are ignored, leaving both the bar and the text unchanged.
        if (progress >= 0 && progress <= 100) {

            progressBar.setProgress(progress);
            // At 20 or below the low-level drawable is used: 15 shows the low style and "15%",
            // while 21 shows the normal style.
            if (progress<=20){
                progressBar.setProgressDrawable(getContext().getDrawable(R.drawable.progressbar_bg_low));
            }else {
                progressBar.setProgressDrawable(getContext().getDrawable(R.drawable.progressbar_bg));
            }
            micProgressValueText.setText(progress + "%");
        }
    }

    /**
     * 设置进度值文本
     */
    public void setMicProgressValue(String text) {
        // Replaces the percentage text written by setMicProgress until that method is called
        // again.
        micProgressValueText.setText(text);
    }
    public void setDeviceIconBg(int res){
        devicesIconBg.setImageResource(res);
    }

    /**
     * 保存静音按钮图标资源ID并刷新显示
     */
    public void setMuteIcons(int muteIcon, int unmuteIcon) {
        // The new icons are applied at once for the current mute state.
        this.muteIconRes = muteIcon;
        this.unmuteIconRes = unmuteIcon;
        updateMuteState(isMuted);
    }

    /**
     * 手动设置静音状态
     */
    public void setMuteState(boolean isMuted) {
        // Nothing is redrawn when the state is unchanged, and the listener is not called in either
        // case.
        if (this.isMuted != isMuted) {
            this.isMuted = isMuted;
            updateMuteState(isMuted);
        }
    }

    /**
     * 获取当前静音状态
     */
    public boolean isMuted() {
        return isMuted;
    }

    /**
     * 静音状态监听器接口
     */
    public interface OnMuteStateChangeListener {
        /**
         * 静音状态变化监听
         * @param isMuted 新的静音状态
         * @param micName mic名称
         */
        void onMuteStateChanged(boolean isMuted, String micName);
    }

    /**
     * While null, taps still toggle the state but notify no one.
     */
    private OnMuteStateChangeListener listener;

    /**
     * 设置静音状态监听器
     */
    public void setOnMuteStateChangeListener(OnMuteStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 获取当前mic名称
     */
    public String getCurrentMicName() {
        return micNameText.getText().toString();
    }

    /**
     * 获取当前进度值
     */
    public int getCurrentProgress() {
        // Read from the bar, so it reflects the last value that setMicProgress accepted.
        return progressBar.getProgress();
    }

    private boolean isMuted=false;
}
