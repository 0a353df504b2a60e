/*
 * Every constructor replaces the chart's renderer with a SimShineLineChartRenderer built from this
 * chart's animator and viewport handler. setFillBaseLine depends on that: it casts mRenderer to
 * that type to hand over the base data set. Assigning a different renderer later would make that
 * cast throw.
 */
package com.bridarex.height_weight.view

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineDataSet
import chart.SimShineLineChartRenderer

/**
 * 测量图表
 */
class BridaRexLineChart : LineChart {

    /**
     * 设置填充的基线数据
     */
    fun setFillBaseLine(baseDataSet: LineDataSet) {
        (mRenderer as SimShineLineChartRenderer).setBaseDataSet(baseDataSet)
    }


    /**
     * @param context {Context}
     */
    constructor(context: Context) : super(context) {
        // Runs after super(), so it overrides whatever renderer the base constructor had set up.
        mRenderer = SimShineLineChartRenderer(this, mAnimator, mViewPortHandler)
    }

    /**
     * 带属性构造器
     * @param context {Context}
     * @param attrs {AttributeSet}
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mRenderer = SimShineLineChartRenderer(this, mAnimator, mViewPortHandler)
    }

    /**
     * @param context {Context}
     * @param attrs {AttributeSet}
     * @param defStyleAttr {Int}
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr,
    ) {
        mRenderer = SimShineLineChartRenderer(this, mAnimator, mViewPortHandler)
    }
}
