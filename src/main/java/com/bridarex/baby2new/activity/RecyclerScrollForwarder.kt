/*
 * Forwards each scroll delta of the observed list to another RecyclerView while a drag or fling is
 * in progress, so both lists move together.
 */
package com.bridarex.baby2new.activity

import androidx.recyclerview.widget.RecyclerView

// 辅助类：同步滚动事件
class RecyclerScrollForwarder(private val view: RecyclerView?) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            return // 空闲状态时不同步
        }
        // The view passed to the constructor must be non-null here, or the !! throws.
        view!!.scrollBy(dx, dy)
    }
}
