/*
 * Smoothly closes any open swipe menu whenever the list scrolls, by any amount.
 */
package com.bridarex.baby2new.activity

import androidx.recyclerview.widget.RecyclerView

import com.yanzhenjie.recyclerview.SwipeRecyclerView

/**
 * Attach only to a SwipeRecyclerView, because the cast in onScrolled throws for any other list.
 */
class SwipeScrollListener : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        (recyclerView as SwipeRecyclerView).smoothCloseMenu()
    }
}
