/*
 * Shows a full-screen, horizontally paged preview of one device's daily clips, starting at the
 * image whose URL came in the launch extras. On the image in view, the user can like, share,
 * download, delete or apply a filter. The clip list is copied from the application object in
 * initData. currentIndex (0-based) and displayIndex (1-based) track which clip is shown. The
 * scroll listener, the delete handler and the like handler each rewrite these together with
 * imgUrl, selectUrl, selectIds and secretName. Filter editing is a mode held in isImageBeautyMode
 * that locks paging until save or cancel, and finish always returns hasDownloadFile to the caller.
 */
package com.bridarex.baby3.activity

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
import app.adapter4.BabyPreviewAdapter
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.FileUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.base.FilterNames
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.DayClipsDetailsBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.filter.ImageDecrypt
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.HttpCallback
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.ShareUtils2
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.CustomLinearLayoutManager
import com.bridarex.baselib.view.PhotoRecycleView
import app.config.ServerConfig
import app.config.AppConstants
import app.reminder.BabyRefreshEvent
import app.reminder.LikeEvent
import event.MainRefreshEvent
import app.adapter3.FilterAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.bridarex.device.util.RequestParamUtil
import app.permission.PermissionHelper
import com.bridarex.baselib.util.DeviceRequestParams
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.IOException
import okhttp3.Call

/**
 * Implements the photo adapter's show and hide controls callbacks and the filter list's child
 * click callback r, so both lists report back into this activity's state.
 */
