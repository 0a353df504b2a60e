/*
 * Shows one day's files from CloudApp.selectedAlbums in rows of three, under a header image that
 * cycles through up to ten thumbnails and slides as the list scrolls. onPostInit uses the views
 * found in onLayoutInit, so it expects onLayoutInit to have run first; it then reads the extras,
 * builds the title and adapter, starts the header slideshow and fills the list. A select mode,
 * switched by the back and setting buttons, lets the user delete, add to an album, or download the
 * checked files, and each action reads the checked items from dayAlbums when it runs. Downloads
 * run in one IO coroutine that caches each file and copies it into the download folder, counting
 * finished copies on Main until the count reaches the total. refreshAlbumList rebuilds the rows
 * from the shared list and closes the screen once that list is empty, and finish clears it.
 */
package com.bridarex.cloud.activity

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.FileUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cloud.R
import com.bridarex.cloud.adapter.DayAlbumAdapter
import com.bridarex.cloud.base.CloudApp
import com.bridarex.cloud.data.AlbumInfoData
import com.bridarex.cloud.data.DayAlbum
import com.bridarex.cloud.http.HttpUtils
import com.bridarex.cloud.manager.AlbumActionMenu
import com.bridarex.cloud.manager.AlbumSelectionUtils
import com.bridarex.cloud.manager.OssFileUtils
import com.bridarex.cloud.view.CustomNestedScrollView

import app.config.AppConstants
import app.dialog.PermissionHelper
import app.dialog.DownloadDialog

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.milliseconds

import java.util.Locale

class CloudDayActivity : BaseActivity2() {

    var parentLayout: ConstraintLayout? = null
    var titleLayout: RelativeLayout? = null
    var topImageView: AppCompatImageView? = null
    var nestedScrollView: CustomNestedScrollView? = null
    var recyclerView: RecyclerView? = null
    var titleTextView: TextView? = null
    var settingView: CardView? = null
    var settingText: AppCompatTextView? = null
    var backView: AppCompatImageView? = null
    var selectedItemView: TextView? = null
    /**
     * True while checkboxes and the action bar are shown; only toggleSelectMode flips it.
     */
    var selectMode = false
    /**
     * True while the list sits at the lower margin that shows the whole header image; each
     * animateTopLayout call flips it.
     */
    var topExpanded = false
    var intentLauncher: ActivityResultLauncher<Intent>? = null
    var adapter: DayAlbumAdapter? = null
    /**
     * Read from the extras; together with type it decides whether finish reports RESULT_OK.
     */
    var withAction = false
    /**
     * Recomputed in updateSelectView by comparing the checked count with the size of the shared
     * list; the setting button also sets it directly.
     */
    var allSelected = false
    /**
     * Header slideshow; loadTopImages appends a frame each time a thumbnail decodes.
     */
    var frameAnimation = AnimationDrawable()
    var downloadDialog: DownloadDialog? = null
    val selectionManager = AlbumActionMenu()
    var downloadJob: Job? = null
    /**
     * Reset at the start of each download and incremented on Main once per finished copy.
     */
    private var downloadedCount = 0
    /**
     * Rows of up to three files; the same list instance goes to the adapter and is refilled in
     * place.
     */
    val dayAlbums = arrayListOf<DayAlbum>()

