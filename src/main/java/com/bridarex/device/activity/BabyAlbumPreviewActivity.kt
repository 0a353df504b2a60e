/*
 * Shows a day's clips (pictures and videos) as a full-screen horizontal pager that opens at the
 * index passed in the intent, and lets the user like, download, share, filter ("beauty" mode),
 * pick music for, cut or delete the clip on screen. loadClips copies the application-wide
 * day-clips list into `clips`, and initRecyclerView hands that same list to the adapter, so
 * removals must be mirrored in the adapter and pushed back to the application. `position` is the
 * one index that every button handler reads; the scroll listener moves it only when paging
 * settles, and removeCurrentItem clamps it after a deletion. Beauty mode disables paging until
 * save, cancel or the delete dialog restores the normal toolbar. For remote clips, likes and
 * deletions go to the server, while local clips are handled on the file system alone.
 */
package com.bridarex.device.activity

import com.blankj.utilcode.util.StringUtils

import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ScreenUtils

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper

import app.adapter3.FilterAdapter
import app.config.AppConstants
import app.config.ServerConfig
import app.reminder.BabyRefreshEvent
import app.reminder.KeyValueSlot
import app.permission.PermissionHelper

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
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.ShareUtils2
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.oss.OssUtils
import com.bridarex.baselib.view.CustomLinearLayoutManager
import com.bridarex.baselib.view.PhotoRecycleView
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.clips.activity.ClipTheSameMainActivity
import com.bridarex.device.R
import com.bridarex.device.adapter.BabyAlbumPreviewAdapter
import com.bridarex.device.bean.MusicSelectBean
import com.bridarex.device.util.RequestParamUtil
import com.tencent.mmkv.MMKV

import java.io.File
import java.io.IOException

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import okhttp3.Call

import org.greenrobot.eventbus.EventBus

/**
 * 宝宝电子相册大图预览界面
 */
class BabyAlbumPreviewActivity : BaseActivity2() {

    /**
     * Built in initRecyclerView from the music list, the clips and the start index; it is null
     * before that, which is why most calls use ?.
     */
    private var adapter: BabyAlbumPreviewAdapter? = null
    /**
     * Index of the clip on screen, first read from the "selectPos" extra. Each like, download,
     * share, filter and delete handler indexes `clips` with it.
     */
    private var position = 0
    /**
     * One-based page shown in the title as "page/total"; for example, position 2 of 5 clips shows
     * "3/5".
     */
    private var pageNumber = 1
    /**
     * The same instance is given to BabyAlbumPreviewAdapter and later written back with
     * setDayClipsList.
     */
    private val clips = ArrayList<DayClipsDetailsBean>()

    private var shareDialog: Dialog? = null
    /**
     * Only the value 0 shows the title's right icon, and the icon's click handler checks it again
     * before opening the delete dialog.
     */
    private var permissionStatus = 0
    private var deviceType = 0
    /**
     * When 0, both like buttons are visible; any other value hides them.
     */
    private var collect = 0
    /**
     * First visible index recorded when the last scroll settled; scroll callbacks that report the
     * same index are ignored.
     */
    private var lastPosition = 0
    private var layoutManager: CustomLinearLayoutManager? = null
    private var photoRecycleView: PhotoRecycleView? = null

    private var pageText: TextView? = null

    /**
     * Index into filterNames of the chosen filter, where 0 means no filter. It is sent to the
     * adapter together with the seek-bar intensity.
     */
    private var filterIndex = 0
    private var filterLayoutManager: LinearLayoutManager? = null

    /**
     * When true, clips are files on the device: likes skip the server, saving and sharing copy
     * files, and deletion removes the file.
     */
    private var isLocal = false
    private var isOnlyView = false
    private lateinit var userId: String
    private var deviceId: String? = ""

    /**
     * Destination directory for saved and filtered pictures; onCreate creates it if it is missing.
     */
    private val galleryPath = AppConstants.GALLERY_PATH
    private val musicList: MutableList<MusicSelectBean> = ArrayList()
    private val filterNames: MutableList<String> = ArrayList()

    override fun getLayoutId(): Int = R.layout.activity_baby_album_preview

