/*
 * Full-screen horizontal pager over the day's clip images where the user pages through images and
 * can like or unlike, delete, download, share, or filter the current one. initData copies
 * BaseApplication's clips list into dataList. The scroll listener, the delete callback and the
 * like callback all keep currentIndex, pageNumber, selectUrl, imageUrl, selectIds and secretName
 * matched to the page on screen. Delete and like post to the server; on success they update
 * dataList and post LikeEvent or MainRefreshEvent objects on EventBus. Filter mode,
 * entered by onBeautyClick, locks paging until save or cancel, and finish always returns RESULT_OK
 * carrying hasDownloadFile.
 */
package com.bridarex.baby2new.activity

import app.adapter4.BabyPreviewAdapter
import android.annotation.SuppressLint
import android.app.Activity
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
import com.bridarex.device.util.RequestParamUtil
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.FileUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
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
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.HttpCallback
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.ScreenUtils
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
import okhttp3.Call
import app.permission.PermissionHelper
import com.bridarex.baselib.util.DeviceRequestParams
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.IOException

/**
 * The Route path registers this screen. The BaseQuickAdapter.OnItemChildClickListener override r receives filter-item clicks because
 * filterAdapter registers this activity with setOnItemChildClickListener, while onLoadFailed and
 * onLoadSucceeded come from BabyPreviewAdapter.ImageLoadCallback.
 */
