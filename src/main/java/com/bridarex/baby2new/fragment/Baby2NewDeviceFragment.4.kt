package com.bridarex.baby2new.fragment

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby2new.R
import com.bridarex.baby2new.activity.Baby2NewSettingActivity
import com.bridarex.baby2new.bean.UpdateContentBean
import com.bridarex.baby2new.data.Baby2NewMarvellousBean
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.AspectRatioUtils
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import app.config.AppConstants
import app.config.ServerConfig
import app.dialog.DeviceController
import app.dialog.NoticeDialog
import okhttp3.Call
import java.io.IOException
import java.util.Collections

/**
 * @description: 宝宝2代更新： 设备主界面
 **/
class Baby2NewDeviceFragment : BaseDialogFragment(), View.OnClickListener, NoticeDialog.ControlListener, DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {

    // region Fields

    private var rootView: View? = null
    private var bannerCard: CardView? = null
    private var controlLayout: LinearLayout? = null
    private var captureImage: ImageView? = null
    private var bottomView: AppCompatImageView? = null
    private var closeImage: AppCompatImageView? = null
    private var actionButton: AppCompatImageView? = null
    private var actionButton2: ButtonM? = null
    private var musicCheck: TextView? = null
    private var controlIcon2: AppCompatImageView? = null
    private var sleepCard: CardView? = null
    private var babyGuardCard: CardView? = null
    private var buttonNext: ButtonM? = null
    private var imageSnapshot: AppCompatImageView? = null
    private var loadingLayout: ConstraintLayout? = null
    private var guidePopup: BasePopupView? = null
    private var headerLayout: RelativeLayout? = null
    private var fullscreenContainer: AppCompatImageView? = null
    private var progressLayout: LinearLayout? = null
    private var controlLayout3: ConstraintLayout? = null
    private var textFullRecordTime: TextView? = null
    private var fullScreenButton: AppCompatImageView? = null
    private var imageVideo: ImageView? = null
    private var bgImage: ImageView? = null
    private var voiceButton: ImageView? = null
    private var loadingDialog: Dialog? = null
    private var floatWindowButton: AppCompatImageView? = null
    private var fullscreenVoiceButton: AppCompatImageView? = null
    private var controlIcon: AppCompatImageView? = null
    private var imageMic: ImageView? = null
    private var scrollView: ScrollView? = null
    private var fullscreenImage: ImageView? = null
    private var animation: AnimationDrawable? = null

    private var deviceId2: String? = null
    private var monitor: TencentMonitor? = null
    private var camera: IOTCamera? = null

    private var isMuted = false
    private var isRecording = false
    private var isMonitoring = false
    private var isDestroyed = false
    private var cameraIndex = 0
    private var permissionStatus = 0
    private var babyVoicePermission = 0

    /**
     * Decrypt callbacks add to this list while load and release clear it. The synchronized wrapper
     * keeps each single add or clear call atomic.
     */
    private val imageUris: MutableList<String> = Collections.synchronizedList(ArrayList())
    private var handler: Handler? = null

    // endregion

    // region Lifecycle

    companion object {
        fun newInstance(babyAge: String?): Baby2NewDeviceFragment {
            // A null babyAge is still stored under the "babyAge" key.
            return Baby2NewDeviceFragment().also { it.arguments = Bundle().apply { putString("babyAge", babyAge) } }
        }
    }

    private val commandCallback: TencentIOT.OnCommandCallback

    // endregion

    // region Loading

    /** 加载宝宝回忆图片列表 */
    private fun loadBabyData() {
        imageUris.clear()
        // The list is cleared before this check, so stale URIs are dropped even when loading is
        // skipped for a missing device id or cameraIndex 1.
        if (TextUtils.isEmpty(camera?.deviceId) || cameraIndex == 1) return
        val userUid = SpUtils.getString(mActivity, "USERUID")
        val deviceId = camera?.deviceId ?: ""
        val url = ServerConfig.buildQueryUrl(
            "event/marvellous/v2/getMarvellousInfo",
            RequestParamBuilder.buildPagedDeviceUserParams(deviceId, "1", "5", userUid!!),
            0
        )
        mActivity ?: return
        OkHttp3Utils.getInstance().getAsync(url, object : BaseCallback<Baby2NewMarvellousBean>() {
            override fun onSuccess(baby2NewMarvellousBean: Baby2NewMarvellousBean?) {
                when {
                    // Status 500713 is checked before success and sends the user to login.
                    baby2NewMarvellousBean?.getIs_success() == 500713 ->
                        Router.jumpToLogin(mActivity, true, true)
                    baby2NewMarvellousBean?.getIs_success() == 1 -> {
                        // An empty list shows controlLayout3 and clears the control icon, with no
                        // image refresh.
                        if (baby2NewMarvellousBean.getData().getData().isEmpty()) {
                            controlLayout3!!.visibility = View.VISIBLE
                            controlIcon!!.setImageDrawable(null)
                            return
                        }
                        // 最多取前 5 条
                        val size = baby2NewMarvellousBean.getData().getData().size.coerceAtMost(5)
                        for (i in 0 until size) {
                            @Suppress("UNCHECKED_CAST")
                            val infoBeanList = (baby2NewMarvellousBean.getData().getData() as List<Baby2NewMarvellousBean.DataBeanX.DataBean>)[i].info
                            val infoSize = infoBeanList.size
                            if (infoSize > 0) {
                                // Uses only the last info item of each entry for its thumbnail.
                                SimFileUtils.setImageDecrypt(mActivity, AppConstants.IMAGE_DIR, camera?.deviceId ?: "",
                                    infoBeanList[infoSize - 1].getThumbnail(),
                                    infoBeanList[infoSize - 1].getSecretName()
                                ) { uri ->
                                    imageUris.add(uri)
                                    // Refresh runs only from the callback of the last index (size
                                    // - 1). If that entry has no info items, no refresh is
                                    // triggered by this loop, even when earlier images were added.
                                    if (i == size - 1) refreshMarvellousImages()
                                }
                            }
                        }
                    }
                    else -> controlLayout3!!.visibility = View.VISIBLE
                }
            }

            override fun onError(call: Call, e: IOException) {
                controlLayout3!!.visibility = View.VISIBLE
            }
        })
    }