    /**
     * loadClips must run first because it fills `clips` and reads the start position that
     * initRecyclerView uses to build the adapter and scroll. Like buttons are hidden afterwards
     * whenever `collect` is non-zero.
     */
    override fun onPostInit() {
        super.onPostInit()
        loadClips()
        initRecyclerView()
        filterNames.addAll(listOf(*FilterNames.NAMES))
        if (imageLikeView != null) {
            imageLikeView!!.visibility = if (collect == 0) View.VISIBLE else View.GONE
        }
        if (videoLikeView != null) {
            videoLikeView!!.visibility = if (collect == 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * getDayClipsList must not return null, because the !! throws on null. When the intent has no
     * extras, position stays 0 and all flags keep their defaults.
     */
    private fun loadClips() {
        val clipBeans = BaseApplication.getInstance().getDayClipsList()!!
        if (clipBeans.isNotEmpty()) clips.addAll(clipBeans)

        val extras = intent.extras
        if (extras != null) {
            deviceId = extras.getString("deviceId")
            position = extras.getInt("selectPos")
            permissionStatus = extras.getInt("permissionStatus")
            collect = extras.getInt("collect")
            deviceType = extras.getInt("deviceType")
            isLocal = extras.getBoolean("isLocal")
            isOnlyView = extras.getBoolean("isOnlyView")
        }
        // updateLikeIcon indexes clips[position], so this bounds check keeps an empty list or an
        // out-of-range selectPos from throwing.
        if (clips.size > position) {
            updateLikeIcon("1" == clips[position].status)
        }
        // Called after the extras are read because the title icon's visibility depends on
        // permissionStatus and isOnlyView.
        initListeners()
    }

    private fun initListeners() {
        if (permissionStatus == 0 && !isOnlyView) {
            titleLayout?.rightImageView?.visibility = View.VISIBLE
        } else {
            titleLayout?.rightImageView?.visibility = View.GONE
        }
        titleLayout?.rightImageView?.setOnClickListener {
            if (permissionStatus == 0) showExitBeautyDialog()
        }
        titleLayout!!.setOnLeftViewClickListener { onBackPressedDispatcher.onBackPressed() }
        // Saving restores the normal toolbar, asks the adapter to write the current clip's
        // filtered picture into galleryPath, and only then calls exitBeautyMode for the same
        // position, then resets the filter controls and re-enables paging.
        saveView!!.setOnClickListener {
            pageText?.visibility = View.VISIBLE
            imageBeautyView?.visibility = View.VISIBLE
            imageLayout?.visibility = View.VISIBLE
            saveLayout?.visibility = View.GONE
            beautyLayout?.visibility = View.GONE
            adapter?.saveFilterImage(position, galleryPath)
            adapter?.exitBeautyMode(position)
            resetFilterState()
            isBeautyMode = false
            layoutManager?.setScrollEnabled(true)
        }
        beautyProgress?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // Intensity is applied only when the finger lifts, not on every step of the drag,
            // using the raw seek-bar progress and the current filterIndex.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                adapter?.setFilterIntensity(position, filterIndex, seekBar.progress)
            }
        })
        // Cancel undoes beauty mode the same way as save, but it writes no file and does not touch
        // imageBeautyView's visibility.
        cancelView?.setOnClickListener {
            pageText?.visibility = View.VISIBLE
            imageLayout?.visibility = View.VISIBLE
            saveLayout?.visibility = View.GONE
            beautyLayout?.visibility = View.GONE
            adapter?.exitBeautyMode(position)
            resetFilterState()
            isBeautyMode = false
            layoutManager?.setScrollEnabled(true)
        }
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // Black status and navigation bars with light icons, and both bars hidden.
        ImmersionBar.with(this).statusBarColor(R.color.basis_black)
            .statusBarDarkFont(false).navigationBarColor(R.color.basis_black).navigationBarDarkIcon(false)
            .hideBar(BarHide.FLAG_HIDE_BAR).init()
    }

