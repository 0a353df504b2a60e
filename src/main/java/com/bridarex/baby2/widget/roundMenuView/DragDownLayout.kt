/*
 * Lets the user drag its first child, a ViewGroup whose first child is a header, down to reveal
 * that header and back up to hide it. onMeasure records the children and heights the other methods
 * rely on, so drag limits and layout are only valid after a measure pass. While collapsed,
 * onLayout places the content headerHeight above the bottom child's height. Touches starting on
 * the content go to a ViewDragHelper, which clamps the content's top between the two positions
 * and, on release, animates to one of them through computeScroll. Drags are captured only after
 * setPermissionStatus(true).
 */
package com.bridarex.baby2.widget.roundMenuView

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.customview.widget.ViewDragHelper

class DragDownLayout : RelativeLayout {
    private var dragHelper: ViewDragHelper? = null
    /**
     * Height of bottomView, set in onMeasure; it is the content's expanded top, and the collapsed
     * top is headerHeight above it.
     */
    private var dragOffset: Int = 0
    private var bottomView: View? = null
    private var contentGroup: ViewGroup? = null
    private var headerView: View? = null
    private var footerView: View? = null
    private var totalHeight: Int = 0
    private var contentHeight: Int = 0
    private var headerHeight: Int = 0
    private var footerHeight: Int = 0
    /**
     * Changed only on release; while false, onLayout moves the content back to the collapsed
     * position.
     */
    private var expanded = false
    private var lastOffset = 0
    private var touchInsideContent = false
    private var permissionGranted = false

    constructor(context: Context?) : super(context) {
        initDragHelper()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initDragHelper()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initDragHelper()
    }

    fun setDragStatusListener(dragStatusListener: DragStatusListener?) {
    }

    /**
     * Gates tryCaptureView, so no drag starts until this is true; the helper's sensitivity is not
     * rebuilt here.
     */
    fun setPermissionStatus(granted: Boolean) {
        this.permissionGranted = granted
    }

    override fun computeScroll() {
        // continueSettling returns true while the settle animation has frames left; invalidate
        // schedules another draw, which calls this again until it finishes.
        if (dragHelper!!.continueSettling(true)) {
            invalidate()
        }
    }