@Route(path = "/baby2new_tencent/Baby2NewEveryDayClipsPreviewActivity")
class Baby2NewEveryDayClipsPreviewActivity : BaseActivity2(), BabyPreviewAdapter.ImageLoadCallback, BaseQuickAdapter.OnItemChildClickListener {
    private var indexTv: TextView? = null
    private var photoAdapter: BabyPreviewAdapter? = null
    /**
     * Zero-based position in dataList of the image on screen. It is set from the selected URL in
     * initData and from the settled item in the scroll listener, and it is adjusted after a
     * delete.
     */
    private var currentIndex = 0
    private var shareDialog: Dialog? = null
    /**
     * Rebuilt on every showShareDialog call, because the cached dialog's lambda reads this field
     * only when an entry is tapped.
     */
    private var sharePath = ""
    /**
     * Copy of selectUrl. It supplies the file name in buildSharePath and downloadImage and is sent
     * with the praise request.
     */
    private var imageUrl: String? = null
    /**
     * babyId of the current item. It is the id sent by deleteImage and by the praise request.
     */
    private var selectIds: String? = null
    /**
     * A value of 0 shows the delete button and lets its click reach onDeleteClick; any other value
     * hides the button. It defaults to 0 when the extra is missing.
     */
    private var permissionStatus = 0 // 0：有权限 1：无权限
    /**
     * A value of 1 makes onLikeClick show a no-permission toast and return; every other value
     * allows liking.
     */
    private var collectStatus = 0 // 0：有权限 1：无权限
    /**
     * Read from e2() once in initRecyclerView, before the pager is positioned. The scroll listener
     * skips its update when the settled item equals this value.
     */
    private var lastPosition = -1
    /**
     * Acts only when scrolling turns idle. The index from e2() becomes currentIndex and pageNumber
     * becomes that index plus one, so settling on index 2 of 5 items shows "3/5". The current-item
     * fields and the like icon are then reloaded from dataList.
     */
    private var scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Computed on every state change but used only in the idle branch below.
            val firstVisibleItem: Int = layoutManager!!.findFirstVisibleItemPosition()
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (firstVisibleItem == lastPosition) {
                    return
                }
                // Clears the filter selection and slider so that a choice made on the previous
                // page does not carry over to the new one.
                resetBeautyPanel()
                currentIndex = firstVisibleItem
                pageNumber = currentIndex + 1
                indexTv!!.text = "$pageNumber/${dataList.size}"
                // Keeps the dataList reads in range; the counter text above is updated regardless.
                if (currentIndex < dataList.size){
                    selectUrl = dataList[currentIndex]!!.img
                    imageUrl = selectUrl
                    selectIds = dataList[currentIndex]!!.babyId
                    secretName = dataList[currentIndex]!!.secretName
                    likedView!!
                        .background = resources.getDrawableForDensity(
                        if ("1" == dataList[currentIndex]!!.status) {
                            R.drawable.iv_liked_big
                        } else {
                            R.drawable.iv_unliked_big
                        }, 0, null
                    )
                }
            }
        }
    }

    /**
     * Horizontal manager of the image pager. onBeautyClick disables its scrolling and save or
     * cancel enables it again.
     */
    private var layoutManager: CustomLinearLayoutManager? = null

    private var selectUrl: String? = null

    private var imageBeautyLayout: ConstraintLayout? = null
    private var titleLayout: LinearLayout? = null
    private var likedView: TextView? = null
    private var downloadView: ImageView? = null
    private var shareView: ImageView? = null
    private var deleteView: ImageView? = null
    private var imageBeautyView: TextView? = null
    private var cancelView: TextView? = null
    private var saveView: TextView? = null
    private var beautyProgress: SeekBar? = null
    private var filterNameView: TextView? = null
    private var filtersRecycler: RecyclerView? = null

    private var isLibrary = false  //为true时额外发送MainRefreshEvent

    /**
     * A non-empty value marks the image as encrypted. downloadImage parses it as an Int key for
     * ImageDecrypt, and buildSharePath adds the _decrypt suffix to the file name.
     */
    private var secretName: String? = null

    /**
     * Filled from FilterNames.NAMES in initContent. FilterAdapter holds this same list instance,
     * and r indexes it by the clicked position.
     */
    private val filterNames: MutableList<String> = ArrayList()

    /**
     * Selected filter position, where 0 means no filter. It is passed with the slider value to
     * applyFilter when the slider is released.
     */
    private var beautyIndex = 0
    private var filterAdapter: FilterAdapter? = null

    //滤镜进行中
    private var beautyMode = false

    /**
     * Horizontal manager of the filter strip. onBeautyClick passes (0, 0) to its F2 each time the
     * panel opens.
     */
    private var filterLayoutManager: LinearLayoutManager? = null

    /**
     * Set after a non-empty download result and after a successful like with opt "1".
     */
    private var hasDownloadFile: Boolean = false // 是否有下载文件，关闭时返回结果
    /**
     * One-based page shown in indexTv as "pageNumber/size".
     */
    private var pageNumber = 1
    /**
     * BabyPreviewAdapter receives this same list, so removals made here are followed by adapter
     * notifications in deleteImage.
     */
    private val dataList = ArrayList<DayClipsDetailsBean>()
    /**
     * Taken from the "deviceId" extra. It is used with !! in delete and download and as the key
     * bytes for decryption.
     */
    private var deviceId: String? = ""


    override fun getLayoutId(): Int {
        return R.layout.baby2new_activity_everyday_preview
    }

    /**
     * Order matters: readExtras computes currentIndex, and then initRecyclerView positions the pager
     * at that index and prints the counter.
     */
    override fun initData() {
        super.initData()
        readExtras()
        initRecyclerView()

        filterNames.addAll(listOf(*FilterNames.NAMES))
    }

    /**
     * Configures ImmersionBar with the black color and BarHide.FLAG_HIDE_BAR so the preview fills
     * the screen.
     */
    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.basis_black).statusBarDarkFont(false).hideBar(BarHide.FLAG_HIDE_BAR)
            .init()
    }


    /**
     * Uses INVISIBLE rather than GONE, so the overlays keep their layout space while hidden.
     */
    override fun onLoadFailed() {
        titleLayout!!.setVisibility(View.INVISIBLE)
        imageBeautyView!!.setVisibility(View.INVISIBLE)
        likedView!!.setVisibility(View.INVISIBLE)
    }

    /**
     * Does nothing in beautyMode, so the title bar and the like button do not come back over the
     * filter panel.
     */
    override fun onLoadSucceeded() {
        if (!beautyMode) {
            titleLayout!!.setVisibility(View.VISIBLE)
            imageBeautyView!!.setVisibility(View.VISIBLE)
            likedView!!.setVisibility(View.VISIBLE)
        }
    }


    /**
     * The slider and the filter name start hidden; r shows them only when a non-zero filter
     * position is picked.
     */
    override fun initView() {
        super.initView()
        indexTv = findViewById(R.id.indexTv)
        likedView = findViewById(R.id.liked)
        downloadView = findViewById(R.id.download)
        shareView = findViewById(R.id.share)
        deleteView = findViewById(R.id.delete)

        //滤镜
        beautyProgress = findViewById(R.id.beautyProgress)
        imageBeautyView = findViewById(R.id.imageBeauty)
        titleLayout = findViewById(R.id.titleLayout)
        imageBeautyLayout = findViewById(R.id.imageBeautyLayout)
        cancelView = findViewById(R.id.cancel)
        saveView = findViewById(R.id.save)
        filterNameView = findViewById(R.id.filterName)
        filtersRecycler = findViewById(R.id.filters)
        beautyProgress?.visibility = View.INVISIBLE
        filterNameView?.visibility = View.INVISIBLE
    }


    /**
     * Every exit path passes through here, including a long-press and deleting the last item. The
     * caller always gets RESULT_OK with the hasDownloadFile flag.
     */
    override fun finish() {
        hideLoading()

        val intent = Intent()
        intent.putExtra("hasDownloadFile", hasDownloadFile)
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    /**
     * Dismisses the shared CommonDialog and the cached share dialog, and drops the reference to
     * the share dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        mContext?.let { CommonDialog.getOrCreate(it).dismissDialog() }
        shareDialog?.dismiss()
        shareDialog = null
    }

    /**
     * Registers this activity with Baby2NewApp on every resume, not only on creation.
     */
    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
    }

    /**
     * Handles only clicks on a filter item's parentLayout. Picking position 3, for example, sets
     * beautyIndex to 3, resets the slider to 0 and shows filterNames[3] unless that name is "无".
     * Nothing is filtered until the slider is released, which calls applyFilter.
     */
    override fun onItemChildClick(minstance: BaseQuickAdapter<*, *>?, view: View, position: Int) {
        if (view.getId() == R.id.parentLayout) {
            beautyIndex = position
            filterAdapter!!.setSelectedPosition(position)
            photoAdapter!!.refreshBitmap(currentIndex)
            if (position == 0) {
                beautyProgress!!.visibility = View.INVISIBLE
                filterNameView!!.visibility = View.INVISIBLE
            } else {
                beautyProgress!!.visibility = View.VISIBLE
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

    /**
     * Both deviceId and selectIds are dereferenced with !!, so both must be set before the confirm
     * dialog's callback runs.
     */
    private fun deleteImage() {
        showLoading()
        val url = ServerConfig.getServerPath("event/marvellous/deleteLists", 0)
        val params = DeviceRequestParams.signBabyIds(deviceId!!, selectIds!!)
        val body = UrlParamUtil.toDataMap(params)
        OkHttp3Utils.getInstance().post(
            url, body, object : HttpCallback<BaseBean?>() {
                // On failure only the loading indicator is hidden; dataList and the page stay
                // unchanged.
                override fun onFailure(call: Call, e: IOException) {
                    hideLoading()
                }

                @SuppressLint("NotifyDataSetChanged")
                override fun onSuccess(baseBean: BaseBean?) {
                    hideLoading()
                    // A null body is reported as a network error.
                    if (baseBean == null) {
                        ToastUtil.show(
                            this@Baby2NewEveryDayClipsPreviewActivity,
                            this@Baby2NewEveryDayClipsPreviewActivity.resources.getString(R.string.no_net)
                        )
                        return
                    }
                    // A result of 500713 sends the user to login, 1 means success, and any other
                    // code goes to ToastUtil.showError.
                    if (500713 == baseBean.is_success) {
                        Router.jumpToLogin(mContext, true, true)
                    } else if (1 == baseBean.is_success) {
                        // 清空AI精选
                        EventBus.getDefault().post(BabyRefreshEvent(true, null, 0, null))

                        // Carries deviceId and the deleted id (selectIds) so that listeners can
                        // drop the item.
                        EventBus.getDefault().post(
                            LikeEvent(
                                true,
                                false,
                                deviceId,
                                0,
                                selectIds,
                                ""
                            )
                        )
                        // Sent only when the screen was opened with isLibrary set to true.
                        if (isLibrary) {
                            EventBus.getDefault().post(
                                MainRefreshEvent(
                                    true,
                                    false,
                                    deviceId,
                                    0,
                                    selectIds,
                                    ""
                                )
                            )
                        }

                        // 需要调整当前页数
                        if (dataList.size > 0 && dataList.size == currentIndex) {
                            // Both adjustments run before the removal. With 5 items on the last
                            // page (currentIndex 4, pageNumber 5), currentIndex stays 4 because 5
                            // != 4, and pageNumber drops to 4.
                            currentIndex--
                        }
                        // When deleting from the middle, for example index 1 of 5 on page 2,
                        // neither adjustment applies; the next item moves into index 1 and the
                        // counter becomes 2/4.
                        if (dataList.size > 0 && dataList.size == pageNumber) {
                            pageNumber--
                            if (pageNumber <= 0) {
                                pageNumber = 1
                            }
                        }

                        // The item is removed from dataList first, and then photoAdapter is told
                        // through u(currentIndex).
                        if (dataList.size > 0 && currentIndex >= 0 && currentIndex < dataList.size) {
                            dataList.removeAt(currentIndex)
                            photoAdapter!!.notifyItemRemoved(currentIndex)
                        }
                        // Passes the zero-based index of the page to show to F2 on the pager's
                        // layout manager.
                        if (pageNumber > 0 && pageNumber <= dataList.size) {
                            layoutManager!!.scrollToPositionWithOffset(pageNumber - 1, 0)
                        }

                        runOnUiThread { photoAdapter?.notifyDataSetChanged() }

                        photoAdapter!!.removeImage(currentIndex)
                        if (currentIndex >= dataList.size && currentIndex > 0) {
                            currentIndex = dataList.size - 1
                        }

                        // Writes the shortened list back, so later reads of getClipsList no longer
                        // include the deleted item.
                        BaseApplication.getInstance().setDayClipsList(dataList)
                        // Once the last image is deleted the screen closes, and finish still
                        // returns the download flag.
                        if (dataList.size == 0) {
                            finish()
                            return
                        }

                        //更新分页
                        if (pageNumber == dataList.size) {
                            // The branches print the same text; pageNumber is never above size at
                            // this point after the adjustment above.
                            indexTv!!.text = "$pageNumber/${dataList.size}"
                        } else if (pageNumber < dataList.size && pageNumber > 0) {
                            indexTv!!.text = "$pageNumber/${dataList.size}"
                        } else if (pageNumber <= 0) {
                            indexTv!!.text = "1/${dataList.size}"
                        }

                        // Reloads the current-item fields from pageNumber - 1, the item now shown.
                        if (pageNumber > 0) {
                            selectIds = dataList[pageNumber -1]!!.babyId
                            selectUrl = dataList[pageNumber -1]!!.img
                            imageUrl = selectUrl
                            secretName = dataList[pageNumber -1]!!.secretName


                            // Continuing the last-page example: after removing index 4,
                            // currentIndex is moved to 3, the last index of the new size 4, so
                            // the like status is read from index 3.
                            if (currentIndex < dataList.size){
                                val s = "1" == dataList[currentIndex]!!.status
                                likedView!!.background = resources.getDrawableForDensity(
                                    if (s) {
                                        R.drawable.iv_liked_big
                                    } else {
                                        R.drawable.iv_unliked_big
                                    }, 0, null
                                )
                            }else{
                                if (pageNumber == dataList.size){
                                    val s = "1" == dataList[pageNumber - 1]!!.status
                                    likedView!!.background = resources.getDrawableForDensity(
                                        if (s) {
                                            R.drawable.iv_liked_big
                                        } else {
                                            R.drawable.iv_unliked_big
                                        }, 0, null
                                    )
                                }
                            }
                        }


                    } else {
                        // Any result code other than 1 or 500713 is shown as an error toast.
                        ToastUtil.showErrorCode(
                            mContext, baseBean.is_success
                        )
                    }
                }
            })
    }


    /**
     * Reads the caller's extras and the shared list, then finds the opened image by URL. If no
     * item matches, currentIndex stays 0 and the like icon keeps its layout default. This method
     * relies on indexTv and likedView already being looked up.
     */
    private fun readExtras() {
        val bundle = intent.extras
        deviceId = bundle?.getString("deviceId")
        val imageList = BaseApplication.getInstance().getDayClipsList()
        if (imageList != null) {
            for (fileBean in imageList) {
                dataList.add(fileBean)
            }
        }
        selectUrl = bundle?.getString("selectUrl")
        selectIds = bundle?.getString("selectIds")
        // Bundle.getInt returns 0 for a missing key, so a missing extra means the delete button is
        // shown.
        permissionStatus = bundle?.getInt("permissionStatus") ?: 0
        collectStatus = bundle?.getInt("collect") ?: 0
        isLibrary = bundle?.getBoolean("isLibrary") ?: false
        indexTv!!.visibility = View.VISIBLE
        imageUrl = selectUrl

        var index = 0
        for (fileBean in dataList) {
            // An empty or null selectUrl never matches. If the URL appears more than once, the
            // last match wins.
            if (selectUrl != "" && selectUrl == fileBean?.img) {
                currentIndex = index
                secretName = fileBean?.secretName


                val s = "1" == fileBean?.status
                likedView!!.background = resources.getDrawableForDensity(
                    if (s) {
                        R.drawable.iv_liked_big
                    } else {
                        R.drawable.iv_unliked_big
                    }, 0, null
                )
            }
            // Counts every entry, including nulls, so index always matches the position in
            // dataList.
            index++
        }

        initListeners()
    }

    /**
     * 处理分享文件后缀
     */
    private fun buildSharePath(): String {
        // The name is the text after the last '/', and it stays empty when the URL has no '/'.
        var imgName = ""
        if (imageUrl!!.contains("/")) {
            imgName = imageUrl!!.substring(imageUrl!!.lastIndexOf("/") + 1)
        }
        // Encrypted images get a _decrypt suffix, for example "b.jpg" becomes "b_decrypt.jpg".
        if (!TextUtils.isEmpty(secretName) && imgName.contains(".jpg")) {
            imgName = imgName.replace(".jpg","_decrypt.jpg")
        }
        var shareFilePath: String? = null
        // The stored per-device flag "UPDATE_ALBUM_" + deviceId picks the branch. When it equals
        // 1, the file is shared from GALLERY_PATH, only FileUtils.createOrExistsDir runs and no
        // copy is made.
        if (1 == SpUtils.getInt(
                mContext, "UPDATE_ALBUM_" + deviceId
            )
        ) {
            shareFilePath = AppConstants.GALLERY_PATH
            FileUtils.createOrExistsDir(
                AppConstants.GALLERY_PATH
            )
        } else {
            // The source and target folders are both nested as user uid, then deviceId. FileUtils.createOrExistsDir is
            // given each folder, and FileUtils.copy is given the same file name in both.
            val oldPath = (AppConstants.ALBUM_PATH
                    + File.separator + SpUtils.getString(
                mContext, "USERUID"
            ) + File.separator + deviceId)
            shareFilePath = (AppConstants.SHARE_PATH
                    + File.separator + SpUtils.getString(
                mContext, "USERUID"
            ) + File.separator + deviceId)

            FileUtils.createOrExistsDir(shareFilePath)
            FileUtils.createOrExistsDir(oldPath)
            FileUtils.copy(
                "$oldPath/$imgName", "$shareFilePath/$imgName"
            )
        }
        // For a URL ".../x/b.jpg" with secretName set, the else branch gives
        // SHARE_PATH/uid/deviceId/b_decrypt.jpg.
        return "$shareFilePath/$imgName"
    }


    /**
     * Returns the filter controls to position 0 and is used on page change, save and cancel. It
     * needs filterAdapter, which initRecyclerView creates.
     */
    private fun resetBeautyPanel() {
        beautyProgress!!.progress = 0
        beautyProgress!!.visibility = View.INVISIBLE
        filterAdapter!!.setSelectedPosition(0)
        beautyIndex = 0
        filterNameView!!.visibility = View.INVISIBLE
    }

    /**
     * The delete click checks permissionStatus again, so the handler does nothing even if the
     * hidden button is somehow triggered.
     */
    private fun initListeners() {
        if(permissionStatus == 0){
            deleteView!!.visibility = View.VISIBLE
        }else{
            deleteView!!.visibility = View.GONE
        }
        deleteView!!.setOnClickListener { v: View -> if(permissionStatus == 0) onDeleteClick() }
        shareView!!.setOnClickListener { v -> onShareClick() }
        likedView!!.setOnClickListener { v -> onLikeClick(v) }
        imageBeautyView!!.setOnClickListener { v -> onBeautyClick(v) }
        saveView!!.setOnClickListener { v -> onBeautySaveClick(v) }
        beautyProgress!!.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            // The filter is applied only when the slider is released, using the current
            // beautyIndex and the final progress, not on every progress change.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                photoAdapter!!.scaleBitmap(currentIndex, beautyIndex, seekBar.progress)
            }
        })
        cancelView!!.setOnClickListener { v -> onBeautyCancelClick(v) }
        downloadView!!.setOnClickListener { downloadImage() }
    }

    private fun onDeleteClick(){
        showDeleteDialog()
    }

    private fun onShareClick(){
        showShareDialog()
    }

    /**
     * opt toggles the stored status: "1" becomes "2", and anything else becomes "1". The icon and
     * status change only after the server confirms.
     */
    private fun onLikeClick(v: View){
        if (collectStatus == 1){
            ToastUtil.showDefault(this, resources.getString(R.string.share_accout_no_permission))
            return
        }
        if (currentIndex < dataList.size){
            // The id comes from the selectIds field, which the scroll listener and deleteImage
            // keep matched to currentIndex.
            val selectId: String? = selectIds
            val opt = if ("1" == dataList[currentIndex]!!.status) "2" else "1"
            val praiseAnalysis = dataList[currentIndex]!!.praiseAnalysis
            val createTime = dataList[currentIndex]!!.createTime
            val thumbnail = dataList[currentIndex]!!.thumbnail

            submitPraise(selectId, opt, praiseAnalysis, createTime, thumbnail)
        }
    }

    /**
     * Enters filter mode: the overlays are hidden, the panel is shown, and pager scrolling is
     * disabled, so currentIndex cannot change while a filter is pending.
     */
    private fun onBeautyClick(v: View){
        indexTv!!.visibility = View.GONE
        imageBeautyView!!.visibility = View.GONE
        likedView!!.visibility = View.GONE
        beautyProgress!!.progress = 0
        titleLayout!!.visibility = View.GONE
        imageBeautyLayout!!.visibility = View.VISIBLE
        beautyMode = true
        layoutManager!!.setScrollEnabled(false)
        filterLayoutManager?.scrollToPositionWithOffset(0, 0)
    }

    /**
     * Restores the overlays, saves the filtered current image into GALLERY_PATH, and then clears
     * the preview filter. The save must come before clearFilter.
     */
    private fun onBeautySaveClick(v: View){
        indexTv!!.visibility = View.VISIBLE
        titleLayout!!.visibility = View.VISIBLE
        imageBeautyView!!.visibility = View.VISIBLE
        likedView!!.visibility = View.VISIBLE
        imageBeautyLayout!!.visibility = View.GONE

        //处理图片滤镜

        val destParentPath = AppConstants.GALLERY_PATH
        FileUtils.createOrExistsDir(destParentPath)
        photoAdapter!!.saveImage(currentIndex, destParentPath)
        photoAdapter!!.reloadBitmap(currentIndex)

        resetBeautyPanel()
        beautyMode = false
        layoutManager!!.setScrollEnabled(true)
    }

    /**
     * Same as save but without writing a file; the filter is dropped from the current item.
     */
    private fun onBeautyCancelClick(v: View){
        indexTv!!.visibility = View.VISIBLE
        titleLayout!!.visibility = View.VISIBLE
        imageBeautyView!!.visibility = View.VISIBLE
        likedView!!.visibility = View.VISIBLE
        imageBeautyLayout!!.visibility = View.GONE

        photoAdapter!!.reloadBitmap(currentIndex)

        resetBeautyPanel()
        beautyMode = false
        layoutManager!!.setScrollEnabled(true)
    }

    /**
     * The photo adapter shares dataList. lastPosition is read before the pager is sent to
     * currentIndex. A long-press closes the screen only outside filter mode.
     */
    private fun initRecyclerView() {
        val recy = findViewById<PhotoRecycleView>(R.id.recyclerView)
        layoutManager =
            CustomLinearLayoutManager(
                mContext
            )
        layoutManager!!.setScrollEnabled(true)
        layoutManager!!.setOrientation(LinearLayoutManager.HORIZONTAL)
        recy.setLayoutManager(layoutManager)

        //支持View左右滑动
        PagerSnapHelper().attachToRecyclerView(recy)
        photoAdapter = BabyPreviewAdapter(dataList)
        recy.adapter = photoAdapter
        lastPosition = layoutManager!!.findFirstVisibleItemPosition()
        layoutManager!!.scrollToPositionWithOffset(currentIndex, 0)
        recy.addOnScrollListener(scrollListener)
        pageNumber = currentIndex + 1
        indexTv!!.text = "$pageNumber/${dataList.size}"
        photoAdapter!!.setPreviewClickListener {
            if(!beautyMode){
                finish()
            }
        }
        photoAdapter!!.setLoadCallback(this)


        filterLayoutManager = LinearLayoutManager(mContext)
        filterLayoutManager!!.setOrientation(LinearLayoutManager.HORIZONTAL)
        filterAdapter = FilterAdapter(this, filterNames)
        filtersRecycler!!.layoutManager = filterLayoutManager
        filtersRecycler!!.adapter = filterAdapter
        // Routes filter-item child clicks to this activity's r method.
        filterAdapter!!.setOnItemChildClickListener(this)
    }


    /**
     * 下载图片
     */
    private fun downloadImage() {
        // Stops with a toast when ScreenUtils reports no storage.
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(mContext, getString(R.string.tips_no_sdcard))
            return
        }
        val parent = FilePathUtil.getPhotoDirectory(this, deviceId)
        FileUtils.createOrExistsDir(parent)
        // The saved name always ends in .jpg: "x/abc" becomes "abc.jpg", while "x/abc.jpg" is kept
        // as it is.
        val imgName = imageUrl!!.substring(imageUrl!!.lastIndexOf("/") + 1)
        val imagePath =
            parent + "/" + (if (!imgName.contains(".jpg")) "$imgName.jpg" else imgName)
        // The download runs in doInBackground. OssUtils.downFromOSS fetches selectUrl into imagePath
        // and passes the result to the lambda.
        val downPathC = object : AsyncTask<String?, Void?, String>() {
            override fun doInBackground(vararg params: String?): String {
                OssUtils.downFromOSS(selectUrl, imagePath) { file ->
                    if (file.isNotEmpty()) {
                        if (!TextUtils.isEmpty(secretName)) {
                            val secretForm = secretName!!.toInt()
                            val decryptFlag = ImageDecrypt.decryptFile(
                                file,
                                file,
                                secretForm,
                                deviceId!!.toByteArray()
                            )

                            if (decryptFlag == 0) {
                                SimFileUtils.saveToAlbum(
                                    mContext,
                                    imagePath,
                                    true
                                )
                            }
                        } else {
                            SimFileUtils.saveToAlbum(mContext, imagePath, true)
                        }
                        // Set for any non-empty result, including one whose decryption did not
                        // return 0.
                        hasDownloadFile = true
                    } else {
                        ToastUtil.show(
                            mContext,
                            StringUtils.getString(R.string.aws_download)
                        )
                    }
                }
                // The returned path has no onPostExecute to receive it; all work happens inside
                // the download callback.
                return imagePath
            }
        }
        downPathC.execute()
    }


    private fun submitPraise(
        oldBabyId: String?,
        opt: String,
        praiseAnalysis: String,
        createTime: String,
        thumbnail: String
    ) {
        // Returns silently, with no toast, when the context, user id, item id, opt or deviceId is
        // missing.
        if (mContext == null) return
        val userId = SpUtils.getString(mContext, "USERUID")
        if (userId.isNullOrEmpty() || oldBabyId.isNullOrEmpty() || opt.isEmpty() || deviceId.isNullOrEmpty()) return

        showLoading()
        val url: String = RequestParamUtil.getLikePicPath()
        // The request carries selectIds, opt, user and device, plus the item's praise fields,
        // imageUrl and secretName.
        val params = RequestParamUtil.buildMarvellousParams(
            selectIds, "", opt, userId, deviceId, null, praiseAnalysis, createTime,
            thumbnail, imageUrl, secretName, ""
        )
        OkHttp3Utils.getInstance().postForm(
            url, params, object : HttpCallback<BaseBean?>() {
                override fun onFailure(call: Call, e: IOException) {
                    hideLoading()
                }

                override fun onSuccess(baseBean: BaseBean?) {
                    hideLoading()
                    if (baseBean == null) {
                        ToastUtil.show(
                            mContext,
                            this@Baby2NewEveryDayClipsPreviewActivity.resources.getString(
                                R.string.failed_to_get_data
                            )
                        )
                        return
                    }
                    if (500713 == baseBean.is_success) {
                        Router.jumpToLogin(mContext, true, true)
                    } else if (1 == baseBean.is_success) {
                        // 1喜欢 2不喜欢
                        val isLiked = "1" == opt
                        // The icon is taken from opt, not re-read from dataList.
                        likedView!!
                            .background = resources.getDrawableForDensity(
                            if (isLiked) {
                                R.drawable.iv_liked_big
                            } else {
                                R.drawable.iv_unliked_big
                            }, 0, null
                        )

                        // Stores the new status so that the next tap toggles the other way.
                        if(dataList.size > 0 && dataList.size > currentIndex){
                            dataList[currentIndex]!!.status = opt
                        }

                        RequestParamUtil.downloadDiaryPic(
                            mContext, false, isLiked,
                            dataList[currentIndex]!!.img, dataList[currentIndex]!!.createTime,
                            dataList[currentIndex]!!.secretName, deviceId!!.toByteArray()
                        )


                        // A like also sets hasDownloadFile, so finish reports true to the caller.
                        if ("1" == opt) {
                            hasDownloadFile = true
                        }

                        // Notifies listeners of the like change using the flags false and true,
                        // the old id and opt; MainRefreshEvent follows only for library launches.
                        EventBus.getDefault().post(LikeEvent(false, true, deviceId, 0, oldBabyId, opt))
                        if(isLibrary){
                            EventBus.getDefault().post(MainRefreshEvent(false, true, deviceId, 0, selectIds, opt))
                        }

                    } else {
                        ToastUtil.showErrorCode(
                            mContext, baseBean.is_success
                        )
                    }
                }
            })
    }


    /**
     * 删除Dialog
     */
    private fun showDeleteDialog() {
        // deleteImage runs only from the confirmation callback of CommonDialog.showDeleteConfirm.
        CommonDialog.showDeleteDialog(this) { _, _ -> deleteImage() }
    }

    /**
     * 分享Dialog
     */
    private fun showShareDialog() {
        // The dialog lists two entries; the lambda maps each tapped title back to an action by
        // comparing strings.
        val allTitleStr: MutableList<String> = ArrayList()
        allTitleStr.add(resources.getString(R.string.share_moment))
        allTitleStr.add(resources.getString(R.string.share_wechat))

        // 对话框会被复用，分享路径每次都要更新
        sharePath = buildSharePath()
        // The dialog is built once and reused. Its lambda reads sharePath when an entry is tapped,
        // so the value set above applies every time.
        if (shareDialog == null) {
            shareDialog = DialogFactory.getInstance()
                .createShareDialog(this@Baby2NewEveryDayClipsPreviewActivity, allTitleStr) { _shareType: String ->
                    if (_shareType == resources.getString(R.string.share_wechat)) {
                        // The share_wechat entry passes type 1 to ShareUtils2.shareImage, and the
                        // share_moment entry passes type 2.
                        ShareUtils2.shareImage(this, File(sharePath), 1)
                        ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
                    } else if (_shareType == resources.getString(R.string.share_moment)) {
                        ShareUtils2.shareImage(this, File(sharePath), 2)
                        ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
                    } else if (_shareType == resources.getString(R.string.share_download)) {
                        // For the share_download title, the download starts only after
                        // PermissionHelper reports that storage access was granted.
                        PermissionHelper.requestStorage(
                            this@Baby2NewEveryDayClipsPreviewActivity
                        ) { granted: Boolean ->
                            if (granted) {
                                downloadImage()
                            }
                        }
                    }
                }
        }
        // Shows the dialog, whether it was just built or cached, for the current image's path.
        shareDialog!!.show()
    }
}
