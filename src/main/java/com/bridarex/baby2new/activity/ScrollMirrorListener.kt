/*
 * Copies each scroll delta of a watched list onto target while that list is dragged or flung, so
 * both lists move by equal pixels.
 */
package com.bridarex.baby2new.activity

import androidx.recyclerview.widget.RecyclerView

/**
 * 滚动镜像监听器，将一个列表的滚动同步到另一个列表
 * @param target 需要跟随滚动的目标列表
 */
class ScrollMirrorListener(private val target: RecyclerView) : RecyclerView.OnScrollListener() {
    
    override fun onScrolled(recyclerView: RecyclerView, xOffset: Int, yOffset: Int) {
        super.onScrolled(recyclerView, xOffset, yOffset)
        // State 0 is idle, so offsets from a bare scrollBy are not relayed, keeping paired mirrors
        // from echoing each other.
        if (recyclerView.scrollState != 0) { // 判断列表是否是滚动状态
            target.scrollBy(xOffset, yOffset) // 水平和垂直滚动指定位置
        }
    }
}
