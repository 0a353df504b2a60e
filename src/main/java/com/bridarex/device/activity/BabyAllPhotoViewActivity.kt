/*
 * Shows a full-screen, horizontally paged viewer over the day-clip photo list held by the
 * application object, starting at the photo whose URL came in the intent. From that viewer the
 * user can like, share, download, delete or apply a filter to the photo on screen. Paging state
 * lives in currentIndex and currentPage plus the img, currentImg, babyId and secretName fields;
 * the scroll listener refreshes them once a swipe settles, and the action handlers read them.
 * Filter editing is a separate mode that locks paging; leaving it through cancel or save
 * re-decodes the page and resets the slider and filter selection. Delete and like post to the
 * server, then patch the local list, the application-wide list and other screens through EventBus,
 * and finish reports whether a file was saved.
 */
package com.bridarex.device.activity

import app.config.ServerConfig

import com.bridarex.baselib.util.ScreenUtils

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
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

import com.blankj.utilcode.util.FileUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.base.FilterNames
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.DayClipsDetailsBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.filter.ImageDecrypt
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.ShareUtils2
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.CustomLinearLayoutManager
import com.bridarex.baselib.view.PhotoRecycleView
import com.bridarex.device.R
import com.bridarex.device.adapter.BabyPreviewAdapter
import com.bridarex.device.util.RequestParamUtil

import com.chad.library.adapter.base.BaseQuickAdapter

import app.adapter3.FilterAdapter

import app.reminder.BabyRefreshEvent
import event.MainRefreshEvent

import app.config.AppConstants

import app.permission.PermissionHelper

import org.greenrobot.eventbus.EventBus

import java.io.File
import java.io.IOException

import okhttp3.Call

/**
 * Serves as the photo adapter's data listener, toggling the on-screen controls, and as the filter
 * strip's child-click listener.
 */
