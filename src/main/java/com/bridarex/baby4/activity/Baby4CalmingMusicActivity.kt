/*
 * Shows the lullaby list from Baby4App with an automatic-selection entry on top, and highlights
 * and scrolls to the song named in the "song_name" extra. Tapping a row returns that row's text in
 * a RESULT_OK intent under the same key and closes the screen. onLayoutInit must run loadSongs
 * before initRecyclerView, and both before updateData.
 */
package com.bridarex.baby4.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.PlayAdapter
import ui.common.SpacingItemDecoration
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout

/**
 * 安抚音乐选择页面
 */
class Baby4CalmingMusicActivity : BaseActivity2() {

    override fun getLayoutId(): Int {
        return R.layout.baby4_activity_calming_music
    }

    var songRecyclerView: RecyclerView? = null
    var songAdapter: PlayAdapter? = null
    val songList = ArrayList<String>()
    var selectedSong: String? = null
    /**
     * Defaults to 0, the automatic entry, when the passed name matches no row.
     */
    var selectedIndex = 0

    override fun onLayoutInit() {
        super.onLayoutInit()
        songRecyclerView = findViewById(R.id.defaultPlayRecyclerView)

        // 初始化数据
        loadSongs()
        // 初始化title bar
        initTitleBar()
        // 初始化recyclerView
        initRecyclerView()
        // 标记选中状态
        for (position in songList.indices) {
            if (songList[position] == selectedSong) {
                selectedIndex = position
            }
        }
        // songAdapter is only non-null after initRecyclerView has run.
        songAdapter!!.updateData(songList, selectedIndex)
        songRecyclerView?.scrollToPosition(selectedIndex)
    }

    private fun loadSongs() {
        // The activity must be started with extras. A missing key gives null, which matches no
        // row.
        selectedSong = intent.extras!!.getString("song_name")
        songList.addAll(Baby4App.getLullabyList())
        // Inserting at index 0 after the lullabies shifts each of them down by one. For example,
        // [A, B] becomes [auto, A, B], and a passed "B" selects index 2.
        songList.add(0, mContext.resources.getString(R.string.select_song_auto))
    }

    private fun initTitleBar() {
        val activity: Baby4CalmingMusicActivity = this
        val titleLayout: TitleLayout = findViewById(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener { v ->
            onTitleBackClick(activity, v)
        }
        titleLayout.setOnRightViewClickListener { v ->
            onTitleRightClick(v)
        }
    }

    private fun initRecyclerView() {
        val activity: BaseActivity2 = mContext
        songAdapter = PlayAdapter(activity, songList)
        songAdapter!!.setCommonOnItemClickListener { view, position, musicBean ->
            onSongSelected(this, view, position, musicBean)
        }
        val layoutManager = LinearLayoutManager(mContext)
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        songRecyclerView!!.setLayoutManager(layoutManager)
        songRecyclerView!!.setItemAnimator(DefaultItemAnimator())
        songRecyclerView!!.addItemDecoration(SpacingItemDecoration(0, 0))
        songRecyclerView!!.setAdapter(songAdapter)
    }

    override fun onResume() {
        super.onResume()
        Baby4App.addActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The list is emptied once the screen is destroyed, so the adapter must not be used after
        // that.
        songList.clear()
    }

    companion object {
        private fun onTitleRightClick(v: View?) {
        }

        @JvmStatic
        fun onTitleBackClick(activity: Baby4CalmingMusicActivity, v: View?) {
            activity.finish()
        }

        @JvmStatic
        fun onSongSelected(
            activity: Baby4CalmingMusicActivity,
            view: View?,
            position: Int,
            musicBean: Any?
        ) {
            val intent = Intent()
            // Row 0 returns the automatic-entry label text itself, not an empty value.
            intent.putExtra("song_name", activity.songList[position])
            activity.setResult(Activity.RESULT_OK, intent)
            // The result is set first, so it is delivered when the back dispatch closes the
            // screen.
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}