    // endregion

    // region UI State

    private fun setFullScreenLayout(isFullScreen: Boolean) {
        val show = if (isFullScreen) View.GONE else View.VISIBLE
        // The header uses INVISIBLE so it keeps its space. The other views use GONE.
        headerLayout?.visibility = if (isFullScreen) View.INVISIBLE else View.VISIBLE
        babyGuardCard?.visibility = show
        rootView?.findViewById<LinearLayout>(R.id.secondLayout)?.visibility = show
        actionButton?.visibility = show
        imageSnapshot?.visibility = show
        imageVideo?.visibility = show
        fullscreenImage?.visibility = show
        musicCheck?.visibility = show
        rootView?.findViewById<View>(R.id.musicLine)?.visibility = show
        // Bottom padding of 100 px applies only in full screen.
        scrollView?.setPadding(0, 0, 0, if (isFullScreen) 100 else 0)
        val params = bannerCard?.layoutParams as ConstraintLayout.LayoutParams?
        params?.let {
            val act = activity
            if (act != null) {
                // Banner is 200 dp in full screen, 103 dp otherwise. The height is left unchanged
                // when the fragment has no activity.
                it.height = ScreenUtils.dpToPx(act, if (isFullScreen) 200f else 103f)
                bannerCard?.layoutParams = it
            }
        }
        // Only entering full screen rebuilds controlLayout, in the order voice, mic, capture.
        // Leaving full screen does not touch it.
        if (isFullScreen) {
            controlLayout?.apply {
                removeAllViews()
                addView(voiceButton)
                addView(imageMic)
                addView(captureImage)
            }
            bottomView?.visibility = View.GONE
        }
    }

    private fun dismissOverlay() {
        // Visual hide is delayed 1000 ms, but the recording flag and progress UI reset at once.
        fullscreenContainer?.postDelayed({ hideOverlayView() }, 1000)
        isRecording = false
        progressLayout!!.visibility = View.GONE
        stopProgressTimer()
    }

    private fun hideOverlayView() {
        fullscreenContainer?.visibility = View.GONE
    }

    private fun setControlEnabled(enable: Boolean) {
        // Only sleepCard is affected. Other controls go through setControlsClickable.
        sleepCard!!.apply {
            isEnabled = enable
            isClickable = enable
            isFocusable = enable
        }
    }

    private fun setControlsClickable(clickable: Boolean) {
        bottomView?.isClickable = clickable
        imageVideo?.isClickable = clickable
        fullscreenImage?.isClickable = clickable
        imageMic?.isClickable = clickable
        voiceButton?.isClickable = clickable
        captureImage?.isClickable = clickable
        floatWindowButton?.isClickable = clickable
        buttonNext?.isClickable = clickable
        fullScreenButton?.isClickable = clickable
        imageSnapshot?.isClickable = clickable
        controlIcon?.isClickable = clickable
        actionButton?.isClickable = clickable
        fullscreenVoiceButton?.isClickable = clickable
        closeImage?.isClickable = clickable
        actionButton2?.isClickable = clickable
    }

    // endregion

    // region Resources

    private fun releaseResources() {
        resetTimers()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // The snapshot is taken only when not destroyed, and before stopStreaming runs.
        if (!isDestroyed) takeSnapshot()
        stopStreaming()
        imageUris.clear()
        dismissOverlay()
        loadingLayout!!.visibility = View.GONE
        switchMicrophone(false)
        setControlsClickable(false)
        stopLoadingAnimation()
        // A null token removes every pending callback and message on this handler.
        handler?.removeCallbacksAndMessages(null)
        mActivity?.let { AspectRatioUtils.setAspectHeight(it, fullscreenContainer) }
        // Monitor is detached last, after streaming and UI state are reset.
        monitor?.detach()
    }

