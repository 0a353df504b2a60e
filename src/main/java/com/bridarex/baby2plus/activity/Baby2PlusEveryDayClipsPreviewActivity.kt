/*
 * Shows a full-screen, horizontally paged viewer over the day's clip list, which is copied from
 * the application singleton. It tracks the open clip by a 0-based currentIndex and a 1-based
 * displayIndex, shown as "n/total". When the pager settles, scrollListener copies the new clip's
 * image, id, secret name and like state into shared fields, and the like, share, download and
 * delete actions read those fields. Liking and deleting post to the server through OkHttp3Utils;
 * on success they change clips in place and publish events, and deleting also writes the trimmed
 * list back to the singleton. A beauty mode hides the chrome, locks paging and applies filters to
 * the current item until Save or Cancel restores the normal view.
 */
package com.bridarex.baby2plus.activity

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
import app.adapter3.FilterAdapter
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.FileUtils
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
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
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.HttpCallback
import com.bridarex.baselib.util.ShareUtils2
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.CustomLinearLayoutManager
import com.bridarex.baselib.view.PhotoRecycleView
import app.config.ServerConfig
import app.config.AppConstants
import app.reminder.BabyRefreshEvent
import app.reminder.LikeEvent
import event.MainRefreshEvent
import com.chad.library.adapter.base.BaseQuickAdapter
import okhttp3.Call
import app.permission.PermissionHelper
import com.bridarex.device.util.RequestParamUtil
import app.adapter4.BabyPreviewAdapter
import org.greenrobot.eventbus.EventBus
import com.bridarex.baselib.util.DeviceRequestParams
import java.io.File
import java.io.IOException

@Route(path = "/baby2plus_tencent/Baby2PlusEveryDayClipsPreviewActivity")
class Baby2PlusEveryDayClipsPreviewActivity : BaseActivity2(), BabyPreviewAdapter.ImageLoadCallback, BaseQuickAdapter.OnItemChildClickListener {
    
    private var pageIndexView: TextView? = null
    private var photoAdapter: BabyPreviewAdapter? = null
    /**
     * 0-based position of the clip on screen. Every action reads the clip at this index, so it has
     * to stay below clips.size.
     */
    private var currentIndex = 0
    /**
     * 1-based counterpart of currentIndex, used for the label. For example, index 2 of 5 clips
     * shows "3/5".
     */
    private var displayIndex = 1
    /**
     * The activity's own copy of the application's clip list. deleteClip removes items from it and
     * hands it back with setClipsList.
     */
    private val clips: ArrayList<DayClipsDetailsBean> = ArrayList()
    private var shareDialog: Dialog? = null
    private var deviceId: String? = ""
    /**
     * Always assigned together with currentImage. It supplies file names for sharing and downloads
     * and is sent in the praise request.
     */
    private var currentUrl: String? = null
    /**
     * Id sent with likes and deletes. It comes from the extras at first, then from the babyId of
     * each clip the pager settles on.
     */
    private var selectIds: String? = null
    /**
     * A value of 0 shows and enables the delete button; any other value hides it.
     */
    private var permissionStatus = 0
    /**
     * Captured once in setupRecyclerViews. The scroll listener switches clips only when the
     * settled position differs from this value.
     */
    private var firstVisibleItem = -1
    private var photoLayoutManager: CustomLinearLayoutManager? = null
    private var currentImage: String? = null
    private var beautyLayout: ConstraintLayout? = null
    private var titleLayout: LinearLayout? = null
    private var likedView: TextView? = null
    private var downloadView: ImageView? = null
    private var shareView: ImageView? = null
    private var deleteView: ImageView? = null
    private var beautyView: TextView? = null
    private var cancelView: TextView? = null
    private var saveView: TextView? = null
    private var filterNameView: TextView? = null
    private var beautySeekBar: SeekBar? = null
    private var filtersView: RecyclerView? = null
    private var isLibrary = false
    /**
     * When non-empty, downloads are decrypted with this value and share files use the
     * "_decrypt.jpg" name.
     */
    private var secretName: String? = null
    private val filterNames: MutableList<String> = ArrayList()
    /**
     * Index of the selected filter in filterNames. Position 0 hides the strength seek bar and is
     * the state resetFilterState restores.
     */
    private var filterPosition = 0
    private var filterAdapter: FilterAdapter? = null
    /**
     * True between the beauty button and Save or Cancel. While it is set, a long-press does not
     * finish the activity and onLoadSucceeded keeps the chrome hidden.
     */
    private var inBeautyMode = false
    private var filterLayoutManager: LinearLayoutManager? = null
    /**
     * Reported to the caller as hasDownloadFile in finish. A completed download or a successful
     * like sets it.
     */
    private var hasDownloaded = false

