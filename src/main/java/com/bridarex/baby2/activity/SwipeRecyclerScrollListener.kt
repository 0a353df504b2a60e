package com.bridarex.baby2.activity

import androidx.recyclerview.widget.RecyclerView
import com.yanzhenjie.recyclerview.SwipeRecyclerView

/**
 * Calls back into the scrolled [SwipeRecyclerView] on every scroll.
 */
class SwipeRecyclerScrollListener : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        (recyclerView as SwipeRecyclerView).smoothCloseMenu()
    }
}
