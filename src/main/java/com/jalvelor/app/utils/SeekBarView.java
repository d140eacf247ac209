/*
 * Maps a progress value in minProgress..maxProgress to an x position across the view's width, less
 * one thumb radius at each end. A touch x is mapped back the same way, so drawing and touching
 * share one scale. Styled attributes supply the range, the start value, the colours and the sizes
 * once, at construction. After that, setProgress and touches change the fields and onDraw reads
 * them.
 */
package com.jalvelor.app.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.jalvelor.app.R;

/**
 * Horizontal twin of SeekBarVerticalView: a track, its fill from the left and a thumb. Dragging
 * reports onProgress, lifting the finger reports onFinished, and the attached scrollView is told
 * not to intercept touch events. setProgress does not call the listener.
 */
public class SeekBarView extends View {

    /**
     * Callbacks for drags only: onProgress for each move and onFinished once, on release.
     */
    public interface OnSeekBarProgressListener {
        void onProgress(int progress);

        void onFinished(int progress);
    }

    /**
     * Range from the attributes, 0..100 by default; both position mappings divide by maxProgress -
     * minProgress.
     */
    private int minProgress;
    private int maxProgress;
    private int progress;
    private int progressBackColor;
    private float progressBackHeight;
    private int progressColor;
    private float mThumbRadius;
    private int mThumbColor;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRectF = new RectF();
    private OnSeekBarProgressListener mOnSeekBarProgressListener;
    private ScrollView scrollView;

    public SeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SeekBarView, 0, 0);
        maxProgress = arr.getInteger(R.styleable.SeekBarView_sbv_maxProgress, 100);
        minProgress = arr.getInteger(R.styleable.SeekBarView_sbv_minProgress, 0);
        // The start value taken from the attribute is stored as given; only setProgress checks it
        // against the range.
        progress = arr.getInteger(R.styleable.SeekBarView_sbv_progress, 50);
        progressBackColor = arr.getColor(R.styleable.SeekBarView_sbv_progressBackColor, 0xFF000000);
        // When an attribute is missing, getDimension returns the default unchanged, so 10 and 14
        // are raw pixels, not dp.
        progressBackHeight = arr.getDimension(R.styleable.SeekBarView_sbv_progressBackHeight, 10);
        progressColor = arr.getColor(R.styleable.SeekBarView_sbv_progressColor, 0xFF0000FF);
        mThumbRadius = arr.getDimension(R.styleable.SeekBarView_sbv_thumbNormalRadius, 14);
        mThumbColor = arr.getColor(R.styleable.SeekBarView_sbv_thumbColor, 0xFF0000FF);
        // The attributes are read into fields before recycling, because the TypedArray must not be
        // used afterwards.
        arr.recycle();
    }

    /**
     * A scroll view around the bar; each touch asks it not to intercept, so a sideways drag is not
     * taken over as a scroll.
     */
    public void setScrollView(ScrollView obj) {
        scrollView = obj;
    }

    /**
     * As in SeekBarVerticalView, a value outside minProgress..maxProgress resets to minProgress.
     */
    public void setProgress(int _progress) {
        // With the default range 0..100, setProgress(150) gives 0, not 100; no listener call is
        // made.
        progress = (_progress <= maxProgress && _progress >= minProgress) ? _progress : minProgress;
        invalidate();
    }

    public void setOnSeekBarProgressListener(OnSeekBarProgressListener onSeekBarProgressListener) {
        mOnSeekBarProgressListener = onSeekBarProgressListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track runs between the thumb's two end positions, centred vertically.
        float centerY = getHeight() / 2f;
        // The span is a float, so the division is not truncated: width 200, radius 14 and progress
        // 50 in 0..100 give 14 + 172 × 50 / 100 = 100.
        float x = mThumbRadius + (getWidth() - 2 * mThumbRadius) * (progress - minProgress) / (maxProgress - minProgress);
        mRectF.set(mThumbRadius, centerY - progressBackHeight / 2, getWidth() - mThumbRadius, centerY + progressBackHeight / 2);
        paint.setColor(progressBackColor);
        canvas.drawRoundRect(mRectF, progressBackHeight / 2, progressBackHeight / 2, paint);
        // The same rectangle, with its right edge moved to the thumb, becomes the fill from the
        // left end. It is drawn after the track so it lies on top, and the thumb comes last.
        mRectF.right = x;
        paint.setColor(progressColor);
        canvas.drawRoundRect(mRectF, progressBackHeight / 2, progressBackHeight / 2, paint);
        paint.setColor(mThumbColor);
        canvas.drawCircle(x, centerY, mThumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar neither moves nor reports anything, and returning false leaves the touch
        // to other views.
        if (!isEnabled()) {
            return false;
        }
        if (scrollView != null) {
            scrollView.requestDisallowInterceptTouchEvent(true);
        }
        // The touch x, held inside the track, gives the progress.
        float x = Math.max(mThumbRadius, Math.min(event.getX(), getWidth() - mThumbRadius));
        // This reverses onDraw: x 100 gives 0 + round(86 × 100 / 172) = 50. Progress changes on
        // every action, including DOWN, but only MOVE and UP reach the listener.
        progress = minProgress + Math.round((x - mThumbRadius) * (maxProgress - minProgress) / (getWidth() - 2 * mThumbRadius));
        invalidate();
        if (mOnSeekBarProgressListener != null) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                mOnSeekBarProgressListener.onProgress(progress);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mOnSeekBarProgressListener.onFinished(progress);
            }
        }
        // Returning true keeps the MOVE and UP events of the gesture coming to this view after
        // DOWN.
        return true;
    }
}
