package com.bridarex.baby2.activity

import androidx.recyclerview.widget.RecyclerView

// Mirrors user-driven scrolling onto another list
class ScrollFollowListener(private val view: RecyclerView) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Movement while idle, such as a paired scrollBy, is not copied.
        if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            view.scrollBy(dx, dy)
        }
    }
}
