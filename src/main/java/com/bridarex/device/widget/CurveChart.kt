package com.bridarex.device.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import com.github.mikephil.charting.charts.LineChart
import com.bridarex.baselib.util.CommonUtils
import com.bridarex.device.R

class CurveChart : LineChart {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * When b_4 is null, only the placeholder text is drawn, centred at center.c and center.d using
     * paint h at 17sp, and the base drawing is skipped. These settings stay on h afterwards.
     */
    override fun onDraw(canvas: Canvas) {
        if (this.b_4 == null) {
            this.h.textSize = CommonUtils.sp2px(context, 17f)
            this.h.color = Color.parseColor("#FF131317")
            this.h.typeface = context.resources.getFont(R.font.alibabapupuiti_medium)
            val center = this.center
            canvas.drawText("暂时没有数据", center.c, center.d, this.h)
            return
        }
        super.onDraw(canvas)
    }

}
