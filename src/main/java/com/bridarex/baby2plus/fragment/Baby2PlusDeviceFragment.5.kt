package com.bridarex.baby2plus.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.f_2
import com.blankj.utilcode.util.j_2
import com.google.gson.Gson
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.decoding.floatWindow.FloatWindowReceiver
import com.bridarex.device.widget.ControlView
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import upgrade.UpgradeChecker
import upgrade.UpgradeHelper

// This file shows part of the Baby2PlusDeviceFragment class. This part holds the factory method,
// the sound and recording controls, permission parsing, the click and layout wiring, the
// float window receiver registration, the watch time check and the view lookups.
// Members used here but declared in other parts:
//   constructor Baby2PlusDeviceFragment()
//   fun sendCommand(s: String, z: Boolean = false)
//   fun saveQuality(state: Int)
//   fun setControlsClickable(enabled: Boolean)
//   fun bindControlListeners()
//   fun setupDragCallback()
//   fun exitPage()
//   fun updateControlVisibility()
//   fun updateVoiceIcon(enabled: Boolean)
class Baby2PlusDeviceFragment : BaseDialogFragment(), View.OnClickListener, UpgradeHelper.UpdateListener,
    UpgradeChecker.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {
    private var ivBack: ImageView? = null
    private var deviceStatusIcon: ImageView? = null
    private var btnRecord: ButtonM? = null
    private var rootView: View? = null

    private var backButton: ImageView? = null
    private var hintView: TextView? = null
    private var actionButton: ButtonM? = null
    private var btnStop: ButtonM? = null
    private var timerText: TextView? = null
    private var landscapeTimerText: TextView? = null
    private var recordLayout: RelativeLayout? = null
    private var recordOverlay: RelativeLayout? = null
    private var fullScreenButton: ImageView? = null
    private var landscapeBar: RelativeLayout? = null
    private var clFullscreenBottom: ConstraintLayout? = null
    private var cardPlayer: CardView? = null
    private var closeIcon: ImageView? = null
    private var ivBackVideo: ImageView? = null
    private var controlView: ControlView? = null
    private var controlLayout: LinearLayout? = null
    private var fullScreen: ImageView? = null
    private var ivShare: ImageView? = null
    private var btVideoRecord: ImageView? = null
    private var ivLocalVoice: ImageView? = null
    private var btPicture: ImageView? = null
    private var btSpeak: ImageView? = null
    private var btVoice: ImageView? = null
    private var landscapeTemperatureText: TextView? = null
    private var landscapeHumidityText: TextView? = null
    private var reviewView: TextView? = null
    private var btnMenuReset: AppCompatTextView? = null
    private var btnMenuFence: AppCompatTextView? = null
    private var musicCheckText: TextView? = null
    private var controlContainer: View? = null
    private var fmParlorLayout: LinearLayout? = null
    private var cardLeft: CardView? = null
    private var breathCard: CardView? = null
    private var sleepCard: CardView? = null
    private var cardBottom: CardView? = null
    private var babyModeCard: CardView? = null
    private var floatWindow: ImageView? = null
    private var tvLabelM: TextView? = null
    private var controlOverlayView: ImageView? = null
    private var floatWindowIcon: ImageView? = null
    private var rlBottomBar: RelativeLayout? = null
    private var isMuted = false
    private var ivNext: ImageView? = null
    private var isRecording = false
    private var lastTickTime: String = ""

    // Permission flags parsed from the permission JSON
    private var musicEnabled = 0
    private var connectionState = 0
    private var allowSpeakEnabled = 0
    private var breathMode = 0
    private var accountPermission = 0


    private var handler: Handler? = null
    private var monitor: TencentMonitor? = null
    private var autoPlay = true
    private var isLandscape = false
    private var retryCount = 0
    private var camera: IOTCamera? = null
    private var popupView: BasePopupView? = null
    private var deviceId: String? = null

    companion object {
        /**
         * The age goes into the arguments bundle, which the framework restores when it recreates
         * the fragment.
         */
        fun newInstance(babyAge: String?): Baby2PlusDeviceFragment {
            val fragment = Baby2PlusDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun showErrorToast(state: Int, messageResId: Int) {
        // The quality state is saved even when no activity is attached; only the toast is skipped.
        saveQuality(state)
        val context: Context? = mActivity
        if (context != null) {
            ToastUtil.showTop(context, context.resources.getString(messageResId))
        }
    }

    private fun setSoundEnabled(enabled: Boolean) {
        // A non-zero accountPermission forces sound on whatever is asked, while the icon still
        // follows the requested value.
        autoPlay = if (accountPermission != 0) true else enabled
        TencentIOT.getInstance().sound = autoPlay
        updateVoiceIcon(enabled)
    }

    private fun toggleRecord() {
        val context = mActivity ?: return
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showDefault(context, getString(R.string.tips_no_sdcard))
            return
        }
        if (!isRecording) {
            // lastTickTime holds this recording's file path, used again when stopping.
            lastTickTime = FilePathUtil.createVideoFilePath(context, camera?.deviceId)
            j_2.j(lastTickTime)
            isRecording = true
            updateRecordUi(true, "00:00")
            // isRecording and the "00:00" UI are set before startRecord; any non-zero result rolls
            // both back.
            if (TencentIOT.getInstance().startRecord(lastTickTime) != 0) {
                ToastUtil.showCenter(this.context, getString(R.string.toast_record_error))
                j_2.l(lastTickTime)
                isRecording = false
                updateRecordUi(false, "")
            } else {
                val msg = Message()
                msg.what = 91
                msg.arg1 = 0
                while (true) {
                    if (handler != null && handler!!.sendMessage(msg)) break
                }
            }
        } else {
            isRecording = false
            val result = TencentIOT.getInstance().stopRecord()
            // Pending messages with what 91, queued when recording starts, are dropped so none
            // arrive after recording has stopped.
            handler?.removeMessages(91)
            MediaFileDBUtils.notifyVideoChanged(lastTickTime)
            if (result == 0) {
                ToastUtil.showTop(context, context.resources.getString(R.string.toast_record_ok))
            } else {
                j_2.l(lastTickTime)
                ToastUtil.showTop(context, context.resources.getString(R.string.toast_record_fail))
            }
            updateRecordUi(false, "")
        }
    }

    private fun applyPermissions(json: String?) {
        if (!TextUtils.isEmpty(json)) {
            // Gson throws JsonSyntaxException on malformed JSON, and this method does not catch
            // it.
            val permission = Gson().fromJson(json, SetPermissionBean::class.java)
            // Any non-zero permission value is stored as 1, so these flags are only ever 0 or 1.
            musicEnabled = if (permission.music != 0) 1 else 0
            connectionState = if (permission.marvellous != 0) 1 else 0
            allowSpeakEnabled = if (permission.allowSpeak != 0) 1 else 0
            breathMode = if (permission.collect != 0) 1 else 0
        } else {
            musicEnabled = 0
            connectionState = 0
            breathMode = 0
        }
    }

    /**
     * Locks on the fragment so two callers cannot interleave their four commands.
     */
    @Synchronized
    private fun requestBabyData() {
        sendCommand("CHECK_ONLINE")
        // The mode comes from the app's data first, then from the camera, then defaults to 0.
        val rawMode = Baby2PlusApp.getBaby2PlusData()?.curAIMode
            ?: camera?.babyMode ?: 0
        sendCommand("AIModePage,$rawMode")
        sendCommand("GetAIMode")
        sendCommand("GET_MP3_PLAYINFO") // 获取当前播放歌曲的信息
    }

    private fun updateVideoLayout(landscape: Boolean) {
        val clParams = cardPlayer!!.layoutParams as ConstraintLayout.LayoutParams
        val nextParams = ivNext!!.layoutParams as ConstraintLayout.LayoutParams
        if (landscape) {
            // -1 is MATCH_PARENT, so the card spans the parent's width in both orientations.
            clParams.width = -1
            // The ratio set in portrait is left on the params, but ConstraintLayout only applies
            // it when a side is 0, so a fixed height wins. 103 dp is 309 px at density 3.
            clParams.height = ScreenUtils.dpToPx(context, 103f)
            nextParams.topMargin = ScreenUtils.dpToPx(context, 10f)
            nextParams.bottomMargin = ScreenUtils.dpToPx(context, 10f)
        } else {
            clParams.width = -1
            clParams.height = 0
            // Height 0 with the "h,16:9" ratio makes ConstraintLayout derive height from width: a
            // 1080 px wide card gets 1080 * 9 / 16 = 607.5, about 608 px.
            clParams.dimensionRatio = "h,16:9"
            nextParams.topMargin = ScreenUtils.dpToPx(context, 25f)
            nextParams.bottomMargin = ScreenUtils.dpToPx(context, 25f)
        }
        cardPlayer!!.layoutParams = clParams
        ivNext!!.layoutParams = nextParams
    }

    private fun observeWatchTime() {
        // Leaves the page when the watch time check reports true.
        WatchTimeUtils.checkPermissionJson(deviceId) { value -> if (value) exitPage() }
    }

    /**
     * Every view here is dereferenced with !!, so findViews and the other lookups must run first
     * or this throws.
     */
    private fun bindListeners() {
        floatWindow!!.visibility = View.VISIBLE
        controlOverlayView!!.visibility = View.VISIBLE
        fullScreen!!.setOnClickListener(this)
        floatWindow!!.setOnClickListener(this)
        controlOverlayView!!.setOnClickListener(this)
        btnRecord!!.setOnClickListener(this)
        btVideoRecord!!.setOnClickListener(this)
        btSpeak!!.setOnClickListener(this)
        btVoice!!.setOnClickListener(this)
        monitor!!.setOnSurfaceRenderListener(this)
        btPicture!!.setOnClickListener(this)
        musicCheckText!!.setOnClickListener(this)
        fullScreenButton!!.setOnClickListener(this)
        ivBack!!.setOnClickListener(this)
        deviceStatusIcon!!.setOnClickListener(this)
        cardPlayer!!.setOnClickListener(this)
        backButton!!.setOnClickListener(this)
        hintView!!.setOnClickListener(this)
        setControlsClickable(false)
        ivBackVideo!!.setOnClickListener(this)
        floatWindowIcon!!.setOnClickListener(this)
        ivLocalVoice!!.setOnClickListener(this)
        ivShare!!.setOnClickListener(this)
        actionButton!!.setOnClickListener(this)
        btnStop!!.setOnClickListener(this)
        closeIcon!!.setOnClickListener(this)
        sleepCard!!.setOnClickListener(this)
        cardBottom!!.setOnClickListener(this)
        landscapeBar!!.setOnClickListener(this)
        clFullscreenBottom!!.setOnClickListener(this)
        controlLayout!!.isFocusable = false
        btnMenuReset!!.setOnClickListener(this)
        btnMenuFence!!.setOnClickListener(this)
        reviewView!!.setOnClickListener(this)
        breathCard!!.setOnClickListener(this)
        cardLeft!!.setOnClickListener(this)
        fmParlorLayout!!.setOnClickListener(this)
        babyModeCard!!.setOnClickListener(this)
        // A view keeps one click listener, so this replaces the fragment as cardPlayer's listener
        // set above.
        cardPlayer!!.setOnClickListener(clickListener)
        rlBottomBar!!.setOnClickListener(clickListener)
        bindControlListeners()
        setupDragCallback()
        monitor!!.setOnClickListener { updateControlVisibility() }
        tvLabelM!!.setOnClickListener { X5WebLauncher.open(context) }
    }


    private fun updateRecordUi(isRecording: Boolean, time: String) {
        // Both record buttons stay disabled while recording. Only the current orientation's timer
        // and overlay change, so the other keeps its last state.
        btVideoRecord!!.setEnabled(!isRecording)
        floatWindowIcon!!.setEnabled(!isRecording)
        if (isLandscape) {
            landscapeTimerText!!.text = time
            recordOverlay!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            floatWindowIcon!!.setImageResource(if (isRecording) R.drawable.live_view_iv_record_disable else R.drawable.live_view_iv_record_enable)
        } else {
            timerText!!.text = time
            recordLayout!!.visibility = if (isRecording) View.VISIBLE else View.GONE
            btVideoRecord!!.setImageResource(if (isRecording) R.drawable.simcam_window_video_press else R.drawable.simcam_window_video_nonpress)
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private fun registerFloatReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.bridarex.cn.aiothd.action.FLOATWINDOW")
        // Context.RECEIVER_EXPORTED exists from API 33, so older releases use the overload without
        // flags. Exported means broadcasts from other apps reach the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            // Nothing is registered while the fragment has no context.
            context?.registerReceiver(FloatWindowReceiver.getInstance(), filter, Context.RECEIVER_EXPORTED)
        } else {
            context?.registerReceiver(FloatWindowReceiver.getInstance(), filter)
        }
    }



    private val clickListener = f_2.c_2 { view ->
        val id = view.id
        // In full screen only the landscape controls hide controlView; otherwise only the portrait
        // ones do. full_float_window is in both lists.
        if (monitor!!.isFullScreen()) {
            if (id == R.id.btn_full_snapshot || id == R.id.ll_fullscreen_bottom || id == R.id.btn_full_videoRecord || id == R.id.btn_full_speak || id == R.id.full_float_window) {
                controlView!!.setVisibility(View.GONE)
                controlLayout!!.isFocusable = true
            }
        } else if (id == R.id.btn_record || id == R.id.btn_speak || id == R.id.btn_voice || id == R.id.btn_picture || id == R.id.fullscreen || id == R.id.float_window || id == R.id.full_float_window || id == R.id.ivBack) {
            controlView?.setVisibility(View.GONE)
            controlLayout?.isFocusable = true
        }
    }

    private fun findViews() {
        // Field names differ from layout ids (closeIcon is btn_full_snapshot, floatWindowIcon is
        // btn_full_videoRecord, ivShare is btn_full_speak); clickListener matches the ids.
        controlOverlayView = rootView?.findViewById(R.id.full_float_window)
        clFullscreenBottom = rootView?.findViewById(R.id.ll_fullscreen_bottom)
        landscapeBar = rootView?.findViewById(R.id.rl_fullscreen_title)
        closeIcon= rootView?.findViewById(R.id.btn_full_snapshot)
        floatWindowIcon = rootView?.findViewById(R.id.btn_full_videoRecord)
        ivShare = rootView?.findViewById(R.id.btn_full_speak)
        ivLocalVoice = rootView?.findViewById(R.id.btn_local_voice)
        actionButton = rootView?.findViewById(R.id.qualitychange_bt)
        btnStop = rootView?.findViewById(R.id.videoScale)
        landscapeTimerText = rootView?.findViewById(R.id.fullRecord_time)
        recordOverlay = rootView?.findViewById(R.id.fullRecord_layout)
        ivBackVideo = rootView?.findViewById(R.id.fullback_video)
        controlView = rootView?.findViewById(R.id.landscapeControl)
        landscapeTemperatureText = rootView?.findViewById(R.id.fullTemperature)
        landscapeHumidityText = rootView?.findViewById(R.id.fullHumidity)
        btnStop?.visibility = View.VISIBLE
    }
}
