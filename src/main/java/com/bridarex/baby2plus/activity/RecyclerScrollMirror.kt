/*
 * Copies each scroll step of the list this listener is attached to onto the given view, so both
 * lists move together.
 */
package com.bridarex.baby2plus.activity

import androidx.recyclerview.widget.RecyclerView

/**
 * 控制列表联动
 */
class RecyclerScrollMirror(private val view: RecyclerView) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Steps reported while idle are not copied; only dragging or settling scrolls are.
        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            view.scrollBy(dx, dy)
        }
    }
}
