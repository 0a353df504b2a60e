/*
 * Shows a paged list of cloud albums for one user, loaded either by month or by media type as
 * chosen by the launching intent, and lets the user select items to delete, transfer or download.
 * loadData picks loadByDate or loadByType; both share page and albumList, resetting them on
 * refresh and advancing page on load-more. Edit mode switches between the two title bars and puts
 * the adapter into select mode. selectedItems is filled by adapter callbacks or toggleSelectAll
 * and is read by the three actions bound in onLayoutInit. Downloads copy each cached file into the
 * download directory and count finished copies on Main to drive the dialog.
 */
package com.bridarex.cloud.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.FileUtils
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cloud.R
import com.bridarex.cloud.adapter.CloudViewAdapter
import com.bridarex.cloud.base.CloudApp
import com.bridarex.cloud.data.AlbumInfo
import com.bridarex.cloud.data.AlbumInfoData
import com.bridarex.cloud.http.DataType
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.manager.AlbumActionMenu
import com.bridarex.cloud.manager.AlbumSelectionUtils
import com.bridarex.cloud.manager.OssFileUtils
import app.config.AppConstants
import app.dialog.DownloadDialog
import app.dialog.PermissionHelper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.max

class CloudStorageDetailActivity : BaseActivity2() {
    private var titleLayout: TitleLayout? = null
    private var editLayout: TitleLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: CloudViewAdapter? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var emptyLayout: LinearLayout? = null
    /**
     * Despite its name, this flag records whether select-all is active; toggleSelectAll flips it
     * and leaving edit mode resets it to false.
     */
    private var editMode = false
    private var downloadDialog: DownloadDialog? = null
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>
    private var downloadJob: Job? = null
    /**
     * Number of copies finished in the current download; download() resets it and it is only
     * incremented on Main.
     */
    private var downloadedCount = 0

    private val albumList = ArrayList<AlbumInfo>()
    /**
     * 1-based page for the next request, shared by both loaders and rolled back when a page comes
     * back empty or fails.
     */
    private var page = 1
    /**
     * When this equals DataType.DATE, title is also sent to the month request, not only shown in
     * the title bar.
     */
    private var dataType = DataType.ALL_IMAGE.type
    private var title = ""
    private var userId = ""
    /**
     * Items picked for the actions; the adapter callback checks contains before adding, so an item
     * appears at most once.
     */
    private val selectedItems = ArrayList<AlbumInfoData>()
    private val selectionManager = AlbumActionMenu()

    override fun getLayoutId(): Int = R.layout.cloud_activity_storage_detail

