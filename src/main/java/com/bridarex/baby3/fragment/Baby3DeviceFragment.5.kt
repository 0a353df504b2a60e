package com.bridarex.baby3.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import api.ApiConfig
import api.UrlBuilder
import com.lxj.xpopup.core.BasePopupView
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baby3.bean.UpdateContentBean
import com.bridarex.baby3.data.Baby3MarvellousBean
import com.bridarex.baselib.base.BaseFragment
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.DeviceRequestParams
import com.bridarex.baselib.util.RequestParamBuilder
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SimFileUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.ButtonM
import com.bridarex.baselib.widget.CricleProgressBarTextView
import com.bridarex.device.util.FmPlayHelper
import com.bridarex.device.widget.popupwindow.DevicePopupHelper
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import com.bridarex.tencent_iot.utils.TencentTimer
import com.bridarex.tencent_iot.view.TencentMonitor
import com.tencent.mmkv.MMKV
import dialogs.ConfirmDialog
import dialogs.UpdateDialog
import okhttp3.Call
import storage.KvStore
import java.io.IOException
import java.util.Collections

class Baby3DeviceFragment : BaseFragment(), View.OnClickListener, UpdateDialog.UpdateListener,
    ConfirmDialog.UpdateResultCallback, TencentMonitor.OnSurfaceRenderListener {
    private var hotMonitor: TencentMonitor? = null
    private var textureView: TextureView? = null
    private var isUpgrading: Boolean = false
    private var isSecondStreamStarted: Boolean = false
    private var sdCardSpacer: View? = null
    private var tempDistanceText: TextView? = null
    private var titleText: TextView? = null
    private var popupView: BasePopupView? = null
    private var firmwareVersion: String? = null
    private var bottomLayout2: LinearLayout? = null
    private var loadingProgress: CricleProgressBarTextView? = null
    private var bottomLayout4: RelativeLayout? = null
    private var autoReloadLayout: ConstraintLayout? = null
    private var marvellousImage: ImageView? = null
    private var sdCardIcon: ImageView? = null
    private var deviceStatusText: TextView? = null
    private var deviceStatus: Int = 0
    private var qualityButton: ButtonM? = null
    private var hintText: TextView? = null
    private var infoText: TextView? = null
    private var activityLauncher: ActivityResultLauncher<Intent>? = null
    private var isUpdateDialogShown: Boolean = false
    private var firmwareFlag: String? = null
    private var permissions: Array<String>? = null
    private var camera: IOTCamera? = null
    private var handler: Handler? = null
    private var refreshIcon: ImageView? = null
    private var isFirmwareUpdating: Boolean = false
    private var refreshTipText: TextView? = null
    private var isRefreshing: Boolean = false
    private var statusTipText: TextView? = null
    private var firmwareDot: ImageView? = null
    private var showAllRecords: Boolean = false
    private var shareType: Int = 0
    private var deviceNameText: TextView? = null
    private val progressTimer: TencentTimer = TencentTimer()
    private var firstLoad: Boolean = true
    private val marvellousUris: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val fmHelper: FmPlayHelper = FmPlayHelper()

    companion object {
        fun newInstance(babyAge: String): Baby3DeviceFragment {
            val fragment = Baby3DeviceFragment()
            val args = Bundle()
            args.putString("babyAge", babyAge)
            fragment.g2(args)
            return fragment
        }
    }

    private fun onDeviceDataChanged() {
        val data = Baby3App.getData() ?: return
        updateTitle()
        // The AI-mode views are refreshed when the reply answers GetAIMode, when no camera is
        // bound, or when the device's mode differs from the cached one. With no camera bound, the
        // assignment below does nothing.
        if ("GetAIMode" == data.REQUEST_CMD || camera == null || camera!!.babyMode != data.curAIMode.toInt()) {
            camera?.babyMode = data.curAIMode.toInt()
            handler?.sendEmptyMessage(9)
            tempDistanceText?.visibility =
                if (camera?.babyMode == 0 || camera?.babyMode == 3) View.VISIBLE else View.INVISIBLE
            if (data.BODY_TEMP_DISTANCE.length > 0) {
                // The device reports the distance in hundredths, so "150" is shown as 1.5. A
                // non-numeric value throws here.
                val distance = data.BODY_TEMP_DISTANCE.toFloat() / 100
                tempDistanceText?.text = String.format(
                    resources.getString(R.string.baby3_temp_distance_value),
                    distance.toString()
                )
                // The distance popup is offered only to the owner (shareType 0), only while the
                // device reports BODY_TEMP_DISTANCE_ACTIVITY as "0", and only in modes 0 or 3.
                if (shareType == 0 && data.BODY_TEMP_DISTANCE_ACTIVITY == "0") {
                    if (camera?.babyMode == 0 || camera?.babyMode == 3) {
                        // At most one popup is kept. A new one is built only when there is none or
                        // H() is false on the existing one.
                        if (popupView == null || !popupView!!.H()) {
                            popupView = DevicePopupHelper.showTempDistancePopup(
                                getActivity(),
                                data.BODY_TEMP_DISTANCE.toInt()
                            ) { value ->
                                sendCommand("BODY_TEMP_DISTANCE,$value")
                                // The device info is read again 500 ms after the new distance is
                                // sent, so the shown value comes from the device.
                                handler?.postDelayed({ requestDeviceInfo() }, 500L)
                            }
                        }
                    }
                }
            }
        }
        updateAiModeViews()
        setMmWaveDetect("1" == data.YSGN)
        handler?.sendEmptyMessage(12)
        if ("CHECK_UPDATE" == data.REQUEST_CMD || "CHECK_ONLINE" == data.REQUEST_CMD) {
            firmwareFlag = data.FIRMWARE
            if ("1" == firmwareFlag && shareType == 0) {
                firmwareDot!!.visibility = View.VISIBLE
                // firmwareVersion is parsed further down in this same method, so this check uses
                // the version from an earlier VER reply. On the first reply it may still be empty.
                if (!firmwareVersion.isNullOrEmpty()) {
                    checkFirmwareContent(firmwareVersion)
                }
            } else {
                firmwareDot!!.visibility = View.GONE
                if (!isFirmwareUpdating) {
                    clearFirmwareTip()
                }
            }
            if (data.VER.length > 0) {
                val currentCamera = Baby3App.getCamera()
                val key = "baby_firmware_version_33_" + currentCamera?.deviceId
                val version: String
                // VER is either "<firmware version>/<build date>" or only the build date
                if (data.VER.contains("/")) {
                    // For example, "V1.2.3/20250901" gives firmwareVersion "V1.2.3" and build
                    // "20250901".
                    firmwareVersion = data.VER.substringBefore("/")
                    version = data.VER.substringAfter("/")
                } else {
                    version = data.VER
                }
                // A build string that is not an integer throws NumberFormatException and falls
                // back to the texture view.
                try {
                    // builds from 20250820 on are shown through the monitor's second stream
                    if (version.toInt() >= 20250820) {
                        textureView?.visibility = View.GONE
                        hotMonitor?.visibility = View.VISIBLE
                        // The stream is started in a posted block so the monitor view is in place
                        // first. The flag keeps repeated CHECK replies from starting it again.
                        hotMonitor?.post {
                            if (!isSecondStreamStarted) {
                                isSecondStreamStarted = true
                                TencentIOT.getInstance().startSecondStream(hotMonitor, "standard", 1, true)
                            }
                        }
                    } else {
                        textureView?.visibility = View.VISIBLE
                        hotMonitor?.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    textureView?.visibility = View.VISIBLE
                    hotMonitor?.visibility = View.GONE
                }
                KvStore.getInstance().put(key, version)
                // The full VER string is saved only when nothing is stored yet under this device
                // id.
                if (TextUtils.isEmpty(SpUtils.getString(mActivity, camera?.deviceId))) {
                    saveFirmwareVersion(data.VER, data.DEVID)
                }
            }
        }
        // Any SD_STATE other than "1" or "2" hides the SD icon. Shared users keep a 45dp spacer in
        // its place, so the row keeps its layout.
        if ("1" != data.SD_STATE && "2" != data.SD_STATE) {
            sdCardIcon!!.visibility = View.GONE
            if (shareType != 0) {
                sdCardSpacer!!.visibility = View.VISIBLE
                val params = sdCardSpacer!!.layoutParams as RelativeLayout.LayoutParams
                params.width = resources.getDimensionPixelSize(R.dimen.dp_45)
                sdCardSpacer!!.layoutParams = params
            } else {
                sdCardSpacer!!.visibility = View.GONE
            }
        } else {
            sdCardIcon!!.visibility = View.VISIBLE
            sdCardSpacer!!.visibility = View.VISIBLE
            if (shareType != 0) {
                val params = sdCardSpacer!!.layoutParams as RelativeLayout.LayoutParams
                params.width = resources.getDimensionPixelSize(R.dimen.dp_20)
                sdCardSpacer!!.layoutParams = params
            } else {
                val params = deviceNameText!!.layoutParams as RelativeLayout.LayoutParams
                params.leftMargin = resources.getDimensionPixelSize(R.dimen.dp_20)
                deviceNameText!!.layoutParams = params
            }
        }
        refreshViews()
        updateWifiSignal(data.WIFI_SIGNAL)
        fmHelper.setFmMode(data.FM_MODE)
        fmHelper.setEndPlayTime(data.END_PLAYTIME)
        updateAppeaseViews(data.MUSIC_APPEASING, data.APPEASE)
    }

    private fun showFloatWindowIfAllowed() {
        // Without overlay permission, the float window is silently not shown.
        if (Settings.canDrawOverlays(getActivity())) {
            showFloatWindow()
        }
    }

    private fun startRefreshProgress(progress: Float) {
        // Calls made while a refresh is running are ignored until isRefreshing is cleared
        // elsewhere.
        if (isRefreshing) {
            return
        }
        cancelProgressTimer()
        isRefreshing = true
        refreshIcon!!.visibility = View.VISIBLE
        bottomLayout2!!.visibility = View.VISIBLE
        autoReloadLayout?.visibility = View.GONE
        refreshTipText?.visibility = View.GONE
        statusTipText?.visibility = View.GONE
        loadingProgress!!.setMaxNum(100.0f)
        // Every tick posts message 4 carrying the target progress. The handler advances the bar
        // from these messages.
        progressTimer.start(0L, 40L) {
            val message = Message()
            message.what = 4
            message.obj = progress
            handler?.sendMessage(message)
        }
    }

    private fun loadMarvellous() {
        // Old URIs are dropped first, so results from an earlier load never mix with this one.
        marvellousUris.clear()
        // No request is made without a device id or while deviceStatus is 1.
        if (!TextUtils.isEmpty(camera?.deviceId) && deviceStatus != 1) {
            // uid!! throws if no USERUID is stored.
            val uid = SpUtils.getString(mActivity, "USERUID")
            val deviceId = camera?.deviceId ?: ""
            val url = UrlBuilder.buildGetUrl(
                "event/marvellous/v2/getMarvellousInfo",
                RequestParamBuilder.buildPagedDeviceUserParams(deviceId, "1", "5", uid!!),
                0
            )
            if (mActivity == null) {
                return
            }
            OkHttp3Utils.getInstance().get(url, object : JsonCallback<Baby3MarvellousBean>() {
                override fun onFailure(call: Call, e: IOException) {
                    autoReloadLayout!!.visibility = View.VISIBLE
                }

                override fun onSuccess(bean: Baby3MarvellousBean?) {
                    // A result of 500713 sends the user back to login. Only 1 counts as success,
                    // and anything else shows the reload layout.
                    if (bean != null && 500713 == bean.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (bean != null && bean.is_success == 1) {
                        if (bean.data.data.isEmpty()) {
                            autoReloadLayout!!.visibility = View.VISIBLE
                            marvellousImage!!.setImageDrawable(null)
                            return
                        }
                        // At most the first five entries are used, each through the last element
                        // of its info list. Entries with an empty info list are skipped.
                        val count = bean.data.data.size.coerceAtMost(5)
                        for (i in 0 until count) {
                            val info = bean.data.data[i].info
                            if (info.size > 0) {
                                val thumbnail = info[info.size - 1].thumbnail
                                val secretName = info[info.size - 1].secretName
                                SimFileUtils.setImageDecrypt(
                                    mActivity,
                                    ApiConfig.FILE_BASE_URL,
                                    camera?.deviceId ?: "",
                                    thumbnail,
                                    secretName
                                ) { uri: String ->
                                    marvellousUris.add(uri)
                                    // The images are shown from the callback of the last index,
                                    // not after a count of finished downloads.
                                    if (i == count - 1) {
                                        showMarvellousImages()
                                    }
                                }
                            }
                        }
                    } else {
                        autoReloadLayout!!.visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    private fun getSaveQuality(): Pair<Int, String> {
        // With nothing stored, quality 1 ("high") is used. Any value other than 0 or 2 also maps
        // to "high".
        val quality = MMKV.defaultMMKV().decodeInt("baby3_save_quality", 1)
        val name = when (quality) {
            0 -> "super/3k"
            2 -> "standard"
            else -> "high"
        }
        return Pair(quality, name)
    }

    private fun refreshAll() {
        // The refresh state is reset before the network check, so an offline tap still clears it.
        resetRefresh()
        val activity = mActivity ?: return
        if (!ScreenUtils.isNetworkConnected(activity)) {
            ToastUtil.showDefault(activity, activity.resources.getString(R.string.no_net))
            return
        }
        // Every section is reloaded together behind a single progress run toward 100.
        startRefreshProgress(100.0f)
        loadMarvellous()
        loadDeviceStatus()
        refreshMusic(firstLoad)
        refreshRecords(showAllRecords)
        requestDeviceState(true)
    }

    private fun checkFirmwareContent(currentVersion: String?) {
        if (mActivity == null) {
            return
        }
        val utils = OkHttp3Utils.getInstance()
        val url = UrlBuilder.buildUrl("ota/ota/getOtaContent", 0)
        utils.post(
            url,
            UrlParamUtil.toDataMap(DeviceRequestParams.signDeviceType("" + camera?.deviceType)),
            object : JsonCallback<UpdateContentBean>() {
                // newVersion stays null unless the package name contains ".zip". In that case no
                // update dialog can be shown.
                var newVersion: String? = null

                override fun onFailure(call: Call, e: IOException) {
                }

                override fun onSuccess(bean: UpdateContentBean?) {
                    if (bean == null) {
                        return
                    }
                    if (500713 == bean.is_success) {
                        Router.jumpToLogin(mActivity, true, true)
                    } else if (1 == bean.is_success) {
                        val data = bean.data ?: return
                        // the version sits between the first "." and ".zip" of the package name
                        if (data.versionNum.contains(".zip")) {
                            // For example, "baby3.V1.0.5.zip" gives "V1.0.5".
                            newVersion = data.versionNum.substring(
                                data.versionNum.indexOf(".") + 1,
                                data.versionNum.indexOf(".zip")
                            )
                        }
                        // An empty content leaves both the dialog and onFirmwareChecked uncalled.
                        if (!TextUtils.isEmpty(data.content)) {
                            // Lines in the content are separated by the full-width vertical bar.
                            setUpdateContent(data.content.replace("\uff5c", "\n"))
                            // The dialog needs all of these: no dialog shown yet, both versions
                            // non-empty and equal, and shouldPromptUpdate agreeing. Otherwise the
                            // check is reported as done.
                            if (!isUpdateDialogShown && !TextUtils.isEmpty(currentVersion)
                                && !TextUtils.isEmpty(newVersion) && TextUtils.equals(currentVersion, newVersion)
                                && shouldPromptUpdate(currentVersion)
                            ) {
                                showFirmwareUpdateDialog(
                                    mActivity.getString(R.string.firmware_update_discover_new_version),
                                    updateContent,
                                    newVersion,
                                    mActivity.getString(R.string.firmware_download_final),
                                    mActivity.getString(R.string.dialog_permission_cancel),
                                    mActivity.getString(R.string.firmware_version_no)
                                )
                            } else {
                                onFirmwareChecked(true)
                            }
                        }
                    }
                }
            })
    }
}
