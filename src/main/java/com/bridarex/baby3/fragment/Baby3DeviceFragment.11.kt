package com.bridarex.baby3.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseDialogFragment
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.VitalRangeCheck
import com.bridarex.device.util.BackgroundImageHelper
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import r9.BabyRefreshEvent
import r9.DeviceRenameEvent
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import java.util.Locale

class Baby3DeviceFragment : BaseDialogFragment(), View.OnClickListener,
    AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {
    val dataHolder = BackgroundImageHelper()

    var overlayPermissionLauncher: ActivityResultLauncher<Intent>? = null

    val messageCallback: Handler.Callback

    var handler: Handler? = null

    /**
     * 视频分辨率
     */
    val resolutionLabels = intArrayOf(
        R.string.baby_monitor_resolution_3k,
        R.string.baby_monitor_resolution_1080,
        R.string.baby_monitor_resolution_360
    )

    var permissions: Array<String>? = null

    /**
     * 当前相机对象
     */
    var camera: IOTCamera? = null

    var isPlaying2 = false
    var capturing = false
    var fallbackString: Boolean = false

    var sleeping = false

    var audioEnabled = true
    var pendingMode: Int = -1

    var babyAge3: String = ""

    var deviceNameText: TextView? = null
    var deviceNameShadowView: TextView? = null
    var labelText: TextView? = null
    var tipsText: TextView? = null
    var hotPhotoStateText: TextView? = null
    var hotPhotoLabel: TextView? = null
    var subtitleText: AppCompatTextView? = null
    var hotPhotoLayout: RelativeLayout? = null
    var hotPhotoClosedLayout: RelativeLayout? = null
    var controlLayout: RelativeLayout? = null
    var hotPhotoIcon: ImageView? = null
    var previewImage: ImageView? = null
    var fullscreenImage: ImageView? = null
    var autoReloadLayout: ConstraintLayout? = null
    var contentLayout2: ConstraintLayout? = null
    var rootView: View? = null
    var selectedPosition: Int = 0

    /**
     * 监听设备重命名消息
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun renameDeviceMessage(messageEvent: DeviceRenameEvent) {
        camera!!.name = messageEvent.name
        deviceNameText!!.text = camera?.name
        deviceNameShadowView!!.text = camera?.name
        deviceNameText!!.isSingleLine = true
        deviceNameText!!.isSelected = true

        // The sticky event is removed after handling so it is not delivered again when the
        // fragment re-registers. This throws if camera or the name views are still null.
        EventBus.getDefault().removeStickyEvent(messageEvent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshMessageEvent(babyRefreshMessageEvent: BabyRefreshEvent) {
        if (babyRefreshMessageEvent.refresh) loadMarvellousThumbnails()
    }

    override fun render() {
        // The mode is reset on every rendered frame, but message 661 is posted only while playing
        // or capturing.
        this.pendingMode = 0
        if (isPlaying2 || capturing) {
            handler?.sendEmptyMessage(661)
        }
    }

    override fun start(surface: Surface) {
    }

    val deviceStatusCallback: TencentIOT.OnDeviceStatusCallback

    val commandCallback: TencentIOT.OnCommandCallback

    override fun onResume() {
        super.onResume()
        if (J0()) return
        HappyMusicApp.refreshState()
        TencentIOT.getInstance().registerCallback(commandCallback)
        Baby3App.setDeviceStatusCallback(deviceStatusCallback)
        initDeviceStatus()
        initPlayer()
        val babyState = camera?.babyState
        // A null state counts as online. Only 0 goes to standby, and only -1003 goes to offline.
        if (babyState == null || babyState != -1003) {
            if (babyState != null && babyState == 0) {
                showStandbyState()
                // This return skips applyAudioState, so the audio state is reapplied only for the
                // online and offline states.
                return
            }
            showOnlineState()
        } else {
            showOfflineState()
        }
        applyAudioState(audioEnabled)
    }

    @SuppressLint("UseKtx")
    @Throws(JSONException::class)
    fun updateBodyTemp(obj: JSONObject) {
        if (sleeping) return
        val data = Baby3App.getBaby3Data()
        // The temperature switch being off ("0") leaves the text set by refreshHotPhotoView
        // untouched.
        if (data?.BODY_TEMP == "0") return
        // 仅在模式 0 或 3 下显示体温
        if (camera?.babyMode != 0 && camera?.babyMode != 3) {
            hotPhotoStateText?.text = ""
            return
        }
        when (obj.getString("body_temp_status")) {
            "1" -> {
                hotPhotoStateText?.text =
                    hostActivity.resources.getString(R.string.baby3_hot_photo_temp_prepare)
                hotPhotoStateText?.setTextColor(
                    ColorUtils.getColor(
                    R.color.basis_gray
                )
                )
            }
            "2" -> {
                hotPhotoStateText?.text =
                    hostActivity.resources.getString(R.string.baby3_hot_photo_room_temp_hight)
                hotPhotoStateText?.setTextColor(Color.parseColor("#FF833E"))
            }
            else -> {
                try {
                    val temp = obj.getString("body_temp")
                    val tempFloat = temp.toFloat()
                    val valid = VitalRangeCheck.isValidBodyTemperature(tempFloat)
                    // A reading that fails VitalRangeCheck.isValidBodyTemperature is shown as "--" in either
                    // branch.
                    var temp2 = "--"
                    // The threshold is inclusive: 37.5 shows the reading in orange, while 37.4
                    // falls to the green branch, which shows a fixed text instead of the number.
                    if (tempFloat >= 37.5) {
                        if (valid) temp2 = tempFloat.toString()
                        hotPhotoStateText?.text =
                            String.format(Locale.getDefault(), hostActivity.resources.getString(
                                R.string.baby3_hot_photo_temp_x), temp2)
                        hotPhotoStateText?.setTextColor(Color.parseColor("#FF833E"))
                    } else {
                        if (valid) temp2 = hostActivity.resources.getString(
                            R.string.baby3_hot_photo_temp_normal)
                        hotPhotoStateText?.text = String.format(
                            Locale.getDefault(),
                            hostActivity.resources.getString(R.string.baby3_hot_photo_temp_x),
                            temp2)
                        hotPhotoStateText?.setTextColor(Color.parseColor("#53CE95"))
                    }
                } catch (e5: NumberFormatException) {
                    e5.printStackTrace()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        updateBabyModeVisibility()
        showGuide()
        if (SpUtils.getString(hostActivity,
                camera?.deviceId) != DateTimeHelper.getTodayDate()) {
            SpUtils.putString(hostActivity,
                camera?.deviceId, "")
        }
    }

    fun refreshHotPhotoView() {
        // The sleeping state overrides both the image-visibility and the temperature settings.
        if (sleeping) {
            hotPhotoStateText?.text = StringUtils.getString(R.string.baby_sleeping2)
            hotPhotoStateText?.setTextColor(ColorUtils.getColor(R.color.basis_gray))
            hotPhotoLayout?.visibility = View.GONE
            hotPhotoClosedLayout?.visibility = View.VISIBLE
            hotPhotoIcon?.setImageResource(R.drawable.baby3_hot_photo_sleeping)
            hotPhotoLabel?.text = StringUtils.getString(R.string.baby_sleeping)
        } else {
            // An image setting of "0" shows the closed layout. Any other value, including missing
            // data, shows the live layout.
            if (Baby3App.getBaby3Data()?.MI48_IMG_SHOW == "0") {
                hotPhotoLayout?.visibility = View.GONE
                hotPhotoClosedLayout?.visibility = View.VISIBLE
                hotPhotoIcon?.setImageResource(R.drawable.baby3_hot_photo_closed)
                hotPhotoLabel?.text = StringUtils.getString(R.string.baby3_hot_photo_closed)
            } else {
                hotPhotoLayout?.visibility = View.VISIBLE
                hotPhotoClosedLayout?.visibility = View.GONE
            }
            if (Baby3App.getBaby3Data()?.BODY_TEMP == "0") {
                hotPhotoStateText?.text = StringUtils.getString(R.string.baby_setting_sens_closed)
                hotPhotoStateText?.setTextColor(
                    ColorUtils.getColor(R.color.basis_gray)
                )
            } else {
                if (camera?.babyMode != 0 && camera?.babyMode != 3) {
                    hotPhotoStateText?.text = ""
                }
            }
        }
    }

    override fun onNegative(
        dialogFragment: androidx.fragment.app.DialogFragment, dialogType: Int
    ) {
        dialogFragment.w2()
        if (dialogType == 0) {
            if (Baby3App.getBaby3Data() == null) return
            val consts = Baby3App.getBaby3Data()!!
            val fullVersion = consts.VER
            if (!TextUtils.isEmpty(fullVersion)) {
                var targetVersion = fullVersion
                var deviceVersion = ""
                // The value is split at the first "/". For example, "20230001/2.1" gives target
                // "20230001" and device "2.1". Without "/", the device part stays empty and
                // nothing is saved.
                if (fullVersion.contains("/")) {
                    targetVersion = fullVersion.substringBefore("/")
                    deviceVersion = fullVersion.substring(fullVersion.indexOf("/") + 1)
                }
                try {
                    // The target part is compared as an integer. A non-numeric target is caught
                    // below and nothing is saved.
                    if (targetVersion.toInt() > 20220826 && !TextUtils.isEmpty(deviceVersion)) {
                        saveDeviceVersion(deviceVersion)
                    }
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun getContentView(): View {
        // EventBus throws if the same subscriber is registered twice, so a repeated onCreateView
        // must not register again.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        handler = Handler(
            Looper.getMainLooper(), messageCallback
        )

        permissions = arrayOf(
            hostActivity.getString(R.string.baby_fullscreen_scale),
            "16:9"
        )

        camera = Baby3App.getCurrentCamera()
        // 权限请求启动器
        if (!Settings.canDrawOverlays(getActivity())) {
            // registerForActivityResult must run before the fragment reaches STARTED, which is why
            // it is registered here and not at click time.
            overlayPermissionLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()) { result ->
                onPermissionResult(this, result)
            }
        } else {
            registerFloatReceiver()
        }

        // 仅初始化一次根布局
        if (rootView == null) rootView = View.inflate(
            hostActivity, R.layout.baby3_fragment_device_unfullscreen, null
        )

        bindViews()
        bindFullscreenViews()
        loadCameraInfo()

        autoReloadLayout = rootView?.findViewById(R.id.autoReload)
        autoReloadLayout?.setOnClickListener {
            ignoreClick(it)
        }
        AspectRatioUtils.setAspectHeight(hostActivity, contentLayout2)
        AspectRatioUtils.setAspectHeight(hostActivity, fullscreenImage)

        setActionsEnabled(true)
        setupClickListeners()
        updateVoiceIcon(false)
        return rootView!!
    }

    override fun onBackPressed(): Boolean {
        // Always reports the back press as handled.
        return true
    }

    companion object {
        fun newInstance(age: String?): Baby3DeviceFragment {
            val fm = Baby3DeviceFragment()
            val bundle = Bundle()
            // The age, which may be null, is stored under the key "babyAge".
            bundle.putString(
                "babyAge", age
            )
            fm.g2(bundle)
            return fm
        }
    }
}