    /**
     * Looks up the beauty-mode views. The filter name and intensity bar start invisible until a
     * filter other than index 0 is picked. initImageViews and initVideoViews each find their
     * toolbar views and attach the click handlers.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        beautyProgress = findViewById(R.id.beautyProgress)
        titleLayout = findViewById(R.id.titleLayout)
        pageText = titleLayout?.middleTextView ?: null
        beautyLayout = findViewById(R.id.imageBeautyLayout)
        saveLayout = findViewById(R.id.saveLayout)
        cancelView = findViewById(R.id.cancel)
        saveView = findViewById(R.id.save)
        filterNameView = findViewById(R.id.filterName)
        filtersView = findViewById(R.id.filters)
        if (beautyProgress != null) {
            beautyProgress?.visibility = View.INVISIBLE
        }
        if (filterNameView != null) filterNameView?.visibility = View.INVISIBLE
        initImageViews()
        initVideoViews()
    }

    /**
     * Builds a horizontal pager whose PagerSnapHelper settles on one clip per page, jumps to
     * `position`, and sets the title; for example, selectPos 0 with 4 clips shows "1/4".
     * lastPosition is read before the jump, so the scroll listener compares later pages against
     * that earlier value.
     */
    fun initRecyclerView() {
        addMusicItems()

        photoRecycleView = findViewById(R.id.recyclerView)
        layoutManager = CustomLinearLayoutManager(mContext)
        layoutManager?.setScrollEnabled(true)
        layoutManager?.setOrientation(LinearLayoutManager.HORIZONTAL)
        photoRecycleView?.setLayoutManager(layoutManager)
        PagerSnapHelper().attachToRecyclerView(photoRecycleView)
        adapter = BabyAlbumPreviewAdapter(musicList, clips, position, isLocal)
        photoRecycleView?.setAdapter(adapter)

        lastPosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
        layoutManager?.scrollToPositionWithOffset(position, 0)
        photoRecycleView?.addOnScrollListener(scrollListener)
        pageNumber = position + 1
        if (pageText != null) pageText?.text = "$pageNumber/${clips.size}"

        // Tapping a picture closes the screen, except in beauty mode.
        adapter?.setOnImageClickListener {
            if (!isBeautyMode) onBackPressedDispatcher.onBackPressed()
        }

        filterLayoutManager = LinearLayoutManager(mContext)
        filterLayoutManager?.setOrientation(LinearLayoutManager.HORIZONTAL)
        filterAdapter = FilterAdapter(this, filterNames)
        filtersView?.layoutManager = filterLayoutManager
        filtersView?.adapter = filterAdapter
        // Only taps on the item's parentLayout count. Index 0 hides the intensity bar and name.
        // Any other index shows the bar reset to 0 and shows the filter's name, unless the name is
        // "无". applyFilter receives only the position; the filter index reaches the adapter later
        // through setFilterIntensity.
        filterAdapter?.setOnItemChildClickListener { _, view, idx ->
            val i = idx
            if (view.id == R.id.parentLayout) {
                filterIndex = i
                filterAdapter?.setSelectedPosition(i)
                adapter?.applyFilter(position)
                if (i == 0) {
                    beautyProgress?.visibility = View.INVISIBLE
                    filterNameView?.visibility = View.INVISIBLE
                } else {
                    beautyProgress?.visibility = View.VISIBLE
                    if ("无" == filterNames[i]) {
                        filterNameView?.visibility = View.INVISIBLE
                    } else {
                        filterNameView?.visibility = View.VISIBLE
                        filterNameView?.text = filterNames[i]
                    }
                    beautyProgress?.progress = 0
                }
            }
        }
    }

    /**
     * Adds twelve fixed tracks with ids 1 to 12, each with its own title string and cover
     * drawable, in that order.
     */
    fun addMusicItems() {
        addMusicItem(1, R.string.music_name_1, R.drawable.muisc_cover_1)
        addMusicItem(2, R.string.music_name_2, R.drawable.muisc_cover_2)
        addMusicItem(3, R.string.music_name_3, R.drawable.muisc_cover_3)
        addMusicItem(4, R.string.music_name_4, R.drawable.muisc_cover_4)
        addMusicItem(5, R.string.music_name_5, R.drawable.muisc_cover_5)
        addMusicItem(6, R.string.music_name_6, R.drawable.muisc_cover_6)
        addMusicItem(7, R.string.music_name_7, R.drawable.muisc_cover_7)
        addMusicItem(8, R.string.music_name_8, R.drawable.muisc_cover_8)
        addMusicItem(9, R.string.music_name_9, R.drawable.muisc_cover_9)
        addMusicItem(10, R.string.music_name_10, R.drawable.muisc_cover_10)
        addMusicItem(11, R.string.music_name_11, R.drawable.muisc_cover_11)
        addMusicItem(12, R.string.music_name_12, R.drawable.muisc_cover_12)
    }

