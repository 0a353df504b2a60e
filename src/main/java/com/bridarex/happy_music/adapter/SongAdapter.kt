/*
 * Binds song rows to a cover, a title and a play icon, and highlights the row whose position
 * equals currentPlayIndex while currentPlayState is 1. Covers are loaded straight from their URL
 * with Glide. getItemCount reports two rows more than the data holds, and convert hides any row
 * whose position is past the end of the data.
 */
package com.bridarex.happy_music.adapter

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.happy_music.R
import com.bridarex.happy_music.data.MusicDataInfo

class SongAdapter(priceList: List<MusicDataInfo>) :
    BaseQuickAdapter<MusicDataInfo, BaseViewHolder>(R.layout.happy_music_adapter_song, priceList) {

    private var currentPlayIndex: Int = -1
    private var currentPlayState: Int = -1


    override fun convert(helper: BaseViewHolder, item: MusicDataInfo) {
        // With 5 songs there are 7 rows; positions 5 and 6 are at or past data.size, so they stay
        // blank and invisible.
        val pos = helper.layoutPosition
        if (pos >= this.data.size) {
            helper.itemView.visibility = View.INVISIBLE
            return
        }

        helper.itemView.visibility = View.VISIBLE
        val songIcon = helper.itemView.findViewById<AppCompatImageView>(R.id.songLogo)
        val playIcon = helper.itemView.findViewById<AppCompatImageView>(R.id.songStatus)
        val songName = helper.itemView.findViewById<TextView>(R.id.songName)
        item.coverUrl?.let { url ->
            GlideProvider.getRequestManager(mContext)?.load(url)
                ?.centerCrop()?.into(songIcon)
        }
        songName.text = item.title
        // The playing index is compared with the row's layout position, and only state 1 counts as
        // playing.
        if (currentPlayIndex == pos && currentPlayState == 1) {
            songName.setTextColor(mContext.resources.getColor(R.color.growth_tips_color, null))
            playIcon.background = mContext.resources.getDrawableForDensity(R.drawable.iv_fm_item_play, 0, null)
        } else {
            songName.setTextColor(mContext.resources.getColor(R.color.basis_black, null))
            playIcon.background = mContext.resources.getDrawableForDensity(R.drawable.iv_fm_item_pause, 0, null)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updatePlayState(index: Int, playState: Int) {
        // Because each field starts at -1, no row is highlighted before the first call; each call
        // redraws the whole list, even when nothing has changed.
        currentPlayIndex = index
        currentPlayState = playState
        notifyDataSetChanged()
    }

    // Two extra rows past the data, hidden in convert
    override fun getItemCount(): Int {
        return super.getItemCount() + 2
    }
}