    override fun getLayoutId() = R.layout.baby2plus_activity_everyday_preview

    /**
     * Extras are loaded before the pagers are built, so currentIndex already points at the
     * selected clip when setupRecyclerViews scrolls to it.
     */
    override fun initData() {
        super.initData()
        loadExtras()
        setupRecyclerViews()
        filterNames.addAll(FilterNames.NAMES)
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.basis_black)
            .statusBarDarkFont(false)
            .init()
    }

    /**
     * The views found here are later used with !!, so every one of these ids must exist in the
     * layout.
     */
    override fun initView() {
        super.initView()
        pageIndexView = findViewById(R.id.indexTv)
        likedView = findViewById(R.id.liked)
        downloadView = findViewById(R.id.download)
        shareView = findViewById(R.id.share)
        deleteView = findViewById(R.id.delete)
        beautySeekBar = findViewById(R.id.beautyProgress)
        beautyView = findViewById(R.id.imageBeauty)
        titleLayout = findViewById(R.id.titleLayout)
        beautyLayout = findViewById(R.id.imageBeautyLayout)
        cancelView = findViewById(R.id.cancel)
        saveView = findViewById(R.id.save)
        filterNameView = findViewById(R.id.filterName)
        filtersView = findViewById(R.id.filters)

        // The strength controls stay hidden until r picks a filter other than position 0.
        beautySeekBar?.visibility = View.INVISIBLE
        filterNameView?.visibility = View.INVISIBLE
    }

    /**
     * Copies the application's clip list into clips and reads the caller's extras. It then finds
     * the clip whose img equals selectUrl to set currentIndex, secretName and the like icon.
     * bindListeners runs last.
     */
    private fun loadExtras(): Unit {
        val extras = intent.extras
        deviceId = extras?.getString("deviceId")

        val tempList = BaseApplication.getInstance().getDayClipsList()
        tempList?.forEach {
            clips.add(it)
        }

        val selectUrl = extras?.getString("selectUrl")
        selectIds = extras?.getString("selectIds")
        // Missing extras fall back to 0 and false, so by default deletion is allowed and library
        // events are not sent.
        permissionStatus = extras?.getInt("permissionStatus") ?: 0
        isLibrary = extras?.getBoolean("isLibrary") ?: false

        pageIndexView!!.visibility = View.VISIBLE
        currentImage = selectUrl
        currentUrl = currentImage

        // If no clip matches, or selectUrl is empty, currentIndex stays 0 while currentUrl still
        // holds selectUrl. A status of "1" means liked.
        clips.forEachIndexed { index, item ->
            if (selectUrl != "" && selectUrl == item?.img) {
                currentIndex = index
                secretName = item?.secretName
                likedView!!.background = if ("1" == item?.status) {
                    resources.getDrawableForDensity(
                        R.drawable.iv_liked_big, 0, null
                    )
                } else {
                    resources.getDrawableForDensity(
                        R.drawable.iv_unliked_big, 0, null
                    )
                }
            }
        }
        bindListeners()
    }

    /**
     * Builds the horizontal clip pager and the filter strip. The pager jumps to currentIndex
     * without animation and the label is set from it, so loadExtras must have run first.
     */
    private fun setupRecyclerViews() {
        val recyclerView = findViewById<PhotoRecycleView>(R.id.recyclerView)
        photoLayoutManager = CustomLinearLayoutManager(mContext).apply {
            setScrollEnabled(true)
            setOrientation(LinearLayoutManager.HORIZONTAL)
        }

        recyclerView.layoutManager = photoLayoutManager
        PagerSnapHelper().attachToRecyclerView(recyclerView)

        photoAdapter = BabyPreviewAdapter(clips)

        recyclerView.adapter = photoAdapter
        // Read before the jump below, so it holds the first position before any scroll;
        // scrollListener compares against this value.
        firstVisibleItem = photoLayoutManager!!.findFirstVisibleItemPosition()
        photoLayoutManager!!.scrollToPositionWithOffset(currentIndex, 0)

        recyclerView.addOnScrollListener(scrollListener)
        displayIndex = currentIndex + 1
        pageIndexView!!.text = "$displayIndex/${clips.size}"

        // A tap closes the viewer, except in beauty mode, where it is ignored.
        photoAdapter!!.setPreviewClickListener {
            if (!inBeautyMode) {
                finish()
            }
        }
        photoAdapter!!.setLoadCallback(this)

        filterLayoutManager = LinearLayoutManager(mContext).apply {
            setOrientation(LinearLayoutManager.HORIZONTAL)
        }
        filterAdapter = FilterAdapter(this, filterNames)
        filtersView!!.layoutManager = filterLayoutManager
        filtersView!!.adapter = filterAdapter

        // Clicks on filter items are delivered to r.
        filterAdapter!!.setOnItemChildClickListener(this)

    }

    /**
     * Wires every button. permissionStatus sets the delete button's visibility once here and is
     * checked again on each click.
     */
    private fun bindListeners() {
        if (permissionStatus == 0) {
            deleteView!!.visibility = View.VISIBLE
        } else {
            deleteView!!.visibility = View.GONE
        }

        deleteView!!.setOnClickListener {
            if (permissionStatus == 0) {
                showDeleteConfirm()
            }
        }
        shareView!!.setOnClickListener { showShareDialog() }
        // Toggles the like: a stored status of "1" sends "2", and anything else sends "1". The id
        // sent is selectIds, not a field of the clip itself.
        likedView!!.setOnClickListener {
            if (currentIndex < clips.size) {
                val id = selectIds
                val status = if ("1" == clips.get(currentIndex)!!.status) "2" else "1"
                val customerMark = clips.get(currentIndex)!!.praiseAnalysis
                val happenmpanDate = clips.get(currentIndex)!!.createTime
                val thumbnail = clips.get(currentIndex)!!.thumbnail

                submitPraise(id, status, customerMark, happenmpanDate, thumbnail)
            }
        }

        // Entering beauty mode hides the page label, the like button and the title, and resets
        // strength to 0. It also locks paging so currentIndex keeps pointing at the clip being
        // filtered.
        beautyView!!.setOnClickListener {
            pageIndexView!!.visibility = View.GONE
            beautyView!!.visibility = View.GONE
            likedView!!.visibility = View.GONE
            beautySeekBar!!.progress = 0
            titleLayout!!.visibility = View.GONE
            beautyLayout!!.visibility = View.VISIBLE
            inBeautyMode = true
            photoLayoutManager!!.setScrollEnabled(false)

            filterLayoutManager?.scrollToPositionWithOffset(0, 0)
        }

        // Save writes the filtered image for currentIndex into the gallery directory. It then
        // clears the adapter's edit state and the filter controls, and only after that unlocks
        // paging.
        saveView!!.setOnClickListener {
            pageIndexView!!.visibility = View.VISIBLE
            titleLayout!!.visibility = View.VISIBLE
            beautyView!!.visibility = View.VISIBLE
            likedView!!.visibility = View.VISIBLE
            beautyLayout!!.visibility = View.GONE
            val dir = AppConstants.GALLERY_PATH
            FileUtils.createOrExistsDir(dir)
            photoAdapter!!.saveImage(currentIndex, dir)
            photoAdapter!!.reloadBitmap(currentIndex)
            resetFilterState()
            inBeautyMode = false
            photoLayoutManager!!.setScrollEnabled(true)
        }

        beautySeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // Filter strength is sent to the adapter only when a drag ends, once per gesture,
            // using the filter chosen in r.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                photoAdapter!!.scaleBitmap(currentIndex, filterPosition, seekBar.progress)
            }
        })

        // Cancel reverses the same UI changes as Save but resets the item without writing any
        // file.
        cancelView!!.setOnClickListener {
            pageIndexView!!.visibility = View.VISIBLE
            titleLayout!!.visibility = View.VISIBLE
            beautyView!!.visibility = View.VISIBLE
            likedView!!.visibility = View.VISIBLE
            beautyLayout!!.visibility = View.GONE
            photoAdapter!!.reloadBitmap(currentIndex)
            resetFilterState()
            inBeautyMode = false
            photoLayoutManager!!.setScrollEnabled(true)
        }

        downloadView!!.setOnClickListener { downloadImage() }
    }

    // Switches to the clip the pager settled on once scrolling stops
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val currentFirstVisible = photoLayoutManager!!.findFirstVisibleItemPosition()
            // Acts only when the pager comes to rest on a position other than firstVisibleItem.
            // The filter controls are reset first, then the new clip's id, image, secret name and
            // like icon replace the shared fields.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && currentFirstVisible != firstVisibleItem) {
                resetFilterState()
                currentIndex = currentFirstVisible
                displayIndex = currentIndex + 1
                pageIndexView!!.text = "$displayIndex/${clips.size}"

                if (currentIndex < clips.size) {
                    currentImage = clips[currentIndex]!!.img
                    currentUrl = currentImage
                    selectIds = clips[currentIndex]!!.babyId
                    secretName = clips.get(currentIndex)!!.secretName
                    likedView!!.background = resources.getDrawableForDensity(
                        if ("1" == clips[currentIndex]!!.status) {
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
     * Returns the filter strip to position 0 and hides the strength controls. It is called on page
     * change, Save and Cancel, so a new clip never inherits the previous filter choice.
     */
    private fun resetFilterState() {
        beautySeekBar!!.progress = 0
        beautySeekBar!!.visibility = View.INVISIBLE
        filterAdapter!!.setSelectedPosition(0)
        filterPosition = 0
        filterNameView!!.visibility = View.INVISIBLE
    }

    // Copies the decrypted image into the share directory and returns its path
    private fun prepareShareFile(): String {
        val url = currentUrl!!
        // Takes the text after the last slash, so ".../clips/x.jpg" gives "x.jpg". A URL with no
        // slash gives an empty name.
        var localName = if (url.contains("/")) {
            url.substring(url.lastIndexOf("/") + 1)
        } else ""

        // When secretName is set, the local file carries a "_decrypt" suffix, so "x.jpg" becomes
        // "x_decrypt.jpg".
        if (secretName.isNullOrEmpty().not() && localName.contains(".jpg")) {
            localName = localName.replace(".jpg", "_decrypt.jpg")
        }

        val imageDir: String?
        
        if (1 == SpUtils.getInt(mContext, "UPDATE_ALBUM_$deviceId")) {
            FileUtils.createOrExistsDir(AppConstants.GALLERY_PATH)
            imageDir = AppConstants.GALLERY_PATH
        } else {
            // Both paths are nested by user id and then device id. The decrypted file is copied
            // from the DECRYPT_PATH folder into the matching SHARE_PATH folder.
            val decryptedPath = AppConstants.ALBUM_PATH + File.separator + SpUtils.getString(mContext, "USERUID") + File.separator + deviceId
            imageDir = AppConstants.SHARE_PATH + File.separator + SpUtils.getString(mContext, "USERUID") + File.separator + deviceId

            FileUtils.createOrExistsDir(imageDir)
            FileUtils.createOrExistsDir(decryptedPath)
            FileUtils.copy("$decryptedPath/$localName", "$imageDir/$localName")
        }
        
        return "$imageDir/$localName"
    }

    /**
     * Downloads the current clip into the device's download folder inside an AsyncTask. It
     * decrypts the file in place when secretName is set, then adds it to the gallery.
     */
    private fun downloadImage() {
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(mContext, getString(R.string.tips_no_sdcard))
            return
        }

        val path = FilePathUtil.getPhotoDirectory(this, deviceId)
        FileUtils.createOrExistsDir(path)
        val suffix = currentUrl!!.substring(currentUrl!!.lastIndexOf("/") + 1)
        // A name without ".jpg" gets the extension added: "abc" becomes "abc.jpg", while "abc.jpg"
        // is kept as it is.
        val finalName = if (!suffix.contains(".jpg")) "$suffix.jpg" else suffix
        val targetPath = "$path/$finalName"

        object : AsyncTask<String, Void, String>() {
            override fun doInBackground(vararg params: String): String {
                OssUtils.downFromOSS(
                    currentImage,
                    targetPath
                ) { filePath: String ->
                    if (filePath.length > 0) {
                        if (!TextUtils.isEmpty(secretName)) {
                            // secretName must be a decimal integer string here, because toInt
                            // throws otherwise. The number is passed to decryptFile together with
                            // the device id bytes.
                            val secretCode = secretName!!.toInt()
                            // Input and output paths are the same, so the file is overwritten. It
                            // is added to the gallery only when decryptFile returns 0.
                            val decryptResult = ImageDecrypt.decryptFile(
                                filePath, filePath, secretCode,
                                deviceId!!.toByteArray()
                            )
                            if (decryptResult == 0) {
                                SimFileUtils.saveToAlbum(
                                    mContext,
                                    targetPath,
                                    true
                                )
                            }
                        } else {
                            SimFileUtils.saveToAlbum(mContext, targetPath, true)
                        }
                        hasDownloaded = true
                    } else {
                        ToastUtil.showDefault(mContext, StringUtils.getString(R.string.aws_download))
                    }

                    return@downFromOSS Unit
                }
                return targetPath
            }
        }.execute()

    }

    /**
     * Sends a like or unlike for the current clip. On success it updates the icon, the clip's
     * stored status and the local praise image. Nothing is posted unless the user id, id, status
     * and deviceId are all non-empty.
     */
    private fun submitPraise(
        id: String?, status: String, customerMark: String,
        happenmpanDate: String, thumbnail: String
    ) {

        val url = RequestParamUtil.getLikePicPath()

        mContext?.let {
            val userId = SpUtils.getString(it, "USERUID")

            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(status) && !TextUtils.isEmpty(
                    deviceId
                )
            ) {
                showLoading()
                // The parameters use selectIds, currentUrl and secretName, all taken from the clip
                // currently on screen.
                val map = RequestParamUtil.buildMarvellousParams(
                    selectIds, "", status, userId, deviceId, null, customerMark,
                    happenmpanDate, thumbnail, currentUrl, secretName, ""
                )
                OkHttp3Utils.getInstance().post(url, map, object : HttpCallback<BaseBean?>() {
                    override fun onFailure(call: Call, e: IOException) {
                        hideLoading()
                    }

                    override fun onSuccess(response: BaseBean?) {
                        hideLoading()
                        if (response == null) {
                            ToastUtil.showDefault(mContext, resources.getString(R.string.failed_to_get_data))
                            return
                        }
                        // A code of 500713 sends the user to login, 1 means success, and any other
                        // code is shown as an error.
                        if (500713 == response.is_success) {
                            Router.jumpToLogin(mContext, true, true)
                        } else if (response.is_success == 1) {
                            likedView!!.background = if ("1" == status) {
                                resources.getDrawableForDensity(
                                    R.drawable.iv_liked_big,
                                    0,
                                    null
                                )
                            } else {
                                resources.getDrawableForDensity(
                                    R.drawable.iv_unliked_big,
                                    0,
                                    null
                                )
                            }

                            if (clips.size > 0 && clips.size > currentIndex) {
                                clips[currentIndex]!!.status = status
                            }

                            // Called with liked equal to (status == "1"). The clip at currentIndex
                            // supplies the image, creation time and secret name.
                            RequestParamUtil.downloadDiaryPic(
                                mContext, false, "1" == status,
                                clips[currentIndex]!!.img, clips[currentIndex]!!.createTime,
                                clips[currentIndex]!!.secretName, deviceId!!.toByteArray()
                            )
                            if ("1" == status) {
                                hasDownloaded = true
                            }
                            // ClipsDeleteEvent is built here with false, true and the new status,
                            // while deleteClip builds it with true, false. A MainRefreshEvent
                            // follows only when isLibrary is set.
                            EventBus.getDefault().post(LikeEvent(false, true, deviceId, 0, id, status))
                            if (isLibrary) {
                                EventBus.getDefault().post(
                                    MainRefreshEvent(
                                        false, true, deviceId, 0, selectIds, status
                                    )
                                )
                            }
                        } else {
                            ToastUtil.showErrorCode(mContext, response.is_success)
                        }
                    }
                })
            }
        }
    }

    /**
     * Deletes the clip identified by selectIds on the server. On success it removes the clip at
     * currentIndex, moves the pager to the clip that takes its place and reloads the shared fields
     * from it. The activity finishes when the list becomes empty.
     */
    private fun deleteClip() {
        showLoading()

        val url = ServerConfig.getServerPath("event/marvellous/deleteLists", 0)
        val params = DeviceRequestParams.signBabyIds(deviceId!!, selectIds!!)

        OkHttp3Utils.getInstance().post(url, UrlParamUtil.toDataMap(params), object : HttpCallback<BaseBean?>() {
            override fun onFailure(call: Call, e: IOException) {
                hideLoading()
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun onSuccess(response: BaseBean?) {
                hideLoading()
                if (response == null) {
                    ToastUtil.showDefault(
                        this@Baby2PlusEveryDayClipsPreviewActivity,
                        resources.getString(R.string.no_net)
                    )
                    return
                }
                if (500713 == response.is_success) {
                    Router.jumpToLogin(mContext, true, true)
                } else if (1 == response.is_success) {
                    EventBus.getDefault().post(BabyRefreshEvent(true, null, 0, null))
                    EventBus.getDefault().post(LikeEvent(true, false, deviceId, 0, selectIds, ""))
                    if (isLibrary) {
                        EventBus.getDefault().post(MainRefreshEvent(true, false, deviceId, 0, selectIds, ""))
                    }
                    // When the last clip is on screen, the label index steps back by one, for
                    // example from 5 of 5 to 4, but never below 1.
                    if (clips.size > 0 && clips.size == displayIndex) {
                        displayIndex--
                        if (displayIndex <= 0) {
                            displayIndex = 1
                        }
                    }

                    // Worked case: 5 clips, currentIndex 2, displayIndex 3. Index 2 is removed,
                    // the pager scrolls to position 2, which now holds the former fourth clip, and
                    // the label reads "3/4".
                    if (clips.size > 0 && currentIndex >= 0 && currentIndex < clips.size) {
                        clips.removeAt(currentIndex)
                        photoAdapter!!.notifyItemRemoved(currentIndex)
                    }
                    if (displayIndex > 0 && displayIndex <= clips.size) {
                        photoLayoutManager!!.scrollToPositionWithOffset(displayIndex - 1, 0)
                    }

                    runOnUiThread {
                        photoAdapter?.notifyDataSetChanged()
                    }
                  
                    photoAdapter!!.removeImage(currentIndex)

                    if (clips.size > 0 && clips.size == currentIndex) {
                        currentIndex--
                    }

                    // The trimmed list goes back to the application singleton, the same source
                    // loadExtras copies from.
                    BaseApplication.getInstance().setDayClipsList(clips)

                    // Deleting the only remaining clip closes the viewer, which still returns
                    // hasDownloaded through finish.
                    if (clips.size == 0) {
                        finish()
                        return
                    }

                    if (displayIndex == clips.size) {
                        pageIndexView!!.text = "$displayIndex/${clips.size}"
                    } else if (displayIndex < clips.size && displayIndex > 0) {
                        pageIndexView!!.text = "$displayIndex/${clips.size}"
                    } else if (displayIndex <= 0) {
                        pageIndexView!!.text = "1/${clips.size}"
                    }

                    // The shared fields are reloaded from the clip at displayIndex - 1, which is
                    // the one now under the pager.
                    if (displayIndex > 0) {
                        selectIds = clips[displayIndex - 1]!!.babyId
                        currentImage = clips.get(displayIndex - 1)!!.img
                        currentUrl = currentImage
                        secretName = clips.get(displayIndex - 1)!!.secretName

                        if (currentIndex < clips.size) {
                            likedView!!.background = if ("1" == clips[currentIndex]!!.status) {
                                resources.getDrawableForDensity(
                                    R.drawable.iv_liked_big,
                                    0,
                                    null
                                )
                            } else {
                                resources.getDrawableForDensity(
                                    R.drawable.iv_unliked_big,
                                    0,
                                    null
                                )
                            }
                        } else if (displayIndex == clips.size) {
                            likedView!!.background = if ("1" == clips[displayIndex - 1]!!.status) {
                                resources.getDrawableForDensity(
                                    R.drawable.iv_liked_big,
                                    0,
                                    null
                                )
                            } else {
                                resources.getDrawableForDensity(
                                    R.drawable.iv_unliked_big,
                                    0,
                                    null
                                )
                            }
                        }
                    }
                } else {
                    ToastUtil.showErrorCode(mContext, response.is_success)
                }
            }
        })
    }

    /**
     * Deletion runs only from the confirm dialog's callback.
     */
    private fun showDeleteConfirm() {
        CommonDialog.showDeleteDialog(this) { _, _ ->
            deleteClip()
        }
    }

    /**
     * Offers two share targets. The share file is prepared before the dialog appears, and the
     * dialog is created on the first tap and reused on later ones.
     */
    private fun showShareDialog() {
        val list = ArrayList<String>().apply {
            add(resources.getString(R.string.share_moment))
            add(resources.getString(R.string.share_wechat))
        }

        val shareUrl = prepareShareFile()

        if (shareDialog == null) {
            shareDialog = DialogFactory.getInstance().createShareDialog(this, list) { choice: String ->
                handleShareChoice(prepareShareFile(), choice)
            }
        }
        shareDialog!!.show()
    }

    /**
     * Choices are matched by their localized text. shareImage receives 1 for the chat option and 2
     * for the moments option.
     */
    private fun handleShareChoice(shareUrl: String, choice: String) {
        when (choice) {
            resources.getString(R.string.share_wechat) -> {
                ShareUtils2.shareImage(this, File(shareUrl), 1)
                ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
            }

            resources.getString(R.string.share_moment) -> {
                ShareUtils2.shareImage(this, File(shareUrl), 2)
                ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
            }

            resources.getString(R.string.share_download) -> {
                PermissionHelper.requestStorage(this, ::onDownloadPermission)
            }
        }
    }

    /**
     * The download starts only if storage permission was granted; a denial does nothing.
     */
    private fun onDownloadPermission(granted: Boolean) {
        if (!granted) return
        downloadImage()
    }

    /**
     * Every exit passes through here, so the caller always gets RESULT_OK with the hasDownloadFile
     * flag.
     */
    override fun finish() {
        hideLoading()

        val intent = Intent()
        intent.putExtra("hasDownloadFile", hasDownloaded)
        setResult(RESULT_OK, intent)
        super.finish()
    }

    /**
     * Dismisses the shared CommonDialog and the share dialog, and clears the reference so the next
     * showShareDialog builds a new dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        mContext?.let { CommonDialog.getOrCreate(it).dismissDialog() }
        shareDialog?.let { it.dismiss() }
        shareDialog = null
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
    }

    /**
     * Called through the preview adapter's data listener. The title, beauty and like views become
     * INVISIBLE, so they keep their layout space.
     */
    override fun onLoadFailed() {
        titleLayout!!.visibility = View.INVISIBLE
        beautyView!!.visibility = View.INVISIBLE
        likedView!!.visibility = View.INVISIBLE
    }

    /**
     * Does nothing in beauty mode, so the chrome hidden on entering that mode stays hidden.
     */
    override fun onLoadSucceeded() {
        if (!inBeautyMode) {
            titleLayout!!.visibility = View.VISIBLE
            beautyView!!.visibility = View.VISIBLE
            likedView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Handles taps on a filter item: it records the position, highlights it and has the adapter
     * apply it to the current clip. Position 0 hides the strength controls. Any other position
     * resets strength to 0 and shows the filter name, unless the name is the literal "无".
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
        when (view.id) {
            R.id.parentLayout -> {
                filterPosition = position
                filterAdapter!!.setSelectedPosition(position)
                photoAdapter!!.refreshBitmap(currentIndex)

                if (position == 0) {
                    beautySeekBar!!.visibility = View.INVISIBLE
                    filterNameView!!.visibility = View.INVISIBLE
                } else {
                    beautySeekBar!!.visibility = View.VISIBLE
                    if ("无" == filterNames.get(position)) {
                        filterNameView!!.visibility = View.INVISIBLE
                    } else {
                        filterNameView!!.visibility = View.VISIBLE
                        filterNameView!!.setText(filterNames.get(position))
                    }
                    beautySeekBar!!.progress = 0
                }
            }
        }
    }
}
