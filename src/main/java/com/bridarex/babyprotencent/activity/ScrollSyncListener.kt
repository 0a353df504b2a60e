package com.bridarex.babyprotencent.activity

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView 同步滚动监听器
 *
 * 列表非静止滚动时，让目标列表滚动相同的距离
 */
class ScrollSyncListener(private val scrollTarget: RecyclerView?) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            scrollTarget!!.scrollBy(dx, dy)
        }
    }
}
