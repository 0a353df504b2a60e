package com.bridarex.baby4.fragment

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.a_2
import com.google.gson.Gson
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.DirectionCommandBuilder
import com.bridarex.baselib.util.SpUtils
import com.bridarex.device.util.BackgroundImageHelper
import com.bridarex.device.util.DeviceAccessUtils
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.happy_music.activity.HappyMusicPlayActivity
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listener.DialogClickListener
import org.libpag.PAGImageView
import app.dialog2.FirmwareUpdateDialog
import app.dialog2.AppUpdateDialog

class Baby4DeviceFragment : BaseDialogFragment(), View.OnClickListener,
    AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {

    private val deviceController = BackgroundImageHelper()
    private val resolutionLabels =
        intArrayOf(
            R.string.baby_monitor_resolution_4k,
            R.string.baby_monitor_resolution_1080,
            R.string.baby_monitor_resolution_360
        )

    private var batteryText: TextView? = null
    private var batteryLevelText: TextView? = null
    private var cameraNameView: TextView? = null
    private var backgroundImage: ImageView? = null
    private var babyGuardLoadIcon: AppCompatImageView? = null
    private var babyGuardText: TextView? = null
    private var babyGuardTopText: TextView? = null
    private var alertTitleText: TextView? = null
    private var alertTipsText: TextView? = null
    private var babyGuardImage: PAGImageView? = null
    private var fmButtonLayout: RelativeLayout? = null
    private var fullTemperature: TextView? = null
    private var recordButton: AppCompatImageView? = null

    private var monitorView: TencentMonitor? = null
    private var babyStateLayout: ConstraintLayout? = null
    private var controlLayout3: ConstraintLayout? = null
    private var deviceStateText: TextView? = null
    private var deviceStateSubText: TextView? = null
    private var deviceStateIcon: AppCompatImageView? = null
    private var fullSpeakButton: AppCompatImageView? = null
    private var ivSpeakLegacy: ImageView? = null
    private var fullscreenButton2: AppCompatImageView? = null
    private val countDownTimer: CountDownTimer
    private val commandCallback: TencentIOT.OnCommandCallback

    private var connectionState = 0
    private var accountRole = 0
    private var permissionLevel = 0
    private var babyAge3: String? = null
    private var camera: IOTCamera? = null
    private var confirmDialog: AppUpdateDialog? = null
    private var firmwareDialog: FirmwareUpdateDialog? = null
    private var popupView: BasePopupView? = null
    private var handler: Handler? = null

    private var soundEnabled = true
    private var highQuality = true
    private var hasPendingUpdate = false
    private var controlsVisible = false
    private var isLandscape = false
    private var recording = false

    // Checks the shared watch-time permission, then always connects and starts the stream.
    private fun checkWatchPermission() {
        try {
            val permissionBean = Gson().fromJson(babyAge3, SetPermissionBean::class.java)
            val watchTimeUtils = WatchTimeUtils
            if (permissionBean != null && permissionBean.isPrivate == 0 &&
                watchTimeUtils.isInWatchTime(watchTimeUtils.getCurrentTime(), permissionBean.watchtime)
            ) {
                sendRefreshEvent()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        } finally {
            TencentIOT.Companion.getInstance().registerCallback(commandCallback)
            PushManager.pushNoticeShare(
                SpUtils.getString(
                    mActivity,
                    "USERUID"
                ),
                camera?.getDeviceId(),
                camera?.getShareName()
            )
            accessDevice()
            getSaveQuality().let { data ->
                val qualityIndex = data.first
                val streamKey = data.second
                lifecycleScope.launch(Dispatchers.Main) {
                    setQualityFromIndex(

                                qualityIndex
                            )
                }
                TencentIOT.Companion.getInstance().startStream(monitorView, streamKey, 0, soundEnabled)
            }
            queryDeviceStates()
        }
    }

    // Directions 0..3 map to UP, LEFT, RIGHT, DOWN.
    private fun sendPtzCommand(direction: Int) {
        if (permissionLevel != 0 && "0" != camera?.getPermissionControl()) {
            return
        }
        if (handleSleepingState()) {
            return
        }
        if (Baby4App.getBaby4Data() == null) {
            return
        }
        val phone = SpUtils.getString(mActivity, "PHONE")
        if (TextUtils.isEmpty(phone)) {
            return
        }
        if (direction < 0 || direction >= 4) {
            return
        }
        val data = Baby4App.getBaby4Data()!!
        val command = when (direction) {
            0 -> "UP"
            1 -> "LEFT"
            2 -> "RIGHT"
            3 -> "DOWN"
            else -> "UP"
        }
        val baseCommand = DirectionCommandBuilder.buildDirectionCommand("37", command, phone, data.getFH())!!
        sendCommand(baseCommand)
    }

    private fun showSleepModeDialog(sleepOn: Boolean) {
        val context = mActivity ?: return
        val message =
            context.resources.getString(if (sleepOn) R.string.camera_turn_off else R.string.camera_turn_on)
        CommonDialog.getOrCreate(mActivity).setContentAndColor(
            message,
            getColorCompat(
                        R.color.basis_black
                    )
        ).setCancelTextAndColor(
                resources.getString(R.string.Cancel),
                getColorCompat(R.color.basis_gray)
            ).setConfirmTextAndColor(
                resources.getString(R.string.confirm),
                getColorCompat(R.color.app_color)
            ).setListener(object : DialogClickListener {

                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    sendCommand(
                                "SET_SLEEP_MODE," + if (sleepOn) 1 else 0
                            )
                    queryDeviceStates()
                    applySound(true)
                }
            }).show()
    }

    private fun getColorCompat(colorRes: Int): Int {
        return mActivity.resources.getColor(colorRes, null)
    }

    private fun onMusicClick() {
        if (accountRole == 1) {
            showMessage(0, R.string.share_accout_no_permission)
        } else if (!handleSleepingState()) {
            if (isBabyStateOn()) {
                openMusicPlayer(HappyMusicPlayActivity::class.java)
            } else {
                showMessage(2, R.string.camera_connet)
            }
        }
    }

    private fun showSleepingState() {
        hideThumbnail()
        babyStateLayout!!.visibility = View.VISIBLE
        controlLayout3!!.visibility = View.INVISIBLE
        deviceStateIcon!!.setImageResource(R.drawable.baby_device_sleeping_new)
        deviceStateIcon!!.isEnabled = false
        if (permissionLevel == 0) {
            deviceStateSubText!!.visibility = View.VISIBLE
            deviceStateText!!.text = resources.getString(R.string.baby_sleeping)
        } else {
            deviceStateText!!.text = resources.getString(R.string.baby_sleeping)
            deviceStateSubText!!.visibility = View.GONE
        }
        if (recording) {
            toggleRecording()
        }
        if (controlsVisible) {
            toggleIntercom()
        }
        hideFmTips()
        setSound3(true)
        setViewsClickable(true)
        updateLoadingViews(true)
    }

    private fun accessDevice(source: String = "accessDevice") {
        camera?.let { camera ->
            DeviceAccessUtils.checkAccess(mActivity as AppCompatActivity, camera.getDeviceId(), camera.getDeviceType(), camera.getOriginalUid(), source)
        }
    }

    private fun showLiveView() {
        startProgress(100.0f)
        babyStateLayout!!.visibility = View.GONE
        controlLayout3!!.visibility = View.VISIBLE
        applySoundState(soundEnabled)
        stopPlayback()
        Baby4App.onLiveViewShown()
        handler?.postDelayed({ Baby4App.onLiveViewReady() }, 500L)
    }

    private fun updateSpeakIcon(muted: Boolean) {
        if (isLandscape) {
            fullSpeakButton!!.setImageResource(if (muted) R.drawable.live_view_iv_speak_disable else R.drawable.live_view_iv_speak_enable)
        } else {
            ivSpeakLegacy!!.setImageResource(if (muted) R.drawable.babypro_speak_press else R.drawable.babypro_speak_nonpress)
        }
    }

    private fun getDrawableCompat(drawableRes: Int): Drawable? {
        return resources.getDrawableForDensity(drawableRes, 0, null)
    }

    private fun hideFmTips() {
        if (fmButtonLayout?.visibility != View.VISIBLE) {
            return
        }
        fmButtonLayout!!.visibility = View.GONE
        batteryText?.setText(A0(R.string.baby_FM_tips))
        batteryLevelText?.setText(A0(R.string.baby_FM_tips))
        deviceController.stop()
    }

    private fun showNoticeDialog(
        title: String,
        description: String,
        cancelText: String,
        confirmText: String,
        url: String,
        md5: String
    ) {
        if (mActivity == null || !a_2.b(mActivity) || confirmDialog != null) {
            return
        }
        val dialog =
                AppUpdateDialog.newInstance(
                    title, description, cancelText, confirmText, url, md5,
                    this
                )
        confirmDialog = dialog
        dialog?.G2(false)
        confirmDialog?.O2(getParentFragmentManager(), "noticeDialog")
        hasPendingUpdate = false
    }

    private fun setFullScreen() {
        val dialog4 = controlLayout3!!.layoutParams
        dialog4.width = -1
        dialog4.height = -1
        controlLayout3!!.layoutParams = dialog4
        val dialog3 = fullscreenButton2!!.layoutParams
        dialog3.width = -1
        dialog3.height = -1
        fullscreenButton2!!.layoutParams = dialog3
        val dialog2 = monitorView!!.layoutParams
        dialog2.width = -1
        dialog2.height = -1
        monitorView!!.layoutParams = dialog2
        loadThumbnail()
        setFullscreen(true)
        getActivity()?.requestedOrientation = 0
        getActivity()?.window?.addFlags(1024)
        confirmDialog?.w2()
        firmwareDialog?.w2()
        applyVideoScale(MMKV.defaultMMKV().decodeInt("VideoScale", 0))
    }

    private fun updateLoadingViews(sleeping: Boolean) {
        babyGuardLoadIcon?.visibility = View.VISIBLE
        babyGuardImage?.visibility = View.GONE
        babyGuardTopText?.let { view ->
            view.text = ""
            view.visibility = View.INVISIBLE
        }
        babyGuardText?.text = w0(if (sleeping) R.string.baby_sleeping else R.string.baby_loading)
        alertTitleText?.text = w0(if (sleeping) R.string.baby_sleeping2 else R.string.baby_loading_title)
        alertTipsText?.text = w0(if (sleeping) R.string.baby_sleeping else R.string.baby_loading)
    }

    private fun startCountDown(retryCount: Int) {
        if (retryCount < 30) {
            countDownTimer.start()
        }
    }

    companion object {


        fun newInstance(babyAge3: String): Baby4DeviceFragment {
            val fragment = Baby4DeviceFragment()
            val args = Bundle()
            args.putString("babyAge", babyAge3)
            fragment.g2(args)
            return fragment
        }
    }
}