    fun initDragHelper() {
        val density = resources.displayMetrics.density
        // Minimum fling speed in pixels per second; at density 2.75 this is 1100, and slower
        // releases reach onViewReleased with zero velocity.
        val minVel = 400 * density // 400dp/s in px

        // The sensitivity does not depend on permissionGranted; tryCaptureView checks it
        // for each drag instead.
        dragHelper = ViewDragHelper.create(
            this,
            1.0f,
            object : ViewDragHelper.Callback() {
                override fun clampViewPositionHorizontal(
                    child: View,
                    left: Int,
                    dx: Int
                ): Int {
                    return super.clampViewPositionHorizontal(child, left, dx)
                }

                override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
                    var t = top
                    // Keeps top within dragOffset minus headerHeight and dragOffset; with
                    // dragOffset 300 and headerHeight 200, a top of 50 becomes 100 and 350 becomes
                    // 300.
                    val minTop = -headerHeight + dragOffset
                    if (t < minTop) {
                        t= -headerHeight + dragOffset
                    }
                    // top -> 内容往上滑
                    if (t > dragOffset) {
                        t = dragOffset
                    }
                    return t
                }

                override fun getViewHorizontalDragRange(child: View): Int {
                    return super.getViewHorizontalDragRange(child)
                }

                override fun getViewVerticalDragRange(child: View): Int {
                    // A nonzero range is what lets the helper treat a vertical move past the touch
                    // slop as a drag of the content.
                    return if (child == contentGroup) contentHeight else 0
                }

                override fun onViewDragStateChanged(state: Int) {
                    super.onViewDragStateChanged(state)
                }

                override fun onViewPositionChanged(
                    changedView: View,
                    left: Int,
                    top: Int,
                    dx: Int,
                    dy: Int
                ) {
                    super.onViewPositionChanged(changedView, left, top, dx, dy)
                    // With dragOffset 300 and top 250 this stores 10.
                    lastOffset = dragOffset - top - 40
                }

                override fun tryCaptureView(child: View, pointerId: Int): Boolean {
                    // Only the content group is ever captured, never bottomView or other children.
                    return permissionGranted && child === contentGroup
                }

                override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
                    //子View释放时回调，处理子View自动滑动到指定位置
                    val down = dragOffset - releasedChild.top
                    // Fraction of the header showing: with headerHeight 200, dragOffset 300 and
                    // top 220, down is 80 and the fraction is 0.6, so a release without velocity
                    // expands. A downward fling always expands and an upward fling always
                    // collapses. With headerHeight 0 the float division never gives a value above
                    // 0.5.
                    val slidePercent = (headerHeight - down) * 1.0f / headerHeight
                    expanded = yvel > 0 || yvel == 0f && slidePercent > 0.5f
                    val finalTop = if (expanded) dragOffset else dragOffset - headerHeight
                    // Starts the animation toward the chosen top; the invalidate below drives it
                    // through computeScroll.
                    dragHelper!!.settleCapturedViewAt(0, finalTop)
                    invalidate()
                }
            })
        dragHelper?.setMinVelocity(minVel)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Lets the helper take over a drag that starts over a child of the content.
        return dragHelper!!.shouldInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                //检测按下处是否在内容上，在内容上允许拖动，否则，不允许拖动，避免了在背景上按下拖动的问题
                val position = IntArray(2)
                // Builds the content's screen rectangle from its measured size and compares it
                // with the raw touch point; returning false on ACTION_DOWN means this view
                // receives no further events of that gesture.
                contentGroup!!.getLocationOnScreen(position)
                val left = position[0]
                val top = position[1]
                val right = left + contentGroup!!.measuredWidth
                val bottom = top + contentGroup!!.measuredHeight
                val x = event.rawX.toInt()
                val y = event.rawY.toInt()
                touchInsideContent =
                    left <= x && x <= right && top <= y && y <= bottom
                if (!touchInsideContent) return false
            }
            else -> {
            }
        }
        if (touchInsideContent) {
            // Every event of a gesture that began on the content goes to the helper and is
            // consumed.
            dragHelper!!.processTouchEvent(event)
            return true
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchInsideContent = false
        }
        return false
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val padLeft = paddingLeft
        val padTop = paddingTop
        val contentParams = contentGroup!!.layoutParams as ViewGroup.MarginLayoutParams
        // RelativeLayout's placement stands while expanded; when collapsed, the content is moved
        // so its top is dragOffset minus headerHeight plus padding and margin, e.g. 300 minus 200
        // gives 100 with no padding or margin.
        if (!expanded) {
            val contentLeft = padLeft + contentParams.leftMargin
            // 用dragOffset作为折叠时的bottom
            val contentTop = dragOffset - headerHeight + padTop + contentParams.topMargin
            val contentRight =
                contentGroup!!.measuredWidth + padLeft + contentParams.leftMargin
            val contentBottom = contentTop + contentGroup!!.measuredHeight
            contentGroup!!.layout(contentLeft, contentTop, contentRight, contentBottom)
            lastOffset = headerHeight
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        bottomView = getChildAt(1)
        // Child 0 must exist and be a ViewGroup, or this cast throws; a missing bottomView, header
        // or footer counts as height 0.
        contentGroup = getChildAt(0) as ViewGroup
        headerView = contentGroup!!.getChildAt(0)
        footerView = contentGroup!!.getChildAt(1)
        contentHeight = contentGroup!!.measuredHeight
        headerHeight = headerView?.measuredHeight ?: 0
        footerHeight = footerView?.measuredHeight ?: 0
        val bottomHeight = bottomView?.measuredHeight ?: 0
        totalHeight = contentGroup!!.measuredHeight + bottomHeight
        // The collapsed and expanded positions are both measured from the bottom child's height.
        dragOffset = bottomHeight
    }


    interface DragStatusListener

    companion object
}
