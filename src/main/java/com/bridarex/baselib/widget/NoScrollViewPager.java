package com.bridarex.baselib.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ScrollViewPager that never swipes: its pages change only from code.
 */
public class NoScrollViewPager extends ScrollViewPager {

    public NoScrollViewPager(Context context) {
        this(context, null);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScroll(false);
    }
}
