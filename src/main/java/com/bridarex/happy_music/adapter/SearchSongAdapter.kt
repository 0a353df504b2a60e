/*
 * Renders search results, one row per song, with its title, a formatted duration and a VIP icon
 * that is always shown. When a keyword is set, the title goes through AlbumRepository's
 * highlighting with two colors instead of being set as plain text. filterSongs stores the keyword
 * before swapping in the new data, so every row bound from that data sees the same keyword.
 */
package com.bridarex.happy_music.adapter

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.happy_music.R
import com.bridarex.happy_music.data.MusicDataInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import ui.miniplayer.AlbumRepository
import com.blankj.utilcode.util.ColorUtils
import java.util.ArrayList

/**
 * 搜索出来的歌曲信息
 */
class SearchSongAdapter(priceList: MutableList<MusicDataInfo>) :
    BaseQuickAdapter<MusicDataInfo, BaseViewHolder>(R.layout.happy_music_adapter_search_song, priceList) {
    /**
     * Null or empty means titles are shown without highlighting.
     */
    var keyword: String?=null
    override fun convert(helper: BaseViewHolder, item: MusicDataInfo) {
        val vipView = helper.itemView.findViewById<AppCompatImageView>(R.id.vipView)
        val songName = helper.itemView.findViewById<TextView>(R.id.songName)
        val songDuration = helper.itemView.findViewById<TextView>(R.id.songDuration)
        vipView.visibility = View.VISIBLE

        // `it` may be null here, and isNullOrEmpty covers that case.
        keyword.let {
            if (it.isNullOrEmpty()){
                songName.text = item.title
            }else{
                AlbumRepository.highlightKeyword(
                    songName,
                    it, item.title,
                    ColorUtils.getColor(R.color.basis_black),
                    ColorUtils.getColor(R.color.pic_delete_red)
                )
            }

        }
        AlbumRepository.applyTextStyle(
            songName,
            null
        )
        // A missing duration becomes "0" and so 0; a non-numeric string makes toInt throw
        // NumberFormatException during binding.
        songDuration.text = AlbumRepository.formatDuration((item.duration ?: "0").toInt())
    }

    /*记录关键字并替换数据*/
    fun filterSongs(keyword: String, data: ArrayList<MusicDataInfo>) {
        // Set before setNewData so the rows rebound by the new list already use this keyword.
        this.keyword=keyword;
        data.let {
           super.setNewData(data)
        }
    }
}
