/*
 * Calls smoothCloseMenu on the scrolled list at every scroll callback, idle-state ones included.
 */
package com.bridarex.baby2new.activity

import androidx.recyclerview.widget.RecyclerView

import com.yanzhenjie.recyclerview.SwipeRecyclerView

/**
 * 监听 SwipeRecyclerView 的滚动，每次滚动时通知该列表。
 */
class SwipeMenuScrollListener : RecyclerView.OnScrollListener() {
    /**
     * Attach only to a SwipeRecyclerView; any other list fails the cast below.
     */
    override fun onScrolled(recyclerView: RecyclerView, i: Int, i1: Int) {
        super.onScrolled(recyclerView, i, i1)
        (recyclerView as SwipeRecyclerView).smoothCloseMenu()
    }
}
