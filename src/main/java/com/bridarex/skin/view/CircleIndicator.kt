/*
 * setCurrentIndex sets the dot count and jumps to a whole page. setProgress moves the mark in
 * hundredths of a page without changing the count. onDraw rounds that progress to the nearest dot
 * and draws only one wide dot.
 */
package com.bridarex.skin.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Page indicator under the home device cards: one dot per card, the current one drawn wide, and
 * the wide mark following the list while it scrolls (progress in hundredths of a page).
 */
class CircleIndicator @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    private var count = 0
    private var progress = 0

    fun setCurrentIndex(index: Int, count: Int) {
        this.count = count
        progress = index * 100
        invalidate()
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width is left to the parent's spec. Height is resolved from 12dp against the parent's
        // spec and then forced to EXACTLY.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(resolveSize((12 * density).toInt(), heightMeasureSpec), View.MeasureSpec.EXACTLY))
    }

    override fun onDraw(canvas: Canvas) {
        // With no cards nothing is drawn, which also avoids clamping to a negative last index
        // below.
        if (count <= 0) return
        val dot = 6 * density
        val gap = 6 * density
        val wide = 14 * density
        // The row is as wide as all the dots and gaps, plus the extra width of the wide dot. At
        // density 1 with 3 cards: 18 + 12 + 8 = 38px, centred in the view.
        val total = count * dot + (count - 1) * gap + (wide - dot)
        var x = (width - total) / 2
        val y = height / 2f
        // Rounds to the nearest page: progress 149 gives dot 1 and 150 gives dot 2. Values beyond
        // the ends stick to the first or last dot.
        val current = Math.round(progress / 100f).coerceIn(0, count - 1)
        for (i in 0 until count) {
            val w = if (i == current) wide else dot
            paint.color = if (i == current) Color.rgb(255, 140, 60) else Color.rgb(200, 200, 200)
            canvas.drawRoundRect(x, y - dot / 2, x + w, y + dot / 2, dot / 2, dot / 2, paint)
            x += w + gap
        }
    }
}
