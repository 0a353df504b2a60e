/*
 * Shows a horizontally paged, one-at-a-time preview of the day's clip images taken from the
 * application object, with controls to like, delete, share, download and apply a beauty filter to
 * the current image. Intent extras and the shared clip list are read first, then the recycler
 * views are built; afterwards the scroll listener keeps currentIndex, currentPage, id, selectUrl,
 * currentImgUrl and secretName pointing at the visible item, and every action reads those fields.
 * Delete and like post to the server and, on success, update clipList and the like icon, then post
 * refresh events. Edit mode locks paging until save or cancel.
 */
package com.bridarex.baby2.activity

import com.bridarex.baselib.util.UrlParamUtil

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.FileUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.base.FilterNames
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.DayClipsDetailsBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.filter.ImageDecrypt
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.HttpCallback
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.ShareUtils2
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.CustomLinearLayoutManager
import com.bridarex.baselib.view.PhotoRecycleView
import com.bridarex.device.util.RequestParamUtil
import app.config.ServerConfig
import app.config.AppConstants
import app.reminder.LikeEvent
import event.MainRefreshEvent
import app.reminder.BabyRefreshEvent
import app.adapter3.FilterAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.bridarex.baselib.util.DeviceRequestParams
import app.permission.PermissionHelper
import app.adapter4.BabyPreviewAdapter
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.IOException
import okhttp3.Call

@Route(path = "/baby2_tencent/Baby2EveryDayClipsPreviewActivity")
class Baby2EveryDayClipsPreviewActivity : BaseActivity2(), BabyPreviewAdapter.ImageLoadCallback, BaseQuickAdapter.OnItemChildClickListener {
    /**
     * Starts as the "selectIds" extra and is later replaced by the current clip's babyId; it is
     * the target of a delete and the id sent when liking.
     */
    var id: String? = null
    var deviceId: String? = ""
    /**
     * Matched against each clip's img at startup to find the starting item; its last path segment
     * becomes the file name for sharing and downloading.
     */
    var selectUrl: String? = null
    /**
     * The source passed to the download call; paging and deletion always set it to the same value
     * as selectUrl.
     */
    var currentImgUrl: String? = null
    /**
     * A non-empty value marks the clip as encrypted: share names get a "_decrypt" suffix and
     * downloads are decrypted using this value parsed as an Int.
     */
    var secretName: String? = null
    /**
     * 1-based number shown in the page counter, normally currentIndex + 1.
     */
    var currentPage = 1
    var currentIndex: Int = 0
    /**
     * Only 0 shows the delete button and lets a delete click open the confirm dialog.
     */
    private var permissionStatus: Int = 0
    /**
     * A value of 1 makes a like tap show a no-permission toast and send nothing.
     */
    var collectStatus: Int = 0//权限（0：可编辑 1：不可编辑）
    /**
     * Read before the list jumps to currentIndex; an idle scroll whose first visible item equals
     * this value does not count as a page change.
     */
    var initialPosition: Int = -1
    /**
     * Holds the clips being paged through; deletions remove from it and write it back to the
     * application's shared list.
     */
    val clipList = ArrayList<DayClipsDetailsBean>()
    private var layoutManager: CustomLinearLayoutManager? = null
    private var photoAdapter: BabyPreviewAdapter? = null
    private var dialog: Dialog? = null
    private var shareDialogPath: String? = null
    private var pageIndexView: TextView? = null
    private var imageBeautyLayout: ConstraintLayout? = null
    private var titleLayout: LinearLayout? = null
    private var likedView: TextView? = null
    private var imageBeautyView: TextView? = null
    private var downloadView: ImageView? = null
    private var shareView: ImageView? = null
    private var deleteView: ImageView? = null
    private var cancelView: TextView? = null
    private var saveView: TextView? = null
    private var beautyProgress: SeekBar? = null
    private var filtersView: RecyclerView? = null
    private var filterNameView: TextView? = null
    /**
     * Filled from FilterNames in initData; a position in the filter strip is an index into this
     * list in r.
     */
    private val filterNames: MutableList<String> = ArrayList()
    private var filterAdapter: FilterAdapter? = null
    private var filterLayoutManager: LinearLayoutManager? = null
    /**
     * True while the beauty panel is open; it disables paging, stops a long press from closing the
     * screen and keeps onLoadSucceeded from bringing back the overlay.
     */
    private var isEditMode: Boolean = false
    /**
     * 0 means no filter; paging, save and cancel reset it to 0.
     */
    var filterPosition = 0//美颜滤镜
    /**
     * Sent back to the caller in finish; set after a successful download or a successful like.
     */
    var hasDownloadFile = false//有无下载图片
    var isLibrary = false

