/*
 * Shows a small tip window above an anchor view and fades it in and out. The constructor inflates
 * the layout once and builds a focusable PopupWindow around it. showAbove measures, positions and
 * shows the window once the anchor has been laid out. dismiss and the close button run a fade-out,
 * and the window is closed only when that animation ends.
 */
package com.jalvelor.app.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.PopupWindow;

import com.jalvelor.app.R;

public class BrightnessTipPopup {
    private final PopupWindow popupWindow;
    private final View contentView;

    public BrightnessTipPopup(Context context) {
        contentView = LayoutInflater.from(context)
                .inflate(R.layout.popup_brightness_tip, null, false);

        // Because the window is focusable and outside touch is enabled, a tap outside closes it at
        // once, without the fade-out that dismiss plays.
        popupWindow = new PopupWindow(
                contentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Close button
        View closeBtn = contentView.findViewById(R.id.iv_close);
        closeBtn.setOnClickListener(v -> dismiss());
    }

    /**
     * Show popup above a given anchor view
     */
    public void showAbove(View anchor) {
        // Posting waits until the anchor has been laid out, so its width and screen position are
        // valid when they are read.
        anchor.post(() -> {
            // Measure popup size
            contentView.measure(
                    View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED
            );

            int popupWidth = contentView.getMeasuredWidth();
            int popupHeight = contentView.getMeasuredHeight();

            int[] location = new int[2];
            anchor.getLocationOnScreen(location);

            int anchorWidth = anchor.getWidth();

            // Position popup above anchor, shifted by fixed offsets
            int xOffset = location[0] + 100 + anchorWidth / 2 - popupWidth / 2;
            // Example: an anchor at x 50 with width 200 and a popup width of 120 give x = 50 + 100
            // + 100 − 60 = 190; y puts the popup's bottom 6 dp plus 80 px above the anchor's top.
            int yOffset = location[1] - popupHeight - dp(anchor.getContext(), 6) - 80;

            popupWindow.showAtLocation(
                    anchor,
                    Gravity.NO_GRAVITY,
                    xOffset,
                    yOffset
            );

            startFadeIn();
        });
    }

    public void dismiss() {
        // The window stays open during the 200 ms fade and is closed in onAnimationEnd.
        startFadeOut();
    }

    // ---------------- Animations ----------------

    private void startFadeIn() {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(200);
        contentView.startAnimation(animation);
    }

    private void startFadeOut() {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(200);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                popupWindow.dismiss();
            }
        });
        contentView.startAnimation(animation);
    }

    // ---------------- Utils ----------------

    private int dp(Context context, int dp) {
        // 6 dp at density 2.0 gives 12 px; any fraction is truncated.
        return (int) (dp * context.getResources()
                .getDisplayMetrics().density);
    }
}
