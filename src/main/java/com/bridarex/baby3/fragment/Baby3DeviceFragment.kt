package com.bridarex.baby3.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.SurfaceTexture
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import anim.ViewAnimUtil
import com.DalleNex.decoder.util.ThreadDecodeH264
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.f_2
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.filter.B64Codec
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.view.MarqueeTextView
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.activity.BabyAlbumActivity
import com.bridarex.device.util.BackgroundImageHelper
import com.bridarex.device.widget.ControlMenuView
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.device.widget.popupwindow.DevicePopupHelper
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import state.StatusCode
import java.util.Collections

class Baby3DeviceFragment :
    BaseDialogFragment(),
    View.OnClickListener,
    AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {

    var labelText: TextView? = null
    var hotMonitor: TencentMonitor? = null
    var deviceStateText: TextView? = null
    var momentCard: CardView? = null
    var textureView: TextureView? = null
    var contentLayout: TextView? = null
    var cardMode: CardView? = null
    var renderSurface: Surface? = null
    var qualityText: TextView? = null
    var pictureLayoutCard: CardView? = null
    var monitorReady: Boolean = false
    var timeText: TextView? = null
    var fmCard: CardView? = null
    var muted: Boolean = false
    var currentMusicText: TextView? = null
    var permissionView: View? = null
    var decoder: ThreadDecodeH264? = null
    var featureText: MarqueeTextView? = null
    var appUpdateDialog: AppUpdateDialog? = null
    var deviceNameText: TextView? = null
    var modeIcon: AppCompatImageView? = null
    var isConnected: Boolean = false
    var hotPhotoClosedLayout: RelativeLayout? = null
    var bottomCard: CardView? = null
    var deviceId: String? = null
    var fmButtonLayout: RelativeLayout? = null
    var loadingText: TextView? = null
    var controlPanel: ConstraintLayout? = null
    var recordButton: ImageView? = null
    var offlineView: TextView? = null
    var controlPanelRow: RelativeLayout? = null
    var bottomText: TextView? = null
    var modeText: TextView? = null
    var controlContainer: LinearLayout? = null
    var loadingPopup: BasePopupView? = null
    var scrollView: ScrollView? = null
    var sleepCard: CardView? = null
    var recordArea: RelativeLayout? = null
    var firmwareFlag: String? = null
    var bottomLayout: LinearLayout? = null
    var hotPhotoLayout: RelativeLayout? = null
    var bottomLayout2: LinearLayout? = null
    var fmParlorCheck: AppCompatImageView? = null
    var drawerPanel: RelativeLayout? = null
    var loadingProgress: CricleProgressBarTextView? = null
    var qualityButtonRow: RelativeLayout? = null
    var fullScreenRow: RelativeLayout? = null
    var shareRole: Int = 0
    var momentLayout: ConstraintLayout? = null
    var controlView: ControlView? = null
    var autoReloadLayout: ConstraintLayout? = null
    var monitor: TencentMonitor? = null
    var drawerLayout: VerticalDrawerControlLayout? = null
    var deviceNameShadowView: TextView? = null
    var controlMenuView: ControlMenuView? = null
    var hintText: TextView? = null
    var speakJob: Job? = null
    var hotPhotoIcon: ImageView? = null
    var primaryCardButton: AppCompatTextView? = null
    var coverImage: ImageView? = null
    var qualityLabel: AppCompatTextView? = null
    var fullScreenIcon: ImageView? = null
    var dialog: Dialog? = null
    var localVoiceButton: ImageView? = null
    var sdCardDialog: Dialog? = null
    var fullSpeakButton: ImageView? = null
    var speakButton: ImageView? = null
    var loadingAnimation: AnimationDrawable? = null
    var rootView: View? = null
    var popupAnchor: RelativeLayout? = null
    var accountType: Int = 0
    var hotPhotoCard: CardView? = null
    var statusText: TextView? = null
    var mp3Index: Int = 0
    var pictureButton: ImageView? = null
    var qualityButton: ButtonM? = null
    var retryCount: Int = 0
    var hideIcon: ImageView? = null
    var qualityButton2: ButtonM? = null
    var progress: Int = 0
    var fullSpeakButton2: ImageView? = null
    var infoText: TextView? = null
    var latestVersion: String? = null
    var callButton: ImageView? = null
    var hotPhotoEnterText: TextView? = null
    var overlayPermissionLauncher: ActivityResultLauncher<Intent>? = null
    var localVoiceButton2: ImageView? = null
    var isFullScreen: Boolean = false
    var babyAge: String? = null
    var loudspeakerIcon: ImageView? = null
    var firmwareDialog: FirmwareUpdateDialog? = null
    var voiceButton: ImageView? = null
    var permissions: Array<String>? = null
    var babyAge2: String? = null
    var deviceStateIcon: ImageView? = null
    var camera: IOTCamera? = null
    var popupView: BasePopupView? = null
    var firmwareTipsIcon: ImageView? = null
    var cameraButton: ButtonM? = null
    var settingsJson: String? = null
    var contentLayout2: ConstraintLayout? = null
    var handler: Handler? = null
    var babyStateLayout: ConstraintLayout? = null
    var sdCardIcon: ImageView? = null
    var isPlaying: Boolean = false
    var babyVoicePermission: Int = 0
    var floatWindowButton: ImageView? = null
    var isPlaying2: Boolean = false
    var hotPhotoLabel: TextView? = null
    var momentIcon: ImageView? = null
    var liveStarted: Boolean = false
    var hotPhotoStateText: TextView? = null
    var fullscreenImage: ImageView? = null
    var capturing: Boolean = false
    var backButton: ImageView? = null
    var isRecording: Boolean = false
    var mainLayout: RelativeLayout? = null
    var recordIcon: ImageView? = null
    var autoRefresh: Boolean = false
    var recordTimeText: TextView? = null
    var pendingMode: Int = 0
    var privacyLabel: TextView? = null
    var primaryText: TextView? = null
    var maskView: View? = null
    var tempDistanceText: TextView? = null
    var collectPermission: Int = 0
    var musicCheckText: TextView? = null
    val resolutionLabels: IntArray = intArrayOf(
        R.string.baby_monitor_resolution_3k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )
    var deviceName: String = ""
    /**
     * Index into resolutionLabels; 1 selects the 1080 label by default.
     */
    var qualityIndex: Int = 1
    var recordPath: String = ""
    val progressTimer: TencentTimer = TencentTimer()
    var audioEnabled3: Boolean = true
    var audioEnabled: Boolean = true
    /**
     * Individual calls are synchronized, but iterating the list still requires holding its lock.
     */
    val deviceIds: MutableList<String> = Collections.synchronizedList(ArrayList())
    val autoTimer: TencentTimer = TencentTimer()
    var lastMode: Int = -1
    var babyAge3: String = ""
    val dataHolder: BackgroundImageHelper = BackgroundImageHelper()
    var statusMessage: String = ""
    var maxRetry: Int = 4
    var humidityText: TextView? = null
    var contentView: ImageView? = null
    var closeButton: ImageView? = null
    var fullScreenButton: ImageView? = null
    var connectTipView: TextView? = null

    val onOpenCallback: () -> Unit = { openHappyMusic() }
    val onCloseCallback: () -> Unit = { magicMove2() }

    val surfaceListener: TextureView.SurfaceTextureListener =
        object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                monitorReady = true
                // A fresh Surface wraps each new texture, so renderSurface always refers to the
                // latest one.
                renderSurface = Surface(surfaceTexture)
                // The decoder is built once and kept across surface recreation. Destroying the
                // surface stops it but leaves the reference set.
                if (decoder == null) {
                    decoder = ThreadDecodeH264(textureView, 80, 62)
                }
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                monitorReady = false
                decoder?.stop()
                // Returning false means the TextureView does not release the SurfaceTexture
                // itself.
                return false
            }

            override fun onSurfaceTextureSizeChanged(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
        }

    // Reacts on the first click of a multi-click sequence
    val clickListener: f_2.c_2 = object : f_2.c_2(10) {
        override fun a(v: View, count: Int) {
            if (v.id == R.id.rl_picture) {
                // Shared accounts with role 1 get a toast and never reach the album.
                if (shareRole == 1) {
                    ToastUtil.showDefault(context, q0().getString(R.string.share_accout_no_permission))
                    return
                }
                // Only the first click of a sequence opens the album; later counts do nothing.
                if (1 == count) {
                    liveStarted = false
                    capturing = false
                    val bundle = Bundle()
                    bundle.putString("deviceId", camera?.deviceId)
                    bundle.putInt("permissionStatus", pendingMode)
                    bundle.putInt("collect", collectPermission)
                    bundle.putInt("deviceType", 33)
                    bundle.putString("flag", "baby3-tencent")
                    ActivityNavigator.startActivity(context, BabyAlbumActivity::class.java, bundle)
                }
            } else if (v.id == R.id.rl_setting) {
                // Settings are silently ignored while a mode is pending.
                if (pendingMode != 0) {
                    return
                }
                if (context == null) {
                    return
                }
                if (1 == count) {
                    // With no current device, device info is requested and settings stay closed
                    // for this click.
                    if (Baby3App.currentDevice() == null) {
                        requestDeviceInfo()
                        return
                    }
                    if (isConnected) {
                        // A true result from interceptSettings suppresses opening settings.
                        if (!interceptSettings()) {
                            openSettings()
                        }
                    } else {
                        ToastUtil.showDefault(context, w0(R.string.camera_connet))
                    }
                }
            }
        }

        override fun b(v: View) {
        }
    }

    val controlListener: (Int) -> Unit = { p0 -> initData(p0) }

    private val messageCallback: Handler.Callback = Handler.Callback { message -> handleMessage(message) }

    /**
     * Runs 5 s in 1 s ticks. The dialog is created on the first tick if absent and dismissed when
     * the timer finishes.
     */
    val autoHideTimer: CountDownTimer = object : CountDownTimer(5000L, 1000L) {
        override fun onFinish() {
            // The dialog is not cleared after dismissal, so a later run reuses the same instance.
            if (dialog != null) {
                dialog!!.dismiss()
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            if (dialog == null) {
                dialog = CommonDialog.showWiFiStatusDialog(context) { dialog?.dismiss() }
            }
        }
    }

    val deviceStatusCallback: TencentIOT.OnDeviceStatusCallback =
        object : TencentIOT.OnDeviceStatusCallback {
            override fun status(state: Int) {
                // 1003 maps to baby state -1003. Every other code except 1004 maps to -1004. Only
                // 1004 is treated as online.
                if (state == 1003) {
                    camera?.setBabyState(-1003)
                    // showOfflineState touches views, so it is dispatched to the main thread.
                    lifecycleScope.launch(Dispatchers.Main) {
                        showOfflineState()
                    }
                } else if (state != 1004) {
                    camera?.setBabyState(-1004)
                    lifecycleScope.launch(Dispatchers.Main) {
                        showOfflineState()
                    }
                } else {
                    camera?.setBabyState(1004)
                    // Unlike the offline branches, this runs on whatever thread delivers the
                    // status.
                    onSnapshotAction()
                }
            }
        }

    val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {
        }

        override fun commandRequest(id: String, requestCmd: String) {
            // Invalid commands are dropped without storing or signalling.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby3App.setRequestCmd(requestCmd)
                handler?.sendEmptyMessage(5)
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {
            if (data != null) {
                val text = String(data, Charsets.UTF_8)
                // This is a substring check, so any payload containing YSGN is parsed as JSON. "1"
                // turns the sleep view on; any other value turns it off.
                if (text.contains("YSGN")) {
                    setSleepViewStateFromUi("1" == JSONObject(text).getString("YSGN"))
                }
            }
        }

        override fun onInfoSEI(sei: String?) {
            if (sei == null) {
                return
            }
            try {
                // SEI payload may arrive without its enclosing braces
                var trimmedStr = sei
                if (!trimmedStr.contains("{")) {
                    trimmedStr = "{$trimmedStr"
                }
                if (!trimmedStr.contains("}")) {
                    trimmedStr = "$trimmedStr}"
                }
                val jsonObject = JSONObject(trimmedStr)
                // Thermal frames are queued only while the surface is available; frames that
                // arrive before it exists or after it is destroyed are dropped.
                if (jsonObject.has("mi48_enc") && monitorReady) {
                    val frame = B64Codec.decodeBase64(jsonObject.getString("mi48_enc"))
                    decoder?.enqueue(frame)
                }
                // Body-temperature readings are ignored while muted. When they are handled,
                // onUpdateAction runs before the JSON is passed on.
                if (!muted && jsonObject.has("body_temp")) {
                    onUpdateAction()
                    onCommandJson(jsonObject)
                }
                // Both keys must be present. They are joined as "hum,tmp" (hum 55 and tmp 24 give
                // "55,24") and sent as message 8.
                if (jsonObject.has("hum") && jsonObject.has("tmp")) {
                    val message = Message()
                    message.what = 8
                    val sb = StringBuilder()
                    sb.append(jsonObject.getString("hum"))
                    sb.append(",")
                    sb.append(jsonObject.getString("tmp"))
                    message.obj = sb.toString()
                    handler?.sendMessage(message)
                }
                if (jsonObject.has("privete")) {
                    setSleepViewStateFromUi(jsonObject.getString("privete") == "1")
                }
                // The raw sei string is stored here, not the brace-wrapped copy.
                if (jsonObject.has("REQUEST_CMD") && jsonObject.getString("REQUEST_CMD") == "GET_MP3_PLAYINFO") {
                    Baby3App.setRequestCmd(sei)
                    lifecycleScope.launch(Dispatchers.Main) {
                        handler?.sendEmptyMessage(5)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun updateControlViews() {
        // In windowed mode, the quality row's visibility decides whether both rows are hidden or
        // shown together.
        if (!isFullScreen) {
            if (qualityButtonRow!!.visibility == View.VISIBLE) {
                ViewAnimUtil.hide(qualityButtonRow, 2)
                ViewAnimUtil.hide(fullScreenRow, 1)
            } else {
                ViewAnimUtil.show(qualityButtonRow, 2)
                ViewAnimUtil.show(fullScreenRow, 1)
            }
        } else {
            if (controlPanelRow!!.visibility == View.VISIBLE) {
                ViewAnimUtil.hide(controlPanelRow, 1)
                ViewAnimUtil.hide(controlPanel, 4)
                ViewAnimUtil.hide(controlView, 2)
            } else {
                ViewAnimUtil.show(controlPanelRow, 1)
                ViewAnimUtil.show(controlPanel, 4)
                // The fullscreen control view appears only with no pending mode, or when
                // permissionControl is "0". A null camera counts as not "0".
                if (pendingMode != 0 && !TextUtils.equals("0", camera?.permissionControl)) {
                    return
                }
                ViewAnimUtil.show(controlView, 2)
            }
        }
    }

    fun postRefresh(enabled: Boolean) {
        if (!enabled) {
            return
        }
        // The refresh runs 1 s later. Nothing is scheduled when disabled or when there is no
        // handler.
        handler?.postDelayed({ refresh() }, 1000L)
    }

    private fun updateVoiceIcon(stateEnabled: Boolean) {
        // Fullscreen and windowed layouts use different buttons, so only the visible one's icon is
        // updated.
        if (this.isFullScreen) {
            localVoiceButton!!.setImageResource(
                if (stateEnabled)
                    R.drawable.live_view_iv_voice_disable
                else
                    R.drawable.live_view_iv_voice_enable
            )
        } else {
            voiceButton!!.setImageResource(
                if (stateEnabled)
                    R.drawable.simcam_window_voice_nonpress
                else
                    R.drawable.simcam_window_voice_press
            )
        }
        // Voice state is 6 when enabled and 5 otherwise, whichever layout is active.
        StatusCode.voiceState = if (stateEnabled) 6 else 5
    }

    /**
     * Touches views, so it must run on the main thread.
     */
    private fun showOfflineState() {
        hideLoading()
        offlineView!!.visibility = View.GONE
        contentLayout2!!.visibility = View.INVISIBLE
        contentLayout!!.visibility = View.GONE
        babyStateLayout!!.visibility = View.VISIBLE
        fullscreenImage!!.setImageResource(R.drawable.device_offline)
        fullscreenImage!!.isEnabled = false
        if (context != null) {
            // The status text is built as a white first part, a space, then an app-colored
            // clickable second part.
            SpanUtils.t(deviceStateText)
                .a(context.resources.getString(R.string.baby_device_offline_1))
                .m(context.resources.getColor(R.color.white, null))
                .a(" ")
                .a(context.resources.getString(R.string.baby_device_offline_2))
                .m(context.resources.getColor(R.color.app_color, null))
                .i(object : ClickableSpan() {
                    override fun onClick(view: View) {
                        // A click acts on the existing popup when it reports true; otherwise a new
                        // offline popup is created and kept.
                        if (popupView != null && popupView!!.H()) {
                            popupView!!.v()
                        } else {
                            popupView = DevicePopupHelper.showOfflinePopup(context)
                        }
                    }
                })
                .f()
        }
        // With auto refresh on, going offline also calls toggleRecording.
        if (autoRefresh) {
            toggleRecording()
        }
    }

    companion object {
        /**
         * babyAge is passed through arguments under the "babyAge" key, so it survives fragment
         * recreation. Null is stored as given.
         */
        fun newInstance(babyAge: String?): Baby3DeviceFragment {
            val fragment = Baby3DeviceFragment()
            fragment.arguments = Bundle().apply {
                putString("babyAge", babyAge)
            }
            return fragment
        }
    }
}
