/*
 * Shows the user's collected songs and albums in two tabs that share one RecyclerView. Each tab
 * keeps its own list and page counter. Pull-to-refresh and load-more go to whichever radio button
 * is checked, fetch a page through CollectApi, then rebuild that tab's adapter, count label and
 * empty view. Both lists reload from page 1 on every onResume. A tap plays a song or opens an
 * album, a child click removes the item from the collection by position, and a mini player follows
 * the track HappyMusicApp publishes.
 */
package com.bridarex.happy_music.activity

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SpanUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.happy_music.R
import com.bridarex.happy_music.adapter.AlbumAdapter
import com.bridarex.happy_music.adapter.SongCollectAdapter
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.happy_music.data.CollectDetail
import com.bridarex.happy_music.data.MusicDataInfo
import com.bridarex.happy_music.manager.CollectType

import ui.miniplayer.MiniPlayerWidget

import api.CollectApi

class HappyMusicCollectActivity : BaseActivity2() {

    private var titleLayout: TitleLayout? = null
    private var collectSelectGroup: RadioGroup? = null
    private var songRadio: RadioButton? = null
    private var albumRadio: RadioButton? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null

    private var songAdapter: SongCollectAdapter? = null
    private var albumAdapter: AlbumAdapter? = null
    // 0 = song tab, 1 = album tab
    private var currentType = 0
    /**
     * Registered in initViews, before the activity is started, as the Activity Result API
     * requires; its callback ignores the result and only reruns HappyMusicApp.checkPermission.
     */
    private var activityLauncher: ActivityResultLauncher<Intent>? = null
    private val playerHelper = MiniPlayerWidget()
    /**
     * Backing lists for the two adapters, handed over through setNewData, so the positions from
     * the click listeners index straight into these lists.
     */
    private val songs = ArrayList<CollectDetail>()
    private val albums = ArrayList<CollectDetail>()
    /**
     * Each tab pages on its own; a refresh resets a counter to 1 and a load-more advances it
     * before the request is sent.
     */
    private var songPage = 1
    private var albumPage = 1
    /**
     * Last play_id passed to songAdapter, kept so that the adapter is only updated when the
     * observed track actually changes.
     */
    private var playingId = ""

    override fun getLayoutId() = R.layout.happy_music_activity_collect

    override fun initViews() {
        super.initViews()

        activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            HappyMusicApp.checkPermission(this)
        }

        titleLayout = findViewById(R.id.titleLayout)
        collectSelectGroup = findViewById(R.id.collectSelect)
        songRadio = findViewById(R.id.collectSong)
        albumRadio = findViewById(R.id.collectAlbum)
        refreshLayout = findViewById(R.id.smartRefreshLayout)

        refreshLayout?.setEnableRefresh(true)
        refreshLayout?.setEnableLoadMore(true)

        emptyView = findViewById<TextView>(R.id.emptyView)?.apply {
            text = getString(R.string.happy_music_non_collect_records)
        }

        recyclerView = findViewById(R.id.recyclerView)

