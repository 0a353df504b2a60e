/*
 * Shows a list of lullabies headed by an automatic-choice entry, marks the song the caller passed
 * under "song_name", and hands the tapped entry back as an OK result. onLayoutInit fills songList
 * first, then builds the adapter over it, then finds the incoming name's index. It gives the list
 * and that index to the adapter and scrolls to the row. songList is shared by the adapter, the
 * click handler and onDestroy, which empties it.
 */
package com.bridarex.baby2new.activity

import app.obvera.adapter.SongAdapter
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import ui.common.SpacingItemDecoration

class Baby2NewCalmingMusicActivity : BaseActivity2() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SongAdapter
    private val songList = ArrayList<String>()
    private var songName: String? = null
    private var selectedIndex = 0

    override fun getLayoutId(): Int = R.layout.baby2new_activity_calming_music

    override fun onLayoutInit() {
        super.onLayoutInit()
        recyclerView = findViewById(R.id.defaultPlayRecyclerView)
        loadSongs()
        initTitleLayout()
        setupRecyclerView()

        // Keeps the last matching index. When nothing matches, or the name is null, selectedIndex
        // stays 0, which is the automatic entry. Example: [auto, A, B] with the name "B" gives 2.
        var i = 0
        for (item in songList) {
            if (item == songName) {
                selectedIndex = i
            }
            i++
        }
        adapter.updateItems(songList, selectedIndex)
        recyclerView.scrollToPosition(selectedIndex)
    }

    private fun loadSongs() {
        val intent = intent.extras
        // The !! throws when the activity is started without extras, so callers have to supply a
        // bundle.
        songName = intent!!.getString("song_name")
        songList.addAll(Baby2NewApp.getLullabyList())
        // The automatic choice is always the first entry
        songList.add(0, mContext.resources.getString(R.string.select_song_auto))
    }

    private fun initTitleLayout() {
        val titleLayout: TitleLayout = findViewById(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener { onTitleLeftClick(it) }
        titleLayout.setOnRightViewClickListener { onTitleRightClick(it) }
    }
    private fun onTitleLeftClick(view: View) {
        onBackPressed()
    }

    private fun onTitleRightClick(view: View) {
    }

    private fun setupRecyclerView() {
        adapter = SongAdapter(mContext, songList)
        adapter.setCommonOnItemClickListener(this::onSongClick)
        val layoutManager = LinearLayoutManager(mContext)
        layoutManager.setOrientation(RecyclerView.VERTICAL)
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.addItemDecoration(SpacingItemDecoration(0, 0))
        recyclerView.adapter = adapter
    }

    /**
     * Position indexes songList directly, so tapping row 0 returns the automatic label's text.
     * onBackPressed then closes the screen with the result already set.
     */
    private fun onSongClick(view: View?, position: Int, obj: Any?) {
        val intent = Intent()
        intent.putExtra("song_name", songList[position])
        setResult(Activity.RESULT_OK, intent)
        onBackPressed()
    }


    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        songList.clear()
    }


}
