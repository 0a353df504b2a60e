/*
 * Shows a horizontally paged, full-screen preview of daily clip images taken from the shared
 * BaseApplication list, starting at the image whose url equals the "selectUrl" extra. When
 * scrolling comes to rest, the listener updates currentIndex, page and the per-image fields
 * (selectUrl, selectIds, currentImg, currentSecretName). The like, download, share and delete
 * actions read those fields, so they act on the image last settled on. A filter-editing mode
 * applies filters through BabyPreviewAdapter and disables paging until the edit is saved or
 * cancelled. Deleting calls the server, removes the bean locally, writes the list back to
 * BaseApplication and broadcasts events. finish always returns hasDownloadFile to the caller.
 */
package com.bridarex.babyprotencent.activity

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
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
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
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.HttpCallback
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
import okhttp3.Call
import app.permission.PermissionHelper
import app.adapter4.BabyPreviewAdapter
import com.bridarex.baselib.util.DeviceRequestParams
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.IOException
import java.util.ArrayList

/**
 * 每日剧场每日剧照
 */
@Route(path = "/babypro_tencent/BabyProTencentEveryDayClipsPreviewActivity")
class BabyProTencentEveryDayClipsPreviewActivity : BaseActivity2(), BabyPreviewAdapter.ImageLoadCallback,
    BaseQuickAdapter.OnItemChildClickListener {
    /**
     * Url of the image in view. getSavePath and saveToLocal take the file name from its last path
     * segment, and it is sent with like requests.
     */
    private var selectUrl: String? = null
    /**
     * Id of the image in view. It starts from the "selectIds" extra and is replaced by the babyId
     * of each bean scrolled to. Both delete and like requests send it.
     */
    private var selectIds: String? = null
    /**
     * Only the value 0 shows the delete button and lets its click run; any other value hides it.
     */
    private var permissionStatus = 0
    /**
     * A value of 1 blocks liking and shows a no-permission tip instead.
     */
    private var collect = 0
    private var photoAdapter: BabyPreviewAdapter? = null
    private var layoutManager: CustomLinearLayoutManager? = null
    /**
     * Zero-based position in beans of the image in view. Outside deleteLists, page is kept at
     * currentIndex + 1.
     */
    private var currentIndex = 0
    private var page = 1
    /**
     * Local copy of the shared clip list. Deletions change this list and then write it back with
     * setDayClipsList.
     */
    private val beans = ArrayList<DayClipsDetailsBean>()
    private var deviceId: String? = ""
    /**
     * The scroll listener compares the settled position with this value; it is assigned only in
     * setupPhotoViews.
     */
    private var previousPosition = -1
    private lateinit var indexTv: TextView
    /**
     * A non-empty value marks the image as encrypted. saveToLocal parses it as the integer
     * decryption argument, and getSavePath adds a "_decrypt" suffix when it is set.
     */
    private var currentSecretName: String? = null
    private var currentImg: String? = null
    private lateinit var liked: TextView
    private lateinit var download: ImageView
    private lateinit var share: ImageView
    private lateinit var delete: ImageView
    private lateinit var beautyProgress: SeekBar
    private val filterNames: MutableList<String> = ArrayList()//美颜滤镜列表
    /**
     * Index into filterNames chosen in r(); 0 means no filter. It is passed with the seek bar
     * progress to applyFilter.
     */
    private var selectedFilter = 0
    private lateinit var imageBeauty: TextView
    private lateinit var titleLayout: LinearLayout
    private lateinit var imageBeautyLayout: ConstraintLayout
    /**
     * When true, likes and deletions also post a MainRefreshEvent.
     */
    private var isLibrary = false
    private lateinit var cancel: TextView
    private lateinit var save: TextView
    private lateinit var filterName: TextView
    /**
     * True from the imageBeauty click until save or cancel. While set, a long press does not close
     * the screen and onLoadSucceeded leaves the chrome hidden.
     */
    private var isEditing = false
    private lateinit var filters: RecyclerView

    //是否下载了文件
    private var hasDownloadFile = false
    private var filterAdapter: FilterAdapter? = null
    private var filterLayoutManager: LinearLayoutManager? = null
    /**
     * The share list dialog is built on the first shareAction call and reused afterwards;
     * onDestroy dismisses it and clears it.
     */
    private var dialog: Dialog? = null
    private var sharePicPath: String? = null

    override fun getLayoutId(): Int {
        return R.layout.babyprotencent_activity_everyday_preview
    }

    /**
     * readExtras runs before setupPhotoViews because setupPhotoViews scrolls to currentIndex and
     * shows a page counter computed from it. filterNames is filled after the FilterAdapter has
     * been constructed with that same list.
     */
    override fun initData() {
        super<BaseActivity2>.initData()
        readExtras()
        setupPhotoViews()
        val filterArray = FilterNames.NAMES
        val list = arrayListOf(*filterArray)
        filterNames.addAll(list)
    }

    /**
     * Configures ImmersionBar for this screen with the basis_black color resource and
     * BarHide.FLAG_HIDE_BAR.
     */
    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.basis_black)
            .statusBarDarkFont(false)
            .hideBar(BarHide.FLAG_HIDE_BAR)
            .init()
    }

    override fun initView() {
        super.initView()
        indexTv = findViewById(R.id.indexTv)
        liked = findViewById(R.id.liked)
        download = findViewById(R.id.download)
        share = findViewById(R.id.share)
        delete = findViewById(R.id.delete)
        beautyProgress = findViewById(R.id.beautyProgress)
        imageBeauty = findViewById(R.id.imageBeauty)
        titleLayout = findViewById(R.id.titleLayout)
        imageBeautyLayout = findViewById(R.id.imageBeautyLayout)
        cancel = findViewById(R.id.cancel)
        save = findViewById(R.id.save)
        filterName = findViewById(R.id.filterName)
        filters = findViewById(R.id.filters)
        // The intensity slider and the filter label start invisible; r() shows them only when a
        // filter other than index 0 is chosen.
        beautyProgress.visibility = View.INVISIBLE
        filterName.visibility = View.INVISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Registers this screen as the current activity with BabyProTencentApp on every resume,
        // not just on creation.
        BabyProTencentApp.setCurrentActivity(this)
    }

    /**
     * Every exit path goes through here: a long press, a deletion that empties the list, or the
     * system. The loading indicator is dismissed first. The caller always gets RESULT_OK with the
     * hasDownloadFile flag.
     */
    override fun finish() {
        dismissLoading()
        val intent = Intent()
        intent.putExtra("hasDownloadFile", hasDownloadFile)
        this.setResult(RESULT_OK, intent)
        super.finish()
    }

    private fun readExtras() {
        val intent = intent
        val extras = intent.extras
        deviceId = extras?.getString("deviceId")
        // A null shared list leaves beans empty, so the counter reads "1/0" and no bean matches
        // the selected url.
        val list = BaseApplication.getInstance().getDayClipsList()
        if (list != null) {
            for (bean in list) {
                beans.add(bean)
            }
        }

        // This local selectUrl shadows the field; the field is assigned from it below.
        val selectUrl = extras?.getString("selectUrl")
        selectIds = extras?.getString("selectIds")
        permissionStatus = extras?.getInt("permissionStatus") ?: 0
        collect = extras?.getInt("collect") ?: 0
        isLibrary = extras?.getBoolean("isLibrary") ?: false

        indexTv.visibility = View.VISIBLE
        currentImg = selectUrl
        this.selectUrl = selectUrl
        // The matching bean sets currentIndex, the secret name and the like icon. If several beans
        // share the url, the last one wins. If none match, currentIndex stays 0 while currentImg
        // still holds the passed url.
        for ((i, bean) in beans.withIndex()) {
            if (selectUrl != "") {
                if (selectUrl == bean?.img) {
                    currentIndex = i
                    currentSecretName = bean?.secretName
                    // A status of "1" shows the liked icon; any other value, including null, shows
                    // the unliked icon.
                    liked.background = resources.getDrawableForDensity(
                        if ("1" == bean?.status) R.drawable.iv_liked_big else R.drawable.iv_unliked_big,
                        0,
                        null
                    )
                }
            }
        }
        // Listeners are attached only after permissionStatus and collect are read, because
        // setupListeners sets the delete button's visibility from permissionStatus.
        setupListeners()
    }

    /**
     * Acts only when scrolling reaches the idle state and the settled position differs from
     * previousPosition. For example, settling on the third image gives currentIndex 2, page 3 and
     * the text "3/N", and the per-image fields are loaded from beans[2].
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val layoutManager = layoutManager!!
            val position = layoutManager.findFirstVisibleItemPosition()
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (position != previousPosition) {
                    // Any unsaved filter choice is cleared before the index moves, so filter state
                    // never carries over to another image.
                    resetBeautyView()

                    currentIndex = position
                    page = currentIndex + 1
                    indexTv.text = "$page/${beans.size}"

                    // The bounds check keeps an empty or shorter list from throwing when the
                    // position is out of range.
                    if (currentIndex < beans.size) {
                        currentImg = beans[currentIndex]!!.img
                        selectUrl = currentImg
                        selectIds = beans[currentIndex]!!.babyId
                        currentSecretName = beans[currentIndex]!!.secretName
                        liked.background = resources.getDrawableForDensity(
                            if ("1" == beans[currentIndex]!!.status) R.drawable.iv_liked_big else R.drawable.iv_unliked_big,
                            0,
                            null
                        )
                    }

                }
            }
        }
    }

    /**
     * Puts the filter UI back to index 0 with progress 0 and hides the slider and label. Called on
     * page change, on save and on cancel; it relies on filterAdapter, which setupPhotoViews
     * creates.
     */
    private fun resetBeautyView() {
        beautyProgress.progress = 0
        beautyProgress.visibility = View.INVISIBLE
        filterAdapter!!.setSelectedPosition(0)
        selectedFilter = 0
        filterName.visibility = View.INVISIBLE
    }

    /**
     * Builds the horizontal photo pager with paging enabled and the PagerSnapHelper attached. It
     * scrolls to currentIndex from initData, then builds the filter strip, whose item clicks reach
     * r() through this activity.
     */
    private fun setupPhotoViews() {
        val view = findViewById<PhotoRecycleView>(R.id.recyclerView)
        layoutManager = CustomLinearLayoutManager(mContext)
        layoutManager!!.setScrollEnabled(true)
        layoutManager!!.setOrientation(RecyclerView.HORIZONTAL)
        view.layoutManager = layoutManager
        PagerSnapHelper().attachToRecyclerView(view)
        photoAdapter = BabyPreviewAdapter(beans)
        view.setAdapter(photoAdapter)
        previousPosition = layoutManager!!.findFirstVisibleItemPosition()
        //滑动到指定位置
        layoutManager!!.scrollToPositionWithOffset(currentIndex, 0)
        view.addOnScrollListener(scrollListener)
        // The counter is one-based. For example, currentIndex 4 in a list of 10 shows "5/10".
        page = currentIndex + 1
        indexTv.text = "$page/${beans.size}"
        photoAdapter!!.setPreviewClickListener {
            // A tap closes the preview only when no filter edit is in progress.
            if (!isEditing)
                finish()
        }
        //内部设置OnGetDataListener
        photoAdapter!!.setLoadCallback(this)

        // The filter strip gets its own horizontal LinearLayoutManager, separate from the photo
        // pager's manager.
        filterLayoutManager = LinearLayoutManager(mContext)
        filterLayoutManager!!.setOrientation(RecyclerView.HORIZONTAL)
        filterAdapter = FilterAdapter(this, filterNames)
        filters.layoutManager = filterLayoutManager
        filters.adapter = filterAdapter
        filterAdapter!!.setOnItemChildClickListener(this)
    }

    private fun setupListeners() {
        // Delete is shown only for permissionStatus 0, and the click handler checks the same value
        // again.
        if (permissionStatus == 0)
            delete.visibility = View.VISIBLE
        else
            delete.visibility = View.GONE
        download.setOnClickListener {
            saveToLocal()
        }
        delete.setOnClickListener {
            if (permissionStatus == 0)
                showDeleteDialog()
        }
        share.setOnClickListener {
            shareAction()
        }
        liked.setOnClickListener {
            // Liking is refused when collect is 1.
            if (collect == 1) {
                ToastUtil.showDefault(this, resources.getString(R.string.share_accout_no_permission))
                return@setOnClickListener
            }
            if (currentIndex < beans.size) {
                val saveIds = selectIds
                // Toggles the status: "1" becomes "2", and any other value, such as "2" or null,
                // becomes "1".
                val status = if ("1" == beans[currentIndex]!!.status) "2" else "1"
                val praiseAnalysis = beans[currentIndex]!!.praiseAnalysis
                val createTime = beans[currentIndex]!!.createTime
                val thumbnail = beans[currentIndex]!!.thumbnail
                saveLikeStatus(saveIds, status, praiseAnalysis, createTime, thumbnail)
            }
        }
        // Entering edit mode hides the counter and the chrome and disables paging. This keeps
        // currentIndex fixed on the image being filtered, and the filter strip is scrolled back to
        // its start.
        imageBeauty.setOnClickListener {
            indexTv.visibility = View.GONE
            imageBeauty.visibility = View.GONE
            liked.visibility = View.GONE
            beautyProgress.progress = 0
            titleLayout.visibility = View.GONE
            imageBeautyLayout.visibility = View.VISIBLE
            isEditing = true
            layoutManager!!.setScrollEnabled(false)
            filterLayoutManager?.scrollToPositionWithOffset(0, 0)
        }
        beautyProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // The filter is applied only when the user releases the slider, once, with the final
            // progress and the filter chosen in r().
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                photoAdapter!!.scaleBitmap(currentIndex, selectedFilter, seekBar.progress)
            }

        })

        // Restores the normal chrome and makes sure the gallery directory exists.
        // saveFilteredImage writes the current image before resetFilter and resetBeautyView clear
        // the selection; paging is then enabled again.
        save.setOnClickListener {
            indexTv.visibility = View.VISIBLE
            titleLayout.visibility = View.VISIBLE
            imageBeauty.visibility = View.VISIBLE
            liked.visibility = View.VISIBLE
            imageBeautyLayout.visibility = View.GONE
            val renderFilePath = AppConstants.GALLERY_PATH
            FileUtils.createOrExistsDir(renderFilePath)
            photoAdapter!!.saveImage(currentIndex, renderFilePath)
            photoAdapter!!.reloadBitmap(currentIndex)
            resetBeautyView()

            isEditing = false
            layoutManager!!.setScrollEnabled(true)
        }

        // Same UI restore as save, but resetFilter is called without writing anything.
        cancel.setOnClickListener {
            indexTv.visibility = View.VISIBLE
            titleLayout.visibility = View.VISIBLE
            imageBeauty.visibility = View.VISIBLE
            liked.visibility = View.VISIBLE
            imageBeautyLayout.visibility = View.GONE
            photoAdapter!!.reloadBitmap(currentIndex)
            resetBeautyView()

            isEditing = false
            layoutManager!!.setScrollEnabled(true)
        }
    }


    /**
     * 获取保存路径
     */
    private fun getSavePath(): String {
        // The name is the text after the last "/" of selectUrl; for example, "x/y/123.jpg" gives
        // "123.jpg". A url without "/" leaves the name empty.
        var secRetPicName = ""
        var savePrivatePicPath: String? = null
        if (selectUrl!!.contains("/")) {
            val startIndex = selectUrl!!.lastIndexOf("/")
            secRetPicName = selectUrl!!.substring(startIndex + 1)
        }
        // Encrypted images get a separate decrypted name; for example, "123.jpg" becomes
        // "123_decrypt.jpg". Names without ".jpg" are left unchanged.
        if (!TextUtils.isEmpty(currentSecretName)) {
            if (secRetPicName.contains(".jpg")) {
                secRetPicName = secRetPicName.replace(".jpg", "_decrypt.jpg")
            }
        }
        // The album-update flag is stored per deviceId; the value 1 selects the gallery directory
        // branch.
        if (SpUtils.getInt(mContext, "UPDATE_ALBUM_" + deviceId) == 1) { //相册更新
            savePrivatePicPath = AppConstants.GALLERY_PATH
            FileUtils.createOrExistsDir(AppConstants.GALLERY_PATH)
        } else {
            // In the other branch, private and general picture directories are built under the
            // stored USERUID and the deviceId, and both are created.
            val saveGeneralPicPath = "${AppConstants.ALBUM_PATH}/${SpUtils.getString(mContext, "USERUID")}/$deviceId"
            savePrivatePicPath = "${AppConstants.SHARE_PATH}/${SpUtils.getString(mContext, "USERUID")}/$deviceId"
            FileUtils.createOrExistsDir(savePrivatePicPath)
            FileUtils.createOrExistsDir(saveGeneralPicPath)
            val generalFile = "$saveGeneralPicPath/$secRetPicName"
            val secretFile = "$savePrivatePicPath/$secRetPicName"
            FileUtils.copy(generalFile, secretFile)
        }
        // The returned path is the share directory plus the derived name, and shareAction shares
        // this file.
        return "$savePrivatePicPath/$secRetPicName"
    }

    /**
     * Stops with a tip when no SD card is available. Otherwise the image is downloaded off the
     * main thread into the per-device download directory returned by FilePathUtil.
     */
    private fun saveToLocal() {
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(mContext, getString(R.string.tips_no_sdcard))
            return
        }
        val savePath =
            FilePathUtil.getPhotoDirectory(
                this,
                deviceId
            )
        FileUtils.createOrExistsDir(savePath)
        // The file name is the last path segment of selectUrl. A name without ".jpg", such as
        // "abc", becomes "abc.jpg".
        val dateName = selectUrl!!.substring(selectUrl!!.lastIndexOf("/") + 1)
        var savePicName = dateName
        if (!savePicName.contains(".jpg")) {
            savePicName = "$savePicName.jpg"
        }
        val savePicPath = "$savePath/$savePicName"
        object : AsyncTask<String, Void, String>() {
            override fun doInBackground(vararg p0: String?): String {
                // OssUtils.downFromOSS receives currentImg and the target path; the callback's path
                // argument is what the branches below test.
                OssUtils.downFromOSS(currentImg, savePicPath) { path ->
                    if (path.isNotEmpty()) {//解密
                        if (!TextUtils.isEmpty(currentSecretName)) {
                            // Decrypts in place, using the same file as source and target. The key
                            // arguments are currentSecretName parsed as an Int and the bytes of
                            // deviceId. The file is added to the gallery only when the call
                            // returns 0.
                            val flag = ImageDecrypt.decryptFile(
                                path,
                                path,
                                currentSecretName!!.toInt(),
                                deviceId!!.toByteArray()
                            )
                            if (0 == flag) { //解密成功 保存本地
                                SimFileUtils.saveToAlbum(mContext, savePicPath, true)
                            }
                        } else {
                            SimFileUtils.saveToAlbum(mContext, savePicPath, true)
                        }
                        // This is set for any non-empty download path, even when decryption does
                        // not return 0.
                        hasDownloadFile = true
                    } else {
                        ToastUtil.showDefault(mContext, StringUtils.getString(R.string.aws_download))
                    }
                }
                return savePicPath
            }
        }.execute()
    }

    /**
     * Shows loading first. The request is sent only when the stored user uid, carId, status and
     * deviceId are all non-empty. carId is used only for this check and the event, while the
     * request parameters use selectIds.
     */
    private fun saveLikeStatus(carId: String?, status: String?, praiseAnalysis: String?, createTime: String?, thumbnail: String?) {
        showLoading()

        val url = RequestParamUtil.getLikePicPath()
        @Suppress("LocalVariableName") val _mContext = mContext ?: return
        val vipUid = SpUtils.getString(_mContext, "USERUID")
        if (!TextUtils.isEmpty(vipUid)
            && !TextUtils.isEmpty(carId)
            && !TextUtils.isEmpty(status)
            && !TextUtils.isEmpty(deviceId)
        ) {
            val httpParams = RequestParamUtil.buildMarvellousParams(selectIds, "", status, vipUid, deviceId, null, praiseAnalysis, createTime, thumbnail, selectUrl, currentSecretName, "")
            OkHttp3Utils.getInstance().postForm(url, httpParams, object : HttpCallback<BaseBean?>() {
                override fun onFailure(call: Call, e1: IOException) {
                    dismissLoading()
                }

                override fun onSuccess(bean: BaseBean?) {
                    dismissLoading()
                    if (bean != null) {
                        // A result of 500713 sends the user to login; only 1 counts as success,
                        // and any other value is shown as an error.
                        if (500713 == bean.is_success) {
                            Router.jumpToLogin(mContext, true, true)
                        } else if (bean.is_success == 1) {
                            // The icon follows the status that was sent, because the response
                            // carries no status.
                            liked.background = resources.getDrawableForDensity(if ("1" == status) R.drawable.iv_liked_big else R.drawable.iv_unliked_big, 0, null)
                            // The new status is stored on the current bean only when currentIndex
                            // is in range, so the next toggle starts from it.
                            if (beans.size > 0 && beans.size > currentIndex) {
                                beans[currentIndex]!!.status = status
                            }
                            // The local like record is updated with the current bean's img,
                            // createTime and secretName. deviceId bytes are passed the same way as
                            // in decryption.
                            RequestParamUtil.downloadDiaryPic(
                                mContext,
                                false,
                                "1" == status,
                                beans[currentIndex]!!.img,
                                beans[currentIndex]!!.createTime,
                                beans[currentIndex]!!.secretName,
                                deviceId!!.toByteArray()
                            )

                            // 更新收藏列表
                            if ("1" == status)
                                // A new like also marks the result as changed, so the caller sees
                                // hasDownloadFile true after finish.
                                hasDownloadFile = true
                            // The ClipsDeleteEvent posted here carries false, true, the new status
                            // and carId; deletion posts true, false and an empty status.
                            EventBus.getDefault().post(LikeEvent(false, true, deviceId, 0, carId, status))
                            // 更新主页精彩片段
                            if (isLibrary)
                                EventBus.getDefault().post(MainRefreshEvent(false, true, deviceId, 0, selectIds, status))
                        } else {
                            ToastUtil.showErrorCode(mContext, bean.is_success)
                        }
                    } else {
                        ToastUtil.showDefault(mContext, resources.getString(R.string.failed_to_get_data))
                    }
                }
            })
        } else {
            dismissLoading()
        }
    }

    /**
     * Shows the delete confirmation; confirming runs deleteLists.
     */
    private fun showDeleteDialog() {
        CommonDialog.showDeleteDialog(this) { _, _ ->
            deleteLists()
        }
    }

    /**
     * 分享
     */
    private fun shareAction() {
        // Only the moments and WeChat options are listed. Choices are matched by comparing the
        // resolved string resources.
        val mapList: MutableList<String> = ArrayList()
        mapList.add(resources.getString(R.string.share_moment))
        mapList.add(resources.getString(R.string.share_wechat))

        // The save path is computed on every call. The dialog's callback is created only on the
        // first call and reads the path from the field, so it always shares the current image.
        sharePicPath = getSavePath()

        if (dialog == null) {
            dialog =
                DialogFactory.getInstance().createShareDialog(this, mapList) { str ->
                    //需动态获取sd卡权限
                    if (str == resources.getString(R.string.share_wechat)) {
                        // The WeChat choice passes 1 to shareImage and the moments choice passes
                        // 2.
                        ShareUtils2.shareImage(
                            this,
                            File(sharePicPath),
                            1
                        )
                        ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))

                    } else if (str == resources.getString(R.string.share_moment)) {
                        ShareUtils2.shareImage(
                            this,
                            File(sharePicPath),
                            2
                        )
                        ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
                    } else if (str == resources.getString(R.string.share_download)) {
                        PermissionHelper.requestStorage(this) { status ->
                            if (status)
                                saveToLocal()
                        }
                    }
                }
        }
        dialog!!.show()
    }

    /**
     * Called by BabyPreviewAdapter through ImageLoadCallback. It hides the title bar, the beauty
     * button and the like button.
     */
    override fun onLoadFailed() {
        titleLayout.visibility = View.INVISIBLE
        imageBeauty.visibility = View.INVISIBLE
        liked.visibility = View.INVISIBLE
    }

    override fun onLoadSucceeded() {
        // While editing, the chrome stays hidden so it does not cover the edit layout.
        if (!isEditing) {
            titleLayout.visibility = View.VISIBLE
            imageBeauty.visibility = View.VISIBLE
            liked.visibility = View.VISIBLE
        }
    }

    /**
     * Dismisses the shared CommonDialog instance for this context and the share dialog. Clearing
     * the field avoids keeping a dismissed dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        mContext?.let {
            CommonDialog.getOrCreate(it).dismissDialog()
        }
        if (dialog != null) {
            dialog!!.dismiss()
            dialog = null
        }
    }

    /**
     * 删除当前图片
     */
    private fun deleteLists() {
        // Posts deviceId and selectIds to the delete endpoint. On success it broadcasts the
        // refresh events, repairs currentIndex and page, removes the bean and updates the counter
        // and per-image fields.
        showLoading()

        val apiUrl = ServerConfig.getServerPath("event/marvellous/deleteLists", 0)
        val deleteURL = DeviceRequestParams.signBabyIds(deviceId!!, selectIds!!)

        OkHttp3Utils.getInstance().post(apiUrl, UrlParamUtil.toDataMap(deleteURL), object : HttpCallback<BaseBean?>() {
            override fun onFailure(call: Call, e1: IOException) {
                dismissLoading()
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun onSuccess(bean: BaseBean?) {
                dismissLoading()
                if (bean != null) {
                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(mContext, true, true)
                    } else if (1 == bean.is_success) {
                        //精彩片段 - 每日剧场 删除单张图片刷新所有界面
                        EventBus.getDefault().post(BabyRefreshEvent(true, null, 0, null))
                        //删除 精彩片段-每日剧场-收藏列表 刷新
                        EventBus.getDefault().post(LikeEvent(true, false, deviceId, 0, selectIds, ""))

                        // 更新主页精彩片段
                        if (isLibrary)
                            EventBus.getDefault().post(MainRefreshEvent(true, false, deviceId, 0, selectIds, ""))

                        // Pulls currentIndex back by one if it sits exactly at the list size.
                        if (beans.size > 0 && beans.size == currentIndex) {
                            --currentIndex
                        }
                        // When the last image is deleted, page moves back by one, with a floor of
                        // 1. For example, with 3 beans, currentIndex 2 and page 3, page becomes 2.
                        // Bean 2 is removed, the pager scrolls to index 1 and the counter shows
                        // "2/2".
                        if (beans.size > 0 && beans.size == page) {
                            --page
                            if (page <= 0)
                                page = 1
                        }
                        // The bean and its adapter item are removed only when currentIndex is
                        // inside the list.
                        if (beans.size > 0 && currentIndex >= 0 && currentIndex < beans.size) {
                            beans.removeAt(currentIndex)
                            photoAdapter!!.notifyItemRemoved(currentIndex)
                        }
                        // Scrolls to the image that now holds page's position, if that position
                        // still exists.
                        if (page > 0 && page <= beans.size)
                            layoutManager!!.scrollToPositionWithOffset(page - 1, 0)
                        runOnUiThread {
                            photoAdapter?.notifyDataSetChanged()
                        }
                        photoAdapter!!.removeImage(currentIndex)
                        if (beans.size > 0 && currentIndex >= beans.size) {
                            currentIndex = beans.size - 1
                        }

                        // Writes the shortened list back so other screens that read
                        // getDayClipsList see the removal.
                        BaseApplication.getInstance().setDayClipsList(beans)

                        // Deleting the only image leaves the list empty, so the screen closes
                        // through finish. For example, size 1 and page 1 becomes page 1, then size
                        // 0, then finish.
                        if (beans.size == 0) {
                            finish()
                            return
                        }

                        // The first two branches write the same text. "1/N" is shown only when
                        // page is not positive.
                        if (page == beans.size) {
                            indexTv.text = "$page/${beans.size}"
                        } else if (page < beans.size && page > 0) {
                            indexTv.text = "$page/${beans.size}"
                        } else if (page <= 0) {
                            indexTv.text = "1/${beans.size}"
                        }

                        // The per-image fields are reloaded from the bean at page - 1, the image
                        // the pager was scrolled to. For example, deleting index 0 of 3 reloads
                        // them from the new beans[0] and shows "1/2".
                        if (page > 0) {
                            selectIds = beans[page - 1]!!.babyId
                            currentImg = beans[page - 1]!!.img
                            selectUrl = currentImg
                            currentSecretName = beans[page - 1]!!.secretName

                            // The like icon uses currentIndex when it is in range, otherwise the
                            // bean at page - 1 when page is the last position.
                            if (currentIndex < beans.size) {
                                liked.background = resources.getDrawableForDensity(if ("1" == beans[currentIndex]!!.status) R.drawable.iv_liked_big else R.drawable.iv_unliked_big, 0, null)
                            } else if (page == beans.size) {
                                liked.background = resources.getDrawableForDensity(if ("1" == beans[page - 1]!!.status) R.drawable.iv_liked_big else R.drawable.iv_unliked_big, 0, null)
                            }
                        }
                    } else {
                        ToastUtil.showErrorCode(mContext, bean.is_success)
                    }
                } else {
                    ToastUtil.showDefault(
                        this@BabyProTencentEveryDayClipsPreviewActivity,
                        resources.getString(R.string.no_net)
                    )
                }
            }
        })
    }


    /**
     * Handles a filter strip item click. It records the chosen filter and prepares the current
     * image for filtering. Index 0 hides the slider and label. Any other index shows the slider at
     * progress 0 and a label with the filter name. The label stays hidden when the name is the
     * literal "无".
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
        if (view.id == R.id.parentLayout) {
            selectedFilter = position
            filterAdapter!!.setSelectedPosition(position)
            photoAdapter!!.refreshBitmap(currentIndex)
            if (position == 0) {
                beautyProgress.visibility = View.INVISIBLE
                filterName.visibility = View.INVISIBLE
            } else {
                beautyProgress.visibility = View.VISIBLE
                if ("无" == filterNames[position]) {
                    filterName.visibility = View.INVISIBLE
                } else {
                    filterName.visibility = View.VISIBLE
                    filterName.text = filterNames[position]
                }
                beautyProgress.progress = 0
            }
        }
    }
}
