/*
 * Draws a column chart in which each value is a stack of rounded segments above a row of x labels,
 * with the value printed above its stack. setChartData copies each entry's y into values and
 * either redraws once or starts one 1.5-second animator per bar that raises that bar's value from
 * 0. onLayout caches the size and fixed 20dp insets. onDraw calls drawXLabels, which also computes
 * barSpacing and baseY, before drawBars, which relies on both. Stacks stop at maxCount segments,
 * and larger values are labelled "7+".
 */
package com.bridarex.chair.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.bridarex.baselib.widget.BaseCustomView;
import com.bridarex.chair.bean.ChairChartData;

import java.util.ArrayList;
import java.util.List;

public class ChairBarChart extends BaseCustomView {

    public final int darkColor = Color.parseColor("#131317");
    public final int lightColor = Color.parseColor("#F7F7F7");
    public final int primaryColor = Color.parseColor("#00BCC6");
    public final int grayColor = Color.parseColor("#B5B5B5");

    /**
     * Starts at 10, and setChartData only ever raises it.
     */
    public int maxValue = 10;
    public List<Float> values = new ArrayList<>();
    /**
     * Number of bar slots; setChartData sets it to the data size, and it spaces both bars and x
     * labels.
     */
    public int count = 7;

    public final float barStartOffset = dp2px(15f);
    public final float barEndOffset = dp2px(15f);

    public final float labelOffsetTop = dp2px(8f);
    public final float labelOffsetBottom = dp2px(8f);
    public final float labelOffsetLeft = dp2px(8f);
    public final float labelOffsetRight = dp2px(8f);
    /**
     * Half the drawn bar width: segments span x - barWidth to x + barWidth.
     */
    public final float barWidth = dp2px(11f);
    public final float segmentHeight = dp2px(8f);
    public final float segmentGap = dp2px(5f);

    public Paint textPaint;
    public Paint barPaint;
    public Paint gridPaint;
    public Paint highlightPaint;
    public float paddingLeft;
    public float paddingRight;
    public float paddingTop;
    public float paddingBottom;
    public int viewWidth;
    public int viewHeight;
    /**
     * Horizontal distance between bar centres; recomputed by drawXLabels on every draw.
     */
    public float barSpacing;
    /**
     * y of the lowest segment's bottom edge; also set by drawXLabels, so drawBars must run after
     * it.
     */
    public float baseY;

    public List<ChairChartData> chartData = new ArrayList<>();
    /**
     * Cap on segments per bar; larger values draw this many segments and a "7+" label.
     */
    public final int maxCount = 7;
    public Paint valueTextPaint;

    public ChairBarChart(Context context) {
        this(context, null);
    }

