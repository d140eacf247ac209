/*
 * Draws a dark ring lined with evenly spaced ticks around a centered glyph, which is a drawn
 * upload arrow, a drawable icon or a text label. All geometry is worked out in onDraw from the
 * view's current size: the ring radius is half the smaller side minus 16dp, and ticks and center
 * content are placed relative to the center. Setters store state and call invalidate to repaint.
 * Setting an icon or text also switches the center mode. setProgress keeps its value within 0..1.
 */
package com.jalvelor.app.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class UploadProgressView extends View {

    public enum CenterMode {
        DRAW_ARROW,
        ICON,
        TEXT
    }

    /**
     * Chooses what drawCenter paints; setCenterIcon and setCenterText overwrite it.
     */
    private CenterMode centerMode = CenterMode.DRAW_ARROW;

    private Paint ringPaint, tickPaint, iconPaint, textPaint;
    /**
     * Number of ticks around the ring; each step rotates by 360/tickCount degrees, 6 degrees for
     * 60.
     */
    private int tickCount = 60;
    private float progress = 0f;

    private Drawable centerIcon;
    private String centerText = "";
    private int centerTextColor = 0xFFFFFFFF;
    private float centerTextSize;

    private int ringColor = Color.parseColor("#2A2A2A");
    private int tickColor = Color.parseColor("#4A4A4A");

    public UploadProgressView(Context context) {
        this(context, null);
    }

    public UploadProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UploadProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(10));
        ringPaint.setColor(ringColor);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(dp(1));
        tickPaint.setColor(tickColor);

        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setColor(0xFFFFFFFF);
        iconPaint.setStrokeWidth(dp(4));
        iconPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(centerTextColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        centerTextSize = dp(14);
        textPaint.setTextSize(centerTextSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // For a 400x600 px view at density 2, the radius is min(200, 300) - 32 = 168 px.
        float radius = Math.min(cx, cy) - dp(16);

        // Order sets layering: ring first, ticks over it, center content on top.
        drawRing(canvas, cx, cy, radius);
        drawTicks(canvas, cx, cy, radius);
        drawCenter(canvas, cx, cy);
    }

    private void drawRing(Canvas c, float cx, float cy, float r) {
        c.drawCircle(cx, cy, r, ringPaint);
    }

    private void drawTicks(Canvas c, float cx, float cy, float r) {
        float inner = dp(10);
        float outer = dp(8);

        // After translating to the center, up is negative y, so with r = 168 px at density 2 a
        // tick runs from y = -148 to -132, starting 10dp inside the radius and 8dp long.
        float startY = -(r - inner);
        float endY = startY + outer;

        c.save();
        c.translate(cx, cy);
        for (int i = 0; i < tickCount; i++) {
            // The rotation accumulates before each draw, so ticks land at 6, 12, … 360 degrees and
            // cover the whole circle; restore() then undoes both rotation and translation.
            c.rotate(360f / tickCount);
            c.drawLine(0, startY, 0, endY, tickPaint);
        }
        c.restore();
    }

    private void drawCenter(Canvas c, float cx, float cy) {
        switch (centerMode) {
            case ICON:
                drawCenterIcon(c, cx, cy);
                break;
            case TEXT:
                drawCenterText(c, cx, cy);
                break;
            case DRAW_ARROW:
            default:
                drawUploadArrow(c, cx, cy);
        }
    }

    private void drawUploadArrow(Canvas c, float cx, float cy) {
        // The shaft is 28dp tall, and each head arm runs from the tip 10dp down and 10dp to the
        // side.
        float h = dp(28), w = dp(20);

        float topY = cy - h / 2f;
        float bottomY = cy + h / 2f;

        float left = cx - w / 2f;
        float right = cx + w / 2f;

        c.drawLine(cx, bottomY, cx, topY, iconPaint);
        c.drawLine(cx, topY, left, topY + dp(10), iconPaint);
        c.drawLine(cx, topY, right, topY + dp(10), iconPaint);

        // underW is half the underline length, so with w = 20dp the line spans about 26.7dp, drawn
        // 8dp below the shaft.
        float underW = w / 1.5f;
        float underY = bottomY + dp(8);
        c.drawLine(cx - underW, underY, cx + underW, underY, iconPaint);
    }

    private void drawCenterIcon(Canvas c, float cx, float cy) {
        // In ICON mode nothing is drawn until an icon has been supplied.
        if (centerIcon == null) return;

        int size = (int) dp(56);
        // The icon is a 56dp square centered on the view; size / 2 is integer division.
        int l = (int) (cx - size / 2);
        int t = (int) (cy - size / 2);

        centerIcon.setBounds(l, t, l + size, t + size);
        centerIcon.draw(c);
    }

    private void drawCenterText(Canvas c, float cx, float cy) {
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Subtracting half of ascent+descent centers the glyph box vertically; with ascent -20 and
        // descent 5 the baseline is cy + 7.5.
        float baseline = cy - (fm.ascent + fm.descent) / 2f;
        c.drawText(centerText, cx, baseline, textPaint);
    }

    // APIs
    public void setCenterMode(CenterMode mode) {
        centerMode = mode;
        invalidate();
    }

    public void setCenterIcon(Drawable d) {
        centerIcon = d;
        centerMode = CenterMode.ICON;
        invalidate();
    }

    public void setCenterText(String text) {
        centerText = text;
        centerMode = CenterMode.TEXT;
        invalidate();
    }

    public void setCenterTextSize(float sp) {
        // This size is in sp and follows the user's font scale, unlike the 14dp default set in
        // init.
        textPaint.setTextSize(sp * getResources().getDisplayMetrics().scaledDensity);
        invalidate();
    }

    public void setCenterTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setProgress(float p) {
        // Values are clamped, so 1.5 becomes 1 and -0.2 becomes 0.
        progress = Math.max(0, Math.min(1, p));
        invalidate();
    }

    private float dp(float v) {
        // Converts dp to pixels, e.g. 10dp at density 2.0 is 20 px.
        return v * getResources().getDisplayMetrics().density;
    }
}