    override fun getLayoutId(): Int = R.layout.baby2_activity_everyday_preview

    /**
     * Finds the views used later; the strength slider and filter label stay hidden until a
     * non-zero filter is picked.
     */
    override fun initViews() {
        super.initViews()
        pageIndexView = findViewById(R.id.indexTv)
        likedView = findViewById(R.id.liked)
        downloadView = findViewById(R.id.download)
        shareView = findViewById(R.id.share)
        deleteView = findViewById(R.id.delete)
        beautyProgress = findViewById(R.id.beautyProgress)
        imageBeautyView = findViewById(R.id.imageBeauty)
        titleLayout = findViewById(R.id.titleLayout)
        imageBeautyLayout = findViewById(R.id.imageBeautyLayout)
        cancelView = findViewById(R.id.cancel)
        saveView = findViewById(R.id.save)
        filterNameView = findViewById(R.id.filterName)
        filtersView = findViewById(R.id.filters)
        beautyProgress?.visibility = View.INVISIBLE
        filterNameView?.visibility = View.INVISIBLE
    }

    /**
     * loadIntentData must come first because initRecyclerViews scrolls to the currentIndex it
     * finds and shows currentPage from it.
     */
    override fun initData() {
        super.initData()
        loadIntentData()
        initRecyclerViews()
        filterNames.addAll(listOf(*FilterNames.NAMES))
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // Full-screen display with the system bars hidden by BarHide.FLAG_HIDE_BAR.
        ImmersionBar.with(this).statusBarColor(R.color.basis_black).statusBarDarkFont(false).hideBar(BarHide.FLAG_HIDE_BAR).init()
    }

    private fun loadIntentData() {
        val intent = intent
        val extras = intent.extras
        deviceId = extras?.getString("deviceId")
        // The shared list may be null, which leaves clipList empty.
        val clips = BaseApplication.getInstance().getDayClipsList()
        if (clips != null) {
            clipList.addAll(clips)
        }
        selectUrl = extras?.getString("selectUrl")
        id = extras?.getString("selectIds")
        permissionStatus = extras?.getInt("permissionStatus", 0) ?: 0
        collectStatus = extras?.getInt("collect", 0) ?: 0
        isLibrary = extras?.getBoolean("isLibrary", false) ?: false
        pageIndexView!!.visibility = View.VISIBLE
        currentImgUrl = selectUrl
        // Scans the whole list without breaking, so with duplicate URLs the last match sets
        // currentIndex; with no match currentIndex stays 0 and the like icon is not set here.
        // Example: selectUrl equal to the third clip's img gives currentIndex 2.
        val iterator = clipList.iterator()
        var index = 0
        while (iterator.hasNext()) {
            val clip = iterator.next()
            // An empty selectUrl skips matching entirely.
            if (selectUrl != "") {
                if (selectUrl == clip?.img) {
                    currentIndex = index
                    secretName = clip?.secretName
                    likedView!!.setBackground(getResources().getDrawableForDensity(if ("1" == clip?.status) R.drawable.iv_liked_big else R.drawable.iv_unliked_big, 0, null))
                }
            }
            index++
        }
        // Bound only after the extras are read, because delete visibility depends on
        // permissionStatus.
        bindClickListeners()
    }

