package com.bridarex.baby2plus.activity

import androidx.recyclerview.widget.RecyclerView

// 滚动时让另一个列表同步滚动
class ForwardScrollListener(private val view: RecyclerView) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Mirrors only scrolls made while not idle, so scrollBy on the target does not bounce
        // back.
        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            view.scrollBy(dx, dy)
        }
    }
}
