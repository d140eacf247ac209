/*
 * A horizontal meter of 32 segments. setCurrentLevel clamps the level and rebuilds every segment.
 * Segments below the level get one of three backgrounds chosen by their index, and the rest get a
 * neutral background. The four backgrounds are loaded once in init and reused on every rebuild.
 */
package com.jalvelor.app.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvelor.app.R;

public class LevelIndicatorView extends LinearLayout {
    /**
     * Number of filled segments, kept within 0..MAX_LEVEL.
     */
    private int currentLevel = 0;

    private static final int MAX_LEVEL = 32;
    /**
     * The thresholds compare segment indexes, not the level: indexes 0-21 are low, 22-26 middle,
     * 27-31 high.
     */
    private static final int LOW_THRESHOLD = 22;
    private static final int MIDDLE_THRESHOLD = 27;
    private Drawable lowBg;
    private Drawable middleBg;
    private Drawable highBg;
    private Drawable normalBg;

    public LevelIndicatorView(Context context) {
        super(context);
        init();
    }

    public LevelIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        lowBg = getResources().getDrawable(R.drawable.level_bg_low);
        middleBg = getResources().getDrawable(R.drawable.level_bg_middle);
        highBg = getResources().getDrawable(R.drawable.level_bg_hight);
        normalBg = getResources().getDrawable(R.drawable.level_bg_normal);

        // First build at level 0, so all 32 segments start neutral.
        updateView();
    }

    public void setCurrentLevel(int level) {
        // Clamps the input, for example -3 to 0 and 40 to 32.
        if (level < 0) level = 0;
        if (level > MAX_LEVEL) level = MAX_LEVEL;

        // An unchanged level skips the rebuild.
        if (this.currentLevel != level) {
            this.currentLevel = level;
            updateView();
        }
    }

    private void updateView() {
        // Each rebuild throws away and recreates all 32 segments, not just the ones that changed.
        removeAllViews();

        for (int i = 0; i < MAX_LEVEL; i++) {
            LinearLayout viewContainer = new LinearLayout(getContext());
            viewContainer.setOrientation(VERTICAL);
            viewContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            viewContainer.setClipChildren(false);

            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                    dpToPx(5),
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Each container is 5dp wide with a 5dp start margin, so segments sit 5dp apart.
            containerParams.setMarginStart(dpToPx(5));
            viewContainer.setLayoutParams(containerParams);

            View levelView = new View(getContext());
            // Every segment gets this same id.
            levelView.setId(R.id.level_view);

            // Example, level 25: indexes 0-21 are low, 22-24 middle, 25-31 neutral.
            if (i < currentLevel) {
                if (i < LOW_THRESHOLD) {
                    levelView.setBackground(lowBg);
                } else if (i < MIDDLE_THRESHOLD) {
                    levelView.setBackground(middleBg);
                } else {
                    levelView.setBackground(highBg);
                }
            } else {
                levelView.setBackground(normalBg);
            }

            LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                    dpToPx(5),
                    dpToPx(12)
            );
            viewParams.setMargins(0, 0, 0, dpToPx(5));
            levelView.setLayoutParams(viewParams);

            viewContainer.addView(levelView);
            addView(viewContainer);
        }
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 5dp at density 2.75 is 13.75, which becomes
        // 14.
        return Math.round(dp * density);
    }
}
