package com.bridarex.baby2plus.fragment

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import app.AppConstants
import app.UrlBuilder
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.data.Baby2PlusMarvellousBean
import com.bridarex.baby2plus.widget.Baby2PlusHeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.util.BackgroundImageHelper
import com.bridarex.device.util.DeviceDialogUtil
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import feature.LiteMode
import java.io.IOException
import java.util.Collections
import okhttp3.Call
import prefs.AppPrefs

class Baby2PlusDeviceFragment : BaseDialogFragment(), View.OnClickListener,
    AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {

    private var isCountdownRunning = false
    private var isSpeaking = false
    private var isRecording = false
    private var viewMode = 0
    private var infoText: TextView? = null
    private var modeTipCard: CardView? = null
    private var controlCard: CardView? = null
    private var sleepCard: CardView? = null
    private var musicCard: CardView? = null
    private var breatheStatusText: TextView? = null
    private var sdSpacer: View? = null
    private var extraText: String? = null
    private var topLayout: RelativeLayout? = null
    private var toolbarContainer: LinearLayout? = null
    private var scrollView: ScrollView? = null
    private var latestVersion: String? = null
    private var playTimeLayout: LinearLayout? = null
    private var monitor: TencentMonitor? = null
    private var breatheTipsText: TextView? = null
    private var heartChart: Baby2PlusHeartChart? = null
    private var rootView: View? = null
    private var editIcon: ImageView? = null
    private var playerCard: CardView? = null
    private var shareIcon: ImageView? = null
    private var dialog: Dialog? = null
    private var pictureIcon: ImageView? = null
    private var sdCardIcon: ImageView? = null
    private var voiceIcon: ImageView? = null
    private var speakIcon: ImageView? = null
    private var downloadIcon: ImageView? = null
    private var fullQualityButton: ButtonM? = null
    private var permissionLevel = 0
    private var fullScreenIcon: ImageView? = null
    private var firmwareState: String? = null
    private var playIcon: ImageView? = null
    private var playTimeIcon: ImageView? = null
    private var currentCamera: IOTCamera? = null
    private var deviceKey: String? = null
    private var qualityButton: ButtonM? = null
    private var speechDeviceId: String? = null
    private var firmwareDot: ImageView? = null
    private var handler: Handler? = null
    private var helpIcon: ImageView? = null
    private var isFirmwareChecked = false
    private var deviceNameText: TextView? = null
    private var isPlayTimeShown = false
    private val qualityTypes = intArrayOf(
        R.string.baby_monitor_resolution_4k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )
    /**
     * The default of 1 matches the default used when reading the saved quality.
     */
    var currentQuality = 1
    private val playTimer = TencentTimer()
    private val marvellousList: MutableList<String> =
        Collections.synchronizedList(ArrayList())
    private val autoTimer = TencentTimer()
    private var autoTimerCount = -1
    private val controlHelper = BackgroundImageHelper()
    private var errorCode = 4

    private fun updateModeCards() {
        // Lite mode returns before the per-mode reset, so card visibility is left to the compact
        // layout.
        if (LiteMode.isEnabled()) {
            setCompactLayout(true)
            return
        }
        setCompactLayout(false)
        // Everything is made visible first so that leaving mode 1 or 2 restores the cards. Modes
        // other than 1 and 2 keep all cards.
        musicCard!!.visibility = View.VISIBLE
        sleepCard!!.visibility = View.VISIBLE
        controlCard!!.visibility = View.VISIBLE
        modeTipCard!!.visibility = View.GONE
        updateVideoLayout(true)
        // Mode 1 swaps the cards for the tip card. Mode 2 hides the same cards without showing the
        // tip.
        if (currentCamera?.babyMode == 1) {
            sleepCard!!.visibility = View.GONE
            controlCard!!.visibility = View.GONE
            musicCard!!.visibility = View.GONE
            modeTipCard!!.visibility = View.VISIBLE
            updateVideoLayout(false)
        } else if (currentCamera?.babyMode == 2) {
            musicCard!!.visibility = View.GONE
            sleepCard!!.visibility = View.GONE
            controlCard!!.visibility = View.GONE
            updateVideoLayout(false)
        }
    }

    private fun stopCountdown() {
        autoTimer.stop()
        // -1 marks that no countdown is in progress.
        autoTimerCount = -1
        isCountdownRunning = false
    }

    private fun queryFirmwareInfo(version: String, devId: String) {
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            // The 31 here is the same number used in the firmware version key below.
            DeviceDialogUtil.queryFirmwareInfo(fragmentActivity, 31, version, devId) { deviceId: String, title: String, code: Int, img: String ->
                showFirmwareDialog(deviceId, title, code, img)
            }
        }
    }

    private fun setQuality(quality: Int) {
        MMKV.defaultMMKV().encode("baby2_plus_save_quality", quality)
        currentQuality = quality
        // The index must be 0..2 to match qualityTypes and the keys in getSavedQuality; any other
        // value throws here after it has been saved.
        qualityButton!!.setText(qualityTypes[quality])
        fullQualityButton!!.setText(qualityTypes[quality])
    }

    private fun stopPlayTimer() {
        playTimer.stop()
    }

    private fun updateDeviceStatus() {
        val data = Baby2PlusApp.currentData() ?: return
        val camera = currentCamera
        // The mode is synced on a GetAIMode reply, when no camera is set, or when the modes
        // differ. With no camera, only the message is sent.
        if ("GetAIMode" == data.REQUEST_CMD || camera == null
            || camera.babyMode != data.curAIMode.toInt()
        ) {
            currentCamera?.babyMode = data.curAIMode.toInt()
            handler?.sendEmptyMessage(9)
        }
        refreshModeInfo()
        setSleepViewState("1" == data.YSGN)
        handler?.sendEmptyMessage(12)
        if ("CHECK_UPDATE" == data.REQUEST_CMD || "CHECK_ONLINE" == data.REQUEST_CMD) {
            firmwareState = data.FIRMWARE
            if ("1" == firmwareState && viewMode == 0) {
                firmwareDot!!.visibility = View.VISIBLE
                // latestVersion is parsed further down in this same method. The message that first
                // carries it therefore checks with the value from an earlier message.
                val version = latestVersion
                if (!version.isNullOrEmpty()) {
                    checkFirmwareUpdate(version)
                }
            } else {
                firmwareDot!!.visibility = View.GONE
                // This method never sets the flag, so the no-argument check repeats on every
                // matching message until the flag is set elsewhere.
                if (!isFirmwareChecked) {
                    checkFirmwareUpdate()
                }
            }
            if (data.VER.length > 0) {
                val appCamera = Baby2PlusApp.currentCamera()
                val key = "baby_firmware_version_31_${appCamera?.deviceId}"
                val currentVersion: String
                // VER may carry two versions separated by "/"
                if (data.VER.contains("/")) {
                    latestVersion = data.VER.substringAfter("/")
                    currentVersion = data.VER.substringBefore("/")
                } else {
                    currentVersion = data.VER
                }
                AppPrefs.getInstance().putString(key, currentVersion)
                if (TextUtils.isEmpty(SpUtils.getString(mActivity, currentCamera?.deviceId))) {
                    // The full VER string, including any "/" part, is passed on, not only the
                    // current version.
                    queryFirmwareInfo(data.VER, data.DEVID)
                }
            }
        }
        // Only SD_STATE "1" or "2" shows the SD icon. When viewMode is not 0, the spacer widens to
        // 45dp to fill the icon's place and shrinks to 20dp beside it.
        if ("1" != data.SD_STATE && "2" != data.SD_STATE) {
            sdCardIcon!!.visibility = View.GONE
            if (viewMode != 0) {
                sdSpacer!!.visibility = View.VISIBLE
                val params = sdSpacer!!.layoutParams as RelativeLayout.LayoutParams
                params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
                sdSpacer!!.layoutParams = params
            } else {
                sdSpacer!!.visibility = View.GONE
            }
        } else {
            sdCardIcon!!.visibility = View.VISIBLE
            sdSpacer!!.visibility = View.VISIBLE
            if (viewMode != 0) {
                val params = sdSpacer!!.layoutParams as RelativeLayout.LayoutParams
                params.width = resources.getDimensionPixelSize(R.dimen.dp_20)
                sdSpacer!!.layoutParams = params
            } else {
                val params = deviceNameText!!.layoutParams as RelativeLayout.LayoutParams
                params.leftMargin = resources.getDimensionPixelSize(R.dimen.dp_20)
                deviceNameText!!.layoutParams = params
            }
        }
        updateSdCardDialog()
        updateBreathPercent(data.WIFI_SIGNAL)
        // Only "1" counts as breathing monitoring on. Any other value also shows the player
        // controls.
        if ("1" == data.BE) {
            heartChart!!.setLineVisible(true)
            breatheStatusText!!.text = resources.getString(R.string.baby_breathe_monitoring_normal)
        } else {
            heartChart!!.setLineVisible(false)
            setPlayerControlsVisible(true)
            breatheTipsText!!.setText(R.string.baby_breathe_monitoring_tips_null)
            breatheStatusText!!.text = resources.getString(R.string.baby_breathe_monitoring_closed)
        }
        controlHelper.setFmMode(data.FM_MODE)
        controlHelper.setEndPlayTime(data.END_PLAYTIME)
        updateMusicStatus(data.MUSIC_APPEASING, data.APPEASE)
    }

    private fun stopMonitoring() {
        // Recording and speech are stopped before the stream they depend on.
        if (isRecording) {
            toggleRecord()
        }
        if (isSpeaking) {
            updateSpeakIcon(false)
            // An empty id is passed when no speech device was recorded.
            TencentIOT.instance.stopSpeech(speechDeviceId ?: "")
            isSpeaking = false
        }
        TencentIOT.instance.stopStream()
    }

    private fun loadMarvellousThumbnails() {
        // The list is emptied before each reload. It is synchronized because loader callbacks add
        // to it.
        marvellousList.clear()
        if (!TextUtils.isEmpty(currentCamera?.deviceId) && permissionLevel != 1) {
            val uid = SpUtils.getString(mActivity, "USERUID")
            val deviceId = currentCamera?.deviceId ?: ""
            val url = UrlBuilder.build(
                "event/marvellous/v2/getMarvellousInfo",
                RequestParamBuilder.buildPagedDeviceUserParams(deviceId, "1", "5", uid!!),
                0
            )
            // The URL is built before this check, so a detached fragment skips only the request.
            if (mActivity == null) {
                return
            }
            OkHttp3Utils.getInstance().get(url, object : JsonCallback<Baby2PlusMarvellousBean>() {
                override fun onFailure(call: Call, e: IOException) {
                    portraitLayout!!.visibility = View.VISIBLE
                }

                override fun onSuccess(bean: Baby2PlusMarvellousBean?) {
                    // A 500713 result sends the user to login instead of showing thumbnails.
                    if (bean != null && 500713 == bean.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (bean != null && bean.is_success == 1) {
                        if (bean.data.data.isEmpty()) {
                            portraitLayout!!.visibility = View.VISIBLE
                            playButton!!.setImageDrawable(null)
                            return
                        }
                        // At most five entries are used even if the response holds more; with
                        // three entries only indexes 0 to 2 are read.
                        val count = bean.data.data.size.coerceAtMost(5)
                        for (index in 0 until count) {
                            val info = bean.data.data[index].info
                            var size = info.size
                            if (size > 0) {
                                // Only the last element of each info list supplies the thumbnail,
                                // so an info list of four uses index 3. Entries with an empty info
                                // list load nothing.
                                size--
                                val thumbnail = info[size].thumbnail
                                val secretName = info[size].secretName
                                SimFileUtils.setImageDecrypt(
                                    mActivity,
                                    AppConstants.MARVELLOUS_PATH,
                                    currentCamera?.deviceId ?: "",
                                    thumbnail,
                                    secretName
                                ) { uri: String ->
                                    marvellousList.add(uri)
                                    // all thumbnails requested have arrived
                                    if (index == count - 1) {
                                        onPlaybackReset()
                                    }
                                }
                            }
                        }
                    } else {
                        portraitLayout!!.visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    private fun setCompactLayout(compact: Boolean) {
        topLayout?.visibility = if (compact) View.INVISIBLE else View.VISIBLE
        sleepCard?.visibility = if (compact) View.GONE else View.VISIBLE
        rootView?.findViewById<LinearLayout>(R.id.secondLayout)?.visibility =
            if (compact) View.GONE else View.VISIBLE
        editIcon?.visibility = if (compact) View.GONE else View.VISIBLE
        shareIcon?.visibility = if (compact) View.GONE else View.VISIBLE
        voiceIcon?.visibility = if (compact) View.GONE else View.VISIBLE
        fullScreenIcon?.visibility = if (compact) View.GONE else View.VISIBLE
        infoText?.visibility = if (compact) View.GONE else View.VISIBLE
        rootView?.findViewById<View>(R.id.musicLine)?.visibility =
            if (compact) View.GONE else View.VISIBLE
        // The padding is 100 raw pixels, not dp.
        scrollView?.setPadding(0, 0, 0, if (compact) 100 else 0)
        val params = playerCard?.layoutParams as ConstraintLayout.LayoutParams?
        if (params != null) {
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                // Compact mode makes the player 200dp tall instead of 103dp.
                params.height = ScreenUtils.dpToPx(fragmentActivity, if (compact) 200.0f else 103.0f)
                playerCard?.layoutParams = params
            }
        }
        // The toolbar is rebuilt only when entering compact mode. Calling with false does not
        // restore the earlier children.
        if (compact) {
            toolbarContainer?.removeAllViews()
            toolbarContainer?.addView(downloadIcon)
            toolbarContainer?.addView(speakIcon)
            toolbarContainer?.addView(playIcon)
            helpIcon?.visibility = View.GONE
        }
    }

    private fun hidePlayTime() {
        playTimeIcon!!.visibility = View.GONE
        isPlayTimeShown = false
        playTimeLayout!!.visibility = View.GONE
        stopPlayTimer()
    }

    private fun getSavedQuality(): Pair<Int, String> {
        val decodeInt = MMKV.defaultMMKV().decodeInt("baby2_plus_save_quality", 1)
        // An unknown stored value maps to "high", but the raw number is still returned as the
        // first element.
        val quality = when (decodeInt) {
            0 -> "super/4k"
            1 -> "high"
            2 -> "standard"
            else -> "high"
        }
        return Pair(decodeInt, quality)
    }

    private fun setControlCardEnabled(enabled: Boolean) {
        controlCard!!.isEnabled = enabled
        controlCard!!.isClickable = enabled
        controlCard!!.isFocusable = enabled
    }

    companion object {
        fun newInstance(babyAge: String?): Baby2PlusDeviceFragment {
            // A null age is stored as-is under "babyAge".
            val f = Baby2PlusDeviceFragment()
            f.arguments = Bundle().apply {
                putString("babyAge", babyAge)
            }
            return f
        }
    }
}
