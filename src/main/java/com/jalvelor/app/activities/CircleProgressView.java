/*
 * Draws a progress ring: a translucent grey full circle, with a coloured arc over it that starts
 * at the top and sweeps clockwise by progress × 3.6 degrees, so 100 closes the ring. The two
 * setProgress methods either set the value at once or animate to it through a single ValueAnimator
 * field. Each of them cancels the running animator first, so only one writer updates progress.
 * Every change calls invalidate, so onDraw repaints from the current fields.
 */
package com.jalvelor.app.activities;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Upgrade progress ring: a grey track and an arc from the top, clockwise, for progress 0..100.
 */
public class CircleProgressView extends View {
    /**
     * One paint serves the track and the arc, so onDraw sets the width and colour again before
     * each draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;
    private int progColor = 0xFF3D7BF7;
    private ValueAnimator animator;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // STROKE, together with useCenter false in drawArc, draws both arcs as rings rather than
        // filled wedges.
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int value) {
        // A running animation would otherwise overwrite this value on its next frame.
        if (animator != null) animator.cancel();
        progress = value;
        invalidate();
    }

    /**
     * Animates from the current progress to value over animMs milliseconds.
     */
    public void setProgress(int value, int animMs) {
        if (animator != null) animator.cancel();
        // The animation starts from progress as it stands, which after a cancel is the value the
        // last frame left.
        animator = ValueAnimator.ofInt(progress, value);
        animator.setDuration(animMs);
        animator.addUpdateListener(a -> {
            progress = (int) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /**
     * colorRes is a colour resource id, not a colour; it is resolved here against the current
     * theme.
     */
    public void setProgColor(int colorRes) {
        progColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is one twelfth of the shorter side, and the diameter is one stroke smaller so
        // half a stroke fits inside each edge: a 240×120 view gets stroke 10, size 110 and an oval
        // from x 65 to 175 and y 5 to 115.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        float size = Math.min(getWidth(), getHeight()) - stroke;
        oval.set((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x40808080);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(progColor);
        // Android measures angles clockwise from three o'clock, so -90 is the top; progress 25
        // sweeps 90 degrees and ends at three o'clock.
        canvas.drawArc(oval, -90, progress * 3.6f, false, paint);
    }
}
