package com.bridarex.smart_frame.activity

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.CalendarSelectListener
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.data.SmartFrameAlbumData
import com.bridarex.smart_frame.dialog.SmartFrameAutoDialog
import com.bridarex.smart_frame.utils.HttpUtils

/**
 * The frame's album: the pictures it holds in the cloud, and the ways to add more (the phone's
 * pictures, the diary's liked pictures) or to watch them as a slide show. Opened from the main
 * page for the frame of SmartFrameApp.deviceId; the list is fetched again on each return.
 */
class SmartFrameAlbumActivity : BaseActivity2() {

    private val albums = arrayListOf<SmartFrameAlbumData>()
    private var adapter: CalendarSelectListener? = null

    override fun getLayoutId() = R.layout.smart_frame_activity_album

    override fun initViews() {
        super.initViews()
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { finish() }
        adapter = CalendarSelectListener(albums)
        findViewById<RecyclerView>(R.id.albumRecyclerView).apply {
            layoutManager = GridLayoutManager(this@SmartFrameAlbumActivity, 3)
            adapter = this@SmartFrameAlbumActivity.adapter
        }
        findViewById<View>(R.id.libraryView).setOnClickListener {
            ActivityNavigator.startActivity(this, SmartFrameLibraryActivity::class.java, null)
        }
        findViewById<View>(R.id.diaryView).setOnClickListener {
            ActivityNavigator.startActivity(this, SmartFrameTimeDiaryActivity::class.java, null)
        }
        findViewById<View>(R.id.autoView).setOnClickListener {
            if (albums.isNotEmpty()) SmartFrameAutoDialog.showAutoDialog(this, albums.toList())
        }
    }

    override fun onResume() {
        super.onResume()
        if (SmartFrameApp.deviceId.isEmpty()) return
        HttpUtils.getImages(this, SmartFrameApp.deviceId, {
            albums.clear()
            albums.addAll(it)
            adapter?.setNewData(albums)
        }, {})
    }
}
