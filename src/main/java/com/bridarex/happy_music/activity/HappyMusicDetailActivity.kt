/*
 * Builds the music box home from two independent requests, recommended songs and albums, and each
 * list fills in when its own reply arrives. A song tap hands the whole recommended list and the
 * tapped index to HappyMusicApp before the play request. An album tap stores the album statically
 * in HappyMusicAlbumActivity before starting that page. The mini player and the recommended rows
 * follow mp3InfoLiveData, so they show what the device reports rather than the last tap.
 */
package com.bridarex.happy_music.activity

import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.CollectApi
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.happy_music.R
import com.bridarex.happy_music.adapter.HappyMusicAlbumAdapter
import com.bridarex.happy_music.adapter.HappyMusicRecommendAdapter
import com.bridarex.happy_music.app.HappyMusicApp
import ui.miniplayer.MiniPlayerWidget

/**
 * The music box's home, as the live tabs open it once HappyMusicApp holds their camera: the songs
 * the server recommends (a tap plays the song on the device through HappyMusicApp.handlePlayRequest,
 * the list becoming the play list) and its albums (a tap opens HappyMusicAlbumActivity), the mini
 * player of what the device plays, and the entries to the collection and the timer.
 */
class HappyMusicDetailActivity : BaseActivity2() {

    /**
     * One launcher shared by the mini player and every play request, so a return from the purchase
     * page runs checkPermission.
     */
    private var activityLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Null until the recommend reply arrives; until then the playing-state observer skips it.
     */
    private var recommendAdapter: HappyMusicRecommendAdapter? = null
    private val playerHelper = MiniPlayerWidget()

    override fun getLayoutId() = R.layout.happy_music_activity_detail

    override fun initViews() {
        super.initViews()
        // Made first because attachTo and the play requests below both take this launcher.
        activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            HappyMusicApp.checkPermission(this)
        }
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { onBackPressedDispatcher.onBackPressed() }
        findViewById<View>(R.id.collectView).setOnClickListener {
            ActivityNavigator.start(this, HappyMusicCollectActivity::class.java, null)
        }
        findViewById<View>(R.id.timerView).setOnClickListener {
            ActivityNavigator.start(this, HappyMusicTimerActivity::class.java, null)
        }
        playerHelper.attachTo(this, activityLauncher, findViewById<ConstraintLayout>(R.id.parentLayout))
    }

    override fun initData() {
        super.initData()
        CollectApi.fetchRecommendList(this) { songs ->
            recommendAdapter = HappyMusicRecommendAdapter(songs).apply {
                setOnItemClickListener { _, _, position ->
                    HappyMusicApp.setPlayList(position, songs)
                    HappyMusicApp.handlePlayRequest(this@HappyMusicDetailActivity, activityLauncher, songs[position].categoryIds, songs[position].pmId)
                }
            }
            findViewById<RecyclerView>(R.id.recommendRecyclerView).apply {
                layoutManager = LinearLayoutManager(this@HappyMusicDetailActivity)
                adapter = recommendAdapter
            }
        }
        // Runs alongside the recommend request, with neither waiting for the other, so the two
        // lists may fill in either order.
        CollectApi.fetchAlbumList(this) { albums ->
            findViewById<RecyclerView>(R.id.albumRecyclerView).apply {
                // Three albums to a row.
                layoutManager = GridLayoutManager(this@HappyMusicDetailActivity, 3)
                adapter = HappyMusicAlbumAdapter(albums).apply {
                    setOnItemClickListener { _, _, position ->
                        HappyMusicAlbumActivity.setAlbumInfo(albums[position])
                        ActivityNavigator.start(this@HappyMusicDetailActivity, HappyMusicAlbumActivity::class.java, null)
                    }
                }
            }
        }
    }

    override fun observePlaying() {
        super.observePlaying()
        // Each device report refreshes the mini player and marks the recommended row whose id
        // matches play_id. An mp3_state of 1 counts as playing, and any other value as not
        // playing.
        HappyMusicApp.mp3InfoLiveData.observe(this) {
            playerHelper.bindMp3Info(it)
            recommendAdapter?.updatePlayState(it.play_id, it.mp3_state == 1)
        }
    }
}
