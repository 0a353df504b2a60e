package com.bridarex.baby2plus.fragment

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.activity.Baby2PlusSettingActivity
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.bean.UpdateContentBean
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.util.BackgroundImageHelper
import com.bridarex.device.widget.ControlView
import com.bridarex.device.widget.VerticalDrawerControlLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import app.dialog2.AppUpdateDialog
import app.dialog2.FirmwareUpdateDialog
import api.UrlBuilder
import okhttp3.Call
import java.io.IOException
import java.util.ArrayList
import java.util.Collections

class Baby2PlusDeviceFragment : BaseDialogFragment(), View.OnClickListener, AppUpdateDialog.UpdateListener, FirmwareUpdateDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {
    private var backButton: ImageView? = null
    private var drawerLayout: VerticalDrawerControlLayout? = null
    private var deviceNameText: TextView? = null
    private var deviceTitleView: TextView? = null
    private var monitor: TencentMonitor? = null
    private var btVideoRecord: ImageView? = null
    private var btPicture: ImageView? = null
    private var btSpeak: ImageView? = null
    private var btVoice: ImageView? = null
    private var fullScreenButton: ImageView? = null
    private var hideIcon: ImageView? = null
    private var fullScreen: ImageView? = null
    private var closeIcon: ImageView? = null
    private var ivShare: ImageView? = null
    private var floatWindow: ImageView? = null
    private var floatWindowIcon: ImageView? = null
    private var ivLocalVoice: ImageView? = null
    private var controlOverlayView: ImageView? = null
    private var controlContainer: View? = null
    private var controlView: ControlView? = null
    private var closeIcon2: ImageView? = null
    private var btnRecord: ButtonM? = null
    private var infoView: TextView? = null
    private var fmTipsText: TextView? = null
    private var musicCheckText: TextView? = null
    private var flFmButton: RelativeLayout? = null
    private var fmParlorCheck: AppCompatImageView? = null
    private var frameAnimation: AnimationDrawable? = null
    @JvmField
    var isLandscape = false

    @JvmField
    var camera: IOTCamera? = null
    private var permissionLevel = 0
    private var accountPermission = 0
    private var aiDialogShown = false
    private var autoPlay = true
    private var breathStateCover: ImageView? = null
    private var autoReloadLayout: ConstraintLayout? = null
    private var reviewView: TextView? = null
    private var actionButton: ButtonM? = null
    private var babyAge3: String? = null
    private var deviceNickname: String? = null
    private var deviceId: String? = null
    private var babyAge: String = ""

    lateinit var commandCallback: TencentIOT.OnCommandCallback

    @JvmField
    var handler: Handler? = null

    /**
     * Synchronized, so other threads can add to the list; it is cleared on release.
     */
    @JvmField
    val marvellousList: MutableList<String> = Collections.synchronizedList(
        ArrayList<String>()
    )

    @JvmField
    var isRecording: Boolean = false
    private val backgroundImageHelper = BackgroundImageHelper()

    /**
     * Teardown order: the command callback is unregistered first, so no command result lands
     * during release. The snapshot is taken before stopPlayback while a frame is still rendered.
     * The monitor is detached last.
     */
    private fun releaseDevice() {
        cancelTimers()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // No thumbnail is saved while the AI dialog is shown.
        if (!aiDialogShown) {
            takeSnapshot()
        }
        stopPlayback()
        marvellousList.clear()
        pauseMonitoring()
        // Throws if called before the views are bound.
        autoReloadLayout!!.visibility = View.GONE
        setLightEnabled(false)
        setControlsClickable(false)
        releaseLoadingAnimation()
        // Drops every pending post, including delayed ones, so none run after release.
        handler?.removeCallbacksAndMessages(null)
        val context = mActivity
        if (context != null) {
            AspectRatioUtils.setAspectHeight(context, hideIcon)
        }
        monitor?.detach()
    }

