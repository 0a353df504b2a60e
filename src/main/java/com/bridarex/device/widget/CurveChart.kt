package com.bridarex.device.widget

import com.bridarex.baselib.util.ScreenUtils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import com.github.mikephil.charting.charts.LineChart
import com.bridarex.device.R

class CurveChart : LineChart {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * When mData is null, only the placeholder text is drawn, centred in the content area using
     * mInfoPaint at 17sp, and the base drawing is skipped. These settings stay on mInfoPaint afterwards.
     */
    override fun onDraw(canvas: Canvas) {
        if (this.mData == null) {
            this.mInfoPaint.textSize = ScreenUtils.spToPx(context, 17f).toFloat()
            this.mInfoPaint.color = Color.parseColor("#FF131317")
            this.mInfoPaint.typeface = context.resources.getFont(R.font.alibabapupuiti_medium)
            val center = viewPortHandler.contentCenter
            canvas.drawText("暂时没有数据", center.x, center.y, this.mInfoPaint)
            return
        }
        super.onDraw(canvas)
    }

}
