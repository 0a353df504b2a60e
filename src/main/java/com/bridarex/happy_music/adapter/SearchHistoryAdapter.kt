package com.bridarex.happy_music.adapter

import android.widget.TextView
import com.bridarex.happy_music.R
import g5.b_2
import g5.c_2

/**
 * 搜索历史adapter
 */
class SearchHistoryAdapter(priceList: MutableList<String>) :
    b_2<String, c_2>(R.layout.happy_music_adapter_search_history, priceList) {
    /**
     * Single line plus the selected state lets a marquee ellipsis, where the layout sets one,
     * scroll long names.
     */
    override fun S(helper: c_2, item: String) {
        val songName = helper.itemView.findViewById<TextView>(R.id.songName)
        songName.isSingleLine = true
        songName.isSelected = true
        songName.text = item
    }
}