class BabyAllPhotoViewActivity : BaseActivity2(), BabyPreviewAdapter.OnDataListener,
    BaseQuickAdapter.OnItemChildClickListener {
    private var adapter: BabyPreviewAdapter? = null
    private var indexTv: TextView? = null
    private var currentImg: String? = null
    /**
     * Position in allPhotoList of the photo on screen; init sets it from the intent URL, and after
     * that it follows the first visible item after each settled swipe, read by like, delete, save
     * and filter actions.
     */
    private var currentIndex = 0
    /**
     * URL of the shown photo; downImage and prepareShareImage both take the file name from its
     * last path segment, so it must be refreshed on every page change.
     */
    private var img: String? = null
    /**
     * 1-based page shown in indexTv as page/total; kept at currentIndex + 1 while swiping, but
     * deletePhotos adjusts it on its own.
     */
    private var currentPage = 1
    /**
     * Local copy of the application's dayClipsList; the bean objects are shared with that list,
     * but removing entries here does not change it until deletePhotos writes this list back.
     */
    private val allPhotoList: ArrayList<DayClipsDetailsBean?> = ArrayList()
    private var dialog: Dialog? = null
    private var deviceId: String? = ""
    private var babyId: String? = null
    /**
     * When non-empty, marks the photo as encrypted: downImage parses it as an Int PIN for
     * decryption and prepareShareImage switches to a _decrypt.jpg file name.
     */
    private var secretName: String? = null
    private var photoLayoutManager: CustomLinearLayoutManager? = null
    /**
     * Directory for album saves from filter mode and the default share directory; downImage and
     * prepareShareImage each declare a local variable with the same name that hides it.
     */
    private val localPath: String = AppConstants.DEFAULT_LOCAL_PATH
    /**
     * First visible item recorded once in initPhotoView; a settled scroll whose first visible item
     * equals this value is not treated as a page change.
     */
    private var scrollPosition = -1
    private var imageBeauty: TextView? = null
    private var liked: TextView? = null
    private var imageBeautyLayout: ConstraintLayout? = null
    private var beautyProgress: SeekBar? = null
    private var filterName: TextView? = null
    private var filters: RecyclerView? = null
    private var filterLayoutManager: LinearLayoutManager? = null
    private var filterAdapter: FilterAdapter? = null
    private val filterNames: MutableList<String?> = ArrayList()

    /**
     * Index into filterNames passed to rescaleBitmap together with the slider value;
     * resetBeautyState puts it back to 0.
     */
    private var filterPosition = 0 //当前选择的是第几个滤镜
    /**
     * Only 0 shows the delete button and lets its click open the confirmation dialog.
     */
    private var permissionStatus = 0
    /**
     * A value of 1 blocks liking and shows a no-permission toast instead.
     */
    private var collect = 0
    private var titleLayout: LinearLayout? = null

    /**
     * While true, onDataLoaded keeps the title and buttons hidden and tapping a photo does not
     * close the screen.
     */
    private var beautyMode = false //美颜模式

    /**
     * 下载是否成功
     */
    private var hasDownloadFile: Boolean = false

    private var share: ImageView? = null
    private var download: ImageView? = null
    private var delete: ImageView? = null
    private var cancel: TextView? = null
    private var save: TextView? = null

    /**
     * 分享弹窗复用，分享路径每次打开时更新
     */
    private var sharePath: String = ""

    override fun getLayoutId(): Int = R.layout.baby_activity_all_photo_view

    /**
     * init must run before initPhotoView, which builds the adapter on allPhotoList and jumps to
     * the currentIndex that init computes; filterNames is filled only after initPhotoView has
     * handed this list to FilterAdapter.
     */
    override fun onPostInit() {
        super.onPostInit()
        init()
        initPhotoView()
        filterNames.addAll(listOf(*FilterNames.NAMES))
    }

    /**
     * Hides the system bars for full-screen viewing, with a black status bar colour and light
     * status-bar icons.
     */
    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.basis_black)
            .statusBarDarkFont(false)
            .hideBar(BarHide.FLAG_HIDE_BAR)
            .init()
    }

    /**
     * Slider and filter label start invisible and only appear once a non-zero filter is picked in
     * onItemChildClick.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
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
        beautyProgress?.setVisibility(View.INVISIBLE)
        filterName?.setVisibility(View.INVISIBLE)
    }

    /**
     * Listener callback that brings back the title, beauty button and like button, but not in
     * filter mode, where the edit panel takes their place.
     */
    override fun onDataLoaded() {
        if (!beautyMode) {
            titleLayout?.setVisibility(View.VISIBLE)
            imageBeauty?.setVisibility(View.VISIBLE)
            liked?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Counterpart callback that hides the same three views regardless of mode.
     */
    override fun onDefaultShown() {
        titleLayout?.setVisibility(View.INVISIBLE)
        imageBeauty?.setVisibility(View.INVISIBLE)
        liked?.setVisibility(View.INVISIBLE)
    }

    /**
     * 重置美颜状态 - 恢复所有美颜相关状态到初始值
     */
    private fun resetBeautyState() {
        // Clears only slider, selection and label; cancel and save restore beautyMode and paging
        // themselves, and the scroll listener calls this on every settled page change.
        beautyProgress?.setProgress(0)
        beautyProgress?.setVisibility(View.INVISIBLE)
        filterAdapter?.setSelectedPosition(0)
        filterPosition = 0
        filterName?.setVisibility(View.INVISIBLE)
    }

    /**
     * 初始化数据
     */
    private fun init() {
        // A missing bundle leaves deviceId, img and babyId null and both permission flags at 0.
        val bundle: Bundle? = intent.extras
        deviceId = bundle?.getString("deviceId")
        val tempAllPhotoList: ArrayList<DayClipsDetailsBean?>? = BaseApplication.getInstance().dayClipsList
        if (tempAllPhotoList != null) {
            for (dayClipsBean: DayClipsDetailsBean? in tempAllPhotoList) {
                allPhotoList.add(dayClipsBean)
            }
        }
        img = bundle?.getString("selectUrl")
        babyId = bundle?.getString("selectIds")
        permissionStatus = bundle?.getInt("permissionStatus") ?: 0
        collect = bundle?.getInt("collect") ?: 0
        indexTv?.setVisibility(View.VISIBLE)
        currentImg = img
        // Finds the start photo by URL match without stopping early, so with duplicate URLs the
        // last match wins; with no match or an empty img, currentIndex stays 0 and secretName
        // stays null.
        for (i in allPhotoList.indices) {
            val photoBean: DayClipsDetailsBean? = allPhotoList.get(i)
            if (img != "" && img == photoBean?.img) {
                currentIndex = i
                secretName = photoBean?.secretName
                updateLikedBackground("1" == photoBean?.status)
            }
        }
        // Hidden for any permissionStatus other than 0, and the click handler checks the same
        // value again.
        delete?.setVisibility(if (permissionStatus == 0) View.VISIBLE else View.GONE)
        delete?.setOnClickListener(View.OnClickListener {
            if (permissionStatus == 0) showDeleteDialog()
        })
        share?.setOnClickListener(View.OnClickListener { showShareDialog() })
        // Sends the toggled status: a bean whose status is "1" sends "2", and any other status
        // sends "1"; the icon only changes after the server accepts it.
        liked?.setOnClickListener(View.OnClickListener {
            if (collect == 1) {
                showToast(0, R.string.share_accout_no_permission)
            } else {
                if (currentIndex < allPhotoList.size) {
                    val dayClipsBean: DayClipsDetailsBean? = allPhotoList.get(currentIndex)
                    if (dayClipsBean != null) {
                        uploadShareInfo(
                            babyId,
                            if ("1" == dayClipsBean.status) "2" else "1",
                            dayClipsBean.praiseAnalysis,
                            dayClipsBean.createTime,
                            dayClipsBean.thumbnail
                        )
                    }
                }
            }
        })

        // Entering filter mode hides the paging controls, shows the edit panel, locks horizontal
        // paging so the edited page stays put, and scrolls the filter strip back to its first
        // entry.
        imageBeauty?.setOnClickListener(View.OnClickListener {
            indexTv?.setVisibility(View.GONE)
            imageBeauty?.setVisibility(View.GONE)
            liked?.setVisibility(View.GONE)
            beautyProgress?.setProgress(0) //重置下进度条
            titleLayout?.setVisibility(View.GONE)
            imageBeautyLayout?.setVisibility(View.VISIBLE)
            beautyMode = true
            photoLayoutManager?.setScrollEnabled(false)
            filterLayoutManager?.scrollToPositionWithOffset(0, 0)
        })

        // Leaves filter mode without saving: the adapter re-decodes the current page to drop the
        // preview, then slider and selection are reset.
        cancel?.setOnClickListener(View.OnClickListener {
            indexTv?.setVisibility(View.VISIBLE)
            titleLayout?.setVisibility(View.VISIBLE)
            imageBeauty?.setVisibility(View.VISIBLE)
            liked?.setVisibility(View.VISIBLE)
            imageBeautyLayout?.setVisibility(View.GONE)
            adapter?.redecodeBitmap(currentIndex)
            //重置美颜状态
            resetBeautyState()
            beautyMode = false
            photoLayoutManager?.setScrollEnabled(true)
        })

        download?.setOnClickListener(View.OnClickListener { downImage() })

        // Same exit as cancel, but it first makes sure localPath exists and asks the adapter to
        // write the current edited image there, before re-decoding the page.
        save?.setOnClickListener(View.OnClickListener {
            indexTv?.setVisibility(View.VISIBLE)
            titleLayout?.setVisibility(View.VISIBLE)
            imageBeauty?.setVisibility(View.VISIBLE)
            liked?.setVisibility(View.VISIBLE)
            imageBeautyLayout?.setVisibility(View.GONE)
            FileUtils.createOrExistsDir(localPath)
            adapter?.saveToAlbum(currentIndex, localPath)
            adapter?.redecodeBitmap(currentIndex)
            //重置美颜状态
            resetBeautyState()
            beautyMode = false
            photoLayoutManager?.setScrollEnabled(true)
        })
        // Only a finished drag applies the strength, so rescaleBitmap runs once per gesture with
        // the selected filter and the final progress instead of on every step.
        beautyProgress?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar, progress: Int, fromUser: Boolean
            ) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                adapter?.rescaleBitmap(currentIndex, filterPosition, seekBar.progress)
            }
        })
    }

    private fun initPhotoView() {
        val recycle: PhotoRecycleView = findViewById(R.id.recyclerView)
        photoLayoutManager = CustomLinearLayoutManager(mContext)
        photoLayoutManager?.setScrollEnabled(true)
        photoLayoutManager?.orientation = RecyclerView.HORIZONTAL
        recycle.setLayoutManager(photoLayoutManager)

        // Snaps each fling to a single photo, so when scrolling goes idle the first visible item
        // is the photo on screen.
        PagerSnapHelper().attachToRecyclerView(recycle)

        // The cast passes this same list object, not a copy, to the adapter.
        @Suppress("UNCHECKED_CAST")
        adapter = BabyPreviewAdapter(allPhotoList as ArrayList<DayClipsDetailsBean>)
        recycle.setAdapter(adapter)

        // Recorded before the jump to currentIndex below.
        scrollPosition = photoLayoutManager?.findFirstVisibleItemPosition() ?: 0
        photoLayoutManager?.scrollToPositionWithOffset(currentIndex, 0)

        recycle.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val p = photoLayoutManager?.findFirstVisibleItemPosition() ?: 0 //获取第一张图的位置

                // Reacts only when scrolling has settled on a different item: settling on item 4
                // sets currentIndex 4, currentPage 5 and the counter "5/N", then reloads URL, baby
                // id, secret name and liked icon from that bean.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && p != scrollPosition) {
                    this@BabyAllPhotoViewActivity.resetBeautyState()
                    currentIndex = p
                    currentPage = currentIndex + 1
                    indexTv?.setText(currentPage.toString() + "/" + allPhotoList.size)
                    if (currentIndex < allPhotoList.size) {
                        val dayClipsBean: DayClipsDetailsBean? = allPhotoList.get(currentIndex)
                        currentImg = dayClipsBean?.img
                        img = currentImg
                        babyId = dayClipsBean?.babyId
                        secretName = dayClipsBean?.secretName
                        updateLikedBackground("1" == dayClipsBean?.status)
                    }
                }
            }
        })

        // Initial counter, e.g. a start photo at index 2 of 10 shows "3/10".
        currentPage = currentIndex + 1
        indexTv?.setText(currentPage.toString() + "/" + allPhotoList.size)

        // Tapping a photo closes the viewer, except in filter mode.
        adapter?.setOnItemClickListener {
            if (!beautyMode) {
                this@BabyAllPhotoViewActivity.finish()
            }
        }

        adapter?.setOnGetDataListener(this)

        // Horizontal filter strip; taps on its items arrive in onItemChildClick.
        filterLayoutManager = LinearLayoutManager(mContext)
        filterLayoutManager?.orientation = RecyclerView.HORIZONTAL
        filterAdapter = FilterAdapter(this, filterNames)
        filters?.setLayoutManager(filterLayoutManager)
        filters?.setAdapter(filterAdapter)
        filterAdapter?.setOnItemChildClickListener(this)
    }


    /**
     * Downloads currentImg into the per-device photo directory, decrypts it in place when
     * secretName is set, then saves it to the album; every failure ends in an error toast.
     */
    private fun downImage() {
        if (!ScreenUtils.isExternalStorageMounted()) {
            showToast(0, R.string.tips_no_sdcard)
            return
        }
        val localPath: String = FilePathUtil.getPhotoDirectory(this, deviceId)
        FileUtils.createOrExistsDir(localPath)
        // e.g. a URL ending in "/123" gives "123.jpg", while "clip.jpg" is kept; the check is
        // contains, so any name holding ".jpg" is left unchanged.
        val fileName = img?.substringAfterLast("/") ?: ""
        val savePath: String = localPath + "/" + (if (!fileName.contains(".jpg")) (fileName + ".jpg") else fileName)
        // The callback gets an empty path on failure; any non-empty path counts as a finished
        // download.
        OssUtils.downFromOSS(currentImg, savePath) { path ->
            if (path.length > 0) {
                if (!secretName.isNullOrEmpty()) {
                    // toInt throws NumberFormatException when secretName is not a decimal integer.
                    val pin = secretName!!.toInt()
                    // Decrypts the file onto itself, using the PIN and the device id bytes; only
                    // return code 0 goes on to the album save.
                    val rc = ImageDecrypt.decryptFile(path, path, pin, deviceId?.toByteArray())
                    if (rc == 0) {
                        SimFileUtils.saveToAlbum(mContext, savePath, true)
                    } else {
                        showToast(1, R.string.aws_download)
                        return@downFromOSS
                    }
                } else
                    SimFileUtils.saveToAlbum(mContext, savePath, true)
                // This is set once the file has been saved to the album; finish() reports it
                // to the caller.
                hasDownloadFile = true
            } else {
                showToast(1, R.string.aws_download)
            }
        }
    }

    /**
     * The delete request is sent only after the user confirms in the dialog.
     */
    private fun showDeleteDialog() {
        CommonDialog.showDeleteDialog(this) { _, _ -> deletePhotos() }
    }

    /**
     * Deletes the shown photo on the server by deviceId and babyId, where babyId holds the shown
     * bean's babyId after a swipe, then removes it locally and moves the view to a neighbouring
     * photo.
     */
    private fun deletePhotos() {
        attachRequests()
        // Nothing is sent when either id is null or empty.
        if (!deviceId.isNullOrEmpty() && !babyId.isNullOrEmpty()) {
            val url: String? = ServerConfig.getServerPath("event/marvellous/deleteLists", 0)
            val params: MutableMap<String, String> = HashMap()
            params["deviceId"] = deviceId!!
            params["babyIds"] = babyId!!

            OkHttp3Utils.getInstance().post(
                url, params,
                object : JsonCallback<BaseBean?>() {
                    override fun onError(call: Call, e: IOException) {
                        cancelRequests()
                        showToast(1, R.string.no_net)
                    }

                    override fun onSuccess(bean: BaseBean?) {
                        cancelRequests()
                        if (bean == null) {
                            showToast(1, R.string.no_net)
                            return
                        }

                        // Code 500713 routes to the login screen, 1 means deleted, and any other
                        // code is shown as an error-code toast.
                        if (500713 == bean.is_success) {
                            Router.jumpToLogin(mContext, true, true)
                        } else if (1 == bean.is_success) {
                            // Tells other screens to refresh; the main refresh event carries the
                            // device and the deleted baby id.
                            EventBus.getDefault().post(BabyRefreshEvent(true, null, 0, null))
                            EventBus.getDefault().post(
                                MainRefreshEvent(
                                    true,
                                    false,
                                    deviceId,
                                    0,
                                    babyId,
                                    ""
                                )
                            )

                            // Worked example: with 3 photos and the last one showing (currentIndex
                            // 2, currentPage 3), the page drops to 2, index 2 is removed, the
                            // counter reads "2/2" and the fields below load from index 1. The page
                            // check runs before the removal, so it compares against the old size;
                            // the index check runs after the removal.
                            if (!allPhotoList.isEmpty() && allPhotoList.size == currentPage) {
                                currentPage -= 1
                                if (currentPage <= 0) {
                                    currentPage = 1
                                }
                            }
                            if (!allPhotoList.isEmpty() && currentIndex >= 0 && currentIndex < allPhotoList.size) {
                                allPhotoList.removeAt(currentIndex)
                                adapter?.notifyItemRemoved(currentIndex)
                            }
                            // For a middle photo, e.g. index 1 of 3, currentPage stays 2, so after
                            // the removal the view lands on the photo that followed and the
                            // counter reads "2/2".
                            if (currentPage > 0 && currentPage <= allPhotoList.size) {
                                photoLayoutManager?.scrollToPositionWithOffset((currentPage - 1), 0)
                            }
                            adapter?.notifyDataSetChanged()

                            // Called with the removed position, before currentIndex may step back
                            // below.
                            adapter?.removeCache(currentIndex)
                            // Steps back only when the removed photo was the last one, keeping
                            // currentIndex inside the shortened list.
                            if (!allPhotoList.isEmpty() && allPhotoList.size == currentIndex) {
                                currentIndex -= 1
                            }

                            // Writes the shortened list back as the application-wide list, which
                            // init copies the next time the viewer opens.
                            BaseApplication.getInstance().dayClipsList = allPhotoList

                            // Deleting the only photo closes the viewer through finish, which
                            // still reports hasDownloadFile.
                            if (allPhotoList.isEmpty()) {
                                this@BabyAllPhotoViewActivity.finish()
                            } else {
                                // The counter shows currentPage/size, and a page of 0 or below
                                // would show as 1.
                                if (currentPage == allPhotoList.size) {
                                    indexTv?.setText(currentPage.toString() + "/" + allPhotoList.size)
                                } else if (currentPage < allPhotoList.size && currentPage > 0) {
                                    indexTv?.setText(currentPage.toString() + "/" + allPhotoList.size)
                                } else if (currentPage <= 0) {
                                    indexTv?.setText("1" + "/" + allPhotoList.size)
                                }
                                if (currentPage > 0) {
                                    val bean1: DayClipsDetailsBean? = allPhotoList.get(currentPage - 1)
                                    babyId = bean1?.babyId
                                    currentImg = bean1?.img
                                    img = currentImg
                                    val bean2: DayClipsDetailsBean? = allPhotoList.get(currentPage - 1)
                                    secretName = bean2?.secretName
                                    // The liked icon comes from currentIndex when it is in range,
                                    // otherwise from the bean at currentPage - 1.
                                    val bean3: DayClipsDetailsBean? =
                                        if (currentIndex < allPhotoList.size) allPhotoList.get(
                                            currentIndex
                                        ) else allPhotoList.get(
                                            currentPage - 1
                                        )
                                    updateLikedBackground("1" == bean3?.status)
                                }
                            }
                        } else {
                            showToast(2, bean.is_success)
                        }
                    }
                })
        }
    }


    /**
     * sharePath is refreshed on every open, while the dialog is created only once; its lambda
     * reads sharePath when an option is picked, so a reused dialog still shares the current photo.
     */
    private fun showShareDialog() {
        val list: ArrayList<String> = ArrayList()
        list.add(resources.getString(R.string.share_moment))
        list.add(resources.getString(R.string.share_wechat))

        sharePath = prepareShareImage()

        if (null == dialog) {
            dialog = DialogFactory.getInstance().createShareDialog(this, list) { type: String ->
                if (type == resources.getString(R.string.share_wechat)) {
                    ShareUtils2.shareImage(
                        this@BabyAllPhotoViewActivity, File(sharePath), 1)
                    showToast(0, R.string.ssdk_oks_sharing)
                } else if (type == resources.getString(R.string.share_moment)) {
                    ShareUtils2.shareImage(
                        this@BabyAllPhotoViewActivity, File(sharePath), 2)
                    showToast(0, R.string.ssdk_oks_sharing)
                } else if (type == resources.getString(R.string.share_download)) {
                    PermissionHelper.requestStorage(this@BabyAllPhotoViewActivity) { aBoolean ->
                        if (aBoolean) {
                            downImage()
                        }
                    }
                }
            }
        }
        dialog?.show()
    }

    /**
     * 返回分享用的本地图片路径；未设置更新相册标记时先从相册目录复制到下载目录
     */
    private fun prepareShareImage(): String {
        // Takes the part after the last slash, or an empty name when img is null or has no slash;
        // e.g. "clip.jpg" becomes "clip_decrypt.jpg" when secretName is set.
        var fileName = if (img != null && img!!.contains("/"))
            img!!.substring(img!!.lastIndexOf("/") + 1)
        else ""

        if (!TextUtils.isEmpty(secretName) && fileName.contains(".jpg")) {
            fileName = fileName.replace(".jpg", "_decrypt.jpg")
        }

        var localPath = this.localPath
        // A stored 1 under the per-device UPDATE_ALBUM_ key shares straight from localPath;
        // otherwise the file is copied from the album root into the download root, both under the
        // USERUID value and device id, and the copy's path is returned.
        if (1 == SpUtils.getInt(this, "UPDATE_ALBUM_" + deviceId)) {
            FileUtils.createOrExistsDir(localPath)
        } else {
            val supLastPath = AppConstants.ALBUM_ROOT_PATH + "/" + SpUtils.getString(this, "USERUID") + "/" + deviceId
            localPath = AppConstants.DOWNLOAD_ROOT_PATH + "/" + SpUtils.getString(this, "USERUID") + "/" + deviceId
            FileUtils.createOrExistsDir(localPath)
            FileUtils.createOrExistsDir(supLastPath)
            FileUtils.copy(supLastPath + "/" + fileName, localPath + "/" + fileName)
        }
        return "$localPath/$fileName"
    }

    /**
     * Posts the given like status built by RequestParamUtil.buildLikeParams; on success it updates
     * the icon and the bean, hands the photo to downloadDiaryPic and broadcasts a
     * MainRefreshEvent.
     */
    fun uploadShareInfo(
        babyIds: String?,
        status: String,
        praiseAnalysis: String,
        createTime: String,
        thumbnail: String
    ) {
        attachRequests()
        val url: String = RequestParamUtil.getLikeUrl()

        // Returns without sending when there is no context.
        val context = mContext ?: return
        val userUid = SpUtils.getString(context, "USERUID")
        // The user id, the babyIds argument, status and deviceId must all be non-empty, otherwise
        // nothing is sent.
        if (!userUid.isNullOrEmpty() && !babyIds.isNullOrEmpty()
            && status.isNotEmpty() && !deviceId.isNullOrEmpty()) {
            // The body uses the babyId field and the img and secretName fields of the shown photo;
            // the babyIds argument only feeds the check above.
            val bodyList: MutableMap<String?, String?> =
                RequestParamUtil.buildLikeParams(
                    babyId,
                    "",
                    status,
                    userUid,
                    deviceId,
                    null,
                    praiseAnalysis,
                    createTime,
                    thumbnail,
                    img,
                    secretName,
                    ""
                )

            OkHttp3Utils.getInstance().post(
                url, bodyList,
                object : JsonCallback<BaseBean?>() {
                    override fun onError(call: Call, e: IOException) {
                        cancelRequests()
                    }

                    override fun onSuccess(bean: BaseBean?) {
                        cancelRequests()
                        // A null bean shows a toast; a network error only ends the request, with
                        // no message.
                        if (bean == null) {
                            showToast(1, R.string.failed_to_get_data)
                            return
                        }
                        if (500713 == bean.is_success) {
                            Router.jumpToLogin(mContext, true, true)
                        } else if (bean.is_success == 1) {
                            //替换背景
                            updateLikedBackground("1" == status)
                            // Writes the new status into the bean, which is the same object held
                            // in the application list, so swiping back shows the matching icon.
                            if (!allPhotoList.isEmpty() && allPhotoList.size > currentIndex) {
                                val dayClipsDetailsBean: DayClipsDetailsBean? =
                                    allPhotoList.get(currentIndex)
                                dayClipsDetailsBean?.status = status
                            }
                            // downloadDiaryPic gets whether the photo is now liked, plus its URL,
                            // creation time, secret name and the device id bytes.
                            RequestParamUtil.downloadDiaryPic(
                                mContext,
                                false,
                                "1" == status, allPhotoList.get(currentIndex)?.img,
                                allPhotoList.get(currentIndex)?.createTime,
                                allPhotoList.get(currentIndex)?.secretName,
                                deviceId?.toByteArray()
                            )
                            // Only a like, not an unlike, sets hasDownloadFile, which finish then
                            // reports.
                            if ("1" == status) {
                                hasDownloadFile = true
                            }
                            EventBus.getDefault().post(
                                MainRefreshEvent(
                                    false, true, deviceId, 0,
                                    babyId, status
                                )
                            )

                        } else {
                            showToast(2, bean.is_success)
                        }
                    }
                })
        }
    }

    /**
     * Density 0 makes getDrawableForDensity use the current configuration's density.
     */
    fun updateLikedBackground(isLiked: Boolean) {
        liked?.setBackground(
            resources.getDrawableForDensity(
                if (isLiked) R.drawable.iv_liked_big else R.drawable.iv_unliked_big,
                0,
                null
            )
        )
    }


    /**
     * Handles a tap on a filter entry's parentLayout: stores the position for later rescaleBitmap
     * calls, highlights it and reloads the shown page's bitmap without a filter strength.
     */
    override fun onItemChildClick(
        adapter: BaseQuickAdapter<*, *>?,
        view: View,
        position: Int
    ) {
        if (view.id == R.id.parentLayout) {
            filterPosition = position
            this.filterAdapter?.setSelectedPosition(position)
            this.adapter?.reloadBitmap(currentIndex)
            // Position 0 hides slider and label; any other position shows the slider at 0, and the
            // label shows the name unless it equals the literal compared below.
            if (position == 0) { //说明是无滤镜
                beautyProgress?.setVisibility(View.INVISIBLE)
                filterName?.setVisibility(View.INVISIBLE)
            } else {
                beautyProgress?.setVisibility(View.VISIBLE)
                if (filterNames[position] == "无") {
                    filterName?.setVisibility(View.INVISIBLE)
                } else {
                    filterName?.setVisibility(View.VISIBLE)
                    filterName?.setText(filterNames[position])
                }
                beautyProgress?.setProgress(0)
            }
        }
    }

    /**
     * Finishing through this method returns RESULT_OK with hasDownloadFile, so the caller can tell
     * whether a file was saved or a photo was liked.
     */
    override fun finish() {
        this.cancelRequests()
        val intent = Intent()
        intent.putExtra("hasDownloadFile", this.hasDownloadFile)
        setResult(RESULT_OK, intent)
        super.finish()
    }

    /**
     * Dismisses the CommonDialog for this context and the share dialog, and drops the share dialog
     * reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        CommonDialog.getOrCreate(this.mContext).dismissDialog()
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Type 0 shows a plain message and 1 an error message; type 2 treats resId as an error code,
     * as the server handlers do with is_success; any other type shows nothing.
     */
    fun showToast(type: Int, resId: Int) {
        when (type) {
            0 -> ToastUtil.showDefault(this, this.getString(resId))
            1 -> ToastUtil.showError(this, this.getString(resId))
            2 -> ToastUtil.showErrorCode(this, resId)
        }
    }
}
