/*
 * Shows one section per Year, with a year heading over a two-column grid of month cards built by
 * the inner MonthAdapter. Each bind creates a fresh grid layout manager and month adapter for the
 * row's nested RecyclerView. A tap on a month card is looked up in item.info by position and
 * passed to the onItemClick callback given to the constructor.
 */
package com.bridarex.cloud.adapter

import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.cloud.R
import com.bridarex.cloud.data.Year
import com.bridarex.cloud.data.YearData
import com.bridarex.cloud.view.CloudMonthView
import java.util.Locale

class YearAdapter(data: MutableList<Year>, private val onItemClick: (YearData) -> Unit) :
    BaseQuickAdapter<Year, BaseViewHolder>(R.layout.cloud_adapter_storage, data) {
    override fun convert(helper: BaseViewHolder, item: Year) {
        val dateView: TextView = helper.itemView.findViewById(R.id.dateView)
        val recyclerView: RecyclerView = helper.itemView.findViewById(R.id.recyclerView)
        dateView.text = item.date + "年"
        // GridLayoutManager extends LinearLayoutManager, so setting the orientation works; with 2
        // spans, months fill left then right, row by row.
        val linearManager: LinearLayoutManager = GridLayoutManager(mContext, 2)
        linearManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = linearManager
        // The adapter gets a copy of item.info, but the click reads item.info at the same
        // position, so both rely on the list keeping its order.
        val monthAdapter = MonthAdapter(item.info.toMutableList())
        monthAdapter.setOnItemClickListener { adapter, _, position ->
            onItemClick(item.info[position])
        }
        recyclerView.adapter = monthAdapter
    }

    /**
     * Declared inner so it can reach the outer adapter; it binds each YearData into the same card
     * layout CloudDirAdapter uses.
     */
    inner class MonthAdapter(data: MutableList<YearData>) :
        BaseQuickAdapter<YearData, BaseViewHolder>(R.layout.cloud_adapter_file, data) {
        override fun convert(helper: BaseViewHolder, item: YearData) {
            val cloudMonthView = helper.itemView.findViewById<CloudMonthView>(R.id.cloudMonthView)
            val photoTitle = helper.itemView.findViewById<TextView>(R.id.photoTitle)
            val photoNumber = helper.itemView.findViewById<TextView>(R.id.photoNumber)
            val date = item.yearMonth.split("-")

            // The title is the last '-' part read as a number, so a yearMonth ending in 03 shows
            // 3月; a non-numeric last part throws NumberFormatException.
            photoTitle.text = date.last().toInt().toString() + "月"
            // Counts go in as strings to the same cloud_backup_title format CloudDirAdapter fills.
            photoNumber.text = String.format(
                Locale.getDefault(), mContext.getString(R.string.cloud_backup_title),
                item.imgCount.toString(), item.videoCount.toString()
            )
            cloudMonthView.setData(item.items)
        }

    }
}
