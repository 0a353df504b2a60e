/*
 * Lets the first child of a RelativeLayout slide vertically with ViewDragHelper between a
 * collapsed position, where the content's first inner child is hidden above the bottom of the top
 * view, and an open position at the top view's height. onMeasure reads the child heights, and
 * onLayout then puts the content at the collapsed position until it has been opened. A gesture
 * reaches the drag helper only if its ACTION_DOWN lands inside the content's screen bounds. On
 * release the content snaps open or shut, and computeScroll drives that animation frame by frame.
 * Nothing can be dragged until setPermissionStatus(true) has been called.
 */
package com.bridarex.babyprotencent.widget.roundMenuView

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.customview.widget.ViewDragHelper

/**
 * 下拉时，内容图片跟着头部的位移
 */

class DragDownLayout : RelativeLayout {
    /**
     * Resolved in onMeasure: the top view is child 1, the content is child 0, and the head and
     * foot are the content's first two children.
     */
    private var topView: View? = null
    private var contentView: ViewGroup? = null
    private var headView: View? = null
    private var footView: View? = null
    /**
     * 是否有拖动权限
     */
    private var permissionGranted: Boolean = false
    private var dragHelper: ViewDragHelper? = null
    /**
     * 顶部View的高度
     */
    private var topOffset: Int = 0
    /**
     * 顶部View与contentView的高度之和
     */
    private var totalHeight: Int = 0
    /**
     * contentView的高度
     */
    private var contentHeight: Int = 0
    /**
     * headView的高度
     */
    private var headHeight: Int = 0
    /**
     * footView的高度
     */
    private var footHeight: Int = 0
    /**
     * Set by onViewReleased. While it is false, every layout pass puts the content back at the
     * collapsed position.
     */
    private var opened: Boolean = false
    private var currentOffset: Int = 0
    /**
     * Decided on ACTION_DOWN. It chooses whether the later events of the gesture go to the drag
     * helper.
     */
    private var touchInside: Boolean = false
    private val dragStatusListener: DragStatusListener? = null

    constructor(context: Context?) : super(context) {
        initDragHelper()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initDragHelper()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initDragHelper()
    }

    override fun computeScroll() {
        // Moves the settle animation started by settleCapturedViewAt one step forward. invalidate
        // brings the next call, until settling ends.
        if (dragHelper!!.continueSettling(true)) {
            invalidate()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The layout takes over the gesture from its children once the helper sees a drag on a
        // view that tryCaptureView accepts.
        return dragHelper!!.shouldInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Builds the content's screen rectangle from its measured size. Both range checks
                // include their end points.
                val location = IntArray(2)
                contentView!!.getLocationOnScreen(location)

                val left = location[0]
                val top = location[1]
                val right = left + contentView!!.measuredWidth
                val bottom = top + contentView!!.measuredHeight

                touchInside = event.rawX.toInt() in left..right && event.rawY.toInt() in top..bottom
                // Returning false on ACTION_DOWN means this view gets no more events from that
                // gesture.
                if (!touchInside) {
                    return false
                }
            }
        }

