/*
 * Draws text as an outline by copying the incoming paint into strokePaint, switching it to stroke
 * style and applying strokeColor and strokeWidth. When shadowColor is non-zero, the text is filled
 * again in that color with the original paint. The setters return the span, so calls can be
 * chained.
 */
package app.text.span;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.sensor.metrics.LayoutMetrics;

public class OutlineTextSpan extends MeasuredTextSpan {
    public int strokeColor;
    public int strokeWidth;
    public int shadowColor;

    /**
     * Reused on every draw; it is reset from the incoming paint each time, so no settings carry
     * over between calls.
     */
    public final Paint strokePaint = new Paint();

    public OutlineTextSpan(LayoutMetrics paddingView) {
        super(paddingView);
    }

    @Override
    public void drawText(Canvas canvas, Paint paint, CharSequence text,
                         float measuredWidth, int start, int end, float x, int top, int y, int bottom) {
        strokePaint.set(paint);
        // Without the shader the outline takes strokeColor instead of the gradient copied from
        // paint.
        strokePaint.setShader(null); // remove gradient
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setTextSize(paint.getTextSize());
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        canvas.drawText(text, start, end, x, y, strokePaint); // stroke only
        // A value of 0 skips the fill pass; when it runs it is drawn after the stroke, so it
        // covers the inner half of the outline.
        if (shadowColor != 0) {
            paint.setColor(shadowColor);
            canvas.drawText(text, start, end, x, y, paint);
        }
    }

    public OutlineTextSpan setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        return this;
    }

    public OutlineTextSpan setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public OutlineTextSpan setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }
}
