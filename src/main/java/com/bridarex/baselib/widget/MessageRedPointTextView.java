package com.bridarex.baselib.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The unread mark of a tab: a red dot, or a red badge carrying a count.
 */
public class MessageRedPointTextView extends AppCompatTextView {

    public MessageRedPointTextView(Context context) {
        this(context, null);
    }

    public MessageRedPointTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
    }

    /** isPoint shows the plain dot (the text is dropped); otherwise the badge shows text. */
    public void setTextView(boolean isPoint, String text) {
        setText(isPoint ? "" : text);
    }
}
