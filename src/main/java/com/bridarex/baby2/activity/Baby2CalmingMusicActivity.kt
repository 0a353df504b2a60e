/*
 * Shows a selectable list of lullabies and returns the chosen one to the caller. The list is built
 * from the app's lullaby list with an auto-select entry put first at index 0, and the intent's
 * "song_name" extra picks the starting row. The RecyclerView and adapter are then set up, the
 * passed-in song is marked selected and the list scrolls to it. Tapping a row sends that entry
 * back under the same "song_name" key with RESULT_OK and closes the screen.
 */
package com.bridarex.baby2.activity

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.adapter.PlayListAdapter
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import ui.common.SpacingItemDecoration

class Baby2CalmingMusicActivity : BaseActivity2() {
    private var recyclerView: RecyclerView? = null
    private var adapter: PlayListAdapter? = null
    private var songName: String? = null
    private var selectedIndex = 0
    private val songList = ArrayList<String>()

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_calming_music
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        recyclerView = findViewById(R.id.defaultPlayRecyclerView)
        // Must run before setupRecyclerView, since the adapter is built over songList, and before
        // the search below.
        initSongList()
        setupTitleLayout()
        setupRecyclerView()
        // Select the song that was passed in
        for (i in 0 until songList.size) {
            // With no match selectedIndex stays 0, the auto-select entry. If the name appears
            // twice the later index wins; for example, matches at 2 and 5 select 5.
            if (songList[i] == songName) {
                selectedIndex = i
            }
        }
        adapter!!.updateItems(songList, selectedIndex)
        recyclerView?.scrollToPosition(selectedIndex)
    }

    private fun initSongList() {
        val bundle = intent.extras
        // Requires the intent to carry extras. A missing "song_name" leaves songName null, which
        // matches no entry.
        songName = bundle!!.getString("song_name")
        songList.addAll(Baby2App.getLullabyList())
        songList.add(0, mContext.resources.getString(R.string.select_song_auto))
    }

    /**
     * The position i indexes songList directly, so the adapter's rows must stay in the same order
     * as this list.
     */
    private fun onSongItemClick(activity: Baby2CalmingMusicActivity, view: View?, i: Int, o: Any?) {
        val intent = Intent()
        intent.putExtra("song_name", activity.songList[i])
        activity.setResult(RESULT_OK, intent)
        activity.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        songList.clear()
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
    }

    private fun setupRecyclerView() {
        adapter = PlayListAdapter(mContext, songList)
        adapter!!.setCommonOnItemClickListener { view: View, i: Int, o: Any? ->
            onSongItemClick(this, view, i, o)
        }
        val layoutManager = LinearLayoutManager(mContext)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.addItemDecoration(SpacingItemDecoration(0, 0))
        recyclerView!!.adapter = adapter
    }

    private fun setupTitleLayout() {
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener { view ->
            onBackClick(this, view)
        }
        titleLayout.setOnRightViewClickListener { view ->
            onRightClick(view)
        }
    }

    private fun onBackClick(activity: Baby2CalmingMusicActivity, view: View?) {
        activity.onBackPressed()
    }

    private fun onRightClick(view: View?) {}
}
