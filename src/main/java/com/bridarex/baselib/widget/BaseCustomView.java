package com.bridarex.baselib.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Base of the drawn charts: a View with the dp and sp conversions they size their paints and
 * margins with.
 */
public class BaseCustomView extends View {

    public BaseCustomView(Context context) {
        super(context);
    }

    public BaseCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseCustomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public float dp2px(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public float sp2px(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /** The width and the height of the text as the paint draws it: {width, height}. */
    public float[] measureText(String text, Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return new float[]{paint.measureText(text), metrics.descent - metrics.ascent};
    }

    /** Where drawText puts text so that it sits in the rect, after the paint's alignment: {x, baseline}. */
    public float[] getTextPosition(RectF rect, Paint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float x = rect.left;
        if (paint.getTextAlign() == Paint.Align.CENTER) {
            x = rect.centerX();
        } else if (paint.getTextAlign() == Paint.Align.RIGHT) {
            x = rect.right;
        }
        return new float[]{x, rect.centerY() - (metrics.ascent + metrics.descent) / 2};
    }

    // The names the sleep report's charts call them by.

    public float dpF(float dp) {
        return dp2px(dp);
    }

    public float toPx(float dp) {
        return dp2px(dp);
    }

    public float[] measureTextSize(String text, Paint paint) {
        return measureText(text, paint);
    }

    public float[] getTextDrawPosition(RectF rect, Paint paint) {
        return getTextPosition(rect, paint);
    }

    public float[] textPosition(RectF rect, Paint paint) {
        return getTextPosition(rect, paint);
    }
}