        // Both adapters start empty and get real data from refreshSongTab and refreshAlbumTab; the
        // song adapter is attached first to match currentType 0.
        songAdapter = SongCollectAdapter(ArrayList())
        albumAdapter = AlbumAdapter(ArrayList())
        recyclerView?.apply {
            layoutManager = LinearLayoutManager(this@HappyMusicCollectActivity).apply {
                setOrientation(LinearLayoutManager.VERTICAL)
            }
            adapter = songAdapter
        }
        // The mini player is placed into parentLayout and handed the launcher registered above.
        playerHelper.attachTo(this, activityLauncher, findViewById<ConstraintLayout>(R.id.parentLayout))
        initListeners()
    }

    override fun observePlaying() {
        super.observePlaying()

        // Bound to this activity's lifecycle; every emission rebinds the mini player, even when
        // the track id is unchanged.
        HappyMusicApp.mp3InfoLiveData.observe(this) {
            playerHelper.bindMp3Info(it)

            // only refresh the highlighted song when the playing track changed
            if (playingId != it.play_id) {
                playingId = it.play_id
                songAdapter?.setPlayingId(playingId)
            }
        }
    }

    private fun initListeners() {
        titleLayout?.setOnLeftViewClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        // The tab is picked by the checked radio button id, not by currentType; refresh=true
        // restarts that tab from page 1.
        refreshLayout?.setOnRefreshListener {
            if (collectSelectGroup?.checkedRadioButtonId == R.id.collectSong) {
                loadSongs(true)
            } else {
                loadAlbums(true)
            }
        }

        refreshLayout?.setOnLoadMoreListener {
            if (collectSelectGroup?.checkedRadioButtonId == R.id.collectSong) {
                loadSongs(false)
            } else {
                loadAlbums(false)
            }
        }

        // Plays the tapped song through HappyMusicApp, passing that entry's categoryIds and pmId.
        songAdapter?.setOnItemClickListener { adapter, view, position ->
            HappyMusicApp.fetchAndPlaySong(this, songs[position].categoryIds, songs[position].pmId)
        }
        // Entries without a pmId are ignored, because unCollect needs an id to send.
        songAdapter?.setOnItemChildClickListener { adapter, view, position ->
            val pmId = songs[position].pmId
            if (pmId != null) {
                unCollect(pmId, CollectType.Song.type, position)
            }
        }

        albumAdapter?.setOnItemClickListener { adapter, view, position ->
            openAlbumDetail(albums[position])
        }

        // Same pattern as songs, but albums are removed by categoryId rather than pmId.
        albumAdapter?.setOnItemChildClickListener { adapter, view, position ->
            val categoryId = albums[position].categoryId
            if (categoryId != null) {
                unCollect(categoryId, CollectType.Album.type, position)
            }
        }

        // finishRefresh stops any pending indicator from the tab being left; switching tabs does
        // not reload anything, it only swaps the adapter and rechecks the empty view against the
        // newly selected list.
        collectSelectGroup?.setOnCheckedChangeListener { _, checkedId ->
            finishRefresh()

            if (checkedId == R.id.collectSong) {
                currentType = 0
                updateEmptyView()
                recyclerView?.adapter = songAdapter
            } else if (checkedId == R.id.collectAlbum) {
                currentType = 1
                updateEmptyView()
                recyclerView?.adapter = albumAdapter
            }
        }
    }

    override fun hasTitleBar() = false

    /**
     * Reloads both tabs on every return to the screen, so both count labels stay current even for
     * the tab that is not shown.
     */
    override fun onResume() {
        super.onResume()
        loadSongs(true)
        loadAlbums(true)
    }

    fun loadSongs(refresh: Boolean) {
        // For example, after two load-mores songPage is 3; a pull-to-refresh sets it back to 1 and
        // requests that page.
        songPage = if (refresh) 1 else songPage + 1

        CollectApi.getCollectList(this, songPage.toString(), CollectType.Song.type) { data ->
            finishRefresh()

            // On refresh the old list is cleared before appending, so page 1 replaces everything;
            // an empty load-more page shows a toast and returns without touching the list or the
            // label.
            if (refresh) {
                songs.clear()
            } else if (data.data.isEmpty()) {
                showNoMoreToast()
                return@getCollectList
            }

            data.data.forEach {
                songs.add(it)
            }
            refreshSongTab()
        }
    }

    fun loadAlbums(refresh: Boolean) {
        albumPage = if (refresh) 1 else albumPage + 1
        // Mirrors loadSongs, using albumPage and the album collect type.
        CollectApi.getCollectList(this, albumPage.toString(), CollectType.Album.type) { data ->
            finishRefresh()

            if (refresh) {
                albums.clear()
            } else if (data.data.isEmpty()) {
                showNoMoreToast()
                return@getCollectList
            }

            data.data.forEach {
                albums.add(it)
            }
            refreshAlbumTab()
        }
    }

    /**
     * Removes the item on the server, then removes it locally by position without reloading;
     * position must still point at the same entry when the callback runs.
     */
    fun unCollect(id: String, type: String, position: Int) {
        showLoading()
        CollectApi.cancelCollect(this, id, type) {
            hideLoading()
            if (type == CollectType.Song.type) {
                // For songs, any matching entries in HappyMusicApp.musicList also get isCollect
                // cleared, so the shared list agrees with the server.
                val removeData = songs.removeAt(position)
                HappyMusicApp.musicList.forEach {
                    if (removeData.pmId == it.pmId) {
                        it.isCollect = false
                    }
                }
                refreshSongTab()
                songAdapter?.setNewData(songs)
            } else {
                // Albums only need the local removal; no shared list is updated here.
                albums.removeAt(position)
                refreshAlbumTab()
                albumAdapter?.setNewData(albums)
            }
        }
    }

    /**
     * Rebuilds the tab label as the name at 15sp followed by the count at 12sp, e.g. three albums
     * give the name then "(3)"; SpanUtils applies each setFontSize to the preceding append and
     * create() writes the result into the radio button.
     */
    fun refreshAlbumTab() {
        albumAdapter?.setNewData(albums)
        albumRadio?.apply {
            SpanUtils.with(this).append(getString(R.string.happy_music_album))
                .setFontSize(ScreenUtils.spToPx(this@HappyMusicCollectActivity, 15f))
                .append("(${albums.size})")
                .setFontSize(ScreenUtils.spToPx(this@HappyMusicCollectActivity, 12f))
                .create()
        }
        updateEmptyView()
    }

    /**
     * Same as refreshAlbumTab but for the song list and the song label.
     */
    fun refreshSongTab() {
        songAdapter?.setNewData(songs)
        songRadio?.apply {
            SpanUtils.with(this).append(getString(R.string.happy_music_song))
                .setFontSize(ScreenUtils.spToPx(this@HappyMusicCollectActivity, 15f))
                .append("(${songs.size})")
                .setFontSize(ScreenUtils.spToPx(this@HappyMusicCollectActivity, 12f))
                .create()
        }
        updateEmptyView()
    }

    /**
     * Ends both the refresh and load-more animations, so either kind of request can call this
     * without knowing which one started it.
     */
    fun finishRefresh() {
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
    }

    /**
     * Checks only the list of the selected tab; e.g. on the album tab with songs loaded but no
     * albums, the empty text is shown.
     */
    private fun updateEmptyView() {
        emptyView?.visibility =
            if (currentType == 0 && songs.isEmpty() || currentType == 1 && albums.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Called only from an empty load-more page, never on refresh.
     */
    fun showNoMoreToast() {
        ToastUtil.showCenter(this, resources.getString(R.string.baby_no_more_content))
    }

    /**
     * Copies the collected entry's fields into a MusicDataInfo, filling the three remaining
     * arguments with "0", true and "0".
     */
    fun openAlbumDetail(detail: CollectDetail) {
        val categoryItem = MusicDataInfo(
            detail.ancestors,
            detail.categoryId,
            detail.categoryIds,
            detail.categoryName,
            detail.coverUrl,
            detail.description,
            detail.duration,
            detail.isMusic,
            detail.language,
            detail.menuType,
            detail.orderNum,
            detail.source,
            detail.parentId,
            detail.pmId,
            "0",
            detail.tags,
            detail.title,
            detail.url,
            detail.vid,
            true,
            "0"
        )

        // The album info must be set before the activity is started, because it is passed through
        // this static setter and not through the intent.
        HappyMusicAlbumActivity.setAlbumInfo(categoryItem)
        ActivityNavigator.start(this, HappyMusicAlbumActivity::class.java, null)
    }
}