    public ChairBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChairBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ChairBarChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
    }

    private void initPaints() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(darkColor);
        textPaint.setTextSize(sp2px(10f));
        textPaint.setFakeBoldText(true);

        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setColor(primaryColor);
        barPaint.setStyle(Paint.Style.FILL);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(lightColor);
        gridPaint.setStrokeWidth(sp2px(1.1f));

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(primaryColor);

        valueTextPaint = new Paint();
        valueTextPaint.setAntiAlias(true);
        valueTextPaint.setColor(grayColor);
        valueTextPaint.setTextSize(sp2px(12f));
    }

    /**
     * The label box sits above y. It is measured and drawn with textPaint, which is switched to
     * primaryColor here.
     */
    public final void drawValueLabel(Canvas canvas, float x, float y, String value) {
        float[] textSize = measureText(value, textPaint);
        RectF rectF = new RectF();
        // The box bottom sits 5dp above y and is one text line tall.
        rectF.bottom = y - dp2px(5f);
        rectF.top = rectF.bottom - textSize[1];
        // The box is one label width wide, centred on x.
        rectF.left = x - textSize[0] / 2;
        rectF.right = rectF.left + textSize[0];
        float[] drawPoint = getTextPosition(rectF, textPaint);
        textPaint.setColor(primaryColor);
        canvas.drawText(value, drawPoint[0], drawPoint[1], textPaint);
    }

    public final void drawBars(Canvas canvas) {
        float startX;
        float startY;
        for (int i = 0; i < values.size(); i++) {
            float value = values.get(i);
            startX = paddingLeft + barStartOffset + barSpacing * i;
            // startY only places the value label; drawSegments builds the stack up from baseY and
            // ignores it.
            if (value == 0f) {
                startY = baseY;
            } else if (value > maxCount) {
                // The label height is capped at maxCount levels, and half the height of "000" is
                // added back to pull the label down toward the stack. For value 3 it is baseY - 3
                // × (segmentHeight + segmentGap) + half a text height.
                startY = baseY - (segmentHeight + segmentGap) * maxCount + measureText("000", textPaint)[1] * 0.5f;
            } else {
                // During animation fractional values move the label smoothly, while the truncated
                // segment count below makes segments appear one at a time.
                startY = baseY - (segmentHeight + segmentGap) * value + measureText("000", textPaint)[1] * 0.5f;
            }
            // Tests the truncated value, unlike the float test above: 7.5 places the label at the
            // capped height but still draws 7 segments labelled "7".
            if ((int) value > maxCount) {
                drawSegments(canvas, startX, startY, maxCount);
                drawValueLabel(canvas, startX, startY, maxCount + "+");
            } else {
                drawSegments(canvas, startX, startY, (int) value);
                drawValueLabel(canvas, startX, startY, ((int) value) + "");
            }
        }
    }

    public final void drawSegments(Canvas canvas, float x, float startY, int count) {
        for (int i = 0; i < count; i++) {
            RectF rectF = new RectF();
            // Segment i sits i steps of segmentHeight + segmentGap above baseY; i = 2 has its
            // bottom at baseY - 2 × (8dp + 5dp) = baseY - 26dp.
            rectF.bottom = baseY - (segmentHeight + segmentGap) * i;
            rectF.top = rectF.bottom - segmentHeight;
            rectF.left = x - barWidth;
            rectF.right = x + barWidth;
            // Corner radii are raw pixels, not converted from dp.
            canvas.drawRoundRect(rectF, 12, 12, highlightPaint);
        }
    }

    public final void drawXLabels(Canvas canvas) {
        // Spreads count bar centres evenly between the insets; max(count - 1, 1) avoids division
        // by zero for a single bar. Width 1080 with insets summing to 140 and 7 bars gives 940 / 6
        // ≈ 156.7.
        barSpacing = (viewWidth - paddingLeft - paddingRight - barStartOffset - barEndOffset) / Math.max(count - 1, 1);
        float xLabelWidth = measureText("00:00", textPaint)[0];
        float xLabelHeight = measureText("00:00", textPaint)[1];
        float y = viewHeight - paddingBottom;
        // Leaves two label heights below the bars for the x labels.
        baseY = viewHeight - paddingBottom - xLabelHeight * 2;
        for (int i = 0; i < count; i++) {
            float startX = paddingLeft + barStartOffset + barSpacing * i;
            RectF rectF = new RectF();
            rectF.top = y - xLabelHeight;
            rectF.bottom = y;
            // Each label box ends at the bar's x and extends one "00:00" width to its left.
            rectF.left = startX - xLabelWidth;
            rectF.right = startX;
            float[] drawPoint = getTextPosition(rectF, textPaint);
            // Set on every pass because drawValueLabel leaves textPaint in primaryColor from the
            // previous frame.
            textPaint.setColor(darkColor);
            // Needs at least count entries in chartData; setChartData keeps the two equal.
            canvas.drawText(chartData.get(i).getX(), drawPoint[0], drawPoint[1], textPaint);
        }
    }

    /**
     * Writes into the list the animator was built with, which is this.values until a later
     * setChartData replaces that field.
     */
    public final void updateAnimatedValue(List<Float> values, int i, ValueAnimator animation) {
        Float current = (Float) animation.getAnimatedValue();
        float curProportion = current;
        values.set(i, current);
        postInvalidate();
    }

    public final void animateBar(int i, List<Float> values) {
        // Reads the target before any update overwrites it; each bar runs once over 1500 ms, from
        // 0 to its value.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, values.get(i));
        animator.setRepeatCount(0);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setDuration(1500);
        animator.addUpdateListener(animation -> updateAnimatedValue(values, i, animation));
        animator.start();
    }

    public final void animateAll(List<Float> values) {
        for (int i = 0; i < values.size(); i++) {
            animateBar(i, values);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until non-empty data has arrived.
        if (chartData != null && chartData.size() > 0) {
            drawXLabels(canvas);
            drawBars(canvas);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Exact specs are used as given; otherwise the view takes half the offered size, so
        // AT_MOST 800 gives 400.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : widthSize / 2;
        int height = heightMode == MeasureSpec.EXACTLY ? heightSize : heightSize / 2;
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Insets are fixed 20dp values; the view's own padding is not consulted here.
        paddingLeft = dp2px(20f);
        paddingRight = dp2px(20f);
        paddingTop = dp2px(20f);
        paddingBottom = dp2px(20f);
    }

    public void setChartData(int maxValue, List<ChairChartData> chartData, boolean animate) {
        this.maxValue = Math.max(maxValue, this.maxValue);
        this.chartData = chartData;
        // Null or empty data still replaces chartData, which blanks the chart, but leaves count
        // and values as they were.
        if (chartData != null && chartData.size() > 0) {
            this.count = chartData.size();
            List<Float> values = new ArrayList<>();
            for (int i = 0; i < chartData.size(); i++) {
                ChairChartData data = chartData.get(i);
                values.add(data.getY());
            }
            this.values = values;
            // With animation each bar rises from 0; without it a single redraw shows the final
            // values.
            if (animate) {
                animateAll(values);
            } else {
                postInvalidate();
            }
        }
    }
}
