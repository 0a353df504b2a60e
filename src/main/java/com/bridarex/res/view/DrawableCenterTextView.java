package com.bridarex.res.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class DrawableCenterTextView extends AppCompatTextView {

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int drawablePadding = getCompoundDrawablePadding();
        // Measured from the full view width, independent of the padding this method sets.
        float totalWidth = getWidth();
        float textWidth = 0;
        float textRight = 0;
        Layout layout = getLayout();
        if (null != layout) {
            for (int i = 0; i < layout.getLineCount(); i++) {
                // Text width is the rightmost line edge across all lines, not the width of the
                // first line.
                textRight = Math.max(textRight, layout.getLineRight(i));
            }
            textWidth = textRight;
        }
        Drawable[] drawables = getCompoundDrawables();
        Drawable drawable = drawables[0];
        float drawableWidth = 0f;
        if (null != drawable) {
            drawableWidth = drawable.getIntrinsicWidth();
        } else {
            // The gap is counted only when there is a left drawable and non-empty text.
            drawablePadding = 0;
        }
        if (textWidth <= 0) {
            drawablePadding = 0;
        }
        float bodyWidth = textWidth + drawableWidth + drawablePadding;
        // Example: width 300. Text 100, drawable 24 and gap 8 give a
        // body of 132, so 84 is set on both the left and the right. Vertical padding is reset to
        // 0.
        int padding = (int) ((totalWidth - bodyWidth) / 2);
        // A result equal to the current padding leaves the existing padding as it is.
        if (padding != getPaddingLeft() || padding != getPaddingRight()
                || getPaddingTop() != 0 || getPaddingBottom() != 0)
            setPadding(padding, 0, padding, 0);
        super.onDraw(canvas);
    }

}
