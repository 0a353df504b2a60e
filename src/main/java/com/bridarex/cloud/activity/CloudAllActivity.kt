/*
 * Shows a user's cloud-backed photos and videos in pages of 8, lets the user select items, and
 * runs batch delete, add-to and download on the selection. onPostInit reads the user id and loads
 * page 1. loadAlbums sends each request, and the results land in onAlbumDataLoaded or
 * onAlbumLoadFailed, which fill the albumInfos list the adapter also holds. selectedItems is the
 * shared selection: the adapter's callback and select-all change it, and every batch action reads
 * it. A download works on a snapshot of the selection in an IO coroutine, and counts finished
 * copies on the main thread until the count reaches the total.
 */
package com.bridarex.cloud.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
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
import com.bridarex.cloud.data.AlbumData
import com.bridarex.cloud.data.AlbumInfo
import com.bridarex.cloud.data.AlbumInfoData
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.manager.AlbumActionMenu
import com.bridarex.cloud.manager.AlbumSelectionUtils
import com.bridarex.cloud.manager.OssFileUtils
import app.dialog.DownloadDialog
import app.dialog.PermissionHelper
import app.config.AppConstants
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * 云盘 - 图片视频全部列表
 */
class CloudAllActivity : BaseActivity2() {

    private var titleLayout: TitleLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: CloudViewAdapter? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var emptyLayout: LinearLayout? = null
    private var cloudNumView: TextView? = null
    /**
     * Flipped only by the title's right button; toggling single items through onItemSelected never
     * changes it.
     */
    private var allSelected = false
    private var progressDialog: DownloadDialog? = null
    /**
     * Registered in onLayoutInit before initRecyclerView, so the adapter receives this launcher
     * rather than null.
     */
    private var pickLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Holds the same item objects that sit inside albumInfos. It is cleared after a successful
     * delete, after an add-to finishes and when a download is cancelled.
     */
    private val selectedItems = ArrayList<AlbumInfoData>()
    private val batchController = AlbumActionMenu()

    /**
     * The same list instance is handed to the adapter and to every setNewData call; loads append
     * to it rather than replacing it.
     */
    private val albumInfos = ArrayList<AlbumInfo>()
    /**
     * One-based page to request. It resets to 1 on reload, rises before a load-more, and steps
     * back when that load fails or returns an empty page.
     */
    private var pageNum = 1
    private var userId = ""

    override fun getLayoutId(): Int {
        return R.layout.cloud_activity_all
    }

    override fun onPostInit() {
        super.onPostInit()
        // A missing extra leaves userId as the empty-string default.
        intent.extras?.let {
            userId = it.getString("userId", "")
        }
        loadAlbums(false)
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        pickLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onPickResult(result) }

