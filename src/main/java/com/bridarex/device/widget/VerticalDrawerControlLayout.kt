/*
 * Lays out exactly three children, a scrim, a drawer and a header, and slides the drawer down from
 * under the header as offset grows from 0 to the drawer's height. Drags on the drawer, the open
 * and close calls and the 500 ms animations all change offset. Each change darkens the scrim in
 * proportion, reports the same ratio to an optional DragCallback and requests a layout that moves
 * the drawer. Drags work only while permissionStatus is true, and on release the drawer snaps open
 * past half its height and closed otherwise.
 */
package com.bridarex.device.widget

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

class VerticalDrawerControlLayout : ViewGroup, View.OnTouchListener {

    private var header: View? = null
    private var scrim: View? = null
    private var drawer: View? = null

    private val scrimColor: Int = Color.parseColor("#585858")
    /**
     * The scrim's own background, captured in bindViews and restored by setOffset whenever offset
     * returns to 0.
     */
    private var scrimBackground: Drawable? = null

    /**
     * Pixels the drawer has moved down: 0 when closed, the drawer's height when fully open.
     */
    private var offset: Int = 0
    private var touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Raw screen y and offset saved at DOWN; each MOVE measures from these, not from the previous
     * event.
     */
    private var touchStartY: Int = 0
    private var touchStartOffset: Int = 0

    /**
     * When false, MOVE and UP return false and leave offset unchanged, while DOWN is still
     * consumed.
     */
    var permissionStatus = false

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle, 0)

    fun setOnDragCallback(callback: DragCallback?) {
        onDragCallback = callback
    }

    fun animateClose() {
        animateOffset(
            drawer!!.height,
            0
        )
    }

    fun close() {
        setOffset(0)
    }

    private fun setOffset(offset: Int) {
        this.offset = offset
        // Progress is offset over drawer height; for example, offset 150 with a 600 px drawer
        // gives 0.25 and scrim alpha 63.
        val progress = offset.toFloat() / drawer!!.getHeight()
        if (this.offset == 0) {
            scrim!!.background = scrimBackground
        } else {
            scrim!!.setBackgroundColor(scrimColor)
            scrim!!.background.alpha = (progress * 255).toInt()
        }
        if (onDragCallback != null) {
            onDragCallback!!.onProgress(progress)
        }
        requestLayout()
    }

    private var onDragCallback: DragCallback? = null

    interface DragCallback {
        fun onProgress(progress: Float)
    }

    fun isOpen(): Boolean {
        return offset == drawer!!.height
    }

    fun animateOpen() {
        animateOffset(0, drawer!!.height)
    }

    fun open() {
        setOffset(drawer!!.height)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindViews() {
        // Children are taken by position, so the XML order must be scrim, drawer, header; the
        // header is drawn last and so covers the drawer.
        scrim = getChildAt(0)
        drawer = getChildAt(1)
        header = getChildAt(2)
        scrimBackground = scrim?.background
        drawer?.setOnTouchListener(this)
    }

    private fun animateOffset(start: Int, end: Int) {
        val animator = ValueAnimator.ofInt(start, end)
        animator.repeatCount = 0
        animator.repeatMode = ValueAnimator.RESTART
        animator.duration = 500
        // Each frame goes through setOffset, so the scrim, the callback and the layout update just
        // as they do during a drag.
        animator.addUpdateListener { animation -> setOffset(animation.animatedValue as Int) }
        animator.start()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bindViews()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        header!!.layout(0, 0, header!!.measuredWidth, header!!.measuredHeight)
        if (header!!.measuredHeight + scrim!!.measuredHeight > measuredHeight) {
            scrim!!.layout(
                0,
                header!!.measuredHeight,
                scrim!!.measuredWidth,
                scrim!!.measuredHeight
            )
        } else {
            scrim!!.layout(
                0,
                header!!.measuredHeight,
                scrim!!.measuredWidth,
                header!!.measuredHeight + scrim!!.measuredHeight
            )
        }
        // 抽屉底部跟随 offset 从 header 下方向下展开
        drawer!!.layout(
            0,
            offset + header!!.measuredHeight - drawer!!.measuredHeight,
            drawer!!.measuredWidth,
            offset + header!!.measuredHeight
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Throws on any other child count, because bindViews and onLayout index children 0 to 2.
        if (childCount != 3) {
            throw RuntimeException("give 3 views")
        }
        try {
            measureChildren(widthMeasureSpec, heightMeasureSpec)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                if (!permissionStatus) return false
                // With a 600 px drawer, releasing at offset 301 opens fully and at offset 300
                // closes.
                if (offset > drawer!!.height * 0.5) {
                    open()
                } else {
                    close()
                }
                requestLayout()
                return true
            }
            MotionEvent.ACTION_DOWN -> {
                // Returns true regardless of permissionStatus, so the drawer still receives MOVE
                // and UP. Screen coordinates are kept, as the drawer itself moves under the finger.
                touchStartY = event.rawY.toInt()
                touchStartOffset = offset
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Raw y change since DOWN; a positive value means the finger moved down, which
                // opens the drawer further.
                val delta = (event.rawY - touchStartY).toInt()
                if (!permissionStatus) return false
                if (Math.abs(delta) > touchSlop) {
                    // The slop is subtracted so motion counts from zero once the threshold is
                    // crossed: slop 8 and delta 30 from offset 100 gives 122, then clamped to
                    // 0..drawer height.
                    offset = touchStartOffset + if (delta > 0) {
                        delta - touchSlop
                    } else {
                        delta + touchSlop
                    }
                    if (offset < 0) {
                        offset = 0
                    }
                    if (offset > drawer!!.height) {
                        offset = drawer!!.height
                    }
                    val progress = (offset / drawer!!.height.toFloat())
                    // Repeats setOffset's scrim and callback work inline, but because offset is
                    // set directly, reaching 0 here keeps the colour instead of restoring
                    // scrimBackground.
                    scrim!!.setBackgroundColor(scrimColor)
                    scrim!!.background.alpha = (progress * 255).toInt()
                    if (onDragCallback != null) {
                        onDragCallback!!.onProgress(progress)
                    }
                    requestLayout()
                }
                return true
            }
        }
        return false
    }

}
