/*
 * A text view that always reports itself focused, so marquee scrolling runs without real focus,
 * and that skips setText when the text is unchanged.
 */
package com.bridarex.baselib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Objects;

public class MarqueeTextView extends AppCompatTextView {
    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    /**
     * Equality uses CharSequence.equals, so a String and a Spanned with the same characters still
     * count as different and are set again.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (!Objects.equals(text, getText())) {
            super.setText(text, type);
        }
    }
}
