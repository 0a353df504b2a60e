package com.bridarex.happy_music.activity

import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.happy_music.R
import com.bridarex.happy_music.app.HappyMusicApp

/**
 * The music box's player page: the play list HappyMusicApp holds, the song the device plays (its
 * GET_MP3_PLAYINFO replies) and the list entry in play. A tap plays the song on the device through
 * HappyMusicApp.handlePlayRequest (a VIP album opens the purchase page, whose return checks the
 * permission again); "isPlayNewSong" plays the chosen entry at once.
 */
class HappyMusicPlayActivity : BaseActivity2() {

    private var songView: TextView? = null
    private var listView: ListView? = null

    private val vipLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        HappyMusicApp.checkPermission(this)
    }

    override fun getLayoutId(): Int = R.layout.happy_music_activity_play

    override fun onLayoutInit() {
        super.onLayoutInit()
        songView = findViewById(R.id.playSongName)
        listView = findViewById(R.id.playList)
        val titles = HappyMusicApp.musicList.map { it.title.orEmpty() }
        listView?.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        listView?.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, titles)
        listView?.setOnItemClickListener { _, _, position, _ -> play(position) }
        HappyMusicApp.playIndexLiveData.observe(this) { index ->
            if (index != null && index in titles.indices) listView?.setItemChecked(index, true)
        }
        HappyMusicApp.mp3InfoLiveData.observe(this) { info -> songView?.text = info?.mp3_name.orEmpty() }
        if (intent.getBooleanExtra("isPlayNewSong", false)) {
            play(HappyMusicApp.playIndexLiveData.value ?: 0)
        }
    }

    private fun play(position: Int) {
        val song = HappyMusicApp.musicList.getOrNull(position) ?: return
        HappyMusicApp.playIndexLiveData.value = position
        HappyMusicApp.handlePlayRequest(this, vipLauncher, song.categoryId, song.pmId)
    }
}
