package com.bridarex.baby2.fragment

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
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.bean.UpdateContentBean
import com.bridarex.baby2.data.Baby2MarvellousBean
import com.bridarex.baby2.widget.Baby2HeartChart
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.CommonUtils
import com.bridarex.baselib.util.JsonBodyUtil
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.util.AudioPlayer
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import db.KeyValueStore
import app.config.AppConstants
import app.config.ServerConfig
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import okhttp3.Call
import java.io.IOException
import java.util.ArrayList
import java.util.Collections

class Baby2DeviceFragment : BaseDialogFragment(), View.OnClickListener, NoticeDialog.ControlListener,
    DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {
    private var recordButton: ImageView? = null
    private var isRecording = false
    private var floatWindowButton: ImageView? = null
    private var speakButton: ImageView? = null
    private var localVoiceButton: ImageView? = null
    private var albumIcon: ImageView? = null
    private var cameraIcon: ImageView? = null
    private var cameraIcon2: ImageView? = null
    private var cameraIcon3: ImageView? = null
    private var albumIcon2: ImageView? = null
    private var backIcon: ImageView? = null
    private var qualityButton: ButtonM? = null
    private var qualityChangeButton: ButtonM? = null
    private var speakDialog: Dialog? = null
    private var camera: IOTCamera? = null
    private var titleText: TextView? = null
    private var hintView: TextView? = null
    private var breathStateText: TextView? = null
    private var backIcon2: ImageView? = null
    private var modeNames: Array<String>? = null
    private var firmwareVersion: String? = null
    private var babyAge3: String? = null
    private var babyAge4: String? = null
    private var permissionStatus = 0
    private var deviceMode = 0
    private var statusText: TextView? = null
    private var breathCountText: TextView? = null
    private var controlsLayout: LinearLayout? = null
    private var controlLayout: RelativeLayout? = null
    private var scrollView: ScrollView? = null
    private var rootView: View? = null
    private var breathIconView: View? = null
    private var heartChart: Baby2HeartChart? = null
    private var backIcon3: ImageView? = null
    private var deleteIcon: ImageView? = null
    private var batteryIcon: ImageView? = null
    private var pictureButton: ImageView? = null
    private var bottomCard: CardView? = null
    private var cardHeart: CardView? = null
    private var speakIcon3: ImageView? = null
    private var handler: Handler? = null
    private var cameraReady = false
    private var firmwareChecked = false
    private val fmPlayer = AudioPlayer()

    fun updateDeviceState() {
        val data = Baby2App.currentData() ?: return
        // Re-applies the mode when the response is a GetAIMode reply, when there is no camera, or
        // when the camera's mode differs from the device data. With no camera the set call does
        // nothing, but message 9 is still sent.
        if ("GetAIMode" == data.getREQUEST_CMD() || camera == null || camera!!.getBabyMode() != data.getCurAIMode().toInt()) {
            camera?.setBabyMode(data.getCurAIMode().toInt())
            handler?.sendEmptyMessage(9)
        }
        // This runs after the mode may have changed above, so the view reflects the mode just
        // applied.
        updateAiModeView()
        setSleepViewState("1" == data.getYSGN())
        handler?.sendEmptyMessage(12)
        // Firmware and version data are only read from CHECK_UPDATE and CHECK_ONLINE responses.
        // Other commands leave them untouched.
        if ("CHECK_UPDATE" == data.getREQUEST_CMD() || "CHECK_ONLINE" == data.getREQUEST_CMD()) {
            babyAge3 = data.getFIRMWARE()
            // firmwareVersion is only assigned further down in this same call. On the first such
            // response it can still be null, so the OTA content loads on a later response.
            if ("1" == babyAge3 && permissionStatus == 0) {
                backIcon3!!.setVisibility(View.VISIBLE)
                if (!firmwareVersion.isNullOrEmpty()) {
                    loadOtaContent(firmwareVersion)
                }
            } else {
                backIcon3!!.setVisibility(View.GONE)
                // checkFirmwareUpdate runs only while firmwareChecked is false.
                if (!firmwareChecked) checkFirmwareUpdate()
            }
            if (data.getVER().length > 0) {
                val currentCamera = Baby2App.currentCamera()
                // The key is per device. With no current camera the id concatenates as "null", so
                // all camera-less writes share one key.
                val versionKey = "baby_firmware_version_30_" + currentCamera?.getDeviceId()
                val versionNew: String
                // For VER like "1.2.3/1.2.4", firmwareVersion becomes "1.2.3" and "1.2.4" is
                // stored. Without a slash, firmwareVersion keeps its earlier value and the whole
                // VER is stored.
                if (data.getVER().contains("/")) {
                    firmwareVersion = data.getVER().substringBefore("/")
                    versionNew = data.getVER().substringAfter("/")
                } else {
                    versionNew = data.getVER()
                }
                KeyValueStore.getInstance().putString(versionKey, versionNew)
                // Access is requested only while nothing is saved under the device id. The full
                // VER, slash included, is sent.
                if (TextUtils.isEmpty(SpUtils.getString(mActivity, camera?.getDeviceId()))) {
                    requestDeviceAccess(data.getVER(), data.getDEVID())
                }
            }
        }
        // When SD_STATE is neither "1" nor "2", deleteIcon is hidden. breathIconView is shown 45dp
        // wide only when permissionStatus is non-zero.
        if ("1" != data.getSD_STATE() && "2" != data.getSD_STATE()) {
            deleteIcon!!.setVisibility(View.GONE)
            if (permissionStatus != 0) {
                breathIconView!!.setVisibility(View.VISIBLE)
                val params = breathIconView!!.getLayoutParams() as RelativeLayout.LayoutParams
                params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
                breathIconView!!.setLayoutParams(params)
            } else {
                breathIconView!!.setVisibility(View.GONE)
            }
        } else {
            deleteIcon!!.setVisibility(View.VISIBLE)
            breathIconView!!.setVisibility(View.VISIBLE)
            // When SD_STATE is "1" or "2", breathIconView narrows to 20dp if permissionStatus is
            // non-zero. Otherwise the title is shifted 20dp instead.
            if (permissionStatus != 0) {
                val params = breathIconView!!.getLayoutParams() as RelativeLayout.LayoutParams
                params.width = resources.getDimensionPixelSize(R.dimen.dp_20)
                breathIconView!!.setLayoutParams(params)
            } else {
                val params = titleText!!.getLayoutParams() as RelativeLayout.LayoutParams
                params.leftMargin = resources.getDimensionPixelSize(R.dimen.dp_20)
                titleText!!.setLayoutParams(params)
            }
        }
        applySleepMode(data.getSD_STATE())
        updateWifiSize(data.getWIFI_SIGNAL())
        if ("1" == data.getBE()) {
            heartChart!!.setLineVisible(true)
            breathStateText!!.setText(resources.getString(R.string.baby_breathe_monitoring_normal))
        } else {
            heartChart!!.setLineVisible(false)
            setHeartChartMode(true)
            breathCountText!!.setText(R.string.baby_breathe_monitoring_tips_null)
            breathStateText!!.setText(resources.getString(R.string.baby_breathe_monitoring_closed))
        }
        fmPlayer.setFmMode(data.getFM_MODE())
        fmPlayer.setEndPlayTime(data.getEND_PLAYTIME())
        updateMusicToggle(data.getMUSIC_APPEASING(), data.getAPPEASE())
    }

    private val pendingCommands: MutableList<String> = Collections.synchronizedList(ArrayList<String>())
    fun loadMarvellousInfo() {
        // The list is emptied at the start of every load, whether or not a request follows.
        pendingCommands.clear()
        // No request is made without a device id or when deviceMode is 1.
        if (!TextUtils.isEmpty(camera?.getDeviceId()) && deviceMode != 1) {
            val userId = SpUtils.getString(mActivity, "USERUID")
            val deviceId:String = camera?.getDeviceId() ?: ""
            var url =
                ServerConfig.getBodyFromServer(
                    "event/marvellous/v2/getMarvellousInfo",
                    DeviceRequestParams.signPagedQuery(deviceId, "1", "5", userId!!),
                    0
                )
            if (mActivity == null) {
                return
            }
            OkHttp3Utils.getInstance().getAsync(url, object : BaseCallback<Baby2MarvellousBean?>() {
                override fun onError(call: Call, e: IOException) {
                    getRootLayout(this@Baby2DeviceFragment)!!.setVisibility(View.VISIBLE)
                }

                override fun onSuccess(bean: Baby2MarvellousBean?) {
                    // Result code 500713 sends the user to login. Any code other than 1 just shows
                    // the root layout.
                    if (bean != null && 500713 == bean.getIs_success()) {
                        Router.toLogin(mActivity, true, true)
                    } else if (bean != null && bean.getIs_success() == 1) {
                        if (bean.getData().getData().isEmpty()) {
                            getRootLayout(this@Baby2DeviceFragment)!!.setVisibility(View.VISIBLE)
                            getThumbnailView(this@Baby2DeviceFragment)!!.setImageDrawable(null)
                        } else {
                            // At most five entries are handled. Each uses only the last item of
                            // its info list, and entries with an empty list are skipped.
                            val totalCount = bean.getData().getData().size.coerceAtMost(5)
                            for (i in 0..<totalCount) {
                                val videoList = bean.getData().getData().get(i).getInfo()
                                if (videoList.size > 0) {
                                    val lastIndex = videoList.size - 1
                                    val imageKey = videoList.get(lastIndex).getThumbnail()
                                    val image = videoList.get(lastIndex).getSecretName()
                                    val context = this@Baby2DeviceFragment.mActivity
                                    SimFileUtils.setImageDecrypt(
                                        context,
                                        AppConstants.CACHE_PATH,
                                        getCamera(this@Baby2DeviceFragment)?.getDeviceId() ?: "",
                                        imageKey,
                                        image
                                    ) { url ->
                                        getDeviceIdList(this@Baby2DeviceFragment).add(url)
                                        // onStopClick is triggered only by the callback for index
                                        // totalCount - 1. If that entry's info list is empty, it
                                        // never runs.
                                        if (i == totalCount - 1) {
                                            onStopClick(this@Baby2DeviceFragment)
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        getRootLayout(this@Baby2DeviceFragment)!!.setVisibility(View.VISIBLE)
                    }
                }
            })
        }
    }

    fun setControlsHidden(hidden: Boolean) {
        controlLayout?.setVisibility(if (hidden) View.INVISIBLE else View.VISIBLE)
        bottomCard?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        rootView?.findViewById<LinearLayout>(R.id.secondLayout)?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        recordButton?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        cameraIcon?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        albumIcon?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        pictureButton?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        hintView?.setVisibility(if (hidden) View.GONE else View.VISIBLE)
        rootView?.findViewById<View>(R.id.musicLine)?.setVisibility(if (hidden) View.GONE else View.VISIBLE)

        // The padding is in pixels, not dp: 100 when hidden, 0 otherwise.
        scrollView?.setPadding(0, 0, 0, if (hidden) 100 else 0)

        // The cast is nullable, so a missing card or missing params skips the resize.
        val params = cardHeart?.getLayoutParams() as ConstraintLayout.LayoutParams?
        if (params != null) {
            // getActivity() may be null while the fragment is detached
            activity?.let { act ->
                params.height = if (hidden) CommonUtils.dpToPx(act, 200f) else CommonUtils.dpToPx(act, 103f)
                cardHeart?.setLayoutParams(params)
            }
        }
        // Only the hidden path rebuilds the row. It holds albumIcon2, speakIcon3 and cameraIcon2
        // in that order, and the row is not rebuilt when hidden is false.
        if (hidden == true) {
            controlsLayout?.removeAllViews()
            controlsLayout?.addView(albumIcon2)
            controlsLayout?.addView(speakIcon3)
            controlsLayout?.addView(cameraIcon2)
            batteryIcon?.setVisibility(View.GONE)
        }
    }

    /**
     * 停止播放时的资源清理
     */
    fun stopPlayback() {
        // Recording and speech are stopped before the stream itself is stopped.
        if (isRecording) {
            stopRecording()
        }
        // cameraReady is cleared so repeated calls stop speech only once. A null babyAge4 is
        // passed as "".
        if (cameraReady) {
            updateSpeakIcon(false)
            TencentIOT.getInstance().stopSpeech(babyAge4 ?: "")
            cameraReady = false
        }
        TencentIOT.getInstance().stopStream()
    }

    fun getSaveQuality(): Pair<Int, String> {
        // Defaults to 1 when nothing is stored. Unknown values keep their number but get "high": a
        // stored 7 gives (7, "high").
        val v = MMKV.defaultMMKV().decodeInt("baby2_save_quality", 1)
        return when (v) {
            0 -> Pair(0, "super/2k")
            2 -> Pair(2, "standard")
            else -> Pair(v, "high")
        }
    }

    fun loadOtaContent(currentVersion: String?) {
        if (mActivity == null) return

        OkHttp3Utils.getInstance().postAsync(
            ServerConfig.getServerPath("ota/ota/getOtaContent", 0),
            JsonBodyUtil.toDataMap(DeviceRequestParams.signDeviceType("" + camera?.getDeviceType()?.toString())),
            object : BaseCallback<UpdateContentBean?>() {
                // Stays null unless versionNum contains ".zip". Then it takes the text after the
                // first "." up to ".zip", so "pkg.1.0.5.zip" gives "1.0.5".
                private var versionName: String? = null

                public override fun onSuccess(data: UpdateContentBean?) {
                    if (data == null) return
                    if (500713 == data.getIs_success()) {
                        Router.toLogin(mActivity, true, true)
                    } else if (1 == data.getIs_success()) {
                        if (data.getData() == null) return

                        val ota = data.getData()
                        if (ota!!.getVersionNum().contains(".zip")) {
                            versionName =
                                ota.getVersionNum()
                                    .substring(ota.getVersionNum().indexOf(".") + 1, ota.getVersionNum().indexOf(".zip"))
                        }
                        if (!TextUtils.isEmpty(ota.getContent())) {
                            // Full-width bars in the content become line breaks.
                            setCurrentPlayId(this@Baby2DeviceFragment, ota.getContent().replace("｜", "\n"))
                            // The update dialog needs four things: no active stream, non-empty
                            // versions, currentVersion equal to the parsed versionName, and the
                            // device allowed. Otherwise only setIsPlaying(true) runs.
                            if (!isStreaming(this@Baby2DeviceFragment) && !TextUtils.isEmpty(currentVersion)
                                && !TextUtils.isEmpty(versionName) && TextUtils.equals(currentVersion, versionName)
                                && checkDeviceAllowed(this@Baby2DeviceFragment, currentVersion)
                            ) {
                                applyDeviceInfo(
                                    this@Baby2DeviceFragment,
                                    (mActivity!!.getString(R.string.firmware_update_discover_new_version)),
                                    (getDeviceName(this@Baby2DeviceFragment)),
                                    versionName,
                                    (mActivity!!.getString(R.string.firmware_download_final)),
                                    (mActivity!!.getString(R.string.dialog_permission_cancel)),
                                    (mActivity!!.getString(R.string.firmware_version_no))
                                )
                            } else {
                                setIsPlaying(this@Baby2DeviceFragment, true)
                            }
                        }
                    }
                }

                // Network errors are ignored here; no view changes.
                public override fun onError(call: Call, e: IOException) {
                }
            })
    }

    /**
     * This only changes clickability; visibility set elsewhere is left as is.
     */
    fun setButtonsClickable(clickable: Boolean) {
        batteryIcon?.setClickable(clickable)
        albumIcon?.setClickable(clickable)
        pictureButton?.setClickable(clickable)
        speakIcon3?.setClickable(clickable)
        albumIcon2?.setClickable(clickable)
        cameraIcon2?.setClickable(clickable)
        floatWindowButton?.setClickable(clickable)
        qualityButton?.setClickable(clickable)
        backIcon?.setClickable(clickable)
        cameraIcon?.setClickable(clickable)
        cameraIcon3?.setClickable(clickable)
        recordButton?.setClickable(clickable)
        localVoiceButton?.setClickable(clickable)
        backIcon2?.setClickable(clickable)
        qualityChangeButton?.setClickable(clickable)
    }

    companion object {
        fun newInstance(param1: String?): Baby2DeviceFragment {
            val fragment = Baby2DeviceFragment()
            val args = Bundle()
            // The argument is stored under the "babyAge" key, and may be null.
            args.putString("babyAge", param1)
            fragment.setArguments(args)
            return fragment
        }
    }
}