@Route(path = "/baby3_tencent/Baby3EveryDayClipsPreviewActivity")
class Baby3EveryDayClipsPreviewActivity :
    BaseActivity2(),
    BabyPreviewAdapter.ImageLoadCallback, BaseQuickAdapter.OnItemChildClickListener {

    private var titleLayout: LinearLayout? = null
    private var cancelView: TextView? = null
    private var saveView: TextView? = null
    private var filtersView: RecyclerView? = null
    private var layoutManager: CustomLinearLayoutManager? = null
    private var indexTextView: TextView? = null
    /**
     * initData overwrites this from the extras, so it is null when the extra is absent. It names
     * the share and download folders, goes into every request and, as UTF-8 bytes, into decryption
     * and the local like record.
     */
    private var deviceId: String? = ""
    /**
     * URL of the image on screen; its last path segment names the share and download files.
     */
    private var selectUrl: String? = null
    /**
     * When 1, tapping the like button only shows a no-permission tip.
     */
    private var collect = 0
    private var likedView: TextView? = null
    private var photoAdapter: BabyPreviewAdapter? = null
    /**
     * Read once in initPager, before the jump to currentIndex, and never updated afterwards; the
     * scroll listener compares each idle reading against it.
     */
    private var firstVisiblePosition = -1 // 首个可见位置
    private var shareDialog: Dialog? = null
    /**
     * displayIndex holds the same position plus one for the counter text.
     */
    private var currentIndex = 0 // recycleview索引
    private var selectIds: String? = null
    /**
     * 0 shows the delete button and lets it open the delete dialog; any other value hides it.
     */
    private var permissionStatus = 0
    private var downloadView: ImageView? = null
    private var imgUrl: String? = null
    private var shareView: ImageView? = null
    private var deleteView: ImageView? = null
    private var imageBeautyView: TextView? = null
    /**
     * Local list filled from the application's day clips; the photo adapter is built on this same
     * list object, and after a delete the list is handed back to the application.
     */
    private val dayClips = ArrayList<DayClipsDetailsBean>()
    /**
     * Non-empty for encrypted images: it switches the share file name to the _decrypt variant, and
     * when parsed as an int it is the decryption key on download.
     */
    private var secretName: String? = null
    private var beautyProgress: SeekBar? = null
    /**
     * When true, successful deletes and likes also post a MainRefreshEvent.
     */
    private var isLibrary = false
    /**
     * Returned to the caller by finish. It is set by a download callback with a non-empty path, or
     * by a successful like with status "1".
     */
    private var hasDownloadFile = false
    private var imageBeautyLayout: ConstraintLayout? = null
    private var filterNameView: TextView? = null
    private var filterAdapter: FilterAdapter? = null
    private var filterLayoutManager: LinearLayoutManager? = null
    /**
     * True from tapping the filter button until save or cancel. While it is true, controls are not
     * shown again, long-press does not close the screen and paging is disabled.
     */
    private var isImageBeautyMode = false
    /**
     * Selected filter position, where 0 means no filter; it is applied together with the seek bar
     * value when dragging stops.
     */
    private var filterIndex = 0
    private val filterNames: MutableList<String> = mutableListOf()
    /**
     * 1-based counter shown as displayIndex/size; for example, currentIndex 2 of 7 clips shows
     * 3/7.
     */
    private var displayIndex = 1

    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_everyday_preview
    }

    /**
     * Binds the views. The strength bar and the filter name start invisible and appear only once a
     * filter other than the first is picked.
     */
    override fun initView() {
        super.initView()
        indexTextView = findViewById(R.id.indexTv)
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
     * readExtras must run first, because it fills dayClips and finds currentIndex, which initPager
     * uses for the adapter, the first scroll and the counter. filterNames is filled after
     * initPager has passed the same list object to FilterAdapter.
     */
    override fun initData() {
        super.initData()
        readExtras()
        initPager()
        filterNames.addAll(listOf(*FilterNames.NAMES))
    }

    /**
     * Hides the system bars through ImmersionBar so the preview fills the screen.
     */
    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.basis_black).statusBarDarkFont(false).hideBar(BarHide.FLAG_HIDE_BAR)
            .init()
    }

    /**
     * Adapter callback that hides the title, filter button and like button; the index counter is
     * left as it is.
     */
    override fun onLoadFailed() {
        titleLayout!!.visibility = View.INVISIBLE
        imageBeautyView!!.visibility = View.INVISIBLE
        likedView!!.visibility = View.INVISIBLE
    }

    /**
     * Brings the same three views back, but not in filter mode, so a tap cannot show controls over
     * the filter panel.
     */
    override fun onLoadSucceeded() {
        if (!isImageBeautyMode) {
            titleLayout!!.visibility = View.VISIBLE
            imageBeautyView!!.visibility = View.VISIBLE
            likedView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Reads the launch extras and copies the shared clip list. It then finds the clip whose img
     * equals selectUrl and takes currentIndex, secretName and the like icon from it. With no match
     * or an empty selectUrl, currentIndex stays 0 and secretName stays null. selectIds comes from
     * the extras, not from the matched clip.
     */
    private fun readExtras() {
        val bundle = intent.extras
        deviceId = bundle?.getString("deviceId")
        val clips = BaseApplication.getInstance().getDayClipsList()
        // A null list from the application leaves dayClips empty.
        clips?.forEach { dayClips.add(it) }
        val string = bundle?.getString("selectUrl")
        selectIds = bundle?.getString("selectIds")
        permissionStatus =
            bundle?.getInt("permissionStatus") ?: 0
        collect = bundle?.getInt("collect") ?: 0
        isLibrary = bundle?.getBoolean("isLibrary") ?: false

        indexTextView!!.visibility = View.VISIBLE

        imgUrl = string
        selectUrl = string
        // The loop does not stop at the first hit, so if several clips share the URL, the last one
        // wins.
        dayClips.forEachIndexed { index, everyDayClipsDetailsBean ->
            if (string != "" && string == everyDayClipsDetailsBean?.img) {
                currentIndex = index
                secretName = everyDayClipsDetailsBean?.secretName
                // Status "1" means liked and picks the filled icon; any other value shows the
                // unliked icon.
                likedView!!.background = resources.getDrawableForDensity(
                    if ("1" == everyDayClipsDetailsBean?.status) R.drawable.iv_liked_big else R.drawable.iv_unliked_big,
                    0,
                    null
                )
            }
        }
        // Listeners are bound only after permissionStatus and collect are read, because the delete
        // button's visibility and the like check depend on them.
        bindListeners()
    }


    /**
     * Changes the selection only once paging settles. When the list goes idle and the value read
     * from the layout manager differs from firstVisiblePosition, that value becomes currentIndex,
     * and the counter, URLs, ids, secretName and like icon are reloaded from that clip.
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            // 当列表停止滑动，并且发生了滚动的时候
            val currentLastPos = layoutManager!!.findFirstVisibleItemPosition()
            if (newState == RecyclerView.SCROLL_STATE_IDLE && currentLastPos != firstVisiblePosition) {
                // Clears the filter selection and strength before the switch, so settings from the
                // previous image do not carry over.
                resetBeautyState()

                currentIndex = currentLastPos // 接着用这个索引值判断是下载/分享哪张

                displayIndex = currentIndex + 1
                indexTextView!!.text = "$displayIndex/${dayClips.size}"

                // If the new index is past the end, the clip fields are not reloaded, though the
                // counter text has already changed.
                if (currentIndex < dayClips.size) {
                    imgUrl = dayClips[currentIndex]!!.img
                    selectUrl = imgUrl
                    // The clip's babyId becomes selectIds, which delete and like send as the item
                    // id.
                    selectIds = dayClips[currentIndex]!!.babyId

                    secretName = dayClips[currentIndex]!!.secretName
                    likedView!!.background = resources.getDrawableForDensity(
                        if ("1" == dayClips[currentIndex]!!.status) R.drawable.iv_liked_big else R.drawable.iv_unliked_big,
                        0,
                        null
                    )
                }
            }
        }
    }

    /**
     * Builds the file name from the last segment of selectUrl: .../p/123.jpg gives 123.jpg, or
     * 123_decrypt.jpg when secretName is set, and a URL without "/" leaves the name empty. Unless
     * the per-device UPDATE_ALBUM flag is 1, the folder is SHARE_PATH/USERUID/deviceId and the
     * album file of that name is copied into it. The returned path is sharePath joined with the
     * name.
     */
    private fun prepareShareFile(): String {
        var shareTitle = ""
        if (selectUrl!!.contains("/")) {
            shareTitle = selectUrl!!.substring(selectUrl!!.lastIndexOf("/") + 1)
        }
        // Only names that contain ".jpg" get the suffix, and replace changes every occurrence.
        if (!TextUtils.isEmpty(secretName) && shareTitle.contains(".jpg")) {
            shareTitle = shareTitle.replace(".jpg", "_decrypt.jpg")
        }
        var sharePath: String? = null
        // The flag is stored per device under the key UPDATE_ALBUM_ followed by deviceId.
        if (1 == SpUtils.getInt(
                mContext,
                "UPDATE_ALBUM_$deviceId"
            )
        ) {
            sharePath = AppConstants.GALLERY_PATH
            FileUtils.createOrExistsDir(AppConstants.GALLERY_PATH)
        } else {
            val albumPath =
                AppConstants.ALBUM_PATH + File.separator + SpUtils.getString(
                    mContext,
                    "USERUID"
                ) + File.separator + deviceId
            sharePath =
                AppConstants.SHARE_PATH + File.separator + SpUtils.getString(
                    mContext,
                    "USERUID"
                ) + File.separator + deviceId
            FileUtils.createOrExistsDir(sharePath)
            FileUtils.createOrExistsDir(albumPath)
            // copy the image from the album folder into the share folder
            FileUtils.copy("$albumPath/${shareTitle}", "$sharePath/${shareTitle}")
        }
        return "$sharePath/${shareTitle}"
    }

    /**
     * Puts the filter UI back on the first entry with strength 0 and hides the bar and the name.
     * It does not restore the image; save and cancel do that through restoreImage.
     */
    private fun resetBeautyState() {
        beautyProgress!!.progress = 0
        beautyProgress!!.visibility = View.INVISIBLE
        filterAdapter!!.setSelectedPosition(0)
        filterIndex = 0
        filterNameView!!.visibility = View.INVISIBLE
    }

    /**
     * Offers Moments and WeChat. The file is prepared before the dialog opens, so the copy happens
     * even if the user dismisses the dialog.
     */
    private fun showShareDialog() {
        val list = ArrayList<String>()
        list.add(resources.getString(R.string.share_moment))
        list.add(resources.getString(R.string.share_wechat))

        val shareFilePath = prepareShareFile()
        // the item callback holds the path of the current image, so the dialog is rebuilt each time
        shareDialog?.dismiss()
        shareDialog =
            DialogFactory.getInstance().createShareDialog(this, list) { type ->
                sheetShareItemClick(shareFilePath, type)
            }
        shareDialog!!.show()
    }

    /**
     * Dispatches by comparing the chosen label with the string resources: WeChat passes 1 and
     * Moments passes 2 to ShareUtils2.shareImage, each followed by a sharing tip. The download
     * label first asks for storage permission and downloads only if it is granted.
     */
    private fun sheetShareItemClick(
        shareFilePath: String, type: String
    ) {
        if (type == resources.getString(R.string.share_wechat)) {
            ShareUtils2.shareImage(this, File(shareFilePath), 1)
            ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
        } else if (type == resources.getString(R.string.share_moment)) {
            ShareUtils2.shareImage(this, File(shareFilePath), 2)
            ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
        } else if (type == resources.getString(R.string.share_download)) {
            PermissionHelper.requestStorage(this) { granted ->
                if (granted) {
                    downloadImage()
                }
            }
        }
    }

    /**
     * Sets up the horizontal photo pager and the filter strip. The adapter is attached and
     * firstVisiblePosition is read; only then does the list jump to currentIndex with offset 0,
     * and the scroll listener is added after that.
     */
    private fun initPager() {
        val rv = findViewById<PhotoRecycleView>(R.id.recyclerView)
        layoutManager = CustomLinearLayoutManager(mContext)
        // Paging starts enabled; it is turned off only while filter mode is active.
        layoutManager!!.setScrollEnabled(true)
        layoutManager!!.setOrientation(RecyclerView.HORIZONTAL)
        rv.layoutManager = layoutManager
        PagerSnapHelper().attachToRecyclerView(rv)
        photoAdapter =
            BabyPreviewAdapter(dayClips)
        rv.adapter = photoAdapter
        firstVisiblePosition = layoutManager!!.findFirstVisibleItemPosition()
        // Opens on the clip matched in initData.
        layoutManager!!.scrollToPositionWithOffset(currentIndex, 0)
        rv.addOnScrollListener(scrollListener)
        displayIndex = currentIndex + 1
        indexTextView!!.text = "$displayIndex/${dayClips.size}"

        // Tapping a photo closes the preview, except in filter mode.
        photoAdapter!!.setPreviewClickListener {
            if (!isImageBeautyMode) {
                finish()
            }
        }
        // Registers this activity for the adapter's onLoadFailed and onLoadSucceeded callbacks.
        photoAdapter!!.setLoadCallback(this)

        filterLayoutManager = LinearLayoutManager(mContext)
        filterLayoutManager!!.setOrientation(LinearLayoutManager.HORIZONTAL)
        // The filter strip is built on filterNames; clicks on its items come back through r.
        filterAdapter = FilterAdapter(this, filterNames)
        filtersView!!.layoutManager = filterLayoutManager
        filtersView!!.adapter = filterAdapter
        filterAdapter!!.setOnItemChildClickListener(this)
    }

    /**
     * Filter item click handler; only clicks on an item's parentLayout count. It stores the
     * position, marks it selected and notifies the photo adapter for the image on screen. Position
     * 0 hides the strength bar and the name. Any other position shows the bar reset to 0, and
     * shows the name unless it is the literal "无".
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
        if (view.id != R.id.parentLayout) return
        filterIndex = position
        filterAdapter!!.setSelectedPosition(position)
        photoAdapter!!.refreshBitmap(currentIndex)
        if (position == 0) {
            beautyProgress!!.visibility = View.INVISIBLE
            filterNameView!!.visibility = View.INVISIBLE
        } else {
            beautyProgress!!.visibility = View.VISIBLE
            if (filterNames[position] == "无") {
                filterNameView!!.visibility = View.INVISIBLE
            } else {
                filterNameView!!.visibility = View.VISIBLE
                filterNameView!!.text = filterNames[position]
            }
            beautyProgress!!.progress = 0
        }
    }

    /**
     * Only the dialog's confirm callback triggers the server delete.
     */
    private fun showDeleteDialog() {
        CommonDialog.showDeleteDialog(this) { _, _ ->
            deleteRemoteClip()
        }
    }

    /**
     * Posts deviceId and selectIds to the delete endpoint; both must be non-null, because !!
     * throws before any request is sent. On success it broadcasts the clear and delete events,
     * removes the current clip locally, moves to a neighbouring clip and hands the list back to
     * the application.
     */
    private fun deleteRemoteClip() {
        showLoading()

        val deleteRemoteClipUrl = ServerConfig.getServerPath("event/marvellous/deleteLists", 0)
        val params = DeviceRequestParams.signBabyIds(deviceId!!, selectIds!!)
        OkHttp3Utils.getInstance()
            .post(deleteRemoteClipUrl, UrlParamUtil.toDataMap(params), object : HttpCallback<BaseBean?>() {
                @SuppressLint("NotifyDataSetChanged")
                override fun onSuccess(bean: BaseBean?) {
                    dismissLoading()
                    // A null bean is reported as a network error.
                    if (bean == null) {
                        ToastUtil.showError(
                            this@Baby3EveryDayClipsPreviewActivity,
                            resources.getString(R.string.no_net)
                        )
                        return
                    }
                    // Result 500713 opens login, 1 counts as success, and any other value is shown
                    // as an error code.
                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(mContext, true, true)
                    } else if (1 == bean.is_success) {
                        EventBus.getDefault().post(
                            BabyRefreshEvent(
                                true, null,
                                0, null
                            )
                        )
                        EventBus.getDefault().post(
                            LikeEvent(
                                true, false, deviceId,
                                0, selectIds, ""
                            )
                        )
                        // Callers from the library also get a MainRefreshEvent for the same ids.
                        if (isLibrary) {
                            EventBus.getDefault().post(
                                MainRefreshEvent(
                                    true, false, deviceId,
                                    0, selectIds, ""
                                )
                            )
                        }
                        // 删除成功后，Activity显示的图片
                        if (dayClips.size > 0 && dayClips.size == currentIndex) {
                            // If currentIndex equals the size, it points one past the end, so it
                            // is pulled back to make the removal below hit the last clip.
                            currentIndex -= 1
                        }
                        // On the last clip, displayIndex drops by one so the view falls back to
                        // the previous clip. Example: with 5 clips, currentIndex 4 and
                        // displayIndex 5, displayIndex becomes 4; the removal leaves 4 clips, the
                        // list scrolls to position 3 and the counter reads 4/4.
                        if (dayClips.size > 0 && dayClips.size == displayIndex) {
                            displayIndex -= 1
                            if (displayIndex <= 0) {
                                // With a single clip, displayIndex would reach 0; it is held at 1,
                                // and the empty list then closes the screen.
                                displayIndex = 1
                            }
                        }
                        // Removes the current clip from the list object the adapter was built on.
                        if (dayClips.size > 0 && currentIndex >= 0 && currentIndex < dayClips.size) {
                            dayClips.removeAt(currentIndex)
                            photoAdapter!!.notifyItemRemoved(currentIndex)
                        }
                        // Middle clip example: with 5 clips, currentIndex 1 and displayIndex 2,
                        // removal leaves 4 clips. The list scrolls to position 1, where the former
                        // third clip now sits, and the counter shows 2/4.
                        if (displayIndex > 0 && displayIndex <= dayClips.size) {
                            layoutManager!!.scrollToPositionWithOffset(displayIndex - 1, 0)
                        }
                        // The full refresh is posted to the UI thread.
                        runOnUiThread {
                            photoAdapter?.notifyDataSetChanged()
                        }
                        photoAdapter!!.removeImage(currentIndex)

                        // Hands the shortened list back to the application object it was read
                        // from.
                        BaseApplication.getInstance().setDayClipsList(dayClips)

                        // Deleting the last remaining clip closes the preview, and finish still
                        // returns hasDownloadFile.
                        if (dayClips.size == 0) {
                            finish()
                            return
                        }
                        // When displayIndex is within 1..size, the counter shows displayIndex/size
                        // with the new size.
                        if (displayIndex == dayClips.size) {
                            indexTextView!!.text = "$displayIndex/${dayClips.size}"
                        } else if (displayIndex < dayClips.size && displayIndex > 0) {
                            indexTextView!!.text = "$displayIndex/${dayClips.size}"
                        } else if (displayIndex <= 0) {
                            indexTextView!!.text = "1/${dayClips.size}"
                        }
                        // The next selection is read at displayIndex - 1, which after removal is
                        // the clip now on screen. The like icon is read from currentIndex while it
                        // is still in range, otherwise from the last clip.
                        if (displayIndex > 0) {
                            currentIndex = displayIndex - 1
                            selectIds = dayClips[displayIndex - 1]!!.babyId
                            imgUrl = dayClips[displayIndex - 1]!!.img
                            selectUrl = imgUrl
                            secretName = dayClips[displayIndex - 1]!!.secretName
                            if (currentIndex < dayClips.size) {
                                val liked = "1" == dayClips[currentIndex]!!.status
                                likedView!!.background = resources.getDrawableForDensity(
                                    if (liked) R.drawable.iv_liked_big else R.drawable.iv_unliked_big,
                                    0,
                                    null
                                )
                            } else if (displayIndex == dayClips.size) {
                                val liked = "1" == dayClips[displayIndex - 1]!!.status
                                likedView!!.background = resources.getDrawableForDensity(
                                    if (liked) R.drawable.iv_liked_big else R.drawable.iv_unliked_big,
                                    0,
                                    null
                                )
                            }
                        }
                    } else {
                        ToastUtil.showErrorCode(mContext, bean.is_success)
                    }
                }

                // A network failure only hides the loading indicator; the list is left unchanged.
                override fun onFailure(call: Call, e: IOException) {
                    dismissLoading()
                }
            })
    }

    /**
     * Wires all buttons. The delete button is shown only for permissionStatus 0, and its click
     * handler checks the same value again.
     */
    private fun bindListeners() {
        if (permissionStatus == 0) {
            deleteView!!.visibility = View.VISIBLE
        } else {
            deleteView!!.visibility = View.GONE
        }
        deleteView!!.setOnClickListener {
            if (permissionStatus == 0) {
                showDeleteDialog()
            }
        }
        shareView!!.setOnClickListener {
            showShareDialog()
        }
        // Toggles the current clip's like state. collect 1 blocks it with a tip, and a
        // currentIndex past the end does nothing.
        likedView!!.setOnClickListener {
            if (collect == 1) {
                ToastUtil.showDefault(this, resources.getString(R.string.share_accout_no_permission))
                return@setOnClickListener
            }
            if (currentIndex < dayClips.size) {
                // "1" 收藏  "2" 取消收藏
                val liked = if ("1" == dayClips[currentIndex]!!.status) "2" else "1"
                likeImage(
                    selectIds, liked,
                    dayClips[currentIndex]!!.praiseAnalysis,
                    dayClips[currentIndex]!!.createTime,
                    dayClips[currentIndex]!!.thumbnail
                )
            }
        }

        // Enters filter mode. It hides the counter, title and buttons, shows the filter panel,
        // locks paging and scrolls the filter strip back to its start.
        imageBeautyView!!.setOnClickListener {
            indexTextView!!.visibility = View.GONE
            imageBeautyView!!.visibility = View.GONE
            likedView!!.visibility = View.GONE
            beautyProgress!!.progress = 0
            titleLayout!!.visibility = View.GONE
            imageBeautyLayout!!.visibility = View.VISIBLE
            isImageBeautyMode = true
            layoutManager!!.setScrollEnabled(false)
            filterLayoutManager?.scrollToPositionWithOffset(0, 0)
        }
        // Leaves filter mode after writing the filtered current image to GALLERY_PATH. It then
        // restores the image on screen and resets the filter UI before paging is enabled again.
        saveView!!.setOnClickListener {
            indexTextView!!.visibility = View.VISIBLE
            titleLayout!!.visibility = View.VISIBLE
            imageBeautyView!!.visibility = View.VISIBLE
            likedView!!.visibility = View.VISIBLE
            imageBeautyLayout!!.visibility = View.GONE
            val galleryPath = AppConstants.GALLERY_PATH
            FileUtils.createOrExistsDir(galleryPath)
            photoAdapter!!.saveImage(currentIndex, galleryPath)
            photoAdapter!!.reloadBitmap(currentIndex)
            resetBeautyState()
            isImageBeautyMode = false
            layoutManager!!.setScrollEnabled(true)
        }
        // Strength changes are applied only when the user releases the bar, using the current
        // filterIndex and progress; moves while dragging do nothing.
        beautyProgress!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                photoAdapter!!.scaleBitmap(currentIndex, filterIndex, seekBar.progress)
            }
        })
        // Same exit as save but without writing a file: the image is restored and the filter UI is
        // reset.
        cancelView!!.setOnClickListener {
            indexTextView!!.visibility = View.VISIBLE
            titleLayout!!.visibility = View.VISIBLE
            imageBeautyView!!.visibility = View.VISIBLE
            likedView!!.visibility = View.VISIBLE
            imageBeautyLayout!!.visibility = View.GONE
            photoAdapter!!.reloadBitmap(currentIndex)
            resetBeautyState()
            isImageBeautyMode = false
            layoutManager!!.setScrollEnabled(true)
        }
        downloadView!!.setOnClickListener {
            downloadImage()
        }
    }

    /**
     * Requires an SD card and otherwise shows a tip. The target is the device's download folder
     * plus the last segment of selectUrl, with .jpg appended if the name lacks ".jpg"; for
     * example, abc becomes abc.jpg. An AsyncTask then starts the OSS download of imgUrl to that
     * path.
     */
    private fun downloadImage() {
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(mContext, getString(R.string.tips_no_sdcard))
            return
        }
        val rootPath = FilePathUtil.getPhotoDirectory(this, deviceId)
        FileUtils.createOrExistsDir(rootPath)
        val url = selectUrl!!.substring(selectUrl!!.lastIndexOf("/") + 1)
        val bean = "$rootPath/${if (!url.contains(".jpg")) "$url.jpg" else url}"
        @SuppressLint("StaticFieldLeak")
        val asyncTask = object : AsyncTask<String, Void, String>() {
            // The returned path is not read, because the task defines no onPostExecute; the
            // gallery save happens in the download callback.
            override fun doInBackground(vararg strings: String): String {
                // A non-empty path means the download succeeded; an empty one shows the download
                // error toast.
                OssUtils.downFromOSS(imgUrl, bean) { path ->
                    if (path.isNotEmpty()) {
                        // encrypted images are decrypted in place before they go to the gallery
                        if (!TextUtils.isEmpty(secretName)) {
                            // The key is secretName parsed as an int, combined with the device id
                            // bytes. The file is added to the gallery only when decryptFile
                            // returns 0.
                            val key = secretName!!.toInt()
                            val bytes = deviceId!!.toByteArray(Charsets.UTF_8)
                            if (ImageDecrypt.decryptFile(path, path, key, bytes) == 0) {
                                SimFileUtils.saveToAlbum(mContext, bean, true)
                            }
                        } else {
                            SimFileUtils.saveToAlbum(mContext, bean, true)
                        }
                        // Set for any non-empty path, whether or not the file reached the gallery.
                        hasDownloadFile = true
                    } else {
                        ToastUtil.showError(mContext, StringUtils.getString(R.string.aws_download))
                    }
                }
                return bean
            }


        }
        asyncTask.execute()
    }

    /**
     * 收藏或点赞图片
     */
    private fun likeImage(
        id: String?,
        status: String,
        praiseAnalysis: String,
        createTime: String,
        thumbnail: String
    ) {
        // The loading indicator is shown before the checks. The early returns for a missing
        // context, user id, item id, status or deviceId leave without sending a request.
        showLoading()
        val url = RequestParamUtil.getLikePicPath()
        val activity = mContext ?: return
        val userUid = SpUtils.getString(activity, "USERUID")
        if (TextUtils.isEmpty(userUid)) {
            dismissLoading()
            return
        }
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(status) || TextUtils.isEmpty(deviceId)) {
            dismissLoading()
            return
        }

        // The request carries selectIds; the id argument is what the LikeEvent reports
        // after success, and the click handler passes the same value for both.
        val params = RequestParamUtil.buildMarvellousParams(
            selectIds, "", status, userUid, deviceId,
            null, praiseAnalysis, createTime, thumbnail, selectUrl, secretName, ""
        )

        OkHttp3Utils.getInstance().postForm(url, params, object : HttpCallback<BaseBean?>() {
            override fun onSuccess(bean: BaseBean?) {
                dismissLoading()
                if (bean == null) {
                    ToastUtil.showError(mContext, resources.getString(R.string.failed_to_get_data))
                    return
                }
                if (500713 == bean.is_success) {
                    Router.jumpToLogin(mContext, true, true)
                } else if (1 == bean.is_success) {
                    // On success the icon follows the requested status: "1" shows the filled icon
                    // and "2" the unliked one.
                    likedView!!.background = resources.getDrawableForDensity(
                        if ("1" == status) R.drawable.iv_liked_big else R.drawable.iv_unliked_big,
                        0,
                        null
                    )
                    // The new status is stored on the clip, so the next tap toggles from it.
                    if (dayClips.size > 0 && dayClips.size > currentIndex) {
                        dayClips[currentIndex]!!.status = status
                    }
                    // Updates the local like record for this clip, passing the device id as UTF-8
                    // bytes, the same form used for decryption.
                    RequestParamUtil.downloadDiaryPic(
                        mContext, false, "1" == status,
                        dayClips[currentIndex]!!.img, dayClips[currentIndex]!!.createTime,
                        dayClips[currentIndex]!!.secretName,
                        deviceId!!.toByteArray(Charsets.UTF_8)
                    )
                    if ("1" == status) {
                        hasDownloadFile = true
                    }
                    // A LikeEvent flagged as a like change, carrying the item id and the
                    // new status.
                    EventBus.getDefault().post(
                        LikeEvent(
                            false, true, deviceId,
                            0, id, status
                        )
                    )
                    if (isLibrary) {
                        EventBus.getDefault().post(
                            MainRefreshEvent(
                                false, true, deviceId,
                                0, selectIds, status
                            )
                        )
                    }
                } else {
                    ToastUtil.showErrorCode(mContext, bean.is_success)
                }
            }

            // A failure only hides the loading indicator; the icon and status stay as they were.
            override fun onFailure(call: Call, e: IOException) {
                dismissLoading()
            }
        })
    }

    /**
     * Every exit, including long-press and deleting the last clip, returns RESULT_OK with
     * hasDownloadFile.
     */
    override fun finish() {
        dismissLoading()
        val intent = Intent()
        intent.putExtra("hasDownloadFile", hasDownloadFile)
        setResult(RESULT_OK, intent)
        super.finish()
    }

    /**
     * Registers this activity as the app's top activity each time it comes to the front.
     */
    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
    }

    /**
     * Dismisses the shared CommonDialog and the share dialog so no window outlives the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        mContext?.let {
            CommonDialog.getOrCreate(it).dismissDialog()
        }
        shareDialog?.dismiss()
        shareDialog = null
    }


}
