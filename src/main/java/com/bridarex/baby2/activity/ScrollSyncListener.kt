package com.bridarex.baby2.activity

import androidx.recyclerview.widget.RecyclerView

// Mirrors user-driven scrolling onto another list
class ScrollSyncListener(private val view: RecyclerView?) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Only drag or settle movement is copied, so offsets applied while idle are not passed
        // back.
        if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            // The target may be null at construction, but it must be set before a user scroll.
            view!!.scrollBy(dx, dy)
        }
    }
}
