/*
 * Copies the observed list's dx and dy onto the given RecyclerView while the observed list is
 * dragging or settling, keeping the two lists aligned.
 */
package com.bridarex.baby2new.activity

import androidx.recyclerview.widget.RecyclerView

class RecyclerScrollSyncListener(private val view: RecyclerView) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            view.scrollBy(dx, dy)
        }
    }
}
