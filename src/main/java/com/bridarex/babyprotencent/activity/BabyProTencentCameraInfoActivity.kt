/*
 * Shows the camera's model, Wi-Fi name and signal, firmware, IP, MAC and RTSP address. It first
 * fills the views from the cached BabyProTencentApp.data. It also registers a TencentIOT command
 * callback and sends CHECK_ONLINE. When a JSON reply arrives, the callback updates the shared
 * device data and posts message 99, and the main-looper handler redraws the views from it. Tapping
 * the RTSP row opens a dialog whose text can be copied to the clipboard. The callback is
 * unregistered in onDestroy.
 */
package com.bridarex.babyprotencent.activity

import android.app.Dialog
import android.content.ClipboardManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class BabyProTencentCameraInfoActivity : BaseActivity2() {

    lateinit var titleLayout: TitleLayout
    lateinit var modelText: TextView
    lateinit var signalText: TextView
    lateinit var firmwareText: TextView
    lateinit var ipText: TextView
    lateinit var macText: TextView
    lateinit var rtspText: TextView
    lateinit var wifiNameText: TextView

    /**
     * The callback is registered before the command goes out, so a quick reply is not missed.
     */
    private fun queryDeviceStatus() {
        TencentIOT.getInstance().registerCallback(commandCallback)
        TencentIOT.getInstance().sendCmdSync(
            BabyProTencentApp.productId,
            BabyProTencentApp.deviceName,
            "CHECK_ONLINE",
            0
        )
    }

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}

        // Payloads that are not JSON are ignored. A JSON payload is merged into the shared device
        // data, and the redraw is posted to the main-looper handler so the views are only touched
        // on the main thread.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                BabyProTencentApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {}

        override fun onInfoSEI(info: String?) {}
    }

    // 99: the device answered a command, show the refreshed device data
    val handler = Handler(Looper.getMainLooper(), Handler.Callback{
        when(it.what){
            99 -> {
                cancelRequests()
                val data = BabyProTencentApp.data!!
                signalText.setText(data.WIFI_SIGNAL)
                wifiNameText.setText(data.WIFI_SSID)
                // Firmware shows only the text after the last slash, with a "v" prefix. "a/b/2.0"
                // becomes "v2.0", and "1.3" becomes "v1.3".
                val ver: String = data.VER
                if (ver.contains("/")) {
                    firmwareText.setText("v" + ver.substringAfterLast("/"))
                } else {
                    firmwareText.setText("v$ver")
                }
                ipText.setText(data.IP_ADDR)
                modelText.setText(data.CAMERA_MODEL)
                macText.setText(data.MAC_ADDR)
            }
        }
        true
    })

    /**
     * Fills the views from cached data and routes RTSP row clicks to onClick.
     * BabyProTencentApp.data must already be set when this runs.
     */
    private fun refreshInfo() {
        titleLayout.setOnLeftViewClickListener { view -> finishActivity(view) }
        rtspText.setOnClickListener(this)
        val data = BabyProTencentApp.data!!
        var ver = data.VER
        if (ver.contains("/")) {
            ver = ver.substringAfterLast("/")
        }
        firmwareText.setText("v$ver")
        ipText.setText(data.IP_ADDR)
        modelText.setText(data.CAMERA_MODEL)
        wifiNameText.setText(data.WIFI_SSID)
        signalText.setText(data.WIFI_SIGNAL)
        macText.setText(data.MAC_ADDR)
    }

    private fun finishActivity(view: View?) {
        ActivityNavigator.finishActivity(this)
    }

    private fun showRtspDialog() {
        val dialog = Dialog(this, R.style.BaseDialogFullStyle)
        val view = View.inflate(
            this,
            R.layout.babyprotencent_dialog_camera_info,
            null
        )
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        val dialogWindow = dialog.window
        val lp = dialogWindow!!.attributes
        dialogWindow.setGravity(Gravity.CENTER)
        // The dialog is 85% of the screen width, truncated; on a 1080-pixel-wide screen that is
        // 918.
        lp.width = (ScreenUtils.getScreenWidth(currentActivity) * 0.85).toInt()
        dialogWindow.attributes = lp
        val etCameraName = view.findViewById<TextView>(R.id.et_camera_name)
        val tvCameraNameMain = view.findViewById<TextView>(R.id.tv_modify_camera_name_title)
        val tvCameraNameCancel = view.findViewById<TextView>(R.id.tv_modify_camera_name_cancel)
        val tvCameraNameModify = view.findViewById<TextView>(R.id.tv_modify_camera_name_confirm)
        val ivCameraNameCopy = view.findViewById<TextView>(R.id.copy_btn)
        tvCameraNameMain.setText(getString(R.string.baby_camera_rtsp))
        val data = BabyProTencentApp.data!!
        etCameraName.setText(data.RTSP_ADDR)
        dialog.show()
        tvCameraNameCancel.setOnClickListener(View.OnClickListener { v -> cancelDialog(dialog, v) })
        tvCameraNameModify.setOnClickListener(View.OnClickListener { v ->
            dismissDialog(
                dialog, v
            )
        })
        ivCameraNameCopy.setOnClickListener(View.OnClickListener { v ->
            copyToClipboard(
                etCameraName, v
            )
        })
    }

    private fun cancelDialog(dialog: Dialog, v: View?) {
        dialog.dismiss()
    }

    private fun dismissDialog(dialog: Dialog, v: View?) {
        dialog.dismiss()
    }

    /**
     * Copies the dialog's RTSP text. Empty text copies nothing and shows no toast.
     */
    private fun copyToClipboard(tvCameraNameMain: TextView, v: View?) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        if (!TextUtils.isEmpty(tvCameraNameMain.text)) {
            clipboard.setText(tvCameraNameMain.text)
            ToastUtil.showDefault(this, resources.getString(R.string.copy_success))
        }
    }

    override fun getLayoutId()= R.layout.babyprotencent_activity_camera_info

    /**
     * The status query goes out first, then the cached values are shown straight away; the handler
     * overwrites them when the device answers.
     */
    override fun onPostInit() {
        super.onPostInit()
        queryDeviceStatus()
        refreshInfo()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.title)
        modelText = findViewById<TextView>(R.id.cameraModel)
        signalText = findViewById<TextView>(R.id.cameraWIFI)
        wifiNameText = findViewById<TextView>(R.id.camera_wifi_name)
        firmwareText = findViewById<TextView>(R.id.cameraFirmware)
        ipText = findViewById<TextView>(R.id.cameraIp)
        macText = findViewById<TextView>(R.id.cameraMAC)
        rtspText = findViewById<TextView>(R.id.cameraRtsp)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when(v.id){
            R.id.cameraRtsp -> {
                showRtspDialog()
            }
        }
    }

    /**
     * Unregistering before super stops late replies from reaching this screen's handler and views.
     */
    override fun onDestroy() {
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this)
    }
}
