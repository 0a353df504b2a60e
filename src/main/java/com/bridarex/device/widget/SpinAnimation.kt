/*
 * Wraps a RotateAnimation in an on/off switch that ignores repeated requests: turning it on starts
 * it only when not already running, and turning it off resets and cancels it once until it is
 * started again.
 */
package com.bridarex.device.widget

import android.view.animation.RotateAnimation

class SpinAnimation(
    start: Float,
    end: Float,
    pivotXType: Int,
    pivotXValue: Float,
    pivotYType: Int,
    pivotYValue: Float
) : RotateAnimation(start, end, pivotXType, pivotXValue, pivotYType, pivotYValue) {

    private var running = false
    var stopped = false
        private set

    /**
     * 设置动画的开关状态
     * @param on 是否开启
     */
    fun setRunning(on: Boolean) {
        if (on) {
            if (!running) {
                start()
                running = true
                stopped = false
            }
        } else if (!stopped) {
            reset()
            cancel()
            stopped = true
            running = false
        }
    }

}
