package com.bridarex.baby4.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import anim.ViewAnimUtil
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.a_2
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.VitalRangeCheck
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.util.DeviceStatusHelper
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.popupwindow.DevicePopupHelper
import com.bridarex.tencent_iot.data.DeviceMsg
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import event.MessageEvent
import listener.OnDialogClickListener
import status.StatusCode
import yf.c_2
import java.util.Collections

class Baby4DeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.OnDialogListener,
    FirmwareUpdateDialog.OnDialogListener, TencentMonitor.OnSurfaceRenderListener {
    var isRecording = false
    var connectHelpText: TextView? = null
    var permissionLevel = 0
    var offlineTipText: TextView? = null
    var fmButtonLayout: RelativeLayout? = null
    var deviceStateText: TextView? = null
    var liveStatusText: TextView? = null
    var fullBottomLayout: ConstraintLayout? = null
    var fullTopLayout: RelativeLayout? = null
    var bottomBarLayout: LinearLayout? = null
    var topLayout: RelativeLayout? = null
    var bottomLayout: RelativeLayout? = null
    var contentLayout: ConstraintLayout? = null
    var connectSlowLayout: LinearLayout? = null
    var loadingLayout: ConstraintLayout? = null
    var progressView: CricleProgressBarTextView? = null
    var temperatureText: TextView? = null
    var progressCount = 0
    var humidityText: TextView? = null
    var controlView: ControlView? = null
    var fullRecordButton: AppCompatImageView? = null
    var fullVoiceButton: AppCompatImageView? = null
    var fullSpeakButton: AppCompatImageView? = null
    var controlButton: AppCompatImageView? = null
    var fullRecordTimeText: TextView? = null
    var recordButton: ImageView? = null
    var accountRole = 0
    var voiceButton: ImageView? = null
    var fullTemperatureText: TextView? = null
    var fullHumidityText: TextView? = null
    var isLandscape = false
    var camera: IOTCamera? = null
    var firmwareDialog: FirmwareUpdateDialog? = null
    var videoLayout: ConstraintLayout? = null
    var deviceVersion: String? = null
    var offlineLayout: ConstraintLayout? = null
    var offlinePopup: BasePopupView? = null
    var deviceStateImage: AppCompatImageView? = null
    var handler: Handler? = null
    var backgroundImage: ImageView? = null
    var isConnected = false
    var isConnecting = false
    var retryCount = 0
    var recordTimeText: TextView? = null
    var hasStarted = false
    var connectSlowText: TextView? = null
    var captureType = ""
    var isMute = true
    /**
     * Each single call on this list is synchronized. Iterating it still needs a lock on the list
     * itself.
     */
    val pendingCommands: MutableList<String> = Collections.synchronizedList(ArrayList<String>())
    var babyAge = ""
    var networkLine = 4

    private fun showConnectSlow() {
        stopProgress()
        connectSlowLayout!!.visibility = View.VISIBLE
        loadingLayout!!.visibility = View.GONE
        connectSlowText?.visibility = View.VISIBLE
        connectHelpText?.visibility = View.VISIBLE
        connectHelpText?.setOnClickListener {
            val activity = getActivity()
            val camera = Baby4App.getCamera()
            DevicePopupHelper.openDeviceHelp(activity, 37, camera?.deviceId)
        }
        // Views stay unclickable until message 661 re-enables them.
        setViewsClickable(false)
        // Values up to 11 get the tip plus an underlined "change route" link. Above 11 there is no
        // link, so the full-width comma that would have led into it is stripped from the tip.
        if (networkLine <= 11) {
            // Slow-connection tip followed by a clickable "change route" link
            SpanUtils.with(connectSlowText).append(resources.getString(R.string.device_connect_slow))
                .setForegroundColor(resources.getColor(R.color.white, null))
                .append(resources.getString(R.string.change_route)).setClickSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        changeRoute()
                    }

                    override fun updateDrawState(paint: TextPaint) {
                        paint.color = resources.getColor(R.color.growth_tips_color, null)
                        paint.isUnderlineText = true
                    }
                }).create()
        } else {
            val text = resources.getString(R.string.device_connect_slow).replace("\uff0c", "")
            SpanUtils.with(connectSlowText).append(text).setForegroundColor(resources.getColor(R.color.white, null)).create()
        }
    }

    private fun notifyRefreshAndFinish() {
        // The refresh event is posted before the activity finishes, so listeners hear it even as
        // this screen closes.
        c_2.c().l(MessageEvent("NeedRefresh", null))
        ActivityNavigator.finishActivity(getActivity())
    }

    private fun showFirmwareDialog(
        productId: String?,
        deviceName: String?,
        status: Int,
        firmwareVersion: String?
    ) {
        val mContext = mActivity ?: return
        if (!a_2.b(mContext)) return
        // Only one firmware dialog is created while the field is non-null.
        if (firmwareDialog != null) return
        firmwareDialog = FirmwareUpdateDialog.newInstance(productId, deviceName, status, firmwareVersion, 30, this)
        firmwareDialog?.G2(false)
        firmwareDialog?.S2(getParentFragmentManager(), "firmwareDialog")
    }

    private fun showOverlayPermissionDialog() {
        CommonDialog.getOrCreate(getActivity())
            .setTitleAndColor(resources.getString(R.string.float_window_permission), getColorCompat(R.color.basis_black))
            .setContentAndColor(resources.getString(R.string.float_window_permission_tips), getColorCompat(R.color.basis_black))
            .setCancelText(w0(R.string.Cancel))
            .setConfirmTextAndColor(w0(R.string.dialog_permission_confirm), getColorCompat(R.color.growth_tips_color))
            .setListener(object : OnDialogClickListener {
                override fun onNegative(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onPositive(dialog: Dialog) {
                    dialog.dismiss()
                    // Throws if overlayPermissionLauncher is null. The intent opens the system
                    // screen for the overlay permission.
                    overlayPermissionLauncher!!.launch(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"))
                }
            }).show()
    }

    private fun retryConnect() {
        // Allows three reconnect attempts. The fourth failure shows the slow-connection view
        // instead. Message 661 puts retryCount back to 0, so each successful connection earns
        // three fresh attempts.
        if (retryCount > 2) {
            showConnectSlow()
        } else {
            retryCount++
            isConnected = false
            isConnecting = true
            loadingLayout!!.visibility = View.VISIBLE
            connectSlowLayout!!.visibility = View.GONE
            updateVoiceIcon(isMute)
            resetProgress()
            // Disconnects first, then reconnects 500 ms later. If handler is null, the reconnect
            // is never posted and the loading view stays up.
            Baby4App.disconnectCamera()
            handler?.postDelayed({ Baby4App.connectCamera() }, 500L)
        }
    }

    private fun startPreviewProgress() {
        hideThumbnail()
        hideLoading()
        // The bar stops at 90 unless a 100 target replaces it; see message 4.
        startProgress(90.0f)
    }

    private fun updateControlVisibility() {
        if (!isLandscape) {
            // Top and bottom always move together. The top layout's current visibility decides
            // whether both are hidden or shown.
            if (topLayout!!.visibility == View.VISIBLE) {
                ViewAnimUtil.hide(topLayout, 2)
                ViewAnimUtil.hide(bottomLayout, 1)
            } else {
                ViewAnimUtil.show(topLayout, 2)
                ViewAnimUtil.show(bottomLayout, 1)
            }
        } else {
            if (fullTopLayout!!.visibility == View.VISIBLE) {
                ViewAnimUtil.hide(fullTopLayout, 1)
                ViewAnimUtil.hide(fullBottomLayout, 4)
                ViewAnimUtil.hide(controlView, 2)
            } else {
                ViewAnimUtil.show(fullTopLayout, 1)
                ViewAnimUtil.show(fullBottomLayout, 4)
                // In landscape, the control view is shown only for permissionLevel 0 or when the
                // camera's permissionControl is "0". Otherwise it stays hidden while the bars
                // appear.
                if (permissionLevel == 0 || TextUtils.equals("0", camera?.permissionControl)) {
                    ViewAnimUtil.show(controlView, 2)
                }
            }
        }
    }

    private fun updateVoiceIcon(mute: Boolean) {
        if (isLandscape) {
            fullVoiceButton!!.setImageResource(if (mute) R.drawable.live_view_iv_voice_disable else R.drawable.live_view_iv_voice_enable)
        } else {
            voiceButton!!.setImageResource(if (mute) R.drawable.simcam_window_voice_nonpress else R.drawable.simcam_window_voice_press)
        }
        // voiceCode is 6 when muted and 5 when sound is on.
        StatusCode.voiceCode = if (mute) 6 else 5
    }

    private fun checkNetworkLine() {
        showLoading()
        // With no camera the loading view is shown but no check runs.
        camera?.let {
            DeviceStatusHelper.checkNetwork(
                it.deviceName, it.productId, networkLine.toString(),
                { onLineCheckSuccess(this) }, { onLineCheckFailed(this) }
            )
        }
    }

    private fun showDeviceOffline() {
        hideLoading()
        liveStatusText!!.visibility = View.GONE
        videoLayout!!.visibility = View.INVISIBLE
        deviceStateText!!.visibility = View.GONE
        offlineLayout!!.visibility = View.VISIBLE
        deviceStateImage!!.setImageResource(R.drawable.device_offline)
        deviceStateImage!!.isEnabled = false
        // The offline tip is only built while an activity is attached.
        if (mActivity != null) {
            SpanUtils.with(offlineTipText).append(mActivity!!.resources.getString(R.string.baby_device_offline_1))
                .setForegroundColor(getColorCompat(R.color.white)).append(" ")
                .append(mActivity!!.resources.getString(R.string.baby_device_offline_2))
                .setForegroundColor(getColorCompat(R.color.app_color))
                .setClickSpan(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        // Tapping the link toggles the popup. It closes a showing one, otherwise
                        // it opens a new one.
                        val popup = offlinePopup
                        if (popup != null && popup.isShow) {
                            offlinePopup!!.dismiss()
                        } else {
                            offlinePopup = DevicePopupHelper.showOfflinePopup(mActivity)
                        }
                    }
                })
                .create()
        }
        // Going offline calls toggleVideoRecord while a recording is active.
        if (isRecording) {
            toggleVideoRecord()
        }
    }

    companion object {

        fun newInstance(babyAgeNew: String?): Baby4DeviceFragment {
            val arguments = Bundle()
            // Kept in arguments, which Android restores when the fragment is recreated.
            arguments.putString("babyAge", babyAgeNew)
            val fragment = Baby4DeviceFragment()
            fragment.arguments = arguments
            return fragment
        }

        private fun pausePlayback(fragment: Baby4DeviceFragment) {
            // With no baby data the data is loaded and nothing is sent, so this tap has no effect
            // beyond loading.
            if (Baby4App.getBabyData() == null) {
                fragment.loadBabyData()
                return
            }
            // Role 1 may not control playback and only gets a toast.
            if (fragment.accountRole == 1) {
                ToastUtil.show(fragment.mActivity, fragment.resources.getString(R.string.share_accout_no_permission))
                return
            }
            if (fragment.isCameraConnected()) {
                val curAlbum = Baby4App.getBabyData()!!.CUR_ALBUM
                val curPlayId = Baby4App.getBabyData()!!.CUR_PLAYID
                val curMusic = Baby4App.getBabyData()!!.CUR_MUSIC
                // The argument order differs between the two commands. Lullaby puts pause before
                // the track; FM puts pause last, after album and play id.
                fragment.sendCommand(
                    if ("Music" == curAlbum) "SET_LULLABY_PLAY,pause,$curMusic"
                    else "SET_FM_PLAY,$curAlbum,$curPlayId,pause"
                )
            } else {
                fragment.showMessage(2, R.string.camera_connet)
            }
        }

        /**
         * Only "picture" and "videoRecord" trigger an action. Any other captureType is ignored
         * even when permission is granted.
         */
        private fun onStoragePermissionResult(fragment: Baby4DeviceFragment, granted: Boolean) {
            if (!granted) return
            if ("picture" == fragment.captureType) {
                fragment.takeSnapshot()
            } else if ("videoRecord" == fragment.captureType) {
                fragment.toggleVideoRecord()
            }
        }

        private fun onMediaPermissionResult(fragment: Baby4DeviceFragment, granted: Boolean) {
            if (!granted) return
            if ("picture" == fragment.captureType) {
                fragment.takeSnapshot()
            } else if ("videoRecord" == fragment.captureType) {
                fragment.toggleVideoRecord()
            }
        }

        private fun onAudioPermissionResult(fragment: Baby4DeviceFragment, granted: Boolean) {
            if (!granted) return
            // Talking starts one second after the grant. With a null handler it never starts.
            fragment.handler?.postDelayed({ fragment.startTalk() }, 1000L)
        }

        private fun handleMessage(fragment: Baby4DeviceFragment, msg: Message): Boolean {
            when (msg.what) {
                2 -> {
                    if (fragment.mActivity != null) {
                        fragment.showMessage(2, R.string.toast_snapshot_ok)
                    }
                }
                12 -> fragment.showAiSettingDialog()
                91 -> {
                    // Recording timer, re-posted every second
                    val currentSecond = msg.arg1
                    val stringForTime = DateTimeHelper.formatDuration(currentSecond)
                    val clockText = fragment.recordTimeText
                    if (clockText != null) {
                        val linearParams = clockText.layoutParams as RelativeLayout.LayoutParams
                        // Under one hour the timer is 45dp wide; from 3600 seconds on it is 70dp.
                        // For example, 3599 gives 45dp and 3600 gives 70dp. Layout params are
                        // replaced only when the width differs, so most ticks cause no relayout.
                        if (currentSecond < 3600 && clockText.width != ScreenUtils.dpToPx(fragment.mActivity, 45f)) {
                            linearParams.width = ScreenUtils.dpToPx(fragment.mActivity, 45f)
                            clockText.layoutParams = linearParams
                        } else if (currentSecond >= 3600 && clockText.width != ScreenUtils.dpToPx(fragment.mActivity, 70f)) {
                            linearParams.width = ScreenUtils.dpToPx(fragment.mActivity, 70f)
                            clockText.layoutParams = linearParams
                        }
                    }
                    (if (fragment.isLandscape) fragment.fullRecordTimeText else fragment.recordTimeText)?.text = stringForTime
                    // The record buttons are enabled only when the counter reaches exactly 3.
                    // Earlier and later ticks leave them as they are.
                    if (currentSecond == 3) {
                        fragment.recordButton!!.isEnabled = true
                        fragment.fullRecordButton!!.isEnabled = true
                    }
                    // Each tick posts the next one with arg1 + 1, so the timer keeps running until
                    // pending 91 messages are removed from the handler.
                    val cmdMsg = Message()
                    cmdMsg.what = 91
                    cmdMsg.arg1 = currentSecond + 1
                    fragment.handler?.sendMessageDelayed(cmdMsg, 1000L)
                }
                // Connection finished: shows video, restores clicks, fills the bar to 100 and
                // clears the connecting and retry state.
                661 -> {
                    fragment.loadingLayout!!.visibility = View.GONE
                    fragment.offlineLayout!!.visibility = View.GONE
                    fragment.videoLayout!!.visibility = View.VISIBLE
                    fragment.setViewsClickable(true)
                    fragment.progressView?.setProgressNum(100F)
                    fragment.hideThumbnail()
                    fragment.isConnecting = false
                    fragment.retryCount = 0
                }
                // Each message adds one to progressCount. With a 100 target the bar climbs until
                // the count reaches 100 and then holds. With any other target, such as the 90 from
                // startPreviewProgress, the 90th message shows the slow-connection view instead of
                // moving the bar.
                4 -> {
                    // The cast throws if msg.obj is not a Float. The comparison with 100.0f is
                    // exact float equality.
                    val progress = msg.obj as Float
                    fragment.progressCount++
                    if (progress == 100.0f) {
                        if (fragment.progressCount < 100) {
                            fragment.progressView!!.setProgressNum(fragment.progressCount.toFloat())
                        }
                    } else if (fragment.progressCount < 90) {
                        fragment.progressView!!.setProgressNum(fragment.progressCount.toFloat())
                    } else {
                        fragment.showConnectSlow()
                    }
                }
                // Any exception from updateDeviceState is printed and dropped, so the handler
                // keeps running.
                5 -> try {
                    fragment.updateDeviceState()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                6 -> {
                    val state = msg.data.getString("state")
                    val babyEvent = msg.data.getString("evt")
                    val faceInitComplete = msg.data.getString("faceinit")
                    // Missing extras become empty strings, so updateBabyState never receives null.
                    fragment.updateBabyState(state ?: "", babyEvent ?: "", faceInitComplete ?: "")
                }
                8 -> {
                    // Destructuring goes by position, so the first component of DeviceMsg lands in
                    // humidity and the second in temperature, whatever its properties are named.
                    val (humidity, temperature) = msg.obj as DeviceMsg
                    var hasTemperature = false
                    // toFloat throws on text that is not a number. The exception is swallowed, so
                    // the field shows "--" just as for an out-of-range value.
                    try {
                        hasTemperature = VitalRangeCheck.isValidAmbientTemperature(temperature.toFloat())
                    } catch (ignored: Exception) {
                    }
                    var hasHumidity = false
                    try {
                        hasHumidity = VitalRangeCheck.isValidPercentage(humidity.toFloat())
                    } catch (ignored: Exception) {
                    }

                    val content1 = if (hasTemperature) "$temperature℃" else "--"
                    val content2 = if (hasHumidity) "$humidity%" else "--"

                    // Both portrait and landscape views always get the text and only their
                    // visibility follows orientation. A rotation therefore shows the latest
                    // reading without waiting for the next message.
                    fragment.temperatureText!!.visibility = if (fragment.isLandscape) View.GONE else View.VISIBLE
                    fragment.humidityText!!.visibility = if (fragment.isLandscape) View.GONE else View.VISIBLE

                    fragment.fullTemperatureText!!.visibility = if (fragment.isLandscape) View.VISIBLE else View.GONE
                    fragment.fullHumidityText!!.visibility = if (fragment.isLandscape) View.VISIBLE else View.GONE

                    fragment.temperatureText!!.text = content1
                    fragment.humidityText!!.text = content2

                    fragment.fullTemperatureText!!.text = content1
                    fragment.fullHumidityText!!.text = content2

                    // A sensor reading counts as a sign of life, so it also hides the loading
                    // view.
                    val loadingLayout = fragment.loadingLayout
                    if (loadingLayout != null && loadingLayout.visibility == View.VISIBLE) {
                        fragment.loadingLayout!!.visibility = View.GONE
                    }
                }
                9 -> {
                    fragment.hideLoading()
                    fragment.refreshDeviceInfo()
                }
            }
            // Returns true for every what value, including ones no branch handles.
            return true
        }
    }
}
