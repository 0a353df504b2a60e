/*
 * Shows songs as rows with a cover, a title and a play/pause status icon, and adds two blank rows
 * after the data. The host calls updatePlayState with a row position and state, and every row is
 * then rebound. The row at that position, with state 1, gets the highlight color and the play
 * drawable, while every other row shows black text and the pause drawable.
 */
package com.bridarex.happy_music.adapter

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.happy_music.R
import com.bridarex.happy_music.data.MusicDataInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class HappyMusicSongAdapter(priceList: List<MusicDataInfo>)
    : BaseQuickAdapter<MusicDataInfo, BaseViewHolder>(R.layout.happy_music_adapter_song, priceList) {

    /**
     * Stays -1 until updatePlayState is called, so no row is highlighted before then.
     */
    private var playingPosition: Int = -1
    private var playState: Int = -1

    override fun convert(helper: BaseViewHolder, item: MusicDataInfo) {
        // Positions data.size and data.size + 1 are the two extra rows counted by getItemCount.
        val position = helper.layoutPosition

        // 处理占位项或超出范围的位置
        if (position >= data.size) {
            // 对于占位项或超出范围的位置，设置为不可见
            helper.itemView.visibility = View.INVISIBLE
            return
        }

        // 对于有效数据，确保视图可见
        helper.itemView.visibility = View.VISIBLE

        val logo = helper.itemView.findViewById<AppCompatImageView>(R.id.songLogo)
        val status = helper.itemView.findViewById<AppCompatImageView>(R.id.songStatus)
        val name = helper.itemView.findViewById<TextView>(R.id.songName)

        item.coverUrl?.let { iconUrl ->
            GlideProvider.getRequestManager(mContext)?.load(iconUrl)?.centerCrop()?.into(logo)
        }

        name.text = item.title

        // For example, updatePlayState(3, 1) highlights row 3, and updatePlayState(3, 0) turns it
        // back to the default look.
        if (playingPosition == position && playState == 1) {
            name.setTextColor(mContext.resources.getColor(R.color.growth_tips_color, null))
            status.background = mContext.resources.getDrawableForDensity(R.drawable.iv_fm_item_play, 0, null)
        } else {
            name.setTextColor(mContext.resources.getColor(R.color.basis_black, null))
            status.background = mContext.resources.getDrawableForDensity(R.drawable.iv_fm_item_pause, 0, null)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updatePlayState(position: Int, state: Int) {
        playingPosition = position
        playState = state
        // Rebinds every row, so both the old and the new playing row get redrawn.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // 在数据之外多留两项
        return super.getItemCount() + 2
    }
}
