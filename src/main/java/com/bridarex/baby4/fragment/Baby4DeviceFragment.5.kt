package com.bridarex.baby4.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import api.UrlBuilder
import com.blankj.utilcode.util.SPUtils
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baby4.bean.UpdateContentBean
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.device.util.DeviceDialogUtil
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import java.io.IOException
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call

class Baby4DeviceFragment : BaseDialogFragment(), View.OnClickListener,
    AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback,
    TencentMonitor.OnSurfaceRenderListener {

    private var monitorView: TencentMonitor? = null
    private var controlLayout3: ConstraintLayout? = null
    private var leftPanel: ConstraintLayout? = null
    private var errorText: TextView? = null
    private var fullspeakButton: AppCompatImageView? = null
    private var controlButton: AppCompatImageView? = null
    private var fullscreenButton: AppCompatImageView? = null
    private var recordButton: AppCompatImageView? = null
    private var backgroundImage: ImageView? = null
    private var handler: Handler? = null
    private var loadingAnimation: AnimationDrawable? = null
    private var camera: IOTCamera? = null
    private val wonderfulMomentList: MutableList<String> = Collections.synchronizedList(
        ArrayList()
    )
    private var isIntercomOn = false
    private var soundEnabled = true
    private var isLandscape = false
    private var babyAge: String? = null
    private var babyAge2: String? = null
    private var babyAge3: String? = null
    private var babyAge4: String? = ""
    private var hasPendingUpdate = false
    private var currentCmd: String? = null
    private var loadJob: Job? = null

    private val resolutionLabels = intArrayOf(
        com.bridarex.baby4.R.string.baby_monitor_resolution_4k,
        com.bridarex.baby4.R.string.baby_monitor_resolution_1080,
        com.bridarex.baby4.R.string.baby_monitor_resolution_360
    )

    @SuppressLint("SourceLockedOrientationActivity")
    private fun enterFullscreen() {
        setDrawerState(false)
        val cfg = controlLayout3!!.layoutParams
        val scr = monitorView!!.layoutParams
        val w = resources.displayMetrics.widthPixels.toFloat()
        // Keeps a 16:9 box across the full width, e.g. 1080 px wide gives 607.5, stored as 607 px
        // high.
        val h = w * 9f / 16f
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        cfg.width = w.toInt()
        cfg.height = h.toInt()
        scr.width = w.toInt()
        scr.height = h.toInt()
        controlLayout3!!.layoutParams = cfg
        monitorView!!.layoutParams = scr
        setFullscreen(false)
        val firmwareUrl: String? = babyAge2
        val previewUrl: String? = babyAge4
        // The notice shows only with a pending update in portrait, and only when both strings are
        // non-empty, equal and isVersionChanged accepts them.
        if (hasPendingUpdate && !TextUtils.isEmpty(previewUrl) && !TextUtils.isEmpty(firmwareUrl)
            && !isLandscape && TextUtils.equals(firmwareUrl, previewUrl)
            && isVersionChanged(firmwareUrl)
        ) {
            val discoverText: String? = getString(com.bridarex.baby4.R.string.firmware_update_discover_new_version)
            showNoticeDialog(discoverText, currentCmd, babyAge4, getString(com.bridarex.baby4.R.string.splash_screen_update_vertion_dialog_positive_button_update_immediately), getString(com.bridarex.baby4.R.string.splash_screen_update_vertion_dialog_negative_button_later), getString(com.bridarex.baby4.R.string.firmware_version_no))
        }
    }

    private fun saveDeviceFlag() {
        // One flag per device; a null camera gives the key "BABY2_2K_null".
        val key = "BABY2_2K_" + camera?.deviceId
        SPUtils.getInstance("BABY2").put(key, true)
    }

    private fun playWonderfulMoments() {
        leftPanel!!.visibility = View.GONE
        loadingAnimation = AnimationDrawable()
        try {
            for (imagePath in wonderfulMomentList) {
                // an unreadable file fails here and ends the loop in the catch below
                val bitmap: Bitmap = BitmapFactory.decodeFile(imagePath)
                loadingAnimation!!.addFrame(BitmapDrawable(
                    resources,
                    bitmap
                ), 8000)
                // Each image stays 8 s with 1.5 s fades, and the animation loops until stopped.
                loadingAnimation!!.isOneShot = false
                loadingAnimation!!.enterFadeDuration = 1500
                loadingAnimation!!.exitFadeDuration = 1500
                controlButton!!.setImageDrawable(loadingAnimation)
                loadingAnimation!!.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveFirmwareVersion(version: String?) {
        // Stored per device next to the flag above; a null camera writes under "BABY2_VER_null".
        val key = "BABY2_VER_" + camera?.deviceId
        SPUtils.getInstance("BABY2").put(key, version)
    }

    private fun takeSnapshot() {
        if (mActivity == null) return
        if (!ScreenUtils.isExternalStorageMounted()) {
            showMessage(0, com.bridarex.baby4.R.string.tips_no_sdcard)
            return
        }
        // Tints the button for 200 ms as tap feedback, then restores white below.
        fullscreenButton?.imageTintList =
            ColorStateList.valueOf(mActivity.resources.getColor(com.bridarex.baby4.R.color.growth_tips_color, null))
        val snapPath = FilePathUtil.createPhotoFilePath(mActivity, camera?.deviceId)
        TencentIOT.getInstance().snapShot(
            monitorView!!, snapPath!!
        ) { _, _ ->
            val message = Message()
            message.what = 2
            handler?.sendMessage(message)
            MediaFileDBUtils.notifyImageChanged(snapPath)
        }
        fullscreenButton?.postDelayed({
            fullscreenButton?.imageTintList =
                    ColorStateList.valueOf(mActivity.resources.getColor(com.bridarex.baby4.R.color.white, null))
        }, 200)
    }

    private fun showShareDialog(deviceId: String?, nickname: String?) {
        activity?.let { activity ->
            DeviceDialogUtil.showDeviceDialog(
                activity, 37,
                deviceId,
                nickname,
            ) { deviceId, title, type, img ->
                showFirmwareDialog(deviceId, title, type, img)
            }
        }
    }

    private fun startFloatWindow() {
        activity?.finish()
        val intent = Intent()
        intent.action = "com.bridarex.cn.aiothd.action.FLOATWINDOW"
        val bundle = Bundle()
        // The camera is sent as its string form, or "null" without one.
        bundle.putString("IOT-CAMERA", java.lang.String.valueOf(camera))
        bundle.putString("type", "tencent")
        bundle.putBoolean("isVolumeMute", soundEnabled)
        bundle.putString("settings", babyAge3)
        bundle.putString("deviceType", "baby4-tencent")
        intent.putExtras(bundle)
        activity?.sendOrderedBroadcast(intent, null)
    }

    private fun sendCommand(cmd: String?, useCache: Boolean = true) {
        // Commands go to the app's single product and device name, not to camera.
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.getProductId(), Baby4App.getDeviceName(),
            cmd, 0, useCache
        )
    }

    private fun getSaveQuality(): Pair<Int, String> {
        // Unset means mode 1; unknown modes map to "high" but keep their raw number in first.
        val mode: Int = MMKV.defaultMMKV().decodeInt("baby2_save_quality", 1)
        return when (mode) {
            0 -> Pair(mode, "super/4k")
            1 -> Pair(mode, "high")
            2 -> Pair(mode, "standard")
            else -> Pair(mode, "high")
        }
    }

    private fun toggleIntercom() {
        // While the previous job runs, which is at least one second, further taps are dropped.
        if (loadJob?.isActive == true) return
        // flip two-way audio, then keep the job alive for a second so repeated taps are ignored
        loadJob = lifecycleScope.launch(Dispatchers.c()) {
            // The branch below reads isIntercomOn after this call, so it starts or stops speech
            // according to the value this call leaves.
            setMonitoringFlag(!isIntercomOn)

            if (isIntercomOn) {
                activity?.let {
                    TencentIOT.getInstance()
                        .startSpeech(it, getUidValue() ?: "", 0)
                }
                setDeviceStatusText("intercom")
            } else {
                TencentIOT.getInstance()
                    .stopSpeech(getUidValue() ?: "")
            }

            invokeSetSleep(isIntercomOn)
            delay(1000L)
            // Cancelling after the delay makes isActive false, so the guard above accepts taps
            // again.
            cancel()
        }
    }

    private fun checkFirmwareUpdate(deviceTypeId: String?) {
        if (mActivity == null) return

        val API: String = UrlBuilder.buildUrl("ota/ota/getOtaContent", 0)

        val params = UrlParamUtil.toDataMap(
            DeviceRequestParams.signDeviceType("" + camera?.deviceType))
        OkHttp3Utils.getInstance().post(API,
            params, object : JsonCallback<UpdateContentBean?>() {
                var version: String? = null

                // A failed request is ignored: no dialog, no name change, no retry.
                override fun onRequestFailure(call: Call, e: IOException) {
                }

                override fun onRequestSuccess(bean: UpdateContentBean?) {
                    if (bean == null) {
                        return
                    }
                    // Only 500713 (go to login) and 1 (read data) are handled; any other
                    // is_success value is ignored.
                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (1 == bean.is_success) {
                        bean.data
                            ?.let {
                                // the version is the part between the first '.' and ".zip"
                                if (it.versionNum.contains(".zip")) {
                                    // Takes the text between the first '.' and the first ".zip",
                                    // so "fw.1.2.3.zip" gives "1.2.3"; without ".zip", version
                                    // stays null and no dialog can show.
                                    version = it.versionNum.substring(
                                        it.versionNum.indexOf(".") + 1,
                                        it.versionNum.indexOf(".zip"))
                                }
                                if (it.content.isNotEmpty()) {
                                    // The full-width bar "｜" in the content becomes a line break
                                    // in the displayed name.
                                    setDeviceName(it.content.replace(
                                        "｜", "\n", false))
                                    // The notice needs the old speak layout and a non-empty
                                    // deviceTypeId equal to the parsed version; otherwise sound is
                                    // enabled instead.
                                    if (!isNewSpeakLayout()
                                        && !TextUtils.isEmpty(deviceTypeId)
                                        && !TextUtils.isEmpty(version)
                                        && TextUtils.equals(deviceTypeId, version)
                                        && isVersionChanged(deviceTypeId)
                                    ) {
                                        showNoticeDialog(
                                            mActivity.getString(com.bridarex.baby4.R.string.firmware_update_discover_new_version),
                                            getCurrentVersion(), version, mActivity.getString(com.bridarex.baby4.R.string.firmware_download_final), mActivity.getString(com.bridarex.baby4.R.string.dialog_permission_cancel), mActivity.getString(com.bridarex.baby4.R.string.firmware_version_no))
                                    } else {
                                        setSoundEnabled2(true)
                                    }
                                }
                            }
                    }
                }
            })
    }

    companion object {
        /**
         * The value is stored under the argument key "babyAge" so it survives fragment
         * re-creation.
         */
        fun newInstance(babyAge: String?): Baby4DeviceFragment {
            val fragment = Baby4DeviceFragment()
            val args = Bundle()
            args.putString("babyAge", babyAge)
            fragment.arguments = args
            return fragment
        }
    }
}
