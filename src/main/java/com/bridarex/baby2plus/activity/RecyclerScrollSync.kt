/*
 * Copies each non-idle scroll step onto the given view; that view may be null only while no such
 * scroll happens.
 */
package com.bridarex.baby2plus.activity

import androidx.recyclerview.widget.RecyclerView

class RecyclerScrollSync(private val view: RecyclerView?) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            // A null view throws NullPointerException here.
            view!!.scrollBy(dx, dy)
        }
    }

}
