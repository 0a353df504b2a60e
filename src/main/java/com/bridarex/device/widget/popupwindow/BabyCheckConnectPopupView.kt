/*
 * Shows a bottom popup that runs a staged connection check for a device, with four rows: app
 * version, firmware version, network and power. onCreate starts a looping loading.pag animation on
 * each row and reads the stored firmware version for this device type and product code. It then
 * posts a signed request for app version info. The reply fills the app row at once and the
 * firmware row one second later. setFirmwareVersion then reveals the network row after another
 * second and the power row after two. Result codes are shared across the rows: 1 is up to date, 0
 * is older, -1 means no stored firmware version and -2 means no info.
 */
package com.bridarex.device.widget.popupwindow

import com.bridarex.baselib.util.ScreenUtils

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.lxj.xpopup.core.BottomPopupView
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.device.R
import com.bridarex.device.data.CheckBean
import db.KeyValueStore
import app.config.ServerConfig
import feedback.FeedbackHelper
import java.io.IOException
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import okhttp3.Call
import org.libpag.PAGFile
import org.libpag.PAGImageView

class BabyCheckConnectPopupView : BottomPopupView {

    /**
     * 设备类型
     */
    private var deviceType: Int = 0

    /**
     * 产品码
     */
    private var productCode: String? = null
    private var appVersionView: TextView? = null
    private var firmwareVersionView: TextView? = null
    private var appCheckView: PAGImageView? = null
    private var firmwareCheckView: PAGImageView? = null
    private var networkCheckView: PAGImageView? = null
    private var powerCheckView: PAGImageView? = null


    private var appCheckResult: ImageView? = null
    private var firmwareCheckResult: ImageView? = null
    private var networkCheckResult: ImageView? = null
    private var powerCheckResult: ImageView? = null
    /**
     * Read in onCreate from KeyValueStore; null or empty makes compareFirmwareVersion return -1
     * without looking at the server value.
     */
    private var storedFirmwareVersion: String? = null
    /**
     * Set only by the three-argument constructor; the Context constructor leaves it uninitialized,
     * so onCreate would throw on its first use of activity.
     */
    private lateinit var activity: Activity


    constructor(context: Context) : super(context) {}

    /**
     * 构造函数
     * @param activity
     * @param deviceType
     */
    constructor(
        activity: Activity,
        deviceType: Int,
        productCode: String?
    ) : super(activity) {

        this.productCode = productCode
        this.deviceType = deviceType
        this.activity = activity
    }