    private fun bindClickListeners() {
        if (permissionStatus == 0) deleteView!!.visibility = View.VISIBLE else deleteView!!.visibility = View.GONE
        deleteView!!.setOnClickListener { onDeleteClick(it) }
        shareView!!.setOnClickListener { onShareClick(it) }
        likedView!!.setOnClickListener { onLikeClick(it) }
        imageBeautyView!!.setOnClickListener { onBeautyClick(it) }
        saveView!!.setOnClickListener { onBeautySaveClick(it) }
        beautyProgress!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, z: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // The filter is applied only when the finger lifts, with the filter chosen in r and
            // the slider's final progress.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                photoAdapter!!.scaleBitmap(currentIndex, filterPosition, seekBar.progress)
            }
        })
        cancelView!!.setOnClickListener { onBeautyCancelClick(it) }
        downloadView!!.setOnClickListener { onDownloadClick(it) }
    }

    private fun onDeleteClick(view: View) {
        if (permissionStatus == 0) {
            showDeleteDialog()
        }
    }

    private fun onShareClick(view: View) {//底部弹窗分享
        showShareDialog()
    }

    /**
     * Toggles the status: "1" sends "2", any other value sends "1". The activity's id field is
     * sent, not an id taken from the clip.
     */
    private fun onLikeClick(view: View) {
        if (collectStatus == 1) {
            ToastUtil.showDefault(this, resources.getString(R.string.share_accout_no_permission))
            return
        }
        if (currentIndex < clipList.size) {
            updateLike(id, if ("1" == clipList[currentIndex].status) "2" else "1", clipList[currentIndex].praiseAnalysis, clipList[currentIndex].createTime, clipList[currentIndex].thumbnail)
        }
    }

    /**
     * Opens the beauty panel: the counter, title and like button are hidden, the slider is set
     * back to 0, paging is locked and the filter strip scrolls back to its first entry.
     */
    private fun onBeautyClick(view: View) {//美颜
        pageIndexView!!.visibility = View.GONE
        imageBeautyView!!.visibility = View.GONE
        likedView!!.visibility = View.GONE
        beautyProgress!!.setProgress(0)
        titleLayout!!.visibility = View.GONE
        imageBeautyLayout!!.visibility = View.VISIBLE
        isEditMode = true
        layoutManager!!.setScrollEnabled(false)
        filterLayoutManager?.scrollToPositionWithOffset(0, 0)
    }

    /**
     * Writes the filtered current image into the gallery folder, creating the folder if needed,
     * then redraws that item, resets the panel and unlocks paging.
     */
    private fun onBeautySaveClick(view: View) {
        pageIndexView!!.visibility = View.VISIBLE
        titleLayout!!.visibility = View.VISIBLE
        imageBeautyView!!.visibility = View.VISIBLE
        likedView!!.visibility = View.VISIBLE
        imageBeautyLayout!!.visibility = View.GONE
        val writePath = AppConstants.GALLERY_PATH
        FileUtils.createOrExistsDir(writePath)
        photoAdapter!!.saveImage(currentIndex, writePath)
        photoAdapter!!.reloadBitmap(currentIndex)
        resetBeautyPanel()
        isEditMode = false
        layoutManager!!.setScrollEnabled(true)
    }

    /**
     * Same screen restore as save but nothing is written; redrawing the item drops the filter
     * preview.
     */
    private fun onBeautyCancelClick(view: View) {
        pageIndexView!!.visibility = View.VISIBLE
        titleLayout!!.visibility = View.VISIBLE
        imageBeautyView!!.visibility = View.VISIBLE
        likedView!!.visibility = View.VISIBLE
        imageBeautyLayout!!.visibility = View.GONE
        photoAdapter!!.reloadBitmap(currentIndex)
        resetBeautyPanel()
        isEditMode = false
        layoutManager!!.setScrollEnabled(true)
    }

    private fun onDownloadClick(view: View) {
        downloadImage()
    }

    /**
     * Reached only from the share dialog's download option; a denied permission does nothing.
     */
    private fun onDownloadPermissionResult(granted: Boolean) {//执行下载
        if (granted) {
            downloadImage()
        }
    }

    /**
     * Asks the server to delete the item named by id for deviceId; both must be non-null or the
     * `!!` throws before any request.
     */
    fun deletePhotos() {
        showLoading()
        val url = ServerConfig.getServerPath("event/marvellous/deleteLists", 0)
        val json = DeviceRequestParams.signBabyIds(deviceId!!, id!!)
        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(json), object : HttpCallback<BaseBean?>() {
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun onResponse(bean: BaseBean?) {
                hideLoading()
                if (bean == null) {
                    ToastUtil.showCenter(this@Baby2EveryDayClipsPreviewActivity, resources.getString(R.string.no_net))
                    return
                }
                // Result 500713 sends the user to login, 1 means success, and any other code is
                // shown as an error toast.
                if (500713 == bean.is_success) {
                    Router.jumpToLogin(mContext, true, true)
                } else if (1 == bean.is_success) {
                    //照片事件刷新
                    EventBus.getDefault().post(BabyRefreshEvent(true, null, 0, null))
                    EventBus.getDefault().post(LikeEvent(true, false, deviceId, 0, id, ""))
                    if (isLibrary) {
                        EventBus.getDefault().post(MainRefreshEvent(true, false, deviceId, 0, id, ""))
                    }
                    // Steps currentIndex back only if it already equals the list size, which is
                    // past the last item.
                    if (clipList.size > 0 && clipList.size == currentIndex) {
                        currentIndex--
                    }
                    // When the last item is showing, currentPage drops by one so that it names the
                    // new last item after removal. Example: 5 clips, viewing the 5th (index 4,
                    // page 5) gives page 4; after removal the size is 4 and the counter reads
                    // "4/4".
                    if (clipList.size > 0 && clipList.size == currentPage) {
                        currentPage--
                        if (currentPage <= 0) {
                            currentPage = 1
                        }
                    }
                    // Removes the clip at currentIndex from clipList, then passes the same index
                    // to the adapter. Example: 5 clips, viewing the 2nd (index 1, page 2); after
                    // removal the former 3rd clip sits at index 1.
                    if (clipList.size > 0 && currentIndex >= 0 && currentIndex < clipList.size) {
                        clipList.removeAt(currentIndex)
                        photoAdapter!!.notifyItemRemoved(currentIndex)
                    }
                    // Scrolls to position currentPage - 1, which in the middle-item example is
                    // index 1, the clip that moved into the deleted one's place.
                    if (currentPage > 0 && currentPage <= clipList.size) {
                        layoutManager!!.scrollToPositionWithOffset(currentPage - 1, 0)
                    }
                    // The full adapter refresh is posted to the UI thread.
                    runOnUiThread {
                        notifyPhotoAdapter()
                    }
                    photoAdapter!!.removeImage(currentIndex)
                    if (clipList.size > 0 && currentIndex >= clipList.size) {
                        currentIndex = clipList.size - 1
                    }
                    // Writes the shortened list back so that other screens reading the shared list
                    // see the deletion.
                    BaseApplication.getInstance().setDayClipsList(clipList)

                    // Deleting the last remaining clip closes the screen, which goes through
                    // finish and returns hasDownloadFile.
                    if (clipList.size == 0) {
                        finish()
                        return
                    }

                    // The counter shows currentPage out of the new size, or "1/size" if
                    // currentPage is not positive.
                    if (currentPage == clipList.size) {
                        pageIndexView!!.text = "$currentPage/${clipList.size}"
                    } else if (currentPage < clipList.size && currentPage > 0) {
                        pageIndexView!!.text = "$currentPage/${clipList.size}"
                    } else if (currentPage <= 0) {
                        pageIndexView!!.text = "1/${clipList.size}"
                    }
                    // The current-item fields are reloaded from the clip at currentPage - 1 so
                    // that later actions target the clip now showing.
                    if (currentPage > 0) {
                        id = clipList[currentPage - 1].babyId
                        currentImgUrl = clipList[currentPage - 1].img
                        selectUrl = currentImgUrl
                        secretName = clipList[currentPage - 1].secretName
                        // The like icon comes from clipList[currentIndex] while that index is in
                        // range; in the last-item case currentIndex was moved back to 3, the same
                        // clip as clipList[currentPage - 1].
                        if (currentIndex < clipList.size) {
                            val isCollect = "1" == clipList[currentIndex].status
                            likedView!!.setBackground(getResources().getDrawableForDensity(if (isCollect) R.drawable.iv_liked_big else R.drawable.iv_unliked_big, 0, null))
                        } else if (currentPage == clipList.size) {
                            val isCollect = "1" == clipList[currentPage - 1].status
                            likedView!!.setBackground(getResources().getDrawableForDensity(if (isCollect) R.drawable.iv_liked_big else R.drawable.iv_unliked_big, 0, null))
                        }
                    }
                } else {
                    ToastUtil.showErrorCode(mContext, bean.is_success)
                }
            }
        })
    }

    private fun notifyPhotoAdapter() {
        photoAdapter?.notifyDataSetChanged()
    }

    /**
     * Dismisses the shared CommonDialog instance and the share dialog so neither outlives the
     * activity, then drops the share dialog reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        val context = mContext
        if (context != null) {
            CommonDialog.getOrCreate(context).dismissDialog()
        }
        if (dialog != null) {
            dialog!!.dismiss()
        }
        dialog = null
    }

    /**
     * Registers this screen as the current activity with Baby2App each time it comes to the front.
     */
    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
    }

    /**
     * Every exit goes through this method, including a long press and deleting the last clip; the
     * result code -1 carries hasDownloadFile to the caller.
     */
    override fun finish() {
        hideLoading()
        val intent = Intent()
        intent.putExtra("hasDownloadFile", hasDownloadFile)
        setResult(RESULT_OK, intent)
        super.finish()
    }

    /**
     * Adapter callback: hides the title bar, beauty button and like button; the page counter stays
     * as it is.
     */
    override fun onLoadFailed() {
        titleLayout!!.visibility = View.INVISIBLE
        imageBeautyView!!.visibility = View.INVISIBLE
        likedView!!.visibility = View.INVISIBLE
    }

    /**
     * Ignored in edit mode so the overlay does not appear over the beauty panel.
     */
    override fun onLoadSucceeded() {
        if (!isEditMode) {
            titleLayout!!.visibility = View.VISIBLE
            imageBeautyView!!.visibility = View.VISIBLE
            likedView!!.visibility = View.VISIBLE
        }
    }

    fun showDeleteDialog() {
        // The server delete runs only after the user confirms in the dialog.
        CommonDialog.showDeleteDialog(this) { _, _ -> deletePhotos() }
    }

    fun showShareDialog() {
        val iconList = ArrayList<String>()
        iconList.add(resources.getString(R.string.share_moment))
        iconList.add(resources.getString(R.string.share_wechat))
        shareDialogPath = buildSharePath()
        // The dialog is built on the first tap and shown again on later taps until onDestroy
        // clears it.
        if (dialog == null) {
            dialog = DialogFactory.getInstance().createShareDialog(this, iconList) { type -> onShareTypeSelected(shareDialogPath, type) }
        }
        dialog!!.show()
    }

    private fun onShareTypeSelected(sharePath: String?, type: String) {
        when (type) {
            resources.getString(R.string.share_wechat) -> {
                // The last argument picks the share target: 1 for the share_wechat option, 2 for
                // share_moment.
                ShareUtils2.shareImage(this, File(sharePath), 1)
                ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
            }

            resources.getString(R.string.share_moment) -> {
                ShareUtils2.shareImage(this, File(sharePath), 2)
                ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
            }

            resources.getString(R.string.share_download) -> {
                // Downloading asks for storage permission first and runs only when it is granted.
                PermissionHelper.requestStorage(this) { granted -> onDownloadPermissionResult(granted) }
            }
        }
    }

    /*分享功能*/
    fun buildSharePath(): String {
        // Builds the path of a local copy to share. The name is the last segment of selectUrl; an
        // encrypted clip's ".jpg" becomes "_decrypt.jpg", so ".../x.jpg" with a secretName gives
        // "x_decrypt.jpg".
        var iconName = ""
        var sharePath: String? = null
        val url = this.selectUrl!!
        // A URL with no "/" leaves iconName empty.
        if (url.contains("/")) {
            val i = url.lastIndexOf("/")
            iconName = url.substring(i + 1)
        }
        if (!TextUtils.isEmpty(this.secretName) && iconName.contains(".jpg")) {
            iconName = iconName.replace(".jpg", "_decrypt.jpg")
        }
        // When the per-device UPDATE_ALBUM flag is 1, only the gallery folder is made and no file
        // is copied; otherwise the album copy under the user id and device id is copied into the
        // matching share folder.
        if (1 == SpUtils.getInt(mContext, "UPDATE_ALBUM_" + this.deviceId)) {
            sharePath = AppConstants.GALLERY_PATH
            FileUtils.createOrExistsDir(AppConstants.GALLERY_PATH)
        } else {
            val orgPath = AppConstants.ALBUM_PATH + File.separator + SpUtils.getString(mContext, "USERUID") + File.separator + deviceId
            sharePath = AppConstants.SHARE_PATH + File.separator + SpUtils.getString(mContext, "USERUID") + File.separator + deviceId
            FileUtils.createOrExistsDir(sharePath)
            FileUtils.createOrExistsDir(orgPath)
            FileUtils.copy("$orgPath/$iconName", "$sharePath/$iconName")
        }
        return "$sharePath/$iconName"
    }


    /**
     * Stops with a toast if storage is unavailable. The file name is the last segment of selectUrl
     * with ".jpg" added if missing, so ".../abc" becomes "abc.jpg" in the device's download
     * folder.
     */
    fun downloadImage() {//下载功能
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(mContext, getString(R.string.tips_no_sdcard))
            return
        }
        val path = FilePathUtil.getPhotoDirectory(this, deviceId)
        FileUtils.createOrExistsDir(path)
        var name = this.selectUrl!!
        name = name.substring(name.lastIndexOf("/") + 1)
        if (!name.contains(".jpg")) {
            name = "$name.jpg"
        }
        val finalName = "$path/$name"
        //执行下载任务
        object : AsyncTask<String, Void, String>() {
            override fun doInBackground(vararg params: String?): String {
                // The download runs off the UI thread; when it finishes, its callback hands the
                // temporary path to saveDownloaded together with the target name.
                val useLocalPath = currentImgUrl
                OssUtils.downFromOSS(useLocalPath, finalName) { tempPath ->
                    saveDownloaded(finalName, tempPath)
                }
                return finalName
            }
        }.execute()
    }


    /**
     * Sets up the horizontal photo pager and the filter strip; the pager starts at the
     * currentIndex found in loadIntentData.
     */
    fun initRecyclerViews() {
        val recyclerView = findViewById<PhotoRecycleView>(R.id.recyclerView)
        layoutManager = CustomLinearLayoutManager(mContext)
        // Scrolling starts enabled; the beauty panel is what turns it off.
        layoutManager!!.setScrollEnabled(true)
        layoutManager!!.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.layoutManager = layoutManager
        PagerSnapHelper().attachToRecyclerView(recyclerView)
        photoAdapter = BabyPreviewAdapter(this.clipList)
        recyclerView.adapter = photoAdapter
        // Read before the jump to currentIndex, so it reflects the list before that scroll.
        initialPosition = layoutManager!!.findFirstVisibleItemPosition()
        layoutManager!!.scrollToPositionWithOffset(currentIndex, 0)
        recyclerView.addOnScrollListener(scrollListener)
        // Example: starting index 2 of 10 clips shows "3/10".
        currentPage = currentIndex + 1
        pageIndexView!!.text = "${currentPage}/${clipList.size}"
        // A tap closes the preview unless the beauty panel is open.
        photoAdapter!!.setPreviewClickListener {
            if (!isEditMode) {
                finish()
            }
        }
        photoAdapter!!.setLoadCallback(this)
        // 过滤
        filterLayoutManager = LinearLayoutManager(mContext)
        filterLayoutManager!!.orientation = LinearLayoutManager.HORIZONTAL
        filterAdapter = FilterAdapter(this, this.filterNames)
        filtersView!!.layoutManager = filterLayoutManager
        filtersView!!.adapter = filterAdapter
        // Filter item clicks are delivered to r.
        filterAdapter!!.setOnItemChildClickListener(this)
    }


    /**
     * When scrolling settles on a new first visible item, it becomes the current item: the beauty
     * panel is reset, the counter is updated and the current-item fields and like icon are
     * reloaded.
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val firstVisibleItemPosition = layoutManager!!.findFirstVisibleItemPosition()
            if (newState == RecyclerView.SCROLL_STATE_IDLE && firstVisibleItemPosition != initialPosition) {
                resetBeautyPanel()
                currentIndex = firstVisibleItemPosition
                currentPage = currentIndex + 1
                pageIndexView!!.text = "${currentPage}/${clipList.size}"
                // Guards against a position past the end, for example just after a deletion.
                if (currentIndex < clipList.size) {
                    currentImgUrl = clipList[currentIndex].img
                    selectUrl = currentImgUrl
                    id = clipList[currentIndex].babyId
                    secretName = clipList[currentIndex].secretName
                    val isChecked = "1" == clipList[currentIndex].status
                    likedView!!.setBackground(getResources().getDrawableForDensity(if (isChecked) R.drawable.iv_liked_big else R.drawable.iv_unliked_big, 0, null))
                }
            }
        }
    }


    /**
     * An empty temporary path means the download failed and only shows a toast. For an encrypted
     * clip the file is decrypted in place with secretName as an Int and the deviceId bytes, and
     * the media scan runs only when decryption returns 0. hasDownloadFile is set whenever a path
     * came back.
     */
    private fun saveDownloaded(finalName: String, useLocalPath: String): kotlin.Unit {
        if (useLocalPath.isNotEmpty()) {
            if (!TextUtils.isEmpty(secretName)) {
                val temp = ImageDecrypt.decryptFile(useLocalPath, useLocalPath, secretName!!.toInt(), deviceId!!.toByteArray())
                if (temp == 0) {
                    SimFileUtils.saveToAlbum(mContext, finalName, true)
                }
            } else {
                SimFileUtils.saveToAlbum(mContext, finalName, true)
            }
            hasDownloadFile = true
        } else {
            ToastUtil.showCenter(mContext, StringUtils.getString(R.string.aws_download))
        }
        return kotlin.Unit
    }


    /**
     * Shows loading, then returns with no request if there is no context; no request is sent
     * either if the user id, musicId, status or deviceId is empty.
     */
    fun updateLike(musicId: String?, status: String, praiseAnalysis: String?, createTime: String?, imageUrl: String?) {
        showLoading()
        val url = RequestParamUtil.getLikePicPath()
        val context = mContext ?: return
        val userId = SpUtils.getString(context, "USERUID")
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(musicId) && !TextUtils.isEmpty(status) && !TextUtils.isEmpty(deviceId)) {
            // this.id is sent as the item id; onLikeClick passes the same value as musicId.
            val request = RequestParamUtil.buildMarvellousParams(
                this.id,
                "",
                status,
                userId,
                deviceId,
                null,
                praiseAnalysis,
                createTime,
                imageUrl,
                selectUrl,
                secretName,
                ""
            )
            OkHttp3Utils.getInstance().postParams(url, request, object : HttpCallback<BaseBean?>() {
                override fun onFailure(call: Call, e: IOException) {
                    hideLoading()
                }

                override fun onResponse(bean: BaseBean?) {
                    hideLoading()
                    if (bean == null) {
                        ToastUtil.showCenter(mContext, resources.getString(R.string.failed_to_get_data))
                        return
                    }
                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(mContext, true, true)
                    } else if (bean.is_success == 1) {
                        // On success the icon follows the requested status rather than re-reading
                        // the list, and the current clip's status is updated so the next tap
                        // toggles back.
                        likedView!!.setBackground(getResources().getDrawableForDensity(if ("1" == status) R.drawable.iv_liked_big else R.drawable.iv_unliked_big, 0, null))
                        if (clipList.size > 0 && clipList.size > currentIndex) {
                            clipList[currentIndex].status = status
                        }
                        RequestParamUtil.downloadDiaryPic(
                            mContext,
                            false,
                            "1" == status,
                            clipList[currentIndex].img,
                            clipList[currentIndex].createTime,
                            clipList[currentIndex].secretName,
                            deviceId!!.toByteArray()
                        )
                        // A like ("1") also sets hasDownloadFile, so the caller gets true in
                        // finish.
                        if ("1" == status) {
                            hasDownloadFile = true
                        }
                        //照片事件刷新
                        EventBus.getDefault().post(LikeEvent(false, true, deviceId, 0, musicId, status))
                        if (isLibrary) {
                            EventBus.getDefault().post(MainRefreshEvent(false, true, deviceId, 0, id, status))
                        }
                    } else {
                        ToastUtil.showErrorCode(mContext, bean.is_success)
                    }
                }
            })
        } else {
            hideLoading()
        }
    }


    /**
     * Called on page change, save and cancel, so a filter choice never carries over to another
     * photo.
     */
    fun resetBeautyPanel() {//重置美颜面板
        beautyProgress!!.setProgress(0)
        beautyProgress!!.setVisibility(View.INVISIBLE)
        filterAdapter!!.setSelectedPosition(0)
        filterPosition = 0
        filterNameView!!.visibility = View.INVISIBLE
    }


    /**
     * Handles a click on a filter entry's parentLayout: it stores the filter, highlights it and
     * tells the photo adapter to select the current item. Position 0 hides the slider and label;
     * any other position shows the slider at 0 and shows the label unless the entry is "无". The
     * new filter takes effect only after the slider is dragged and released.
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
        if (view.id == R.id.parentLayout) {
            filterPosition = position
            filterAdapter!!.setSelectedPosition(filterPosition)
            photoAdapter!!.refreshBitmap(currentIndex)
            if (position == 0) {
                beautyProgress!!.setVisibility(View.INVISIBLE)
                filterNameView!!.visibility = View.INVISIBLE
            } else {
                beautyProgress!!.setVisibility(View.VISIBLE)
                if ("无" == filterNames[position]) {
                    filterNameView!!.visibility = View.INVISIBLE
                } else {
                    filterNameView!!.visibility = View.VISIBLE
                    filterNameView!!.text = filterNames[position]
                }
                beautyProgress!!.progress = 0
            }
        }
    }
}
