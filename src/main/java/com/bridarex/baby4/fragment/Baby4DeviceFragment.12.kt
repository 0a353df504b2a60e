package com.bridarex.baby4.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import api.UrlBuilder
import b.d_2
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baby4.data.Baby4MarvellousBean
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import event.BabyRefreshEvent
import event.DeviceRenameEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import org.greenrobot.eventbus.ThreadMode
import tracker.DeviceTracker
import yf.c_2
import yf.l_2
import java.io.IOException
import java.util.Collections

class Baby4DeviceFragment : BaseDialogFragment(),
    View.OnClickListener,
    AppUpdateDialog.UpdateListener,
    FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {
    private var rootView: View? = null
    private var contentLayout: ConstraintLayout? = null
    private var controlLayout: ConstraintLayout? = null
    private var controlLayout3: ConstraintLayout? = null
    private var fullscreenButton2: AppCompatImageView? = null
    private var cameraNameView: TextView? = null
    private var deviceNameLabel: TextView? = null
    private var recordButton: AppCompatImageView? = null
    private var fullSpeakButton: AppCompatImageView? = null
    private var albumCard: CardView? = null
    private var camera: IOTCamera? = null
    private var isCameraOn = false
    private var deviceKey: String? = null
    private var qualityIndex = 1
    private var soundEnabled = true
    private var connectionState = 0
    private var handler: Handler? = null
    private var scaleLabels: Array<String>? = null
    private var videoScaleButton: ButtonM? = null
    private var albumLauncher: androidx.activity.result.ActivityResultLauncher<android.content.Intent>? = null
    private var loadingDialog: android.app.Dialog? = null
    private var isRetrying = false
    private var pendingIndex = 0
    private var mainResultLauncher: androidx.activity.result.ActivityResultLauncher<android.content.Intent>? = null
    private val intentContract = d_2()
    private val resolutionNames = intArrayOf(
        R.string.baby_monitor_resolution_4k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )
    /**
     * Single add and clear calls are synchronized; iterating still needs a lock on the list.
     */
    private val pendingCommands: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val tencentTimer = TencentTimer()
    /**
     * Stays -1 until the first render sets it to 0.
     */
    private var autoTimerCount = -1
    private val uiCallback: Handler.Callback
    private val deviceStatusCallback: TencentIOT.OnDeviceStatusCallback
    private val commandCallback: TencentIOT.OnCommandCallback

    fun loadMarvellousInfo() {
        val mContext = context ?: return
        // Cleared on every call, even when no request is sent.
        pendingCommands.clear()
        // The request is made only with a non-empty device id and when connectionState is not 1;
        // otherwise only the pending commands are cleared.
        if (!TextUtils.isEmpty(camera?.getDeviceId()) && connectionState != 1) {
            val userUid = SpUtils.getString(mContext, "USERUID")
            val deviceId = camera?.getDeviceId() ?: ""
            val marvellousUrl = UrlBuilder.build(
                "event/marvellous/v2/getMarvellousInfo",
                RequestParamBuilder.buildPagedDeviceUserParams(deviceId, "1", "5", userUid!!), 0
            )
            OkHttp3Utils.getInstance().get(marvellousUrl, object : JsonCallback<Baby4MarvellousBean>() {
                override fun onSuccess(baby4DeviceBean: Baby4MarvellousBean?) {
                    // Only this is_success value sends the user to login; it is checked before the
                    // success value 1.
                    if (baby4DeviceBean != null && 500713 == baby4DeviceBean.is_success) {
                        Router.jumpToLogin(this@Baby4DeviceFragment.context, true, true)
                    } else if (baby4DeviceBean != null && baby4DeviceBean.is_success == 1) {
                        // An empty list shows the media layout and clears the control button
                        // image, then returns before any filtering.
                        if (baby4DeviceBean.data.data.isEmpty()) {
                            getMediaLayout(this@Baby4DeviceFragment)!!.setVisibility(View.VISIBLE)
                            val controlButton = getControlButton(this@Baby4DeviceFragment)
                            controlButton!!.setImageDrawable(null)
                            return
                        }
                        invokeFilterWonderData(this@Baby4DeviceFragment, baby4DeviceBean.data.data)
                    } else {
                        getMediaLayout(this@Baby4DeviceFragment)!!.setVisibility(View.VISIBLE)
                    }
                }

                override fun onError(call: Call, exception: IOException) {
                    getMediaLayout(this@Baby4DeviceFragment)!!.setVisibility(View.VISIBLE)
                }
            })
        }
    }

    /**
     * Type 1 shows a centered toast, 2 a top toast, and any other value the default toast.
     */
    fun showMessage(messageType: Int, messageId: Int) {
        if (messageType != 1) {
            if (messageType != 2) {
                val mContext = context
                ToastUtil.showDefault(mContext, q0().getString(messageId))
                return
            }
            val mContext2 = context
            ToastUtil.showTop(mContext2, q0().getString(messageId))
            return
        }
        val mContext3 = context
        ToastUtil.showCenter(mContext3, q0().getString(messageId))
    }

    @l_2(threadMode = ThreadMode.MAIN)
    fun refreshMessageEvent(babyRefreshMessageEvent: BabyRefreshEvent) {
        if (babyRefreshMessageEvent.refresh) {
            loadMarvellousInfo()
        }
    }

    @l_2(sticky = true, threadMode = ThreadMode.MAIN)
    fun renameDeviceMessage(messageEvent: DeviceRenameEvent) {
        // Sticky, so it can arrive as soon as registration happens; camera and both name views
        // must already be set.
        camera!!.setName(messageEvent.newName)
        cameraNameView!!.setText(camera?.getName())
        deviceNameLabel!!.setText(camera?.getName())
        cameraNameView!!.setSingleLine(true)
        cameraNameView!!.setSelected(true)
        c_2.c().s(messageEvent)
    }

    override fun render() {
        // Nothing is sent when neither retrying nor camera on, but the counter is still reset.
        autoTimerCount = 0
        // Message 661 is handled by uiCallback
        if (isRetrying) {
            handler?.sendEmptyMessage(661)
        } else if (isCameraOn) {
            handler?.sendEmptyMessage(661)
        }
    }

    fun updateResolution() {
        // Only index 0 is stepped down to index 1; resolutionNames maps 0 and 1 to the 4K and 1080
        // labels.
        if (qualityIndex != 0) return
        lifecycleScope.launch(Dispatchers.Main) {
            setQualityFromIndex(this@Baby4DeviceFragment,1)
        }
    }

    override fun start(surface: Surface) {}

    override fun onResume() {
        super.onResume()
        if (J0()) return
        HappyMusicApp.onDevicePageResumed()
        TencentIOT.getInstance().registerCallback(commandCallback)
        Baby4App.setDeviceStatusCallback(deviceStatusCallback)
        loadThumbnail()
        requestWatchTime()
        val babyState = camera?.getBabyState()
        // -1003 shows the live view and 0 the offline state; any other value, or no camera, starts
        // live playback.
        if (babyState != null && babyState.toInt() == -1003) {
            showLiveView()
        } else if (babyState != null && babyState.toInt() == 0) {
            showOfflineState()
        } else {
            startLive()
        }
        setSound3(soundEnabled)
    }

    override fun start(dialog: androidx.fragment.app.c_2, code: Int) {
        // The dialog is dismissed before the result code is checked, so it closes whether or not
        // the update succeeded.
        dialog.w2()
        if (code != 0) return
        val data = Baby4App.getBabyData() ?: return
        val version = data.ver
        if (TextUtils.isEmpty(version)) {
            return
        }
        // The part after "/" is only used when the part before it is above 20220826
        val majorStr: String
        val minorStr: String
        // Only the first "/" splits; anything after it, including further "/", stays in minorStr.
        val dotIndex = version.indexOf("/")
        if (dotIndex != -1) {
            majorStr = version.substring(0, dotIndex)
            minorStr = version.substring(dotIndex + 1)
        } else {
            majorStr = version
            minorStr = ""
        }
        try {
            // Example: "20230101/2.1.0" gives major 20230101, which is above 20220826, so "2.1.0"
            // is saved. "20220101/2.1.0" or "20230101" saves nothing, and a non-numeric major part
            // is caught and saves nothing.
            if (majorStr.toInt() > 20220826 && !TextUtils.isEmpty(minorStr)) {
                saveFirmwareVersion(minorStr)
            }
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    override fun u2() {
        super.u2()
        updateBabyModeViews()
        showGuide()
        // The per-device value is kept only while it equals today's date and is blanked on any
        // other day.
        if (SpUtils.getString(context, camera?.getDeviceId()) != DateTimeHelper.getTodayDate()) {
            SpUtils.putString(context, camera?.getDeviceId(), "")
        }
    }

    override fun getContentView(): View {
        mainResultLauncher = Y1(intentContract) { result -> applyDeviceNameResult(this, result) }
        if (!c_2.c().j(this)) {
            c_2.c().q(this)
        }
        handler = Handler(Looper.getMainLooper(), uiCallback)
        scaleLabels = arrayOf<String>(context.getString(R.string.baby_fullscreen_scale), "16:9")
        camera = Baby4App.getCurrentCamera()
        // With overlay permission the float receiver is registered now; otherwise a launcher is
        // kept for the settings result.
        if (Settings.canDrawOverlays(getActivity())) {
            registerFloatReceiver()
        } else {
            albumLauncher = Y1(intentContract) { result -> onSettingsResult(this, result) }
        }
        // The inflated view is kept across calls, but views and listeners are bound again each
        // time.
        if (rootView == null) {
            rootView = View.inflate(context, R.layout.baby4_fragment_device_unfullscreen, null)
        }
        initViews()
        bindViews()
        bindDeviceInfo()
        contentLayout = rootView?.findViewById(R.id.autoReload)
        contentLayout?.setOnClickListener(View.OnClickListener { view -> emptyClickHandler(view) })
        AspectRatioUtils.setAspectHeight(context, controlLayout3)
        AspectRatioUtils.setAspectHeight(context, fullscreenButton2)
        setPlayEnabled(true)
        bindClickListeners()
        updateVoiceIcon(false)
        updateLoadingViews(false)
        camera?.getDeviceId()?.let { DeviceTracker.track(context, it) }
        return rootView!!
    }

    /**
     * Always returns true for every back press.
     */
    override fun onBackPressed(): Boolean {
        return true
    }

    companion object {
        fun newInstance(babyAge: String): Baby4DeviceFragment {
            val baby4DeviceFragment = Baby4DeviceFragment()
            val bundle = Bundle()
            // Stored under the "babyAge" argument key.
            bundle.putString("babyAge", babyAge)
            baby4DeviceFragment.g2(bundle)
            return baby4DeviceFragment
        }
    }
}
