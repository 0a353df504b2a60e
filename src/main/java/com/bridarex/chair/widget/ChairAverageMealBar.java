/*
 * Draws a half-ring gauge with a time readout beneath its centre. onDraw moves the canvas origin
 * to the bottom centre of the view, lifted by padding, and strokes a background-coloured top half
 * circle. It then strokes a gradient arc over it whose sweep in degrees is progress, and passes
 * the moved canvas to drawTimeText. drawTimeText writes name at that origin, shifts up, and prints
 * times, a count of minutes as digits, as minutes alone or as hours and minutes. The setters store
 * a value and post a redraw, so they may be called off the UI thread.
 */
package com.bridarex.chair.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.bridarex.baselib.widget.BaseCustomView;
import com.bridarex.chair.R;

public class ChairAverageMealBar extends BaseCustomView {

    public final int backgroundColor;
    public final int progressColor;
    /**
     * Defaults to 10dp and only shrinks the radius in onDraw; both paints keep their own fixed 30
     * px stroke.
     */
    public final float circleWidth;
    public final int textColor;
    public final float textSize;
    public final int padding;
    public final int gradientStartColor;
    public final int gradientEndColor;
    public Paint backgroundPaint;
    public Paint progressPaint;
    public RectF arcRect;

    /**
     * Sweep of the progress arc in degrees, not a percentage: 0 draws nothing, 90 reaches the top
     * and 180 fills the half ring.
     */
    public int progress = 0;

    /**
     * Whole minutes as decimal digits; empty or null hides the readout, and any other non-numeric
     * text makes Integer.parseInt throw during drawing.
     */
    public String times = "";

    public String name = "";

    public ChairAverageMealBar(Context context) {
        this(context, null);
        initPaints();
    }

