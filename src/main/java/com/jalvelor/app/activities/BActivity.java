/*
 * Base activity whose onCreate builds three hidden views in the window's decor view: a
 * touch-absorbing layer, a dimming overlay and a spinner. showLoading and hideLoading switch them
 * together under the isLoading flag, and while that flag is set dispatchTouchEvent discards all
 * input. Actions collected by addAction get a new receiver on each onResume, which onPause
 * unregisters; each delivery goes to msgReceiverSuccessfully. getResources forces the locale saved
 * under the "language" preference onto every resource lookup made through the activity.
 */
package com.jalvelor.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.jalvelor.app.R;
import com.jalvelor.app.bis.Jalvelor;
import com.jalvelor.app.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base screen. It registers with Jalvelor for its lifetime, receives broadcasts for actions added by
 * subclasses, and offers a full-screen loading overlay that blocks input.
 */
public class BActivity extends AppCompatActivity {
    public static final int REQUESTCOD = 1;
    public static final String USB_CONNECT_ACTION = "usb_connect_action";
    public static final String USB_PERMISSION_GRANTED_AND_NO_AGREE = "permission_granted_and_no_agree";
    public static final String TX_STATE_REFRESH = "tx_state_refresh";
    MsgBroadcastReceiver msgBroadcastReceiver;
    List<String> actionList;
    private ImageView loadingImageView;
    private Animation rotateAnimation;
    private FrameLayout loadingOverlay;
    private View touchInterceptor;
    private boolean isLoading = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Jalvelor.getInstance().aActivity(this);
        initLoadingView();
        // The views were already added as GONE; this also makes the touch layer non-clickable.
        disableLoadingOverlay();
        ImmersionBar.with(this).statusBarColor(R.color.black).init();
    }

    /**
     * An action must be added before onResume to be registered then; one added while resumed takes
     * effect at the next onResume. Duplicates are kept.
     */
    public void addAction(String action) {
        if (actionList == null) {
            actionList = new ArrayList<>();
        }
        actionList.add(action);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If no action was ever added, no receiver is created and onPause has nothing to
        // unregister.
        if (actionList != null && !actionList.isEmpty()) {
            // A new receiver is built on every resume and unregistered in onPause, keeping
            // registrations paired across the lifecycle.
            msgBroadcastReceiver = new MsgBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            for (String item : actionList) {
                intentFilter.addAction(item);
            }

            // 适配 Android 13 及以上版本的接收器注册
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and above an export flag is required. The receiver is not
                // exported, so broadcasts from other apps cannot reach it.
                registerReceiver(msgBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(msgBroadcastReceiver, intentFilter);
            }
        }
    }

    class MsgBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            BActivity.this.msgReceiverSuccessfully(intent);
        }
    }

    /**
     * For a BActivity context this is the saved language, because getResources has replaced the
     * configuration's locale list with that single locale.
     */
    public static Locale getAdjustedLocale(Context context) {
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        return locales.get(0);  // 返回第一个地区
    }


    /**
     * 子类去实现
     */
    protected void msgReceiverSuccessfully(Intent intent) {

    }


    @Override
    protected void onPause() {
        super.onPause();
        if (msgBroadcastReceiver != null) {
            unregisterReceiver(msgBroadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingImageView != null) {
            loadingImageView.clearAnimation();
            loadingImageView = null;
        }
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            rotateAnimation = null;
        }
        // Detaches the touch layer and overlay from the decor view and drops the references, so
        // they do not outlive the activity.
        if (touchInterceptor != null && touchInterceptor.getParent() != null) {
            ((ViewGroup) touchInterceptor.getParent()).removeView(touchInterceptor);
            touchInterceptor = null;
        }
        if (loadingOverlay != null && loadingOverlay.getParent() != null) {
            ((ViewGroup) loadingOverlay.getParent()).removeView(loadingOverlay);
            loadingOverlay = null;
        }
        if (loadingImageView != null && loadingImageView.getParent() != null) {
            ((ViewGroup) loadingImageView.getParent()).removeView(loadingImageView);
            loadingImageView = null;
        }
        // Unregisters from Jalvelor only after the loading views are released.
        Jalvelor.getInstance().rActivity(this);
    }


    @Override
    public Resources getResources() {
        // Each call rewrites the configuration: a saved language code builds the Locale, otherwise
        // the device's default language is used, and updateConfiguration applies it before the
        // Resources are returned. String lookups and dpToPx go through this method, so they see
        // the chosen language.
        Resources res = super.getResources();
        String language = SharedPreferencesUtils.getString("language");
        Configuration config = res.getConfiguration();
        Locale locale = new Locale(language != null ? language : Locale.getDefault().getLanguage());
        config.setLocale(locale);
        config.setLocales(new LocaleList(locale));
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * 初始化透明前置拦截 View
     */
    private void initLoadingView() {
        if (loadingOverlay != null && touchInterceptor != null) {
            return; // already initialized
        }
        // The views go straight into the decor view so they cover the whole window, including the
        // layout set by the subclass. Each later addition draws above the one before: touch layer,
        // then overlay, then spinner.
        final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        FrameLayout.LayoutParams fullLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        touchInterceptor = new View(this);
        touchInterceptor.setLayoutParams(fullLp);
        touchInterceptor.setClickable(true);
        touchInterceptor.setFocusable(true);
        touchInterceptor.setFocusableInTouchMode(true);
        // Consumes every touch that reaches it, so views beneath it cannot be tapped while it is
        // visible.
        touchInterceptor.setOnTouchListener((v, event) -> true);
        decor.addView(touchInterceptor);
        touchInterceptor.setVisibility(View.GONE);

        // Overlay 背景（半透明）用于遮罩页面
        loadingOverlay = new FrameLayout(this);
        loadingOverlay.setLayoutParams(fullLp);
        loadingOverlay.setBackgroundColor(0x88000000);
        decor.addView(loadingOverlay);
        loadingOverlay.setVisibility(View.GONE);

        // 添加 loadingImageView 到 decor
        loadingImageView = new ImageView(this);
        loadingImageView.setImageResource(R.drawable.loading);
        // The spinner is 40 dp square; at density 2.75, dpToPx(40) rounds 110.0 to 110 pixels.
        FrameLayout.LayoutParams imgLp = new FrameLayout.LayoutParams(
                (int) (dpToPx(40)), (int) (dpToPx(40)));
        imgLp.gravity = Gravity.CENTER;
        decor.addView(loadingImageView, imgLp);
        loadingImageView.setVisibility(View.GONE);

        // One full turn about the spinner's centre every 1000 ms, repeated without end at constant
        // speed.
        rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setFillAfter(true);
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }


    public void showLoading() {
        if (null == loadingOverlay || touchInterceptor == null) {
            initLoadingView();
        }

        // The view changes are posted to the UI thread; isLoading turns a second call into a no-op
        // until hideLoading runs.
        runOnUiThread(() -> {
            if (!isLoading) {
                touchInterceptor.setVisibility(View.VISIBLE);
                loadingOverlay.setVisibility(View.VISIBLE);
                loadingImageView.setVisibility(View.VISIBLE);
                loadingImageView.startAnimation(rotateAnimation);
                // Passing FLAG_NOT_TOUCH_MODAL as both value and mask sets only that bit;
                // hideLoading clears it.
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                isLoading = true;
            }
        });
    }

    public void hideLoading() {
        // Once onDestroy has released the views, this returns without touching them.
        if (loadingImageView == null || touchInterceptor == null) {
            return;
        }

        runOnUiThread(() -> {
            if (isLoading) {
                touchInterceptor.setVisibility(View.GONE);
                loadingOverlay.setVisibility(View.GONE);
                loadingImageView.setVisibility(View.GONE);
                loadingImageView.clearAnimation();

                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                isLoading = false;
            }
        });
    }

    /**
     * 延迟隐藏 Loading
     *
     * @param delayMillis 延迟时间（毫秒）
     */
    public void hideLoadingDelayed(long delayMillis) {
        // The no-argument Handler posts to the calling thread's looper, so the caller's thread
        // needs one; hideLoading then moves the view work to the UI thread.
        new Handler().postDelayed(this::hideLoading, delayMillis);
    }


    /**
     * 带文本的加载动画
     *
     * @param message 加载提示文本
     */
    public void showLoadingWithText(String message) {
        // 目前只显示动画，文本未使用
        showLoading();
    }

    /**
     * 检查加载动画是否正在显示
     *
     * @return true 如果正在显示
     */
    public boolean isLoadingShowing() {
        return isLoading;
    }

    /**
     * Leaves isLoading unchanged, so it hides the layers without changing whether touches are
     * being blocked.
     */
    protected void disableLoadingOverlay() {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(View.GONE);
        }
        if (touchInterceptor != null) {
            touchInterceptor.setVisibility(View.GONE);
            touchInterceptor.setClickable(false);
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While loading, every touch is consumed here before any view, including the touch layer,
        // receives it.
        if (isLoading) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
