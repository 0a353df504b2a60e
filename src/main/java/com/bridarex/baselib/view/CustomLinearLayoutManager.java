/*
 * A LinearLayoutManager whose vertical scrolling stays off until setScrollEnabled(true), so a
 * RecyclerView can be locked or unlocked at runtime.
 */
package com.bridarex.baselib.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class CustomLinearLayoutManager extends LinearLayoutManager {
    /**
     * Defaults to false, so canScrollVertically() returns false until setScrollEnabled(true) is called.
     */
    public boolean scrollEnabled;

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Takes effect the next time the RecyclerView asks canScrollVertically.
     */
    public void setScrollEnabled(boolean flag) {
        this.scrollEnabled = flag;
    }

    // 仅在允许滚动时才可滚动
    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
