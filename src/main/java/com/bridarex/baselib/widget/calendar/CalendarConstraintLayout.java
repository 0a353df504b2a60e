package com.bridarex.baselib.widget.calendar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The content under the message calendar (the day's events), laid out as a ConstraintLayout.
 */
public class CalendarConstraintLayout extends ConstraintLayout {

    public CalendarConstraintLayout(Context context) {
        super(context);
    }

    public CalendarConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
