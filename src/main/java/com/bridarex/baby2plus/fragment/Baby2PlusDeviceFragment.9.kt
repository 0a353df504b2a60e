package com.bridarex.baby2plus.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.activity.Baby2PlusSleepBreathingActivity
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.data.Baby2PlusData
import com.bridarex.baby2plus.widget.Baby2PlusHeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DirectionCommandBuilder
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.VitalRangeCheck
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.data.DeviceMsg
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import listener.ConfirmDialogListener
import notice.BreathNoticeDialog

class Baby2PlusDeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {
    private var deviceId: String? = null
    private var timerText: TextView? = null
    private var landscapeTimerText: TextView? = null
    private var orientation = 0
    private var scale = 0
    private var autoReloadLayout: ConstraintLayout? = null
    private var progressView: CricleProgressBarTextView? = null
    private var progressCount = 0
    private var hintView: TextView? = null
    private var awakeLayout: ConstraintLayout? = null
    private var bottomBar: LinearLayout? = null
    private var clBabyState: ConstraintLayout? = null
    private var deviceStatusIcon: ImageView? = null
    private var actionIcon: AppCompatImageView? = null
    private var closeIcon: ImageView? = null
    private var landscapeCloseIcon: ImageView? = null
    private var recordButton: ImageView? = null
    private var landscapeRecordButton: ImageView? = null
    private var btSpeak: ImageView? = null
    private var ivShare: ImageView? = null
    private var permissionLevel = 0
    private var breathRateText: TextView? = null
    private var temperatureText: TextView? = null
    private var humidityText: TextView? = null
    private var landscapeTemperatureText: TextView? = null
    private var landscapeHumidityText: TextView? = null
    private var offlineTextView: TextView? = null
    private var isLandscape = false
    private var isMonitoring = false
    private var isLoading = false
    private var isMuted = false
    private var isRecording = false
    private var retryCount = 0
    private var camera: IOTCamera? = null
    private var popupView: BasePopupView? = null
    private var handler: Handler? = null
    private var autoPlay = true
    private var breathStateTips: TextView? = null
    private var breathStateCover: ImageView? = null
    private var heartChart: Baby2PlusHeartChart? = null
    private var lastHeartDataTime: Long = 0
    private lateinit var deviceStatusCallback: TencentIOT.OnDeviceStatusCallback