    override fun onPostInit() {
        super.onPostInit()
        // Without extras the defaults stay in place, and the first page still loads.
        intent.extras?.let {
            dataType = it.getInt("dataType", DataType.ALL_IMAGE.type)
            title = it.getString("title", "")
            userId = it.getString("userId", "")
            titleLayout?.setMiddleText(title)
        }
        loadData(false)
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        // The launcher must be registered here, before initRecyclerView hands it to the adapter,
        // because the lateinit field would throw if read first. An OK result reloads from page 1.
        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                loadData(false)
            }
        }
        titleLayout = findViewById(R.id.titleLayout)
        editLayout = findViewById(R.id.editLayout)

        // In the normal bar, left goes back and right enters edit mode; in the edit bar, left
        // leaves edit mode and right toggles select-all.
        titleLayout?.setOnLeftViewClickListener { onBackPressedDispatcher.onBackPressed() }
        editLayout?.setOnLeftViewClickListener { setEditMode(false) }
        titleLayout?.setOnRightViewClickListener { setEditMode(true) }
        editLayout?.setOnRightViewClickListener { toggleSelectAll() }

        refreshLayout = findViewById(R.id.refreshLayout)
        emptyLayout = findViewById(R.id.emptyLayout)
        refreshLayout?.setOnRefreshListener { loadData(false) }
        refreshLayout?.setOnLoadMoreListener { loadData(true) }

        initRecyclerView()
        selectionManager.bindActions(this, { deleteSelected() }, { transferSelected() }, { handleDownload() })
    }

    override fun isImmersiveEnabled() = false

    private fun initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView?.layoutManager = layoutManager
        // Called when the user toggles an item: it adds or removes the item and updates the count.
        // Selecting two items and then clearing one shows 1.
        adapter = CloudViewAdapter(resultLauncher, "preview", albumList) { item ->
            if (item.select) {
                if (!selectedItems.contains(item)) selectedItems.add(item)
            } else {
                if (selectedItems.contains(item)) selectedItems.remove(item)
            }
            editLayout?.setMiddleText(String.format(Locale.getDefault(), getString(R.string.media_library_selected), selectedItems.size))
        }
        recyclerView?.adapter = adapter
    }

    private fun loadData(isLoadMore: Boolean) {
        if (dataType == DataType.DATE.type) {
            loadByDate(isLoadMore)
        } else {
            loadByType(isLoadMore, dataType)
        }
    }

    fun loadByType(isLoadMore: Boolean, type: Int) {
        // A refresh starts again at page 1 and empties the list before the request, so the old
        // rows disappear while the request runs.
        if (isLoadMore) {
            page++
        } else {
            page = 1
            albumList.clear()
            adapter?.setNewData(albumList)
        }
        attachRequests()
        HttpUtils.getByType(this, userId, page, type, onSuccess = { data ->
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
            cancelRequests()
            if (data.data.isEmpty()) {
                // An empty page undoes the increment, so the next load-more asks for the same page
                // again. For example, if page 3 is empty, page goes back to 2. An empty refresh
                // leaves page at 0, and the next load-more then asks for page 1.
                page = max(page - 1, 0)
                showNoMoreContent(isLoadMore)
                updateEmptyState(albumList.isEmpty())
            } else {
                albumList.addAll(data.data)
                adapter?.setNewData(albumList)
                updateEmptyState(albumList.isEmpty())
            }
        }) {
            // On failure only a load-more is rolled back; the empty-state views are left
            // unchanged.
            if (isLoadMore) page--
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
            cancelRequests()
        }
    }

    fun loadByDate(isLoadMore: Boolean) {
        if (isLoadMore) {
            page++
        } else {
            page = 1
            albumList.clear()
            adapter?.setNewData(albumList)
        }
        attachRequests()
        // Same paging rules as loadByType; only the request differs, taking the title from the
        // intent.
        HttpUtils.getByMonth(this, userId, page, 0, 0, title, onSuccess = { data ->
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
            cancelRequests()
            if (data.data.isEmpty()) {
                page = max(page - 1, 0)
                showNoMoreContent(isLoadMore)
                updateEmptyState(albumList.isEmpty())
            } else {
                albumList.addAll(data.data)
                adapter?.setNewData(albumList)
                updateEmptyState(albumList.isEmpty())
            }
        }) {
            if (isLoadMore) page--
            refreshLayout?.finishRefresh()
            refreshLayout?.finishLoadMore()
            cancelRequests()
        }
    }

    /**
     * Entering edit mode resets the labels to select-all with a count of 0. Leaving it clears
     * selectedItems and the select-all flag and unchecks every row.
     */
    private fun setEditMode(edit: Boolean) {
        titleLayout?.visibility = if (edit) View.INVISIBLE else View.VISIBLE
        editLayout?.visibility = if (edit) View.VISIBLE else View.INVISIBLE
        selectionManager.setActionLayoutVisible(edit)
        adapter?.setSelectMode(edit)
        if (edit) {
            editLayout?.rightTextView?.text = getString(R.string.select_all)
            editLayout?.setMiddleText(String.format(Locale.getDefault(), getString(R.string.media_library_selected), 0))
        } else {
            selectedItems.clear()
            editMode = false
            adapter?.setAllChecked(false)
        }
    }

    /**
     * Selecting all rebuilds selectedItems from every item of every loaded album, so two albums
     * with 3 and 4 items give a count of 7. Deselecting clears the list and every select flag.
     */
    private fun toggleSelectAll() {
        editMode = !editMode
        val hasEdit = editMode
        adapter?.setAllChecked(hasEdit)
        selectedItems.clear()
        if (hasEdit) {
            editLayout?.rightTextView?.text = getString(R.string.selectall_cancel)
            for (album in albumList) {
                album.select = true
                for (item in album.info) {
                    item.select = true
                    selectedItems.add(item)
                }
            }
            editLayout?.setMiddleText(String.format(Locale.getDefault(), getString(R.string.media_library_selected), selectedItems.size))
        } else {
            editLayout?.rightTextView?.text = getString(R.string.select_all)
            editLayout?.setMiddleText(String.format(Locale.getDefault(), getString(R.string.media_library_selected), 0))
            for (album in albumList) {
                album.select = false
                for (item in album.info) item.select = false
            }
        }
    }

    private fun deleteSelected() {
        // Returns without asking for confirmation when the check fails.
        if (!AlbumSelectionUtils.checkNotEmpty(this, selectedItems)) return
        requestDeletePermission()
    }

    private fun transferSelected() {
        if (!AlbumSelectionUtils.checkMaxSelection(this, selectedItems)) return
        selectionManager.showAddToDialog(this) { type, id ->
            CloudApp.addAlbumsToCloud(this, id, type, selectedItems) {
                setEditMode(false)
                refreshLayout?.autoRefresh()
            }
        }
    }

    private fun requestDeletePermission() {
        // The recycle-bin request, built from the selected items' joined cloud ids, runs in the
        // second lambda; the first lambda does nothing.
        PermissionHelper.showConfirmDialog(this, {
        }) {
            HttpUtils.putRecycleBin(this, AlbumSelectionUtils.joinCloudIds(selectedItems), {
                ToastUtil.showCenter(this, getString(R.string.cloud_recycler_success))
                setEditMode(false)
                refreshLayout?.autoRefresh()
            }, {
                ToastUtil.showCenter(this, getString(R.string.cloud_delete_file_failed))
            })
        }
    }

    private fun handleDownload() {
        if (!AlbumSelectionUtils.checkNotEmpty(this, selectedItems)) return
        // The dialog is shown before download starts, so progress updates always have a dialog to
        // update.
        showDownloadDialog()
        download()
    }

    private fun showDownloadDialog() {
        // cancelDownload sets this field to null, so each download after a finished or cancelled
        // one gets a new dialog.
        if (downloadDialog == null) downloadDialog = DownloadDialog()
        // Closing the dialog stops the download, leaves edit mode and reloads the list.
        downloadDialog?.show(this, selectedItems.size) {
            cancelDownload()
            setEditMode(false)
            refreshLayout?.autoRefresh()
        }
    }

    private fun download() {
        // A snapshot is taken because setEditMode clears selectedItems, which would otherwise
        // change the list during the loop.
        val items = ArrayList(selectedItems)
        downloadedCount = 0
        downloadJob = lifecycleScope.launch(Dispatchers.IO + DownloadExceptionHandler(CoroutineExceptionHandler)) {
            // Progress reports the count of finished copies, so completion comes when every
            // file has been copied, in any order.
            items.forEachIndexed { index, it ->
                if (it.url.contains(".mp4")) {
                    OssFileUtils.cacheVideo(it.userId, it.deviceId, it.url, it.yearMonthDay) { s ->
                        copyFileWithProgress(s, index + 1, items.size)
                    }
                } else {
                    // For sourceType 2 with a non-empty userId, the userId is passed as the device
                    // argument; otherwise deviceId is used.
                    val device = if (it.sourceType == 2 && !it.userId.isNullOrEmpty()) it.userId else it.deviceId
                    OssFileUtils.cacheImage(it.userId, it.url, it.secretName, device, it.yearMonthDay) { s ->
                        copyFileWithProgress(s, index + 1, items.size)
                    }
                }
            }
        }
    }

    private fun copyFileWithProgress(filepath: String, step: Int, total: Int) {
        val dir = AppConstants.DOWNLOAD_DIR
        FileUtils.createOrExistsDir(dir)
        // The copy keeps only the file name, so a cached "/x/y/a.jpg" becomes DOWNLOAD_DIR +
        // "/a.jpg".
        val copyPath = dir + "/" + filepath.substringAfterLast("/")
        ScreenUtils.copyFile(this, filepath, copyPath) {
            // Increments happen on Main after a 100 ms delay, so the counter changes on one thread
            // only, whatever order the copies finish in.
            lifecycleScope.launch(kotlinx.coroutines.Dispatchers.Main) {
                delay(100)
                downloadedCount++
                updateDownloadProgress(downloadedCount, total)
            }
        }
    }

    private fun updateDownloadProgress(step: Int, total: Int) {
        downloadDialog?.updateProgress(this, step)
        // Completion is detected by count, not by step: with 5 items, the fifth finished copy
        // shows the complete state and cancels the download.
        if (step == total) {
            downloadDialog?.showComplete(this)
            cancelDownload()
        }
    }

    /**
     * Stops the coroutine and the pending OssFileUtils jobs, and drops the dialog so the next
     * download creates a fresh one.
     */
    private fun cancelDownload() {
        downloadJob?.cancel()
        downloadDialog = null
        OssFileUtils.cancelAllJobs()
    }

    private fun showNoMoreContent(isLoadMore: Boolean) {
        // An empty first page is shown by the empty layout only; the toast appears only for
        // load-more.
        if (!isLoadMore) return
        ToastUtil.showDefault(this, getString(R.string.baby_no_more_content))
    }

    private fun updateEmptyState(isEmpty: Boolean) {
        recyclerView?.visibility = if (isEmpty) View.GONE else View.VISIBLE
        emptyLayout?.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    /**
     * Installed under the CoroutineExceptionHandler key, so uncaught failures in the download
     * coroutine reach handleException, which shows them in a toast on Main.
     */
    private inner class DownloadExceptionHandler(key: CoroutineContext.Key<*>) : kotlin.coroutines.AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // An exception with message "timeout" produces the toast text "download
            // error:[timeout]".
            val message = "download error:[${exception.message}]"
            lifecycleScope.launch(Dispatchers.Main) { ToastUtil.showCenter(this@CloudStorageDetailActivity, message) }
        }
    }
}
