/*
 * Lets the user drag the first child, a content group, vertically between a collapsed and an open
 * position beneath the second child, the menu. onMeasure caches the child views and their heights,
 * which onLayout and the drag callbacks read, so a measure pass must precede layout and touch
 * handling. A gesture reaches the ViewDragHelper only if it starts inside the content group's
 * screen bounds and permission has been granted; on release the content settles to open or closed,
 * and computeScroll drives that animation.
 */
package com.bridarex.baby2plus.widget.roundMenuView

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.customview.widget.ViewDragHelper

public class DragDownLayout : RelativeLayout {

    private var menuView: View? = null
    private var contentGroup: ViewGroup? = null
    private var bottomView: View? = null
    private var headerView: View? = null
    private var dragHelper: ViewDragHelper? = null
    /**
     * Height of child 1; also the content group's top when fully open.
     */
    private var menuHeight = 0
    private var totalHeight = 0
    private var contentHeight = 0
    private var headerHeight = 0
    private var bottomHeight = 0
    /**
     * Set on release; when false onLayout forces the collapsed position, when true the placement
     * from super.onLayout stands.
     */
    private var isOpen = false
    private var lastHeaderHeight = 0
    /**
     * Decided on ACTION_DOWN and kept for the rest of that gesture.
     */
    private var touchInContent = false
    /**
     * Read by tryCaptureView at every capture attempt, so setPermissionStatus takes effect on the
     * next gesture.
     */
    private var permissionGranted = false

    companion object {
    }

    constructor(context: Context) : super(context) {
        initDragHelper()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initDragHelper()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initDragHelper()
    }

    override fun computeScroll() {
        // continueSettling advances the settle animation one step and returns true while the view
        // is still moving, so each invalidate schedules another computeScroll until finalTop is
        // reached.
        if (dragHelper!!.continueSettling(true)) {
            invalidate()
        }
    }

    private fun initDragHelper() {
        // 400 dp/s converted to pixels, for example 800 px/s at density 2.
        val minVel = 400 * resources.displayMetrics.density
        // Sensitivity stays at the default; permission is checked when a capture is attempted.
        dragHelper = ViewDragHelper.create(this, 1f, object : ViewDragHelper.Callback() {

            override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
                return super.clampViewPositionHorizontal(child, left, dx)
            }

            override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int {
                var top = top
                // Keeps top within menuHeight - headerHeight to menuHeight; with a menu of 200 and
                // a header of 150, top stays between 50 and 200.
                if (top < -headerHeight + menuHeight) {
                    top = -headerHeight + menuHeight
                }
                if (top > menuHeight) {
                    top = menuHeight
                }
                return top
            }

            override fun getViewHorizontalDragRange(child: View): Int {
                return super.getViewHorizontalDragRange(child)
            }

            override fun getViewVerticalDragRange(child: View): Int {
                // Only the content group reports a vertical range, so no other child is treated as
                // vertically draggable.
                return if (child == contentGroup) {
                    contentHeight
                } else 0
            }

            override fun onViewDragStateChanged(state: Int) {
                super.onViewDragStateChanged(state)
            }

            override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
                super.onViewPositionChanged(changedView, left, top, dx, dy)
                // With menuHeight 200 and top 100 this stores 60.
                lastHeaderHeight = menuHeight - top - 40
            }

            override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
                // Example: menu 200, header 150, released at top 125 gives deltaY 75 and
                // slideOffset 0.5, so a release with zero velocity closes to 50. Any downward
                // velocity opens and any upward velocity closes. A headerHeight of 0 makes the
                // float division yield infinity or NaN rather than throwing.
                val deltaY = menuHeight - releasedChild.top
                val slideOffset = (headerHeight - deltaY) * 1f / headerHeight
                isOpen = yvel > 0 || yvel == 0f && slideOffset > 0.5f
                val finalTop = if (isOpen) menuHeight else menuHeight - headerHeight
                // Starts the settle animation; invalidate triggers computeScroll, which carries it
                // to the end.
                dragHelper!!.settleCapturedViewAt(0, finalTop)
                invalidate()
            }


            override fun tryCaptureView(child: View, pointerId: Int): Boolean {
                // The menu is never captured; only the content group can move, and only once
                // permission is granted.
                return permissionGranted && child == contentGroup
            }
        })
        dragHelper?.setMinVelocity(minVel)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // The helper starts intercepting once a drag on a capturable child passes the touch slop.
        return dragHelper!!.shouldInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val left = paddingLeft
        var top = paddingTop
        // Relies on onMeasure having set contentGroup; RelativeLayout child params extend
        // MarginLayoutParams, so the cast holds for children it creates.
        val lp = contentGroup!!.getLayoutParams() as ViewGroup.MarginLayoutParams
        // Closed top is paddingTop + menuHeight - headerHeight + topMargin; with no padding or
        // margin and the numbers above that is 50, which matches the lower drag clamp.
        if (!isOpen) {
            contentGroup!!.layout(
                left + lp.leftMargin,
                top + menuHeight - headerHeight + lp.topMargin,
                left + contentGroup!!.getMeasuredWidth() + lp.leftMargin,
                top + menuHeight - headerHeight + contentGroup!!.getMeasuredHeight() + lp.topMargin
            )
            lastHeaderHeight = headerHeight
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Expects the content group at index 0 and the menu at index 1; a missing header, bottom
        // or menu view gives a height of 0 through the elvis defaults.
        menuView = getChildAt(1)
        contentGroup = getChildAt(0) as ViewGroup
        headerView = contentGroup!!.getChildAt(0)
        bottomView = contentGroup!!.getChildAt(1)

        contentHeight = contentGroup!!.getMeasuredHeight()
        headerHeight = headerView?.measuredHeight ?: 0
        bottomHeight = bottomView?.measuredHeight ?: 0
        menuHeight = menuView?.measuredHeight ?: 0
        totalHeight = menuHeight + contentGroup!!.getMeasuredHeight()
    }

    fun setDragStatusListener(listener: DragStatusListener?) {
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Hit test in screen coordinates with inclusive edges; returning false on a miss declines
        // the gesture, so its later events are not delivered here.
        if (event.action == MotionEvent.ACTION_DOWN) {
            val location = IntArray(2)
            contentGroup!!.getLocationOnScreen(location)
            val left = location[0]
            val top = location[1]
            val right = left + contentGroup!!.getMeasuredWidth()
            val bottom = top + contentGroup!!.getMeasuredHeight()
            val x = event.rawX.toInt()
            val y = event.rawY.toInt()
            touchInContent = x >= left && x <= right && y >= top && y <= bottom
            if (!touchInContent) {
                return false
            }
        }

        // Every event of a gesture that began inside the content group goes to the drag helper and
        // is consumed.
        if (touchInContent) {
            dragHelper!!.processTouchEvent(event)
            return true
        }

        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) touchInContent = false
        return false
    }

    interface DragStatusListener

    /**
     * Only stores the flag; the existing drag helper is not recreated.
     */
    fun setPermissionStatus(granted: Boolean) {
        this.permissionGranted = granted
    }
}
