package com.bridarex.babyprotencent.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.activity.BabyProTencentFirmwareUpdateActivity
import com.bridarex.babyprotencent.activity.BabyProTencentVirtualFenceActivity
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.PushManager
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.dialog.ResolutionDialog
import com.bridarex.device.dialog.ResolutionPopupHelper
import com.bridarex.device.util.AudioPlayer
import com.bridarex.device.util.DeviceAccessUtils
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.happy_music.app.HappyMusicApp
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import db.CacheManager
import app.reminder.VibrateFlag
import app.dialog.DeviceController
import app.dialog.FenceDialogFragment
import app.dialog.NoticeDialog
import java.util.Collections

class BabyProTencentDeviceFragment : BaseDialogFragment(), TencentMonitor.OnSurfaceRenderListener, View.OnClickListener, NoticeDialog.ControlListener, FenceDialogFragment.OnFenceActionListener, DeviceController.DeviceListener {

    companion object {
        /**
         * babyAge may be null and is stored as given.
         */
        fun newInstance(babyAge: String?): BabyProTencentDeviceFragment {
            val fragment = BabyProTencentDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var camera: IOTCamera? = null

    private var deviceId: String? = null

    private var monitor: TencentMonitor? = null

    lateinit var titleView: TextView
    lateinit var floatIcon: ImageView

    private lateinit var divider: View
    lateinit var deviceNameSummary: TextView
    private lateinit var autoReloadLayout: ConstraintLayout
    private lateinit var sdCardIcon: ImageView
    private lateinit var cardView2: androidx.cardview.widget.CardView
    private lateinit var primaryButton: ButtonM
    lateinit var actionButton: ButtonM

    private lateinit var bottomBarLayout: ConstraintLayout
    private lateinit var fullSpeakButton: ImageView
    private lateinit var controlImage: ImageView

    private var isMuted = false
    private var isBusy = false


    private var settings: String? = null
    private var isRecording = false
    private var hasWatchPermission = false

    private var handler: Handler? = null
    private var permissionStatus = 0


    private var dialogFragment: NoticeDialog? = null

    private var firmwareFlag: String? = null
    private var firmwareVersionName: String? = null

    private var quality = 1
    private val resolutionLabels = intArrayOf(R.string.baby_monitor_resolution_2k, R.string.baby_monitor_resolution_1080, R.string.baby_monitor_resolution_360)
    private var babyAge2 = ""
    private var recordFilePath = ""
    private val audioPlayer = AudioPlayer()

    private val marvellousUris = Collections.synchronizedList(ArrayList<String>())
    private var isRemindEnabled = true
    private var firmwareDialog: DeviceController? = null

    private var autoPlay = true       // 自动播放
    private val messageCallback: Handler.Callback

    /**
     * IOT命令回调
     */
    private val commandCallback: TencentIOT.OnCommandCallback

    /**
     * 设备状态回调
     */
    private val deviceStatusCallback: TencentIOT.OnDeviceStatusCallback

    override fun onDestroy() {
        super.onDestroy()
        WatchTimeUtils.release()
        release()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        BabyProTencentApp.removeDeviceStatusCallback(deviceStatusCallback)
    }

    /**
     * 连接视频流
     */
    private fun connectStream() {
        // 先检查权限
        try {
            // A null settings string gives a null bean, which skips the privacy check without
            // throwing.
            val privacyBean = Gson().fromJson(settings, SetPermissionBean::class.java)
            if (privacyBean != null) {
                if (privacyBean.getIsPrivate() == 0) {
                    if (WatchTimeUtils.isWatchTimeMatched(WatchTimeUtils.getCurrentTime(), privacyBean.getWatchtime())) {
                        requestRefreshAndFinish()
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            // 开始视频流
            // 1. 注册消息回调
            TencentIOT.getInstance().registerCallback(commandCallback)
            // 2. 发送分享通知
            val uid = SpUtils.getString(mActivity, "USERUID")
            val deviceIdValue = camera?.getDeviceId()
            val pickName = camera?.getShareName()
            // The share notice is sent even when camera is null, in which case the device id and
            // name are null.
            PushManager.pushNoticeShare(uid, deviceIdValue, pickName)
            showConnecting()
            // 3. 根据保存的画质设置
            val (level, levelStr) = getSaveQuality()
            Handler(Looper.getMainLooper()).post {
                setQuality(level)
            }
            // 4. 启动视频流（使用画质参数）
            TencentIOT.getInstance().startStream(monitor, levelStr, 0, this.autoPlay)
            queryStatus()
        }
    }

    /**
     * 发送命令
     */
    private fun sendCommand(command: String) {
        val iot = TencentIOT.getInstance()
        iot.sendCmdSync(
            BabyProTencentApp.getProductId(),
            BabyProTencentApp.getDeviceName(), command, 0
        )
    }

    /**
     * 释放资源
     */
    private fun release() {
        stopReconnect()

        TencentIOT.getInstance().unregisterCallback(commandCallback)

        // The snapshot is skipped while isBusy is set. In every other case, each release stores a
        // fresh thumbnail.
        if (!this.isBusy) {
            takeSnapshot()
        }
        clearPendingCommands()
        marvellousUris.clear()
        hideControls()
        autoReloadLayout.setVisibility(View.GONE)
        setLoading(false)
        setControlsEnabled(false)
        clearDisplay()
        handler?.removeCallbacksAndMessages(null)
        val context = mActivity
        if (context != null) {
            AspectRatioUtils.setAspectHeight(context, floatIcon)
        }
        // The monitor is detached last because takeSnapshot() above reads from it with monitor!!.
        // It would throw if the monitor were already gone. clearDisplay() also comes after the
        // snapshot so the captured frame is not blank.
        monitor?.detach()
    }

    private fun setQuality(newQuality: Int) {
        MMKV.defaultMMKV().encode("babypro_save_quality", newQuality)
        this.quality = newQuality

        // quality indexes resolutionLabels directly, so it must be 0, 1 or 2. Any other saved
        // value throws here, and also when written into MMKV.
        actionButton.setText(resolutionLabels[this.quality])

        primaryButton.setText(resolutionLabels[this.quality])
    }

    private fun switchResolution(type: Int) {
        if (this.isRecording) {
            val context = mActivity
            if (context != null) {
                ToastUtil.showTop(context, context.resources.getString(R.string.live_view_record_resolution_block))
                return
            }
        }
        // Types follow the resolutionLabels order: 0 is "super/2k", 1 is "high", 2 is "standard".
        // Other values do nothing. Each branch stops the old stream before starting the new one.
        when (type) {
            0 -> {
                // 2K only restarts the stream when is2kSupported(); otherwise the stream keeps its
                // current quality.
                if (!is2kSupported()) {
                    showFhdUnsupported()
                } else {
                    val iot = TencentIOT.getInstance()
                    iot.stopStream()
                    iot.startStream(monitor, "super/2k", 0, this.autoPlay)
                    showError(0, R.string.live_view_switching_to_fhd_please_wait)
                }
            }
            1 -> {
                val iot = TencentIOT.getInstance()
                iot.stopStream()
                iot.startStream(monitor, "high", 0, this.autoPlay)
                showError(1, R.string.live_view_switching_to_hd_please_wait)
            }
            2 -> {
                val iot = TencentIOT.getInstance()
                iot.stopStream()
                iot.startStream(monitor, "standard", 0, this.autoPlay)
                showError(2, R.string.live_view_switching_to_sd_please_wait)
            }
        }
    }


    private fun shareDevice(shareName: String) {
        val currentCamera = camera
        if (currentCamera == null) {
            return
        }
        DeviceAccessUtils.accessDevice(
            mActivity as AppCompatActivity,
            currentCamera.getDeviceId(),
            currentCamera.getDeviceType(), 
            currentCamera.getOriginalUid(), shareName
        )
    }

    private fun updateDeviceStatus() {
        val deviceStatusData = BabyProTencentApp.getDeviceData() ?: return

        // Only the exact string "1" counts as recording. Null or any other value clears it.
        setRecordingState(TextUtils.equals("1", deviceStatusData.getYSGN()))
        if ("0" == deviceStatusData.getFENCE()) {
            handler?.sendEmptyMessage(8)
        }
        // 检查固件更新
        val reqcmd = deviceStatusData.getREQUEST_CMD()
        // Firmware and version fields are read only for these two request commands. Other status
        // pushes update just recording, fence and SD state.
        if ("CHECK_UPDATE" == reqcmd || "CHECK_ONLINE" == reqcmd) {
            firmwareFlag = deviceStatusData.getFIRMWARE()
            if ("1" == firmwareFlag && this.permissionStatus == 0) {
                controlImage.setVisibility(View.VISIBLE)

                val currentVersion = firmwareVersionName
                if (currentVersion != null && currentVersion.length > 0) {
                    // This uses the version name from the previous status update, because
                    // firmwareVersionName is only refreshed further down in this same call. On the
                    // first CHECK_UPDATE nothing is checked here.
                    checkFirmwareUpdate(currentVersion)
                }
            } else {
                controlImage.setVisibility(View.GONE)

                if (!this.hasWatchPermission) {
                    checkFirmwareUpdate()
                }
            }


            if (deviceStatusData.getVER().length > 0) {
                val tencentStatusData = deviceStatusData.getVER()
                val currentCamera1 = BabyProTencentApp.getCurrentCamera()
                // If there is no current camera, string concatenation makes the key end in "null".
                val versionKey = "baby_firmware_version_32_" + currentCamera1?.getDeviceId()
                if (tencentStatusData.contains("/")) {
                    // VER is "code/name", split at the last slash. For example, "12/1.0.5" gives
                    // name "1.0.5" and cached code "12". Without a slash, the whole value is
                    // cached and the name is left unchanged.
                    firmwareVersionName = tencentStatusData.substringAfterLast("/")
                    val firmwareVersionCode = tencentStatusData.substringBeforeLast("/")
                    CacheManager.getInstance().put(versionKey, firmwareVersionCode)
                } else {
                    CacheManager.getInstance()
                        .put(versionKey, tencentStatusData)
                }
                // The firmware version is saved only once per device id, while no SpUtils entry
                // exists for it yet.
                if (TextUtils.isEmpty(
                        SpUtils.getString(
                            mActivity,
                            camera?.getDeviceId()
                        )
                    )
                ) {
                    saveFirmwareVersion(
                        tencentStatusData,
                        deviceStatusData.getDEVID()
                    )
                }
            }
        }
        val sd = deviceStatusData.getSD_STATE()
        // Only SD states "1" and "2" show the card icon. With a non-zero permissionStatus the
        // divider widens to 45dp when no card is shown, and is 20dp wide otherwise.
        if ("1" == sd || "2" == sd) {
            sdCardIcon.setVisibility(View.VISIBLE)

            divider.setVisibility(View.VISIBLE)

            if (this.permissionStatus != 0) {
                // The cast requires the divider's parent to be a RelativeLayout; any other parent
                // throws ClassCastException. The same applies to titleView below.
                val layoutParams = divider.getLayoutParams() as RelativeLayout.LayoutParams
                layoutParams.width = resources.getDimensionPixelSize(R.dimen.dp_20)
                divider.setLayoutParams(layoutParams)
            } else {
                // 设置标题leftMargin
                val tvDeviceNameLp = titleView.getLayoutParams() as RelativeLayout.LayoutParams
                tvDeviceNameLp.leftMargin = resources.getDimensionPixelSize(R.dimen.dp_20)
                titleView.setLayoutParams(tvDeviceNameLp)
            }
        } else {
            sdCardIcon.setVisibility(View.GONE)

            if (this.permissionStatus != 0) {
                // 设置divider宽45dp
                divider.setVisibility(View.VISIBLE)
                val layoutParams2 = divider.getLayoutParams() as RelativeLayout.LayoutParams
                layoutParams2.width = resources.getDimensionPixelSize(R.dimen.dp_45)
                divider.setLayoutParams(layoutParams2)
            } else {
                divider.setVisibility(View.GONE)
            }
        }

        this.handleSdCardStatus(sd)
        audioPlayer.setFmMode(deviceStatusData.getFM_MODE())
        audioPlayer.setEndPlayTime(deviceStatusData.getEND_PLAYTIME())
    }

    /**
     * 拍照
     */
    private fun takeSnapshot() {
        if (ScreenUtils.isExternalStorageMounted()) {
            mActivity?.let { context ->
                val filePath = SimThumbnailUtils.getThumbnailFilePath(
                    context,
                    camera?.getDeviceType() ?: 32,
                    camera?.getDeviceId()
                )

                val iot = TencentIOT.getInstance()
                iot.snapShot(monitor!!, filePath) { path, uri ->
                    refreshThumbnail(filePath, path, uri)
                }
            }
        }
    }

    override fun onAppForeground() {
        super.onAppForeground()
        camera?.setBabyState(-1003)

        TencentIOT.getInstance().unregisterCallback(commandCallback)
        BabyProTencentApp.removeDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onAppBackground() {
        super.onAppBackground()
        TencentIOT.getInstance().registerCallback(commandCallback)

        BabyProTencentApp.addDeviceStatusCallback(deviceStatusCallback)
    }

    override fun onDialogDismiss(dialogFragment: DialogFragment) {
        dialogFragment.x2()
        ActivityNavigator.startActivity(
            mActivity,
            BabyProTencentVirtualFenceActivity::class.java, null
        )
    }

    override fun destroy() {
        BabyProTencentApp.releaseDevice()
    }

    override fun onDialogCancel(dialogFragment: DialogFragment) {
        dialogFragment.x2()

        this.isRemindEnabled = false

        SpUtils.put(mActivity, "BABYPRO_TENCENT", false)
    }

    override fun onDialogButtonClick(devicePermissionDialogFragment: DialogFragment, which: Int) {
        devicePermissionDialogFragment.w2()
        when (which) {
            0 -> {
                val bundle = Bundle()
                bundle.putString("deviceId", camera?.getDeviceId())
                bundle.putString("BEAT", "")
                ActivityNavigator.startActivity(
                    mActivity,
                    BabyProTencentFirmwareUpdateActivity::class.java, bundle
                )
            }
            // The isEmpty checks ensure firmwareVersionName is non-null before the !! below. The
            // recheck only runs when the firmware flag is "1" and permissionStatus is 0.
            1 -> if (!TextUtils.isEmpty(this.firmwareFlag)
                && !TextUtils.isEmpty(this.firmwareVersionName)
            ) {
                if ("1" == this.firmwareFlag && this.permissionStatus == 0) {
                    checkFirmwareUpdate(this.firmwareVersionName!!)
                }
            }
        }
    }

    fun cleanup() {
        release()
        HappyMusicApp.stopMusic()
        val iot = TencentIOT.getInstance()
        // A null deviceId is passed as an empty string.
        iot.stopService(deviceId?:"")

        mActivity?.let {
            ResolutionDialog.getInstance(it).dismiss()
            ResolutionPopupHelper.getOrCreate(it).dismiss()
        }
        if (dialogFragment != null) {
            dialogFragment!!.x2()
        }
        firmwareDialog?.x2()
        cancelDialog()
        handler?.removeMessages(91)
        BabyProTencentApp.setCurrentDevice(null)
        // These run after release and dismissal, so listeners are removed only once the views are
        // torn down.
        vi.c_2.c().o(VibrateFlag(true))
        vi.c_2.c().u(this)
    }




    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (intent == null) {
            return
        }
        val extras = intent.extras ?: return
        // -1 is Activity.RESULT_OK. Only request code 1 carries a renamed device.
        if (resultCode != -1 || requestCode != 1) {
            return
        }
        val deviceName = extras.getString("deviceName")
        if (!TextUtils.isEmpty(deviceName)) {
            titleView.setText(deviceName.toString())

            titleView.setSingleLine(true)
            // Selection lets a single-line marquee title scroll.
            titleView.setSelected(true)

            deviceNameSummary.setText(deviceName.toString())
            camera?.setName(deviceName ?: "")
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            this.release()
        } else {
            val babyState = camera?.getBabyState()
            // -1003 is the state onAppForeground() writes, and here it counts as connected.
            if (babyState == null || babyState != -1003) {
                // Only the offline branch returns early, which skips super.onHiddenChanged. The
                // connected branch and the retry branch fall through to it.
                if (babyState != null && babyState == 0) {
                    showOfflineState()
                    return
                } else {
                    showRetryState()
                }
            } else {
                onProgressComplete()
            }
        }
        super.onHiddenChanged(hidden)
    }


}