    private fun checkFirmwareUpdate(version: String?) {
        if (mActivity == null) {
            return
        }
        val utils = OkHttp3Utils.getInstance()
        val url = UrlBuilder.buildUrl("ota/ota/getOtaContent", 0)
        utils.post(url, UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType("" + camera?.getDeviceType().toString())),
            object : JsonCallback<UpdateContentBean>() {
                var newVersion: String? = null

                // Failures are ignored, so no badge or dialog appears.
                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onSuccess(bean: UpdateContentBean?) {
                    if (bean == null) {
                        return
                    }
                    // 500713 sends the user to the login screen; only 1 is treated as success, and
                    // any other code or a null bean does nothing.
                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (1 == bean.is_success) {
                        val data = bean.data ?: return
                        // A name without ".zip" leaves newVersion null, so the check below fails
                        // and only the badge is shown. For example, "fw.1.2.3.zip" gives "1.2.3".
                        if (data.versionNum.contains(".zip")) {
                            // The version sits between the first '.' and ".zip" of the file name
                            newVersion = data.versionNum.substring(
                                data.versionNum.indexOf(".") + 1,
                                data.versionNum.indexOf(".zip")
                            )
                        }
                        if (!TextUtils.isEmpty(data.content)) {
                            // Full-width bars in the server text become line breaks for the dialog
                            // and badge content.
                            setUpdateContent(data.content.replace("\uff5c", "\n"))
                            // The dialog is never shown in landscape; whenever the content is
                            // non-empty and any condition here fails, the badge is shown instead.
                            if (!isLandscape && !TextUtils.isEmpty(version)
                                && !TextUtils.isEmpty(newVersion) && TextUtils.equals(version, newVersion)
                                && shouldPromptUpdate(version)
                            ) {
                                val title = mActivity.getString(R.string.firmware_update_discover_new_version)
                                val content = getUpdateContent()
                                val confirm = mActivity.getString(R.string.firmware_download_final)
                                val cancel = mActivity.getString(R.string.dialog_permission_cancel)
                                val versionLabel = mActivity.getString(R.string.firmware_version_no)
                                showFirmwareUpdateDialog(title, content, newVersion, confirm, cancel, versionLabel)
                            } else {
                                showUpdateBadge(true)
                            }
                        }
                    }
                }
            })
    }

    /**
     * Every control is toggled together, so taps are ignored during teardown.
     */
    private fun setControlsClickable(clickable: Boolean) {
        backButton?.setClickable(clickable)
        btVideoRecord?.setClickable(clickable)
        btPicture?.setClickable(clickable)
        btSpeak?.setClickable(clickable)
        btVoice?.setClickable(clickable)
        fullScreenButton?.isClickable = clickable
        floatWindow?.setClickable(clickable)
        btnRecord?.isClickable = clickable
        fullScreen?.isClickable = clickable
        closeIcon?.setClickable(clickable)
        ivShare?.setClickable(clickable)
        floatWindowIcon?.setClickable(clickable)
        ivLocalVoice?.setClickable(clickable)
        controlOverlayView?.isClickable = clickable
        actionButton?.isClickable = clickable
    }

    private fun switchStreamQuality(level: Int) {
        // Resolution cannot change while recording, because the stream restart below would
        // interrupt the recording.
        if (isRecording) {
            val context: Context? = mActivity
            if (context != null) {
                ToastUtil.showTop(context, context.resources.getString(R.string.live_view_record_resolution_block))
                return
            }
        }
        // Levels map 0 to "super/4k", 1 to "high" and 2 to "standard"; any other value does
        // nothing. Level 0 on a camera that is not 2K opens the 4K dialog instead of switching.
        if (level == 0) {
            if (!is2KCamera()) {
                showFourKDialog()
            } else {
                // The current stream is stopped before the new one starts, so only one is open.
                TencentIOT.getInstance().stopStream()
                TencentIOT.getInstance().startStream(monitor, "super/4k", 0, autoPlay)
                showErrorToast(0, R.string.live_view_switching_to_fhd_please_wait)
            }
        } else if (level == 1) {
            TencentIOT.getInstance().stopStream()
            TencentIOT.getInstance().startStream(monitor, "high", 0, autoPlay)
            showErrorToast(1, R.string.live_view_switching_to_hd_please_wait)
        } else if (level == 2) {
            TencentIOT.getInstance().stopStream()
            TencentIOT.getInstance().startStream(monitor, "standard", 0, autoPlay)
            showErrorToast(2, R.string.live_view_switching_to_sd_please_wait)
        }
    }

    private fun openSettings() {
        // Only permission level 0 may open settings; any other level just gets a toast.
        if (permissionLevel != 0) {
            val context = mActivity ?: return
            ToastUtil.showDefault(context, getString(R.string.account_authorization))
            return
        }

        setDrawerExpanded(false)

        val bundle = Bundle()
        bundle.putString("FLAG_AROUT", "BABYCAM")
        bundle.putString("deviceName", camera?.getName() ?: "")
        bundle.putString("deviceId", camera?.getDeviceId() ?: "")
        bundle.putInt("permissionStatus", permissionLevel)
        bundle.putInt("babyVoicePermission", accountPermission)
        val intent = Intent()
        intent.setClass(mActivity, Baby2PlusSettingActivity::class.java)
        intent.putExtras(bundle)
        // The result comes back under request code 1.
        startActivityForResult(intent, 1)

        // Live view is paused while settings is open, with sound and light reset.
        pauseMonitoring()
        TencentIOT.getInstance().setSound(true)
        setLightEnabled(false)
    }

    private fun loadThumbnail() {
        val context: Context? = mActivity
        // Type 31 is the fallback when no camera is bound. It matches takeSnapshot, so both use
        // the same path.
        val type = camera?.getDeviceType() ?: 31
        val thumbnail = SimThumbnailUtils.getThumbnailFilePath(context, type, camera?.deviceId)
        SimThumbnailUtils.checkThumbnailFile(thumbnail) { isValid ->
            if (!isValid) {
                return@checkThumbnailValid
            }
            SimThumbnailUtils.getThumbnail(thumbnail) { bitmap ->
                runCatching { hideIcon?.setImageBitmap(bitmap) }
            }
        }
    }

    private fun takeSnapshot() {
        if (ScreenUtils.isExternalStorageMounted()) {
            val context: Context? = mActivity
            if (context != null) {
                val type = camera?.getDeviceType() ?: 31
                val path = SimThumbnailUtils.getThumbnailFilePath(context, type, camera?.deviceId)
                // Throws if the monitor was never bound.
                TencentIOT.getInstance().snapShot(monitor!!, path) { _, _ ->
                    SimThumbnailUtils.saveThumbnail(path)
                }
            }
        }
    }

    private fun releaseLoadingAnimation() {
        if (frameAnimation != null) {
            frameAnimation!!.stop()
        }
        // Cleared even when already stopped, so a later start builds a fresh animation.
        frameAnimation = null
    }

    private var deviceKey: String? = null
    private fun bindCameraInfo() {
        deviceKey = Baby2PlusApp.getCurrentDeviceKey()
        // Throws if no current key is set. With no camera, the fallback becomes "null/null".
        if (deviceKey!!.isEmpty()) {
            deviceKey = camera?.productId + "/" + camera?.deviceName
        }
        permissionLevel = camera?.permissionStatus ?: 0
        accountPermission = camera?.babyVoicePermission ?: 0
        deviceNameText!!.text = camera?.name ?: getString(R.string.baby_monitor2)
        deviceTitleView!!.text = camera?.name ?: getString(R.string.baby_monitor2)
        deviceId = camera?.settings

        deviceNameText!!.setSingleLine(true)
        deviceNameText!!.setSelected(true)
        deviceTitleView!!.setSingleLine(true)
        deviceTitleView!!.setSelected(true)
        // The drawer is enabled for permission level 0, or for shared accounts whose
        // permissionControl is "0".
        drawerLayout!!.setPermissionStatus(permissionLevel == 0 || TextUtils.equals("0", camera?.permissionControl))
        // Shared accounts get the narrow 45dp control column. The review view shows only when
        // permissionReview is "0", and the control view is hidden unless permissionControl is "0".
        if (permissionLevel != 0) {
            infoView!!.visibility = View.GONE
            backButton!!.visibility = View.GONE
            controlContainer!!.visibility = View.VISIBLE
            val params = controlContainer!!.layoutParams as RelativeLayout.LayoutParams
            params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
            controlContainer!!.layoutParams = params
            reviewView!!.visibility = if (TextUtils.equals("0", camera?.permissionReview)) View.VISIBLE else View.GONE
            if (!TextUtils.equals("0", camera?.permissionControl)) {
                controlView!!.visibility = View.GONE
            }
            applyPermissions(deviceId)
        }
        else {
            // Level 0 layout changes wait 500 ms.
            infoView?.postDelayed({
                infoView?.visibility = View.VISIBLE
            }, 500)
            backButton?.postDelayed({
                Baby2PlusDeviceFragment.updateFullscreenIcon(this)
            }, 500)
            controlContainer?.postDelayed({
                Baby2PlusDeviceFragment.hideHintView(this)
            }, 500)
        }
        val intent = arguments
        if (intent == null) {
            return
        }
        // Reads the key written by newInstance; missing arguments leave babyAge3 unchanged.
        babyAge3 = intent.getString("babyAge")
    }

    private fun showPlayingStatus() {
        sendCommand("CHECK_ONLINE")

        flFmButton?.setVisibility(View.VISIBLE)

        // The tip text is only updated for a non-empty age; the background helper is called either
        // way.
        if (babyAge.length > 0) {
            fmTipsText?.text = StringBuilder().append(getResources().getString(R.string.device_playing)).append(babyAge)
            setMarqueeStyle(fmTipsText)
        }
        backgroundImageHelper.show(babyAge)
    }

    private fun updateMusicStatus(audioStatus: String?, musicStatus: String?) {
        // Music shows as on only when both flags are "1"; null or any other value shows off.
        if (audioStatus == "1" && musicStatus == "1") {
            musicCheckText?.setTextColor(getResources().getColor(R.color.personal_text_green_color, null))
            musicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getResources().getDrawableForDensity(R.drawable.baby2_ic_music_open, 0, null),
                null,
                null
            )
            musicCheckText?.text = getString(R.string.cry_music_appeasing) + "·开"

            fmParlorCheck?.setBackground(
                getResources().getDrawableForDensity(
                    R.drawable.set_open_icon,
                    0,
                    null
                )
            )
        } else {
            musicCheckText?.setTextColor(getResources().getColor(R.color.personal_text_gray_color, null))
            musicCheckText?.setCompoundDrawablesWithIntrinsicBounds(
                null,
                getResources().getDrawableForDensity(R.drawable.baby2_ic_music_close, 0, null),
                null,
                null
            )
            musicCheckText?.text = getString(R.string.cry_music_appeasing) + "·关"

            fmParlorCheck?.setBackground(
                getResources().getDrawableForDensity(
                    R.drawable.set_shut_icon,
                    0,
                    null
                )
            )
        }
    }

    private fun isBabySleeping(): Boolean {
        // Returns true and shows a toast while the AI dialog is shown, so callers can stop their
        // action.
        if (aiDialogShown) {
            val context = mActivity
            if (context != null) {
                ToastUtil.showTop(context, getString(R.string.baby_sleeping))
            }
            return true
        }
        return false
    }

    companion object {
        fun newInstance(babyAge: String?): Baby2PlusDeviceFragment {
            val fragment = Baby2PlusDeviceFragment()
            val bundle = Bundle()
            bundle.putString("babyAge", babyAge)
            fragment.arguments = bundle
            return fragment
        }
    }
}
