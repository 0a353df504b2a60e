/*
 * Span that measures its text, reports that width and the paint's font metrics to the layout, and
 * positions the text itself when it draws. In draw, x is recomputed from the gravity and from the
 * canvas width less the insets, and the painting is then handed to a subclass's drawText.
 */
package app.text.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;

import app.sensor.metrics.LayoutMetrics;

public abstract class MeasuredTextSpan extends AlignedSpan {

    /**
     * Written by getSize on each measure; draw measures again into a local variable of the same
     * name instead of reading this field.
     */
    public float measuredWidth;

    public MeasuredTextSpan(LayoutMetrics layoutInfo) {
        super(layoutInfo);
    }

    /**
     * Overridable hook that getSize uses; the default ignores fm and measures with the paint.
     */
    public float measureText(Paint paint, Paint.FontMetricsInt fm, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start,
                     int end, float x, int top, int y, int bottom, Paint paint) {
        // Text is drawn at full opacity whatever alpha the paint arrives with, and the original
        // alpha is put back at the end.
        int paintAlpha = paint.getAlpha();

        if (paintAlpha != 255) {
            paint.setAlpha(255);
        }

        float measuredWidth = paint.measureText(text, start, end);
        LayoutMetrics paddingView = getLayoutInfo();
        // Width available for the text, for example a 400 canvas with insets of 20 and 20 gives
        // 360.
        float maxWidth = (canvas.getWidth() ) - paddingView.getLeftInset() - paddingView.getRightInset();
        int gravity = paddingView.getTextGravity();
        boolean isRtl = paddingView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        // A gravity with the LEFT bits keeps the x given by the layout.
        if (!hasFlag(gravity, Gravity.LEFT)) {
            if (hasFlag(gravity, Gravity.RIGHT)) {
                // Not clamped, so text wider than maxWidth gets a negative x: 360 - 400 = -40.
                x = maxWidth - measuredWidth;
            } else if ((isRtl && hasFlag(gravity, Gravity.END)) ||
                    (!isRtl && hasFlag(gravity, Gravity.START))) {
                // Keep the x position given by the layout.
            } else if ((isRtl && hasFlag(gravity, Gravity.START)) ||
                    (!isRtl && hasFlag(gravity, Gravity.END))) {
                // Clamped so the text never starts left of zero: 360 - 100 gives 260, and 360 -
                // 400 gives 0.
                x = Math.max(maxWidth - measuredWidth, 0f);
            } else if (hasFlag(gravity, Gravity.CENTER) ||
                    hasFlag(gravity, Gravity.CENTER_HORIZONTAL)) {
                // With maxWidth 360 and width 100, x = 130; text wider than maxWidth starts at 0.
                x = Math.max((maxWidth - measuredWidth) / 2, 0f);
            }
        }

        drawText(canvas, paint, text, measuredWidth, start, end, x, top, y, bottom);

        paint.setAlpha(paintAlpha);
    }

    public abstract void drawText(Canvas canvas, Paint paint, CharSequence text,
                                  float measuredWidth, int start,
                                  int end, float x, int top, int y, int bottom);

    @Override
    public int getSize(Paint paint, CharSequence text, int start,
                       int end, Paint.FontMetricsInt fm) {
        // Copying the paint's font metrics into fm makes the line height match the paint. The
        // width is truncated to an int, so 99.7 is reported as 99.
        measuredWidth = measureText(paint, fm, text, start, end);

        Paint.FontMetricsInt paintMetrics = paint.getFontMetricsInt();

        if (fm != null) {
            fm.top = paintMetrics.top;
            fm.ascent = paintMetrics.ascent;
            fm.descent = paintMetrics.descent;
            fm.bottom = paintMetrics.bottom;
        }

        return (int) measuredWidth;
    }
}
