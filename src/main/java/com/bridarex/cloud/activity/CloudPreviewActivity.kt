/*
 * Shows the shared CloudApp.previewDataList as a horizontal, one-page-per-swipe gallery that opens
 * at the intent's "position" and acts on the item on screen. The "type" extra picks the action
 * bar: "preview" shows download, share and the move-to-recycle button, while any other value shows
 * the permanent-delete and restore row. currentPosition is the shared cursor: the scroll listener
 * moves it when paging settles, and each action reads the list at that index. After a server call
 * succeeds, the item is found again by identity and removed from the list and the adapter.
 * onDestroy clears the list, and finish reports RESULT_OK in modes where items could change.
 */
package com.bridarex.cloud.activity

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.get
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import app.config.AppConstants
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.base.BaseVolumeActivity
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.ShareUtils2
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.CustomLinearLayoutManager
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.cloud.R
import com.bridarex.cloud.adapter.CloudPreviewAdapter
import com.bridarex.cloud.base.CloudApp
import com.bridarex.cloud.data.PreviewData
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.manager.OssFileUtils
import com.bridarex.cloud.manager.AccountHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import listener.DialogActionListener
import kotlin.time.Duration.Companion.milliseconds

class CloudPreviewActivity : BaseVolumeActivity() {

    var titleLayout: TitleLayout? = null
    var layoutManager: CustomLinearLayoutManager? = null

    var recyclerView: RecyclerView? = null
    var adapter: CloudPreviewAdapter? = null
    var downloadButton: AppCompatImageView? = null
    var shareButton: AppCompatImageView? = null
    var previewLayout: LinearLayout? = null
    var recycleLayout: LinearLayout? = null

    /**
     * Page index recorded after the last settled scroll; scroll events that report this same index
     * return early, so pausing and selection run only when the page really changed.
     */
    var lastVisiblePosition: Int = 0
    /**
     * Index into CloudApp.previewDataList used by download, recycle, recover and delete; it comes
     * from the intent, follows settled scrolling and steps back by one after a removal.
     */
    var currentPosition: Int = 0
    var withAction: Boolean = false

    var date: String = ""
    var type: String = ""

