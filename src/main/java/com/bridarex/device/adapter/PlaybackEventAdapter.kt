/*
 * Binds playback event filters to checkbox rows, showing each entry's event text and checked flag,
 * and reports user toggles to the callback given at construction.
 */
package com.bridarex.device.adapter

import android.widget.CheckBox

import com.bridarex.device.R

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * Check changes go to onItemCheckedChange. PlaybackFilterData.checked is not written here.
 */
class PlaybackEventAdapter(data: MutableList<PlaybackFilterData>, private val onItemCheckedChange: (position: Int, isChecked: Boolean) -> Unit) : BaseQuickAdapter<PlaybackFilterData, BaseViewHolder>(R.layout.adapter_baby_playback_event, data) {

    override fun convert(helper: BaseViewHolder, item: PlaybackFilterData) {
        val checkBox = helper.itemView.findViewById<CheckBox>(R.id.eventCheckBox)
        checkBox.text = item.event
        checkBox.isChecked = item.checked
        // The position is read from layoutPosition when the change happens, not captured at bind
        // time, so it follows the row if it has moved since.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            onItemCheckedChange(helper.layoutPosition, isChecked)
        }
    }
}
