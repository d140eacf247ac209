/*
 * Draws a vertical slider by hand on a Canvas: a rounded track, a filled segment, a circular thumb
 * and a percentage label whose opacity follows the thumb's animated radius. Each onDraw recomputes
 * the track height and the thumb's y position, and the touch code reads those values back, so hit
 * testing and the mapping from finger y to progress use the geometry of the last frame drawn. A
 * press on the thumb grows it through an ObjectAnimator, a drag sets progress through clamp with
 * throttled callbacks, and a release sets the final value and shrinks the thumb. In centre mode
 * progress may be negative, measured either side of the midline.
 */
package com.jalvelor.app.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ScrollView;

import com.jalvelor.app.R;
import com.jalvelor.app.bis.Tools;

/**
 * only vertical, you can use center mode, and the attached scrollView is told not to intercept touch events
 *
 */
public class SeekBarVerticalView extends View {
    /**
     * seekbar 滑动进度监听接口
     */
    public interface OnSeekBarProgressListener {
        /**
         * @param progress le progress de seekbar
         */
        void onProgress(int progress);

        /**
         * @param progress le progress de seekbar
         */
        void onFinished(int progress);
    }

    /**
     * Release-only callback. OnSeekBarChangeListener joins it with OnSeekBarProgressListener, and
     * because both declare onFinished(int), one implementation serves both.
     */
    public interface OnSeekBarFinishedListener {
        /**
         * @param progress le progress de seekbar
         */
        void onFinished(int progress);

    }

    public interface OnSeekBarChangeListener extends OnSeekBarProgressListener, OnSeekBarFinishedListener {
    }

    //-------------------变量begin----------

    /**
     * 文本padding
     */
    private final int DEFAULT_TEXT_PADDING = 10;
    /**
     * 默认touch的范围
     */
    private static final int DEFAULT_TOUCH_TARGET_SIZE = 40;
    //--测量量------
    private final int DEFAULT_THUMB_COLOR = 0xff888888;
    /**
     * 总宽度
     */
    private float width = 800;
    /**
     * y方向上轴的长度,去掉上下边距的
     */
    private float m_height = 800;

    /**
     * 进度,从最小到最大
     */
    private int minProgress = 0;
    /**
     * maxProgress - minProgress is the divisor in every progress-to-pixel mapping, so the two must
     * differ.
     */
    private int maxProgress = 100;

    /**
     * 进度条后的颜色,高度
     */
    private int progressBackColor = 0xFF000000;
    /**
     * Also used as the width in pixels of the drawn track and fill rectangles, not only as a
     * stroke width.
     */
    private float progressBackHeight = 10;

    /**
     * 进度条框的颜色,宽度
     */
    private int progressFrameColor = 0xFFFFFFFF;
    private float progressFrameHeight = 3;
    /**
     * 进度条颜色,高度
     */
    private int progressColor = 0xFF00FF00;
    private float progressHeight = 20;
    /**
     * 被减去部分的颜色
     */
    private int progressMinusColor = 0xFFFF0000;

    //-------修改量
    /**
     * 当前进度
     */
    private int progress = 50;
    /**
     * 圆点位置
     */
    private float progressPosition;

    /**
     * 滑块普通状态下的半径
     */
    private float mThumbNormalRadius = 14;
    /**
     * 滑块按下状态半径
     */
    private float mThumbPressedRadius = 24;
    /**
     * 滑块颜色
     */
    private int mThumbColor = 0xFF888888;
    /**
     * 提示文本位置,1为带背景框,2为无背景框
     */
    private float mTextLocation = 1;
    /**
     * 提示文本字体大小
     */
    private float mTextSize = 40;
    /**
     * 提示文本字体颜色
     */
    private int mTextColor = 0xFFFFFFFF;
    /**
     * 提示文本字体背景颜色
     */
    private int mTextBackColor = 0x7DD2D3D4;
    /**
     * 文本背景圆角半径
     */
    private float mTextBackRadius = 10;
    /**
     * 是否支持中点模式
     */
    private boolean mIsCenterState = false;

    /**
     * 滑块当前半径,受Animator控制
     */
    private float mThumbRadius = mThumbNormalRadius;

