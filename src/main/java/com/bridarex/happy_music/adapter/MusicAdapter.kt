package com.bridarex.happy_music.adapter

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.happy_music.R
import com.bridarex.happy_music.data.MusicDataInfo
import g5.b_2
import g5.c_2

class MusicAdapter(priceList: MutableList<MusicDataInfo>) :
    b_2<MusicDataInfo, c_2>(
        R.layout.happy_music_adapter_appease, priceList
    ) {

    /**
     * Both start at -1, so no row is highlighted until updatePlayState is called.
     */
    private var selectedPosition = -1
    private var playState = -1

    override fun S(helper: c_2, item: MusicDataInfo) {
        // Rows where helper.l() reaches W().size are hidden but keep their space, and nothing from
        // item is bound to them.
        if (helper.l() >= W().size) {
            helper.itemView.visibility = View.INVISIBLE
            return
        } else {
            helper.itemView.visibility = View.VISIBLE
        }

        val songLogo = helper.itemView.findViewById<AppCompatImageView>(R.id.songLogo)
        val songStatus = helper.itemView.findViewById<AppCompatImageView>(R.id.songStatus)
        val songName = helper.itemView.findViewById<TextView>(R.id.songName)
        item.coverUrl?.let {
            GlideProvider.getRequestManager(y_3)?.load(it)?.c()?.into(songLogo)
        }

        // The name is cut at the first ".mp3", so "song.mp3" shows "song". A title without ".mp3"
        // shows empty text, and a null title sets null.
        val trimmedName = item.title?.let { title ->
            if (title.contains(".mp3"))
                title.substring(0, title.indexOf(".mp3"))
            else ""
        }
        songName.text = trimmedName


        // playState 为 1 表示正在播放
        if (selectedPosition == helper.l() && playState == 1) {
            songName.setTextColor(y_3.resources.getColor(R.color.app_color, null))
            songStatus.background =
                y_3.resources.getDrawableForDensity(R.drawable.iv_fm_item_play, 0, null)
        } else {
            songName.setTextColor(y_3.resources.getColor(R.color.basis_black, null))
            songStatus.background =
                y_3.resources.getDrawableForDensity(R.drawable.iv_fm_item_pause, 0, null)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updatePlayState(selectedPosition: Int, playState: Int) {
        // Any playState other than 1 shows the selected row as paused too.
        this.selectedPosition = selectedPosition
        this.playState = playState
        l()
    }

}
