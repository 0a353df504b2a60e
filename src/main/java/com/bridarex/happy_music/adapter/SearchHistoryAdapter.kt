/*
 * Shows each search-history string as a single selected line in the row's songName view.
 */
package com.bridarex.happy_music.adapter

import android.widget.TextView
import com.bridarex.happy_music.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 搜索历史adapter
 */
class SearchHistoryAdapter(priceList: MutableList<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.happy_music_adapter_search_history, priceList) {
    override fun convert(helper: BaseViewHolder, item: String) {
        val songName = helper.itemView.findViewById<TextView>(R.id.songName)
        songName.isSingleLine = true
        // Single-line plus selected state is what lets a marquee ellipsize scroll a long entry, if
        // the layout sets one.
        songName.isSelected = true
        songName.text = item
    }
}