    private fun addMusicItem(idx: Int, resId: Int, drawableRes: Int) {
        val model = MusicSelectBean()
        model.title = mContext.resources.getString(resId)
        model.id = idx
        model.drawableRes = drawableRes
        // The URL is derived from the id; for example, id 3 gives
        // "${AppConstants.MUSIC_URL}/3s.mp3".
        model.musicUrl = "${AppConstants.MUSIC_URL}/${idx}s.mp3"
        musicList.add(model)
    }

    /**
     * Runs on every scroll-state change. If the first visible index still equals lastPosition, it
     * does nothing. Otherwise it tells the adapter the new index and stops playback at the old
     * `position` straight away. Only when the state becomes IDLE does it move `position`, reset
     * the filter, update the title and like icon, auto-play the clip if it has a video path, and
     * record lastPosition. For example, a swipe that settles from index 2 on index 3 of 10 gives
     * "4/10" and startPlay(3).
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val firstVisibleItemPosition = layoutManager?.findFirstVisibleItemPosition() ?: 0
            if (firstVisibleItemPosition == lastPosition) return
            adapter?.setCurrentPosition(firstVisibleItemPosition)
            adapter?.stopPlay(position)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                resetFilterState()
                position = firstVisibleItemPosition
                pageNumber = position + 1
                pageText?.text = "$pageNumber/${clips.size}"

                if (position < clips.size) {
                    updateLikeIcon(TextUtils.equals("1", clips[position].status))
                    if (clips[position].video.isNotEmpty()) {
                        adapter?.startPlay(position)
                    }
                }
                lastPosition = firstVisibleItemPosition
            }
        }
    }

    private var beautyLayout: ConstraintLayout? = null
    private var saveLayout: RelativeLayout? = null
    private var titleLayout: TitleLayout? = null
    private var cancelView: TextView? = null
    private var saveView: TextView? = null
    private var filterNameView: TextView? = null
    private var beautyProgress: SeekBar? = null
    private var filtersView: RecyclerView? = null
    private var filterAdapter: FilterAdapter? = null
    /**
     * While true, picture taps do not close the activity and paging is disabled.
     */
    private var isBeautyMode = false

    private var imageLayout: LinearLayout? = null
    private var imageLikeView: ImageView? = null
    private var imageBeautyView: ImageView? = null
    private var imageDownView: ImageView? = null
    private var imageShareView: ImageView? = null

    private var videoLayout: LinearLayout? = null
    private var videoLikeView: ImageView? = null
    private var videoMusicView: ImageView? = null
    private var videoDownView: ImageView? = null
    private var videoShareView: ImageView? = null
    private var videoCutView: ImageView? = null

    /**
     * Both like handlers toggle the status: a current status of "1" sends "2", and anything else
     * sends "1". Picture likes send praiseAnalysis as the analysis and an empty recognizeId.
     * Entering beauty mode hides the toolbar and title, disables paging and scrolls the filter
     * list back to its first entry.
     */
    fun setupImageButtons() {
        imageShareView?.setOnClickListener { showShareDialog() }
        imageLikeView?.setOnClickListener {
            if (position >= clips.size) return@setOnClickListener
            submitLikeRequest("image", clips[position].babyId,
                if ("1" == clips[position].status) "2" else "1",
                clips[position].praiseAnalysis, "",
                clips[position].createTime, clips[position].thumbnail,
                clips[position].img, clips[position].secretName, clips[position].video)
        }
        imageDownView?.setOnClickListener {
            // The picture is saved only if storage permission is granted.
            PermissionHelper.requestStorage(this) { if (it) saveToAlbum() }
        }
        imageBeautyView?.setOnClickListener {
            pageText?.visibility = View.GONE
            imageLayout?.visibility = View.GONE
            beautyProgress?.progress = 0
            saveLayout?.visibility = View.VISIBLE
            beautyLayout?.visibility = View.VISIBLE
            isBeautyMode = true
            layoutManager?.setScrollEnabled(false)
            filterLayoutManager?.scrollToPositionWithOffset(0, 0)
        }
    }

