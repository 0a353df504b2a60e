package com.bridarex.baby2plus.activity

import androidx.recyclerview.widget.RecyclerView

import com.yanzhenjie.recyclerview.SwipeRecyclerView

/**
 * Attach only to a SwipeRecyclerView, otherwise the cast throws on every scroll.
 */
class SwipeScrollListener : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        (recyclerView as SwipeRecyclerView).smoothCloseMenu()
    }
}
