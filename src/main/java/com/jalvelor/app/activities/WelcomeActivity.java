/*
 * Full-screen splash screen that counts down for 1500 ms, showing the whole seconds left, then
 * opens SpActivity and closes itself. The timer is cancelled when the activity is destroyed, so
 * leaving early does not start SpActivity.
 */
package com.jalvelor.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvelor.app.R;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    private CountDownTimer countDownTimer; // 计时器
    private TextView skipTextView; // 显示跳过计时器的文本视图

    /**
     * Countdown length in milliseconds. onTick overwrites it with the time still remaining.
     */
    private long timeInterval = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 请求无标题的窗口
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏显示窗口
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);

        // 初始化控件
        skipTextView = findViewById(R.id.Skip_timer);
        skipTextView.setOnClickListener(this);

        // 启动计时器
        startCountdown();
    }

    private void startCountdown() {
        // Ticks once per second. The first tick comes right after start with about 1500 ms left,
        // and integer division turns that into "1s". Shorter remainders show "0s".
        countDownTimer = new CountDownTimer(timeInterval, 1000) {
            public void onTick(long millisUntilFinished) {
                // 每秒更新一次计时器
                timeInterval = millisUntilFinished;
                int secondsRemaining = (int) (millisUntilFinished / 1000);
                skipTextView.setText(secondsRemaining + "s");
            }

            // finish() removes the splash screen, so Back from SpActivity does not return to it.
            public void onFinish() {
                // 计时器计时完毕，进入主页面
                startActivity(new Intent(WelcomeActivity.this, SpActivity.class));
                finish();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 取消计时器
        if (countDownTimer != null) {
            // Without the cancel, onFinish could still fire after the screen is gone and open
            // SpActivity.
            countDownTimer.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.Skip_timer:

                break;
        }
    }
}
