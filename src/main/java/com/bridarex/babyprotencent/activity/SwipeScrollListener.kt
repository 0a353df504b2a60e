package com.bridarex.babyprotencent.activity

import androidx.recyclerview.widget.RecyclerView

import com.yanzhenjie.recyclerview.SwipeRecyclerView

/**
 * SwipeRecyclerView滚动监听器
 */
class SwipeScrollListener : RecyclerView.OnScrollListener() {
    
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        (recyclerView as SwipeRecyclerView).smoothCloseMenu()
    }
}
