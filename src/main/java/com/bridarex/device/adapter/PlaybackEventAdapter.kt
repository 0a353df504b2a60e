package com.bridarex.device.adapter

import android.widget.CheckBox

import com.bridarex.device.R

import g5.b_2
import g5.c_2

/**
 * Check changes go to onItemCheckedChange. FilterItem.checked is not written here.
 */
class PlaybackEventAdapter(data: MutableList<FilterItem>, private val onItemCheckedChange: (position: Int, isChecked: Boolean) -> Unit) : b_2<FilterItem, c_2>(R.layout.adapter_baby_playback_event, data) {

    override fun S(helper: c_2, item: FilterItem) {
        val checkBox = helper.itemView.findViewById<CheckBox>(R.id.eventCheckBox)
        checkBox.text = item.title
        checkBox.isChecked = item.checked
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            onItemCheckedChange(helper.l(), isChecked)
        }
    }
}
