package com.bridarex.babyprotencent.activity

import androidx.recyclerview.widget.RecyclerView

/**
 * 列表非静止滚动时，在 onScrolled 中对目标 RecyclerView 执行 scrollBy，使两者同步滚动
 */
class ScrollForwardListener(private val scrollTarget: RecyclerView) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            scrollTarget.scrollBy(dx, dy)
        }
    }
}
