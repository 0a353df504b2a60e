/*
 * Moves lv by the observed list's dx and dy during drags and flings, keeping both lists aligned.
 */
package com.bridarex.baby2new.activity

import androidx.recyclerview.widget.RecyclerView

/**
 * 滚动同步监听器，当主列表滚动时同步滚动到指定列表
 * @param lv 需要同步滚动的 RecyclerView
 */
class ScrollSyncListener(private val lv: RecyclerView?) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (recyclerView.scrollState != 0) { // 判断列表是否是滚动状态
            // lv must be set by then; a null lv throws here.
            lv!!.scrollBy(dx, dy) // 水平和垂直滚动指定位置
        }
    }
}