    private fun stopStreaming() {
        if (isMonitoring) toggleRecording()
        // An absent deviceId2 stops speech with "". isMuted is reset so a repeated stop skips this
        // block.
        if (isMuted) { updateSpeakIcon(false); TencentIOT.getInstance().stopSpeech(deviceId2 ?: ""); isMuted = false }
        TencentIOT.getInstance().stopStream()
    }

    private fun stopLoadingAnimation() {
        animation?.stop()
        animation = null
    }

    // endregion

    // region Helpers

    private fun getSaveQuality(): Pair<Int, String> {
        // Stored values other than 0 to 2 are returned unchanged with the "high" label. For
        // example, 5 gives (5, "high").
        val quality = MMKV.defaultMMKV().decodeInt("baby2_save_quality", 1)
        val label = when (quality) {
            0 -> "super/3k"
            1 -> "high"
            2 -> "standard"
            else -> "high"
        }
        return Pair(quality, label)
    }

    private fun checkFirmwareUpdate(version: String) {
        mActivity ?: return
        OkHttp3Utils.getInstance().postAsync(
            ServerConfig.buildUrl("ota/ota/getOtaContent", 0),
            UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType("${camera?.deviceType}")),
            object : BaseCallback<UpdateContentBean?>() {
                // Held on this callback instance, so every checkFirmwareUpdate call starts with
                // null.
                var version2: String? = null
                override fun onSuccess(updateContentBean: UpdateContentBean?) {
                    updateContentBean ?: return
                    when {
                        500713 == updateContentBean.getIs_success() ->
                            Router.jumpToLogin(mActivity, true, true)
                        1 == updateContentBean.getIs_success() -> {
                            val data = updateContentBean.getData() ?: return
                            if (data.getVersionNum().contains(".zip")) {
                                // Takes the text between the first "." and ".zip". For example,
                                // "fw.1.0.5.zip" gives "1.0.5". Without ".zip" in the name,
                                // version2 stays null and the drawer collapses below.
                                version2 = data.versionNum.substring(
                                    data.versionNum.indexOf(".") + 1,
                                    data.versionNum.indexOf(".zip")
                                )
                            }
                            if (TextUtils.isEmpty(data.getContent())) return
                            // Full-width bars in the content become line breaks.
                            val content = data.getContent().replace("｜", "\n")
                            setBabyAge3(content)
                            // The update dialog is shown only when nothing is playing, both
                            // versions are non-empty and equal, and checkPermission(version)
                            // passes. Any other case collapses the drawer.
                            if (isPlaying() || TextUtils.isEmpty(version) ||
                                TextUtils.isEmpty(version2) ||
                                !TextUtils.equals(version, version2) ||
                                !checkPermission(version)
                            ) {
                                setDrawerCollapsed(true)
                                return
                            }
                            updateDeviceInfo(
                                mActivity.getString(R.string.firmware_update_discover_new_version),
                                deviceTitle(),
                                version2,
                                mActivity.getString(R.string.firmware_download_final),
                                mActivity.getString(R.string.dialog_permission_cancel),
                                mActivity.getString(R.string.firmware_version_no)
                            )
                        }
                    }
                }
                // Network errors leave the update UI unchanged.
                override fun onError(call: Call, e: IOException) {}
            }
        )
    }

    private fun openSettingActivity() {
        // Any non-zero status blocks settings with a toast, so the extras below always carry
        // permissionStatus 0.
        if (permissionStatus != 0) {
            if (mActivity == null) return
            ToastUtil.showBottom2(mActivity, getString(R.string.account_authorization))
            return
        }
        // Sleep card is disabled before launching the settings screen.
        setControlEnabled(false)
        val bundle = Bundle()
        bundle.putString("FLAG_AROUT", "BABYCAM")
        bundle.putString("deviceName", camera?.name ?: "")
        bundle.putString("deviceId", camera?.deviceId ?: "")
        bundle.putInt("permissionStatus", permissionStatus)
        bundle.putInt("babyVoicePermission", babyVoicePermission)
        val intent = Intent()
        intent.setClass(mActivity, Baby2NewSettingActivity::class.java)
        intent.putExtras(bundle)
        startActivityForResult(intent, 1)

        // After launch, the overlay is dismissed, sound is turned on and the microphone is turned
        // off.
        dismissOverlay()
        TencentIOT.getInstance().setSound(true)
        switchMicrophone(false)
    }

    private fun captureThumbnail() {
        // Falls back to device type 30 when no camera is set.
        val imagePath = SimThumbnailUtils.getThumbnailFilePath(mActivity, camera?.deviceType ?: 30, camera?.deviceId)
        SimThumbnailUtils.checkThumbnailFile(imagePath) { exists -> loadThumbnailBitmap(imagePath, exists) }
    }

    private fun loadThumbnailBitmap(imagePath: String, exists: Boolean) {
        // A missing file leaves the current snapshot as it is.
        if (!exists) return
        SimThumbnailUtils.getThumbnail(imagePath) { bitmap -> setSnapshotBitmap(bitmap) }
    }

    // endregion

}
