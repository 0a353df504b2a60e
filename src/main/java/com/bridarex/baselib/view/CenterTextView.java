/*
 * Centers a left or right compound drawable and its text as one block by shifting the canvas by
 * half of the unused width before TextView draws. Unlike the drawable-centering sibling it never
 * sets gravity, so the result depends on the gravity given in layout.
 */
package com.bridarex.baselib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CenterTextView extends AppCompatTextView {

    public CenterTextView(Context context) {
        super(context);
    }

    public CenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float bodyWidth;
        Drawable drawableLeft = getCompoundDrawables()[0];
        // Index 0 is the left drawable; the shift is half of the width left after text, drawable
        // and drawable padding, and max keeps it from going negative.
        if (drawableLeft != null) {
            float textWidth = getPaint().measureText(getText().toString());
            int drawablePadding = getCompoundDrawablePadding();
            int drawableWidth = drawableLeft.getIntrinsicWidth();
            bodyWidth = textWidth + drawableWidth + drawablePadding;
            canvas.translate(Math.max(0, (getWidth() - bodyWidth) / 2), 0);
        }

        Drawable drawableRight = getCompoundDrawables()[2];
        // Index 2 is the right drawable; the right padding pulls the content's end in to x =
        // bodyWidth before the same half-leftover shift is applied.
        if (drawableRight != null) {
            float textWidth = getPaint().measureText(getText().toString());
            int drawablePadding = getCompoundDrawablePadding();
            int drawableWidth = drawableRight.getIntrinsicWidth();
            bodyWidth = textWidth + drawableWidth + drawablePadding;
            setPadding(0, getPaddingTop(), (int) (getWidth() - bodyWidth), getPaddingBottom());
            canvas.translate((getWidth() - bodyWidth) / 2, 0);
        }

        super.onDraw(canvas);
    }
}
