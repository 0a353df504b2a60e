/*
 * Draws one dashed vertical line down the horizontal centre of the view, with a translucent grey
 * paint whose sizes are converted from dp at construction.
 */
package com.bridarex.cloud.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

class CloudLineView : View {

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    private val paint = Paint()

    init {
        paint.color = Color.parseColor("#AADDDDDD")
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dpToPx(1f)
        // At density 2.0 this gives a 2 px stroke and dashes of 10 px drawn, 20 px gap.
        paint.pathEffect = DashPathEffect(floatArrayOf(dpToPx(5f),dpToPx(10f)),0f)
    }

    fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.resources.displayMetrics)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Spans the full height at x = width / 2, e.g. x = 50 for a 100 px wide view.
        canvas.drawLine(width / 2f, 0f, width / 2f, height.toFloat(), paint)

    }
}
