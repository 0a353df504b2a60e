package com.bridarex.baby2new.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby2new.R
import com.bridarex.baby2new.activity.Baby2NewVirtualFenceActivity
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.DeviceSDUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DirectionCommandBuilder
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.VitalRangeCheck
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.tencent_iot.data.DeviceMsg
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import listener.DialogActionListener
import result.ResultLauncher

class Baby2NewDeviceFragment : BaseDialogFragment(), View.OnClickListener,
    DeviceController.DeviceControlListener, NoticeDialog.DeviceListener,
    TencentMonitor.OnSurfaceRenderListener {
    private var permissionStatus = 0
    private var deviceState: TextView? = null
    private var deviceStateSub: TextView? = null
    private var progressLayout: LinearLayout? = null
    private var loadingView2: CricleProgressBarTextView? = null
    private var progressCount = 0
    private var loadingLayout: ConstraintLayout? = null
    private var temperatureText: TextView? = null
    private var batteryText: TextView? = null
    private var deviceFullAction: AppCompatImageView? = null
    private var sdcardDialog: Dialog? = null
    private var controlIcon: AppCompatImageView? = null
    private var formatDialog: Dialog? = null
    private var textFullRecordTime: TextView? = null
    private var buttonM: ButtonM? = null
    private var cameraIndex = 0
    private var speakCount = 0
    private var imageVideo: ImageView? = null
    private var imageMic: ImageView? = null
    private var statusView: TextView? = null
    private var batteryTextLarge: TextView? = null
    private var isFullScreen = false
    private lateinit var launcher: ResultLauncher<Intent?>
    var mCamera: IOTCamera? = null
    private var guideDialog: BasePopupView? = null
    private var videoContainer: ConstraintLayout? = null
    private var controlLayout3: ConstraintLayout? = null
    private var mHandler: Handler? = null
    private var deviceStateIcon: AppCompatImageView? = null
    private var retryTimes = 0
    private var isConnected = false
    private var isWaiting = false
    private var isMuted = false
    private var recordTime: TextView? = null
    var isMonitoring = false
    private var autoPlay = true
    private var babyAge = ""

    /**
     * 根据SD卡状态显示或关闭提示弹窗
     */
    private fun updateSdCardDialog(sdStatus: String?) {
        // Only statuses "1" and "2" show the SD card prompt; null or any other value clears the
        // stored state for this device.
        if ("1" == sdStatus || "2" == sdStatus) {
            // Built once and then reused, so the flag passed here reflects the status at first
            // creation.
            if (sdcardDialog == null) {
                sdcardDialog = DeviceSDUtils.createSdStatusDialog(context, "1" == sdStatus)
            }
            if ("2" == sdStatus) {
                // The format prompt appears only for status "2", only once, and only when
                // permissionStatus is 0. Confirming it sends FORMAT_SDCARD.
                if (null == formatDialog && permissionStatus == 0) {
                    formatDialog = DeviceSDUtils.showSdExceptionDialog(
                        context, mCamera?.deviceId
                    ) { sendCommand("FORMAT_SDCARD") }
                }
            }
        } else {
            DeviceSDUtils.clearSdState(mCamera?.deviceId)
            // Dismissed but still referenced, so a later status "1" or "2" does not create a new
            // dialog.
            if (sdcardDialog != null) sdcardDialog!!.dismiss()
        }
    }

    private fun showFenceDialog() {
        if (context == null) {
            return
        }
        val fenceMessage = context.resources.getString(R.string.fence_dialog_tips01)
        val fenceCancel = context.resources.getString(R.string.Cancel)
        val fenceConfirm = context.resources.getString(R.string.fence_dialog_tips_set)
        CommonDialog.getOrCreate(context)
            .setContentAndColor(fenceMessage, context.resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(fenceCancel, context.resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(fenceConfirm, context.resources.getColor(R.color.app_color, null))
            .setPersistent(true)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    // Unmutes before the dialog closes and the fence screen may open.
                    setMuteState(false)
                    dialog.dismiss()
                    // Without baby data the fence screen is not opened; the device state is synced
                    // instead.
                    if (Baby2NewApp.getBabyData() == null) {
                        syncDeviceState()
                        return
                    }
                    val data = Baby2NewApp.getBabyData()!!
                    // AI mode "3" blocks fence setup.
                    if (TextUtils.equals(data.curAIMode, "3")) {
                        ToastUtil.showBottom2(
                            context,
                            "该模式下无法设置虚拟围栏 "
                        )
                        return
                    }
                    val bundle = Bundle()
                    bundle.putString("mode", Baby2NewApp.getBabyData()!!.curAIMode)
                    ActivityNavigator.openActivity(
                        context, Baby2NewVirtualFenceActivity::class.java,
                        bundle
                    )
                }
            }).show()
    }

    /**
     * 设置设备状态
     *
     */
    private fun setDeviceState(isOff: Boolean) {
        if (context == null) {
            return
        }
        val contentText =
            context.resources.getString(if (isOff) R.string.camera_turn_off else R.string.camera_turn_on)
        val cancelText = resources.getString(R.string.Cancel)
        val confirmText = resources.getString(R.string.confirm)
        CommonDialog.getOrCreate(context)
            .setContentAndColor(contentText, resources.getColor(R.color.basis_black, null))
            .setCancelTextAndColor(cancelText, resources.getColor(R.color.basis_gray, null))
            .setConfirmTextAndColor(confirmText, resources.getColor(R.color.app_color, null))
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    dialog.dismiss()
                    // Sends 1 to turn the camera off and 0 to turn it on.
                    sendCommand("SET_SLEEP_MODE," + (if (isOff) 1 else 0))
                    syncDeviceState()
                    updateForSleepState(true)
                }
            }).show()
    }

    /**
     * 授权后延时开始说话
     */
    private fun startSpeakDelayed(granted: Boolean) {
        if (!granted) {
            return
        }
        // Speaking starts one second after permission is granted; a denial does nothing.
        mHandler?.postDelayed({ startSpeak() }, 1000)
    }

    /**
     * 发送方向指令
     *
     * @param direction 0=UP 1=LEFT 2=RIGHT 3=DOWN
     */
    private fun sendDirectionCommand(direction: Int) {
        // 权限检查
        if (permissionStatus != 0 && "0" != mCamera?.permissionControl) {
            return
        }
        if (isBabySleeping()) return
        if (Baby2NewApp.getBabyData() == null) return
        val usrid = SpUtils.getString(context, "PHONE")
        // Only directions 0 to 3 get past here, so the "UP" default below is always replaced by
        // the when branch.
        if (TextUtils.isEmpty(usrid) || direction < 0 || direction >= 4) {
            return
        }

        val devid = Baby2NewApp.getBabyData()!!.FH
        var directionDesc = "UP"
        when (direction) {
            0 -> directionDesc = "UP"
            1 -> directionDesc = "LEFT"
            2 -> directionDesc = "RIGHT"
            3 -> directionDesc = "DOWN"
        }
        val cmd = DirectionCommandBuilder.buildDirectionCommand(
            "34",
            directionDesc,
            usrid,
            devid
        )
        // Throws if the builder returns null.
        sendCommand(cmd!!)
    }

    /**
     * 重连
     */
    private fun retryConnect() {
        // retryTimes goes 0 to 3 over three retries; the fourth call shows the slow-connection
        // tips instead. Message 661 resets it to 0.
        if (retryTimes > 2) {
            showConnectSlowTips()
        } else {
            retryTimes += 1
            isConnected = false
            isWaiting = true
            loadingLayout!!.visibility = View.VISIBLE
            progressLayout!!.visibility = View.GONE
            updateVoiceIcon(autoPlay)
            stopStreaming()
            Baby2NewApp.stopSession()
            // The session restarts 500 ms after being stopped, not right away.
            mHandler?.postDelayed({ Baby2NewApp.startSession() }, 500)
        }
    }

    /**
     * 小孩在休眠中
     */
    private fun showSleepingView() {
        dismissOverlay()
        controlLayout3!!.visibility = View.VISIBLE
        videoContainer!!.visibility = View.INVISIBLE
        deviceStateIcon!!.setImageResource(R.drawable.baby_device_sleeping_new)
        deviceStateIcon!!.isEnabled = false
        if (permissionStatus == 0) {
            deviceStateSub!!.visibility = View.VISIBLE
            deviceState!!.text = resources.getString(R.string.baby_sleeping)
        } else {
            deviceState!!.text = resources.getString(R.string.baby_sleeping)
            deviceStateSub!!.visibility = View.GONE
        }
        // While the baby sleeps, an active recording is toggled off through toggleRecording.
        if (isMonitoring) {
            toggleRecording()
        }
        if (isMuted) {
            startSpeak()
        }

        hideTips()
        setSoundEnabled(true)
        setControlsClickable(true)
        showLoadingState(true)
    }

    /**
     * 更新说话图标
     *
     */
    private fun updateSpeakIcon(isMonitoringSpeaking: Boolean) {
        if (isFullScreen) {
            controlIcon!!.setImageResource(
                if (isMonitoringSpeaking) R.drawable.live_view_iv_speak_disable
                else R.drawable.live_view_iv_speak_enable
            )
        } else {
            imageMic!!.setImageResource(
                if (isMonitoringSpeaking) R.drawable.babypro_speak_press
                else R.drawable.babypro_speak_nonpress
            )
        }
    }

    /**
     * 处理 Handler 消息
     */
    private fun handleStatusMessage(msg: Message): Boolean {
        when (msg.what) {
            2 -> {
                if (context != null) {
                    ToastUtil.showTop(
                        context,
                        resources.getString(R.string.toast_snapshot_ok)
                    )
                }
            }

            // Video is rendering, so loading views are hidden, the bar is set to 100 and the retry
            // state is cleared.
            661 -> {
                loadingLayout!!.visibility = View.GONE
                controlLayout3!!.visibility = View.GONE
                videoContainer!!.visibility = View.VISIBLE
                setControlsClickable(true)
                loadingView2?.setProgressNum(100f)
                dismissOverlay()
                isWaiting = false
                retryTimes = 0
            }

            4 -> {
                // Counts progress messages, not percent: each message of type 4 adds one step,
                // whatever progress value it carries.
                val progress = msg.obj as Float
                progressCount += 1
                // A reported 100 only moves the bar while the count is still under 100. Any other
                // value moves it until the count reaches 90; from the 90th such message on, the
                // slow-connection tips show instead of the bar advancing.
                if (progress == 100f) {
                    if (progressCount < 100f) {
                        loadingView2!!.setProgressNum(progressCount.toFloat())
                    }
                } else if (progressCount < 90f) {
                    loadingView2!!.setProgressNum(progressCount.toFloat())
                } else {
                    showConnectSlowTips()
                }
            }

            // A failure here is only printed and does not stop the handler.
            5 -> try {
                updateDeviceStatus()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            6 -> {
                val state = msg.data.getString("state")
                val evt = msg.data.getString("evt")
                // Missing bundle keys are passed on as empty strings.
                val type = msg.data.getString("faceinit")
                updateBabyStatus(
                    state ?: "",
                    evt ?: "",
                    type ?: ""
                )
            }

            8 -> {
                // The values arrive as strings; text that will not parse, or that fails the range
                // check, shows as "--". For example, temp "25" gives "25℃".
                val (bat, temp) = msg.obj as DeviceMsg
                val validTemp = try {
                    VitalRangeCheck.isValidAmbientTemperature(temp.toFloat())
                } catch (e: Exception) {
                    false
                }
                val validBat = try {
                    VitalRangeCheck.isValidPercentage(bat.toFloat())
                } catch (e: Exception) {
                    false
                }
                val tempStr = if (validTemp) "$temp℃" else "--"
                var batStr: String
                batStr = if (validBat) "$bat%" else "--"
                // Both the small and large views get the same text, so switching full-screen mode
                // shows current values. Only the set matching isFullScreen is visible.
                temperatureText!!.visibility = if (isFullScreen) View.GONE else View.VISIBLE
                batteryText!!.visibility = if (isFullScreen) View.GONE else View.VISIBLE
                statusView!!.visibility = if (isFullScreen) View.VISIBLE else View.GONE
                batteryTextLarge!!.visibility = if (isFullScreen) View.VISIBLE else View.GONE
                temperatureText!!.text = tempStr
                batteryText!!.text = batStr
                statusView!!.text = tempStr
                batteryTextLarge!!.text = batStr
                if (loadingLayout?.visibility == View.VISIBLE) {
                    loadingLayout!!.visibility = View.GONE
                }
            }

            9 -> {
                cancelDialog()
                setLandscapeControlLayout()
            }

            12 -> showAiSettingDialog()

            91 -> {
                val msgTime = msg.arg1
                val timeStr = DateTimeHelper.formatDuration(msgTime)
                if (recordTime != null) {
                    val lp = recordTime!!.layoutParams as RelativeLayout.LayoutParams
                    // Durations under 3600 seconds get a 45dp field and an hour or more gets 70dp,
                    // e.g. 3599 gives 45dp and 3600 gives 70dp. The width check avoids resetting
                    // layout params on every tick.
                    if (msgTime < 3600 && recordTime!!.width != ScreenUtils.dpToPx(
                            context,
                            45f
                        )
                    ) {
                        lp.width = ScreenUtils.dpToPx(context, 45f)
                        recordTime!!.layoutParams = lp
                    } else if (msgTime >= 3600 && recordTime!!.width != ScreenUtils.dpToPx(
                            context,
                            70f
                        )
                    ) {
                        lp.width = ScreenUtils.dpToPx(context, 70f)
                        recordTime!!.layoutParams = lp
                    }
                }
                if (isFullScreen) {
                    textFullRecordTime?.text = timeStr
                } else {
                    recordTime?.text = timeStr
                }
                // The video and full-screen action buttons are enabled only once the count reaches
                // 3.
                if (msgTime == 3) {
                    imageVideo!!.isEnabled = true
                    deviceFullAction!!.isEnabled = true
                }
                // Each tick posts the next one a second later with arg1 + 1, so the count grows by
                // one per second for as long as this chain runs.
                val newMsg = Message()
                newMsg.what = 91
                newMsg.arg1 = msgTime + 1
                mHandler?.sendMessageDelayed(newMsg, 1000)
            }
        }
        // Every message, known or not, is reported as handled.
        return true
    }

    companion object {
        fun newInstance(babyAge: String?): Baby2NewDeviceFragment {
            val frag = Baby2NewDeviceFragment()
            val bundle = Bundle()
            // Stored under the "babyAge" key; a null age is stored as null.
            bundle.putString("babyAge", babyAge)
            frag.arguments = bundle
            return frag
        }
    }
}
