/*
 * Draws a vertical dashed line down the horizontal centre of the view, using a 1 dp stroke in a
 * fixed color.
 */
package com.bridarex.time_diary.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

class LineView : View {
    private val paint = Paint()

    constructor(context: Context) : super(context) {
        // Each constructor sets up the same paint: a 1 dp stroke with dashes 5 dp long and 10 dp
        // gaps, all converted to pixels for the current screen density.
        paint.setColor(Color.parseColor("#AADDDDDD"));
        paint.setStyle(Paint.Style.STROKE)
        paint.setStrokeWidth(dp2px(1f))
        paint.pathEffect = DashPathEffect(floatArrayOf(dp2px(5f), dp2px(10f)), 0f)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        paint.setColor(Color.parseColor("#AADDDDDD"));
        paint.setStyle(Paint.Style.STROKE)
        paint.setStrokeWidth(dp2px(1f))
        paint.pathEffect = DashPathEffect(floatArrayOf(dp2px(5f), dp2px(10f)), 0f)
    }

    constructor(context: Context, attributeSet: AttributeSet, i: Int) : super(context, attributeSet, i) {
        paint.setColor(Color.parseColor("#AADDDDDD"));
        paint.setStyle(Paint.Style.STROKE)
        paint.setStrokeWidth(dp2px(1f))
        paint.pathEffect = DashPathEffect(floatArrayOf(dp2px(5f), dp2px(10f)), 0f)
    }

    private fun dp2px(dp: Float): Float {
        // Example: on a screen with density 3.0, 5 dp becomes 15 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.context.resources.displayMetrics)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Using width / 2 keeps the line centred; it spans the full height and is redrawn at the
        // current size on each pass.
        canvas.drawLine(width / 2f, 0f, width / 2f, height.toFloat(), paint)
    }
}
