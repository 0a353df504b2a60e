/*
 * Draws its text twice in onDraw to get an outline. The first pass uses stroke style at
 * strokeWidth in strokeColor, and the second draws filled text in fillColor on top. fillColor is
 * read from a resource only by the two- and three-argument constructors.
 */
package com.bridarex.skin.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.bridarex.skin.R

class OutlineTextView : AppCompatTextView {
    /**
     * Stroke width in pixels. The stroke is centered on the glyph edges, so about half of it shows
     * outside the fill.
     */
    private var strokeWidth: Int = 10
    private var strokeColor: Int = Color.WHITE
    private var fillColor = 0

    /**
     * Throws if context is null. fillColor stays 0 here, so the fill pass draws transparent text.
     */
    constructor(context: Context?) : super(context!!)

    private fun initColor() {
        fillColor = resources.getColor(R.color.basis_black, null)
    }

    override fun onDraw(canvas: Canvas) {
        //先绘制外轮廓
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth.toFloat()
        setTextColor(strokeColor)
        super.onDraw(canvas)

        //再绘制内部
        paint.style = Paint.Style.FILL
        setTextColor(fillColor)
        super.onDraw(canvas)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initColor()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initColor()
    }
}
