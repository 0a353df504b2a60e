/*
 * While intercept is true, each touch event is consumed before reaching the tabs and the parent is
 * asked not to intercept it. When intercept is false, dispatch proceeds normally and the parent
 * may intercept again.
 */
package com.bridarex.height_weight.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.flyco.tablayout.SlidingTabLayout

/**
 * 可拦截触摸事件的 TabLayout
 */
class BridaRexTabLayout : SlidingTabLayout {
    // 为 true 时吞掉触摸事件并禁止父布局拦截
    var intercept = false
    constructor(context: Context) : super(context)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Re-applied on every event, so a change to intercept takes effect from the next event.
        parent.requestDisallowInterceptTouchEvent(intercept)
        return if (intercept) true else super.dispatchTouchEvent(ev)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr,
    )

}
