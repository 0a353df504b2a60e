package com.bridarex.baby4.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.f_2
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.util.BackgroundImageHelper
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import config.AppConfig
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import storage.KvStore

class Baby4DeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {

    // UI组件
    private var monitorView: TencentMonitor? = null
    private var coverImage: ImageView? = null
    private var backButton: AppCompatImageView? = null
    private var modeButton: ButtonM? = null
    private var faceCard: CardView? = null
    private var sleepIcon: AppCompatImageView? = null
    private var cardFmParlor: CardView? = null
    private var albumCard: CardView? = null
    private var alarmCard: CardView? = null
    private var lullabyCard: CardView? = null
    private var cardFm: CardView? = null
    private var fenceMenuButton: AppCompatTextView? = null
    private var helpText: TextView? = null
    private var cardElderlyFm: CardView? = null
    private var elderlyMusicCheckText: TextView? = null
    private var musicCheckText: TextView? = null
    private var deviceAlias: String? = null
    private var deviceStateIcon: AppCompatImageView? = null
    private var scrollView: ScrollView? = null
    private var controlLayout: RelativeLayout? = null
    private var controlLayout2: RelativeLayout? = null
    private var bottomControlLayout: ConstraintLayout? = null
    private var controlLayout3: ConstraintLayout? = null
    private var backgroundImage: ImageView? = null
    private var bottomBarLayout: LinearLayout? = null
    private var dividerView: View? = null
    private var deviceStateSubText: TextView? = null
    private var ivSpeakLegacy: ImageView? = null
    private var controlButton2: ImageView? = null
    private var lightIcon: ImageView? = null
    private var errorText: TextView? = null
    private var voiceButton: ImageView? = null
    private var backButton2: ImageView? = null
    private var qualityButton: ButtonM? = null
    private var videoScaleButton: ButtonM? = null
    private var resetMenuButton: AppCompatTextView? = null
    private var drawMaskIcon: AppCompatImageView? = null
    private var recordButton: AppCompatImageView? = null
    private var fullSnapshotButton: AppCompatImageView? = null
    private var cameraIcon: AppCompatImageView? = null
    private var fullscreenButton: AppCompatImageView? = null
    private var fullSpeakButton: AppCompatImageView? = null
    private var localVoiceButton: AppCompatImageView? = null
    private var backIcon: AppCompatImageView? = null
    private var fullFloatWindowButton: AppCompatImageView? = null
    private var fullLightIcon: AppCompatImageView? = null
    private var cameraNameView: TextView? = null
    private var bottomBar: LinearLayout? = null
    private var controlBar: LinearLayout? = null
    private var nightIcon: ImageView? = null
    private var sleepCard: CardView? = null
    private var batteryText2: TextView? = null

    // 弹窗相关
    private var popupView: BasePopupView? = null
    private var handler: Handler? = null
    private var rootView: View? = null

    // 数据相关
    private var camera: IOTCamera? = null
    private var cameraTag: String? = null
    private var permissionLevel = 0
    private var babyAge4 = ""
    private var isCameraOn = false
    private var audioOn = false
    private var controlsVisible = false
    private var soundEnabled = true

    companion object {

        /**
         * The age is stored under the "babyAge" argument key and may be null; the fragment must be
         * built through this method for the argument to be present.
         */
        fun newInstance(babyAge: String?): Baby4DeviceFragment {
            val fragment = Baby4DeviceFragment()
            val args = Bundle()
            args.putString("babyAge", babyAge)
            fragment.arguments = args
            return fragment
        }
    }

    // Text resources for the quality options, indexed by the saved quality value
    private val qualityTextIds = intArrayOf(
        R.string.baby_monitor_resolution_4k, R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )
    /**
     * Starts at 1, the 1080 entry of qualityTextIds, until a saved or chosen quality replaces it.
     */
    private var qualityIndex = 1
    private val connectTimer = TencentTimer()
    private val retryTimer = TencentTimer()
    private var autoTimerCount = -1
    private var isFirmwareChecked = false
    private val deviceController = BackgroundImageHelper()


    // 事件监听器
    private val clickListener = object : f_2.c_2 {}
    private val commandCallback = object : TencentIOT.OnCommandCallback {}

