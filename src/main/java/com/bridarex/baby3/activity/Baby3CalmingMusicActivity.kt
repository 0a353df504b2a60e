/*
 * Shows a list of lullabies to pick from and returns the chosen name to the caller. The caller
 * must put "song_name" in the extras. The list is Baby3App's lullabies with an automatic-choice
 * entry inserted at index 0, and the entry matching the passed name is preselected and scrolled
 * to. Tapping a row sets RESULT_OK with that row's text under "song_name" and closes the screen.
 */
package com.bridarex.baby3.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import ui.common.SpacingItemDecoration
import app.obvera.adapter.SongAdapter

class Baby3CalmingMusicActivity : BaseActivity2() {
    // 选中索引
    private var mSelectedIndex = 0

    // 歌曲列表
    private val songs: ArrayList<String> = ArrayList()

    // 歌曲名称
    private var songName: String? = null

    // 适配器
    private lateinit var mAdapter: SongAdapter

    // 显示列表
    private lateinit var recyclerView: RecyclerView
    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_calming_music
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        recyclerView = findViewById(R.id.defaultPlayRecyclerView)
        loadSongs()
        initTitle()
        initAdapter()
        // If the name appears twice, the last match wins. If nothing matches, including a null
        // name, index 0 (the automatic entry) stays selected.
        for (i in songs.indices) {
            if (songs[i] == songName) {
                mSelectedIndex = i
            }
        }
        mAdapter.updateItems(songs, mSelectedIndex)
        recyclerView.scrollToPosition(mSelectedIndex)
    }

    private fun loadSongs() {
        val bundle = intent.extras
        // The !! throws if the screen was started without extras.
        songName = bundle!!.getString("song_name")
        songs.addAll(Baby3App.getLullabyList())
        // Inserted after the lullabies so it ends up first, shifting every lullaby's index by one.
        songs.add(0, mContext.resources.getString(R.string.select_song_auto))
    }

    private fun initAdapter() {
        mAdapter = SongAdapter(mContext, songs)
        mAdapter.setCommonOnItemClickListener { view, position, any ->
            onSongClick(
                view,
                position,
                any
            )
        }
        val linearLayoutManager = LinearLayoutManager(mContext)
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        recyclerView.setLayoutManager(linearLayoutManager)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        recyclerView.addItemDecoration(SpacingItemDecoration(0, 0))
        recyclerView.setAdapter(mAdapter)
    }

    private fun onSongClick(view: View, position: Int, any: Any) {
        val intent = Intent()
        // The position indexes the same list given to the adapter, so the returned name is the
        // tapped row's text.
        intent.putExtra("song_name", songs[position])
        setResult(Activity.RESULT_OK, intent)
        // setResult runs first, so the result is in place when the screen closes.
        onBackPressed()
    }

    private fun initTitle() {
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener { view -> onBackClick(view) }
        titleLayout.setOnRightViewClickListener { view -> onRightClick(view) }
    }

    private fun onRightClick(view: View) {}
    private fun onBackClick(view: View) {
        onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        songs.clear()
    }

    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
    }
}
