/*
 * Counts down from the given milliseconds in one-second ticks, writing the time left into the
 * TextView as minutes and seconds and hiding the view when the count ends.
 */
package com.bridarex.baselib.util

import android.os.CountDownTimer
import android.view.View
import android.widget.TextView

import java.util.Formatter
import java.util.Locale

/**
 * 画面上出现的倒计时文字  总共是xx mins的
 */
class CountDownLabelTimer(
    private val view: TextView,
    private val total: Long,
    milliseconds: Long
) :
    CountDownTimer(milliseconds, 1000) {

    override fun onFinish() {
        view.visibility = View.GONE
        cancel()
    }

    override fun onTick(millisUntilFinished: Long) {
        // Example: 3,725,000 ms left gives 3725 s, so sec is 5, min is 2 plus 60 for the one hour,
        // and the label reads " (62:05)".
        var secondsLeft = millisUntilFinished / 1000
        val sec: Long = secondsLeft % 60
        var min = secondsLeft / 60 % 60
        // hours comes from the time left, so whole hours are folded back into the minutes
        // shown.
        val hours = secondsLeft / 60 / 60
        if (hours > 0) {
            min += (hours * 60)
        }
        val formatBuilder = StringBuilder()
        val formatter = Formatter(formatBuilder, Locale.getDefault())
        val timeText = formatter.format(" (%02d:%02d)", min, sec).toString()
        view.text = timeText
        view.visibility = View.VISIBLE
    }

}
