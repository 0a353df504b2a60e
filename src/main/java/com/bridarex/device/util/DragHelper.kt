/*
 * Makes a floating view draggable and, when the finger lifts, parks it against the right screen
 * edge within the vertical span of another view. bindDrag sends every touch on the moving view
 * first through a GestureDetector. Events the detector does not report as handled go to
 * handleTouch, which works out the pointer focus and feeds moves to the same DragScrollListener.
 * The copied down event and the last focus point live on the DragHelper instance, so every view
 * bound through that instance shares them.
 */
package com.bridarex.device.util

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.bridarex.baselib.util.ScreenUtils
import kotlin.math.abs

class DragHelper(private val context: Context) {
    @SuppressLint("ClickableViewAccessibility")
    fun bindDrag(topView: View, moveView: View) {
        val listener = DragScrollListener(moveView)
        val detector = GestureDetector(context, listener)
        moveView.setOnTouchListener { v, event ->
            handleTouch(detector, this, listener, topView, moveView, v, event)
        }
    }

    private var lastFocusY = 0f
    private var lastFocusX = 0f

    private var lastEvent: MotionEvent? = null

    /**
     * Moves the view by adding the offset between the current event and e1 to its translation;
     * when e1 is null nothing moves, but the event still counts as handled.
     */
    class DragScrollListener(private val moveView: View) :
        GestureDetector.SimpleOnGestureListener() {

        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            if (e1 != null) {
                moveView.translationX = moveView.translationX + e2.x - e1.x
                moveView.translationY = moveView.translationY + e2.y - e1.y
            }
            return true
        }
    }

    companion object {
        fun handleTouch(
            detector: GestureDetector,
            dragHelper: DragHelper,
            listener: GestureDetector.SimpleOnGestureListener,
            topView: View,
            moveView: View,
            v: View?,
            event: MotionEvent
        ): Boolean {
            var consumed = false
            // The detector sees every event first; whenever it returns true, for instance after
            // calling onScroll, the manual path below is skipped and false is returned.
            if (!detector.onTouchEvent(event)) {
                val action = event.action and MotionEvent.ACTION_MASK
                val pointerUp = action == MotionEvent.ACTION_POINTER_UP
                // On ACTION_POINTER_UP the lifting pointer is left out of the average: pointers at
                // x 100 and 300, with the second lifting, give focus 100 instead of 200.
                val skipIndex = if (pointerUp)
                    event.actionIndex
                else
                    -1

                // Determine focal point
                var sumX = 0f
                var sumY = 0f
                val count = event.pointerCount
                for (i in 0 until count) {
                    if (skipIndex == i) continue
                    sumX += event.getX(i)
                    sumY += event.getY(i)
                }
                val div = if (pointerUp) count - 1 else count
                val focusX = sumX / div
                val focusY = sumY / div

                // This compares the unmasked action, so pointer-down and pointer-up events fall
                // into the empty else branch.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        dragHelper.lastEvent?.recycle()
                        // The event is copied because the incoming MotionEvent is reused by the
                        // system; the previous copy is recycled first.
                        dragHelper.lastEvent = MotionEvent.obtain(event)
                    }

                    MotionEvent.ACTION_MOVE -> {
                        val scrollX = dragHelper.lastFocusX - focusX
                        val scrollY = dragHelper.lastFocusY - focusY
                        // Moves under one pixel on both axes are ignored and do not update the
                        // stored focus, so small moves add up until they cross the threshold.
                        if (abs(scrollX) >= 1 || abs(scrollY) >= 1) {
                            listener.onScroll(dragHelper.lastEvent, event, scrollX, scrollY)

                            dragHelper.lastFocusX = focusX
                            dragHelper.lastFocusY = focusY
                            consumed = true
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        consumed = true
                        dragHelper.snapToEdge(topView, moveView)
                    }
                    else -> {
                    }
                }
            }

            return consumed
        }
    }


    /**
     * Relies on measured sizes, so it only works after layout; topView's top and bottom are
     * compared with moveView.y directly, so both views must share the same parent coordinates.
     */
    fun snapToEdge(topView: View, moveView: View) {
        val windowWidth = moveView.measuredWidth
        moveView.x = (ScreenUtils.getScreenWidth(context) - windowWidth).toFloat()
        val viewHeight = moveView.measuredHeight
        val top = topView.top
        val bottom = topView.bottom
        var mTargetY = moveView.y
        if (mTargetY < top) {
            mTargetY = top.toFloat()
        }
        // The view may hang up to half its height below topView: with top 0, bottom 1000 and
        // height 200, y is clamped to the range 0 to 900.
        if (mTargetY > bottom - viewHeight / 2f) {
            mTargetY = bottom - viewHeight / 2f
        }
        moveView.y = mTargetY
    }
}
