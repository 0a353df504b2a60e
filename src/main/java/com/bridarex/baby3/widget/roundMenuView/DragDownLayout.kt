/*
 * Lets the user drag the first child vertically over the second and snaps it to an open or closed
 * position. onMeasure must run first: it picks the two children, takes the header and body from
 * the first child's first two children, and records their heights, which onLayout, the drag
 * callback and the touch handlers all read. Drags are captured only on the content view and only
 * after setPermissionStatus(true). On release the callback chooses open or closed and
 * ViewDragHelper animates there, with computeScroll driving each frame.
 */
package com.bridarex.baby3.widget.roundMenuView

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.customview.widget.ViewDragHelper

/**
 * 自定义下拉控件
 */
class DragDownLayout : RelativeLayout {

    companion object

    /**
     * Second child of this layout, while contentView is the first; onMeasure assigns both.
     */
    private var bottomView: View? = null
    private var contentView: ViewGroup? = null

    private var headerView: View? = null

    private var bodyView: View? = null

    private var dragHelper: ViewDragHelper? = null

    /**
     * Measured height of bottomView, or 0 when it is absent; it is also the content's top edge
     * when open.
     */
    private var bottomHeight = 0

    private var totalHeight = 0

    private var contentHeight: Int = 0

    private var headerHeight: Int = 0

    private var bodyHeight: Int = 0

    /**
     * Set on each drag release; while false, onLayout pins the content at the closed position.
     */
    private var opened: Boolean = false

    /**
     * Written as headerHeight on a closed layout and as bottomHeight - top - 40 during drags.
     */
    private var scrollOffset: Int = 0

    /**
     * Records whether the last ACTION_DOWN landed inside contentView, so the later events of that
     * gesture go to the drag helper.
     */
    private var touchInside: Boolean = false
    private var permissionGranted: Boolean = false

    constructor(context: Context?) : super(context) {
        initDragHelper()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initDragHelper()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        initDragHelper()
    }

    /**
     * Runs during drawing and keeps invalidating while the settle animation started in
     * onViewReleased still has steps left.
     */
    override fun computeScroll() {
        if (dragHelper!!.continueSettling(true)) {
            invalidate()
        }
    }

    /**
     * Sets the minimum fling velocity to 400 dp per second in pixels, e.g. 1200 px/s at density 3;
     * the sensitivity does not depend on permissionGranted, which tryCaptureView checks.
     */
    private fun initDragHelper() {
        val minVel = 400 * this.resources.displayMetrics.density
        dragHelper = ViewDragHelper.create(this, 1.0f, object : ViewDragHelper.Callback() {

            override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int)
                    : Int {
                return super.clampViewPositionHorizontal(child, left, dx)
            }

            override fun clampViewPositionVertical(child: View, top: Int, dy: Int)
                    : Int {
                // Keeps the content's top between the closed position bottomHeight - headerHeight
                // and the open position bottomHeight, e.g. within 100..300 when bottomHeight is
                // 300 and headerHeight is 200.
                var top = top
                if (top < -headerHeight + bottomHeight) {
                    top = -headerHeight + bottomHeight
                }
                if (top > bottomHeight) {
                    top = bottomHeight
                }
                return top
            }

            override fun getViewHorizontalDragRange(child: View): Int {
                return super.getViewHorizontalDragRange(child)
            }

            override fun getViewVerticalDragRange(child: View): Int {
                // Only contentView reports a vertical range, so the helper treats drags on it as
                // vertical.
                return if (child === contentView) contentHeight else 0
            }

            override fun onViewDragStateChanged(state: Int) {
                super.onViewDragStateChanged(state)
            }

            override fun onViewPositionChanged(
                    changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
                super.onViewPositionChanged(changedView, left, top, dx, dy)
                // For example, bottomHeight 300 and top 200 give 60.
                scrollOffset = bottomHeight - top - 40
            }

            override fun onViewReleased(
                    releasedChild: View, xvel: Float, yvel: Float) {
                // top is how far the content sits above the open position, and offset is the
                // fraction of the header still shown: bottomHeight 300, headerHeight 200 and child
                // top 220 give top 80 and offset 0.6.
                val top = bottomHeight - releasedChild.top
                val offset = (headerHeight - top) * 1f / headerHeight
                // A downward fling opens it and an upward fling closes it; with no vertical
                // velocity it opens only past halfway, so 0.6 opens.
                opened = yvel > 0 || yvel == 0f && offset > 0.5f
                val finalTop = if (opened)
                    bottomHeight
                else
                    bottomHeight - headerHeight
                // Starts the animation that computeScroll then continues frame by frame.
                dragHelper!!.settleCapturedViewAt(0, finalTop)
                invalidate()
            }

            override fun tryCaptureView(child: View, pointerId: Int): Boolean {
                return child === contentView && permissionGranted
            }
        })
        dragHelper?.run {
            minVelocity = minVel
        }
    }

    fun setDragStatusListener(listener: DragStatusListener?) {
    }

    /**
     * Takes effect for the next capture attempt, because tryCaptureView reads it on every touch.
     */
    fun setPermissionStatus(granted: Boolean) {
        this.permissionGranted = granted
    }

    /**
     * Lets the helper take the gesture from the children once it detects a drag on contentView.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return dragHelper!!.shouldInterceptTouchEvent(ev)
    }


    /**
     * After the normal RelativeLayout pass, a closed layout moves contentView up by headerHeight
     * relative to bottomHeight, keeping padding and margins; when opened, the position from
     * super.onLayout stands.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val params = contentView!!.layoutParams as MarginLayoutParams
        if (!opened) {
            contentView!!.layout(paddingLeft + params.leftMargin,
                    bottomHeight - headerHeight + paddingTop + params.topMargin,
                    paddingLeft + params.leftMargin + contentView!!.measuredWidth,
                    bottomHeight - headerHeight + paddingTop + params.topMargin
                            + contentView!!.measuredHeight)
            scrollOffset = headerHeight
        }
    }

    /**
     * The first child must exist and be a ViewGroup, or the cast fails; a missing header, body or
     * bottom view counts as height 0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        bottomView = getChildAt(1)
        contentView = getChildAt(0) as ViewGroup
        headerView = contentView!!.getChildAt(0)
        bodyView = contentView!!.getChildAt(1)

        contentHeight = contentView!!.measuredHeight
        headerHeight = if (headerView != null) headerView!!.measuredHeight else 0
        bodyHeight = if (bodyView != null) bodyView!!.measuredHeight else 0

        val bottomViewHeight = if (bottomView != null) bottomView!!.measuredHeight else 0
        val summaryHeight = contentView!!.measuredHeight + bottomViewHeight

        bottomHeight = bottomViewHeight
        totalHeight = summaryHeight
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // On ACTION_DOWN, compares the raw screen coordinates with contentView's screen bounds; a
        // touch outside returns false, so the rest of that gesture is not delivered here.
        val action = event.action
        if (action == MotionEvent.ACTION_DOWN) {
            val bounds = IntArray(2)
            contentView!!.getLocationOnScreen(bounds)
            val left = bounds[0]
            val top = bounds[1]
            val right = left + contentView!!.measuredWidth
            val bottom = top + contentView!!.measuredHeight
            touchInside = event.rawX.toInt() in left..right && event.rawY.toInt() in top..bottom
            if (!touchInside) {
                return false
            }
        }
        // Every event of a gesture that began inside is fed to the helper and consumed.
        if (touchInside) {
            dragHelper!!.processTouchEvent(event)
            return true
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchInside = false
        }
        return false
    }

    interface DragStatusListener{

    }

}
