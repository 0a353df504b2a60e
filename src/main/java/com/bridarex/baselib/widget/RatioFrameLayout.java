/*
 * Sets its height from the width it is given whenever both ratios are positive; otherwise it
 * measures as a plain FrameLayout.
 */
package com.bridarex.baselib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose height follows its width by a set ratio (3:4, 4:3, ...).
 */
public class RatioFrameLayout extends FrameLayout {
    /**
     * Both ratios stay zero until setSizeRatio is called, and while either is zero the ratio is
     * not applied.
     */
    private float widthRatio;
    private float heightRatio;

    public RatioFrameLayout(Context context) {
        super(context);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSizeRatio(float widthRatio, float heightRatio) {
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (widthRatio > 0 && heightRatio > 0) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // E.g. width 300 with ratio 3:4 gives 300 * 4 / 3 = 400, passed on as an exact height.
            int height = Math.round(width * heightRatio / widthRatio);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