    private fun setSleepMode(isSleep: Boolean) {
        val activity = hostActivity ?: return

        val title = activity.resources.getString(
            if (isSleep) R.string.camera_turn_off else R.string.camera_turn_on
        )
        val cancelText = resources.getString(R.string.Cancel)
        val confirmText = resources.getString(R.string.confirm)

        CommonDialog.getOrCreate(hostActivity)
            .setContentAndColor(
                title,
                resources.getColor(R.color.basis_black, null)
            )
            .setCancelTextAndColor(
                cancelText,
                resources.getColor(R.color.basis_gray, null)
            )
            .setConfirmTextAndColor(
                confirmText,
                resources.getColor(R.color.app_color, null)
            )
            .setListener(object : ConfirmDialogListener {

                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()

                    // Sleeping sends 1 and waking sends 0.
                    val sleepValue = if (isSleep) 1 else 0
                    sendCommand("SET_SLEEP_MODE,$sleepValue")
                    triggerStreamRefresh()
                    updateSleepView(true)
                }
            }).show()
    }

    private fun showSleepingState() {
        pauseMonitoring()

        clBabyState!!.visibility = View.VISIBLE
        awakeLayout!!.visibility = View.INVISIBLE
        deviceStatusIcon!!.setImageResource(R.drawable.baby_device_sleeping_new)
        deviceStatusIcon!!.isEnabled = false
        // Both branches set the same text. Only the owner (level 0) sees the hint.
        if (permissionLevel == 0) {
            hintView!!.visibility = View.VISIBLE
            offlineTextView!!.text = resources.getString(R.string.baby_sleeping)
        } else {
            offlineTextView!!.text = resources.getString(R.string.baby_sleeping)
            hintView!!.visibility = View.GONE
        }

        // An active recording and an active speak session are both toggled off before the sleeping
        // view settles.
        if (isRecording) {
            toggleRecord()
        }
        if (isMuted) {
            startSpeak()
        }

        hideFmTips()
        setSoundEnabled(true)
        setControlsClickable(true)
    }

    /**
     * 重试连接，超过重试次数后显示连接状态
     */
    private fun retryConnect() {
        // The counter runs 0, 1, 2 before reaching 3, so three reconnects are tried and the fourth
        // failure shows the connecting state.
        if (retryCount > 2) {
            showConnectingState()
        } else {
            retryCount++
            isLoading = false
            isMonitoring = true
            autoReloadLayout!!.visibility = View.VISIBLE
            bottomBar!!.visibility = View.GONE
            updateVoiceIcon(autoPlay)
            stopStreamingAll()
            // The connection is stopped first and restarted 500ms later. If handler is null, the
            // restart never happens.
            Baby2PlusApp.stopConnection()
            handler?.postDelayed({ Baby2PlusApp.startConnection() }, 500)
        }
    }

    private fun updateSpeakIcon(z: Boolean) {
        // In landscape the speak state is drawn on ivShare instead of btSpeak.
        if (isLandscape) {
            ivShare!!.setImageResource(if (z) R.drawable.live_view_iv_speak_disable else R.drawable.live_view_iv_speak_enable)

        } else {
            btSpeak!!.setImageResource(if (z) R.drawable.babypro_speak_press else R.drawable.babypro_speak_nonpress)
        }
    }

    /**
     * 显示通知Dialog
     */
    private fun showNoticeDialog(str: String?, str2: String?, str3: String?, str4: String?, str5: String?, str6: String?) {
        if (hostActivity == null) {
            return
        }
        // The controller check keeps a second notice dialog from stacking on one already created.
        if (com.blankj.utilcode.util.a_2.b(hostActivity) && controller == null) {
            controller = AppUpdateDialog.newInstance(str, str2, str3, str4, str5, str6, this)
            controller?.G2(false)
            controller?.showDialog(getParentFragmentManager(), "noticeDialog")
            drawerExpanded = false
        }
    }

    private var controller: AppUpdateDialog? = null
    private var drawerExpanded = false
    private var activityLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * 显示呼吸监测说明Dialog
     */
    private fun showSelriTroDialog() {
        if (com.blankj.utilcode.util.a_2.b(hostActivity)) {
            val breathDialog = BreathNoticeDialog()
            breathDialog.G2(false)
            breathDialog.showDialog(getParentFragmentManager(), "selriTro")
            breathDialog.setListener(object : BreathNoticeDialog.Listener {
                override fun onConfirm(dialogFragment: androidx.fragment.app.c_2?) {
                    // Checks run in this order: online, not operating, owner only. Any failure
                    // returns before the dialog is closed.
                    if (!isCameraOnline()) {
                        val context: Context = hostActivity!!
                        ToastUtil.show(context, context.getString(R.string.device_not_online))
                        return
                    }
                    if (isOperating()) {
                        return
                    }
                    if (permissionLevel != 0) {
                        ToastUtil.showDefault(
                            hostActivity, resources.getString(R.string.share_accout_no_permission)
                        )
                        return
                    }
                    dialogFragment?.x2()
                    // Missing device data counts as breath monitoring off, because only "1" sets
                    // isBreathOpen.
                    val be: String? = if (Baby2PlusApp.getDeviceData() != null) {
                        val data: Baby2PlusData = Baby2PlusApp.getDeviceData()!!
                        data.be
                    } else {
                        ""
                    }
                    val bundle = Bundle()
                    bundle.putBoolean("isBreathOpen", TextUtils.equals("1", be))
                    ActivityNavigator.startActivity(getActivity(), Baby2PlusSleepBreathingActivity::class.java, bundle)
                }

                override fun onLearnMore(dialogFragment: androidx.fragment.app.c_2?) {
                    dialogFragment?.x2()
                    X5WebLauncher.openUrl(
                        getActivity(),
                        "https://www.vendor.example/baby-plus-app/baby-plus-sleep-quality.html"
                    )
                }
            })
        }
    }

    /**
     * 发送云台方向控制指令：1 左、2 右、3 下，其余为上
     */
    private fun sendDirectionCommand(direction: Int) {
        // Shared accounts may steer only when the camera's permissionControl is "0". A null camera
        // blocks them.
        if (permissionLevel != 0) {
            if ("0" != camera?.permissionControl) {
                return
            }
        }
        if (isOperating()) {
            return
        }
        if (Baby2PlusApp.getDeviceData() == null) {
            return
        }
        val phone = SpUtils.getString(hostActivity, "PHONE")
        // Directions outside 0..3 are ignored, and 0 maps to UP. Nothing is sent without a stored
        // phone number.
        if (!TextUtils.isEmpty(phone) && direction >= 0 && direction < 4) {
            val data = Baby2PlusApp.getDeviceData()!!
            val directionName = when (direction) {
                1 -> "LEFT"
                2 -> "RIGHT"
                3 -> "DOWN"
                else -> "UP"
            }
            val command = DirectionCommandBuilder.buildDirectionCommand("31", directionName, phone, data.fh)!!
            sendCommand(command)
        }
    }

    private fun startCountdownIfNeeded(count: Int) {
        // Only counts under 30 start the timer. The count is not written here, so autoTimerCount
        // must already hold the starting value.
        if (count < 30) {
            countdownTimer.start()
        }
    }

    /**
     * A value of -1 means the count was never primed. If the timer starts in that state, the first
     * tick drops it below zero and the connecting state is shown at once.
     */
    private var autoTimerCount = -1
    /**
     * The countdown is driven by autoTimerCount, not by millisUntilFinished. Above 8 the label
     * shows the count minus 8, so a count of 20 reads "12秒". From 8 down the ring shows
     * count*100/30, so 6 gives 20%. Once the count drops below zero, onFinish is called directly.
     */
    private val countdownTimer: CountDownTimer = object : CountDownTimer(30000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            if (--autoTimerCount < 0) {
                onFinish()
            }else if (autoTimerCount <= 8) {
                progressView?.let {
                    var percentage = (autoTimerCount * 100.0 / 30).toFloat()
                    it.setProgressNum(percentage)
                }
            } else {
                progressView?.apply {
                    text = "${autoTimerCount - 8}秒"
                    initLabelText()
                }
            }
        }

        override fun onFinish() {
            showConnectingState()
        }
    }

    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            2 -> {
                val activity = hostActivity
                if (activity != null) {
                    ToastUtil.showTop(activity, resources.getString(R.string.toast_snapshot_ok))
                }
            }
            12 -> refreshPlayState()
            91 -> {
                // 录像计时，每秒刷新一次
                val seconds = msg.arg1
                val timeText = DateTimeHelper.formatDuration(seconds)
                val timerView = timerText
                if (timerView != null) {
                    val params = timerView.layoutParams as RelativeLayout.LayoutParams
                    // Below 3600 seconds the timer is 45dp wide, and from one hour on it is 70dp.
                    // Layout params are only reassigned when the width differs, so a layout pass
                    // is not requested every second.
                    if (seconds < 3600 && timerView.width != ScreenUtils.dpToPx(hostActivity, 45.0f)) {
                        params.width = ScreenUtils.dpToPx(hostActivity, 45.0f)
                        timerView.layoutParams = params
                    } else if (seconds >= 3600 && timerView.width != ScreenUtils.dpToPx(hostActivity, 70.0f)) {
                        params.width = ScreenUtils.dpToPx(hostActivity, 70.0f)
                        timerView.layoutParams = params
                    }
                }
                val currentTimerText = if (isLandscape) landscapeTimerText else timerText
                currentTimerText?.text = timeText
                // The record buttons are enabled again when the clock reaches 3 seconds.
                if (seconds == 3) {
                    recordButton!!.isEnabled = true
                    landscapeRecordButton!!.isEnabled = true
                }
                // Each tick schedules the next one with arg1+1. The recording clock keeps running
                // for as long as pending 91 messages stay on the handler.
                val message = Message()
                message.what = 91
                message.arg1 = seconds + 1
                handler?.sendMessageDelayed(message, 1000L)
            }
            661 -> {
                autoReloadLayout!!.visibility = View.GONE
                clBabyState!!.visibility = View.GONE
                awakeLayout!!.visibility = View.VISIBLE
                setControlsClickable(true)
                progressView?.setProgressNum(100.0f)
                pauseMonitoring()
                isMonitoring = false
                // The retry budget is reset here, so later failures get all their retries again.
                retryCount = 0
            }
            4 -> {
                // Every message advances the progress by one. With a target of 100 it stops at 99.
                // With any other target it climbs to 89, and the 90th message switches to the
                // connecting state.
                progressCount++
                val target = msg.obj as Float
                if (target == 100.0f) {
                    if (progressCount < 100.0f) {
                        progressView!!.setProgressNum(progressCount.toFloat())
                    }
                } else if (progressCount < 90.0f) {
                    progressView!!.setProgressNum(progressCount.toFloat())
                } else {
                    showConnectingState()
                }
            }
            5 -> {
                try {
                    startLiveView()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            6 -> {
                val data: Baby2PlusData? = Baby2PlusApp.getDeviceData()
                // When breath monitoring is not "1", the message is reported as unhandled.
                if ("1" != data?.be) {
                    return false
                }
                // 呼吸数据至少间隔3秒刷新一次
                if (lastHeartDataTime == 0L || System.currentTimeMillis() - lastHeartDataTime > 3000L) {
                    lastHeartDataTime = System.currentTimeMillis()
                    val breathRate = msg.arg1
                    heartChart!!.setData(breathRate)
                    // Below 0 means not sleeping, 0 to 6 means still detecting, 7 to 100 is shown
                    // as a rate, and above 100 means playing.
                    if (breathRate < 0) {
                        showBreathValue(false)
                        breathStateTips!!.setText(R.string.babypro2_breath_no_sleeping)
                        breathStateCover!!.background =
                            resources.getDrawableForDensity(R.drawable.baby2_breath_no_sleeping, 0, null)
                    } else if (breathRate <= 6) {
                        showBreathValue(false)
                        breathStateTips!!.setText(R.string.babypro2_breath_detecting)
                        breathStateCover!!.background =
                            resources.getDrawableForDensity(R.drawable.baby2_breath_detecting, 0, null)
                    } else if (breathRate <= 100) {
                        showBreathValue(true)
                        breathRateText!!.text = String.format("%1\$s次/分", breathRate)
                    } else {
                        showBreathValue(false)
                        breathStateTips!!.setText(R.string.babypro2_breath_playing)
                        breathStateCover!!.background =
                            resources.getDrawableForDensity(R.drawable.baby2_breath_playing, 0, null)
                    }
                }
            }
            8 -> {
                val deviceMsg = msg.obj as DeviceMsg
                // Destructuring is positional, so these names follow DeviceMsg's component order,
                // not its property names.
                val (humidity, temperature) = deviceMsg
                var temperatureValid = false
                // A value that cannot be parsed counts as invalid and is shown as "--".
                try {
                    temperatureValid = VitalRangeCheck.isValidAmbientTemperature(temperature.toFloat())
                } catch (e: Exception) {
                }
                var humidityValid = false
                try {
                    humidityValid = VitalRangeCheck.isValidPercentage(humidity.toFloat())
                } catch (e: Exception) {
                }
                var humidityStr = "--"
                val temperatureStr = if (temperatureValid) {
                    temperature + "℃"
                } else {
                    "--"
                }
                if (humidityValid) {
                    humidityStr = "$humidity%"
                }
                // Only one of the portrait and landscape pairs is visible, but both get the new
                // text, so a rotation shows current readings.
                temperatureText!!.visibility = if (isLandscape) View.GONE else View.VISIBLE
                humidityText!!.visibility = if (isLandscape) View.GONE else View.VISIBLE
                landscapeTemperatureText!!.visibility = if (isLandscape) View.VISIBLE else View.GONE
                landscapeHumidityText!!.visibility = if (!isLandscape) View.GONE else View.VISIBLE
                temperatureText!!.text = temperatureStr
                humidityText!!.text = humidityStr
                landscapeTemperatureText!!.text = temperatureStr
                landscapeHumidityText!!.text = humidityStr
                // Once readings arrive, the reload overlay is hidden.
                val reloadLayout = autoReloadLayout
                if (reloadLayout != null && reloadLayout.visibility == View.VISIBLE) {
                    autoReloadLayout!!.visibility = View.GONE
                }
            }
            9 -> {
                y2()
                updateDeviceInfo()
            }
        }
        return true
    }

    companion object {
        /**
         * 通过工厂方法统一创建 Fragment，并注入 babyAge
         */
        fun newInstance(babyAge: String?): Baby2PlusDeviceFragment {
            // babyAge goes into the arguments bundle so it survives the fragment being recreated.
            // It may be null.
            val fragment = Baby2PlusDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
    }
}
