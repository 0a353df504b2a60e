/*
 * Binds recommended music rows to a cover, a title, an optional tag label and a play or pause
 * icon. Covers load the same way as in the album adapter, with a URL tag guarding against rebound
 * rows. updatePlayState records which pmId is playing and redraws the list, and convert compares
 * each row against that stored pair.
 */
package com.bridarex.happy_music.adapter

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.happy_music.R
import com.bridarex.happy_music.data.MusicDataInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ui.miniplayer.AlbumRepository

class HappyMusicRecommendAdapter(musicList: List<MusicDataInfo>) :
    BaseQuickAdapter<MusicDataInfo, BaseViewHolder>(R.layout.happy_music_adapter_recommend, musicList) {

    /**
     * These two fields hold the last play state given to updatePlayState; no row shows the play
     * icon until they are set.
     */
    private var currentPlayId: String = ""
    private var isPlaying: Boolean = false

    private fun setImageBitmap(imageView: AppCompatImageView, logo: Bitmap) {
        MainScope().launch(Dispatchers.Main) {
            try {
                val r = GlideProvider.getRequestManager(mContext)
                r?.load(logo)
                    ?.centerCrop()?.into(imageView)
            } catch (e: Exception) {
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: MusicDataInfo) {
        val songIcon = helper.itemView.findViewById<AppCompatImageView>(R.id.songLogo)
        val playIcon = helper.itemView.findViewById<AppCompatImageView>(R.id.playStatus)
        val songName = helper.itemView.findViewById<TextView>(R.id.songName)
        val songType = helper.itemView.findViewById<TextView>(R.id.songType)
        songIcon.setTag(R.id.songLogo, item.coverUrl)
        item.coverUrl?.let { url ->
            AlbumRepository.loadBitmap(url) {
                if (songIcon.getTag(R.id.songLogo) == url) setImageBitmap(songIcon, it)
            }
        }
        AlbumRepository.setText(songName, item.title)
        val tags = item.tags
        if (tags.isNullOrEmpty()) {
            songType?.visibility = View.GONE
        } else {
            // When there is a comma, only the second part is shown; for example, "pop,calm,night"
            // shows "calm", and "pop," shows an empty label.
            if (tags.contains(",")) {
                val temp = tags.split(",")
                songType?.visibility = View.VISIBLE
                AlbumRepository.setText(songType, temp[1])
            } else {
                songType?.visibility = View.VISIBLE
                AlbumRepository.setText(songType, tags)
            }
        }
        // A row shows the play icon only when its pmId matches currentPlayId and playback is
        // active; every other row shows the pause icon.
        playIcon.background = mContext.resources.getDrawableForDensity(
            if (item.pmId == currentPlayId && isPlaying) R.drawable.iv_fm_item_play else R.drawable.iv_fm_item_pause, 0, null)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updatePlayState(playId: String, playState: Boolean) {
        // Repeating the same id and state does nothing, which avoids redrawing every row.
        if (currentPlayId == playId && isPlaying == playState) {
            return
        }
        isPlaying = playState
        currentPlayId = playId
        notifyDataSetChanged()
    }
}
