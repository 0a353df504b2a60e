/*
 * Keeps a TextView's left or right compound drawable and its text together as one block centered
 * in the view's width. onDraw measures the text, drawable and drawable padding, then sets gravity
 * and shifts the canvas by half of the remaining width before the normal drawing.
 */
package com.bridarex.baselib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 自定义文本显示方式 使TextView中有drawableLeft和text在外面的view中居中显示
 *
 */

public class CenterDrawableTextView extends AppCompatTextView {

    public CenterDrawableTextView(Context context) {
        super(context);
    }

    public CenterDrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterDrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Index 0 is the left drawable. With START gravity the block begins at x = 0, so a shift
        // of half the leftover width centers it: width 300, text 100, drawable 24 and padding 8
        // give 132 and a shift of 84, clamped at 0 when the content is wider.
        Drawable drawableLeft = getCompoundDrawables()[0];
        if (drawableLeft != null) {
            this.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            float textWidth = getPaint().measureText(getText().toString());
            int drawablePadding = getCompoundDrawablePadding();
            int drawableWidth;
            drawableWidth = drawableLeft.getIntrinsicWidth();
            float bodyWidth = textWidth + drawableWidth + drawablePadding;
            canvas.translate(Math.max(0f, (getWidth() - bodyWidth) / 2), 0);
        }
        // Index 2 is the right drawable. END gravity with a right padding of width - body ends the
        // content at x = body, and the shift moves it to the center: for a body of 132 in a width
        // of 300, it ends at 216.
        Drawable drawableRight = getCompoundDrawables()[2];
        if (drawableRight != null) {
            this.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            float textWidth = getPaint().measureText(getText().toString());
            int drawablePadding = getCompoundDrawablePadding();
            int drawableWidth;
            drawableWidth = drawableRight.getIntrinsicWidth();
            float bodyWidth = textWidth + drawableWidth + drawablePadding;
            setPadding(0, getPaddingTop(), (int)(getWidth() - bodyWidth), getPaddingBottom());
            canvas.translate((getWidth() - bodyWidth) / 2, 0);
        }
        if (drawableRight == null && drawableLeft == null) {
            this.setGravity(Gravity.CENTER);
        }
        super.onDraw(canvas);
    }
}