    /**
     * Reads the attributes through the three-argument constructor first, then builds the paints
     * once it returns.
     */
    public ChairAverageMealBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initPaints();
    }

    /**
     * Both paints draw round-capped, anti-aliased strokes 30 px wide; their colour and shader are
     * set in onDraw on each frame.
     */
    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(30);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(30);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public ChairAverageMealBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every attribute falls back to a resource colour or a dp size converted to pixels with
        // the display density; name becomes null when its attribute is absent, which drawTimeText
        // treats as empty.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChairAverageMealProgressBar, defStyleAttr, 0);
        backgroundColor = typedArray.getColor(R.styleable.ChairAverageMealProgressBar_progress_backgroundColor, context.getResources().getColor(R.color.chair_progress_bg));
        progressColor = typedArray.getColor(R.styleable.ChairAverageMealProgressBar_progress_progress_color, context.getResources().getColor(R.color.chair_progress_shallow_color));
        circleWidth = typedArray.getDimensionPixelSize(R.styleable.ChairAverageMealProgressBar_progress_circleWidth, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics()));
        textColor = typedArray.getColor(R.styleable.ChairAverageMealProgressBar_progress_textColor, Color.BLACK);
        textSize = typedArray.getDimensionPixelSize(R.styleable.ChairAverageMealProgressBar_progress_textSize, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics()));
        name = typedArray.getString(R.styleable.ChairAverageMealProgressBar_progress_name);
        padding = typedArray.getDimensionPixelSize(R.styleable.ChairAverageMealProgressBar_progress_padding, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics()));

        // The gradient ends come from fixed colours rather than attributes; the start matches the
        // default progress colour.
        gradientStartColor = context.getResources().getColor(R.color.chair_progress_shallow_color);
        gradientEndColor = context.getResources().getColor(R.color.chair_progress_deep_color);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        // Integer division halves the width before it becomes a float. With width 400, height 250
        // and circleWidth 30: centerX 200, radius min(200, 250) - 30 = 170, so the ring fits the
        // smaller of half the width and the full height.
        float centerX = getWidth() / 2;
        float radius = Math.min(centerX, height) - circleWidth;
        // Puts the origin at the bottom centre, lifted by padding, so the arcs curve upward around
        // it and all later text is placed relative to it.
        canvas.translate(centerX, height - padding);
        arcRect = new RectF(-radius, -radius, radius, radius);
        backgroundPaint.setColor(backgroundColor);
        // Angles run clockwise from 3 o'clock, so starting at -180 (9 o'clock) and sweeping 180
        // through 12 o'clock gives the top half.
        canvas.drawArc(arcRect, -180, 180, false, backgroundPaint);
        // The gradient runs horizontally across the ring's diameter, so a point's colour depends
        // on its x: the left end takes the start colour and the right end the end colour, whatever
        // the sweep.
        Shader shader = new LinearGradient(-radius, 0, radius, 0, new int[]{gradientStartColor, gradientEndColor}, null, Shader.TileMode.CLAMP);
        progressPaint.setShader(shader);
        progressPaint.setColor(progressColor);
        // Same start angle as the background, so progress fills clockwise from the left end.
        canvas.drawArc(arcRect, -180, progress, false, progressPaint);

        // Passes the full view height, not the radius, so the upward shift in drawTimeText scales
        // with the view.
        drawTimeText(canvas, height);
    }

    public final void drawTimeText(Canvas canvas, int height) {
        // With a name, it is centred on the arc's centre and the canvas then moves up a fifth of
        // the view height, so the time sits above it; without one the time takes the origin.
        if (!TextUtils.isEmpty(name)) {
            Paint textPen = new Paint();
            textPen.setColor(textColor);
            textPen.setStyle(Paint.Style.FILL);
            textPen.setTextSize(textSize);
            textPen.setTextAlign(Paint.Align.CENTER);
            textPen.setStrokeWidth(2);
            canvas.drawText(name, 0, 0, textPen);
            canvas.translate(0, -height / 5f);
        }
        Paint pen = new Paint();
        pen.setAntiAlias(true);
        pen.setFakeBoldText(true);
        pen.setColor(Color.BLACK);
        pen.setStyle(Paint.Style.FILL);
        if (TextUtils.isEmpty(times)) return;
        // The local int shadows the field; for values under an hour the field string itself is
        // what gets drawn.
        int times = Integer.parseInt(this.times);
        // Under an hour the number ends at x = offset and the minute unit starts there. For "45"
        // offset is 20 and for "7" it is 0, so two-digit values are pushed right.
        if (times < 60) {
            int offset = 0;
            if (times > 9) {
                offset = 20;
            }
            pen.setTextAlign(Paint.Align.RIGHT);
            pen.setTextSize(dp2px(22));
            pen.setTypeface(getResources().getFont(R.font.impact));
            canvas.drawText(this.times, offset, 0, pen);

            Paint cPen = new Paint();
            cPen.setColor(textColor);
            cPen.setStyle(Paint.Style.FILL);
            cPen.setTextSize(textSize);
            cPen.setTextAlign(Paint.Align.LEFT);
            cPen.setTypeface(getResources().getFont(R.font.impact));
            canvas.drawText(" 分", offset, 0, cPen);
        } else {
            // From an hour on, integer division gives hours and the remainder minutes: 120 gives 2
            // and 0, 135 gives 2 and 15.
            int fen = times % 60;
            // Whole hours: the hour digits end at x 0 and the hour unit starts there.
            if (fen == 0) {
                pen.setTextAlign(Paint.Align.RIGHT);
                pen.setTextSize(dp2px(22));
                pen.setTypeface(getResources().getFont(R.font.impact));
                canvas.drawText(times / 60 + "", 0, 0, pen);

                Paint cPen = new Paint();
                cPen.setColor(textColor);
                cPen.setStyle(Paint.Style.FILL);
                cPen.setTextSize(textSize);
                cPen.setTextAlign(Paint.Align.LEFT);
                cPen.setTypeface(getResources().getFont(R.font.impact));
                canvas.drawText(" 时", 0, 0, cPen);
            } else {
                // Mixed: hours end 50 px left of centre, the hour unit ends at centre, the minutes
                // start at centre, and the minute unit starts 80 px right for two-digit minutes or
                // 40 px for one.
                pen.setTextAlign(Paint.Align.RIGHT);
                pen.setTextSize(dp2px(22));
                pen.setTypeface(getResources().getFont(R.font.impact));
                canvas.drawText(times / 60 + "", -50, 0, pen);

                Paint cPen = new Paint();
                cPen.setColor(textColor);
                cPen.setStyle(Paint.Style.FILL);
                cPen.setTextSize(textSize);
                cPen.setTextAlign(Paint.Align.RIGHT);
                cPen.setTypeface(getResources().getFont(R.font.impact));
                canvas.drawText(" 时 ", 0, 0, cPen);

                // pen is reused for the minutes, switched to left alignment so they begin where
                // the right-aligned hour unit ends.
                pen.setTextAlign(Paint.Align.LEFT);
                pen.setTextSize(dp2px(22));
                pen.setTypeface(getResources().getFont(R.font.impact));
                canvas.drawText(fen + "", 0, 0, pen);

                Paint cPen2 = new Paint();
                cPen2.setColor(textColor);
                cPen2.setStyle(Paint.Style.FILL);
                cPen2.setTextSize(textSize);
                cPen2.setTextAlign(Paint.Align.LEFT);
                cPen2.setTypeface(getResources().getFont(R.font.impact));
                canvas.drawText(" 分", fen > 9 ? 80 : 40, 0, cPen2);
            }
        }
    }

    /**
     * postInvalidate schedules a redraw and may be called from a background thread.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setTimes(String times) {
        this.times = times;
        postInvalidate();
    }

    public void setName(String name) {
        this.name = name;
        postInvalidate();
    }
}
