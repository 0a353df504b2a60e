package com.bridarex.babyprotencent.fragment

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.j_2
import com.google.gson.Gson
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.activity.BabyProTencentSettingActivity
import com.bridarex.babyprotencent.bean.UpdateContentBean
import com.bridarex.babyprotencent.data.BabyProTencentMarvellousBean
import com.bridarex.baselib.base.BaseDialogFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.SetPermissionBean
import com.bridarex.baselib.database.MediaFileDBUtils
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.FilePathUtil
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.device.util.DeviceAccessUtil
import com.bridarex.device_share.manager.WatchTimeUtils
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import app.config.AppConstants
import app.config.ServerConfig
import app.dialog.DeviceController
import app.dialog.FenceDialogFragment
import app.dialog.NoticeDialog
import java.io.IOException
import java.util.Collections
import okhttp3.Call

class BabyProTencentDeviceFragment : BaseDialogFragment(), View.OnClickListener,
    NoticeDialog.ControlListener,
    FenceDialogFragment.OnFenceActionListener, DeviceController.DeviceListener, TencentMonitor.OnSurfaceRenderListener {

    companion object {
        /**
         * The argument is stored under the key "babyAge".
         */
        fun newInstance(info: String?): BabyProTencentDeviceFragment {
            val f = BabyProTencentDeviceFragment()
            val args = Bundle()
            args.putString("babyAge", info)
            f.arguments = args
            return f
        }
    }

    private var camera: IOTCamera? = null          // 直接是腾讯的 IOTCamera
    private var permissionStatus = 0
    private var babyVoicePermission = 0
    private var autoPlay = true
    private var musicPermission = 0
    private var marvellousPermission = 0
    private var allowSpeakPermission = 0
    private var collectPermission = 0
    /**
     * Download callbacks add to this list while each request clears it, so a synchronized list is
     * used.
     */
    private val marvellousUris = Collections.synchronizedList(ArrayList<String>())
    private var babyAge3: String = ""

    /**
     * Index 0 is 2k, 1 is 1080 and 2 is 360.
     */
    private val resolutionLabel = intArrayOf(R.string.baby_monitor_resolution_2k, R.string.baby_monitor_resolution_1080, R.string.baby_monitor_resolution_360)
    private var recordFilePath = ""
    private var isRecording = false
    private var hasWatchPermission = false
    private var streamState = 4

    private var recordButton: ImageView? = null
    private var pictureButton: ImageView? = null
    private var cardImage: ImageView? = null
    private var actionButton: ButtonM? = null
    private var landscapeVoiceIcon: ImageView? = null
    private var controlImage: ImageView? = null
    private var backButton: ImageView? = null
    private var muteButton: ImageView? = null
    private var cardView2: CardView? = null
    private var fullSpeakButton: ImageView? = null
    private var bottomBarLayout: ConstraintLayout? = null
    private var primaryButton: ButtonM? = null

    private var loadingAnimation: AnimationDrawable? = null
    private var floatIcon: ImageView? = null
    private var captureImage: ImageView? = null
    private var lockButton: ImageView? = null
    private var backImage: ImageView? = null
    private var marvellousImage: ImageView? = null
    private var photoButton: ImageView? = null
    private var videoButton: ImageView? = null
    private var babyAge4:String? = null
    private var settings: String? = null


    private var isBusy = false
    private var handler: Handler? = null
    private val handlerCallback: Handler.Callback

    private var monitor: TencentMonitor? = null
    private var floatWindowButton:ImageView? = null

    /**
     * Only clickability changes. Views keep their enabled look.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        floatWindowButton?.isClickable = enabled
        recordButton?.isClickable = enabled
        pictureButton?.isClickable = enabled

        videoButton?.isClickable=enabled
        photoButton?.isClickable=enabled
        muteButton?.isClickable=enabled
        captureImage?.isClickable=enabled
        actionButton?.isClickable=enabled
        landscapeVoiceIcon?.isClickable=enabled

        fullSpeakButton?.isClickable=enabled
        backButton?.isClickable=enabled
        controlImage?.isClickable=enabled
        cardImage?.isClickable=enabled

        lockButton?.isClickable = enabled
        primaryButton?.isClickable = enabled
    }

    private fun toggleRecording() {
        val ctx = mActivity ?: return
        if (!ScreenUtils.isExternalStorageMounted()) {
            ToastUtil.showBottom2(ctx, getString(R.string.tips_no_sdcard)); return
        }
        if (!isRecording) {
            recordFilePath = FilePathUtil.createVideoFilePath(ctx, camera?.deviceId)
            j_2.j(recordFilePath)
            isRecording = true
            updateRecordState(true, "00:00")
            // isRecording and the "00:00" label are set before startRecord runs. A non-zero return
            // undoes both and shows the record error toast.
            if (TencentIOT.getInstance().startRecord(recordFilePath) != 0) {
                ToastUtil.showCenter(activity, getString(R.string.toast_record_error))
                j_2.l(recordFilePath)
                isRecording = false
                updateRecordState(false, "")
            } else {
                // The timer uses message code 91 with arg1 starting at 0. The stop branch removes
                // every pending 91, so both places must use the same code.
                val msg = Message()
                msg.what = 91
                msg.arg1 = 0
                // Retry until the record timer message has been queued
                var ok = handler?.sendMessage(msg) ?: false
                while (!ok) {
                    ok = handler?.sendMessage(msg) ?: false
                }
            }
        } else {
            // The flag is cleared before stopRecord, so recording counts as stopped even if the
            // stop fails.
            isRecording = false
            val rs = TencentIOT.getInstance().stopRecord()
            handler?.removeMessages(91)
            // The media database is notified for the path whether or not the stop succeeded.
            MediaFileDBUtils.notifyImageChanged(recordFilePath)
            // Only a return of 0 from stopRecord counts as a good recording. Any other value takes
            // the failure branch.
            if (rs == 0) {
                ToastUtil.showTop(ctx, ctx.resources.getString(R.string.toast_record_ok))
            } else {
                j_2.l(recordFilePath)
                ToastUtil.showTop(ctx, ctx.resources.getString(R.string.toast_record_fail))
            }
            updateRecordState(false, "")
        }
    }

    private fun saveFirmwareVersion(deviceType: String, deviceId: String) {
        activity?.let { ctx ->
            DeviceAccessUtil.queryDevice(ctx, 32, deviceType, deviceId) { id, title, type, img ->
                showFirmwareDialog(id, title, type, img)
            }
        }
    }

    private fun loadThumbnail() {
        // Falls back to type 32 when there is no camera.
        val type = camera?.deviceType ?:32

        val thumbPath = SimThumbnailUtils.getThumbnailFilePath(mActivity, type, camera?.deviceId)
        // A missing thumbnail is skipped without notice.
        SimThumbnailUtils.checkThumbnailFile(thumbPath) { exists ->
            if (!exists) return@checkExists
            SimThumbnailUtils.getThumbnail(thumbPath) { bmp ->
                runCatching { floatIcon?.setImageBitmap(bmp) }.onFailure { }
            }
        }


    }

    private fun requestMarvellousList() {
        marvellousUris.clear()
        // The list is cleared before this check, so a missing device id or a marvellous permission
        // of 1 leaves it empty.
        if (TextUtils.isEmpty(camera?.deviceId) || marvellousPermission == 1) return
        val uid = SpUtils.getString(mActivity, "USERUID")
        val devId = camera?.deviceId ?: ""
        // Page "1" with size "5" matches the five-item cap below. The !! throws if no USERUID is
        // stored.
        val param = DeviceRequestParams.signPagedQuery(devId, "1", "5", uid!!)
        val url = ServerConfig.getBodyFromServer(
            "event/marvellous/v2/getMarvellousInfo",
            param, 0
        )

        mActivity?.let {
            OkHttp3Utils.getInstance().getAsync(url, object : BaseCallback<BabyProTencentMarvellousBean>() {
                override fun onSuccess(bean: BabyProTencentMarvellousBean?) {
                    // An is_success of 500713 goes to invalid-token handling and 1 means success.
                    // Any other value, or a null bean, changes nothing.
                    if (bean != null && 500713 == bean.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (bean != null && bean.is_success == 1) {
                        if (bean.data.data.isEmpty()) {
                            emptyLayout?.visibility = View.VISIBLE
                            marvellousImage!!.setImageDrawable(null)
                            return
                        }
                        // At most five entries are used even if the server returns more.
                        val size = bean.data.data.size.coerceAtMost(5)
                        for (idx in 0 until size) {
                            val dataBean = bean.data.data[idx]
                            val infos = dataBean.info
                            if (infos.size > 0) {
                                // Only the last info entry of each item supplies the thumbnail and
                                // secret name.
                                val info = infos[infos.size - 1]
                                val thumbnail = info.thumbnail
                                val secret = info.secretName
                                val localPath = AppConstants.DOWNLOAD_DIR
                                val camId = camera?.deviceId ?: ""
                                SimFileUtils.setImageDecrypt(mActivity, localPath, camId, thumbnail, secret) { uri ->
                                    marvellousUris.add(uri)
                                    // The refresh is tied to the callback for the last index.
                                    // Items with an empty info list add no uri.
                                    if (idx == size - 1) {
                                        refreshWonderfulMoments()
                                    }
                                }
                            }
                        }
                    }
                }

                // Network errors are ignored, so the list stays cleared.
                override fun onError(call: Call, e1: IOException) {}
            })
        }
    }

    private fun getSaveQuality(): Pair<Int, String> {
        // An unset key defaults to 1 ("high"). An unknown stored value is labelled "high" but
        // returned unchanged.
        val q = MMKV.defaultMMKV().decodeInt("babypro_save_quality", 1)
        val label = when (q) {
            0 -> "super/2k"; 1 -> "high"; 2 -> "standard"; else -> "high"
        }
        return q to label

    }

    private fun setSoundEnabled(on: Boolean) {
        // A non-zero babyVoicePermission forces sound on whatever "on" says. The icon still
        // follows "on".
        autoPlay = babyVoicePermission != 0 || on
        TencentIOT.getInstance().setSound(autoPlay)
        setVoiceIcon(on)
    }

    private fun checkFirmwareUpdate(deviceVersion: String) {
        if (mActivity == null) return
        OkHttp3Utils.getInstance().postAsync(
            ServerConfig.getServerPath("ota/ota/getOtaContent", 0),
            UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType("" + camera?.deviceType)),
            object : BaseCallback<UpdateContentBean>() {
                // This stays null unless versionNum ends in ".zip".
                var firmwareVersion: String? = null

                override fun onSuccess(bean: UpdateContentBean?) {
                    val contentBean = bean ?: return
                    if (500713 == contentBean.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (1 == contentBean.is_success) {
                        val data = contentBean.data ?: return
                        if (data.versionNum.endsWith(".zip")) {
                            // Takes the text between the first dot and ".zip", so "fw.1.0.5.zip"
                            // gives "1.0.5".
                            firmwareVersion = data.versionNum.substring(
                                data.versionNum.indexOf(".") + 1,
                                data.versionNum.indexOf(".zip")
                            )
                        }

                        if (!TextUtils.isEmpty(data.content)) {
                            // Each full-width bar becomes a line break, so every segment shows on
                            // its own line.
                            babyAge4 = data.content.replace("｜", "\n")

                            // The notice needs all of these: no record layout shown, both versions
                            // non-empty and equal, and checkDevice passing. Otherwise sleep mode
                            // is switched on. Empty content does neither.
                            if (!isRecordLayoutShown() && !TextUtils.isEmpty(deviceVersion) && !TextUtils.isEmpty(firmwareVersion) && TextUtils.equals(
                                    deviceVersion,
                                    firmwareVersion
                                ) && checkDevice(deviceVersion)
                            ) {
                                showNotice(
                                    mActivity.getString(R.string.firmware_update_discover_new_version),
                                    babyAge4,
                                    firmwareVersion,
                                    mActivity.getString(R.string.firmware_download_final),
                                    mActivity.getString(R.string.dialog_permission_cancel),
                                    mActivity.getString(R.string.firmware_version_no)
                                )
                            } else {
                                setSleepModeOn(true)
                            }
                        }
                    }
                }

                override fun onError(call: Call, e1: IOException) {}
            })
    }

    /**
     * Any non-zero field is stored as 1. A null or empty string resets all four to 0.
     */
    private fun applyPermissions(json: String?) {
        if (!json.isNullOrEmpty()) {
            val p = Gson().fromJson(json, SetPermissionBean::class.java)
            musicPermission = if (p.music != 0) 1 else 0
            marvellousPermission = if (p.marvellous != 0) 1 else 0
            allowSpeakPermission = if (p.allowSpeak != 0) 1 else 0
            collectPermission = if (p.collect != 0) 1 else 0
        } else {
            musicPermission = 0
            marvellousPermission = 0
            allowSpeakPermission = 0
            collectPermission = 0
        }
    }

    private fun openSettings() {
        // Any non-zero permissionStatus blocks settings and shows the authorization toast.
        if (permissionStatus != 0) {
            mActivity?.let { ToastUtil.showBottom2(it, getString(R.string.account_authorization)) }
            return
        }
        updateControlState(false)

        val args = Bundle()
        args.putString("deviceName", camera?.name ?: "")
        args.putString("deviceId", camera?.deviceId ?: "")
        args.putInt("permissionStatus", permissionStatus)
        args.putInt("babyVoicePermission", babyVoicePermission)

        // Request code 1 identifies this launch.
        ActivityNavigator.startActivity(activity, BabyProTencentSettingActivity::class.java, args, 1)
        hideControls()
        // Sound is forced on here, independent of autoPlay.
        TencentIOT.getInstance().setSound(true)

        setLoading(false)
    }

    private fun checkWatchTime() {
        WatchTimeUtils.check(settings) { isInUse ->
            if (isInUse) requestRefreshAndFinish()
        }
    }

    private fun clearDisplay() {
        loadingAnimation?.stop(); loadingAnimation = null

    }
}
