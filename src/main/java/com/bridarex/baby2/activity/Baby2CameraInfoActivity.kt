/*
 * Shows the camera's model, Wi-Fi signal and name, firmware, IP, MAC and RTSP address, and lets
 * the user copy the RTSP address. After layout init, onPostInit registers a command callback and
 * sends CHECK_ONLINE, then fills the views from the cached Baby2App.data. When a JSON command
 * arrives, the callback updates that cache and posts message 99 to a main-looper handler, which
 * rewrites the views from the refreshed data. The callback is unregistered in onDestroy.
 */
package com.bridarex.baby2.activity

import android.app.Dialog
import android.content.ClipboardManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby2CameraInfoActivity : BaseActivity2() {
    private var titleLayout: TitleLayout? = null
    private var cameraModelView: TextView? = null
    private var wifiSignalView: TextView? = null
    private var wifiNameView: TextView? = null
    private var firmwareView: TextView? = null
    private var ipView: TextView? = null
    private var macView: TextView? = null
    private var rtspView: TextView? = null

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_camera_info
    }

    override fun onPostInit() {
        super.onPostInit()
        // The callback is registered before the cached values are bound, and bindCameraInfo then
        // requires Baby2App.data to be non-null.
        requestCameraInfo()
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
     * Receives the rtspView tap, since bindCameraInfo sets this activity as its click listener.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.cameraRtsp -> showRtspDialog()
        }
    }

    private fun onBackClick(activity: Baby2CameraInfoActivity, view: View?) {
        ActivityNavigator.finishActivity(activity)
    }

    override fun onDestroy() {
        // Removes the callback registered in requestCameraInfo before the activity is torn down.
        TencentIOT.getInstance().unregisterCallback(callback)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
    }

    private val callback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(module: String?, data: ByteArray?, data_len: Int) {}
        // Non-JSON payloads are ignored. A JSON payload replaces the shared device data, and the
        // view updates are posted as message 99 to the main-looper handler instead of being done
        // here.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                getHandler().sendEmptyMessage(99)
            }
        }
        override fun onInfoSEI(info: String?) {}
        override fun onDeviceMsgArrived(module: String?, data: ByteArray?, data_len: Int) {}
    }

    // Message 99: the device info was refreshed by a command response
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback {
        when (it.what) {
            99 -> {
                cancelRequests()
                // The signal text keeps what follows the last underscore, so "a_b_72" shows "72";
                // without an underscore the raw value is shown.
                wifiSignalView!!.text = if (Baby2App.data!!.WIFI_SIGNAL.contains("_")) {
                    Baby2App.data!!.WIFI_SIGNAL.substring(Baby2App.data!!.WIFI_SIGNAL.lastIndexOf("_") + 1)
                } else {
                    Baby2App.data!!.WIFI_SIGNAL
                }
                wifiNameView!!.text = Baby2App.data!!.WIFI_SSID
                // substringAfter returns the whole string when there is no "/", so both "x/1.2"
                // and "1.2" show "v1.2", matching bindCameraInfo.
                var version = Baby2App.data!!.VER.substringAfter("/")
                firmwareView!!.text = "v$version"
                ipView!!.text = Baby2App.data!!.IP_ADDR
                cameraModelView!!.text = Baby2App.data!!.CAMERA_MODEL
                macView!!.text = Baby2App.data!!.MAC_ADDR
            }
        }
        true
    })

    private fun getHandler(): Handler {
        return handler
    }

    private fun requestCameraInfo() {
        val iot = TencentIOT.getInstance()
        iot.registerCallback(callback)
        // Targets the device identified by Baby2App.productId and deviceName. The return value is
        // not used; results come back through callback.
        iot.sendCmdSync(Baby2App.productId, Baby2App.deviceName, "CHECK_ONLINE", 0)
    }

    private fun bindCameraInfo() {
        titleLayout!!.setOnLeftViewClickListener { view ->
            onBackClick(this, view)
        }
        rtspView!!.setOnClickListener(this)
        // Firmware is shown with a "v" prefix and only the part after the first "/", the same rule
        // the handler applies.
        firmwareView!!.text = "v" + if (Baby2App.data!!.VER.contains("/")) {
            Baby2App.data!!.VER.substringAfter("/")
        } else {
            Baby2App.data!!.VER
        }
        ipView!!.text = Baby2App.data!!.IP_ADDR
        cameraModelView!!.text = Baby2App.data!!.CAMERA_MODEL
        wifiNameView!!.text = Baby2App.data!!.WIFI_SSID
        wifiSignalView!!.text = if (Baby2App.data!!.WIFI_SIGNAL.contains("_")) {
            Baby2App.data!!.WIFI_SIGNAL.substring(Baby2App.data!!.WIFI_SIGNAL.lastIndexOf("_") + 1)
        } else {
            Baby2App.data!!.WIFI_SIGNAL
        }
        macView!!.text = Baby2App.data!!.MAC_ADDR
    }

    private fun showRtspDialog() {
        val dialog = Dialog(this, R.style.BaseDialogFullStyle)
        val inflate = View.inflate(this, R.layout.baby2_dialog_camera_info, null)
        dialog.setContentView(inflate)
        dialog.setCanceledOnTouchOutside(false)
        val window = dialog.window
        val attrs = window!!.attributes
        window.setGravity(Gravity.CENTER)
        // The dialog is centred and sized to 85% of the screen width, for example 918 px on a 1080
        // px screen.
        attrs.width = (ScreenUtils.getScreenWidth(mContext) * 0.85).toInt()
        window.attributes = attrs
        // The dialog reuses the camera-name layout, so its edit field and title are repurposed to
        // show the RTSP address.
        val editText = inflate.findViewById<TextView>(R.id.et_camera_name)
        val titleTv = inflate.findViewById<TextView>(R.id.tv_modify_camera_name_title)
        val cancelBtn = inflate.findViewById<TextView>(R.id.tv_modify_camera_name_cancel)
        val confirmBtn = inflate.findViewById<TextView>(R.id.tv_modify_camera_name_confirm)
        val copyBtn = inflate.findViewById<TextView>(R.id.copy_btn)
        titleTv.text = getString(R.string.baby_camera_rtsp)
        editText.text = Baby2App.data!!.RTSP_ADDR
        dialog.show()
        // Confirm and cancel both only dismiss the dialog; only the copy button acts on the shown
        // text.
        cancelBtn.setOnClickListener { view -> onCancelClick(dialog, view) }
        confirmBtn.setOnClickListener { view -> onConfirmClick(dialog, view) }
        copyBtn.setOnClickListener { view -> copyTextToClipboard(this, editText, view) }
    }

    private fun copyTextToClipboard(activity: Baby2CameraInfoActivity, textView: TextView, view: View?) {
        val clipboardManager = activity.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Empty text is not copied and no toast is shown.
        if (!TextUtils.isEmpty(textView.text)) {
            clipboardManager.text = textView.text
            ToastUtil.showDefault(activity, activity.resources.getString(R.string.copy_success))
        }
    }

    private fun onConfirmClick(dialog: Dialog, view: View?) {
        dialog.dismiss()
    }

    private fun onCancelClick(dialog: Dialog, view: View?) {
        dialog.dismiss()
    }
}
