/*
 * Copies each scroll of the source list onto the given RecyclerView while the source is not idle.
 * The nullable target must be set by the time any scroll is copied.
 */
package com.bridarex.baby3.activity

import androidx.recyclerview.widget.RecyclerView

class ScrollSyncListener(private val view: RecyclerView?) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // 只有当前正在拖动的列表才同步给对方，防止循环触发
        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            view!!.scrollBy(dx, dy)
        }
    }
}
