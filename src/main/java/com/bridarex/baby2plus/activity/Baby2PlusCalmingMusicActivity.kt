/*
 * Song picker that lists the lullabies from Baby2PlusApp behind an automatic-selection entry,
 * highlights and scrolls to the song passed in as "song_name", and returns the tapped entry's text
 * as the activity result. onLayoutInit drives setup: views are found, songs loaded, title and list
 * wired, then the selection is applied.
 */
package com.bridarex.baby2plus.activity

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.PlayListAdapter
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import ui.common.SpacingItemDecoration

class Baby2PlusCalmingMusicActivity : BaseActivity2() {

    private var songName: String? = null
    private var selectedIndex = 0
    private var songRecyclerView: RecyclerView? = null
    private var songAdapter: PlayListAdapter? = null
    private val songList = ArrayList<String>()

    private fun loadSongs() {
        // Throws if the intent carries no extras; a missing "song_name" only leaves songName null,
        // so no entry matches.
        songName = intent.extras!!.getString("song_name")

        songList.addAll(Baby2PlusApp.getLullabyList())
        // Inserted at index 0, so every lullaby is shifted by one and the auto entry sits at
        // position 0.
        songList.add(0, mContext.resources.getString(R.string.select_song_auto))
    }

    private fun initRecyclerView() {
        songAdapter = PlayListAdapter(mContext, songList)
        songAdapter!!.setCommonOnItemClickListener { _, position, _ ->
            val intent = Intent()
            intent.putExtra("song_name", songList[position])
            setResult(Activity.RESULT_OK, intent)
            onBackPressed()
        }
        val layoutManager = LinearLayoutManager(mContext).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        songRecyclerView!!.layoutManager = layoutManager
        songRecyclerView!!.itemAnimator = DefaultItemAnimator()
        songRecyclerView!!.addItemDecoration(
            SpacingItemDecoration(
                0,
                0
            )
        )
        songRecyclerView!!.adapter = songAdapter
    }

    private fun initTitleBar() {
        val title = findViewById<TitleLayout>(R.id.titleLayout)
        // leftView onClick
        title.setOnLeftViewClickListener { onBackPressed() }
        // rightView onClick
        title.setOnRightViewClickListener { }
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_calming_music
    }

    /**
     * Called-after XML layout loaded into the activity,
     * update views or change the view here
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        songRecyclerView = findViewById(R.id.defaultPlayRecyclerView)

        loadSongs()
        initTitleBar()
        initRecyclerView()
        // The last matching entry wins; with no match selectedIndex stays 0, which selects the
        // auto entry. For example, a song_name equal to the second lullaby gives index 2.
        for (i in songList.indices) {
            if (songList[i] == songName) {
                selectedIndex = i
            }
        }
        songAdapter!!.updateData(songList, selectedIndex)
        songRecyclerView?.scrollToPosition(selectedIndex)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Empties the list the adapter was built on.
        songList.clear()
    }

    override fun onResume() {
        super.onResume()

        Baby2PlusApp.setCurrentActivity(this)
    }
}
