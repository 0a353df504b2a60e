/*
 * Plays recorded event clips from a monitor device over a Tencent IoT connection. It also lists
 * that device's events, fetched from the server page by page, and lets the user delete events or
 * save the current clip to the media library. Device callbacks arrive on worker threads and are
 * turned into Handler messages. Their single main-thread callback changes the player views and the
 * shared flags isStreamReady, hasFrameInfo, atEnd and progressPending. Every playback request goes
 * through startPlay, which turns the seek bar progress and the selected fileName into a playFile
 * call. allEventList holds every loaded page and eventList holds the filtered rows given to both
 * adapters, so the two lists and both adapters must change together.
 */
package com.bridarex.babyprotencent.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ScreenUtils as BlankjScreenUtils
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.lxj.xpopup.core.BasePopupView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.babyprotencent.widget.msgVideoPlayer.BabyProTencentMessageVideoPlayer
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.ClickUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.bean.MessageEventsBean
import com.bridarex.device.data.MessageType
import com.bridarex.device.database.TencentDataUtils
import com.bridarex.device.widget.popupwindow.DeviceVideoDownloadProgressPopupView
import com.bridarex.device.widget.popupwindow.MusicListPopup
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.yanzhenjie.recyclerview.SwipeRecyclerView

import java.io.IOException
import java.util.LinkedList

import app.message.MessageAdapter
import app.message.TimelineAdapter

import com.scwang.smart.refresh.layout.api.RefreshLayout

import okhttp3.Call

import org.json.JSONObject

import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

import app.reminder.KeyValueSlot
import org.greenrobot.eventbus.EventBus

import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenu
import com.yanzhenjie.recyclerview.SwipeMenuBridge
import com.yanzhenjie.recyclerview.SwipeMenuItem

import app.config.ServerConfig

import com.bridarex.babyprotencent.widget.msgVideoPlayer.BabyProTencentMessageVideoPlayer.ControlListener

import ui.common.SpacingItemDecoration

import app.permission.PermissionHelper
import com.lxj.xpopup.interfaces.SimpleCallback

import kotlin.math.abs

/**
 * Plays back the videos of baby message events and lists the events of the device.
 */

