/*
 * Draws a card whose four corners each take their own radius from XML attributes, by clipping the
 * canvas to a rounded path before the card draws itself. init reads the radii and clears the
 * card's own radius and background; onDraw rebuilds the path from the current drawing rect on
 * every pass.
 */
package com.bridarex.time_diary.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import com.google.android.material.card.MaterialCardView
import com.bridarex.time_diary.R

/**
 * Description:圆角矩形
 */
class DiaryCardView : MaterialCardView {
    private var topLeftRadius = 0f
    private var topRightRadius = 0f
    private var bottomLeftRadius = 0f
    private var bottomRightRadius = 0f
    private val path = Path()

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    //辅助方法：构造矩形
    private fun getRectF(): RectF {
        val rect = Rect()
        getDrawingRect(rect)
        return RectF(rect)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // 消除带来的默认圆角的影响
        radius = 0f
        // Each radius defaults to 0, which gives a square corner when the attribute is missing.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.DiaryCardView)
        topLeftRadius = attributes.getDimension(R.styleable.DiaryCardView_topLeftRadius, 0f)
        topRightRadius = attributes.getDimension(R.styleable.DiaryCardView_topRightRadius, 0f)
        bottomRightRadius = attributes.getDimension(R.styleable.DiaryCardView_bottomRightRadius, 0f)
        bottomLeftRadius = attributes.getDimension(R.styleable.DiaryCardView_bottomLeftRadius, 0f)
        attributes.recycle()
        background = ColorDrawable()
    }

    override fun onDraw(canvas: Canvas) {
        val rectF = getRectF()
        // addRoundRect takes x and y radius pairs clockwise from the top-left corner, so each
        // corner repeats its value to get a circular arc.
        val radius = floatArrayOf(
                topLeftRadius, topLeftRadius,  //上左
                topRightRadius, topRightRadius,  //上右
                bottomRightRadius, bottomRightRadius,  //下右
                bottomLeftRadius, bottomLeftRadius //下左
        )
        // reset clears the last frame's shape; without it, addRoundRect would append another
        // outline to the shared path.
        path.reset()
        path.addRoundRect(rectF, radius, Path.Direction.CW)
        canvas.clipPath(path)
        super.onDraw(canvas)
    }
}
