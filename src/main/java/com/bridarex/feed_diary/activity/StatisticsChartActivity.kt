/*
 * Fetches the feeding statistics of a seven-day window and draws one chart line per record type.
 * The x of a point is the index of its date in days, and its y is either the day's sum or its
 * count, depending on the type's unit. The window is fixed when the page is created.
 */
package com.bridarex.feed_diary.activity

import android.graphics.Color
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.google.gson.Gson
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.base.DiaryActivity
import com.bridarex.feed_diary.data.FeedingStatisticsData
import com.bridarex.feed_diary.data.Manager
import com.bridarex.feed_diary.http.HttpUtils
import diary.home.DiaryHomeFragment

/**
 * 统计图表: the last seven days of the baby chosen on the Feed tab, one line a kind of record
 * (the day's sum in ml or minutes, else its count).
 */
class StatisticsChartActivity : DiaryActivity() {

    /**
     * Date strings from six days back down to today: index 0 is six days ago and index 6 is today.
     */
    private val days = (6 downTo 0).map { DateTimeHelper.formatDateOnly(System.currentTimeMillis() - it * DAY) }

    override fun getLayoutId(): Int = R.layout.diary_activity_statistics_chart

    override fun initView() {
        super.initView()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { finish() }
        // The range label uses the same first and last days that are sent as startTime and
        // endTime.
        findViewById<TextView>(R.id.rangeView).text = "${days.first()} ~ ${days.last()}"
    }

    override fun initData() {
        super.initData()
        // The baby is read through the Feed tab's static selection index when the data loads.
        val baby = DiaryHomeFragment.babyList[DiaryHomeFragment.selectedBabyIndex]
        val params = hashMapOf(
            "userId" to currentUserId(), "babyId" to (baby.id ?: ""),
            "startTime" to days.first(), "endTime" to days.last()
        )
        HttpUtils.sendGet("/memos/feedingStatistics", params, { response ->
            val data = Gson().fromJson(response, FeedingStatisticsData::class.java)
            if (data.is_success == 1) showChart(data) else showMessage(null)
        }, { onRequestFailed() })
    }

    private fun showChart(data: FeedingStatisticsData) {
        // Records are grouped by type, and a null type joins the empty-string group; each group
        // becomes one line.
        val lines = data.data.groupBy { it.type ?: "" }.map { (type, list) ->
            val unit = Manager.getStatisticsNameByType(type)?.second
            val entries = list.mapNotNull { item ->
                val x = days.indexOf(item.time)
                // Types whose unit is ml or 分钟 plot the day's value, for example 120 ml; others
                // plot the number of records. A missing y plots as 0.
                val y = if (unit == "ml" || unit == "分钟") item.value else item.number
                if (x < 0) null else Entry(x.toFloat(), (y ?: 0).toFloat())
            }.sortedBy { it.x }
            LineDataSet(entries, Manager.getStatisticsNameByType(type)?.first ?: type).apply {
                // mod keeps the index non-negative even for a negative hashCode. A type therefore
                // gets the same of the five colours on every load, though two types may share one.
                color = COLORS[type.hashCode().mod(COLORS.size)]
            } as ILineDataSet
        }
        findViewById<LineChart>(R.id.lineChart).apply {
            setData(LineData(lines))
            invalidate()
        }
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
         */
        private const val DAY = 24 * 60 * 60 * 1000L
        private val COLORS = intArrayOf(Color.rgb(146, 117, 164), Color.rgb(68, 153, 115), Color.rgb(229, 57, 53), Color.rgb(253, 216, 53), Color.rgb(83, 80, 191))
    }
}