    fun initImageViews() {
        imageLayout = findViewById(R.id.imageLayout)
        imageLikeView = findViewById(R.id.imageLike)
        imageBeautyView = findViewById(R.id.imageBeauty)
        imageDownView = findViewById(R.id.imageDown)
        imageShareView = findViewById(R.id.imageShare)
        setupImageButtons()
    }

    /**
     * Video likes send an empty analysis and the clip's likeId as the recognizeId. Share, music,
     * download and cut all pass the current clip's video path to the adapter or the cut screen.
     */
    fun setupVideoButtons() {
        videoShareView!!.setOnClickListener {
            adapter!!.exportVideo(true, position, clips[position].video, false)
        }
        videoLikeView!!.setOnClickListener {
            if (position >= clips.size) return@setOnClickListener
            submitLikeRequest("video", clips[position].babyId,
                if ("1" == clips[position].status) "2" else "1",
                "", clips[position].likeId, clips[position].createTime,
                clips[position].thumbnail, clips[position].img,
                clips[position].secretName, clips[position].video)
        }
        videoMusicView?.setOnClickListener { adapter?.showMusicSelect(position, clips[position].video) }
        videoDownView?.setOnClickListener {
            PermissionHelper.requestStorage(this) { if (it) adapter?.exportVideo(false, position, clips[position].video, true) }
        }
        videoCutView?.setOnClickListener { ClipTheSameMainActivity.start(this, deviceType, clips[position].video) }
    }

    fun initVideoViews() {
        videoLayout = findViewById(R.id.videoLayout)
        videoLikeView = findViewById(R.id.videoLike)
        videoMusicView = findViewById(R.id.videoMusic)
        videoDownView = findViewById(R.id.videoDown)
        videoShareView = findViewById(R.id.videoShare)
        videoCutView = findViewById(R.id.videoCut)
        // The cut button is made visible on every screen, whatever the device type.
        videoCutView?.visibility = View.VISIBLE
        setupVideoButtons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // userId is lateinit, so it must be assigned here before any like request or share-path
        // call reads it.
        userId = SpUtils.getString(this, "USERUID")
        FileUtils.createOrExistsDir(galleryPath)
    }

    /**
     * A loading indicator is shown first and dismissed on every exit path. Local clips apply the
     * new status at once, with no request. Remote clips need a non-empty userId, id, status and
     * deviceId, or the method stops without any message. On a response, is_success 1 updates the
     * icon, the clip's status and the follow-up action; 500713 routes to login; other codes show
     * an error-code toast.
     */
    fun submitLikeRequest(
        isVideo: String, id: String, status: String, analysis: String,
        recognizeId: String, createTime: String, thumbnail: String,
        img: String, secretName: String, video: String
    ) {
        showLoading("")
        val url = RequestParamUtil.getLikeUrl()
        if (mContext == null) { dismissLoading(); return }

        if (isLocal) {
            updateLikeIcon(TextUtils.equals("1", status))
            if (position < clips.size) clips[position].status = status
            applyLikeAction(TextUtils.equals(isVideo, "video"), TextUtils.equals("1", status))
            dismissLoading()
            return
        }

        if (userId.isEmpty() || id.isEmpty() || status.isEmpty() || deviceId.isNullOrEmpty()) {
            dismissLoading(); return
        }

        // Only video likes carry a type: "1" for group-one devices, "2" for deviceType 22, and
        // otherwise null. Picture likes always send null.
        val type = if ("video" == isVideo) {
            if (ServerConfig.isGroupOne(deviceType)) "1"
            else if (deviceType == 22) "2"
            else null
        } else null

        val params = RequestParamUtil.buildLikeParams(
            id, recognizeId, status, userId, deviceId, type,
            analysis, createTime, thumbnail, img, secretName, video
        )

        OkHttp3Utils.getInstance().postSigned(url, params, object : JsonCallback<BaseBean?>() {
            override fun onError(call: Call, e: IOException) {
                dismissLoading()
            }
            override fun onSuccess(data: BaseBean?) {
                dismissLoading()
                if (data == null) {
                    showToast(getResources().getString(R.string.failed_to_get_data))
                    return
                }
                if (500713 == data.is_success) {
                    Router.jumpToLogin(mContext, true, true)
                } else if (data.is_success == 1) {
                    updateLikeIcon("1" == status)
                    if (position < clips.size) clips[position].status = status
                    applyLikeAction("video" == isVideo, "1" == status)
                } else {
                    ToastUtil.showErrorCode(mContext, data.is_success)
                }
            }
        })
    }

