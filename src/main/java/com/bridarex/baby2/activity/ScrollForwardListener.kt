package com.bridarex.baby2.activity

import androidx.recyclerview.widget.RecyclerView

/**
 * Scroll forward listener.
 */
class ScrollForwardListener(private val target: RecyclerView) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            target.scrollBy(dx, dy)
        }
    }
}
