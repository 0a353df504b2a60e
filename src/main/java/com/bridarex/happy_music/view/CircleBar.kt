/*
 * Draws a circular progress ring in three layers: an optional background image scaled into a
 * square, a full circle in the background colour, and an arc in the progress colour. The arc
 * starts at the top and sweeps clockwise in proportion to progress/max. Values come from the
 * CircleBar styled attributes when the view is inflated from XML. setMax and setProgress change
 * them later and request a redraw. Both paints are configured once in init, while onDraw
 * recomputes all geometry from the current width and height.
 */
package com.bridarex.happy_music.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import com.bridarex.happy_music.R

class CircleBar : View {
    /**
     * Skips init, so max, progress and colours keep their field defaults and both paints keep
     * Paint's own defaults, which are fill style and black.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init(context, attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet, def: Int) : super(
        context,
        attributeSet,
        def
    ) {
        init(context, attributeSet)
    }

    private var max = 100 // 最大进度
    private var progress = 0 // 当前进度

    private var backgroundColor = Color.WHITE // 环形进度条背景色
    private var progressColor = Color.BLACK // 进度条颜色

    private val backgroundPaint = Paint() // 画笔(背景)
    private val progressPaint = Paint() // 画笔(进度)

    private val rectF = RectF() // 圆弧边界
    private var backgroundBitmap: Bitmap? = null // 环形进度条背景图片
    private val offset = 5f
    private fun init(context: Context, attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleBar)
        max = typedArray.getInteger(R.styleable.CircleBar_max, 100)
        progress = typedArray.getInteger(R.styleable.CircleBar_progress, 0)
        backgroundColor = typedArray.getColor(R.styleable.CircleBar_backgroundColor, Color.WHITE)
        progressColor = typedArray.getColor(R.styleable.CircleBar_progressColor, Color.BLACK)
        val drawable = typedArray.getDrawable(R.styleable.CircleBar_background)
        if (drawable != null) {
            // Only a BitmapDrawable is accepted here; any other drawable type makes this cast
            // throw.
            backgroundBitmap = (drawable as BitmapDrawable).bitmap
        }
        typedArray.recycle()
        backgroundPaint.run {
            color = backgroundColor
            strokeWidth = 8f
            style = Paint.Style.STROKE
            isAntiAlias = true
        }
        progressPaint.run {
            color = progressColor
            strokeWidth = 10f
            style = Paint.Style.STROKE
            isAntiAlias = true
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = width / 2f
        val centerY = height / 2f
        // The radius comes from the width alone, so in a view taller than it is wide the ring is
        // centred vertically. For example, width 200 gives centerX 100, radius 95 and a square
        // from 5 to 195 horizontally.
        val radius = centerX - offset // view的宽度一半为半径
        rectF.set(offset, centerY - radius, centerX + radius, centerY + radius)
        backgroundBitmap?.let { canvas.drawBitmap(it, null, rectF, null) } // 绘制环形进度条背景图片
        // 绘制环形进度条背景层
        rectF.set(
            offset + 3,
            centerY - radius + 3,
            centerX + radius - 3,
            centerY + radius - 3
        )
        // The circle's radius minus 3 matches the rectangle inset by 3 just above, so the arc lies
        // exactly over the background circle; with width 200 both span 8 to 192.
        canvas.drawCircle(
            centerX,
            centerY,
            radius - 3,
            backgroundPaint
        )
        // Converts the fraction of max into degrees: progress 25 of max 100 gives 90.
        val currentProgress = progress.toFloat() / max.toFloat() * 360 // 当前进度所占角度
        // Start angle 270 is the top of the circle, and a positive sweep runs clockwise.
        canvas.drawArc(rectF, 270f, currentProgress, false, progressPaint) // 绘制环形进度条进度层
    }

    /**
     * A null argument keeps the current bitmap. No invalidate is called here, so the new image
     * only shows on the next redraw.
     */
    fun setBackgroundBitmap(bitmapDrawable: Drawable?) {
        if (bitmapDrawable != null) {
            backgroundBitmap = (bitmapDrawable as BitmapDrawable).bitmap
        }
    }

    // 设置最大进度
    fun setMax(max: Int) {
        this.max = max
        invalidate()
    }

    // 设置当前进度
    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate() // 重绘
    }

    // 获取最大进度
    fun getMax() = max

}