    /**
     * With PagerSnapHelper attached, the first visible position equals the shown page once
     * scrolling is idle.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            val findFirstVisibleItemPosition2 = layoutManager?.findFirstVisibleItemPosition() ?: 0
            if (findFirstVisibleItemPosition2 == lastVisiblePosition) return

            // Clamped so a negative result, such as when no item is laid out, never reaches the
            // adapter or the list lookup.
            val i = findFirstVisibleItemPosition2.coerceAtLeast(0)
            adapter?.setCurrentPosition(i)
            // Playback is paused on every state change to a new page, including the drag itself,
            // before the page has settled.
            adapter?.pauseAll()

            // currentPosition and lastVisiblePosition are committed only on idle, so drag and
            // settling events keep pausing until the page stops.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                currentPosition = i
                // Bounds check, because removals shrink the shared list while positions from the
                // layout may lag behind.
                if (currentPosition < CloudApp.previewDataList.size) {
                    val previewData = CloudApp.previewDataList[currentPosition]
                    // Only items with a non-empty video path are passed to selectPosition; image
                    // pages are left as they are.
                    if (previewData.video.isNotEmpty()) {
                        adapter?.selectPosition(currentPosition)
                    }
                }
                lastVisiblePosition = i
            }
        }
    }

    override fun onMuteStatusChanged(isMuted: Boolean, streamType: Int) {
        super.onMuteStatusChanged(isMuted, streamType)
        // Muting the stream turns the adapter's sound off, and unmuting turns it back on.
        adapter?.setSoundEnabled(!isMuted)
    }


    override fun getLayoutId(): Int {
        return R.layout.cloud_activity_preview
    }

    override fun onPostInit() {
        super.onPostInit()
        // Without extras the method returns before the adapter is created, so nothing is shown and
        // the buttons keep their layout visibility.
        val extras = intent.extras ?: return
        date = extras.getString("date", "")
        type = extras.getString("type", "")
        withAction = extras.getBoolean("withAction", false)
        titleLayout?.middleTextView?.text = date
        currentPosition = extras.getInt("position", 0)

        val previewData = CloudApp.previewDataList
        adapter = CloudPreviewAdapter(this, date, previewData)
        recyclerView?.adapter = adapter

        layoutManager?.scrollToPositionWithOffset(currentPosition, 0)
        // The delay lets the jump to currentPosition be laid out before it is recorded; opened at
        // position 3, lastVisiblePosition becomes 3 rather than staying 0, so the first settled
        // swipe is compared with the right page.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(500.milliseconds)
            lastVisiblePosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
        }

        previewLayout?.visibility = if (type == "preview") View.VISIBLE else View.GONE
        // Any type other than "preview", such as "recycle", shows the delete and restore row
        // instead.
        recycleLayout?.visibility = if (type == "preview") View.GONE else View.VISIBLE
        // The recycle button needs all three conditions: actions enabled, account permission and
        // preview mode.
        titleLayout?.rightImageView?.visibility =
            if (withAction && AccountHelper.getAccountPermission() && type == "preview") View.VISIBLE else View.GONE
        downloadButton?.visibility = if (withAction) View.VISIBLE else View.GONE
        shareButton?.visibility = if (withAction) View.VISIBLE else View.GONE
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        com.gyf.immersionbar.ImmersionBar.with(this).statusBarColor(R.color.basis_black).statusBarDarkFont(false)
            .navigationBarColor(R.color.basis_black).navigationBarDarkIcon(false).init()

    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.titleLayout)
        previewLayout = findViewById(R.id.previewLayout)
        recycleLayout = findViewById(R.id.recycleView)
        titleLayout?.apply {
            setOnLeftViewClickListener { finish() }
            setOnRightViewClickListener { recycleCurrentItem() }
        }

        recycleLayout?.apply {
            // Children are bound by index: the first opens the delete confirmation and the second
            // restores, so reordering the layout swaps the actions.
            this[0].setOnClickListener { showDeleteDialog() }
            this[1].setOnClickListener { recoverCurrentItem() }
        }

        downloadButton = findViewById(R.id.download)
        downloadButton?.setOnClickListener { downloadFile(false) }
        shareButton = findViewById(R.id.share)
        shareButton?.setOnClickListener { downloadFile(true) }
        recyclerView = findViewById(R.id.recyclerView)
        PagerSnapHelper().attachToRecyclerView(recyclerView)
        layoutManager = CustomLinearLayoutManager(this).apply {
            setScrollEnabled(true)
            orientation = RecyclerView.HORIZONTAL
        }
        recyclerView?.layoutManager = layoutManager
        recyclerView?.addOnScrollListener(scrollListener)
    }

    /**
     * The item is read before the IO coroutine starts, so a later swipe cannot change which file
     * is saved. A non-empty video path selects the video cache, otherwise the image is cached, and
     * the callback's local path goes on to downloadToLocal.
     */
    private fun downloadFile(isShare: Boolean) {
        val previewData = CloudApp.previewDataList[currentPosition]
        lifecycleScope.launch(Dispatchers.IO) {
            if (previewData.video.isNotEmpty()) {
                OssFileUtils.cacheVideo(
                    previewData.userId,
                    previewData.deviceId,
                    previewData.video,
                    date
                ) {
                    downloadToLocal(it, isShare, true)
                }
            } else {
                OssFileUtils.cacheImage(
                    previewData.userId,
                    previewData.img,
                    previewData.secretName,
                    previewData.deviceId,
                    date
                ) {
                    downloadToLocal(it, isShare, false)
                }
            }
        }
    }

    fun useDefaultConfig(): Boolean {
        return false
    }

    private fun recoverCurrentItem() {
        val previewData = CloudApp.previewDataList[currentPosition]
        HttpUtils.recoverFile(this, previewData.cloudId, {
            onRecoverSuccess(previewData)
        }, {
            onRecoverFailed()
        })
    }

    /**
     * Removes the item at currentPosition, together with the matching selectedAlbums entry when
     * that list is long enough, and moves back one page. Removing index 2 of 5 leaves 4 items and
     * shows index 1. Removing index 0 stays at 0, which now holds the former second item.
     */
    private fun removeCurrentItem() {
        val previewDataList = CloudApp.previewDataList
        previewDataList.removeAt(currentPosition)
        val selectedAlbums = CloudApp.selectedAlbums
        if (selectedAlbums.size > currentPosition) {
            selectedAlbums.removeAt(currentPosition)
        }
        adapter?.setNewData(previewDataList)
        currentPosition =
            (currentPosition - 1).coerceAtLeast(0)
        // Keeping lastVisiblePosition equal to the new page stops the next scroll event from
        // treating it as a page change.
        lastVisiblePosition = currentPosition
        // The activity closes only after the adapter has been given the empty list.
        if (previewDataList.isEmpty()) {
            finish()
            return
        }
        layoutManager?.scrollToPositionWithOffset(currentPosition, 0)
    }

    private fun recycleCurrentItem() {
        val previewData = CloudApp.previewDataList[currentPosition]
        HttpUtils.putRecycleBin(this, previewData.cloudId, {
            onRecycleSuccess(previewData)
        }, {
            onRecycleFailed()
        })
    }