    //--------------------Object-------
    private Context context;
    /**
     * 动画器
     */
    private ObjectAnimator mAnimator;
    /**
     * 绘制工具类
     */
    private Paint paint;
    /**
     * 事件回调接口
     */
    private OnSeekBarProgressListener mOnSeekBarProgressListener;
    /**
     * 文本框对象
     */
    private RectF mTextRectF;
    /**
     * The track and fill rectangles are reused on every frame instead of being allocated in
     * onDraw.
     */
    private RectF mBackRectF;
    private RectF mProgressRectF;

    /**
     * 是否触摸到滑块
     */
    private boolean isTouchLegal = false;
    /**
     * 上次事件触发时间
     */
    private long mLastTime;
    /**
     * 滑块颜色状态,当seekbar disable后变灰色
     */
    private int mThumbDrawColor = mThumbColor;

    private ScrollView scrollView;

    /**
     * Optional parent. Every touch event asks it not to intercept, so a vertical drag on the
     * slider is not taken over as a scroll.
     */
    public void setScrollView(ScrollView obj) {
        scrollView = obj;
    }

    public SeekBarVerticalView(Context context) {
        this(context, null);
    }

    public SeekBarVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs);
    }

    public SeekBarVerticalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs);
    }

    /**
     * Styled attributes are read only when attrs is given. With the one-argument constructor,
     * every field keeps its initializer value.
     */
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        if (attrs != null) {
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.SeekBarView, 0, 0);
            maxProgress = arr.getInteger(R.styleable.SeekBarView_sbv_maxProgress, 100);
            minProgress = arr.getInteger(R.styleable.SeekBarView_sbv_minProgress, 0);
            // onDraw overwrites width from the view's real size.
            width = arr.getDimension(R.styleable.SeekBarView_sbv_width, screenWidth - Tools.dip2px(context, 180.0F));
            mIsCenterState = arr.getBoolean(R.styleable.SeekBarView_sbv_centerState, false);
            progressBackColor = arr.getColor(R.styleable.SeekBarView_sbv_progressBackColor, 0xFF000000);
            progressBackHeight = arr.getDimension(R.styleable.SeekBarView_sbv_progressBackHeight, 10);
            progressFrameColor = arr.getColor(R.styleable.SeekBarView_sbv_progressFrameColor, 0xFFFFFFFF);
            progressFrameHeight = arr.getDimension(R.styleable.SeekBarView_sbv_progressFrameHeight, 3);
            progressColor = arr.getColor(R.styleable.SeekBarView_sbv_progressColor, 0xFF00FF00);
            // Falls back to progressBackHeight, so it has to be read after that attribute.
            progressHeight = arr.getDimension(R.styleable.SeekBarView_sbv_progressHeight, progressBackHeight);
            progressMinusColor = arr.getColor(R.styleable.SeekBarView_sbv_progressMinusColor, 0xFFFF0000);
            progress = arr.getInteger(R.styleable.SeekBarView_sbv_progress, 50);
            mThumbNormalRadius = arr.getDimension(R.styleable.SeekBarView_sbv_thumbNormalRadius, 14);
            mThumbPressedRadius = arr.getDimension(R.styleable.SeekBarView_sbv_thumbPressedRadius, 24);
            mThumbColor = arr.getColor(R.styleable.SeekBarView_sbv_thumbColor, 0xFF0000FF);
            // progressColor is read a second time here with a different default, and this later
            // value is the one kept.
            progressColor = arr.getColor(R.styleable.SeekBarView_sbv_progressColor, 0xFF0000FF);
            mTextLocation = arr.getInteger(R.styleable.SeekBarView_sbv_textLocation, 1);
            mTextColor = arr.getColor(R.styleable.SeekBarView_sbv_textColor, 0xFFFFFFFF);
            mTextSize = arr.getDimension(R.styleable.SeekBarView_sbv_textSize, 40);
            mTextBackColor = arr.getColor(R.styleable.SeekBarView_sbv_textBackColor, 0x7DD2D3D4);
            mTextBackRadius = arr.getDimension(R.styleable.SeekBarView_sbv_textBackRadius, 10);
            // The animated radius and the drawn thumb colour are reset here, because their field
            // initializers captured the defaults before the attributes were read.
            mThumbRadius = mThumbNormalRadius;
            mThumbDrawColor = mThumbColor;
        }
        // Builds an animator toward the normal radius, so the first touch has an mAnimator to
        // cancel.
        mAnimator = getTargetAnimator(false);
        mTextRectF = new RectF();
        mBackRectF = new RectF();
        mProgressRectF = new RectF();
        // Centre mode is switched on here whatever sbv_centerState said. Callers turn it off with
        // setCenterModeEnable(false).
        setCenterModeEnable(true);
    }

    /**
     * 设置中点模式
     *
     * @param enable true,进度由中点向两端变化,即中点模式;false,进度由一端开始变化
     * @return this pour les requêtes en chaîne
     */
    public SeekBarVerticalView setCenterModeEnable(boolean enable) {
        // Leaving centre mode turns a negative progress into its absolute value, e.g. -30 becomes
        // 30.
        if (mIsCenterState && !enable) {
            if (progress < 0) {
                progress = -progress;
            }
        }
        mIsCenterState = enable;
        invalidate();
        return this;
    }

    /**
     * 设置当前进度
     *
     * @param _progress 目标进度
     */
    public SeekBarVerticalView setProgress(int _progress) {
        // Out-of-range values are not clamped but reset to minProgress. With range 0-100, centre
        // mode accepts -100 to 100 and one-ended mode accepts 0 to 100, so 150 becomes 0 in either
        // mode.
        if (mIsCenterState) {
            if (_progress <= maxProgress && _progress >= minProgress - maxProgress) {
                progress = _progress;
            } else {
                progress = minProgress;
            }
        } else {
            if (_progress <= maxProgress && _progress >= minProgress) {
                progress = _progress;
            } else {
                progress = minProgress;
            }
        }
        invalidate();
        return this;

    }

    /**
     * Disabling also zeroes progress and greys the thumb. Enabling restores the thumb colour but
     * not the old progress. No listener is called in either case.
     */
    public SeekBarVerticalView setProgressEnable(boolean enable) {
        if (enable) {
            this.setEnabled(true);
            mThumbDrawColor = mThumbColor;
        } else {
            this.setEnabled(false);
            progress = 0;
            mThumbDrawColor = DEFAULT_THUMB_COLOR;
        }
        invalidate();
        return this;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Only one listener is kept: a new call replaces it.
     */
    public SeekBarVerticalView setOnSeekBarProgressListener(OnSeekBarProgressListener onSeekBarProgressListener) {
        mOnSeekBarProgressListener = onSeekBarProgressListener;
        return this;
    }

    /**
     * The track is progressBackHeight wide, with its right edge on the vertical centre line, and
     * spans m_height = view height - 80, leaving 40 px above and below. For a view 880 px tall,
     * the track runs from y 40 to 840.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        width = getWidth() - Tools.dip2px(context, 45);
        // clamp converts touch y to progress using the m_height from the last draw.
        m_height = getHeight() - 80;
        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;
        // 黑色进度条位置
        float left_area = centerY - m_height / 2.0f;

        //--绘制方式
        paint.setColor(progressBackColor);
        paint.setStrokeWidth(progressBackHeight);
        paint.setStyle(Paint.Style.FILL);
        mBackRectF.left = centerX - progressBackHeight;
        mBackRectF.top = left_area;
        mBackRectF.right = centerX;
        mBackRectF.bottom = left_area + m_height;
        canvas.drawRoundRect(mBackRectF, mTextBackRadius, mTextBackRadius, paint);

        //绘制进度条后的边框
        paint.setColor(progressFrameColor);
        paint.setStrokeWidth(progressFrameHeight);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(mBackRectF, mTextBackRadius, mTextBackRadius, paint);

        // 绘制进度条
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressColor);

        paint.setStrokeWidth(progressHeight);
        paint.setColor(progressColor);
        if (mIsCenterState) {
            // 中点模式下进度从中线开始
            left_area = centerY - progressBackHeight / 2.0f;
            // In centre mode the full range covers half the track, measured from the midline, and
            // larger progress sits lower. Height 880, back height 10, range 0-100, progress 50:
            // 435 + (int)(50 × 400 / 100) = 635; progress -50 gives 235.
            progressPosition = (int) ((float) (progress) * (float) (m_height / 2) / (float) (maxProgress - minProgress)) + left_area;
        } else {
            // In one-ended mode min is at the top and max at the bottom. Height 880, range 0-100,
            // progress 50: 50 × 800 / 100 + 40 = 440.
            progressPosition = (float) (progress - minProgress) * m_height / (float) (maxProgress - minProgress) + left_area;
        }

        mProgressRectF.left = centerX - progressBackHeight;
        mProgressRectF.right = centerX;
        // The fill runs between left_area and the thumb. For progress 0 or below the ends are
        // swapped, which in centre mode keeps top above bottom.
        if (progress > 0) {
            mProgressRectF.top = left_area;
            mProgressRectF.bottom = progressPosition;
        } else {
            mProgressRectF.top = progressPosition;
            mProgressRectF.bottom = left_area;
        }
        canvas.drawRoundRect(mProgressRectF, mTextBackRadius, mTextBackRadius, paint);

        //--绘制滑块
        paint.setColor(mThumbDrawColor);
        // The thumb is centred on the middle of the track's width, at the y computed above, with
        // the animated radius.
        canvas.drawCircle(centerX - progressBackHeight / 2.0f, progressPosition, mThumbRadius, paint);

        //--绘制文本
        int TextOpacity = (int) ((mThumbRadius - mThumbNormalRadius) * 255 / (mThumbPressedRadius - mThumbNormalRadius));
        // The opacity above maps the radius to 0-255: 0 at the normal radius and 255 at the
        // pressed radius, so the label shows only while the thumb is held or animating. With radii
        // 14 and 24, a radius of 19 gives 127. mTextLocation values other than 1 and 2 draw no
        // label.
        if (mTextLocation == 1) {
            paint.setColor(mTextBackColor);
            // setAlpha after setColor replaces the colour's own alpha, so the alpha in
            // mTextBackColor is not used.
            paint.setAlpha(TextOpacity);

            // The box sits left of the thumb, 10 px clear of the pressed radius. It is textSize +
            // 30 tall and 2 × (textSize + 10) wide, and it spans thumb y ± 35 when textSize is 40,
            // giving a 100 by 70 box.
            mTextRectF.bottom = progressPosition + mTextSize / 2 + DEFAULT_TEXT_PADDING * 3 / 2;
            mTextRectF.right = centerX - progressBackHeight / 2.0f - mThumbPressedRadius - DEFAULT_TEXT_PADDING;
            mTextRectF.top = mTextRectF.bottom - mTextSize - (DEFAULT_TEXT_PADDING * 3);
            mTextRectF.left = mTextRectF.right - (mTextSize + DEFAULT_TEXT_PADDING) * 2;
            canvas.drawRoundRect(mTextRectF, mTextBackRadius, mTextBackRadius, paint);  // 绘制一个圆角矩形

            paint.setTextSize(mTextSize);
            paint.setColor(mTextColor);
            paint.setAlpha(TextOpacity);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline sits 20 px above the box bottom. In centre mode the label can show a
            // negative value.
            canvas.drawText(progress + "%", mTextRectF.centerX(), mTextRectF.bottom - DEFAULT_TEXT_PADDING * 2, paint);
        } else if (mTextLocation == 2) {

            paint.setTextSize(mTextSize);
            paint.setColor(mTextColor);
            paint.setAlpha(TextOpacity);
            paint.setTextAlign(Paint.Align.CENTER);
            // Without a box, the text is centred on the view's x, with its baseline on the thumb's
            // y.
            canvas.drawText(progress + "%", centerX, progressPosition, paint);
        }
    }

    /**
     * The scroll parent is told not to intercept before the enabled check, so even a disabled
     * slider blocks scrolling under the finger. An enabled slider returns true for every action,
     * which keeps it receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (scrollView != null) {
            scrollView.requestDisallowInterceptTouchEvent(true);
        }

        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                checkTouchingTarget(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Progress follows the finger whether or not ACTION_DOWN hit the thumb, because
                // the hit test only drives the radius animation. The finger y is shifted up by
                // half of 57 dp before clamp maps it.
                progress = (int) clamp((int) event.getY() - Tools.dip2px(context, 57) / 2);
                long curTime = System.currentTimeMillis();
                // Redraw and onProgress run at most once per 50 ms, though progress itself changes
                // on every move. mLastTime starts at 0, so the first move passes. Moves skipped
                // here are covered by the redraw and onFinished on ACTION_UP.
                if (curTime - mLastTime >= 50) {
                    mLastTime = curTime;
                    invalidate();
                    if (mOnSeekBarProgressListener != null) {
                        mOnSeekBarProgressListener.onProgress(progress);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                progress = (int) clamp((int) event.getY() - Tools.dip2px(context, 57) / 2);
                invalidate();
                // A release always animates back to the normal radius from the current one, even
                // if the press missed the thumb.
                mAnimator.cancel();
                mAnimator = getTargetAnimator(false);
                mAnimator.start();
                if (mOnSeekBarProgressListener != null) {
                    mOnSeekBarProgressListener.onFinished(this.progress);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 检查是否点击到圆点,并播放动画
     *
     * @param event 用户触摸事件
     */
    private void checkTouchingTarget(MotionEvent event) {
        // The running animator is cancelled first, so only one animator drives mThumbRadius. The
        // new one starts from the current radius, so a quick re-press continues smoothly.
        if (isTouchingTarget(event)) {
            mAnimator.cancel();
            mAnimator = getTargetAnimator(true);
            mAnimator.start();
        }
    }

    /**
     * 判断是否点击到圆点区域
     *
     * @param event 用户触摸事件
     * @return true 命中, false 未命中
     */
    private boolean isTouchingTarget(MotionEvent event) {
        // Only y is tested: a touch counts if it falls within 40 px either side of the thumb
        // position from the last draw, at any x.
        isTouchLegal = event.getY() > (progressPosition - DEFAULT_TOUCH_TARGET_SIZE) && event.getY() < (progressPosition + DEFAULT_TOUCH_TARGET_SIZE); //判断触点的坐标是否在区域内
        return isTouchLegal;
    }

    /**
     * 按下或抬起时播放动画,改变圆点大小
     *
     * @param isPress 是否为按下状态
     * @return 进度条动画实例
     */
    private ObjectAnimator getTargetAnimator(boolean isPress) {
        // ObjectAnimator reaches the property "mThumbRadius" through the public setter
        // setMThumbRadius, so that setter's name must match. No duration is set, so the animator's
        // default applies.
        ObjectAnimator anim = ObjectAnimator.ofFloat(this, "mThumbRadius", mThumbRadius, isPress ? mThumbPressedRadius : mThumbNormalRadius);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {  //动画的更新的监听
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each animation frame triggers a redraw, so the thumb size and label opacity
                // follow the radius.
                postInvalidate();  //不断更新绘制
            }
        });
        anim.addListener(new AnimatorListenerAdapter() { //动画的状态的监听类
            @Override
            public void onAnimationEnd(Animator animation) {
                // Each press or release builds a fresh animator, so a finished one drops its
                // listeners.
                anim.removeAllListeners(); //移除所有监听
            }
        });
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * The radius animator calls this setter. It does not redraw; the animator's update listener
     * does.
     */
    public void setMThumbRadius(float length) {
        mThumbRadius = length;
    }

    /**
     * 根据触摸位置,计算当前进度,并处理越界问题
     *
     * @param location the new location
     * @return 进度
     */
    private float clamp(int location) {
        // Maps a touch y to progress using the m_height from the last onDraw. Centre mode measures
        // from left = height / 2 - 80 and covers half the track on each side of it; one-ended mode
        // spans centre ± m_height / 2.
        if (mIsCenterState) {
            int left = getHeight() / 2 - 80;
            float start2 = left;
            float end2 = start2 + m_height / 2;
            if (location > left) {
                if (location >= (end2)) {
                    return maxProgress;
                } else {
                    // Height 880: m_height 800, left 360 and end2 760, so y 560 gives 100 × 200 /
                    // 400 = 50 for range 0-100. The int cast truncates toward zero.
                    return (int) ((maxProgress - minProgress) * (location - left) / (m_height / 2));
                }
            } else {
                // Only true when location equals left, since greater values took the branch above.
                if (location >= left) {
                    return minProgress;
                } else {
                    if (location <= start2 - m_height / 2) {
                        return -maxProgress;
                    } else {
                        // The same slope above left gives negative progress: y 160 gives 100 ×
                        // -200 / 400 = -50, and y at or below -40 returns -maxProgress.
                        return (int) ((maxProgress - minProgress) * (location - left) / (m_height / 2));
                    }
                }
            }
        } else {
            float center = getHeight() / 2;
            float start2 = center - m_height / 2;
            float end2 = center + m_height / 2;
            if (location >= end2) {
                return maxProgress;
            } else if (location <= start2) {
                return minProgress;
            } else {
                // Height 880: start2 40 and end2 840, so y 440 gives 0 + 100 × 400 / 800 = 50. The
                // fraction is truncated by the caller's int cast.
                return minProgress + (float) (maxProgress - minProgress) * (location - start2) / m_height;
            }
        }
    }

}