    /**
     * 加载布局
     */
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_check_connect
    }

    override fun onDismiss() {
        // Resets the shared flag before the base dismissal runs; nothing in this class sets it to
        // true.
        PopupState.isShowing = false
        super.onDismiss()
    }

    private fun getAppVersion() {
        val url: String = ServerConfig.getServerPath("admin/filter/appversion/selectAppVersionInfo", 0)
        val userUid = SpUtils.getString(this.activity, "USERUID")

        val params: MutableMap<String, String> = HashMap()
        params["userId"] = userUid
        params["deviceType"] = this.deviceType.toString()
        // All three outcomes below follow the same order: the app row now, then the firmware row
        // after one second. This keeps the rows resolving in sequence.
        OkHttp3Utils.getInstance().postSigned(url, params, object : JsonCallback<CheckBean>() {
            override fun onError(call: Call?, e: IOException?) {

                // On a network failure both rows show "no info" (-2), even when a stored firmware
                // version could have been compared.
                setAppVersion(-2)
                // The delayed update runs in the popup's lifecycleScope, so it is cancelled if
                // that lifecycle is destroyed before the second passes.
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(1000.milliseconds)
                    setFirmwareVersion(-2)
                }

            }

            override fun onSuccess(bean: CheckBean?) {
                // A missing body or data field is treated the same as a network error.
                if (bean == null || bean.data == null) {
                    setAppVersion(-2)
                    lifecycleScope.launch(Dispatchers.Main) {
                        delay(1000.milliseconds)
                        setFirmwareVersion(-2)
                    }
                    return
                }

                val data = bean.data
                setAppVersion(compareAppVersion(data.androidVersionNo))
                lifecycleScope.launch(Dispatchers.Main) {
                    delay(1000.milliseconds)
                    setFirmwareVersion(compareFirmwareVersion(data.otaVersion))
                }
            }
        })
    }


    /**
     * 对比app版本信息
     * @param content
     * @return
     */
    private fun compareAppVersion(content: String): Int {
        try {
            var appVersion = ScreenUtils.getAppVersionName()
            // The "(...)" suffix is dropped only when both parentheses are present; a lone "("
            // stays in the string and fails to parse, which gives -2.
            if (appVersion.contains("(")) {
                if (appVersion.contains(")")) {
                    appVersion = appVersion.substringBefore("(")
                }
            }

            var appServer = content
            if (appServer.contains("(") && appServer.contains(")")) {
                appServer = appServer.substringBefore("(")
            }

            // Strips a "(...)" suffix and compares the dot-separated segments as integers, one by
            // one, e.g. local "1.2.3(45)" against server "1.2.4" gives 0.
            // It returns 1 when the local version is the same or newer, 0 when it is older and -2
            // when either side has no digits to parse.
            val localParts = appVersion.split(".").map { Integer.parseInt(it) }
            val serverParts = appServer.split(".").map { Integer.parseInt(it) }
            var cmp = 0
            // Missing trailing segments count as 0, so local "1.2" against server "1.2.0" compares
            // equal and gives 1.
            for (i in 0 until maxOf(localParts.size, serverParts.size)) {
                cmp = localParts.getOrElse(i) { 0 }.compareTo(serverParts.getOrElse(i) { 0 })
                if (cmp != 0) break
            }
            val isNew = cmp >= 0

            return if (isNew) 1 else 0
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return -2
    }

    /**
     * 对比固件版本信息
     *
     * @return
     */
    private fun compareFirmwareVersion(content: String): Int {
        // Compares whole integers, e.g. stored "105" against server "104" gives 1. A value that
        // doesn't parse on either side is caught and falls through to -1, not -2.
        if (!TextUtils.isEmpty(storedFirmwareVersion)) {
            try {
                val firmwareVersion = if (storedFirmwareVersion != null) storedFirmwareVersion!!.toInt() else 0
                val firmwareVersionServer = content.toInt()
                val isNew = (firmwareVersion >= firmwareVersionServer)

                return if (isNew) 1 else 0
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            return -1
        }

        return -1
    }

    override fun onCreate() {
        super.onCreate()

        // The asset is loaded once and its path is reused for all four loading animations.
        val compositionPath = PAGFile.Load(activity.assets, "loading.pag").path()

        // 实例化变量

        val key: String = "baby_firmware_version_" + deviceType + "_" + productCode

        storedFirmwareVersion = KeyValueStore.getInstance().getString(key)

        val closeView = findViewById<ImageView>(R.id.closeTv)
        appVersionView = findViewById<TextView>(R.id.appVersion)
        firmwareVersionView = findViewById<TextView>(R.id.firmwareVersion)
        val feedbackView = findViewById<TextView>(R.id.feedback)
        appCheckView = findViewById<PAGImageView>(R.id.checkAppVersion)
        firmwareCheckView = findViewById<PAGImageView>(R.id.checkFirmwareVersion)
        networkCheckView = findViewById<PAGImageView>(R.id.checkNetworkInfo)
        powerCheckView = findViewById<PAGImageView>(R.id.checkDevicePower)
        // Each animation keeps playing until its row's result handler pauses and hides it.
        appCheckView?.let { playPag(it, compositionPath) }
        firmwareCheckView?.let { playPag(it, compositionPath) }
        networkCheckView?.let { playPag(it, compositionPath) }
        powerCheckView?.let { playPag(it, compositionPath) }

        appCheckResult = findViewById<ImageView>(R.id.checkAppVersionResult)
        firmwareCheckResult = findViewById<ImageView>(R.id.checkFirmwareVersionResult)
        networkCheckResult = findViewById<ImageView>(R.id.checkNetworkInfoResult)
        powerCheckResult = findViewById<ImageView>(R.id.checkDevicePowerResult)


        closeView.setOnClickListener { view: View? -> dismiss() }
        // The popup is dismissed first, then the feedback screen is opened from the same activity.
        feedbackView.setOnClickListener { view: View? ->
            dismiss()
            FeedbackHelper.create(activity).open()
        }

        // The request is sent only after every view has been bound, because its callbacks write
        // into those fields.
        getAppVersion()
    }

    /**
     * 设置TextView指定方向的drawable
     *
     * @param drawableId
     */
    private fun setTextDrawable(tv: TextView?, drawableId: Int, direction: Int = 2) {
        // A density of 0 tells getDrawableForDensity to use the density of the current
        // configuration.
        val drawableView = activity.resources.getDrawableForDensity(drawableId, 0, null)
        // Maps to setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom): 0 is left, 1
        // top, 2 (the default) right and 3 bottom. Any other value changes nothing.
        when (direction) {
            0 -> tv?.setCompoundDrawablesWithIntrinsicBounds(drawableView, null, null, null)

            1 -> tv?.setCompoundDrawablesWithIntrinsicBounds(null, drawableView, null, null)

            2 -> tv?.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableView, null)

            3 -> tv?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawableView)
        }
    }

    /**
     * 播放PAG文件
     *
     * @param imageView
     * @param compositionPath
     */
    private fun playPag(imageView: PAGImageView, compositionPath: String): PAGImageView {
        imageView.setPath(compositionPath)
        imageView.setRepeatCount(-1)
        imageView.play()
        return imageView
    }

    /**
     * Any code other than -2, 0 or 1 still reveals the result icon, but leaves it without a
     * background and sets an empty label.
     */
    fun setAppVersion(version: Int) {
        val stringBuilder = StringBuilder()

        appCheckView?.pause()
        appCheckView?.visibility = INVISIBLE
        appCheckResult?.visibility = VISIBLE

        when (version) {
            -2 -> {
                setFailedBackground(appCheckResult)
                stringBuilder.append(this.activity.resources.getString(R.string.check_not_info))
            }

            0 -> {
                stringBuilder.append(this.activity.resources.getString(R.string.app_update_version))
                setFailedBackground(appCheckResult)
            }

            1 -> {
                setSuccessBackground(appCheckResult)
                stringBuilder.append(this.activity.resources.getString(R.string.app_newest_version))
            }
        }
        appVersionView?.text = stringBuilder
    }

    /**
     * On top of showing the firmware result, this schedules the network and power rows. Calling it
     * more than once would schedule them again.
     */
    fun setFirmwareVersion(version: Int) {
        val stringBuilder = StringBuilder()

        firmwareCheckView?.pause()
        firmwareCheckView?.visibility = INVISIBLE
        firmwareCheckResult?.visibility = VISIBLE

        when (version) {
            -2 -> {
                setFailedBackground(firmwareCheckResult)
                stringBuilder.append(this.activity.resources.getString(R.string.check_not_info))
            }

            -1 -> {
                setFailedBackground(firmwareCheckResult)
                stringBuilder.append(this.activity.resources.getString(R.string.firmware_no_version))
                // Only this case sets the unknown drawable on the label; no other case removes it
                // afterwards.
                setTextDrawable(firmwareVersionView, R.drawable.check_unknow)
            }

            0 -> {
                setFailedBackground(firmwareCheckResult)
                stringBuilder.append(this.activity.resources.getString(R.string.firmware_update_version))
            }

            1 -> {
                setSuccessBackground(firmwareCheckResult)
                stringBuilder.append(this.activity.resources.getString(R.string.firmware_newest_version))
            }
        }
        firmwareVersionView?.text = stringBuilder


        // The network and power rows are not probed here; they always end on the unknown icon.
        // Counted from the reply: firmware shows at 1 s, network at 2 s and power at 3 s.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(1000.milliseconds)
            networkCheckView?.pause()
            networkCheckView?.visibility = INVISIBLE
            networkCheckResult?.visibility = VISIBLE
            setUnKnowBackground(networkCheckResult)
        }

        lifecycleScope.launch(Dispatchers.Main) {
            delay(2000.milliseconds)
            powerCheckView?.pause()
            powerCheckView?.visibility = INVISIBLE
            powerCheckResult?.visibility = VISIBLE
            setUnKnowBackground(powerCheckResult)
        }
    }

    /**
     * These three helpers differ only in the drawable they set, and each skips a null view.
     */
    private fun setFailedBackground(view: View?) {
        view?.background = activity.resources.getDrawableForDensity(R.drawable.check_failed, 0, null)
    }

    private fun setSuccessBackground(view: View?) {
        view?.background = activity.resources.getDrawableForDensity(R.drawable.check_success, 0, null)
    }

    private fun setUnKnowBackground(view: View?) {
        view?.background = activity.resources.getDrawableForDensity(R.drawable.check_unknow, 0, null)
    }

    companion object
}

/**
 * A process-wide flag held in an object, so it outlives any single popup instance.
 */
internal object PopupState {
    var isShowing = false
}