    /**
     * Besides setting the heart drawable, this switches between the video and picture toolbars
     * depending on whether the current clip has a video path. It indexes clips[position], so
     * callers must keep position in range. Density 0 makes Android use the screen's own density.
     */
    fun updateLikeIcon(isLiked: Boolean) {
        val drawable = resources.getDrawableForDensity(
            if (isLiked) R.drawable.iv_play_like else R.drawable.iv_play_unlike, 0, null
        )
        if (clips[position].video.isNotEmpty()) {
            videoLayout?.visibility = View.VISIBLE
            imageLayout?.visibility = View.GONE
            videoLikeView?.setImageDrawable(drawable)
        } else {
            imageLayout?.visibility = View.VISIBLE
            videoLayout?.visibility = View.GONE
            imageLikeView?.setImageDrawable(drawable)
        }
    }

    /**
     * Passes the clip's video or picture path, the like flag, createTime, secretName and deviceId
     * bytes to downloadDiaryPic; deviceId must not be null. For a liked video, the MMKV flag
     * "time_diary_like_setting" (true when unset) decides between exporting to home and only
     * showing a toast.
     */
    fun applyLikeAction(isVideo: Boolean, isLiked: Boolean) {
        val filePath = if (isVideo) clips[position].video else clips[position].img
        val secretName = clips[position].secretName
        RequestParamUtil.downloadDiaryPic(mContext, isVideo, isLiked, filePath, clips[position].createTime, secretName, deviceId!!.toByteArray())
        val mmkv = MMKV.defaultMMKV()
        val addSetting = mmkv.decodeBool("time_diary_like_setting", true)
        if (isVideo && isLiked) {
            if (addSetting) addVideoToHome() else ToastUtil.show(this, getString(R.string.device_add_to_home))
        }
    }

