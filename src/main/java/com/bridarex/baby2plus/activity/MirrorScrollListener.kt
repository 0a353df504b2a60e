package com.bridarex.baby2plus.activity

import androidx.recyclerview.widget.RecyclerView

// 滚动时让另一个列表同步滚动
class MirrorScrollListener(private val view: RecyclerView) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Scrolls made with scrollBy leave the state idle, so the target never echoes them back.
        if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            view.scrollBy(dx, dy)
        }
    }
}
