/*
 * Draws a circular progress indicator: a grey ring, a blue arc swept clockwise from the top in
 * proportion to progressNum / maxNum, and a centred label showing either the percentage or a
 * caller-supplied text. The setters clamp progress into 0..maxNum and invalidate, so onDraw only
 * reads the fields. setText stores a label without redrawing; initLabelText then redraws it.
 */
package com.bridarex.baselib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条：外圈按进度画弧，中间显示百分比。
 */
public class CricleProgressBarTextView extends View {

    private String text;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * After setMaxNum this is always positive, so the divisions in onDraw never divide by zero.
     */
    private float maxNum = 100f;
    private float progressNum;

    public CricleProgressBarTextView(Context context) {
        this(context, null);
    }

    public CricleProgressBarTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(3 * density);
        trackPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3 * density);
        arcPaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    public float getMaxNum() {
        return maxNum;
    }

    /** The value that fills the circle; 0 or less is taken as 100. */
    public void setMaxNum(float maxNum) {
        this.maxNum = maxNum > 0 ? maxNum : 100f;
        // Shrinking the maximum pulls the progress down with it; e.g. progress 80 with a new max
        // of 50 becomes 50.
        this.progressNum = Math.min(progressNum, this.maxNum);
        invalidate();
    }

    public void setMaxNum(int maxNum) {
        setMaxNum((float) maxNum);
    }

    public int getProgressNum() {
        // Truncates the stored float, so 49.9 reads as 49.
        return (int) progressNum;
    }

    public void setProgressNum(int progressNum) {
        setProgressNum((float) progressNum);
    }

    /** A label drawn in place of the percentage (a countdown such as "12秒"); the next progress clears it. */
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** Draws the label just set. */
    public void initLabelText() {
        invalidate();
    }

    public void setProgressNum(float progressNum) {
        text = null;
        // Clamped to 0..maxNum: with max 100, -5 becomes 0 and 130 becomes 100.
        this.progressNum = Math.max(0f, Math.min(progressNum, maxNum));
        invalidate();
    }

    /** The music pages' form: they pass false, the arc drawn at once (this view has no animation). */
    public void setProgressNum(float progressNum, boolean animate) {
        setProgressNum(progressNum);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Taking the stroke width off every side keeps the ring's stroke inside the view.
        float inset = trackPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        bounds.set((getWidth() - size) / 2f, (getHeight() - size) / 2f, (getWidth() + size) / 2f, (getHeight() + size) / 2f);
        canvas.drawOval(bounds, trackPaint);
        // The arc starts at -90 degrees (twelve o'clock); e.g. progress 50 of max 200 sweeps 90
        // degrees, a quarter circle.
        canvas.drawArc(bounds, -90f, 360f * progressNum / maxNum, false, arcPaint);
        // Moving the centre by half of (ascent + descent) centres the glyphs vertically on the
        // ring's centre.
        float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        // The percentage is rounded: 50 of 200 prints "25%".
        canvas.drawText(text != null ? text : Math.round(progressNum * 100f / maxNum) + "%", bounds.centerX(), baseline, textPaint);
    }
}
