/*
 * Binds song rows: each shows its cover through Glide, its title cut at the first ".mp3", and a
 * play or pause icon. The adapter holds one selected position and one play state. updatePlayState
 * stores both and rebinds every row, and convert highlights only the row whose layout position
 * equals the selected one while playState is 1.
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

class MusicAdapter(priceList: MutableList<MusicDataInfo>) :
    BaseQuickAdapter<MusicDataInfo, BaseViewHolder>(
        R.layout.happy_music_adapter_appease, priceList
    ) {

    /**
     * Both start at -1, so no row is highlighted until updatePlayState is called.
     */
    private var selectedPosition = -1
    private var playState = -1

    override fun convert(helper: BaseViewHolder, item: MusicDataInfo) {
        // Rows where helper.layoutPosition reaches data.size are hidden but keep their space, and nothing from
        // item is bound to them.
        if (helper.layoutPosition >= data.size) {
            helper.itemView.visibility = View.INVISIBLE
            return
        } else {
            helper.itemView.visibility = View.VISIBLE
        }

        val songLogo = helper.itemView.findViewById<AppCompatImageView>(R.id.songLogo)
        val songStatus = helper.itemView.findViewById<AppCompatImageView>(R.id.songStatus)
        val songName = helper.itemView.findViewById<TextView>(R.id.songName)
        item.coverUrl?.let {
            GlideProvider.getRequestManager(mContext)?.load(it)?.centerCrop()?.into(songLogo)
        }

        // "intro.mp3" becomes "intro", a title without ".mp3" gives an empty name, and a null
        // title leaves the name null.
        val trimmedName = item.title?.let { title ->
            if (title.contains(".mp3"))
                title.substring(0, title.indexOf(".mp3"))
            else ""
        }
        songName.text = trimmedName


        // playState 为 1 表示正在播放
        if (selectedPosition == helper.layoutPosition && playState == 1) {
            songName.setTextColor(mContext.resources.getColor(R.color.app_color, null))
            songStatus.background =
                mContext.resources.getDrawableForDensity(R.drawable.iv_fm_item_play, 0, null)
        } else {
            songName.setTextColor(mContext.resources.getColor(R.color.basis_black, null))
            songStatus.background =
                mContext.resources.getDrawableForDensity(R.drawable.iv_fm_item_pause, 0, null)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updatePlayState(selectedPosition: Int, playState: Int) {
        this.selectedPosition = selectedPosition
        this.playState = playState
        // Every row is rebound, so the newly selected row and the one highlighted before both pick
        // up their new colour and icon.
        notifyDataSetChanged()
    }

}
