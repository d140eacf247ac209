/*
 * Shrinks ViewPager pages as they move away from the centre: the page at position 0 is drawn at
 * full size, its scale falls linearly to 0.65 at positions -1 and 1, and pages further off stay at
 * 0.65.
 */
package com.jalvelor.app.utils;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ScalePageTransformer implements ViewPager.PageTransformer {

    private static final String TAG = "PageTransformer";
    private static final float MIN_SCALE = 0.65f;
    private static final float MIN_ALPHA = 0.3f;
    private static final float MAX_SCALE = 1.0f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);
        } else if (position <= 1) { // [-1,1]
            // Position 0.5 gives 0.65 + 0.35 × 0.5 = 0.825, and ±1 gives 0.65, which matches the
            // off-screen branches, so the size does not jump at the edges.
            float scaleFactor = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * (1 - Math.abs(position));
            if (position > 0) {//position > 0，该View向右出屏幕
                // The shift equals the scale factor in pixels, so it is under one pixel. A page
                // exactly at 0 keeps whatever translation it had.
                page.setTranslationX(-scaleFactor);
            } else if (position < 0) {  //position < 0，该View向左出屏幕
                page.setTranslationX(scaleFactor);
            }

            page.setScaleY(scaleFactor);
            page.setScaleX(scaleFactor);
        } else {
            // (1,+Infinity]
            // This page is way off-screen to the right.
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);
        }
    }
}
