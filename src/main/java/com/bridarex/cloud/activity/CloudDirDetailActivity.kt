/*
 * Shows the albums of one cloud directory as a paged list, identified by the "dirId" and "name"
 * intent extras and loaded through HttpUtils.getAlbum. Pull-to-refresh restarts at page 1 and
 * load-more appends the next page. A popup on the title bar offers rename, select mode and
 * deleting the directory. Select mode swaps the two title bars, shows the AlbumActionMenu bottom
 * bar, and collects checked items in selectedItems; the recycle, move and download actions all act
 * on that list. Downloads cache each file on an IO coroutine, copy it into
 * AppConstants.DOWNLOAD_DIR, and count finished copies on the main thread to drive a progress
 * dialog.
 */
package com.bridarex.cloud.activity

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.FileUtils
import com.lxj.xpopup.core.BasePopupView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cloud.R
import com.bridarex.cloud.adapter.CloudViewAdapter
import com.bridarex.cloud.base.CloudApp
import com.bridarex.cloud.data.AlbumData
import com.bridarex.cloud.data.AlbumInfo
import com.bridarex.cloud.data.AlbumInfoData
import com.bridarex.cloud.dialog.CloudDirPopupView
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.manager.AlbumActionMenu
import com.bridarex.cloud.manager.AlbumSelectionUtils
import com.bridarex.cloud.manager.OssFileUtils
import com.bridarex.cloud.manager.AccountHelper
import app.config.AppConstants
import com.lxj.xpopup.XPopup
import app.dialog.PermissionHelper
import app.dialog.DownloadDialog
import listener.DialogActionListener
import com.scwang.smart.refresh.layout.api.RefreshLayout
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class CloudDirDetailActivity : BaseActivity2() {
    private var titleLayout: TitleLayout? = null
    private var editTitleLayout: TitleLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: CloudViewAdapter? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var emptyLayout: LinearLayout? = null
    /**
     * Same list instance the adapter receives, so loads mutate it in place and then hand it back
     * through setNewData.
     */
    private val albumList = ArrayList<AlbumInfo>()
    /**
     * 1-based page index sent to the server; load-more raises it before the request, and a failure
     * or an empty page lowers it again.
     */
    private var pageNum = 1
    private var dirName = ""
    /**
     * Sent with every album, rename and delete request; an empty id makes deleteDir return without
     * doing anything.
     */
    private var dirId = ""
    private var resultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Tracks the select-all toggle; leaving select mode resets it to false.
     */
    private var allSelected = false
    /**
     * Checked leaf items across all albums, kept free of duplicates by the contains checks in
     * onItemSelectChanged and cleared on leaving select mode.
     */
    private val selectedItems = ArrayList<AlbumInfoData>()
    private val selectionHelper = AlbumActionMenu()

    override fun getLayoutId(): Int = R.layout.cloud_activity_dir_detail

    override fun onLayoutInit() {
        super.onLayoutInit()
        // Registered here during layout init because AndroidX requires launchers to be registered
        // before the activity is started; initRecyclerView hands this launcher to the adapter, so
        // it must already exist.
        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onActivityResult(it) }

        titleLayout = findViewById(R.id.titleLayout)
        editTitleLayout = findViewById(R.id.editLayout)
        // 关闭
        titleLayout?.setOnLeftViewClickListener { onBackClick(it) }
        // In select mode the left button leaves select mode instead of closing the screen.
        editTitleLayout?.setOnLeftViewClickListener { onEditCancelClick(it) }
        // 打开弹窗
        titleLayout?.setOnRightViewClickListener { popupView?.show() }
        // 全选、取消全选
        editTitleLayout?.setOnRightViewClickListener { onSelectAllClick(it) }

        // 下拉刷新，上拉加载更多
        refreshLayout = findViewById(R.id.refreshLayout)
        emptyLayout = findViewById(R.id.emptyLayout)
        refreshLayout?.setOnRefreshListener { onRefresh(it) }
        refreshLayout?.setOnLoadMoreListener { onLoadMore(it) }

        // The popup anchors to titleLayout's right image, so titleLayout must be looked up before
        // this call.
        initPopup()
        initRecyclerView()

        // 底部bar
        selectionHelper.bindActions(
            this, onDelete = { onRecycleAction() },
            onAddTo = { chooseMoveTarget() }, onDownload = { onDownloadAction() }
        )
    }

    private fun initRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView?.layoutManager = layoutManager
        // Item checkbox changes come back through onItemSelectChanged, which keeps selectedItems
        // and the title count in step.
        adapter = CloudViewAdapter(resultLauncher, "preview", albumList) { onItemSelectChanged(it) }
        recyclerView?.adapter = adapter
    }

    /**
     * Adds or removes the item according to its own select flag, then rewrites the "selected"
     * title from the list size; for example, checking two items and unchecking one shows 1.
     */
    private fun onItemSelectChanged(item: AlbumInfoData) {
        if (item.select) {
            if (!selectedItems.contains(item)) {
                selectedItems.add(item)
            }
        } else {
            if (selectedItems.contains(item)) {
                selectedItems.remove(item)
            }
        }

        editTitleLayout?.setMiddleText(
            String.format(
                Locale.getDefault(),
                getString(R.string.media_library_selected),
                selectedItems.size
            )
        )
    }

    private var popupView: BasePopupView? = null
    fun initPopup() {
        val dirPopupView = CloudDirPopupView(this) { onPopupItemClick(it) }
        // Built once with isDestroyOnDismiss(false), so the same instance can be shown again from
        // the title button; the 17 dp and -5 dp offsets are converted to pixels for this screen.
        popupView = XPopup.Builder(this)
            .hasShadowBg(true)
            .atView(titleLayout?.rightImageView)
            .offsetX(ScreenUtils.dpToPx(this, 17f))
            .offsetY(ScreenUtils.dpToPx(this, -5f))
            .isDestroyOnDismiss(false)
            .asCustom(dirPopupView)
    }

    private fun onPopupItemClick(position: Int) {
        // Positions other than 0, 1 and 2 are ignored.
        when (position) {
            // 重新命名分组
            0 -> showEditDirDialog()
            // 编辑
            1 -> setSelectMode(true)
            // 删除分组
            2 -> showDeleteDirDialog()
        }
    }

    private fun onActivityResult(result: ActivityResult) {
        // Only RESULT_OK from a screen started by the adapter causes a reload from page 1; other
        // results leave the list unchanged.
        if (result.resultCode == RESULT_OK) {
            loadAlbums(false)
        }
    }

    override fun onPostInit() {
        super.onPostInit()
        // Extras are read before the first load because loadAlbums sends dirId; without a bundle,
        // dirName and dirId both stay empty.
        val bundle = intent.extras
        if (null != bundle) {
            dirName = bundle.getString("name", "")
            dirId = bundle.getString("dirId", "")
            titleLayout?.setMiddleText(dirName)
        }

        loadAlbums(false)
    }

    /**
     * 回收
     */
    private fun onRecycleAction() {
        // Recycling goes through a confirm dialog and only starts if at least one item is
        // selected.
        if (AlbumSelectionUtils.checkNotEmpty(this, selectedItems)) {
            confirmRecycle()
        }
    }

    private var downloadJob: Job? = null
    private var progressHelper: DownloadDialog? = null
    private var copiedCount = 0

    /**
     * 移动
     */
    private fun chooseMoveTarget() {
        // The move target dialog opens only when the selection passes checkMaxSelection; it
        // receives the current dirId, and its callback gives the chosen index and target id.
        if (AlbumSelectionUtils.checkMaxSelection(this, selectedItems)) {
            selectionHelper.showAddToDialog(this, dirId) { index, id ->
                moveSelectedTo(
                    index,
                    id
                )
            }
        }
    }

    private fun moveSelectedTo(index: Int, id: String) {
        // When CloudApp reports completion, the screen leaves select mode and refreshes.
        CloudApp.addAlbumsToCloud(this, id, index, selectedItems) { onMoveFinished() }
    }

    private fun onMoveFinished() {
        setSelectMode(false)
        refreshLayout?.autoRefresh()
    }

    /**
     * 下载
     */
    private fun onDownloadAction() {
        if (AlbumSelectionUtils.checkNotEmpty(this, selectedItems)) {
            // The dialog is set up before download starts, so copy callbacks have a progressHelper
            // to update.
            showDownloadProgress()
            download()
        }
    }

    fun isBackEnabled(): Boolean {
        return false
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onEditCancelClick(view: View) {
        setSelectMode(false)
    }

    private fun dismissPopup(view: View) {
        popupView?.dismiss()
    }

    private fun onSelectAllClick(view: View) {
        toggleSelectAll()
    }

    private fun loadAlbums(isLoadMore: Boolean) {
        // Load-more moves to the next page; a refresh clears the list and pushes the empty list to
        // the adapter first, so old rows disappear while the request runs.
        if (isLoadMore) {
            pageNum++
        } else {
            pageNum = 1
            albumList.clear()
            adapter?.setNewData(albumList)
        }

        showLoading("")
        HttpUtils.getAlbum(
            this,
            AccountHelper.getUserUid(this),
            pageNum,
            2,
            dirId = dirId,
            onSuccess = { data -> onAlbumsLoaded(isLoadMore, data) },
            onFailed = {
                if (isLoadMore) pageNum--
                onAlbumsLoadFailed()
            }
        )
    }

    private fun onAlbumsLoaded(isLoadMore: Boolean, data: AlbumData) {
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
        dismissLoading()
        // The return inside this inline run leaves onAlbumsLoaded as a whole, so an empty page
        // never reaches addAll.
        data.run {
            if (this.data.isEmpty()) {
                // An empty page undoes the increment, and the value never drops below 0; for
                // example, an empty page 3 sets pageNum back to 2, and an empty refresh on page 1
                // sets it to 0, so the next load-more asks for page 1 again.
                pageNum = (pageNum - 1).coerceAtLeast(0)
                showNoMoreContent(isLoadMore)
                updateEmptyView(albumList.isEmpty())
                return
            }
            // New rows are appended to the shared list, which is then handed to the adapter again.
            albumList.addAll(this.data)
            adapter?.setNewData(albumList)

            updateEmptyView(albumList.isEmpty())
        }
    }

    private fun onAlbumsLoadFailed() {
        refreshLayout?.finishRefresh()
        refreshLayout?.finishLoadMore()
        dismissLoading()
    }

    private fun onRefresh(it: RefreshLayout) {
        loadAlbums(false)
    }

    private fun onLoadMore(it: RefreshLayout) {
        loadAlbums(true)
    }

    private fun updateEmptyView(empty: Boolean) {
        // Exactly one of the list and the empty placeholder is visible at a time.
        recyclerView?.visibility = if (empty) View.GONE else View.VISIBLE
        emptyLayout?.visibility = if (empty) View.VISIBLE else View.GONE
    }

    private fun showNoMoreContent(isLoadMore: Boolean) {
        if (isLoadMore) {
            // The no-more toast appears only for load-more; an empty refresh just shows the empty
            // view.
            ToastUtil.showLongCenter(this, getString(R.string.baby_no_more_content))
        }
    }

    private fun toggleSelectAll() {
        allSelected = !allSelected
        adapter?.setSelectMode(true)
        // Clearing first lets the select branch re-add every item without duplicates and leaves
        // the deselect branch with an empty selection.
        selectedItems.clear()
        if (allSelected) {
            editTitleLayout?.rightTextView?.setText(getString(R.string.selectall_cancel))

            // Marks both each album and each of its info items, and only the leaf items go into
            // selectedItems.
            albumList.forEach { album ->
                album.select = true
                album.info.forEach { item ->
                    item.select = true
                    selectedItems.add(item)
                }
            }

            editTitleLayout?.setMiddleText(
                String.format(
                    Locale.getDefault(),
                    getString(R.string.media_library_selected),
                    selectedItems.size
                )
            )
        } else {
            editTitleLayout?.rightTextView?.setText(getString(R.string.select_all))
            editTitleLayout?.setMiddleText(
                String.format(
                    Locale.getDefault(),
                    getString(R.string.media_library_selected),
                    0
                )
            )
            albumList.forEach { album ->
                album.select = false
                album.info.forEach { item ->
                    item.select = false
                }
            }
        }
    }

    fun setSelectMode(isSelectMode: Boolean) {
        // INVISIBLE rather than GONE, so the hidden title bar keeps its space while the other is
        // shown.
        titleLayout?.visibility = if (isSelectMode) View.INVISIBLE else View.VISIBLE
        editTitleLayout?.visibility = if (isSelectMode) View.VISIBLE else View.INVISIBLE
        selectionHelper.setActionLayoutVisible(isSelectMode)
        adapter?.setSelectMode(isSelectMode)
        // Entering select mode resets the labels to "select all" with a count of 0; leaving it
        // clears the selection and the select-all toggle.
        if (isSelectMode) {
            editTitleLayout?.rightTextView?.setText(getString(R.string.select_all))
            editTitleLayout?.setMiddleText(
                String.format(
                    Locale.getDefault(),
                    getString(R.string.media_library_selected),
                    0
                )
            )
        } else {
            selectedItems.clear()
            allSelected = false
            adapter?.setSelectMode(allSelected)
        }
    }

    private fun recycleSelectedFiles() {
        HttpUtils.putRecycleBin(
            this,
            AlbumSelectionUtils.joinCloudIds(selectedItems),
            { onRecycleSuccess() },
            { onRecycleFailed() }
        )
    }

    private fun onRecycleSuccess() {
        ToastUtil.showCenter(this, getString(R.string.cloud_recycler_success))
        setSelectMode(false)

        // autoRefresh fires the refresh listener, which reloads from page 1 without the recycled
        // items.
        refreshLayout?.autoRefresh()
    }

    private fun onRecycleFailed() {
        ToastUtil.showCenter(this, getString(R.string.cloud_delete_file_failed))
    }

    fun showDeleteDirDialog() {
        CommonDialog.getOrCreate(this)
            .setContentAndColor(getString(R.string.cloud_delete_dir_tips), getColor(R.color.basis_black))
            .setCancelText(getString(R.string.Cancel))
            .setConfirmTextAndColor(getString(R.string.delete), getColor(R.color.doorbell_red))
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                // The dialog is dismissed before the delete request starts.
                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    deleteDir()
                }
            }).show()
    }

    fun showEditDirDialog() {
        // The input dialog opens prefilled with the current directory name.
        PermissionHelper.showInputDialog(this,
            getString(R.string.cloud_edit_dir),
            dirName
        ) { content -> onEditDirConfirmed(content) }
    }

    private fun confirmRecycle() {
        // The cancel action does nothing; only the confirm action recycles.
        PermissionHelper.showConfirmDialog(this, { }) { recycleSelectedFiles() }
    }

    private fun showDownloadProgress() {
        // An existing dialog is reused; releaseDownload sets it to null, so the next download
        // creates a new one.
        if (progressHelper == null) {
            progressHelper = DownloadDialog()
        }
        // The dialog receives the number of selected files as its total, and its finish callback
        // runs onDownloadFinished.
        progressHelper?.show(this, selectedItems.size) { onDownloadFinished() }
    }

    private fun onDownloadFinished() {
        // Cancels the running work and drops the dialog before leaving select mode and refreshing.
        releaseDownload()

        setSelectMode(false)

        refreshLayout?.autoRefresh()
    }

    private fun onEditDirConfirmed(content: String) {
        // An unchanged name sends no request.
        if (content == dirName) return
        HttpUtils
            .renameDir(
                this,
                content,
                dirId,
                { onRenameSuccess(content) },
                { onRenameFailed() }
            )
    }

    private fun onRenameSuccess(content: String) {
        // The local name and title change only after the server confirms the rename.
        dirName = content
        titleLayout?.setMiddleText(content)
        ToastUtil.showCenter(this, getString(R.string.cloud_dir_edit_successful))
    }

    private fun onRenameFailed() {
        ToastUtil.showCenter(this, getString(R.string.cloud_dir_edit_failed))
    }

    /**
     * Attached to the download coroutine; exceptions may arrive on an IO thread, so the toast is
     * posted to the main thread.
     */
    private inner class DownloadErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            val message = "download error:[${exception.message}]"
            lifecycleScope.launch(Dispatchers.Main) { ToastUtil.showCenter(this@CloudDirDetailActivity, message) }
        }
    }

    /**
     * 下载选中的文件
     */
    private fun download() {
        // The counter restarts for each download, and the loop works on a copy, so clearing
        // selectedItems while it runs does not change the files or their total.
        copiedCount = 0
        val items = ArrayList(selectedItems)
        downloadJob = lifecycleScope.launch(Dispatchers.IO + DownloadErrorHandler()) {
            // Each file reports its 1-based position and the fixed total. With 3 files, the
            // dialog closes once 3 copies have finished, in any order.
            items.forEachIndexed { index, data ->
                if (data.url.endsWith(".mp4")) {
                    OssFileUtils.cacheVideo(
                        data.userId,
                        data.deviceId,
                        data.url,
                        data.yearMonthDay
                    ) {
                        copyFile(it, index + 1, items.size)
                    }
                } else {

                    // For sourceType 2 with a non-empty userId, userId is passed in the device id
                    // slot; otherwise deviceId is used.
                    val deviceId: String? =
                        if (data.sourceType == 2 && data.userId.isNullOrEmpty()
                                .not()
                        ) {
                            data.userId
                        } else {
                            data.deviceId
                        }
                    // A null device id is passed on as "".
                    OssFileUtils.cacheImage(
                        data.userId,
                        data.url,
                        data.secretName,
                        deviceId ?: "",
                        data.yearMonthDay
                    ) {
                        copyFile(it, index + 1, items.size)
                    }
                }
            }
        }
    }

    /**
     * The file keeps its name after the last "/"; for example, a cached ".../a.jpg" is copied to
     * DOWNLOAD_DIR/a.jpg.
     */
    private fun copyFile(path: String, index: Int, total: Int) {
        // 缓存文件复制到目标目录（目录不存在就先创建）
        val filterPath = AppConstants.DOWNLOAD_DIR
        FileUtils.createOrExistsDir(filterPath)

        ScreenUtils.copyFile(this, path, filterPath + "/" + path.substringAfterLast("/")) {
            // Progress is counted on the main thread after a 100 ms delay, so copiedCount is only
            // ever changed from one thread.
            lifecycleScope.launch(Dispatchers.Main) {
                delay(100)
                onCopyProgress(index, total)
            }
        }
    }

    /**
     * 删除分组
     */
    fun deleteDir() {
        // Without a directory id, no request is sent and no toast is shown.
        if (dirId.isEmpty()) return
        ToastUtil.showCenter(this, getString(R.string.cloud_deleting))

        HttpUtils.deleteDir(this, dirId, { onDeleteSuccess() }, { onDeleteFailed() })
    }

    private fun onDeleteSuccess() {
        ToastUtil.showCenter(this, getString(R.string.cloud_delete_successful))
        // Clears the cache only for albums currently loaded into albumList, then closes the screen
        // after 1000 ms.
        deleteLocalFiles()
        lifecycleScope.launch(Dispatchers.Main) {
            delay(1000)
            finish()
        }
    }

    private fun onDeleteFailed() {
        ToastUtil.showCenter(this, getString(R.string.cloud_delete_file_failed))
    }

    private fun onCopyProgress(progress: Int, total: Int) {
        // Counts completed copies rather than using the passed position; for example, with a total
        // of 3, the third completion shows the complete state and releases the download.
        copiedCount++
        progressHelper?.updateProgress(this, copiedCount)
        // The dialog closes only when every file has been copied.
        if (copiedCount == total) {
            progressHelper?.showComplete(this)
            releaseDownload()
        }
    }

    private fun releaseDownload() {
        // Cancels the download coroutine and all OssFileUtils jobs; copy callbacks that arrive
        // later skip the dialog update because progressHelper is null.
        downloadJob?.cancel()
        progressHelper = null
        OssFileUtils.cancelAllJobs()
    }

    fun deleteLocalFiles() {
        // Clears the cached copy of every leaf item, using the same identifiers the download path
        // uses.
        albumList.forEach { album ->
            album.info.forEach { item ->
                OssFileUtils.clearCache(item.userId, item.deviceId, item.url, item.yearMonthDay)
            }
        }
    }
}