        titleLayout = findViewById(R.id.editLayout)
        titleLayout?.setOnLeftViewClickListener { onLeftClick(it) }
        titleLayout?.setOnRightViewClickListener { onRightClick(it) }
        refreshLayout = findViewById(R.id.refreshLayout)
        emptyLayout = findViewById(R.id.emptyLayout)
        cloudNumView = findViewById(R.id.cloudNumView)
        refreshLayout?.setOnRefreshListener { onRefreshReload() }
        refreshLayout?.setOnLoadMoreListener { onLoadMore() }
        initRecyclerView()
        batchController.bindActions(
            activity = this,
            onDelete = { onBatchDeleteClick() },
            onAddTo = { onBatchShareClick() },
            onDownload = { onBatchDownloadClick() }
        )
        titleLayout?.setMiddleText(String.format(Locale.getDefault(), getString(R.string.media_library_selected), 0))
    }

    override fun isImmersiveEnabled(): Boolean {
        return false
    }

    /**
     * Only RESULT_OK reloads from page 1; any other result leaves the list as it is.
     */
    private fun onPickResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            loadAlbums(false)
        }
    }

    private fun onLeftClick(view: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    private fun onRightClick(view: View) {
        toggleSelectAll()
    }

    private fun onRefreshReload() {
        loadAlbums(false)
    }

    private fun onLoadMore() {
        loadAlbums(true)
    }

    fun initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView)
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        recyclerView?.layoutManager = linearLayoutManager
        // The adapter shares albumInfos and reports each item toggle through onItemSelected.
        adapter = CloudViewAdapter(pickLauncher, "preview", albumInfos, this::onItemSelected)
        adapter?.setSelectMode(true)
        recyclerView?.adapter = adapter
    }

    /**
     * The contains checks keep the selection free of duplicates and make deselecting an absent
     * item a no-op.
     */
    private fun onItemSelected(data: AlbumInfoData) {
        if (data.select) {
            if (!selectedItems.contains(data)) selectedItems.add(data)
        } else {
            if (selectedItems.contains(data)) selectedItems.remove(data)
        }
        lifecycleScope.launch(Dispatchers.Main) {
            titleLayout?.setMiddleText(
                String.format(
                    Locale.getDefault(),
                    getString(R.string.media_library_selected),
                    selectedItems.size
                )
            )
        }
    }

    private fun onBatchDeleteClick() {
        if (!AlbumSelectionUtils.checkNotEmpty(this, selectedItems)) return
        showDeleteConfirm()
    }

    private fun onBatchShareClick() {
        if (!AlbumSelectionUtils.checkMaxSelection(this, selectedItems)) return
        // The dialog returns (type, id); the arguments are swapped to match shareItemsTo's (id,
        // type) order.
        batchController.showAddToDialog(this) { type, id -> shareItemsTo(id, type) }
    }

    private fun shareItemsTo(id: String, type: Int) {
        // When the add completes, the selection is cleared and autoRefresh reloads page 1 through
        // onRefreshReload.
        CloudApp.addAlbumsToCloud(this, id, type, selectedItems) {
            clearSelectionAndRefresh()
        }
    }

    private fun onBatchDownloadClick() {
        if (!AlbumSelectionUtils.checkNotEmpty(this, selectedItems)) return
        // The dialog is shown before the copies start, so progress updates have a dialog to reach.
        showBottomMenu()
        download()
    }

    /**
     * With append false the list and adapter are emptied at once, before the request returns.
     * Example: after pages 1 and 2, a load-more asks for page 3, and a failure puts pageNum back
     * to 2.
     */
    fun loadAlbums(append: Boolean) {
        if (append) {
            pageNum++
        } else {
            pageNum = 1
            albumInfos.clear()
            adapter?.setNewData(albumInfos)
        }
        titleLayout?.setMiddleText(
            String.format(Locale.getDefault(), getString(R.string.media_library_selected), selectedItems.size)
        )
        HttpUtils.getAlbum(
            this,
            userId,
            pageNum,
            8,
            onSuccess = { data -> onAlbumDataLoaded(append, data) },
            onFailed = {
                if (append) pageNum--
                onAlbumLoadFailed()
            })
    }

    /**
     * One handler serves both refresh and load-more, so both finish calls run. Counts add the
     * device and my-cloud totals; for example, 10 and 5 images show 15.
     */
    private fun onAlbumDataLoaded(append: Boolean, data: AlbumData) {
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
        cloudNumView?.visibility = View.VISIBLE
        cloudNumView?.text = getString(R.string.cloud_backed_up) +
                getString(R.string.media_library_picture) + (data.imgTotal + data.myCloudImgTotal).toString() + "张，" +
                getString(R.string.media_library_video) + (data.videoTotal + data.myCloudVideoTotal).toString() + "个"
        if (data.data.isEmpty()) {
            // Floored at 0. A refresh that returns nothing leaves pageNum at 0, so the next
            // load-more asks for page 1 again. An empty page 3 returns it to 2.
            pageNum = max(pageNum - 1, 0)
            showNoMoreContent(append)
            updateEmptyState(albumInfos.isEmpty())
            return
        }
        // setNewData receives the same list again after the append, so the adapter shows every
        // page loaded so far.
        albumInfos.addAll(data.data)
        adapter?.setNewData(albumInfos)
        updateEmptyState(albumInfos.isEmpty())
    }

    private fun onAlbumLoadFailed() {
        // The list is not touched here. After a failed refresh it is already empty from
        // loadAlbums.
        cloudNumView?.visibility = View.GONE
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
    }

    /**
     * The selection is cleared, then rebuilt from loaded pages only; items on pages not yet
     * fetched are not selected.
     */
    private fun toggleSelectAll() {
        allSelected = !allSelected
        adapter?.setAllChecked(allSelected)
        selectedItems.clear()
        if (allSelected) {
            titleLayout?.rightTextView?.text = getString(R.string.selectall_cancel)
            for (info in albumInfos) {
                info.select = true
                for (data in info.info) {
                    data.select = true
                    selectedItems.add(data)
                }
            }
            titleLayout?.setMiddleText(
                String.format(
                    Locale.getDefault(),
                    getString(R.string.media_library_selected),
                    selectedItems.size
                )
            )
        } else {
            titleLayout?.rightTextView?.text = getString(R.string.select_all)
            titleLayout?.setMiddleText(String.format(Locale.getDefault(), getString(R.string.media_library_selected), 0))
            for (info in albumInfos) {
                info.select = false
                for (data in info.info) {
                    data.select = false
                }
            }
        }
    }

    fun showBottomMenu() {
        // The dialog is reused until stopDownload sets this field to null; the next download then
        // builds a new one.
        if (progressDialog == null) {
            progressDialog = DownloadDialog()
        }
        progressDialog?.show(this, selectedItems.size) { onDownloadCancelled() }
    }

    /**
     * Cancelling stops the coroutine and the OssFileUtils work, then drops the selection and
     * reloads.
     */
    private fun onDownloadCancelled() {
        stopDownload()
        selectedItems.clear()
        refreshLayout?.autoRefresh()
    }

    private fun updateCopyProgress(progress: Int, total: Int) {
        progressDialog?.updateProgress(this, progress)
        // Completion is detected only when the reported step equals the count. With 5 items, the
        // fifth finished copy shows complete and stops the job.
        if (progress == total) {
            // stopDownload runs after the complete state is shown, which releases the dialog
            // reference.
            progressDialog?.showComplete(this)
            stopDownload()
        }
    }

    private fun showDeleteConfirm() {
        // The cancel path calls the empty onCancel, so only confirming sends the delete.
        PermissionHelper.showConfirmDialog(this, { onCancel() }) { onConfirmDelete() }
    }

    private fun onCancel() {
    }

    private fun onConfirmDelete() {
        deleteSelectedFiles()
    }

    private fun deleteSelectedFiles() {
        // All ids go into one string for a single putRecycleBin request.
        val cloudIds = AlbumSelectionUtils.joinCloudIds(selectedItems)
        HttpUtils.putRecycleBin(this, cloudIds, { onDeleteSuccess() }, { onDeleteFailure() })
    }

    private fun onDeleteSuccess() {
        ToastUtil.showCenter(this, getString(R.string.cloud_recycler_success))
        clearSelectionAndRefresh()
    }

    private fun clearSelectionAndRefresh() {
        selectedItems.clear()
        refreshLayout?.autoRefresh()
    }

    /**
     * The selection is kept on failure, so the same items can be retried.
     */
    private fun onDeleteFailure() {
        ToastUtil.showCenter(this, getString(R.string.cloud_delete_file_failed))
    }

    /**
     * Job of the latest download; stopDownload cancels it.
     */
    private var downloadJob: Job? = null
    /**
     * Changed only inside main-thread coroutines in launchCopyFile, so concurrent copy callbacks
     * cannot race on it; download() resets it.
     */
    private var copiedCount = 0

    fun download() {
        // Progress is the count of finished copies over the current selection size, in any
        // order. For example, the third copy to finish of 5 items reports 3/5.
        copiedCount = 0
        // A snapshot, so clearing selectedItems during the download does not change the loop or
        // the total.
        val items = ArrayList(selectedItems)
        // Uncaught exceptions from this coroutine go to DownloadErrorHandler, which shows a toast.
        downloadJob = lifecycleScope.launch(Dispatchers.IO + DownloadErrorHandler()) {
            // A URL ending in ".mp4" takes the video cache path; every other URL is treated as an
            // image.
            items.forEachIndexed { index, data ->
                if (data.url.endsWith(".mp4")) {
                    OssFileUtils.cacheVideo(
                        data.userId, data.deviceId, data.url, data.yearMonthDay
                    ) { name ->
                        copyFile(name, index + 1, items.size)
                    }
                } else {
                    // shared items (source type 2) are stored under the user id when it is present
                    val um = if (data.sourceType == 2 && !data.userId.isNullOrEmpty()) {
                        data.userId
                    } else {
                        data.deviceId
                    }
                    OssFileUtils.cacheImage(
                        data.userId, data.url, data.secretName,
                        um, data.yearMonthDay
                    ) { name ->
                        copyFile(name, index + 1, items.size)
                    }
                }
            }
        }
    }

    /**
     * handleException can run on the IO thread, so the toast is posted to the main thread.
     */
    private inner class DownloadErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            val message = "download error:[${exception.message}]"
            lifecycleScope.launch(Dispatchers.Main) { ToastUtil.showCenter(this@CloudAllActivity, message) }
        }
    }

    fun stopDownload() {
        downloadJob?.cancel()
        // Cleared so the next showBottomMenu builds a fresh dialog.
        progressDialog = null
        OssFileUtils.cancelAllJobs()
    }

    private fun showNoMoreContent(isLoadMore: Boolean) {
        // The toast appears only for load-more; an empty refresh instead shows the empty layout
        // through updateEmptyState.
        if (!isLoadMore) return
        ToastUtil.showDefault(this, getString(R.string.baby_no_more_content))
    }

    private fun updateEmptyState(empty: Boolean) {
        // The list and the empty view are always shown exclusively.
        recyclerView?.visibility = if (empty) View.GONE else View.VISIBLE
        emptyLayout?.visibility = if (empty) View.VISIBLE else View.GONE
    }

    fun copyFile(url: String, progress: Int, total: Int) {
        val savePath = AppConstants.DOWNLOAD_DIR
        FileUtils.createOrExistsDir(savePath)
        // Keeps the text after the last slash, e.g. "a/b/c.jpg" gives "c.jpg". With no slash,
        // lastIndexOf returns -1, so the whole string is kept.
        val fileName = url.substring(url.lastIndexOf("/") + 1)
        ScreenUtils.copyFile(this, url, "$savePath/$fileName") { _ ->
            launchCopyFile(progress, total)
        }
    }

    /**
     * The progress argument is not used; the count comes from copiedCount, so copies that finish
     * in any order still add one each.
     */
    private fun launchCopyFile(progress: Int, total: Int) {
        lifecycleScope.launch(Dispatchers.Main) {
            delay(100)
            copiedCount++
            updateCopyProgress(copiedCount, total)
        }
    }
}
