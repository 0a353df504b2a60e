package com.bridarex.baby2.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.blankj.utilcode.util.a_2
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby2.R
import com.bridarex.baby2.activity.Baby2SleepBreathingActivity
import com.bridarex.baby2.activity.Baby2VirtualFenceActivity
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.data.Baby2Data
import com.bridarex.baby2.widget.Baby2HeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.DeviceSDUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.util.DeviceStatusUtil
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import app.reminder.BabyRefreshEvent
import app.reminder.TextHolder
import kotlinx.coroutines.g_2
import listener.DialogActionListener
import notice.BreathNoticeDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Collections

class Baby2DeviceFragment : BaseDialogFragment(), View.OnClickListener,
    NoticeDialog.ControlListener,
    DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {
    /**
     * Status 0 shows the awake tip and allows SD formatting and breathing monitoring; any other
     * value gets the no-permission toast or hides them.
     */
    private var mPermissionStatus = 0//权限状态
    private var camera: IOTCamera? = null
    private lateinit var mIntentTurnDeviceSetting: ActivityResultLauncher<Intent>
    private lateinit var callback: Handler.Callback
    private lateinit var mCountDownTimer: CountDownTimer
    private lateinit var deviceStatusCallback: TencentIOT.OnDeviceStatusCallback
    private lateinit var commandCallback: TencentIOT.OnCommandCallback
    private var contentView: View? = null
    private var soundStatus = true // 声音播放
    private var isRecord = false
    private var isPrepareVoice = false
    /**
     * Sent to setCameraQuality as its decimal string, "4" by default.
     */
    private var cameraQuality = 4

    private var coverImage: ImageView? = null
    private var btnSleepMode: ImageView? = null
    private var imgStatus: ImageView? = null

    private var txtDeviceName: TextView? = null
    private var loadingDialog: Dialog? = null
    private var txtCameraName: TextView? = null

    private var mBackground: ImageView? = null

    private var sleepModeDialog: Dialog? = null

    private var confirmDialog: Dialog? = null

    private var loadingAnim: AnimationDrawable? = null
    private val wonderfulMomentList: MutableList<String> =
        Collections.synchronizedList(mutableListOf<String>())
    private lateinit var modeNames: Array<String>
    private var scaleIndex = 0
    private var layoutBottom: ConstraintLayout? = null
    private var mHeartChartView: Baby2HeartChart? = null
    private var txtHeartRate: TextView? = null

    private var cardPreview: CardView? = null
    private var cardMonitor: CardView? = null
    private var videoContainer: RelativeLayout? = null

    private var autoReloadLayout: ConstraintLayout? = null
    private var loadingLayout: LinearLayout? = null
    private var drawMenu: VerticalDrawerControlLayout? = null
    private var controlLayout: LinearLayout? = null

    private var mLayoutAwake: ConstraintLayout? = null
    private var mLayoutSleep: ConstraintLayout? = null
    private var txtMonitorTime: TextView? = null

    private var monitorScope: g_2? = null
    /**
     * -1 until the first rendered frame; render() sets it to 0.
     */
    private var runCount = -1
    private var handler: Handler? = null

    private var txtAwakeTip: TextView? = null
    private var txtSleepMode: TextView? = null

    private var newsDialog: DeviceController? = null
    private var popupView: BasePopupView? = null
    private var isOpenBreathMonitoring: String? = null
    private var isOpenAITracking: String? = null
    private var isOpenAIMode: String? = null

    private var isShowConnecting: Boolean = false
    private var isReconnecting: Boolean = false
    private var retryCount = 0
    /**
     * Always the inverse of the last state requested from setDrawMeunOpen.
     */
    private var auto = true

    /**
     * auto is updated even when there is no context or drawer. The drawer only animates when its
     * state differs from the request, so repeat calls don't re-run the animation.
     */
    private fun setDrawMeunOpen(open: Boolean) {
        auto = !open
        if (context != null && drawMenu != null) {
            if (!open) {
                if (drawMenu!!.isOpen()) {
                    // Density 0 asks for the drawable at the display's own density.
                    controlLayout!!.background = context.resources.getDrawableForDensity(
                        R.drawable.shape_ractangle_bottom_witer_rad15,
                        0,
                        null
                    )
                    drawMenu!!.animateClose()
                }
            } else {
                if (!drawMenu!!.isOpen()) {
                    controlLayout!!.setBackgroundColor(
                        context.resources.getColor(
                            R.color.white,
                            null
                        )
                    )
                    drawMenu!!.animateOpen()
                }
            }
        }
    }

    private fun showSleepingState() {
        hideLoadingState()
        mLayoutSleep!!.visibility = View.VISIBLE
        mLayoutAwake!!.visibility = View.INVISIBLE
        btnSleepMode!!.setImageResource(R.drawable.baby_device_sleeping_new)
        btnSleepMode!!.isEnabled = false
        // The awake tip is shown only for status 0; the label text is the same in both branches.
        if (mPermissionStatus == 0) {
            txtAwakeTip!!.visibility = View.VISIBLE
            txtSleepMode!!.text = resources.getString(R.string.baby_sleeping)
        } else {
            txtSleepMode!!.text = resources.getString(R.string.baby_sleeping)
            txtAwakeTip!!.visibility = View.GONE
        }
        if (isRecord) {
            stopSpeak()
        }
        if (isPrepareVoice) {
            startTalk()
        }
        hideFmTips()
        setSoundEnabled(true)
        monitorBackground(true)
    }

    private fun applySdCardState(state: String?) {
        // Only "1" and "2" count as abnormal; null, empty or any other value clears the stored SD
        // state and dismisses the status dialog.
        val abnormal: Boolean = state == "1" || state == "2"
        if (!abnormal) {
            DeviceSDUtils.clearSdState(camera?.deviceId)
            sleepModeDialog?.dismiss()
        } else {
            if (sleepModeDialog == null) {
                // The status dialog is built once and reused; its flag is true only for "1".
                sleepModeDialog = DeviceSDUtils.createSdStatusDialog(context, state == "1")
            }

            // The format prompt appears only for "2", for status 0, and only while confirmDialog
            // is still null.
            if (state == "2" && confirmDialog == null && mPermissionStatus == 0) {
                confirmDialog =
                    DeviceSDUtils.showSdExceptionDialog(context, camera?.deviceId) {
                        formatSdCard()
                    }
            }
        }
    }

    /**
     * This can run more than once, and EventBus throws if the same subscriber registers twice,
     * hence the check.
     */
    override fun getContentView(): View {
        if (!EventBus.getDefault().isRegistered((this))) {
            EventBus.getDefault().register((this))
        }
        // callback is lateinit and must be assigned before this point or the access throws.
        handler = Handler(Looper.getMainLooper(), callback)
        modeNames = mutableListOf<String>(
            context.getString(R.string.baby_fullscreen_scale),
            "16:9"
        ).toTypedArray()
        camera = Baby2App.getCamera()

        //请求权限
        if (!Settings.canDrawOverlays(L())) {
            mIntentTurnDeviceSetting = this.registerForActivityResult<Intent, ActivityResult>(
                ActivityResultContracts.StartActivityForResult()
            ) { result -> this@Baby2DeviceFragment.onActivityResult(result) }
        } else {
            registerFloatReceiver()
        }
        // The view is inflated once and reused, but views are looked up and bound again on every
        // call.
        if (contentView == null) {
            contentView =
                View.inflate(context, R.layout.baby2_fragment_device_unfullscreen, null)
        }
        initViews()
        bindViews()
        updateCameraInfo()

        autoReloadLayout =
            contentView?.findViewById<View>(R.id.autoReload) as ConstraintLayout?
        if (autoReloadLayout != null) {
            // Swallow clicks on the reload overlay
            autoReloadLayout!!.setOnClickListener { }
        }
        mHeartChartView!!.setChartPadding(12, 37, 12, 7)
        mHeartChartView!!.setParams(
            Color.parseColor("#EBF3FF"),
            false,
            Color.parseColor("#5F9BFF"),
            45,
            80,
            2950,
            40f
        )
        txtHeartRate!!.setText(R.string.baby_breathe_monitoring_tips_null)
        AspectRatioUtils.adjustSize(context, mLayoutAwake)
        AspectRatioUtils.adjustSize(context, mBackground)
        // Live view starts paused; onResume decides whether to start the preview.
        pauseLiveView(true)

        initListener()
        updateVoiceIcon(false)
        return contentView!!
    }

    override fun needRegisterEvents(): Boolean {
        return true
    }

    override fun onResume() {
        super.onResume()
        // When checkState() returns true nothing below runs, so no callbacks are registered and no
        // preview starts on this resume.
        if (checkState()) return
        HappyMusicApp.releasePlayer()
        TencentIOT.getInstance().registerCallback(commandCallback)
        Baby2App.setDeviceStatusCallback(deviceStatusCallback)
        loadSnapshotThumbnail()
        updateWatchTime()
        // -1003 shows the connecting state, 0 shows offline and returns before setSoundEnabled,
        // and any other value, including a null camera, starts the preview.
        when (camera?.babyState) {
            -1003 -> showStateConnecting()
            0 -> {
                showStateOffline()
                return
            }

            else -> {
                startPreview()
            }
        }
        setSoundEnabled(soundStatus)
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseAppResources()
        removeDeviceCallbacks()
        // Reset the value stored for this device when it no longer matches the current date
        if (SpUtils.getString(context, camera?.deviceId) != DateTimeHelper.currentDate()) {
            SpUtils.putString(context, camera?.deviceId, "")
        }
    }

    /**
     * Called on a rendered frame: runCount returns to 0, and 661 is sent only while a connect or
     * reconnect is in progress.
     */
    override fun render() {
        runCount = 0
        if (isShowConnecting || isReconnecting) {
            handler?.sendEmptyMessage(661)
        }
    }

    override fun start(surface: Surface) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMessageEvent(babyRefreshMessageEvent: BabyRefreshEvent) {
        if (babyRefreshMessageEvent.isRefresh) {
            loadMarvellousInfo()
        }
    }

    /**
     * Sticky, so a rename posted before registration is still delivered. It is removed after
     * handling so it isn't applied again on the next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun renameDeviceMessage(messageEvent: TextHolder) {
        camera!!.setName(messageEvent.text)
        txtDeviceName!!.text = camera?.getName()
        txtCameraName!!.text = camera?.getName()
        // A marquee-ellipsized TextView scrolls only while selected.
        txtDeviceName!!.isSingleLine = true
        txtDeviceName!!.isSelected = true
        EventBus.getDefault().removeStickyEvent(messageEvent)
    }

    private fun openFenceSetting() {
        val context = this.context ?: return
        val mContent = context.resources.getString(R.string.fence_dialog_tips01)
        val mCancel = context.resources.getString(R.string.Cancel)
        val mGetor = context.resources.getString(R.string.fence_dialog_tips_set)
        CommonDialog.create(context)
            .setContentAndColor(mContent, context.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(
                mCancel,
                context.resources.getColor(R.color.basis_gray, null)
            )
            .setConfirmTextAndColor(
                mGetor,
                context.resources.getColor(R.color.app_color, null)
            )
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    // If Baby2Data is missing the stream is refreshed instead of opening the fence
                    // screen.
                    recordState(false)
                    dialog.dismiss()
                    val app = Baby2App
                    if (app.getData() == null) {
                        refreshStream()
                        return
                    }
                    val data: Baby2Data = app.getData()!!
                    // AI mode "3" blocks the fence screen; any other mode is passed on under
                    // "mode".
                    if (android.text.TextUtils.equals(data.getCurAIMode(), "3")) {
                        ToastUtil.showBottom2(context, "该模式下无法设置虚拟围栏 ")
                    } else {
                        val bundle = Bundle()
                        val data1: Baby2Data = app.getData()!!
                        bundle.putString("mode", data1.getCurAIMode())
                        ActivityNavigator.startActivity(context, Baby2VirtualFenceActivity::class.java, bundle)
                    }
                }
            }).show()
    }

    /**
     * retryCount goes 0, 1, 2 across three reconnect attempts; the fourth call sees 3 and shows
     * the reload failure instead.
     */
    private fun retryConnect() {
        if (retryCount > 2) {
            showReloadFailed()
        } else {
            retryCount++
            isShowConnecting = false
            isReconnecting = true
            autoReloadLayout!!.visibility = View.VISIBLE
            loadingLayout!!.visibility = View.GONE
            updateVoiceIcon(soundStatus)
            stopPlayback()
            Baby2App.resetConnection()
            // reconnectDevice runs 500 ms after the connection reset, on the main looper.
            handler?.postDelayed({ reconnectDevice() }, 500)
        }
    }

    /**
     * isSleepOpen true shows the turn-off text and sends "SET_SLEEP_MODE,1"; false sends
     * "SET_SLEEP_MODE,0".
     */
    private fun openSetting(isSleepOpen: Boolean) {
        val context = this.context ?: return
        val mContent = context.resources.getString(
            if (isSleepOpen) R.string.camera_turn_off else R.string.camera_turn_on
        )
        val mCancel = resources.getString(R.string.Cancel)
        val mGetor = resources.getString(R.string.confirm)
        CommonDialog.create(context)
            .setContentAndColor(mContent, resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(
                mCancel,
                resources.getColor(R.color.basis_gray, null)
            )
            .setConfirmTextAndColor(
                mGetor,
                resources.getColor(R.color.app_color, null)
            )
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    // 发送睡眠模式指令
                    sendCommand("SET_SLEEP_MODE," + if (isSleepOpen) 1 else 0)
                    refreshStream()
                    applyTalkState(true)
                }
            }).show()
    }

    /**
     * Only position 0 is handled. For a VER of "20230101/1.2.3" the head 20230101 is above
     * 20220826, so "1.2.3" is saved. Without "/" nothing is saved. A head that isn't a number, or
     * is too long for an Int, is caught and nothing is saved.
     */
    override fun onDialogResult2(dialog: DialogFragment, position: Int) {
        dialog.w2()
        when (position) {
            0 -> {
                val app = Baby2App
                if (app.getData() == null) {
                    return
                }
                // VER may carry a second version after "/"
                val data: Baby2Data = app.getData()!!
                var version: String = data.getVER()
                var versionSE = ""
                if (!android.text.TextUtils.isEmpty(version)) {
                    if (version.contains("/")) {
                        versionSE = version.substringAfter("/")
                        version = version.substringBefore("/")
                    }
                    try {
                        if (version.toInt() > 20220826 && !android.text.TextUtils.isEmpty(
                                versionSE
                            )
                        ) {
                            saveFirmwareVersion(versionSE)
                        }
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: stream active, not recording (silent return), then permission status 0.
     * The activity only opens when all three pass.
     */
    private fun openBreatheMonitoring() {
        if (a_2.c(context)) {
            val dialog = BreathNoticeDialog()
            dialog.G2(false)
            dialog.Q2(t2(), "selriTro")
            dialog.setOnActionListener(object : BreathNoticeDialog.OnActionListener {
                override fun onConfirmClick(dialog: DialogFragment?) {
                    if (!this@Baby2DeviceFragment.isStreamingActive()) {
                        ToastUtil.showCenter(
                            context,
                            context.getString(R.string.device_not_online)
                        )
                        return
                    }
                    if (this@Baby2DeviceFragment.isRecordingActive) {
                        return
                    }
                    if (this@Baby2DeviceFragment.getPermissionStatus() != 0) {
                        ToastUtil.showBottom2(
                            this@Baby2DeviceFragment.context,
                            resources.getString(R.string.share_accout_no_permission)
                        )
                        return
                    }
                    dialog?.x2()
                    val app = Baby2App
                    // With no Baby2Data, breathe stays empty and isBreathOpen is false; only "1"
                    // counts as open.
                    var breathe = ""
                    if (app.getData() != null) {
                        val data: Baby2Data = app.getData()!!
                        breathe = data.getBE()
                    }
                    val bundle = Bundle()
                    bundle.putBoolean(
                        "isBreathOpen",
                        android.text.TextUtils.equals("1", breathe)
                    )
                    ActivityNavigator.startActivity(
                        this@Baby2DeviceFragment.L(),
                        Baby2SleepBreathingActivity::class.java,
                        bundle
                    )
                }

                override fun onDetailClick(dialog: DialogFragment?) {
                    dialog?.x2()
                    X5WebLauncher.openUrl(
                        this@Baby2DeviceFragment.L(),
                        "https://www.vendor.example/baby-plus-app/baby-plus-sleep-quality.html"
                    )
                }
            })
        }
    }

    private fun loadDeviceInfo() {
        loadingDialog()
        if (camera != null) {
            DeviceStatusUtil.setCameraQuality(
                camera!!.deviceName,
                camera!!.productId,
                cameraQuality.toString(),
                this::changeRoute,
                this::onCommandFailed
            )
        }
    }

    /**
     * Below 30 minutes the countdown starts; 30 or more does nothing.
     */
    private fun startCountdownIfNeeded(remainingMinutes: Int) {
        if (remainingMinutes < 30) {
            mCountDownTimer.start()
        }
    }

    private fun showStateConnecting() {
        setVideoRotation(100f)
        mLayoutSleep!!.visibility = View.GONE
        mLayoutAwake!!.visibility = View.VISIBLE
        updateVoiceIcon(soundStatus)
        stopPlayback()
        Baby2App.resetConnection()
        // clearUserData runs 500 ms after the connection reset.
        handler?.postDelayed({ clearUserData() }, 500)
    }

    /**
     * Each path becomes one looping 8000 ms frame with 1500 ms fades, so 3 paths make a 24 s
     * cycle. An empty list adds no frames and leaves the cover image unchanged, though the bottom
     * layout is still hidden.
     */
    private fun playWonderfulMoments() {
        layoutBottom!!.visibility = View.GONE
        loadingAnim = AnimationDrawable()
        try {
            for (path in wonderfulMomentList) {
                // decodeFile returns null for an unreadable file, which leaves that frame without
                // a bitmap rather than throwing.
                val bitmap = BitmapFactory.decodeFile(path)
                val bitmapDrawable = BitmapDrawable(resources, bitmap)
                val frame = 8000
                loadingAnim!!.addFrame(bitmapDrawable, frame)
                loadingAnim!!.isOneShot = false
                loadingAnim!!.setEnterFadeDuration(1500)
                loadingAnim!!.setExitFadeDuration(1500)
                coverImage!!.setImageDrawable(loadingAnim)
                loadingAnim!!.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * babyAge is stored under "babyAge" and may be null.
         */
        fun newInstance(babyAge: String?): Baby2DeviceFragment {
            val args = Bundle()
            args.putString("babyAge", babyAge)
            val fragment = Baby2DeviceFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

}
