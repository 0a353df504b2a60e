/*
 * A ViewPager whose swipe paging can be turned off with setScroll. While it is off, both touch
 * hooks return false, so the pager neither takes gestures from its pages nor handles them itself.
 */
package com.bridarex.baselib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ScrollViewPager extends ViewPager {

    public ScrollViewPager(Context context) {
        super(context);
    }

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts true, so the pager behaves like a plain ViewPager until setScroll(false) is called.
     */
    private boolean scrollEnabled = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollEnabled)
            return super.onInterceptTouchEvent(ev);
        else return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollEnabled)
            return super.onTouchEvent(ev);
        else return false;
    }

    public void setScroll(boolean enabled) {
        this.scrollEnabled = enabled;
    }
}
