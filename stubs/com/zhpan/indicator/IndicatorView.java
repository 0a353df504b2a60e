// Stand-in for ViewPagerIndicator (com.zhpan.indicator), which no registry serves. Plain form:
// one slider per page of the ViewPager2 it is set up with, the current page's slider checked;
// drawn as circles (style 0), dashes (2) or round rectangles (4).
package com.zhpan.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class IndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int normalColor = 0x80FFFFFF;
    private int checkedColor = 0xFFFFFFFF;
    private float normalSlideWidth;
    private float checkedSlideWidth;
    private float sliderHeight;
    private int indicatorStyle;
    private int slideMode;
    private int orientation;
    private int pageSize;
    private int currentPosition;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        normalSlideWidth = checkedSlideWidth = 8 * getResources().getDisplayMetrics().density;
    }

    public IndicatorView setSliderColor(int normalColor, int checkedColor) {
        this.normalColor = normalColor;
        this.checkedColor = checkedColor;
        return this;
    }

    public IndicatorView setNormalSlideWidth(float width) {
        normalSlideWidth = width;
        return this;
    }

    public IndicatorView setCheckedSlideWidth(float width) {
        checkedSlideWidth = width;
        return this;
    }

    public IndicatorView setSliderHeight(float height) {
        sliderHeight = height;
        return this;
    }

    /** 0 circle, 2 dash, 4 round rectangle. */
    public IndicatorView setIndicatorStyle(int style) {
        indicatorStyle = style;
        return this;
    }

    /** How the checked slider moves between pages; the stand-in jumps in every mode. */
    public IndicatorView setSlideMode(int mode) {
        slideMode = mode;
        return this;
    }

    /** 0 horizontal, 1 vertical. */
    public IndicatorView setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public void setupWithViewPager(ViewPager2 viewPager) {
        pageSize = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getItemCount();
        currentPosition = viewPager.getCurrentItem();
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    private float height() {
        return sliderHeight > 0 ? sliderHeight : indicatorStyle == 0 ? Math.max(normalSlideWidth, checkedSlideWidth) : normalSlideWidth / 2;
    }

    /** The room between two sliders: one normal slider's width. */
    private float gap() {
        return normalSlideWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float length = pageSize == 0 ? 0 : (pageSize - 1) * (normalSlideWidth + gap()) + checkedSlideWidth;
        int along = (int) Math.ceil(length), across = (int) Math.ceil(height());
        setMeasuredDimension(orientation == 1 ? across : along, orientation == 1 ? along : across);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = 0;
        float h = height();
        for (int i = 0; i < pageSize; i++) {
            boolean checked = i == currentPosition;
            float w = checked ? checkedSlideWidth : normalSlideWidth;
            paint.setColor(checked ? checkedColor : normalColor);
            RectF rect = orientation == 1 ? new RectF(0, start, h, start + w) : new RectF(start, 0, start + w, h);
            if (indicatorStyle == 0) {
                canvas.drawCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) / 2, paint);
            } else if (indicatorStyle == 2) {
                canvas.drawRect(rect, paint);
            } else {
                float r = Math.min(rect.width(), rect.height()) / 2;
                canvas.drawRoundRect(rect, r, r, paint);
            }
            start += w + gap();
        }
    }
}