    companion object {
        // Registered under the CoroutineExceptionHandler key, so lifecycleScope uses it for
        // failures that escape the download coroutine. It may be called on an IO thread, which is
        // why the toast is posted to Main.
        class DownloadExceptionHandler(private val activity: CloudDayActivity) :
            AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                // Download errors are shown in a toast on Main
                val message = "download error:[${exception.message}]"
                activity.lifecycleScope.launch(Dispatchers.Main) { ToastUtil.showCenter(activity, message) }
            }
        }
    }
    /**
     * Both come from the extras and default to an empty string.
     */
    var date = ""
    var type = ""

    override fun onPostInit() {
        super.onPostInit()
        // With no extras the method returns before the title, adapter and list are set up, so the
        // screen stays empty.
        var bundle = intent.extras ?: return
        date = bundle.getString("date", "")
        type = bundle.getString("type", "")
        withAction = bundle.getBoolean("withAction", false)

        // The title shows the formatted date at 24sp followed by the file count at 16sp; the count
        // is read only here, so it does not change after deletes.
        SpanUtils.with(titleTextView)
            .append(AlbumSelectionUtils.formatDate(date))
            .setFontSize(ScreenUtils.spToPx(this, 24f))
            .setBold()
            .append("${CloudApp.selectedAlbums.size}个文件")
            .setFontSize(ScreenUtils.spToPx(this, 16f))
            .setBold()
            .create()

        // The first callback opens the preview for the tapped item through intentLauncher, whose
        // result reloads the list; the second refreshes the selection labels when a check changes.
        adapter = DayAlbumAdapter(dayAlbums, {
            CloudApp.openPreviewActivity(this, intentLauncher, "preview", date, it, true, CloudApp.selectedAlbums)
        }, {
            updateSelectView()
        })
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter

        // setupAnimation configures the drawable before loadTopImages attaches it to the header
        // and adds frames.
        setupAnimation()
        loadTopImages()
        refreshAlbumList()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .fitsSystemWindows(false)
            .statusBarColor(R.color.transparent)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .navigationBarDarkIcon(true)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()

    }

    override fun getLayoutId(): Int {
        return R.layout.cloud_activity_day
    }

    fun isToolbarEnabled(): Boolean {
        return false
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        // Registered during layout setup, before the activity is started, as
        // registerForActivityResult requires; any result, OK or not, reloads the list.
        intentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            refreshAlbumList()
        }
        parentLayout = findViewById(R.id.parentLayout)
        titleLayout = findViewById(R.id.titleLayout)
        // The status bar draws over the content here (fitsSystemWindows is false), so the title is
        // pushed down by its height.
        titleLayout?.let {
            val paramsTitle = it.layoutParams as ConstraintLayout.LayoutParams
            paramsTitle.topMargin = ImmersionBar.getStatusBarHeight(this)
            it.layoutParams = paramsTitle
        }

        backView = findViewById(R.id.backView)
        // In select mode, back clears every check and leaves select mode instead of closing the
        // screen.
        backView?.setOnClickListener {
            if (selectMode) {
                adapter?.setSelectAll(false)
                toggleSelectMode()
            } else {
                finish()
            }
        }
        settingView = findViewById(R.id.settingView)
        // Three cases: when everything is checked, uncheck it all; outside select mode, enter it;
        // otherwise check everything.
        settingView?.setOnClickListener {
            if (allSelected) {
                allSelected = false
                adapter?.setSelectAll(false)
            } else {
                if (!selectMode) toggleSelectMode() else {
                    allSelected = true
                    adapter?.setSelectAll(true)
                }
            }
        }
        settingText = findViewById(R.id.settingText)
        selectedItemView = findViewById(R.id.selectedItemView)
        topImageView = findViewById(R.id.topImageView)
        titleTextView = findViewById(R.id.titleTextView)
        nestedScrollView = findViewById(R.id.nestedScrollView)
        recyclerView = findViewById(R.id.recyclerView)
        // Scrolling up collapses the header and scrolling down expands it; the state check keeps a
        // repeated scroll from running the same animation twice.
        nestedScrollView?.setOnScrollPositionListener(object : CustomNestedScrollView.ScrollPositionListener {
            override fun onScrollUp() {
                if (topExpanded) animateTopLayout()
            }

            override fun onScrollDown() {
                if (!topExpanded) animateTopLayout()
            }
        })

        // The three handlers delete, add to an album, and download the checked files; each
        // collects the checked items again at click time.
        selectionManager.bindActions(this, {
            val selectedAlbums = collectSelectedItems()
            if (AlbumSelectionUtils.checkNotEmpty(this, selectedAlbums)) {
                showDeleteDialog()
            }
        }, {
            val selectedAlbums = collectSelectedItems()
            if (AlbumSelectionUtils.checkMaxSelection(this, selectedAlbums)) {
                selectionManager.showAddToDialog(this) { image, albumId ->
                    CloudApp.addAlbumsToCloud(this, albumId, image, selectedAlbums) {
                        toggleSelectMode()
                        // Only when image is 0 are the added files dropped from the shared list,
                        // so they leave this day's rows.
                        if (image == 0) {
                            CloudApp.selectedAlbums.removeIf { selectedAlbums.contains(it) }
                        }
                        refreshAlbumList()
                    }
                }
            }
        }, {
            val selectedAlbums = collectSelectedItems()
            if (AlbumSelectionUtils.checkNotEmpty(this, selectedAlbums)) {
                // The dialog is created and shown first, so the progress updates from
                // downloadSelected have a dialog to reach.
                showDownloadDialog()
                downloadSelected()
            }
        })
    }

    fun collectSelectedItems(): ArrayList<AlbumInfoData> {
        // Example: rows [a,b,c] and [d] with b and d checked give [b,d].
        val selectedAlbums = dayAlbums.flatMap { it.info.filter { file -> file.select } }
        return ArrayList(selectedAlbums)
    }

    /**
     * The back icon, the counter, the action bar and the adapter all follow the new value, and
     * updateSelectView then recomputes the labels.
     */
    fun toggleSelectMode() {
        selectMode = !selectMode
        backView?.background = resources.getDrawableForDensity(
            if (selectMode) R.drawable.cloud_icon_cancel else R.drawable.cloud_icon_back,
            Configuration.DENSITY_DPI_UNDEFINED,
            null
        )

        selectedItemView?.visibility = if (selectMode) View.VISIBLE else View.GONE
        selectionManager.setActionLayoutVisible(selectMode)
        updateSelectView()
        adapter?.setSelectMode(selectMode)
    }

    fun updateSelectView() {
        // Runs on Main because it is also called from the adapter callback; the label is set only
        // when its text changes.
        lifecycleScope.launch(Dispatchers.Main) {
            var size = collectSelectedItems().size
            // Example: with 4 files in the shared list and all 4 checked, allSelected becomes true
            // and the label offers to cancel select all.
            allSelected = size == CloudApp.selectedAlbums.size
            val settingContent = if (selectMode) {
                if (allSelected) getString(R.string.selectall_cancel) else getString(R.string.select_all)
            } else {
                getString(R.string.cloud_selected)
            }
            if (settingText?.text != settingContent) {
                settingText?.text = settingContent
            }
            selectedItemView?.apply {
                text = String.format(Locale.getDefault(), getString(R.string.media_library_selected), size)
            }
        }
    }

    /**
     * Animates the scroll view's top margin from start to end over duration milliseconds,
     * reassigning the layout params on each frame so the new margin takes effect.
     */
    fun animateTopMargin(start: Int, end: Int, duration: Long = 500) {
        val animator = ValueAnimator.ofInt(start, end)
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            nestedScrollView?.let {
                val params = it.layoutParams as ConstraintLayout.LayoutParams
                params.topMargin = value
                it.layoutParams = params
                it.requestLayout()
            }
        }
        animator.setDuration(duration)
        animator.setInterpolator(AccelerateDecelerateInterpolator())
        animator.start()
    }

    fun animateTopLayout() {
        // Falls back to 50dp and 200dp when the views are null. Example: header 600, title 150,
        // status bar 60 gives a collapsed margin of 300-150-60=90 and an expanded margin of
        // 600-150-60=390, so expanding animates 90→390.
        val defaultHeight = titleLayout?.height ?: ScreenUtils.dpToPx(this, 50f)
        val statusBarHeight = ImmersionBar.getStatusBarHeight(this)
        val topHeight = topImageView?.height ?: ScreenUtils.dpToPx(this, 200f)
        if (topExpanded) {
            animateTopMargin(topHeight - defaultHeight - statusBarHeight, topHeight / 2 - defaultHeight - statusBarHeight)
        } else {
            animateTopMargin(topHeight / 2 - defaultHeight - statusBarHeight, topHeight - defaultHeight - statusBarHeight)
        }
        topExpanded = !topExpanded
    }

    /**
     * Deletion runs only from the second callback; the first does nothing.
     */
    private fun showDeleteDialog() {
        PermissionHelper.showConfirmDialog(
            this,
            {}) {
            deleteSelectedFiles()
        }
    }

    // Moves the selected files to the recycle bin and drops them from the list
    private fun deleteSelectedFiles() {
        val selectedAlbums = collectSelectedItems()
        // The ids of all checked files go in one request. On success the screen leaves select
        // mode, drops those files from the shared list and rebuilds the rows, which closes the
        // screen if none remain.
        HttpUtils.putRecycleBin(this, AlbumSelectionUtils.joinCloudIds(selectedAlbums), {
            ToastUtil.showDefault(this, getString(R.string.cloud_recycler_success))
            toggleSelectMode()
            CloudApp.selectedAlbums.removeIf { selectedAlbums.contains(it) }
            refreshAlbumList()
        }) {
            ToastUtil.showDefault(this, getString(R.string.cloud_delete_file_failed))
        }
    }

    private fun showDownloadDialog() {
        val selectedCount = collectSelectedItems().size
        // 创建下载进度弹窗
        if (downloadDialog == null) {
            downloadDialog = DownloadDialog()
        }
        // The callback given to show cancels the job and the cache work, leaves select mode and
        // reloads the list.
        downloadDialog?.show(this, selectedCount) {
            cancelDownload()
            toggleSelectMode()
            refreshAlbumList()
        }
    }

    private fun downloadSelected() {
        val selectedAlbums = collectSelectedItems()
        // Fixed when the download starts; updateProgress compares the running count with it.
        val total = selectedAlbums.size
        downloadedCount = 0
        // Failures inside this coroutine go to DownloadExceptionHandler, which shows them in a
        // toast instead of the default uncaught-exception path.
        downloadJob = lifecycleScope.launch(Dispatchers.IO + DownloadExceptionHandler(this)) {
            selectedAlbums.forEachIndexed { i, file ->
                if (file.url.endsWith(".mp4")) {
                    // Progress reports the count of finished copies. The dialog closes when all
                    // copies have finished.
                    OssFileUtils.cacheVideo(file.userId, file.deviceId, file.url, file.yearMonthDay) { path ->
                        copyFile(path, i + 1, total)
                    }
                } else {
                    // For sourceType 2 with a non-empty userId, that userId is passed as the
                    // fourth argument; otherwise deviceId is.
                    val userId = if (file.sourceType == 2 && !file.userId.isNullOrEmpty()) file.userId else file.deviceId
                    OssFileUtils.cacheImage(file.userId, file.url, file.secretName, userId, file.yearMonthDay) { path ->
                        copyFile(path, i + 1, total)
                    }
                }
            }
        }
    }

    /**
     * Cancels the coroutine and the cache jobs and drops the dialog reference, so later progress
     * calls reach no dialog.
     */
    private fun cancelDownload() {
        downloadJob?.cancel()
        downloadDialog = null
        OssFileUtils.cancelAllJobs()
    }

    private fun updateProgress(current: Int, total: Int) {
        // The dialog is given the count of finished copies, not the index of the file.
        downloadDialog?.updateProgress(this, current)
        // Example: with 5 files, the fifth finished copy dismisses the dialog and stops remaining
        // jobs.
        if (current == total) {
            // 下载完成
            downloadDialog?.showComplete(this)
            cancelDownload()
        }
    }

    /**
     * Example: a cached path ending in "/abc.jpg" is copied to DOWNLOAD_DIR + "/abc.jpg"; files
     * with the same name land on the same target.
     */
    private fun copyFile(path: String, i: Int, total: Int) {
        val dir = AppConstants.DOWNLOAD_DIR
        FileUtils.createOrExistsDir(dir)
        val name = path.substringAfterLast("/")
        val targetFile = dir + "/" + name
        ScreenUtils.copyFile(this, path, targetFile){
            // Counting happens on Main after a 100 ms delay, once per finished copy, whatever
            // order the copies finish in.
            lifecycleScope.launch(Dispatchers.Main) {
                delay(100.milliseconds)
                downloadedCount++
                updateProgress(downloadedCount, total)
            }
        }
    }

    /**
     * Loops forever, with an 800 ms crossfade between frames.
     */
    fun setupAnimation() {
        try {
            frameAnimation.isOneShot = false
            frameAnimation.setEnterFadeDuration(800)
            frameAnimation.setExitFadeDuration(800)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopLoadingAnimation() {
        frameAnimation.stop()
    }

    /**
     * Clearing the shared list means anything that reads it later sees it empty. RESULT_OK is set
     * for preview with withAction or for recycle.
     */
    override fun finish() {
        stopLoadingAnimation()
        CloudApp.selectedAlbums.clear()
        if ((withAction && type == "preview") || type == "recycle") {
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }

    /**
     * Example: 7 files give rows of 3, 3 and 1 with indexes 0, 1 and 2.
     */
    fun refreshAlbumList() {
        dayAlbums.clear()
        val chunked = CloudApp.selectedAlbums.chunked(3)
        chunked.forEachIndexed { index, albums ->
            dayAlbums.add(DayAlbum(index, albums))
        }
        // An empty list closes the screen, and setNewData still runs afterwards.
        if (dayAlbums.isEmpty()) {
            finish()
        }
        adapter?.setNewData(dayAlbums)
    }

    private fun loadTopImages() {
        topImageView?.setImageDrawable(frameAnimation)

        // Covers at most the first 10 files; loopSize is the last index used, or -1 when there are
        // none.
        val loopSize = minOf(10, CloudApp.selectedAlbums.size) - 1
        if (loopSize >= 0) {
            (0..loopSize).forEach { index ->
                val info = CloudApp.selectedAlbums[index]
                // Files with dataType 1 use their thumbnail, or an empty string when it is null;
                // all others use url.
                val view = if (info.dataType == 1) {
                    info.thumbnail ?: ""
                } else {
                    info.url
                }
                var url = view
                var userId = if (info.sourceType == 2 && !info.userId.isNullOrEmpty()) info.userId else info.deviceId
                OssFileUtils.cacheImage(info.userId, url, info.secretName, userId, info.yearMonthDay) { path ->
                    lifecycleScope.launch(Dispatchers.Main) {
                        try {
                            // A file that fails to decode is caught and adds no frame.
                            val bitmap: Bitmap = BitmapFactory.decodeFile(path)
                            val bitmapDrawable = BitmapDrawable(resources, bitmap)
                            frameAnimation.addFrame(bitmapDrawable, 1600)
                        } catch (e: Exception) {
                        }
                        // When the callback for the last index runs, this waits 500 ms, then
                        // expands the header and starts the slideshow; frames from callbacks that
                        // arrive later are still appended.
                        if (index == loopSize) {
                            delay(500.milliseconds)
                            animateTopLayout()
                            frameAnimation.start()
                        }
                    }
                }

            }
        }
    }
}
