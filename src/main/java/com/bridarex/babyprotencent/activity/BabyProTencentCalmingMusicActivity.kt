/*
 * Shows a lullaby picker and returns the chosen name to the caller as an activity result.
 * onLayoutInit sets things up in a fixed order: it finds the list view, builds songList from the
 * launching intent and the app's lullaby list, wires the title bar and adapter, then highlights
 * and scrolls to the song named in the intent. A tap hands the chosen name back and closes the
 * screen.
 */
package com.bridarex.babyprotencent.activity

import app.message.SongListAdapter
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import ui.common.SpacingItemDecoration

class BabyProTencentCalmingMusicActivity : BaseActivity2() {

    /**
     * Assigned in onLayoutInit before setupRecyclerView runs, because the adapter and layout
     * manager are attached to it there.
     */
    lateinit var recyclerView: RecyclerView;
    lateinit var adapter: SongListAdapter
    var songName: String? = null
    var selectedIndex = 0
    val songList = ArrayList<String>()

    private fun loadSongs() {
        val bundle = intent.extras
        // The launching intent must carry extras, or this throws; a missing "song_name" key just
        // leaves songName null.
        songName = bundle!!.getString("song_name")
        songList.addAll(BabyProTencentApp.getLullabyList())
        // Index 0 is always the localized "auto" entry, so every song from BabyProTencentApp.getLullabyList()
        // sits one position later in this list.
        songList.add(0, currentActivity.resources.getString(R.string.select_song_auto))
    }

    private fun setupRecyclerView() {
        adapter = SongListAdapter(currentActivity, songList)
        adapter.setCommonOnItemClickListener { v, position, data ->
            onSongItemClick(
                v,
                position,
                data
            )
        }
        val layoutManager = LinearLayoutManager(currentActivity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.addItemDecoration(SpacingItemDecoration(0, 0))
        recyclerView.adapter = adapter
    }

    /**
     * Returns the tapped row's text under "song_name" with RESULT_OK. Position 0 returns the
     * localized auto label, not a song title.
     */
    private fun onSongItemClick(v: View?, position: Int, data: Any?) {
        val intent = Intent()
        intent.putExtra("song_name", songList[position])
        setResult(Activity.RESULT_OK, intent)
        onBackPressed()
    }

    private fun setupTitleLayout() {
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener { view -> finishActivity(view) }
        titleLayout.setOnRightViewClickListener { v -> onRightViewClick(v) }
    }

    private fun finishActivity(view: View?) {
        onBackPressed()
    }

    private fun onRightViewClick(v: View?) {}
    override fun getLayoutId() = R.layout.babyprotencent_activity_calming_music

    override fun onLayoutInit() {
        super.onLayoutInit()
        recyclerView = findViewById(R.id.defaultPlayRecyclerView)
        loadSongs()
        setupTitleLayout()
        // The adapter is created here, so the selection loop below must run after this call.
        setupRecyclerView()
        val count = songList.size
        // The loop does not stop at the first match, so if a name appears twice the last one wins.
        // If nothing matches, selectedIndex stays 0, the auto entry. Example: ["auto", "A", "B"]
        // with songName "B" gives selectedIndex 2.
        for (i in 0 until count) {
            if (songList[i] == songName) {
                selectedIndex = i
            }
        }
        adapter.updateSongs(songList, selectedIndex)
        recyclerView.scrollToPosition(selectedIndex)
    }

    override fun onDestroy() {
        super.onDestroy()
        songList.clear()
    }

    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this)
    }
}