class BabyProTencentMessagePlayerActivity : BaseActivity2(),
    TimelineAdapter.OnCheckBoxClickListener, MessageAdapter.OnItemLongClickListener,
    RecyclerView.OnItemTouchListener, TencentMonitor.OnSurfaceRenderListener {

    /**
     * Byte size the device reports in its is_success reply. It is the denominator of the download
     * progress and is reset to 0 when a download starts or ends.
     */
    private var fileSize = 0
    /**
     * Stays true until the first render after playback reaches the end or a seek ends at max.
     * HANDLER_PLAY_WHEN_PAUSED clears it once and marks the player playing, unless the seek bar
     * sits at its max.
     */
    private var progressPending = true
    private var backToLiveView: TextView? = null
    /**
     * Running total of the chunk sizes appended by avDataRecvHandle, used as the numerator of the
     * progress popup.
     */
    private var receivedBytes = 0
    private var deviceStateIcon: ImageView? = null
    private var deviceStateText: TextView? = null
    /**
     * Device id from the intent, sent with every event query and with the batch delete.
     */
    private var deviceId: String = ""
    private var productId: String = ""
    private var camera: IOTCamera? = null
    /**
     * Only the value 0 enables the swipe delete menu and long-press edit mode; any other value
     * keeps both off.
     */
    private var permissionStatus = 0
    /**
     * When 0, loaded events whose time WatchTimeUtils places inside watchTimes are removed from
     * allEventList. It defaults to 1 when the extra is missing.
     */
    private var isOpenPrivatePermission = 1
    /**
     * Passed as createdAt to every loadEvents call, so refresh and paging always query the same
     * date.
     */
    private var eventTime: String = ""
    /**
     * Next page to request. It starts from the intent extra, is reset to 1 on a refresh once
     * events are held, and only advances while fewer events are held than the server total.
     */
    private var pageNum = 1
    /**
     * True from sendMuxerEventCommand until finishDownload. While it is false, both finishDownload
     * and onDownloadFileStatus return without doing anything.
     */
    private var downloadingFlag = false
    /**
     * Unfiltered events accumulated across pages, cleared whenever page 1 comes back.
     */
    private val allEventList: LinkedList<MessageEventsBean.DataBean.DataBean1> = LinkedList()
    /**
     * Rows after filterEvents, given to both adapters. Positions in this list are the adapter
     * positions used by row clicks, the swipe menu, checkbox state and deletes.
     */
    private val eventList: MutableList<MessageEventsBean.DataBean.DataBean1> = ArrayList()
    private var messageAdapter: MessageAdapter? = null
    private var timelineAdapter: TimelineAdapter? = null
    /**
     * Set by isFileDownloaded. It is the file the downloaded bytes are written to, then either
     * scanned into the media library or deleted on cancel.
     */
    private var filePath: String? = null
    /**
     * Set after any successful delete and returned to the caller as isNeedMessageFragmentFresh
     * when the screen closes.
     */
    private var needRefresh = false

    // 代理监听回调
    private val deviceStatusCallback = object : TencentIOT.OnDeviceStatusCallback {
        // On CONNECTED, the stream is marked ready on the main thread. If the play surface is
        // valid and the clip is not parked at its end, playback restarts at the current seek
        // position. Any other status marks the camera babyState as -1003, the value
        // checkDeviceChannelState also treats as needing a reconnect, and then reconnects.
        override fun status(type: Int) {
            if (type == TencentIOT.CONNECTED) {
                runOnUiThread {
                    isStreamReady = true
                    val surface = videoPlayer?.videoPlayView?.surface
                    if (surface != null && surface.isValid) {
                        val progress = videoPlayer?.seekBar?.progress ?: 0
                        val max = videoPlayer?.seekBar?.max ?: 0
                        // A seek bar at its max means the clip already finished. It stays stopped
                        // until onPlayViewClick resets progress to 0.
                        if (progress < max) {
                            startPlay()
                            videoPlayer?.setVideoPlaying(true)
                        }
                    }
                }
            } else {
                camera?.babyState = -1003
                runOnUiThread {
                    // reconnect stops any file transfer and rebuilds the connection.
                    // HANDLER_PLAY_NORMAL keeps the player view visible meanwhile instead of the
                    // offline panel.
                    reconnect()
                    handler?.sendEmptyMessage(HANDLER_PLAY_NORMAL)
                }
            }
        }
    }

    // 设置进度条的监听
    private val seekBarListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

        }

        // Stopping the stream and detaching the surface as soon as the thumb is grabbed means no
        // frames from the old position are drawn while dragging. Playback is resumed by
        // onStopTrackingTouch.
        override fun onStartTrackingTouch(seekBar: SeekBar) {
            videoPlayer?.setVideoPlaying(false)
            TencentIOT.getInstance().stopStream()
            videoPlayer?.videoPlayView?.detach()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Released below max: HANDLER_FRAME restarts playback from the dropped position
            // through startPlay and clears atEnd. Released at max: nothing is requested; the
            // player is marked stopped at the end and the time label shows the clip total kept in
            // currentTimeText.
            if (seekBar.progress != seekBar.max) {
                handler?.sendEmptyMessage(HANDLER_FRAME)
            } else {
                // 拖动到最后，需要显示当前总时间
                videoPlayer?.setVideoPlaying(false)
                progressPending = true
                atEnd = true
                if (!TextUtils.isEmpty(currentTimeText)) {
                    videoPlayer!!.current?.text = currentTimeText
                }
                videoPlayer!!.refreshSeekBarStatus(false)
            }
        }
    }

    /**
     * Refresh and load-more only differ in isInit. True restarts from page 1 when events are
     * already held and scrolls to the selected row; false fetches the next page and scrolls to the
     * last row.
     */
    private val refreshListener = OnRefreshListener { onRefresh(it) }

    private val loadMoreListener = OnLoadMoreListener { onLoadMore(it) }

    /**
     * Has no overrides of its own. It is only added to messageRecyclerView in initMenuRecyclerView
     * and removed in onDestroy, while the linked scrolling uses separate listeners.
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {}

    //is video at end of file
    private var atEnd = false
    //is video data stream is available
    private var isStreamReady = false
    /**
     * Clip name on the device, taken as the text between the first "/" and the first "_" of an
     * eventName, plus ".mp4". For example, "dir/12345_abc" gives "12345.mp4". startPlay strips
     * ".mp4" and parses the rest as a Long, so the part before ".mp4" must be digits.
     */
    private var fileName: String = ""
    /**
     * Clip total formatted from the latest status update. It is copied into the current-time label
     * when the user drags to the end.
     */
    private var currentTimeText: String? = null

    /**
     * Main-looper Handler created in initPlayerView. Calls made through handler?. before that
     * point are silently dropped.
     */
    private var handler: Handler? = null

    /**
     * 控制事件的回调
     */
    private val controlListener: ControlListener = object : ControlListener {
        // updateSound may override the toggle: when babyVoicePermission is nonzero, a request to
        // turn sound off is forced back to on.
        override fun soundClick() {
            isSoundEnabled = !isSoundEnabled
            updateSound(isSoundEnabled)
        }

        // The immersion bar is reapplied after every orientation switch, so the status bar colour
        // and insets padding are set again for the new layout.
        override fun fullScreenClick(isFullScreen: Boolean) {
            if (isFullScreen) {
                setLandscape()
            } else {
                setPortrait()
            }
            applyImmersionBar()
        }

        // A clip that ended is rewound to 0 and started directly. Otherwise HANDLER_FRAME resumes
        // from the current progress. Either way HANDLER_PLAY_NORMAL then shows the player view and
        // disables the download button.
        override fun onPlayViewClick() {
            videoPlayer!!.snapIv?.visibility = View.GONE
            videoPlayer!!.setVideoPlaying(true)
            if (videoPlayer!!.seekBar?.progress == videoPlayer!!.seekBar?.max) {
                videoPlayer!!.seekBar?.progress = 0
                startPlay()
            } else {
                handler?.sendEmptyMessage(HANDLER_FRAME)
            }
            updateSound(isSoundEnabled)
            handler?.sendEmptyMessage(HANDLER_PLAY_NORMAL)
        }

        override fun onReportClick() {

        }

        // Stops the stream without touching the seek bar, so the next play resumes from the same
        // progress.
        override fun onPause() {
            TencentIOT.getInstance().stopStream()
            videoPlayer?.videoPlayView?.detach()
            videoPlayer!!.setVideoPlaying(false)
        }
    }

    //is video sound enabled
    private var isSoundEnabled = true
    private var babyOffLayout: ConstraintLayout? = null
    private var titleLayout: TitleLayout? = null
    private var videoPlayer: BabyProTencentMessageVideoPlayer? = null
    private var contentLayout: RelativeLayout? = null
    private var commandType: String? = null
    private var eventType = ""
    private var babyVoicePermission = 0
    private var menuLayout: RelativeLayout? = null
    private var timeLineRecyclerView: RecyclerView? = null
    private var messageRecyclerView: SwipeRecyclerView? = null
    private var menuWeight = 0
    private var spacing = 0
    private var allTv: TextView? = null
    private var cancelTv: TextView? = null
    private var deleteTv: TextView? = null
    private var selectedIds: MutableList<String>? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var eventTypeValue = ""
    /**
     * Becomes true once a status update falls inside the clip. It is cleared on invalid file, read
     * error or processing messages. It decides whether a render shows the player and whether
     * showDownloadPopup may proceed after a device error.
     */
    private var hasFrameInfo = false

    /**
     * Time ranges handed to WatchTimeUtils when filtering events for isOpenPrivatePermission 0.
     */
    private var watchTimes: String? = null
    /**
     * eventList position of the selected row, updated on row click and when the playing clip is
     * deleted.
     */
    private var selectedIndex = 0
    /**
     * 放大缩小右下角的ImageButton
     */
    private var iv_back_state: ImageView? = null
    private var isEditMode: Boolean = false
    /**
     * X position of the last ACTION_DOWN on the message list. onInterceptTouchEvent compares later
     * moves against it to detect a leftward swipe.
     */
    private var startX: Int = 0
    /**
     * Chunks received during a download, in arrival order. They are concatenated into one byte
     * array once the device reports download_finish.
     */
    private val dataArrayList = ArrayList<ByteArray>()

    /**
     * Download progress popup. Whether it exists and is showing decides what the back key and
     * title-left click do.
     */
    private var alertPopup: BasePopupView? = null

    /**
     * Set when the device reports that it is processing video. While true, landscape shows
     * iv_back_state and resumePlayback skips HANDLER_PLAY_NORMAL, so the processing panel stays
     * up.
     */
    private var isVideoProcessing: Boolean = false

    /**
     * Seek progress is converted by integer division by 20, then multiplied by 1000. For example,
     * progress 130 gives 130 / 20 = 6, so the start time is 6000; any progress below 20 gives 0.
     * The clip name "12345.mp4" becomes 12345L, and toLong throws on anything that is not digits.
     */
    private fun startPlay() {
        val index = videoPlayer!!.seekBar!!.progress
        var startTime = index / 20 * 1000
        // A computed start of 0 is sent as 1 instead, so a play from the beginning always passes
        // 1.
        if (startTime == 0) {
            startTime = 1
        }
        val cachedName = if (fileName.contains(".mp4")) {
            fileName.substring(0, fileName.indexOf(".mp4"))
        } else {
            fileName
        }
        TencentIOT.getInstance().playFile(videoPlayer!!.videoPlayView, 1, cachedName.toLong(), startTime, isSoundEnabled)
    }

    /**
     * Live playback is stopped and the buffers and counters reset before the request, so bytes
     * from an earlier stream or download are not counted. The device answers through
     * commandRequest with is_success, file_name and size, and success starts downloadFileByName.
     */
    private fun sendMuxerEventCommand() {
        val iot = TencentIOT.getInstance()
        iot.stopStream()
        videoPlayer?.videoPlayView?.detach()
        dataArrayList.clear()
        downloadingFlag = true
        fileSize = 0
        receivedBytes = 0
        val cachedName = if (fileName.contains(".mp4")) {
            fileName.substring(0, fileName.indexOf(".mp4"))
        } else {
            fileName
        }
        // The command is the fixed prefix plus the bare clip name, for example
        // "tencentP2P_set_muxerEvent,12345".
        iot.sendCmdSync(
            productId,
            BabyProTencentApp.deviceName,
            "tencentP2P_set_muxerEvent,"
                    .plus(cachedName), 0
        )
    }

    /**
     * Fills the screen with the player and hides the title bar and event lists. If playback is
     * paused, the play view's current bitmap is loaded into snapIv with memory and disk caching
     * off, so each rotation shows the current frame rather than an older cached one.
     */
    override fun setLandscape() {
        super.setLandscape()
        val layoutParams: ViewGroup.LayoutParams = contentLayout!!.layoutParams
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        contentLayout!!.layoutParams = layoutParams
        videoPlayer!!.setFullScreen(true)
        videoPlayer!!.fullScreenTitle?.text = getEventTypeMessage(eventType)
        // The back button over the video only appears in landscape while the processing panel is
        // active.
        iv_back_state!!.visibility =
            if (isVideoProcessing) View.VISIBLE else View.GONE
        titleLayout!!.visibility = View.GONE
        refreshLayout!!.visibility = View.GONE
        //The square in landscape mode toggles the video player position
        val contentLayoutParams = contentLayout!!.layoutParams as ConstraintLayout.LayoutParams
        // Top margin is zeroed so the player starts at the top edge of the screen.
        contentLayoutParams.topMargin = 0
        contentLayout!!.layoutParams = contentLayoutParams
        if (videoPlayer?.isPlaying() == false) {
            videoPlayer!!.snapIv?.visibility = View.VISIBLE
            val snapIv = videoPlayer!!.snapIv
            if (snapIv != null) {
                GlideProvider.getRequestManager(this)?.asBitmap()
                    ?.load(videoPlayer!!.videoPlayView?.bitmap)
                    ?.skipMemoryCache(true)
                    ?.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    ?.into(snapIv)
            }
        }
    }

    /**
     * Restores the inline 16:9 player, the title bar and the lists, repeating the paused-frame
     * snapshot used by setLandscape.
     */
    override fun setPortrait() {
        super.setPortrait()
        val layoutParams: ViewGroup.LayoutParams = contentLayout!!.layoutParams
        // Width is the smaller of the two ScreenUtils values, and height keeps 16:9, e.g. 1080 wide gives
        // 1080 * 9 / 16 = 607.
        layoutParams.width = BlankjScreenUtils.getScreenHeight().coerceAtMost(BlankjScreenUtils.getScreenWidth())
        layoutParams.height = layoutParams.width * 9 / 16
        contentLayout!!.layoutParams = layoutParams
        videoPlayer!!.setFullScreen(false)
        if (videoPlayer?.isPlaying() == false) {
            val snapIv = videoPlayer!!.snapIv
            if (snapIv != null) {
                snapIv.visibility = View.VISIBLE
                GlideProvider.getRequestManager(this)?.asBitmap()
                    ?.load(videoPlayer!!.videoPlayView?.bitmap)
                    ?.skipMemoryCache(true)
                    ?.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                    ?.into(snapIv)
            }
        }
        titleLayout!!.visibility = View.VISIBLE

        refreshLayout!!.visibility = View.VISIBLE
        iv_back_state!!.visibility = View.GONE
        val contentLayoutParams = contentLayout!!.layoutParams as ConstraintLayout.LayoutParams
        // Anchors the player below the title bar again, undoing the zero top margin set in
        // landscape.
        contentLayoutParams.topToBottom = R.id.titleLayout
        contentLayout!!.layoutParams = contentLayoutParams
    }

    override fun getLayoutId(): Int = R.layout.babyprotencent_activity_message_player

    /**
     * Hardware volume keys adjust the music stream while this screen is in front.
     */
    override fun onPostInit() {
        super.onPostInit()
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    /**
     * Sets a black status bar and hides the navigation bar, then pads the decor view by the status
     * bar height so content is not drawn under it. API 30 and later read
     * WindowInsets.Type.statusBars; older versions use systemWindowInsetTop. The insets are
     * returned unconsumed so child views still receive them.
     */
    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this@BabyProTencentMessagePlayerActivity)
            .statusBarColor(R.color.basis_black)
            .statusBarDarkFont(false)
            .hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
            .init()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                // 更新状态栏背景色
                view.setBackgroundColor(getColor(R.color.basis_black))
                // 设置状态栏高度 padding
                view.setPadding(0, statusBarInsets.top, 0, 0)
                insets
            }
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
                // 更新状态栏背景色
                view.setBackgroundColor(getColor(R.color.basis_black))
                // 设置状态栏高度 padding
                view.setPadding(0, insets.systemWindowInsetTop, 0, 0)
                insets
            }
        }
    }

    /**
     * Any checkbox change re-evaluates the select-all icon and the delete text colour.
     */
    override fun onCheckedChanged(position: Int, isChecked: Boolean) {
        updateCheckState()
    }

    /**
     * Order matters. getExtraData loads camera and permission values used when building views.
     * initPlayerView creates the Handler and finds the views that later steps dereference with !!.
     * initMenuRecyclerView computes menuWeight and spacing before TimelineAdapter receives their
     * sum, and the scroll sync needs both lists set up.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        getExtraData(intent)
        initPlayerView()
        initListener()
        initTitleLayout()
        initRefreshLayout()
        initMenuRecyclerView()
        initTimeLineRecyclerView()
        syncRecyclerViewScroll(timeLineRecyclerView, messageRecyclerView)
        findViewById<View>(R.id.rl_content).setBackgroundColor(resources.getColor(R.color.color_F7, null))
    }

    //Device hibernates
    private fun showBabyOffline() {
        // Hides the player behind the offline panel and clears isStreamReady. Until the connection
        // returns, onEventItemClick ignores row taps.
        babyOffLayout!!.visibility = View.VISIBLE
        videoPlayer!!.visibility = View.GONE
        isStreamReady = false
        deviceStateIcon!!.setImageResource(R.drawable.device_offline)
        deviceStateText!!.text = resources.getString(R.string.baby_offline)
        videoPlayer!!.refreshSeekBarStatus(false)
    }

    /**
     * Every UI change triggered by device callbacks runs here on the main thread. A status update
     * that is stale or beyond the clip returns false; every other message returns true.
     */
    private val handlerCallback = Handler.Callback { msg ->
        when (msg.what) {
            HANDLER_RESET_LONG_CLICK -> {
                // Puts the long-press listener back after a touch ends, because a leftward swipe
                // removed it.
                messageAdapter!!.setCommonOnLongItemClickListener(this@BabyProTencentMessagePlayerActivity)
            }

            // Restarts playback at the current seek position, reapplies sound and clears atEnd, so
            // HANDLER_RECEIVE_DATA may restart later.
            HANDLER_FRAME -> {
                startPlay()
                videoPlayer!!.setVideoPlaying(true)
                updateSound(isSoundEnabled)
                atEnd = false
            }

            // The title's right button starts a download, so it stays disabled from a play request
            // until a frame has rendered.
            HANDLER_PLAY_NORMAL -> {
                titleLayout?.rightImageView?.isEnabled = false
                babyOffLayout!!.visibility = View.GONE
                videoPlayer!!.visibility = View.VISIBLE
                videoPlayer!!.play()
            }

            HANDLER_PAUSE -> {
                isStreamReady = false
                videoPlayer!!.stop()
                videoPlayer!!.refreshSeekBarStatus(false)
            }

            // Sent by render() when the play view draws a frame. The player only replaces the
            // offline panel if a status update has already set hasFrameInfo.
            HANDLER_PLAY_WHEN_PAUSED -> {
                titleLayout?.rightImageView?.isEnabled = true
                videoPlayer!!.resume()
                if (hasFrameInfo) {
                    babyOffLayout!!.visibility = View.GONE
                    videoPlayer!!.visibility = View.VISIBLE
                }
                isStreamReady = true
                if (progressPending) {
                    progressPending = false
                    if (videoPlayer?.seekBar?.progress != videoPlayer?.seekBar?.max) {
                        videoPlayer?.setVideoPlaying(true)
                    }
                }
            }

            // arg1 is the frame number and arg2 the duration, both from the SEI JSON. The total
            // label uses duration / 20, so 600 gives 30. The label is refreshed before the range
            // checks, so even a rejected update keeps it current.
            HANDLER_STATUS_UPDATE -> {
                babyOffLayout!!.visibility = View.GONE
                videoPlayer!!.visibility = View.VISIBLE
                iv_back_state!!.visibility = View.GONE
                val frameNumber = msg.arg1
                val duration = msg.arg2
                val materialDuration = duration / 20
                currentTimeText = ScreenUtils.formatDuration(materialDuration)
                // Frames behind the current progress are dropped, so a late frame from before a
                // seek cannot pull the bar back.
                if (frameNumber < (videoPlayer!!.seekBar?.progress ?: 0)) {
                    return@Callback false
                }
                if (frameNumber > duration) {
                    return@Callback false
                }
                hasFrameInfo = true
                // The bar and labels only follow frames while the player is marked playing, so a
                // drag or pause is not overwritten.
                if (videoPlayer?.isPlaying() == true) {
                    videoPlayer!!.seekBar?.progress = frameNumber
                    videoPlayer!!.seekBar?.max = duration
                    videoPlayer!!.current?.text = ScreenUtils.formatDuration(frameNumber / 20)
                    videoPlayer!!.total?.text = ScreenUtils.formatDuration(materialDuration)
                }
                // Anything within 5 of the duration counts as the end. For example, frame 596 of
                // 600 differs by 4. progressPending lets the next render mark the player playing
                // again, and atEnd keeps HANDLER_RECEIVE_DATA from restarting.
                if (abs(frameNumber - duration) < 5) {
                    videoPlayer!!.setVideoPlaying(false)
                    progressPending = true
                    atEnd = true
                    videoPlayer!!.seekBar?.progress = videoPlayer!!.seekBar?.max ?: 0
                }
            }

            // Cancels pending device delete retries, since the device is not reachable for them.
            HANDLER_CHANNEL_OFF, HANDLER_BABY_OFF -> {
                handler?.removeMessages(HANDLER_DELETE_MUXER_EVENT)
            }

            // obj carries the clip id and arg1 the attempts left. Each pass sends one deleteEvent
            // command and reschedules with one attempt fewer, 10 s later. Started with 3, this
            // sends three commands and stops when the count reaches 0.
            HANDLER_DELETE_MUXER_EVENT -> {
                val taskId = msg.obj as String
                var taskCount = msg.arg1
                //设置删除当前 Event 任务次数
                taskCount--

                val convertedTaskId = if (taskId.contains("_")) {
                    val startIndex = taskId.indexOf("/") + 1
                    taskId.substring(startIndex).substringBefore("_") + ".mp4"
                } else {
                    taskId
                }

                val instance = TencentIOT.getInstance()
                val commandBuilder = StringBuilder("deleteEvent")
                    .append(",")
                    .append(convertedTaskId)
                instance.sendCmdSync(
                    BabyProTencentApp.productId,
                    BabyProTencentApp.deviceName,
                    commandBuilder.toString(),
                    0
                )

                scheduleDelete(taskId, taskCount, false)
            }

            // Reuses the offline panel and clears isStreamReady.
            HANDLER_DEVICE_OFFLINE -> {
                showBabyOffline()
            }

            // Sent for device type "1". The clip cannot be played, so the player is stopped and
            // the bar reset; the next row tap still works.
            HANDLER_INVALID_FILE -> {
                hasFrameInfo = false
                ToastUtil.showDefault(
                    this@BabyProTencentMessagePlayerActivity,
                    resources.getString(R.string.playback_video_file_not_found),
                )
                videoPlayer!!.stop()
                videoPlayer!!.setVideoPlaying(false)
                videoPlayer!!.refreshSeekBarStatus(false)
            }

            // Sent for device type "3", handled like a missing file but with its own message.
            HANDLER_FILE_READ_ERROR -> {
                hasFrameInfo = false
                ToastUtil.showDefault(
                    this@BabyProTencentMessagePlayerActivity,
                    resources.getString(R.string.playback_video_read_error),
                )
                videoPlayer!!.stop()
                videoPlayer!!.setVideoPlaying(false)
                videoPlayer!!.refreshSeekBarStatus(false)
            }

            // Sent for device type "5". Shows the processing panel with a back-to-live button and
            // sets isVideoProcessing. iv_back_state only appears when already full screen.
            HANDLER_CHANNEL_VIDEO_PROCESSING -> {
                isVideoProcessing = true
                babyOffLayout!!.visibility = View.VISIBLE
                videoPlayer!!.visibility = View.GONE
                deviceStateIcon!!.setImageResource(R.drawable.camera_video_processing)
                deviceStateText!!.text = resources.getString(R.string.baby_video_recording)
                backToLiveView!!.visibility = View.VISIBLE
                hasFrameInfo = false
                videoPlayer!!.setVideoPlaying(false)
                videoPlayer!!.refreshSeekBarStatus(false)

                if (videoPlayer?.isFullScreenMode() == true) {
                    iv_back_state!!.visibility = View.VISIBLE
                } else {
                    iv_back_state!!.visibility = View.GONE
                }
            }

            // Restarts playback only if the seek bar is past 0 and the clip has not reached its
            // end. The stream is marked ready in every case.
            HANDLER_RECEIVE_DATA -> {
                val seekBar = videoPlayer!!.seekBar
                if (seekBar != null && seekBar.progress > 0 && !atEnd) {
                    startPlay()
                    updateSound(isSoundEnabled)
                    videoPlayer!!.setVideoPlaying(true)
                }
                isStreamReady = true
            }

            HANDLER_START_PLAYING -> {
                resumePlayback()
            }

            HANDLER_EMPTY -> {
                println("Empty")
            }
        }
        true
    }

    /**
     * Stops the stream and releases the play surface.
     */
    override fun destroy() {
        TencentIOT.getInstance().stopStream()
        videoPlayer?.videoPlayView?.detach()
    }

    /**
     * Multi-touch gestures are swallowed. A touch on one list while the other is still flinging
     * stops both and is consumed, so the linked lists halt together and the touch does not become
     * a row click.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.pointerCount >= 2) {
            return true
        } else if (timeLineRecyclerView!!.scrollState != RecyclerView.SCROLL_STATE_IDLE
            && isTouchInside(messageRecyclerView, ev.x, ev.y)
        ) {
            timeLineRecyclerView!!.stopScroll()
            messageRecyclerView!!.stopScroll()
            return true
        } else if (messageRecyclerView!!.scrollState != RecyclerView.SCROLL_STATE_IDLE
            && isTouchInside(timeLineRecyclerView, ev.x, ev.y)
        ) {
            messageRecyclerView!!.stopScroll()
            timeLineRecyclerView!!.stopScroll()
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * On session ready, the camera is marked with -1003 and both device callbacks are removed;
     * onSessionLost adds them back.
     */
    override fun onSessionReady() {
        super.onSessionReady()
        camera?.babyState = -1003
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        BabyProTencentApp.removeDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onSessionLost() {
        super.onSessionLost()
        BabyProTencentApp.addDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    /**
     * Device-side callbacks, registered in onResume and removed in onPause. Their bodies run on
     * the threads the SDK uses, so view work is posted to the main thread or sent through the
     * Handler.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            val result: JSONObject
            try {
                result = JSONObject(requestCmd)
                // Only replies containing is_success are handled. For example,
                // {"file_name":"12345.mp4","is_success":1,"size":204800} records 204800 as
                // fileSize and downloads 12345.mp4. A missing field throws JSONException, which is
                // caught and logged.
                if (requestCmd.contains("is_success")) {
                    // Event MP4 file name
                    val fileName = result.getString("file_name")
                    // 1 success
                    val success = result.getInt("is_success")
                    // 文件大小
                    fileSize = result.getInt("size")

                    if (success == 1) {
                        downloadFileByName(fileName)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // frameNumber and duration are read as strings and parsed into the message's arg1 and
        // arg2. JSON without frameNumber but with type goes to handleCommandType. A null info
        // makes !! throw, and the catch logs it.
        override fun onInfoSEI(info: String?) {
            try {
                val json = JSONObject(info!!)
                if (json.has("frameNumber")) {
                    val message = Message()
                    message.what = HANDLER_STATUS_UPDATE
                    message.arg1 = json.getString("frameNumber").toInt()
                    message.arg2 = json.getString("duration").toInt()
                    handler?.sendMessage(message)
                } else if (json.has("type")) {
                    handleCommandType(json)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Chunks are appended in arrival order and their array size added to receivedBytes. The
        // len argument is not used.
        override fun avDataRecvHandle(
            id: String?,
            data: ByteArray?,
            len: Int,
        ) {
            if (data == null) {
                return
            }

            //download queue
            dataArrayList.add(data)

            receivedBytes += data.size

            //数据在子线程回调，更新进度需要切到主线程
            runOnUiThread {
                videoPlayer!!.setVideoPlaying(false)
                updateDownloadProgress(receivedBytes, fileSize)
            }
        }

        // The payload is decoded as UTF-8 JSON. Only objects with a type field are acted on.
        override fun onDeviceMsgArrived(id: String?, devMsg: ByteArray?, len: Int) {
            try {
                val jsonMsg = String(devMsg!!, Charsets.UTF_8)
                val result = JSONObject(jsonMsg)
                if (result.has("type")) {
                    handleCommandType(result)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Types "1", "3", "5", "6" and "7" are recorded in commandType and sent to the Handler; any
     * other type is ignored. A type that is not a JSON string makes the cast throw, which the
     * callers' catch blocks absorb. showDownloadPopup later checks commandType.
     */
    private fun handleCommandType(json: JSONObject) {
        when (val type = json["type"] as String) {
            "1" -> {
                commandType = type
                handler?.sendEmptyMessage(HANDLER_INVALID_FILE)
            }
            "3" -> {
                commandType = type
                handler?.sendEmptyMessage(HANDLER_FILE_READ_ERROR)
            }
            "5" -> {
                commandType = type
                handler?.sendEmptyMessage(HANDLER_CHANNEL_VIDEO_PROCESSING)
            }
            "6" -> {
                commandType = type
                handler?.sendEmptyMessage(HANDLER_CHANNEL_OFF)
            }
            "7" -> {
                commandType = type
                handler?.sendEmptyMessage(HANDLER_BABY_OFF)
            }
        }
    }

    /**
     * Does nothing unless a download is running. It clears the buffers and counters and closes the
     * popup. With isForce false, the saved file is announced to the media scanner and the media
     * database. With isForce true, the transfer is stopped and the partial file at filePath is
     * deleted. Both paths end with downloadingFlag cleared.
     */
    private fun finishDownload(isForce: Boolean) {
        if (!downloadingFlag) {
            return
        }

        //Used to release resources and reset
        dataArrayList.clear()
        fileSize = 0
        receivedBytes = 0

        val popupView = alertPopup
        if (popupView != null && popupView.isShow) {
            alertPopup?.dismiss()
        }

        if (!isForce) {
            ToastUtil.showDefault(
                mContext,
                mContext.resources.getString(R.string.file_download_success_to_library)
            )
            com.blankj.utilcode.util.FileUtils.notifySystemToScan(filePath)
            MediaFileDBUtils.notifyVideoChanged(filePath)
        } else {
            TencentIOT.getInstance().stopFile(productId)
            com.blankj.utilcode.util.FileUtils.delete(filePath)
        }
        downloadingFlag = false
    }

    /**
     * Saves the received data once the device reports that the download is finished
     */
    private fun onDownloadFileStatus(status: String?) {
        // Statuses other than download_finish, and callbacks after a cancel, are ignored.
        // finishDownload is posted to the UI thread because it changes views.
        if (status == "download_finish" && downloadingFlag) {
            val bytes = TencentDataUtils.listToBytes(dataArrayList)
            val path = filePath
            if (path != null) {
                TencentDataUtils.saveBytesToFile(path, bytes)
            }
            dataArrayList.clear()
            runOnUiThread { finishDownload(false) }
        }
    }

    /**
     * Initialize props from Intent
     */
    private fun getExtraData(intent: Intent) {
        // The camera comes from the app singleton, and camera!! on the next line requires one to
        // be set before this screen opens.
        camera = BabyProTencentApp.camera
        productId = BabyProTencentApp.productId

        permissionStatus = camera?.permissionStatus ?: 0
        babyVoicePermission = camera!!.babyVoicePermission
        val extras = intent.extras
        if (extras != null) {
            deviceId = extras.getString("deviceId", "")
            eventTypeValue = extras.getString("eventTypeFilter", "")
            eventType = extras.getString("eventType", "")
            eventTime = extras.getString("eventTime", "")
            // Bundle.getInt returns 0 when pageNum is absent.
            pageNum = extras.getInt("pageNum")
            val eventName = extras.getString("eventName", "")
            // fileName is only derived when eventName has both "/" and "_"; otherwise it keeps its
            // current value.
            if (eventName != null && eventName.contains("/") && eventName.contains("_")) {
                fileName = eventName.substring(eventName.indexOf("/") + 1).substringBefore("_") + ".mp4"
            }
            watchTimes = extras.getString("watchTimes")

            isOpenPrivatePermission = extras.getInt("isOpenPrivatePermission", 1)
        }
    }

    /**
     * Starts downloading the muxed event file from the device
     */
    private fun downloadFileByName(name: String) {
        // Only the status string of the transfer callback is used.
        TencentIOT.getInstance().startFile(productId, name) { status, _ ->
            onDownloadFileStatus(status)
        }
    }

    /**
     * Row taps are ignored until the stream is ready. A tap updates both adapters' selection and
     * the title, clears pending status updates so a late frame from the previous clip cannot move
     * the bar, then plays the new clip from the start.
     */
    private fun onEventItemClick(itemView: View?, position: Int, o: Any?) {
        if (isStreamReady && eventList.isNotEmpty()) {
            // A position past the list keeps the previous fileName, yet selection and playback
            // still run.
            if (position < eventList.size) {
                val name = eventList[position].eventName
                // The text after the first "/", up to its first "_", plus ".mp4".
                fileName = name.substring(name.indexOf("/") + 1).substringBefore("_") + ".mp4"
                eventType = eventList[position].eventType
            }
            messageAdapter!!.notifySelectionChanged(position)
            timelineAdapter!!.notifySelectionChanged(position)
            titleLayout!!.setMiddleText(getEventTypeMessage(eventType))
            selectedIndex = position
            updateSound(isSoundEnabled)
            handler?.sendEmptyMessage(HANDLER_PLAY_NORMAL)
            handler?.removeMessages(HANDLER_STATUS_UPDATE)
            videoPlayer!!.setVideoPlaying(true)
            videoPlayer!!.seekBar?.progress = 0
            videoPlayer!!.current?.text = "00:00"
            startPlay()
        }
    }

    /**
     * Swipe-menu delete for one row. Events whose name lacks "/" or "_" are not deleted; the menu
     * just closes.
     */
    private fun onMenuItemClick(
        menuBridge: SwipeMenuBridge,
        adapterPosition: Int
    ) {
        menuBridge.closeMenu()
        val deviceId = eventList[adapterPosition].deviceId
        val eventId = eventList[adapterPosition].eventId
        val eventName = eventList[adapterPosition].eventName
        if (eventName.contains("/") && eventName.contains("_")) {
            deleteBabyEvent(eventName, deviceId, eventId, adapterPosition)
        }
    }

    /**
     * Adds one 60 dp delete item to the right menu for every row. leftMenu and position are not
     * used.
     */
    private fun createSwipeMenu(
        leftMenu: SwipeMenu?,
        rightMenu: SwipeMenu,
        position: Int,
    ) {
        val deleteItem = SwipeMenuItem(mContext)
            .setImage(resources.getDrawableForDensity(R.drawable.delete_device, 0, null))
            .setWidth(ScreenUtils.dpToPx(mContext, 60f))
        rightMenu.addMenuItem(deleteItem)
    }

    /**
     * With isInit, pageNum returns to 1 only when events are already held, so the first load uses
     * the page passed in the intent. Results of 500713 open the login screen, and 1 merges the
     * page.
     */
    private fun loadEvents(
        deviceId: String,
        createdAt: String,
        isInit: Boolean,
    ) {
        if (isInit && allEventList.isNotEmpty()) {
            pageNum = 1
        }
        val json = DeviceRequestParams.signFindDate(
            deviceId, createdAt, camera?.deviceType.toString(), pageNum.toString()
        )
        val url: String = ServerConfig.getServerPath("event/event/v2/getBabyEventsByDeviceId", 0)
        val params = UrlParamUtil.toDataMap(json)
        OkHttp3Utils.getInstance()
            .post(url, params, object : JsonCallback<MessageEventsBean?>() {
                // Errors only end the refresh and load-more spinners, without a message.
                override fun onError(call: Call, e1: IOException) {
                    refreshLayout!!.finishRefresh()
                    refreshLayout!!.finishLoadMore()
                }

                override fun onSuccess(response: MessageEventsBean?) {
                    cancelRequests()
                    refreshLayout!!.finishRefresh()
                    refreshLayout!!.finishLoadMore()
                    if (response == null) {
                        ToastUtil.showDefault(
                            this@BabyProTencentMessagePlayerActivity,
                            resources.getString(R.string.failed_to_get_data)
                        )
                        return
                    }
                    if (500713 == response.is_success) {
                        Router.jumpToLogin(mContext, true, true)
                    } else if (1 == response.is_success) {
                        // Page 1 replaces the list; later pages append to it.
                        if (pageNum == 1) {
                            allEventList.clear()
                        }
                        // The count is compared before this page is added. For example, with total
                        // 25 and 20 rows per page, page 1 advances pageNum to 2 and page 2
                        // advances it to 3.
                        if (allEventList.size < (response.data?.total ?: 0)) {
                            pageNum++
                        }
                        response.data?.data?.let { events ->
                            for (data1 in events) {
                                allEventList.add(data1)
                            }
                        }
                        // The private-permission filter runs over the whole accumulated list after
                        // every page.
                        if (allEventList.isNotEmpty() && isOpenPrivatePermission == 0) {
                            val iterator = allEventList.listIterator()
                            while (iterator.hasNext()) {
                                val next = iterator.next()
                                if (WatchTimeUtils.isInWatchTimeAt(next.eventTime, watchTimes)) {
                                    iterator.remove()
                                }
                            }
                        }
                        // isInit is passed through as the scroll choice: the selected row for a
                        // refresh, the last row for load-more.
                        refreshEventList(isInit)
                    }
                }
            })
    }

    /**
     * ALL copies every event. SLEEP_TRACKING gathers deep sleep, awake and light sleep events. Any
     * other value keeps exact matches on eventType. The original order is preserved.
     */
    private fun filterEvents(eventType: String) {
        eventList.clear()
        if (eventType == MessageType.ALL.eventTypeValue) {
            eventList.addAll(allEventList)
        } else if (eventType == MessageType.SLEEP_TRACKING.eventTypeValue) {
            for (mData in allEventList) {
                if (mData.eventType == MessageType.DEEP_SLEEP.eventTypeValue || mData.eventType == MessageType.BABYAWAKEN.eventTypeValue
                    || mData.eventType == MessageType.LIGHT_SLEEP.eventTypeValue
                ) {
                    eventList.add(mData)
                }
            }
        } else {
            for (mData in allEventList) {
                if (mData.eventType == eventType) {
                    eventList.add(mData)
                }
            }
        }
    }

    /**
     * Deletes one event on the server. On success, deleteEventAt runs before the row leaves
     * eventList, so its size check and neighbour choice still see the deleted row. The row is then
     * removed from both adapters and page 1 is reloaded.
     */
    private fun deleteBabyEvent(
        eventName: String,
        deviceId: String,
        eventId: String,
        adapterPosition: Int,
    ) {
        attachRequests()
        val json = DeviceRequestParams.signEventIds(deviceId, eventId)
        val url: String = ServerConfig.getServerPath("event/app/baby/delBabyEventByEventIds", 0)
        OkHttp3Utils.getInstance()
            .post(url, UrlParamUtil.toDataMap(json), object : JsonCallback<BaseBean?>() {
                override fun onError(call: Call, e1: IOException) {
                    cancelRequests()
                }

                override fun onSuccess(response: BaseBean?) {
                    cancelRequests()
                    if (response == null) {
                        ToastUtil.showDefault(
                            this@BabyProTencentMessagePlayerActivity,
                            resources.getString(R.string.failed_to_get_data)
                        )
                        return
                    }
                    if (500713 == response.is_success) {
                        Router.jumpToLogin(mContext, true, true)
                    } else if (1 == response.is_success) {
                        needRefresh = true
                        deleteEventAt(eventName, adapterPosition)
                        // 删除列表对应的数据
                        if (eventList.size > adapterPosition) {
                            eventList.removeAt(adapterPosition)
                            messageAdapter!!.notifyItemRemoved(adapterPosition)
                            timelineAdapter!!.notifyItemRemoved(adapterPosition)
                            // Rows after the removed one are rebound so their positions match
                            // eventList again.
                            messageAdapter!!.notifyItemRangeChanged(adapterPosition, eventList.size)
                            timelineAdapter!!.notifyItemRangeChanged(adapterPosition, eventList.size)
                        }
                        // 删除成功后，重新获取第一页的数据
                        loadEvents(this@BabyProTencentMessagePlayerActivity.deviceId, eventTime, true)
                    } else {
                        ToastUtil.showErrorCode(mContext, response.is_success)
                    }
                }
            })
    }

    /**
     * Queues three device delete commands for the clip. If this was the only row left, the screen
     * closes. If the deleted clip is the one playing, a neighbour is chosen and played: with 5
     * rows, deleting index 4 selects 3, and deleting index 1 selects 2.
     */
    private fun deleteEventAt(eventName: String, index: Int) {
        val startIndex = eventName.indexOf("/") + 1
        val taskId = eventName.substring(startIndex).substringBefore("_") + ".mp4"
        scheduleDelete(taskId, 3, true)

        if (eventList.size <= 1) {
            handleBack()
            return
        }

        if (taskId == fileName) {
            // 如果被删的下标刚好是最后的那个item，则固定选中上一个item
            selectedIndex =
                if (index != eventList.size - 1) {
                    index + 1
                } else {
                    index - 1
                }

            // The chosen index is only used when it falls inside the current list.
            selectedIndex.takeIf { it < eventList.size }?.let { validIndex ->
                eventList[validIndex].eventName.let { eventName2 ->
                    fileName = eventName2.substring(eventName2.indexOf("/") + 1)
                        .substringBefore("_") + ".mp4"
                    eventType = eventList[validIndex].eventType
                }
            }

            messageAdapter!!.notifySelectionChanged(selectedIndex)
            timelineAdapter!!.notifySelectionChanged(selectedIndex)
            titleLayout!!.setMiddleText(getEventTypeMessage(eventType))
            // The neighbour is only played if the stream is ready; otherwise only the selection
            // and title change.
            if (isStreamReady) {
                startPlay()
                updateSound(isSoundEnabled)
                videoPlayer!!.setVideoPlaying(true)
                handler?.sendEmptyMessage(HANDLER_PLAY_NORMAL)
            }
        }
    }

    /**
     * Full screen returns to portrait first. An open download popup is closed and its download
     * cancelled. Otherwise the refresh flag is returned to the caller and the back press is handed
     * to the dispatcher.
     */
    private fun handleBack() {
        if (videoPlayer?.isFullScreenMode() == true) {
            setPortrait()
        } else {
            val popup = alertPopup
            if (popup != null && popup.isShow) {
                alertPopup!!.dismiss()
                finishDownload(true)
                return
            }
            setResult(
                RESULT_OK,
                Intent().putExtra("isNeedMessageFragmentFresh", needRefresh),
            )
            onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Long-press opens edit mode only for permissionStatus 0. For any other value,
     * setEditMode(false) just restores the normal list state.
     */
    override fun setItemLongClick(view: View?) {
        if (!isEditMode) {
            setEditMode(permissionStatus == 0)
        }
    }

    /**
     * msgAllTv toggles between selecting every row and none, based on whether every row is already
     * checked.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when {
            v.id == R.id.msgAllTv -> {
                val checkedItems = timelineAdapter?.checkedItems
                if (checkedItems != null && checkedItems.size() == eventList.size) {
                    deleteTv!!.setTextColor(resources.getColor(R.color.pic_delete_red, null))
                    timelineAdapter?.selectAll(false)
                    allTv!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawableForDensity(
                            R.drawable.simcam_setting_new_checkbox_nonchecked,
                            0,
                            null
                        ),
                        null,
                        null,
                        null
                    )
                } else {
                    deleteTv!!.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
                    timelineAdapter?.selectAll(true)
                    allTv!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null),
                        null,
                        null,
                        null
                    )
                }
            }

            v.id == R.id.msgCancel -> {
                setEditMode(false)
            }

            // Over the video, this button leaves full screen. In portrait it only hides itself.
            v.id == R.id.iv_back_state -> {
                if (videoPlayer?.isFullScreenMode() == true) {
                    setPortrait()
                } else {
                    iv_back_state!!.visibility = View.GONE
                }
            }

            // Collects the eventIds of checked rows by position and joins them with
            // ScreenUtils.joinWithComma into one string. Nothing is sent when no row is checked.
            v.id == R.id.msgDelete -> {
                selectedIds = ArrayList()
                for (i in 0 until eventList.size) {
                    if (timelineAdapter!!.checkedItems.get(i)) {
                        selectedIds?.add(eventList[i].eventId)
                    }
                }
                if (selectedIds != null && selectedIds!!.size > 0) {
                    deleteEvents(deviceId, ScreenUtils.joinWithComma(selectedIds))
                }
            }

            // The sticky BackToLive event stays posted, so a subscriber that registers after this
            // screen closes still receives it.
            v.id == R.id.backToLive -> {
                handleBack()
                EventBus.getDefault().postSticky(KeyValueSlot("BackToLive", null))
            }
        }
    }

    /**
     * Edit mode shows the bottom menu and checkboxes and turns off swipe delete and
     * pull-to-refresh. Leaving it restores refresh and re-enables swipe only for permissionStatus
     * 0. Any open swipe menu is closed either way, and the delete colour follows the checked
     * count.
     */
    private fun setEditMode(enabled: Boolean) {
        if (enabled) {
            isEditMode = true
            menuLayout!!.visibility = View.VISIBLE
            timelineAdapter!!.setSelectionMode(true)
            messageRecyclerView!!.setSwipeItemMenuEnabled(false)
            refreshLayout!!.setEnableRefresh(false)
        } else {
            isEditMode = false
            menuLayout!!.visibility = View.GONE
            timelineAdapter!!.setSelectionMode(false)
            refreshLayout!!.setEnableRefresh(true)
            // 如果是普通用户，则不允许编辑删除
            messageRecyclerView!!.setSwipeItemMenuEnabled(permissionStatus == 0)
        }
        messageRecyclerView!!.smoothCloseMenu()
        if (timelineAdapter!!.checkedItems.size() != 0) {
            deleteTv!!.setTextColor(resources.getColor(R.color.pic_delete_red, null))
        } else {
            deleteTv!!.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
        }
    }

    /**
     * Batch delete on the server by comma-joined ids. A null response shows error code 0.
     */
    private fun deleteEvents(deviceId: String, eventId: String) {
        attachRequests()
        val json = DeviceRequestParams.signEventQuery(deviceId, eventId)
        val url: String = ServerConfig.getServerPath("event/event/delEventByEventIds", 0)
        OkHttp3Utils.getInstance()
            .post(url, UrlParamUtil.toDataMap(json), object : JsonCallback<BaseBean?>() {
                override fun onError(call: Call, e1: IOException) {
                    cancelRequests()
                }

                override fun onSuccess(response: BaseBean?) {
                    cancelRequests()
                    if (response != null && 500713 == response.is_success) {
                        Router.jumpToLogin(this@BabyProTencentMessagePlayerActivity, true, true)
                    } else if (response != null && 1 == response.is_success) {
                        needRefresh = true
                        val iterator = eventList.listIterator()
                        while (iterator.hasNext()) {
                            val next = iterator.next()
                            // The position is looked up before the row is removed, so it matches
                            // the adapter position being notified.
                            val position = eventList.indexOf(next)
                            if (selectedIds!!.contains(next.eventId)) {
                                // Each deleted row also queues device deletes and may move the
                                // selection or close the screen.
                                deleteEventAt(next.eventName, position)
                                iterator.remove()
                                allEventList.removeAt(position)
                                messageAdapter!!.notifyItemRemoved(position)
                                timelineAdapter!!.notifyItemRemoved(position)
                            }
                        }
                        // Edit mode is left before page 1 is reloaded.
                        setEditMode(false)
                        // 删除成功后，重新获取第一页的数据
                        loadEvents(this@BabyProTencentMessagePlayerActivity.deviceId, eventTime, true)
                    } else {
                        ToastUtil.showErrorCode(this@BabyProTencentMessagePlayerActivity, response?.is_success ?: 0)
                    }
                }
            })
    }

    // 两个列表联动滚动
    private fun syncRecyclerViewScroll(recyclerView1: RecyclerView?, recyclerView2: RecyclerView?) {
        recyclerView1!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    recyclerView2?.scrollBy(dx, dy)
                }
            }
        })
        recyclerView2!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    recyclerView1.scrollBy(dx, dy)
                }
            }
        })
    }

    private fun onRefresh(it: RefreshLayout) {
        loadEvents(deviceId, eventTime, true)
    }

    private fun onLoadMore(it: RefreshLayout) {
        loadEvents(deviceId, eventTime, false)
    }

    /**
     * Called once the play view has a surface. Playback starts from the current seek position and
     * the player view is shown.
     */
    override fun start(surface: Surface) {
        startPlay()
        handler?.sendEmptyMessage(HANDLER_PLAY_NORMAL)
    }

    /**
     * Each rendered frame sends HANDLER_PLAY_WHEN_PAUSED, which re-enables download and shows the
     * player once frame info exists.
     */
    override fun render() {
        handler?.sendEmptyMessage(HANDLER_PLAY_WHEN_PAUSED)
    }

    // 判断某个View在某个坐标是否在其内部
    private fun isTouchInside(view: View?, touchX: Float, touchY: Float): Boolean {
        if (view == null) return false
        val locariont = IntArray(2)
        // 获取View在屏幕上的位置
        view.getLocationOnScreen(locariont)
        val left = locariont[0]
        val top = locariont[1]
        val right = left + view.measuredWidth
        val bottom = top + view.measuredHeight
        // 判断是否触摸到了这个View
        return touchY in top.toFloat()..bottom.toFloat() &&
                touchX in left.toFloat()..right.toFloat()
    }

    /**
     * Refilters the rows, hands them to both adapters and reselects the current clip. If the clip
     * is missing, row 0 is clicked, which plays it through onEventItemClick. An empty result
     * leaves the adapters unchanged.
     */
    private fun refreshEventList(scrollTo: Boolean) {
        filterEvents(eventTypeValue)
        if (eventList.isNotEmpty()) {
            timelineAdapter!!.setData(eventList)
            messageAdapter!!.setData(eventList)
            val index = findEventIndex(fileName)
            if (index == -1) {
                messageAdapter?.performItemClick(0)
                return
            }
            messageAdapter!!.notifySelectionChanged(index)
            timelineAdapter!!.notifySelectionChanged(index)
            if (scrollTo) {
                // After a refresh, both lists scroll to the selected row 500 ms later. After
                // load-more, they jump to the last row instead.
                handler?.postDelayed({
                    messageRecyclerView!!.scrollToPosition(index)
                    timeLineRecyclerView!!.scrollToPosition(index)
                }, 500)
            } else {
                messageRecyclerView!!.scrollToPosition(eventList.size - 1)
                timeLineRecyclerView!!.scrollToPosition(eventList.size - 1)
            }
        }
    }

    /**
     * Rebuilds each row's clip name the same way as fileName and returns the first match. It
     * returns -1 if none matches or a name lacks "/" or "_".
     */
    private fun findEventIndex(taskId: String): Int {
        for ((index, item) in eventList.withIndex()) {
            val name = item.eventName
            if (name.contains("/") && name.contains("_")) {
                val itemTaskId = name.substring(name.indexOf("/") + 1).substringBefore("_")
                    .plus(".mp4")
                if (itemTaskId == taskId) {
                    return index
                }
            }
        }
        return -1
    }

    /**
     * Unknown event types fall back to ALL for the title text.
     */
    private fun getEventTypeMessage(eventType: String) = when (eventType) {
        MessageType.ALL.eventTypeValue -> MessageType.ALL
        MessageType.BABY_CRYING.eventTypeValue -> MessageType.BABY_CRYING
        MessageType.FACE_BOLCK.eventTypeValue -> MessageType.FACE_BOLCK
        MessageType.OUT_OF_FENCE.eventTypeValue -> MessageType.OUT_OF_FENCE
        MessageType.IN_DANGER.eventTypeValue -> MessageType.IN_DANGER
        MessageType.DEEP_SLEEP.eventTypeValue -> MessageType.DEEP_SLEEP
        MessageType.LIGHT_SLEEP.eventTypeValue -> MessageType.LIGHT_SLEEP
        MessageType.BABYAWAKEN.eventTypeValue -> MessageType.BABYAWAKEN
        MessageType.BABY_APPEARS.eventTypeValue -> MessageType.BABY_APPEARS
        else -> MessageType.ALL
    }.getEventMessage(mContext)

    /**
     * A count of 0 or less ends the retries. Each scheduled attempt resets the time label and seek
     * bar, and only the first attempt is sent immediately; the rest wait 10 s.
     */
    private fun scheduleDelete(taskId: String, taskCount: Int, immediately: Boolean) {
        val remainingTasks = taskCount
        if (remainingTasks > 0) {
            runOnUiThread { resetProgressView() }

            val deleteMessage = Message().apply {
                what = HANDLER_DELETE_MUXER_EVENT
                arg1 = remainingTasks
                obj = taskId
            }

            if (immediately) {
                handler?.sendMessage(deleteMessage)
            } else {
                val delayMillis = 10000L
                handler?.sendMessageDelayed(deleteMessage, delayMillis)
            }
        }
    }

    private fun resetProgressView() {
        videoPlayer!!.current?.text = "00:00"
        videoPlayer!!.seekBar?.progress = 0
    }

    /**
     * Stops the file transfer and reconnects to the device
     */
    private fun reconnect() {
        // Any file transfer is stopped before the connection is reset. Device init is posted 500
        // ms later through the Handler, so it is skipped if the Handler is gone.
        TencentIOT.getInstance().stopFile(productId)
        BabyProTencentApp.resetConnection()
        handler?.postDelayed({ BabyProTencentApp.initDevice() }, 500L)
    }

    private fun onTitleLeftClick(v: View?) {
        handleBack()
    }

    /**
     * Clicks are debounced by ClickUtils. isFileDownloaded also sets filePath, and the download
     * popup is only shown after storage permission is granted.
     */
    private fun onTitleRightClick(view: View?) {
        if (ClickUtils.isClickAllowed()) {
            if (!isFileDownloaded()) {
                PermissionHelper.requestStorage(this) { isGranted ->
                    if (isGranted) {
                        showDownloadPopup()
                    }
                }
            } else {
                ToastUtil.showDefault(
                    mContext,
                    resources.getString(R.string.file_downloaded)
                )
            }
        }
    }

    /**
     * Callbacks are removed and any download cancelled before the stream stops. Clearing
     * commandType means an error from this session does not block a download after resume.
     */
    override fun onPause() {
        super.onPause()
        resetDeviceState()
        TencentIOT.getInstance().stopStream()
        videoPlayer?.videoPlayView?.detach()
        videoPlayer!!.setVideoPlaying(false)
        commandType = ""
    }

    /**
     * Restore device status
     */
    private fun resetDeviceState() {
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        BabyProTencentApp.removeDeviceStatusCallback(deviceStatusCallback)
        // Cancels a running download and deletes its partial file; it does nothing when no
        // download is running.
        finishDownload(true)
    }

    /**
     * Callbacks are registered before the state check, so status changes caused by a reconnect
     * reach this screen. Sound is reapplied to the SDK each time.
     */
    override fun onResume() {
        super.onResume()
        registerDeviceCallbacks()
        checkDeviceChannelState()
        updateSound(isSoundEnabled)
    }

    /**
     * register channel and device
     */
    private fun registerDeviceCallbacks() {
        BabyProTencentApp.setCurrentActivity(this)
        BabyProTencentApp.addDeviceStatusCallback(deviceStatusCallback)
        TencentIOT.getInstance().registerCallback(commandCallback)
    }

    /**
     * 检查频道的状态
     */
    private fun checkDeviceChannelState() {
        // babyState 0 shows the offline panel. -1003 keeps the player visible and reconnects. Any
        // other value is treated as connected.
        when {
            camera?.babyState == 0 -> {
                showBabyOffline()
            }

            camera?.babyState == -1003 -> {
                handler?.sendEmptyMessage(HANDLER_PLAY_NORMAL)
                reconnect()
            }

            else -> {
                handleOtherBabyStateStub()
            }
        }
    }

    /**
     * Same steps as the CONNECTED branch of deviceStatusCallback, plus showing the player view.
     */
    private fun handleOtherBabyStateStub() {
        isStreamReady = true
        val surface = videoPlayer?.videoPlayView?.surface
        if (surface != null && surface.isValid) {
            val progress = videoPlayer?.seekBar?.progress ?: 0
            val max = videoPlayer?.seekBar?.max ?: 0
            if (progress < max) {
                startPlay()
                handler?.sendEmptyMessage(HANDLER_PLAY_NORMAL)
                videoPlayer?.setVideoPlaying(true)
            }
        }
    }

    /**
     * Required by RecyclerView.OnItemTouchListener; this screen only needs onInterceptTouchEvent.
     */
    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }

    /**
     * A leftward drag of more than 10 px removes the long-press listener, so swiping a row open
     * cannot enter edit mode. For example, a down at 300 and a move to 285 gives -15. Lifting the
     * finger restores it through the Handler. Returns false, so the list still handles every
     * touch.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val x = e.x.toInt()
        if (e.action == MotionEvent.ACTION_DOWN) {
            startX = x
        } else if (e.action == MotionEvent.ACTION_MOVE) {
            if (x - startX < -10) {
                messageAdapter!!.setCommonOnLongItemClickListener(null)
            }
        } else if (e.action == MotionEvent.ACTION_UP) {
            handler?.sendEmptyMessage(HANDLER_RESET_LONG_CLICK)
        }
        return false
    }

    /**
     * The back key is handled on release and always consumed here.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            videoPlayerKeyEvent()
            return true
        }

        return super.onKeyUp(keyCode, event)
    }

    /**
     * To handle back buttons for full screen video
     */
    private fun videoPlayerKeyEvent() {
        // Same order as handleBack: full screen first, then an open popup, then leaving the
        // screen.
        if (videoPlayer?.isFullScreenMode() == true) {
            setPortrait()
        } else if (alertPopup != null && alertPopup!!.isShow) {
            alertPopup!!.dismiss()
            finishDownload(true)
        } else {
            handleBack()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The insets padding and bar colours are reapplied after any configuration change.
        applyImmersionBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        messageRecyclerView!!.removeOnScrollListener(scrollListener)
        // Drops every pending message and runnable, including delete retries and delayed scrolls,
        // so none runs after the views are gone.
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Passes its argument straight to the player, which updateSound calls with the requested value
     * rather than the resolved one.
     */
    private fun setPlayerSound(mute: Boolean) {
        val player = videoPlayer
        if (player != null) {
            player.setSound(mute)
        }
    }

    /**
     * Replays from the current seek position. The player view is not forced visible while the
     * processing panel is active.
     */
    private fun resumePlayback() {
        startPlay()
        updateSound(isSoundEnabled)
        if (!isVideoProcessing) {
            handler?.sendEmptyMessage(HANDLER_PLAY_NORMAL)
        }
        videoPlayer!!.setVideoPlaying(true)
    }

    /**
     * Whether the file is downloaded
     */
    private fun isFileDownloaded(): Boolean {
        // Without a camera, the file counts as not downloaded and filePath is left unchanged.
        val currentCamera = camera ?: return false
        val paths = arrayOfNulls<String>(1)
        val fileDownloaded = FilePathUtil.createMediaFile(this, currentCamera.deviceId, this.fileName, paths)
        // The path is read back from the one-slot array passed to createMediaFile.
        filePath = paths[0]
        return fileDownloaded!!
    }

    /**
     * handle commandType pop window of progress
     */
    private fun showDownloadPopup() {
        // A second call while the popup is showing closes it. Cancelling the popup or pressing
        // back in it cancels the download and deletes the partial file.
        val popup = alertPopup
        if (popup != null && popup.isShow) {
            alertPopup!!.dismiss()
        } else {
            alertPopup = MusicListPopup.show(mContext, {
                finishDownload(true)
            }, object : SimpleCallback() {
                override fun onBackPressed(popupView: BasePopupView): Boolean {
                    finishDownload(true)
                    return super.onBackPressed(popupView)
                }

                override fun onDismiss(popupView: BasePopupView) {
                    super.onDismiss(popupView)
                }
            })
        }

        // If the device reported an error type and no frame info exists, the popup is closed and
        // no file is requested.
        if (!TextUtils.isEmpty(commandType) && !hasFrameInfo) {
            alertPopup!!.dismiss()
            return
        }
        videoPlayer!!.setVideoPlaying(false)
        sendMuxerEventCommand()
    }

    /**
     * Progress is only pushed while the popup is showing and is a
     * DeviceVideoDownloadProgressPopupView.
     */
    private fun updateDownloadProgress(receivedBytes: Int, fileSize: Int) {
        val popup = alertPopup
        if (popup != null && popup.isShow) {
            val dialog = alertPopup
            if (dialog is DeviceVideoDownloadProgressPopupView) {
                MusicListPopup.updateProgress(dialog, receivedBytes, fileSize)

            }
        }
    }

    /**
     * Initialize listener
     */
    private fun initListener() {
        // Connects the player controls, the seek bar and the surface render callbacks to this
        // screen, and sets the click targets handled in onClick.
        videoPlayer!!.setOnControlListener(controlListener)
        videoPlayer!!.setPermissionStatus(babyVoicePermission)
        videoPlayer!!.seekBar?.setOnSeekBarChangeListener(seekBarListener)
        videoPlayer!!.videoPlayView?.setOnSurfaceRenderListener(this)
        allTv!!.setOnClickListener(this)
        cancelTv!!.setOnClickListener(this)
        deleteTv!!.setOnClickListener(this)
        iv_back_state!!.setOnClickListener(this)
        backToLiveView!!.setOnClickListener(this)
    }

    /**
     * Initialize view
     */
    private fun initPlayerView() {
        // The Handler is created before the views are found, so messages from later setup steps
        // are delivered.
        handler = Handler(Looper.getMainLooper(), handlerCallback)
        initViews()
    }

    override fun initViews() {
        menuLayout = findViewById(R.id.msgMenuLayout)
        allTv = findViewById(R.id.msgAllTv)
        cancelTv = findViewById(R.id.msgCancel)
        deleteTv = findViewById(R.id.msgDelete)
        refreshLayout = findViewById(R.id.refreshLayout)
        timeLineRecyclerView = findViewById(R.id.timeLineRecyclerView)
        messageRecyclerView = findViewById(R.id.messageRecyclerView)
        babyOffLayout = findViewById(R.id.cl_baby_off)
        deviceStateIcon = findViewById(R.id.iv_device_state)
        deviceStateText = findViewById(R.id.tv_device_state)
        backToLiveView = findViewById(R.id.backToLive)
        iv_back_state = findViewById(R.id.iv_back_state)
        videoPlayer = findViewById(R.id.baby_pro_videoPlayer)
        contentLayout = findViewById(R.id.cl_content)
    }

    /**
     * Initialize title bar
     */
    private fun initTitleLayout() {
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        this.titleLayout = titleLayout
        titleLayout?.setMiddleText(getEventTypeMessage(eventType))

        titleLayout?.setOnLeftViewClickListener { view -> onTitleLeftClick(view) }
        titleLayout?.setOnRightViewClickListener { view -> onTitleRightClick(view) }
    }

    /**
     * Initialize SmartRefreshLayout
     */
    private fun initRefreshLayout() {
        refreshLayout!!.setEnableAutoLoadMore(true)
        refreshLayout!!.setOnRefreshListener(refreshListener)
        refreshLayout!!.setEnableLoadMore(true)
        refreshLayout!!.setOnLoadMoreListener(loadMoreListener)
    }

    /**
     * Initialize Timeline list
     */
    private fun initTimeLineRecyclerView() {
        // The timeline adapter receives menuWeight plus spacing, so initMenuRecyclerView must run
        // first or both values are still 0.
        timelineAdapter = TimelineAdapter(mContext, eventList, menuWeight + spacing)
        val linearLayoutManager = LinearLayoutManager(mContext)
        linearLayoutManager.orientation = RecyclerView.VERTICAL

        timeLineRecyclerView!!.layoutManager = linearLayoutManager
        timeLineRecyclerView!!.itemAnimator = DefaultItemAnimator()
        timeLineRecyclerView!!.adapter = timelineAdapter
        timelineAdapter!!.setClickCheckBoxListener(this)
    }

    /**
     * Initialize message list
     */
    private fun initMenuRecyclerView() {
        // Sets up the message list: swipe delete for permissionStatus 0, row taps that play a
        // clip, long-press for edit mode, and the touch listener that suppresses long-press while
        // swiping.
        menuWeight = resources.getDimensionPixelSize(R.dimen.dp_80)
        spacing = resources.getDimensionPixelSize(R.dimen.dp_13)
        messageRecyclerView!!.setSwipeItemMenuEnabled(permissionStatus == 0)
        val swipeMenuCreator = SwipeMenuCreator { leftMenu, rightMenu, position ->
            createSwipeMenu(leftMenu, rightMenu, position)
        }
        messageAdapter =
            MessageAdapter(mContext, eventList, menuWeight)
        messageAdapter!!.setCommonOnItemClickListener { itemView, position, o ->
            onEventItemClick(itemView, position, o)
        }
        messageAdapter!!.setCommonOnLongItemClickListener(this@BabyProTencentMessagePlayerActivity)
        // 删除事件
        messageRecyclerView!!.setSwipeMenuCreator(swipeMenuCreator)
        messageRecyclerView!!.setOnItemMenuClickListener { menuBridge, position -> onMenuItemClick(menuBridge, position) }
        messageRecyclerView!!.addOnScrollListener(scrollListener)
        messageRecyclerView!!.addOnItemTouchListener(this@BabyProTencentMessagePlayerActivity)

        val linearLayoutManager = LinearLayoutManager(mContext)
        linearLayoutManager.orientation = RecyclerView.VERTICAL

        messageRecyclerView!!.layoutManager = linearLayoutManager
        messageRecyclerView!!.itemAnimator = DefaultItemAnimator()
        // Adds spacing between rows, using the same spacing value included in the timeline
        // adapter's width.
        messageRecyclerView!!.addItemDecoration(SpacingItemDecoration(0, spacing))
        messageRecyclerView!!.adapter = messageAdapter
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun updateCheckState() {
        // The select-all icon is checked only when every row is checked. The delete text colour
        // follows whether any row is checked.
        if (timelineAdapter!!.checkedItems.size() == eventList.size) {
            allTv!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_checked, 0, null),
                null,
                null,
                null
            )
        } else {
            allTv!!.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawableForDensity(R.drawable.simcam_setting_new_checkbox_nonchecked, 0, null),
                null,
                null,
                null
            )
        }
        if (timelineAdapter!!.checkedItems.size() != 0) {
            deleteTv!!.setTextColor(resources.getColor(R.color.pic_delete_red, null))
        } else {
            deleteTv!!.setTextColor(resources.getColor(R.color.pic_delete_shadow_red, null))
        }
    }

    /**
     * If the device has audio calling permission, sound stays on
     *
     * @param mute requested sound state
     */
    fun updateSound(mute: Boolean) {
        // With babyVoicePermission 0, the requested value is used as is. With any other value,
        // only a request for true stays true and a request for false becomes true. For example,
        // babyVoicePermission 1 with request false gives isSoundEnabled true.
        if (this.babyVoicePermission == 0 || mute) {
            this.isSoundEnabled = mute
        } else {
            this.isSoundEnabled = true
        }

        TencentIOT.getInstance().setSound(this.isSoundEnabled)
        setPlayerSound(mute)
    }

    /**
     * what codes for handlerCallback; the values only need to be distinct from each other.
     */
    companion object {
        private const val HANDLER_PLAY_NORMAL = 1
        private const val HANDLER_PAUSE = 2
        private const val HANDLER_PLAY_WHEN_PAUSED = 3
        private const val HANDLER_STATUS_UPDATE = 4
        private const val HANDLER_CHANNEL_OFF = 5
        private const val HANDLER_BABY_OFF = 6
        private const val HANDLER_DELETE_MUXER_EVENT = 7
        private const val HANDLER_DEVICE_OFFLINE = 8
        private const val HANDLER_INVALID_FILE = 256
        private const val HANDLER_FILE_READ_ERROR = 257
        private const val HANDLER_CHANNEL_VIDEO_PROCESSING = 258
        private const val HANDLER_RECEIVE_DATA = 259
        private const val HANDLER_START_PLAYING = 260
        private const val HANDLER_EMPTY = 261
        private const val HANDLER_RESET_LONG_CLICK = 263
        private const val HANDLER_FRAME = 265
    }
}
