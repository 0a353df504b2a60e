package com.bridarex.baby2new.fragment

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.j_2
import com.google.gson.Gson
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baby2new.data.Baby2NewData
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import me.DisplayModeHelper
import app.dialog.DeviceController
import app.dialog.NoticeDialog

class Baby2NewDeviceFragment : BaseDialogFragment(), View.OnClickListener,
    NoticeDialog.ControlListener, DeviceController.DeviceListener,
    TencentMonitor.OnSurfaceRenderListener {

    private var autoPlay = true
    private var speakEnabled: Int = 0
    private var cameraIndex: Int = 0
    private var collectEnabled: Int = 0
    private var shareRole: Int = 0
    private var permissionStatus: Int = 0
    private var babyVoicePermission: Int = 0
    private var recordPath = ""
    private var monitor: TencentMonitor? = null
    private var camera: IOTCamera? = null
    private var isDestroyed = false
    private var isMuted = false
    private var isFullscreen = false

    private var backBtn: AppCompatImageView? = null
    private var fullscreenImg: ImageView? = null
    private var deviceNickname: TextView? = null
    private var namingTitle: TextView? = null
    private var settingsText: TextView? = null
    private var playbackSetting: TextView? = null
    private var previewImage: AppCompatImageView? = null

    private var fmParlorCheck: AppCompatImageView? = null
    private var currentMusic: TextView? = null
    private var musicCheck: TextView? = null
    private var loadingView: View? = null
    private var bottomView: AppCompatImageView? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var controlView: ControlView? = null
    private var actionButton: ButtonM? = null
    private var noPictureImg: AppCompatImageView? = null
    private var topCardView: CardView? = null
    private var voiceBtn: AppCompatImageView? = null
    private var babyMode: String? = null
    private var permissionSettings: String? = null
    private var controlLayout: ConstraintLayout? = null
    private var isMonitoring = false
    private var deviceId: String? = null
    private val babyAudioPlayer = AudioPlayer()
    private var playerListLayout: RelativeLayout? = null
    private var history: String = ""
    private var handler: Handler? = null

    companion object {
        fun newInstance(babyAge: String): Baby2NewDeviceFragment {
            val fragment = Baby2NewDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun switchResolution(index: Int) {
        // While recording, the switch is refused with a toast. The refusal needs an attached
        // activity.
        if (isMonitoring) {
            val context: Context? = mActivity
            if (context != null) {
                ToastUtil.showTop(
                    context,
                    context.resources.getString(R.string.live_view_record_resolution_block)
                )
                return
            }
        }
        // Index 0 is FHD ("super/3k") and only if supported, 1 is HD ("high"), 2 is SD
        // ("standard"). Other values do nothing. The old stream is stopped before the new quality
        // starts, and autoPlay carries the sound state over.
        when (index) {
            0 -> if (!isFhdSupported()) {
                onFhdUnsupported()
            } else {
                TencentIOT.instance.stopStream()
                TencentIOT.instance.startStream(monitor, "super/3k", 0, autoPlay)
                showResolutionSwitching(0, R.string.live_view_switching_to_fhd_please_wait)
            }

            1 -> {
                TencentIOT.instance.stopStream()
                TencentIOT.instance.startStream(monitor, "high", 0, autoPlay)
                showResolutionSwitching(1, R.string.live_view_switching_to_hd_please_wait)
            }

            2 -> {
                TencentIOT.instance.stopStream()
                TencentIOT.instance.startStream(monitor, "standard", 0, autoPlay)
                showResolutionSwitching(2, R.string.live_view_switching_to_sd_please_wait)
            }
        }
    }

    private fun getState() {
        var deviceId1 = Baby2NewApp.getCurrentDeviceKey()
        if (deviceId1.isEmpty()) {
            deviceId1 = camera?.productId + "/" + camera?.deviceName
        }
        deviceId = deviceId1

        permissionStatus = camera?.permissionStatus ?: 0

        babyVoicePermission = camera?.babyVoicePermission ?: 0
        val cameraGuardString = camera?.name ?: getString(R.string.baby_monitor2)

        deviceNickname!!.text = cameraGuardString
        namingTitle!!.text = cameraGuardString

        permissionSettings = camera?.settings

        deviceNickname!!.isSingleLine = true
        deviceNickname!!.isSelected = true //设置跑马灯效果
        namingTitle!!.isSingleLine = true
        namingTitle!!.isSelected = true //设置跑马灯效果

        // Restricted only when permissionStatus is nonzero and permissionControl is not exactly
        // "0". A null permissionControl also counts as restricted.
        val restricted = permissionStatus != 0
                && !TextUtils.equals(
            "0",
            camera?.permissionControl
        )
        drawerLayout!!.setPermissionStatus(!restricted)

        // Status 0 shows the settings and bottom views and hides the loading view, each after a
        // 500 ms delay. Any other status changes them at once and narrows the loading view to 45
        // dp.
        if (permissionStatus == 0) {
            settingsText?.postDelayed({ settingsText?.visibility = View.VISIBLE }, 500)
            bottomView?.postDelayed({
                bottomView?.visibility =
                    if (DisplayModeHelper.isEnabled()) View.GONE else View.VISIBLE
            }, 500)
            loadingView?.postDelayed({ loadingView?.visibility = View.GONE }, 500)
        } else {
            settingsText!!.visibility = View.GONE
            bottomView!!.visibility = View.GONE
            loadingView!!.visibility = View.VISIBLE
            val params = loadingView!!.layoutParams as RelativeLayout.LayoutParams
            params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
            loadingView!!.layoutParams = params

            // Playback settings appear only when permissionReview is exactly "0". Null or any
            // other value hides them.
            playbackSetting!!.visibility =
                if (TextUtils.equals(
                        "0",
                        camera?.permissionReview
                    )
                ) View.VISIBLE else View.GONE
            if (!TextUtils.equals("0", camera?.permissionControl)) {
                controlView!!.visibility = View.GONE
            }
            parsePermissionLabels(permissionSettings)
        }
        // babyMode is set only when arguments exist. The view setup above runs either way.
        val bundle = arguments ?: return
        babyMode = bundle.getString("babyAge")
    }

    private fun showSnapshotPreview(bitmap: Bitmap) {
        runCatching {
            previewImage?.setImageBitmap(bitmap)
        }
    }

    private fun snapShot() {
        if (ScreenUtils.isExternalStorageMounted()) {
            val fragmentActivity = mActivity
            if (fragmentActivity != null) {
                val thumbnailFilePath = SimThumbnailUtils.getThumbnailFilePath(
                    fragmentActivity,
                    camera?.deviceType ?: 30,
                    camera?.deviceId
                )
                // The thumbnail is saved in the completion callback, after the snapshot file is
                // written. The callback's arguments are ignored.
                TencentIOT.instance.snapShot(
                    monitor!!,
                    thumbnailFilePath
                ) { _, _ -> SimThumbnailUtils.saveThumbnail(thumbnailFilePath) }
            }
        }
    }

    private fun updateOpenState(s: String?, s1: String?) {
        // The "on" look needs both values to be exactly "1". Anything else, null included, shows
        // "off".
        if (s == "1" && s1 == "1") {
            musicCheck?.setTextColor(resources.getColor(R.color.personal_text_green_color, null))
            musicCheck?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawableForDensity(
                    R.drawable.baby2_ic_music_open,
                    0,
                    null
                ), null, null
            )
            musicCheck?.setText(getString(R.string.cry_music_appeasing) + "·开")
            fmParlorCheck?.setBackground(
                resources.getDrawableForDensity(
                    R.drawable.set_open_icon,
                    0,
                    null
                )
            )
        } else {
            musicCheck?.setTextColor(resources.getColor(R.color.personal_text_gray_color, null))
            musicCheck?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                resources.getDrawableForDensity(
                    R.drawable.baby2_ic_music_close,
                    0,
                    null
                ), null, null
            )
            musicCheck?.setText(getString(R.string.cry_music_appeasing) + "·关")
            fmParlorCheck?.setBackground(
                resources.getDrawableForDensity(
                    R.drawable.set_shut_icon,
                    0,
                    null
                )
            )
        }
    }

    private fun onChangeSoundStatus2View(isPlay: Boolean) {
        // When babyVoicePermission is nonzero, sound is forced on whatever isPlay says. autoPlay
        // keeps that forced value and is passed to later stream restarts.
        val play = if (this.babyVoicePermission != 0) true else isPlay
        this.autoPlay = play
        TencentIOT.instance.setSound(play)

        // The icon shows the requested state, not the forced one, so it can read muted while sound
        // is still on.
        updateVoiceIcon(isPlay)
    }

    //开启宝宝电台
    private fun playMusic() {
        sendCommand("CHECK_ONLINE")
        playerListLayout?.visibility = View.VISIBLE
        // With empty history the label is left as it is, but play is still called with the empty
        // string.
        if (history.isNotEmpty()) {
            currentMusic?.text = resources.getString(R.string.device_playing) + history
            enableMarquee(currentMusic)
        }
        babyAudioPlayer.play(history)
    }

    /**
     * The argument is the permission settings JSON. Any nonzero flag becomes 1. Null or empty
     * input resets all four flags to 0.
     */
    private fun parsePermissionLabels(deviceId: String?) {
        if (!TextUtils.isEmpty(deviceId)) {
            val fromJson = Gson().fromJson(deviceId, SetPermissionBean::class.java)
            this.shareRole = if (fromJson.music != 0) 1 else 0
            this.cameraIndex = if (fromJson.marvellous != 0) 1 else 0
            this.speakEnabled = if (fromJson.allowSpeak != 0) 1 else 0
            this.collectEnabled = if (fromJson.collect != 0) 1 else 0
        } else {
            this.shareRole = 0
            this.cameraIndex = 0
            this.speakEnabled = 0
            this.collectEnabled = 0
        }
    }

    /**
     * 提示宝宝在睡觉，不能操作
     */
    private fun isSleeping(): Boolean {
        // Returns true and shows the sleeping toast whenever isDestroyed is set. Callers should
        // stop on true.
        if (isDestroyed) {
            mActivity?.let {
                ToastUtil.showTop(it, getString(R.string.baby_sleeping))
            }
            return true
        }
        return false
    }

    /**
     * Synchronized, so the four commands from one call are sent in order without another call's
     * commands mixed in.
     */
    @Synchronized
    private fun introduction() {
        sendCommand("CHECK_ONLINE")
        val data: Baby2NewData? = Baby2NewApp.getBaby2NewData()
        // The AI mode comes from stored app data first, then the camera's babyMode, then 0.
        val curAIMode = data?.curAIMode ?: camera?.babyMode ?: 0
        sendCommand("AIModePage,$curAIMode")
        sendCommand("GetAIMode")
        sendCommand("GET_MP3_PLAYINFO")
    }

    private fun adjustVideoLayout(isFull: Boolean) {
        val layoutParams = topCardView!!.layoutParams as ConstraintLayout.LayoutParams
        val layoutParams1 = noPictureImg!!.layoutParams as ConstraintLayout.LayoutParams
        // Full mode uses a fixed 103 dp height with 10 dp image margins. dimensionRatio only
        // applies while height is 0, so keeping it here has no effect.
        if (isFull) {
            layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            layoutParams.height = ScreenUtils.dpToPx(context, 103f)
            layoutParams1.topMargin = ScreenUtils.dpToPx(context, 10f)
            layoutParams1.bottomMargin = ScreenUtils.dpToPx(context, 10f)
        } else {
            layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
            // Height 0 lets the "h,16:9" ratio derive height from width. For example, 360 dp wide
            // gives 202.5 dp high.
            layoutParams.height = 0
            layoutParams.dimensionRatio = "h,16:9"
            layoutParams1.topMargin = ScreenUtils.dpToPx(context, 25f)
            layoutParams1.bottomMargin = ScreenUtils.dpToPx(context, 25f)
        }
        topCardView!!.layoutParams = layoutParams
        noPictureImg!!.layoutParams = layoutParams1
    }

    private fun record() {
        val context: Context = mActivity ?: return
        if (ScreenUtils.isExternalStorageMounted()) {
            // isMonitoring toggles between starting and stopping a recording.
            if (!this.isMonitoring) {
                this.recordPath = FilePathUtil.createVideoFilePath(context, camera?.deviceId)
                j_2.j(recordPath)
                // The flag and the "00:00" display are set before startRecord. A nonzero start
                // result rolls both back.
                this.isMonitoring = true
                setRecordingState(true, "00:00")
                if (TencentIOT.instance.startRecord(this.recordPath) != 0) {
                    ToastUtil.showCenter(
                        getContext(),
                        getString(R.string.toast_record_error)
                    )
                    j_2.l(this.recordPath)
                    this.isMonitoring = false
                    this.setRecordingState(false, "")
                } else {
                    // Message 91 with arg1 0 is the first tick of the recording timer. Stopping
                    // removes every pending 91.
                    val message = Message()
                    message.what = 91
                    message.arg1 = 0
                    var sent = false

                    // keep posting until the handler accepts the first timer tick
                    while (!sent) {
                        sent = handler?.sendMessage(message) ?: false
                    }
                }
            } else {
                // The flag is cleared before stopRecord, so a second tap during the stop does not
                // stop again.
                this.isMonitoring = false
                val stopRecord = TencentIOT.instance.stopRecord()
                handler?.removeMessages(91)
                // The media database is notified whatever stopRecord returns. Only a nonzero
                // result takes the failure branch.
                MediaFileDBUtils.notifyImageChanged(this.recordPath)
                if (stopRecord == 0) {
                    ToastUtil.showTop(context, context.resources.getString(R.string.toast_record_ok))
                } else {
                    j_2.l(this.recordPath)
                    ToastUtil.showTop(
                        context,
                        context.resources.getString(R.string.toast_record_fail)
                    )
                }

                this.setRecordingState(false, "")
            }
        } else {
            ToastUtil.showBottom2(context, getString(R.string.tips_no_sdcard))
        }
    }
}
