package com.bridarex.happy_music.activity

import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import api.CollectApi
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.happy_music.R
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.happy_music.data.MusicDataInfo

/**
 * A music-box album (set with setAlbumInfo before the page opens, as the collect page does): its
 * name and its songs from the server; a tapped song becomes the play list's entry and plays on the
 * device through HappyMusicApp.handlePlayRequest (a VIP album opens the purchase page).
 */
class HappyMusicAlbumActivity : BaseActivity2() {

    private val vipLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        HappyMusicApp.checkPermission(this)
    }

    override fun getLayoutId(): Int = R.layout.happy_music_activity_play

    override fun initData() {
        super.initData()
        val album = albumInfo ?: return
        findViewById<TextView>(R.id.playSongName).text = album.categoryName
        val list = findViewById<ListView>(R.id.playList)
        CollectApi.fetchSongData(this, album.categoryIds ?: album.categoryId) { songs ->
            list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, songs.data.map { it.title.orEmpty() })
            list.setOnItemClickListener { _, _, position, _ ->
                HappyMusicApp.setPlayList(position, songs.data)
                HappyMusicApp.handlePlayRequest(this, vipLauncher, songs.data[position].categoryIds, songs.data[position].pmId)
            }
        }
    }

    companion object {
        private var albumInfo: MusicDataInfo? = null

        fun setAlbumInfo(album: MusicDataInfo) {
            albumInfo = album
        }
    }
}
