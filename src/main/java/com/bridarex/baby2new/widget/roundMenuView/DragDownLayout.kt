/*
 * Lets the user slide a content group vertically over an extra view and snaps it to one of two
 * resting tops. onMeasure takes child 0 as the content group, with its children 0 and 1 as header
 * and footer, and child 1 as the extra view, then records their heights. onLayout and the touch
 * code read contentGroup with !!, so they rely on a measure pass having run first. onTouchEvent
 * forwards gestures that start inside the content to dragHelper, whose callback clamps the
 * content's top and picks the final top on release. computeScroll keeps redrawing while
 * dragHelper.continueSettling(true) returns true.
 */
package com.bridarex.baby2new.widget.roundMenuView

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.customview.widget.ViewDragHelper

class DragDownLayout : RelativeLayout {
    private var contentGroup: ViewGroup? = null
    private var headerView: View? = null
    private var footerView: View? = null
    private var extraView: View? = null
    private var dragHelper: ViewDragHelper ?= null
    //最大可以拖拽的偏移量, 也是extraChild的高度
    private var maxDragOffset = 0
    private var totalHeight = 0
    private var contentHeight = 0
    private var headerHeight = 0
    private var footerHeight = 0
    //标记content是不是拖拽下来了
    private var isDragDown = false
    private var dragOffset = 0
    private var touchInContent = false
    /**
     * Read by tryCaptureView on every capture attempt, so setPermissionStatus takes effect on the
     * next drag without rebuilding dragHelper.
     */
    private var permissionGranted = false

    companion object {}


    constructor(context: Context) : super(context) {
        initDragHelper()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initDragHelper()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initDragHelper()
    }

    override fun computeScroll() {
        if (dragHelper?.continueSettling(true)!!) {
            invalidate()
        }
    }

    private fun initDragHelper() {
        // 400 dp converted to pixels, e.g. 800 at density 2.0, and passed to dragHelper.setMinVelocity once the
        // callback is built.
        val triggerDistance: Float = 400 * resources.displayMetrics.density
        dragHelper = ViewDragHelper.create(this,1.0f,object : ViewDragHelper.Callback(){
            override fun clampViewPositionHorizontal(
                child: View,
                left: Int,
                dx: Int
            ): Int {
                return super.clampViewPositionHorizontal(child, left, dx)
            }

            override fun clampViewPositionVertical(
                child: View,
                top: Int,
                dy: Int
            ): Int {
                // Keeps the content's top between maxDragOffset - headerHeight and maxDragOffset:
                // with an extra view 300 high and a header 100 high, a proposed top of 150 becomes
                // 200 and 350 becomes 300.
                var mTop = top
                if (mTop < -headerHeight + maxDragOffset) {
                    mTop = -headerHeight + maxDragOffset
                }
                return if (mTop > maxDragOffset) maxDragOffset else mTop
            }

            override fun getViewHorizontalDragRange(child: View): Int {
                return super.getViewHorizontalDragRange(child)
            }

            override fun getViewVerticalDragRange(child: View): Int {
                // Only the content group reports a vertical range; every other child gets 0.
                return if (child === contentGroup) contentHeight else 0
            }

            override fun onViewDragStateChanged(state: Int) {
                super.onViewDragStateChanged(state)
            }

            override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
                super.onViewPositionChanged(changedView, left, top, dx, dy)
                dragOffset = maxDragOffset - top-40
            }

            override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
                val offset = maxDragOffset - releasedChild.top
                val offsetPercent = (headerHeight - offset) * 1.0f / headerHeight
                // && binds tighter than ||, so any downward velocity expands, any upward velocity
                // collapses, and only a still release goes by position: with maxDragOffset 300 and
                // header 100, a top of 260 gives offset 40 and percent 0.6, so it expands.
                isDragDown = yvel > 0 || yvel == 0f && offsetPercent > 0.5f
                var finalTop: Int
                finalTop =
                    if (isDragDown) {
                        maxDragOffset//露出头部
                    } else {
                        maxDragOffset - headerHeight//露出中间的extraView
                    }

                dragHelper!!.settleCapturedViewAt(0, finalTop)
                invalidate()
            }

            override fun tryCaptureView(child: View, pointerId: Int): Boolean {
                return permissionGranted && child === contentGroup
            }

        })
        dragHelper?.setMinVelocity(triggerDistance)
    }

    interface DragStatusListener

    //监听不会被保存
    fun setDragStatusListener(listener: DragStatusListener?) {
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return dragHelper?.shouldInterceptTouchEvent(ev)!!
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // When collapsed, the content is moved so its top sits at maxDragOffset - headerHeight
        // plus padding and top margin, e.g. 200 for a 300 high extra view and 100 high header with
        // none; when dragged down, the position from super.onLayout stands.
        val contentLayoutParams = contentGroup!!.layoutParams as ViewGroup.MarginLayoutParams
        if (!isDragDown) {
            contentGroup!!.layout(
                paddingLeft + contentLayoutParams.leftMargin,
                maxDragOffset - headerHeight + paddingTop + contentLayoutParams.topMargin,
                paddingLeft + contentLayoutParams.leftMargin + contentGroup!!.measuredWidth,
                maxDragOffset - headerHeight + paddingTop + contentGroup!!.measuredHeight + contentLayoutParams.topMargin
            )
            dragOffset = headerHeight
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec)
        // Child order is fixed: child 0 must be a ViewGroup or the cast throws, while a missing
        // extra, header or footer view only yields height 0 through the elvis defaults.
        extraView = getChildAt(1)
        contentGroup = getChildAt(0) as ViewGroup
        headerView = contentGroup!!.getChildAt(0)
        footerView = contentGroup!!.getChildAt(1)
        contentHeight = contentGroup!!.measuredHeight
        headerHeight = headerView?.measuredHeight?:0
        footerHeight = footerView?.measuredHeight?:0
        val extraHeight: Int = extraView?.measuredHeight?:0
        totalHeight = extraHeight + contentGroup!!.measuredHeight
        maxDragOffset = extraHeight
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        // Hit-tests the press against the content's on-screen bounds, inclusive on every edge;
        // returning false on ACTION_DOWN means the rest of that gesture is not delivered here.
        if (action == MotionEvent.ACTION_DOWN) {
            val location = IntArray(2)
            contentGroup!!.getLocationOnScreen(location)
            val left = location[0]
            val top = location[1]
            val right = left + contentGroup!!.measuredWidth
            val bottom = top + contentGroup!!.measuredHeight
            touchInContent = left <= event.rawX.toInt() && event.rawX.toInt() <= right && top <= event.rawY.toInt() && event.rawY.toInt() <= bottom
            if (!touchInContent) {
                return false
            }
        }
        if (touchInContent) {
            dragHelper!!.processTouchEvent(event)
            return true
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchInContent = false
        }
        return false
    }

    fun setPermissionStatus(granted:Boolean){
        permissionGranted=granted
    }
}
