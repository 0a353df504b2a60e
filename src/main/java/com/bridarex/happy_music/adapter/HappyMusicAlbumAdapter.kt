/*
 * Binds album rows to a cover image, an album name and a song count. The cover bitmap comes from
 * AlbumRepository.loadBitmap and is drawn through Glide inside a main-thread coroutine. A view tag
 * holding the cover URL keeps a late callback from drawing onto a row that has since been rebound
 * to another album.
 */
package com.bridarex.happy_music.adapter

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

class HappyMusicAlbumAdapter(albumList: List<MusicDataInfo>) :
    BaseQuickAdapter<MusicDataInfo, BaseViewHolder>(R.layout.happy_music_adapter_album, albumList) {

    /**
     * Each call launches on a new MainScope with the main dispatcher, so the loadBitmap callback
     * can arrive on any thread; any exception from Glide is swallowed.
     */
    private fun setImageBitmap(imageView: AppCompatImageView, logo: Bitmap) {
        MainScope().launch(Dispatchers.Main) {
            try {
                val r = GlideProvider.getRequestManager(mContext)
                r?.load(logo)
                    ?.centerCrop()?.into(imageView)
            } catch (e: Exception) {
                // Ignore failed
            }
        }
    }


    override fun convert(helper: BaseViewHolder, item: MusicDataInfo?) {
        if (item == null) {
            // A null item keeps its slot in the list but is not shown.
            helper.itemView.visibility = View.INVISIBLE
            return
        }

        helper.itemView.visibility = View.VISIBLE

        val songIcon = helper.itemView.findViewById<AppCompatImageView>(R.id.songLogo)
        val songName = helper.itemView.findViewById<TextView>(R.id.songName)
        val songCount = helper.itemView.findViewById<TextView>(R.id.songNumbers)
        // The tag is stored before the load begins, so the callback can check that the view still
        // belongs to this URL.
        songIcon.setTag(R.id.songLogo, item.coverUrl)
        item.coverUrl?.let { url ->
            AlbumRepository.loadBitmap(url) {
                // If the row was rebound to a different cover while the bitmap loaded, the tag no
                // longer matches and the bitmap is dropped.
                if (songIcon.getTag(R.id.songLogo) == url) setImageBitmap(songIcon, it)
            }
        }
        // A missing count shows as 0; for example, 12 songs gives "12" followed by the resource
        // suffix.
        songCount.text = "${item.musicCount ?: 0}${mContext.resources.getString(R.string.default_music_list_sum)}"
        AlbumRepository.setText(songName, item.categoryName)
    }
}