    /**
     * The index must be 0..2 to match qualityTextIds. It is persisted before the buttons are
     * updated, so an out-of-range value is saved and then throws on the array lookup.
     */
    private fun setQuality(i2: Int) {
        MMKV.defaultMMKV().encode("baby2_save_quality", i2)
        qualityIndex = i2
        modeButton!!.setText(qualityTextIds[i2])
        qualityButton!!.setText(qualityTextIds[i2])
    }

    /**
     * Posts message 4 carrying the boxed Float progress. It is dropped silently while handler is
     * null.
     */
    private fun sendProgressMessage(progress: Float) {
        val message = Message()
        message.what = 4
        message.obj = progress
        handler?.sendMessage(message)
    }

    private fun refreshSleepIconVisibility() {
        sleepIcon?.visibility = if (AppConfig.isSimpleMode()) View.GONE else View.VISIBLE
    }

    private fun updateDeviceState() {
        // Nothing is refreshed until device data exists.
        val data = Baby4App.getBaby4Data() ?: return
        // The mode is pushed to the camera on a GetAIMode reply, when no camera is bound, or when
        // the camera's mode differs. With no camera, only message 9 is sent.
        if ("GetAIMode" == data.REQUEST_CMD || camera == null || camera!!.babyMode != data.curAIMode.toInt()) {
            camera?.setBabyMode(data.curAIMode.toInt())
            handler?.sendEmptyMessage(9)
        }
        updateAiModeText()
        setSleepViewState("1" == data.YSGN)
        handler?.sendEmptyMessage(12)
        if ("CHECK_UPDATE" == data.REQUEST_CMD || "CHECK_ONLINE" == data.REQUEST_CMD) {
            cameraTag = data.FIRMWARE
            // The firmware check relies on deviceAlias from an earlier VER reply, because it is
            // assigned further down. On the first reply the alias may still be empty and the check
            // is skipped.
            if ("1" == cameraTag && permissionLevel == 0) {
                backgroundImage!!.visibility = View.VISIBLE
                if (!deviceAlias.isNullOrEmpty()) checkFirmwareUpdate(deviceAlias)
            } else {
                backgroundImage!!.visibility = View.GONE
                if (!isFirmwareChecked) checkAppUpdate()
            }

            if (data.VER.isNotEmpty()) {
                val currentCamera = Baby4App.getCurrentCamera()
                // With no current camera, the key ends in "null".
                val key = "baby_firmware_version_30_" + currentCamera?.deviceId
                val version: String
                // For "A/B/C", the alias becomes "A" and the version becomes "C". Without a "/",
                // the whole string is the version and the alias keeps its old value.
                if (data.VER.contains("/")) {
                    deviceAlias = data.VER.substringBefore("/")
                    version = data.VER.substringAfterLast("/")
                } else {
                    version = data.VER
                }
                KvStore.getInstance().putString(key, version)
                // The share dialog appears only while nothing is saved for this camera's id.
                if (TextUtils.isEmpty(SpUtils.getString(mActivity, camera?.deviceId)))
                    showShareDialog(data.VER, data.DEVID)
            }
        }

        // SD_STATE "1" or "2" shows the cover image. Any other value, including empty, hides it.
        if ("1" != data.SD_STATE && "2" != data.SD_STATE) {
            coverImage!!.visibility = View.GONE
            if (permissionLevel != 0) {
                dividerView!!.visibility = View.VISIBLE
                // The layout params are reassigned so the new 45dp width takes effect; only
                // mutating them would not request a layout.
                var layoutParams = dividerView!!.layoutParams as RelativeLayout.LayoutParams
                layoutParams.width = resources.getDimensionPixelSize(R.dimen.dp_45)
                dividerView!!.layoutParams = layoutParams
            } else dividerView!!.visibility = View.GONE
        } else {
            coverImage!!.visibility = View.VISIBLE
            dividerView!!.visibility = View.VISIBLE
            var layoutParams2: RelativeLayout.LayoutParams? = null
            if (permissionLevel != 0) {
                layoutParams2 = dividerView!!.layoutParams as RelativeLayout.LayoutParams
                layoutParams2.width = resources.getDimensionPixelSize(R.dimen.dp_20)
                dividerView!!.layoutParams = layoutParams2
            } else {
                // At permission level 0, the name view's margin is shifted instead of the
                // divider's width.
                layoutParams2 = cameraNameView!!.layoutParams as RelativeLayout.LayoutParams
                layoutParams2.leftMargin = resources.getDimensionPixelSize(R.dimen.dp_20)
                cameraNameView!!.layoutParams = layoutParams2
            }
        }

        // An empty DRAW_MASK leaves the icon as it was.
        if (data.DRAW_MASK.isNotEmpty()) {
            val drawableId = if ("1" == data.DRAW_MASK) R.drawable.set_open_icon
            else R.drawable.set_shut_icon
            // A density of 0 selects the drawable for the current configuration's density.
            drawMaskIcon?.background = resources.getDrawableForDensity(drawableId, 0, null)
        }

        checkSdCardDialog()
        updateSignalFromState(data.WIFI_SIGNAL)
        deviceController.setFmMode(data.FM_MODE)
        deviceController.setEndPlayTime(data.END_PLAYTIME)
        updateMusicState(data.MUSIC_APPEASING, data.APPEASE)
    }