    private fun showDeleteDialog() {
        CommonDialog.getOrCreate(this)
            .setContentAndColor(
                this.getString(R.string.cloud_thorough_delete_tips),
                this.getColor(R.color.basis_black)
            )
            .setCancelTextAndColor(this.getString(R.string.Cancel), this.getColor(R.color.basis_gray))
            .setConfirmTextAndColor(
                this.getString(R.string.cloud_complete_delete),
                this.getColor(R.color.happy_music_52_52)
            )
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    deleteCloudFile()
                }
            })
            .show()
    }

    private fun deleteCloudFile() {
        val previewData = CloudApp.previewDataList[currentPosition]
        HttpUtils.deleteFile(this, previewData.cloudId, {
            onDeleteSuccess(previewData)
        }, {
            onDeleteFailed()
        })
    }

    private fun onDeleteSuccess(data: PreviewData) {
        // Local cached copies of both the image and the video path are cleared before the item
        // leaves the list.
        deleteOssFiles(data)
        ToastUtil.showCenter(this, this.getString(R.string.cloud_delete_file_success))
        // 彻底删除后移除当前资源
        val index = CloudApp.previewDataList.indexOfFirst { it === data }
        if (index >= 0) {
            currentPosition = index
            removeCurrentItem()
        }
    }

    private fun deleteOssFiles(data: PreviewData) {
        if (data.img.isNotEmpty()) {
            OssFileUtils.clearCache(data.userId, data.deviceId, data.img, date)
        }
        if (data.video.isNotEmpty()) {
            OssFileUtils.clearCache(data.userId, data.deviceId, data.video, date)
        }
    }

    private fun onDeleteFailed() {
        ToastUtil.showCenter(this, this.getString(R.string.cloud_delete_file_failed))
    }


    private fun onRecycleSuccess(data: PreviewData) {
        // The adapter is refreshed here and again inside removeCurrentItem once the item is
        // removed.
        adapter?.setNewData(CloudApp.previewDataList)
        ToastUtil.showCenter(this, this.getString(R.string.cloud_recycler_success))
        // 回收后移除当前资源
        val index = CloudApp.previewDataList.indexOfFirst { it === data }
        if (index >= 0) {
            currentPosition = index
            removeCurrentItem()
        }
    }

    private fun onRecycleFailed() {
        ToastUtil.showCenter(this, this.getString(R.string.cloud_delete_file_failed))
    }

    private fun onRecoverSuccess(data: PreviewData) {
        ToastUtil.showCenter(this, this.getString(R.string.cloud_recover_success))
        // 恢复后移除当前资源
        val index = CloudApp.previewDataList.indexOfFirst { it === data }
        if (index >= 0) {
            currentPosition = index
            removeCurrentItem()
        }
    }

    private fun onRecoverFailed() {
        ToastUtil.showCenter(this, this.getString(R.string.cloud_recover_failed))
    }

    /**
     * The file name is the text after the last "/" of the cached path; a cached ".../abc.mp4" is
     * copied to DOWNLOAD_DIR/abc.mp4, and copyToAlbum runs only from the copy callback.
     */
    private fun downloadToLocal(
        oldImgUrl: String,
        isShare: Boolean, videoType: Boolean
    ) {
        val saveDir = AppConstants.DOWNLOAD_DIR
        FileUtils.createOrExistsDir(saveDir)
        val filename =
            oldImgUrl.substring(oldImgUrl.lastIndexOf("/") + 1)
        val newPath = "$saveDir/$filename"
        ScreenUtils.copyFile(this, oldImgUrl, newPath) {
            copyToAlbum(isShare, newPath, videoType)
        }
    }

    private fun copyToAlbum(isShare: Boolean, it: String, videoType: Boolean) {
        // Moves to the main thread, because this chain can start inside the IO coroutine from
        // downloadFile.
        lifecycleScope.launch(Dispatchers.Main) {
            if (isShare) {
                showShareDialog(it, videoType)
            } else {
                ToastUtil.showCenter(
                    this@CloudPreviewActivity,
                    this@CloudPreviewActivity.getString(R.string.file_download_success_to_album)
                )
            }
        }
    }

    private fun showShareDialog(path: String, videoType: Boolean) {
        val imagePlatforms = ArrayList<String>()
        imagePlatforms.add(getString(R.string.share_wechat))
        // The dialog lists a single platform, and the callback receives the label the user chose.
        DialogFactory.getInstance().createShareDialog(this, imagePlatforms) {
            shareToWechat(videoType, path, it)
        }.show()
    }

    private fun shareToWechat(videoType: Boolean, path: String, i: String) {
        // The choice is recognised by comparing it with the same string resource used to build the
        // list.
        if (i == resources.getString(R.string.share_wechat)) {
            if (videoType) {
                ShareUtils2.shareVideo(this, File(path), 1)
            } else {
                ShareUtils2.shareImage(this, File(path), 1)
            }
            ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The list is shared app-wide and is also the adapter's data, so clearing it here leaves
        // it empty for the next screen that fills it.
        CloudApp.previewDataList.clear()
        adapter?.pauseAll()
        recyclerView?.removeOnScrollListener(scrollListener)
    }

    override fun finish() {
        // && binds tighter than ||, so RESULT_OK is set for preview mode with actions enabled, or
        // for any "recycle" session.
        if (withAction && type == "preview" || type == "recycle") {
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }
}
