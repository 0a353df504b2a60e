/*
 * Reports vertical drag direction to a listener while every touch still goes on to normal nested
 * scrolling. A drag counts once the finger is more than 50 px from where it went down and the
 * view's height is unchanged since then. Downward drags count only while the content cannot scroll
 * further up.
 */
package com.bridarex.cloud.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView
import kotlin.math.abs

class CustomNestedScrollView : NestedScrollView {

    interface ScrollPositionListener {
        fun onScrollUp()
        fun onScrollDown()
    }

    /**
     * Starts true and changes only in onScrollChanged, so it stays true until the content first
     * scrolls.
     */
    private var atTop = true

    private var touchStartY = 0f

    private var touchStartHeight = 0

    private var scrollPositionListener: ScrollPositionListener? = null

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartY = event.y
                touchStartHeight = height
            }

            // 仅在按下后高度未变化且滑动超过 50 像素时回调滑动方向
            MotionEvent.ACTION_MOVE -> if (touchStartHeight == height) {
                // Fires on every move event past the threshold, so one drag can call the listener
                // many times; from a start at y=100, calls begin at y=151 or y=49.
                if (abs(event.y - touchStartY) > 50) {
                    if (event.y > touchStartY && atTop) {
                        scrollPositionListener?.onScrollDown()
                    } else if (event.y < touchStartY) {
                        scrollPositionListener?.onScrollUp()
                    }
                }
            }

            MotionEvent.ACTION_UP -> performClick()
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        atTop = !canScrollVertically(-1)
    }

    fun setOnScrollPositionListener(listener: ScrollPositionListener?) {
        scrollPositionListener = listener
    }
}
