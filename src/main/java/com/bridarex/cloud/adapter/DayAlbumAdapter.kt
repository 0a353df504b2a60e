/*
 * Binds each DayAlbum row to a CloudDayView, passing its row index, items and the adapter's two
 * select flags. The view's per-cell click is turned into a flat position. Changing select mode or
 * select-all rebinds every row.
 */
package com.bridarex.cloud.adapter

import android.annotation.SuppressLint
import com.bridarex.cloud.R
import com.bridarex.cloud.data.DayAlbum
import com.bridarex.cloud.view.CloudDayView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class DayAlbumAdapter(
    data: ArrayList<DayAlbum>,
    private val onItemClick: (Int) -> Unit,
    private val onItemChecked: () -> Unit
) :
    BaseQuickAdapter<DayAlbum, BaseViewHolder>(R.layout.cloud_adapter_day, data) {

    private var selectMode = false
    private var selectAll = false
    override fun convert(helper: BaseViewHolder, item: DayAlbum) {
        val cloudDayView = helper.itemView.findViewById<CloudDayView>(R.id.cloudDayView)
        cloudDayView.setOnItemClickListener {
            // The flat position counts three cells per row: row index 2 with cell 1 gives 2 * 3 +
            // 1 = 7.
            onItemClick.invoke(item.index * 3 + it)
        }
        cloudDayView.setOnItemCheckedListener {
            onItemChecked.invoke()
        }
        // The flags are read at bind time, which is why both setters below call a full rebind.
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
