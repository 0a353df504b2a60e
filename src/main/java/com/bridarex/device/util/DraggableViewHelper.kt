/*
 * Lets a floating view be dragged by touch and snaps it to the right screen edge on release.
 * enableDrag installs a touch listener on moveView that offers each event to a GestureDetector
 * first. Events it does not consume are handled by hand: DOWN stores a copy of the event, MOVE
 * calls DragGestureListener.onScroll to shift the translation, and UP calls snapToEdge. prevX,
 * prevY and downEvent live on the helper, so views enabled through one instance share them.
 */
package com.bridarex.device.util

import com.bridarex.baselib.util.ScreenUtils

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * 视图拖拽交互辅助类。
 */
class DraggableViewHelper(private val context: Context) {
    /**
     * Focus point of the last move that shifted the view; it starts at 0 and is not reset on DOWN.
     */
    private var prevX = 0f
    private var prevY = 0f
    private var downEvent: MotionEvent? = null

    @SuppressLint("ClickableViewAccessibility")
    fun enableDrag(topView: View, moveView: View) {
        val gestureListener = DragGestureListener(moveView)
        val gestureDetector = GestureDetector(context, gestureListener)

        moveView.setOnTouchListener { view, event ->
            val res = gestureDetector.onTouchEvent(event)
            var handled = false
            if (!res) {
                val rawAction = event.action
                val action = rawAction and MotionEvent.ACTION_MASK
                val pointerUp = action == MotionEvent.ACTION_POINTER_UP
                // A lifting pointer is left out of the average. For example, pointers at x 100 and
                // 200 with index 1 lifting give focusX = 100 / 1 = 100.
                val skipIndex = if (pointerUp) event.actionIndex else -1

                var sumX = 0f
                var sumY = 0f
                val count = event.pointerCount
                for (i in 0 until count) {
                    if (skipIndex == i) {
                        continue
                    }
                    sumX += event.getX(i)
                    sumY += event.getY(i)
                }
                val div = if (pointerUp) count - 1 else count
                val focusX = sumX / div
                val focusY = sumY / div
                // Compares the raw action, so only DOWN, MOVE and UP reach these branches; pointer
                // down and up events never match.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downEvent?.recycle()
                        downEvent = MotionEvent.obtain(event)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val scrollX = prevX - focusX
                        val scrollY = prevY - focusY
                        // scrollX and scrollY only gate the call at one pixel. The listener
                        // ignores them and moves by the distance from the stored down event.
                        if (abs(scrollX.toDouble()) >= 1 || abs(scrollY.toDouble()) >= 1) {
                            gestureListener.onScroll(downEvent, event, scrollX, scrollY)
                            prevX = focusX
                            prevY = focusY
                            handled = true
                        }
                    }

                    MotionEvent.ACTION_UP -> {
                        snapToEdge(topView, moveView)
                        handled = true
                    }
                }
            }
            handled
        }
    }

    /**
     * 贴靠屏幕右侧，并把纵向位置限制在 topView 范围内。
     */
    private fun snapToEdge(topView: View, moveView: View) {
        val childWidth = moveView.measuredWidth
        val screenWidth = ScreenUtils.getScreenWidth(context)
        moveView.x = (screenWidth - childWidth).toFloat()

        val childHeight = moveView.measuredHeight
        var moveHeight = moveView.y
        // For example, topView top 100, bottom 800 and child height 200 keep y within 100..700,
        // while x is set to screen width minus measured width.
        if (moveHeight < topView.top) {
            moveHeight = topView.top.toFloat()
        }
        val containerHeight = topView.bottom - childHeight / 2f
        if (moveHeight > containerHeight) {
            moveHeight = topView.bottom - childHeight / 2f
        }
        moveView.y = moveHeight
    }

    class DragGestureListener(private val moveView: View) : GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            if (e1 != null) {
                // Adds the offset of the current touch from the down touch, both relative to the
                // view. A null e1 leaves the view in place but still reports the event as handled.
                moveView.translationX += e2.x - e1.x
                moveView.translationY += e2.y - e1.y
            }
            return true
        }
    }
}