        if (touchInside) {
            dragHelper!!.processTouchEvent(event)
            return true
        }

        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            touchInside = false
        }
        return false
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // RelativeLayout places the children first. The content is then moved so its top sits at
        // topOffset - headHeight. For example, a 100px top view and a 60px head put it at 40px,
        // plus padding and margins.
        super.onLayout(changed, l, t, r, b)
        val paddingTop = paddingTop
        val paddingLeft = paddingLeft

        // Needs onMeasure to have set contentView already. RelativeLayout.LayoutParams extends
        // MarginLayoutParams, so this cast holds for its own children.
        val params = contentView!!.layoutParams as MarginLayoutParams

        if (!opened) {
            contentView!!.layout(paddingLeft + params.leftMargin, paddingTop + (topOffset - headHeight) + params.topMargin,
                    paddingLeft + contentView!!.measuredWidth + params.leftMargin,
                    paddingTop + (topOffset - headHeight) + contentView!!.measuredHeight + params.topMargin)
            currentOffset = headHeight
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Child 0 must be a ViewGroup or the cast throws. A missing child 1 or missing inner
        // children come back null and count as height 0.
        topView = getChildAt(1)
        contentView = getChildAt(0) as ViewGroup

        headView = contentView!!.getChildAt(0)
        footView = contentView!!.getChildAt(1)

        val topHeight = if (topView == null) 0 else topView!!.measuredHeight
        contentHeight = contentView!!.measuredHeight
        headHeight = if (headView == null) 0 else headView!!.measuredHeight
        footHeight = if (footView == null) 0 else footView!!.measuredHeight
        totalHeight = topHeight + contentHeight
        // The top view's height is the open position of the content's top edge.
        topOffset = topHeight

    }

    private fun initDragHelper() {
        val screenDensity = resources.displayMetrics.density
        // Sets the minimum fling speed to 400dp/s in pixels. At density 2.0 that is 800 px/s.
        val density = 400 * screenDensity
        dragHelper = ViewDragHelper.create(this, 1.0f,
                object : ViewDragHelper.Callback() {
                    override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
                        // Keeps the content's top within [topOffset - headHeight, topOffset]. With
                        // topOffset 100 and headHeight 60, a drag to 20 gives 40 and a drag to 130
                        // gives 100.
                        if (top < -headHeight + topOffset) {
                            return -headHeight + topOffset
                        } else if (top > topOffset) {
                            return topOffset
                        }
                        return top
                    }

                    override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
                        // The default callback returns 0, so the content never moves sideways.
                        return super.clampViewPositionHorizontal(child, left, dx)
                    }

                    override fun getViewVerticalDragRange(child: View): Int {
                        // Only the content reports a nonzero vertical range, so only it can pass
                        // the helper's vertical slop check.
                        return if (child == contentView) contentHeight else 0
                    }

                    override fun getViewHorizontalDragRange(child: View): Int {
                        return super.getViewHorizontalDragRange(child)
                    }

                    override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
                        super.onViewPositionChanged(changedView, left, top, dx, dy)
                        // With topOffset 100 and a new top of 70, this gives -10.
                        currentOffset = topOffset - top - 40
                        dragStatusListener
                    }


                    override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
                        // top is how far the content sits above the open position. offset is the
                        // share of the head that is showing. For example, with topOffset 100,
                        // headHeight 60 and the child's top at 85, offset is (60 - 15) / 60 =
                        // 0.75.
                        val top = topOffset - releasedChild.top
                        val offset = (headHeight - top) * 1.0f / headHeight
                        // A downward fling always opens and an upward fling always closes. With no
                        // velocity, the content opens only if more than half of the head shows. If
                        // headHeight is 0, offset is NaN, so only a downward fling opens it.
                        opened = yvel > 0 || yvel == 0f && offset > 0.5f
                        val finalTop = if (opened) topOffset else topOffset - headHeight
                        // Starts the snap to the chosen position. computeScroll carries it on.
                        dragHelper!!.settleCapturedViewAt(0, finalTop)
                        invalidate()
                    }

                    override fun onViewDragStateChanged(state: Int) {
                        super.onViewDragStateChanged(state)
                    }

                    override fun tryCaptureView(child: View, pointerId: Int): Boolean {
                        // Capture needs permission, and only the content can ever be captured.
                        return permissionGranted && child == contentView
                    }

                })
        dragHelper?.setMinVelocity(density)
    }

    fun setDragStatusListener(listener: DragStatusListener?) {}

    fun setPermissionStatus(granted: Boolean) {
        // Takes effect from the next capture attempt, since tryCaptureView reads this field each
        // time.
        permissionGranted = granted
    }

    interface DragStatusListener

    companion object
}
