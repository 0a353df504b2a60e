package com.bridarex.cloud.adapter

import android.annotation.SuppressLint
import com.bridarex.cloud.R
import com.bridarex.cloud.data.DayAlbum
import com.bridarex.cloud.view.CloudDayView
import g5.b_2
import g5.c_2

class DayAlbumAdapter(
    data: ArrayList<DayAlbum>,
    private val onItemClick: (Int) -> Unit,
    private val onItemChecked: () -> Unit
) :
    b_2<DayAlbum, c_2>(R.layout.cloud_adapter_day, data) {

    private var selectMode = false
    /**
     * Both flags are passed to every row on the next bind through setData.
     */
    private var selectAll = false
    override fun S(helper: c_2, item: DayAlbum) {
        val cloudDayView = helper.itemView.findViewById<CloudDayView>(R.id.cloudDayView)
        cloudDayView.setOnItemClickListener {
            // Rows hold three entries, so the flat index is index*3 plus the offset inside the
            // row; e.g. index 2, offset 1 gives 7.
            onItemClick.invoke(item.index * 3 + it)
        }
        cloudDayView.setOnItemCheckedListener {
            onItemChecked.invoke()
        }
        cloudDayView.setData(item.index, item.info, selectMode, selectAll)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectMode(mode: Boolean) {
        selectMode = mode
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectAll(selectAll: Boolean) {
        this.selectAll = selectAll
        notifyDataSetChanged()
    }

}