    private fun startLive() {
        // Audio is reset and the auto timer started before the activity and network checks, so
        // both happen even when live start is abandoned.
        audioOn = false
        startAutoTimer()
        val fragmentActivity = mActivity ?: return
        if (!ScreenUtils.isNetworkConnected(fragmentActivity)) {
            showMessage(0, R.string.no_net)
            return
        }
        startProgress(100.0f)
        loadMarvellousInfo()
        checkWatchPermission()
        setSound3(soundEnabled)
        updateSpeakIcon(controlsVisible)
        setPlayEnabled(true)
    }

    private fun hideDividerView() {
        dividerView?.visibility = View.GONE
    }

    /**
     * Only night mode rebuilds the bottom bar and hides sleepIcon. Switching back does not restore
     * either.
     */
    private fun applyLayoutMode(isNight: Boolean) {
        controlBar?.visibility = if (isNight) View.GONE else View.VISIBLE
        cardElderlyFm?.visibility = if (isNight) View.VISIBLE else View.GONE
        // INVISIBLE, not GONE, so the control layout still holds its space.
        controlLayout?.visibility = if (isNight) View.INVISIBLE else View.VISIBLE
        lullabyCard?.visibility = if (isNight) View.GONE else View.VISIBLE
        rootView?.findViewById<LinearLayout?>(R.id.secondLayout)?.visibility =
            if (isNight) View.GONE else View.VISIBLE
        recordButton?.visibility = if (isNight) View.GONE else View.VISIBLE
        fullSnapshotButton?.visibility = if (isNight) View.GONE else View.VISIBLE
        nightIcon?.visibility = if (isNight) View.GONE else View.VISIBLE
        fullscreenButton?.visibility = if (isNight) View.GONE else View.VISIBLE
        lightIcon?.visibility = if (isNight) View.GONE else View.VISIBLE
        localVoiceButton?.visibility = if (isNight) View.GONE else View.VISIBLE
        musicCheckText?.visibility = if (isNight) View.GONE else View.VISIBLE
        elderlyMusicCheckText?.visibility = if (isNight) View.GONE else View.VISIBLE
        rootView?.findViewById<View?>(R.id.musicLine)?.visibility =
            if (isNight) View.GONE else View.VISIBLE
        rootView?.findViewById<View?>(R.id.musicElderlyLine)?.visibility =
            if (isNight) View.GONE else View.VISIBLE
        // The padding is in raw pixels, not dp.
        scrollView?.setPadding(0, 0, 0, if (isNight) 100 else 0)
        val layoutParams = faceCard?.layoutParams as ConstraintLayout.LayoutParams?
        if (layoutParams != null) {
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                // The face card is 200dp tall in night mode and 103dp otherwise.
                layoutParams.height = ScreenUtils.dpToPx(fragmentActivity, (if (isNight) 200 else 103).toFloat())
                faceCard?.layoutParams = layoutParams
            }
        }
        if (isNight) {
            // The bar is cleared first because addView throws if a view already has a parent. The
            // three views must not be attached elsewhere.
            bottomBarLayout?.removeAllViews()
            bottomBarLayout?.addView(voiceButton)
            bottomBarLayout?.addView(ivSpeakLegacy)
            bottomBarLayout?.addView(controlButton2)
            sleepIcon?.visibility = View.GONE
        }
    }

    private fun resetTimer() {
        retryTimer.stop()
        // -1 marks that no auto-timer count is running.
        autoTimerCount = -1
        isCameraOn = false
    }

    /**
     * Synchronized on the fragment so that command batches from different threads are not
     * interleaved.
     */
    @Synchronized
    private fun queryDeviceStates() {
        sendCommand("GET_4K_Enable")
        sendCommand("CHECK_ONLINE")
        val data = Baby4App.getBaby4Data()
        // The mode comes from device data, then the camera, then 0.
        val mode = data?.curAIMode ?: camera?.babyMode ?: 0
        sendCommand("AIModePage,$mode")
        sendCommand("GetAIMode")
        sendCommand("GET_MP3_PLAYINFO")
        sendCommand("GET_PWM_LED")
    }

    private fun setPlayEnabled(e: Boolean) {
        // All three flags change together, so the card cannot be reached by touch or by focus
        // while disabled.
        cardFmParlor!!.apply {
            isEnabled = e
            isClickable = e
            isFocusable = e
        }
    }

    private fun stopTimerTask() = connectTimer.stop()

    /**
     * Every view used here is dereferenced with !!, so this must run only after all the views are
     * bound.
     */
    private fun bindClickListeners() {
        backIcon!!.visibility = View.VISIBLE
        fullLightIcon!!.visibility = View.VISIBLE
        backButton!!.setOnClickListener(this)
        backIcon!!.setOnClickListener(this)
        fullLightIcon!!.setOnClickListener(this)
        modeButton!!.setOnClickListener(this)
        nightIcon!!.setOnClickListener(this)
        ivSpeakLegacy!!.setOnClickListener(this)
        voiceButton!!.setOnClickListener(this)
        monitorView!!.setOnSurfaceRenderListener(this)
        fullscreenButton!!.setOnClickListener(this)
        musicCheckText!!.setOnClickListener(this)
        elderlyMusicCheckText!!.setOnClickListener(this)
        controlButton2!!.setOnClickListener(this)
        backButton2!!.setOnClickListener(this)
        deviceStateIcon!!.setOnClickListener(this)
        faceCard!!.setOnClickListener(this)
        sleepIcon!!.setOnClickListener(this)
        batteryText2!!.setOnClickListener(this)
        // Views are bound as not clickable here, until something enables them.
        setViewsClickable(false)
        cameraIcon!!.setOnClickListener(this)
        recordButton!!.setOnClickListener(this)
        fullFloatWindowButton!!.setOnClickListener(this)
        fullSpeakButton!!.setOnClickListener(this)
        qualityButton!!.setOnClickListener(this)
        videoScaleButton!!.setOnClickListener(this)
        fullSnapshotButton!!.setOnClickListener(this)
        cardFmParlor!!.setOnClickListener(this)
        alarmCard!!.setOnClickListener(this)
        cardElderlyFm!!.setOnClickListener(this)
        sleepCard!!.setOnClickListener(this)
        controlLayout2!!.setOnClickListener(this)
        bottomControlLayout!!.setOnClickListener(this)
        bottomBarLayout!!.isFocusable = false
        resetMenuButton!!.setOnClickListener(this)
        fenceMenuButton!!.setOnClickListener(this)
        deviceStateSubText!!.setOnClickListener(this)
        lullabyCard!!.setOnClickListener(this)
        cardFm!!.setOnClickListener(this)
        bottomBar!!.setOnClickListener(this)
        albumCard!!.setOnClickListener(this)
        lightIcon!!.setOnClickListener(this)
        localVoiceButton!!.setOnClickListener(this)
        // This replaces the fragment-wide listener set on faceCard above.
        faceCard!!.setOnClickListener(clickListener)
        controlLayout!!.setOnClickListener(clickListener)
        setupDrawerCallback()
        setupControlListeners()
        monitorView!!.setOnClickListener { onCloseClick(it) }
        monitorView?.setOnLongClick { x, y -> onDragged(x, y) }
        helpText!!.setOnClickListener { onHelpClick(it) }
    }
}
