/*
 * Displays the camera's model, Wi-Fi name and signal, firmware version, IP, MAC and RTSP address
 * from the shared Baby4App.data, and keeps them current while the screen is open. onLayoutInit
 * looks up the views. onPostInit then registers commandCallback with TencentIOT, sends
 * CHECK_ONLINE and fills the views from the cache. Each JSON response from the device is merged
 * into Baby4App.data, after which refreshCameraInfo redraws on the main thread. Tapping the RTSP
 * row opens a dialog with the address and a copy button, and onDestroy removes the callback.
 */
package com.bridarex.baby4.activity

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows the camera details cached in Baby4App.data and redraws them whenever the device
 * answers a command.
 */
class Baby4CameraInfoActivity : BaseActivity2() {

    /**
     * Assigned in onLayoutInit; bindCameraInfo, refreshCameraInfo and onClick read them, so they
     * must run after it or the lateinit access throws.
     */
    private lateinit var titleLayout: TitleLayout
    private lateinit var cameraModelView: TextView
    private lateinit var wifiSignalView: TextView
    private lateinit var firmwareView: TextView
    private lateinit var ipView: TextView
    private lateinit var macView: TextView
    private lateinit var rtspView: TextView
    private lateinit var wifiNameView: TextView

    /**
     * Only commandRequest acts on device traffic; the other three callbacks ignore their
     * arguments. The object is kept in a field so the same instance can be unregistered in
     * onDestroy.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(s: String?, bytes: ByteArray?, n: Int) = Unit

        // Only responses that JsonUtil accepts are parsed into the shared device data. The
        // redraw runs on the main thread because it touches views, and lifecycleScope drops it
        // once the activity is destroyed.
        override fun commandRequest(s: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                lifecycleScope.launch(Dispatchers.Main) {
                    refreshCameraInfo()
                }
            }
        }

        override fun avDataRecvHandle(s: String?, bytes: ByteArray?, n: Int) = Unit

        override fun onInfoSEI(info: String?) = Unit
    }

    /**
     * The callback is registered before CHECK_ONLINE is sent, so a reply to that command can
     * already reach commandRequest and trigger a redraw.
     */
    private fun registerCallbackAndCheckOnline() {
        TencentIOT.getInstance().registerCallback(commandCallback)
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.productId,
            Baby4App.deviceName,
            "CHECK_ONLINE",
            0
        )
    }

    /**
     * Fills the views once from cached data. The back listener is always set; with no data it
     * returns early, so the RTSP click listener is set later by refreshCameraInfo.
     */
    private fun bindCameraInfo() {
        titleLayout.setOnLeftViewClickListener {
            ActivityNavigator.finishActivity(this)
        }
        val info = Baby4App.data ?: return
        val wIFI_SIGNAL = info.WIFI_SIGNAL
        val iP_ADDR = info.IP_ADDR
        val cAMERA_MODEL = info.CAMERA_MODEL
        val wIFI_SSID = info.WIFI_SSID
        val mAC_ADDR = info.MAC_ADDR
        rtspView.setOnClickListener(this)
        val version = Baby4App.data!!.VER
        val versionText: String
        // Only the text after the first slash is kept: a VER of "abc/1.2.3" shows as "v1.2.3", and
        // "1.2.3" with no slash is shown whole as "v1.2.3".
        versionText = if (version.contains("/")) {
            version.substringAfter("/")
        } else {
            version
        }
        firmwareView.text = "v$versionText"
        ipView.text = iP_ADDR
        cameraModelView.text = cAMERA_MODEL
        wifiNameView.text = wIFI_SSID
        // Only the part before the first underscore is shown: "-52_3" becomes "-52", and a value
        // without an underscore is shown whole.
        wifiSignalView.text = if (wIFI_SIGNAL.contains("_")) {
            wIFI_SIGNAL.substringBefore("_")
        } else {
            wIFI_SIGNAL
        }
        macView.text = mAC_ADDR
    }

    /**
     * Repeats the formatting of bindCameraInfo after each accepted response. It also sets the
     * RTSP click listener once data is available.
     */
    private fun refreshCameraInfo() {
        // Runs before the null check, so it happens even when no data is cached yet.
        cancelRequests()
        val info = Baby4App.data ?: return
        rtspView.setOnClickListener(this)
        val wIFI_SIGNAL = info.WIFI_SIGNAL
        val iP_ADDR = info.IP_ADDR
        val cAMERA_MODEL = info.CAMERA_MODEL
        val wIFI_SSID = info.WIFI_SSID
        val mAC_ADDR = info.MAC_ADDR
        wifiSignalView.text = if (wIFI_SIGNAL.contains("_")) {
            wIFI_SIGNAL.substringBefore("_")
        } else {
            wIFI_SIGNAL
        }
        wifiNameView.text = wIFI_SSID
        val verText = Baby4App.data!!.VER
        if (verText.contains("/")) {
            firmwareView.text = "v" + verText.substringAfter("/")
        } else {
            firmwareView.text = "v$verText"
        }
        ipView.text = iP_ADDR
        cameraModelView.text = cAMERA_MODEL
        macView.text = mAC_ADDR
    }

    override fun getLayoutId(): Int = R.layout.baby4_activity_camera_info

    /**
     * bindCameraInfo reads the views assigned in onLayoutInit, so this hook relies on that one
     * having run first.
     */
    override fun onPostInit() {
        super.onPostInit()
        registerCallbackAndCheckOnline()
        bindCameraInfo()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.title)
        cameraModelView = findViewById(R.id.cameraModel)
        wifiSignalView = findViewById(R.id.cameraWIFI)
        wifiNameView = findViewById(R.id.camera_wifi_name)
        firmwareView = findViewById(R.id.cameraFirmware)
        ipView = findViewById(R.id.cameraIp)
        macView = findViewById(R.id.cameraMAC)
        rtspView = findViewById(R.id.cameraRtsp)
    }

    /**
     * rtspView is the only view in this class given this listener, and only once data exists;
     * other ids are left to BaseActivity2.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.cameraRtsp) {
            showRtspDialog()
        }
    }

    private fun showRtspDialog() {
        val dialog = Dialog(this, R.style.BaseDialogFullStyle)
        val view = View.inflate(this, R.layout.baby4_dialog_camera_info, null)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        val window = dialog.window!!
        val attributes = window.attributes
        window.setGravity(Gravity.CENTER)
        // The dialog takes 85% of the screen width: on a 1080 px wide screen, 1080 * 0.85 = 918 px
        // after truncation.
        attributes.width = (ScreenUtils.getScreenWidth(currentActivity) * 0.85).toInt()
        window.setAttributes(attributes)
        val textView = view.findViewById<TextView>(R.id.et_camera_name)
        val tvModifyCameraNameTitle = view.findViewById<TextView>(R.id.tv_modify_camera_name_title)
        val tvModifyCameraNameCancel =
            view.findViewById<TextView>(R.id.tv_modify_camera_name_cancel)
        val tvModifyCameraNameConfirm =
            view.findViewById<TextView>(R.id.tv_modify_camera_name_confirm)
        val textView2 = view.findViewById<TextView>(R.id.copy_btn)
        tvModifyCameraNameTitle.text = getString(R.string.baby_camera_rtsp)
        // The RTSP row only gets its click listener after a null check on Baby4App.data, so the
        // data was present when this dialog became reachable.
        val info = Baby4App.data!!
        textView.text = info.RTSP_ADDR
        dialog.show()

        // Cancel and confirm both just close the dialog; nothing from it is saved.
        tvModifyCameraNameCancel.setOnClickListener {
            dialog.dismiss()
        }

        tvModifyCameraNameConfirm.setOnClickListener {
            dialog.dismiss()
        }

        // The lambda's view is the tapped copy button, not the inflated layout; the text is copied
        // from the dialog's address field.
        textView2.setOnClickListener { view ->
            copyText(this, textView, view)
        }
    }

    /**
     * Unregistered before super.onDestroy so this callback stops receiving responses as the
     * activity goes away.
     */
    override fun onDestroy() {
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
    }

    companion object {
        /**
         * Copies the text view's content to the clipboard as plain text and shows a toast; empty
         * text leaves the clipboard alone and shows nothing. clickedView is not read.
         */
        @JvmStatic
        private fun copyText(context: Context, textView: TextView, clickedView: View) {
            val clipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val text = textView.text
            if (!TextUtils.isEmpty(text)) {
                clipboardManager.text = text
                ToastUtil.showDefault(context, context.resources.getString(R.string.copy_success))
            }
        }

    }
}
