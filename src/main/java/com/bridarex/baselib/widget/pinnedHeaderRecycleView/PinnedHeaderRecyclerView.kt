/*
 * Turns taps on a pinned header into PinnedHeaderClickListener calls, using the bounds and index
 * from the first item decoration that implements BoundsProvider. onInterceptTouchEvent claims an
 * ACTION_DOWN inside those bounds, so the rest of the gesture reaches onTouchEvent. onTouchEvent
 * records the down point and headerPressed, clears the press on cancel or vertical drift, and on
 * release chooses onHeaderClick or onHeaderSecondaryClick. When there is no listener, no
 * decoration, null bounds or index -1, both handlers simply defer to RecyclerView.
 */
package com.bridarex.baselib.widget.pinnedHeaderRecycleView

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import app.bounds.BoundsProvider

class PinnedHeaderRecyclerView : RecyclerView {

    private var headerPressed = false // 记录list是否要处理onTouchEvent中的事件
    private var downX = 0f // 点击时X的坐标
    private var downY = 0f // 点击时Y的坐标
    private var headerClickListener: PinnedHeaderClickListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setOnPinnedHeaderClickListener(listener: PinnedHeaderClickListener?) {
        headerClickListener = listener
    }

    /**
     * 获取顶部的PinnedHeaderDecoration
     *
     * 返回找到的第一个PinnedHeaderDecoration，没有时返回null
     */
    val pinnedHeaderDecoration: BoundsProvider?
        get() {
            var i = 0

            // 越界时getItemDecorationAt抛出异常，结束查找
            try {
                while (true) {
                    val decoration = getItemDecorationAt(i)
                    if (decoration is BoundsProvider) {
                        return decoration as BoundsProvider?
                    }
                    i++
                }
            } catch (e: Exception) {
                return null
            }
        }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (headerClickListener == null) {
            return super.onInterceptTouchEvent(e)
        }
        val decoration = this.pinnedHeaderDecoration
            ?: return super.onInterceptTouchEvent(e)

        // 没有可点击的Header时，不处理事件
        if (decoration.bounds == null || decoration.index == -1) {
            return super.onInterceptTouchEvent(e)
        }

        // Returning true takes the down from the children, so later events of this gesture go to
        // onTouchEvent.
        if (e.action == MotionEvent.ACTION_DOWN && (decoration.bounds as Rect).contains(e.x.toInt(), e.y.toInt())) {
            return true
        }

        return super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (headerClickListener == null) {
            return super.onTouchEvent(ev)
        }
        val decoration = this.pinnedHeaderDecoration
            ?: return super.onTouchEvent(ev)

        // 没有可点击的Header时，不处理事件
        if (decoration.bounds == null || decoration.index == -1) {
            return super.onTouchEvent(ev)
        }

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                this.downX = ev.x
                this.downY = ev.y
                this.headerPressed = false

                if ((decoration.bounds as Rect).contains(ev.x.toInt(), ev.y.toInt())) {
                    this.headerPressed = true
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> if (headerPressed) {
                if ((decoration!!.bounds as Rect).contains(ev.x.toInt(), ev.y.toInt()) == false) {
                    // Action 3 is ACTION_CANCEL and action 0 is ACTION_DOWN. Leaving the header
                    // cancels the current gesture and restarts it as a new down at the current
                    // point, so ordinary list handling such as scrolling can take over.
                    val e2 = MotionEvent.obtain(ev)
                    e2.action = 3
                    super.dispatchTouchEvent(e2)
                    val e3 = MotionEvent.obtain(ev)
                    e3.action = 0
                    return super.dispatchTouchEvent(e3)
                }
                return true
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                val upX = ev.x
                val upY = ev.y
                // The press is dropped on cancel, on a release above the view's top, or after more
                // than 30 px of vertical travel. For example, down at y=100 and up at y=135 moves
                // 35, so there is no click.
                if (ev.action == MotionEvent.ACTION_CANCEL || upY < 0 || upY - this.downY > 30 || this.downY - upY > 30) {
                    this.headerPressed = false
                }

                if (this.headerPressed) {
                    // The x is shifted right by 50 before the test, so a release within 50 px of
                    // the right edge counts as secondary. For example, with bounds.right=500, an
                    // up at x=460 tests 510, which lies outside, so onHeaderSecondaryClick runs.
                    if (decoration.bounds!!.contains(upX.toInt() + 50, upY.toInt())) {
                        this.headerClickListener!!.onHeaderClick(decoration.index!!)
                    } else {
                        this.headerClickListener!!.onHeaderSecondaryClick(
                            decoration.index!!
                        )
                    }

                    this.headerPressed = false
                    return true
                }

                // A release that was not a header press also clears the flag and falls through to
                // RecyclerView.
                this.headerPressed = false
            }
        }

        return super.onTouchEvent(ev)
    }

    interface PinnedHeaderClickListener {
        fun onHeaderClick(headerPosition: Int)

        fun onHeaderSecondaryClick(headerPosition: Int)
    }
}
