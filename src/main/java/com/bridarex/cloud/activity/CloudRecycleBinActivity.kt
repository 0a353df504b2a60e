/*
 * Shows the signed-in user's deleted files as a list. The result launcher is registered in
 * onLayoutInit and given to the adapter, so any screen the adapter starts with it reloads the list
 * when it returns. loadFiles refills the one albums list the adapter was built on, then shows or
 * hides the empty view.
 */
package com.bridarex.cloud.activity

import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cloud.R
import com.bridarex.cloud.adapter.CloudViewAdapter
import com.bridarex.cloud.data.AlbumInfo
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.manager.AccountHelper

/**
 * The recycle bin of the current user's drive, by day. A file opens in CloudPreviewActivity as
 * "recycle", where it is recovered or deleted for good; coming back reloads the bin.
 */
class CloudRecycleBinActivity : BaseActivity2() {

    /**
     * The adapter's only backing list; loadFiles clears and refills it in place rather than
     * replacing it.
     */
    private val albums = ArrayList<AlbumInfo>()
    private var adapter: CloudViewAdapter? = null
    private var launcher: ActivityResultLauncher<Intent>? = null
    private var emptyView: View? = null

    override fun getLayoutId(): Int = R.layout.cloud_activity_recycle_bin

    override fun onLayoutInit() {
        super.onLayoutInit()
        // Registered during layout setup, before the activity is started, as
        // registerForActivityResult requires; every result, whatever its code, triggers a reload.
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            loadFiles()
        }
        findViewById<TitleLayout>(R.id.titleLayout)?.setOnLeftViewClickListener { finish() }
        emptyView = findViewById(R.id.emptyView)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter gets the launcher, the mode "recycle" and the shared list; the trailing
        // lambda is empty, so whatever calls it does nothing here.
        adapter = CloudViewAdapter(launcher, "recycle", albums) {}
        recyclerView.adapter = adapter
    }

    override fun onPostInit() {
        super.onPostInit()
        loadFiles()
    }

    private fun loadFiles() {
        // Asks for page 1 of type RECYCLE_BIN for the signed-in uid. On failure the previous list
        // and the empty view's state stay as they were.
        HttpUtils.getAlbum(this, AccountHelper.getUserUid(this), 1, RECYCLE_BIN, onSuccess = { data ->
            albums.clear()
            albums.addAll(data.data)
            adapter?.setNewData(albums)
            emptyView?.visibility = if (albums.isEmpty()) View.VISIBLE else View.GONE
        }, onFailed = {})
    }

    companion object {
        /** The getAlbum type of the files in the recycle bin. */
        const val RECYCLE_BIN = 9
    }
}
