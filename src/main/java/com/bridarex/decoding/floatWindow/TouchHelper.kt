/*
 * Lets the user drag a floating window by a handle view. initTouchListener stores the window's
 * root view, WindowManager and layout params, then attaches itself to the handle. Each move shifts
 * the params by the pointer's change since the last event and reapplies the layout.
 */
package com.bridarex.decoding.floatWindow

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

internal class TouchHelper : View.OnTouchListener{
    /**
     * These hold the last raw screen position and are updated on every move, so each delta is
     * incremental rather than measured from the press.
     */
    private var mTouchStartX: Int = 0
    private var mTouchStartY: Int = 0
    private var parentView: View? = null
    private var windowManager: WindowManager? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    fun initTouchListener(parentView: View?, windowManager: WindowManager?, layoutParams: WindowManager.LayoutParams?, view: View?) {
        this.parentView = parentView
        this.windowManager = windowManager
        this.layoutParams = layoutParams
        view?.setOnTouchListener(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when(event.action){
            MotionEvent. ACTION_DOWN->{
                mTouchStartX = (event.rawX).toInt()
                mTouchStartY = (event.rawY).toInt()
            }
            MotionEvent. ACTION_MOVE->{
                val x = (event.rawX).toInt()
                val y = (event.rawY).toInt()
                // For example, a pointer going from (100,200) to (130,190) moves the window by +30
                // in x and -10 in y. initTouchListener must have supplied non-null params before
                // the first move.
                layoutParams!!.x += x - mTouchStartX
                layoutParams!!.y += y - mTouchStartY
                mTouchStartX = x
                mTouchStartY = y
                windowManager?.updateViewLayout(parentView, layoutParams)
            }
        }
        // Returning true consumes every event, so the handle's own touch handling never runs.
        return true
    }
}
