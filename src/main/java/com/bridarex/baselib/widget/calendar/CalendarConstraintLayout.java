package com.bridarex.baselib.widget.calendar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The content box under a message calendar: a plain ConstraintLayout the pages colour and fill.
 */
public class CalendarConstraintLayout extends ConstraintLayout {
    public CalendarConstraintLayout(Context context) {
        super(context);
    }

    public CalendarConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