    /**
     * Requires mounted external storage. The target is galleryPath plus the text after the last
     * "/"; for example, ".../a/b.jpg" becomes "$galleryPath/b.jpg". Local files are copied. Remote
     * files are downloaded and, when secretName is present, decrypted in place with secretName
     * parsed as an int, which throws if it is not numeric. The success toast and media scan happen
     * only when decryption returns 0; an empty path or secretName shows the download-failure
     * toast.
     */
    fun saveToAlbum() {
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(this, getString(R.string.tips_no_sdcard))
            return
        }
        val img = clips[position].img
        val secretName = clips[position].secretName
        var path = "$galleryPath/${img!!.substringAfterLast("/")}"
        if (isLocal) {
            ScreenUtils.copyFileWithToast(this, false, img, path, StringUtils.getString(R.string.file_download_success_to_album))
        } else {
            OssUtils.downFromOSS(img, path) { filePath ->
                if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(secretName)) {
                    val mode = Integer.parseInt(secretName!!)
                    if (ImageDecrypt.decryptFile(filePath, filePath, mode, deviceId!!.toByteArray()) == 0) {
                        ScreenUtils.scanMediaFile(mContext, path)
                        showToast(StringUtils.getString(R.string.file_download_success_to_album))
                    }
                } else {
                    showToast(StringUtils.getString(R.string.aws_download))
                }
            }
        }
    }

    fun showToast(msg: String) = ToastUtil.show(this, msg)

    /**
     * The export runs only after storage permission is granted, and the two-line toast is posted
     * on the main dispatcher.
     */
    private fun addVideoToHome() {
        PermissionHelper.requestStorage(this) { granted ->
            if (granted) {
                adapter?.exportVideo(false, position, clips[position].video, false)
                MainScope().launch(Dispatchers.Main) {
                    ToastUtil.showMultiCenter(
                        this@BabyAlbumPreviewActivity,
                        getString(R.string.device_add_to_home),
                        getString(R.string.device_add_to_home_tips)
                    )
                }
            }
        }
    }

    /**
     * On confirmation, this leaves beauty mode exactly as cancel does and then deletes the current
     * clip.
     */
    private fun showExitBeautyDialog() {
        CommonDialog.showDeleteDialog(this) { _, _ ->
            pageText?.visibility = View.VISIBLE
            imageLayout?.visibility = View.VISIBLE
            saveLayout?.visibility = View.GONE
            beautyLayout?.visibility = View.GONE
            adapter?.exitBeautyMode(position)
            resetFilterState()
            isBeautyMode = false
            layoutManager?.setScrollEnabled(true)
            deleteAlbum()
        }
    }

    /**
     * Returns the filter controls to "no filter". Save, cancel, deletion and every settled page
     * change call it, so a filter never carries over to another clip.
     */
    fun resetFilterState() {
        beautyProgress?.progress = 0
        beautyProgress?.visibility = View.INVISIBLE
        filterAdapter?.setSelectedPosition(0)
        filterIndex = 0
        filterNameView?.visibility = View.INVISIBLE
    }

    fun showShareDialog() {
        val items = arrayListOf(getString(R.string.share_moment), getString(R.string.share_wechat))
        val imgPath = getSharePath()
        // The dialog is built once and reused. Its callback recomputes the share path when an item
        // is chosen, so it always uses the position at that moment.
        if (shareDialog == null) {
            shareDialog = DialogFactory.getInstance().createShareDialog(this, items) { type ->
                onShareSelected(getSharePath(), type)
            }
        }
        shareDialog?.show()
    }

    /**
     * The choice is matched against localized labels: WeChat shares with mode 1, moments with mode
     * 2, and download goes through the storage-permission check before saving.
     */
    private fun onShareSelected(img: String, type: String) {
        if (type == resources.getString(R.string.share_wechat)) {
            ShareUtils2.shareImage(this, File(img), 1)
            ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
        } else if (type == resources.getString(R.string.share_moment)) {
            ShareUtils2.shareImage(this, File(img), 2)
            ToastUtil.showDefault(this, getString(R.string.ssdk_oks_sharing))
        } else if (type == resources.getString(R.string.share_download)) {
            PermissionHelper.requestStorage(this) { if (it) saveToAlbum() }
        }
    }

    /**
     * For remote clips, the file name is the image path with "/" replaced by "_"; for example,
     * "a/b/c.jpg" becomes "a_b_c.jpg", or "a_b_c_decrypt.jpg" when secretName is non-empty. A path
     * with no "/" gives an empty name.
     */
    fun getSharePath(): String {
        val img = clips[position].img
        var shared: String
        // For local clips the image is copied into the share directory and the copied file's
        // path is returned.
        if (isLocal) {
            shared = "${AppConstants.SHARE_PATH}/${userId}"
            FileUtils.createOrExistsDir(shared)
            shared += "/${img!!.substringAfterLast("/")}"
            FileUtils.copy(img, shared)
        } else {
            shared = when {
                img!!.contains("/") -> "${img.replace("/", "_")}"
                else -> ""
            }
            val secretName = clips[position].secretName
            if (secretName.isNotEmpty() && shared.contains(".jpg")) {
                shared = shared.replace(".jpg", "_decrypt.jpg")
            }
            // Unless the preference "UPDATE_ALBUM_<deviceId>" equals 1, the file is first copied
            // from the album directory into the share directory under the same name.
            if (1 != SpUtils.getInt(this, "UPDATE_ALBUM_$deviceId")) {
                val sourceDir = "${AppConstants.ALBUM_PATH}/${userId}/${deviceId}"
                val targetDir = "${AppConstants.SHARE_PATH}/${userId}/${deviceId}"
                FileUtils.createOrExistsDir(targetDir)
                FileUtils.createOrExistsDir(sourceDir)
                FileUtils.copy("$sourceDir/$shared", "$targetDir/$shared")
            }
            shared = "${AppConstants.SHARE_PATH}/${userId}/${deviceId}/$shared"
        }
        return shared
    }

    /**
     * A local clip's file is deleted and the item removed at once. A remote clip is removed only
     * after the server returns is_success 1; 500713 routes to login, and a null body shows the
     * no-network toast.
     */
    fun deleteAlbum() {
        if (isLocal) {
            val path = clips[position].img
            FileUtils.delete(path)
            removeCurrentItem()
            return
        }
        showLoading("")
        val url = ServerConfig.getServerPath("event/marvellous/deleteLists", 0)
        val params = RequestParamBuilder.buildDeviceBabyParams(deviceId, clips[position].babyId)
        OkHttp3Utils.getInstance().postAsync(url, UrlParamUtil.toDataMap(params),
            object : JsonCallback<BaseBean?>() {
                override fun onError(call: Call, e: IOException) { dismissLoading() }
                override fun onSuccess(data: BaseBean?) {
                    dismissLoading()
                    if (data == null) { showToast(getResources().getString(R.string.no_net)); return }
                    if (500713 == data.is_success) Router.jumpToLogin(mContext, true, true)
                    else if (1 == data.is_success) removeCurrentItem()
                    else ToastUtil.showErrorCode(mContext, data.is_success)
                }
            })
    }

    /**
     * When the last page is deleted, the page number drops by one with a floor of 1; for example,
     * page 5 of 5 becomes 4. The deleteAlbum event carrying the babyId is posted before the
     * adapter and list removal.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun removeCurrentItem() {
        var clipSize = clips.size
        if (clipSize == pageNumber) {
            pageNumber--
            pageNumber = max(pageNumber.toDouble(), 1.0).toInt()
        }
        if (position < clips.size) {
            EventBus.getDefault().post(KeyValueSlot("deleteAlbum", clips[position].babyId))
            adapter?.remove(position)
            adapter?.stopPlay(position)
            clips.removeAt(position)
        }

        // Device types 5 and 32 also get a BabyRefreshEvent.
        if (deviceType == 5 || deviceType == 32) {
            EventBus.getDefault().post(BabyRefreshEvent(true, null, 0, null))
        }

        when {
            // Returning here when nothing is left keeps the clips[position] reads below from
            // running on an empty list.
            clips.isEmpty() -> { onBackPressedDispatcher.onBackPressed(); return }
            else -> {
                // Clamps position to the new size. Deleting index 4 of 5 leaves 4 clips, so
                // position becomes 3; deleting index 1 keeps position 1, which now shows the
                // following clip.
                position = min(clips.size.toDouble(), position.toDouble()).toInt()
                if (clips.size == position) position--
                photoRecycleView?.smoothScrollToPosition(position)
            }
        }
        adapter?.setCurrentPosition(position)
        adapter?.refreshCurrent(position, clips[position].video.isNotEmpty())
        adapter?.notifyDataSetChanged()
        // Writes the shortened list back to the application so other screens reading it see the
        // deletion.
        BaseApplication.getInstance().setDayClipsList(clips)

        val page = if (pageNumber > 0) pageNumber else 1
        clipSize = clips.size
        // The title is never below 1; for example, after deleting page 5 of 5 it reads "4/4".
        pageText?.text = "${max(page, 1)}/$clipSize"
        if (pageNumber > 0) {
            if (position < clipSize) updateLikeIcon(TextUtils.equals("1", clips[position].status))
            else if (pageNumber == clips.size) updateLikeIcon(TextUtils.equals("1", clips[pageNumber - 1].status))
        }
    }

    /**
     * The scroll listener is removed and the dialogs and loading indicator are dismissed before
     * playback is stopped and the adapter released, all ahead of super.finish.
     */
    override fun finish() {
        photoRecycleView?.removeOnScrollListener(scrollListener)
        CommonDialog.getOrCreate(this).dismissDialog()
        shareDialog?.dismiss()
        dismissLoading()
        adapter?.stopPlay(position)
        adapter?.release()
        super.finish()
    }
}
