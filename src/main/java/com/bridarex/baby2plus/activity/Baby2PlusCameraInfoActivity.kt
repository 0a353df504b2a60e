/*
 * Camera details screen that fills its labels from the shared Baby2PlusApp.data, then refreshes
 * them when the device answers. On post-init it registers commandCallback with TencentIOT and
 * sends a CHECK_ONLINE command. A JSON reply arriving in commandRequest is stored via
 * Baby2PlusApp.updateDeviceData, and message 99 is posted to the main-thread handler, which
 * rewrites the labels. Tapping the RTSP row opens a dialog showing RTSP_ADDR with a
 * copy-to-clipboard button. The callback is unregistered in onDestroy.
 */
package com.bridarex.baby2plus.activity

import android.app.Dialog
import android.content.ClipboardManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby2PlusCameraInfoActivity : BaseActivity2() {

    private var titleLayout: TitleLayout? = null
    private var cameraModelView: TextView? = null
    private var wifiSignalView: TextView? = null
    private var wifiNameView: TextView? = null
    private var macView: TextView? = null
    private var firmwareView: TextView? = null
    private var ipView: TextView? = null
    private var rtspView: TextView? = null
    private var nodeIpView: TextView? = null
    private var nodeIpLayout: RelativeLayout? = null

    /**
     * Bound to the main looper so label updates requested from commandCallback run on the UI
     * thread; messages other than 99 are consumed without effect.
     */
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        if (msg.what == 99) {

            cancelRequests()

            wifiSignalView!!.text = Baby2PlusApp.data!!.WIFI_SIGNAL
            wifiNameView!!.text = Baby2PlusApp.data!!.WIFI_SSID
            var version = Baby2PlusApp.data!!.VER
            // Keeps only the text after the first slash, so a VER of "abc/2.1.0" shows as
            // "v2.1.0"; a version without a slash is shown whole.
            if (version.contains("/")) {
                version = version.substringAfter("/")
            }
            firmwareView!!.text = "v$version"
            ipView!!.text = Baby2PlusApp.data!!.IP_ADDR
            cameraModelView!!.text = Baby2PlusApp.data!!.CAMERA_MODEL
            macView!!.text = Baby2PlusApp.data!!.MAC_ADDR
            // The node IP row is only revealed, never hidden again, so an empty P2P_IP leaves the
            // row as it was.
            if (Baby2PlusApp.data!!.P2P_IP.isNotEmpty()) {
                nodeIpView!!.text = Baby2PlusApp.data!!.P2P_IP
                nodeIpLayout?.visibility = View.VISIBLE
            }
        }
        true
    })

    /**
     * Only commandRequest reacts; device messages, AV data and SEI info are ignored on this
     * screen.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(productId: String?, message: ByteArray?, msgLength: Int) {
        }

        override fun avDataRecvHandle(videoTag: String?, data: ByteArray?, datalen: Int) {
        }

        override fun onInfoSEI(seiInfo: String?) {

        }

        override fun commandRequest(id: String, requestCmd: String) {
            // Only strings accepted by JsonUtil.isJsonString update the stored device data.
            // Anything else is ignored and triggers no refresh.
            if (JsonUtil.isJsonString(requestCmd)) {
                // The data is updated before message 99 is sent, so the handler reads the new
                // values.
                Baby2PlusApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }
    }

    /**
     * register callback and send command
     */
    private fun registerAndCheckOnline() {
        // The callback is registered before the command is sent, so a reply arriving through
        // commandRequest can reach this screen.
        TencentIOT.getInstance().registerCallback(commandCallback)
        TencentIOT.getInstance().sendCmdSync(
            Baby2PlusApp.productId,
            Baby2PlusApp.deviceName,
            "CHECK_ONLINE",
            0
        )
    }

    /**
     * set value to views
     */
    private fun bindCameraInfo() {
        // Shows the values already held in Baby2PlusApp.data; they are replaced when the
        // CHECK_ONLINE reply is handled.
        titleLayout!!.setOnLeftViewClickListener {
            ActivityNavigator.finishActivity(this)
        }
        // Routes the RTSP row to this activity's onClick, which opens the address dialog.
        rtspView!!.setOnClickListener(this)

        var version = Baby2PlusApp.data!!.VER
        if (version.contains("/")) {
            version = version.substringAfter("/")
        }
        firmwareView!!.text = "v$version"
        ipView!!.text = Baby2PlusApp.data!!.IP_ADDR
        cameraModelView!!.text = Baby2PlusApp.data!!.CAMERA_MODEL
        wifiNameView!!.text = Baby2PlusApp.data!!.WIFI_SSID
        wifiSignalView!!.text = Baby2PlusApp.data!!.WIFI_SIGNAL
        macView!!.text = Baby2PlusApp.data!!.MAC_ADDR
        if (Baby2PlusApp.data!!.P2P_IP.isNotEmpty()) {
            nodeIpView!!.text = Baby2PlusApp.data!!.P2P_IP
            nodeIpLayout?.visibility = View.VISIBLE
        }
    }

    private fun showRtspDialog() {
        val dialog: Dialog
        val view: View

        dialog = Dialog(this, R.style.BaseDialogFullStyle)
        view = View.inflate(this, R.layout.baby2plus_dialog_camera_info, null)

        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)

        val window = dialog.window

        val lp = window!!.attributes
        window.setGravity(Gravity.CENTER)
        // The dialog is 85% of the screen width, so a 1080 px screen gives 918.
        lp.width = (ScreenUtils.getScreenWidth(mContext) * 0.85).toInt()
        window.attributes = lp

        val editText = view.findViewById<TextView>(R.id.et_camera_name)
        val title = view.findViewById<TextView>(R.id.tv_modify_camera_name_title)
        val cancel = view.findViewById<TextView>(R.id.tv_modify_camera_name_cancel)
        val confirm = view.findViewById<TextView>(R.id.tv_modify_camera_name_confirm)
        val copy = view.findViewById<TextView>(R.id.copy_btn)

        title.text = getString(R.string.baby_camera_rtsp)
        editText.text = Baby2PlusApp.data!!.RTSP_ADDR

        dialog.show()

        cancel.setOnClickListener { dialog.dismiss() }
        // Confirm does the same as cancel; the dialog only displays and copies the address.
        confirm.setOnClickListener {
            dialog.dismiss()
        }
        copy.setOnClickListener {
            // copy text...
            val cmb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Copies only non-empty text, and the success toast appears only in that case.
            if (!TextUtils.isEmpty(editText.text)) {
                cmb.text = editText.text
                ToastUtil.showDefault(
                    this@Baby2PlusCameraInfoActivity,
                    resources.getString(R.string.copy_success)
                )
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_camera_info
    }

    override fun onPostInit() {
        super.onPostInit()
        // bindCameraInfo dereferences the views with !!, so onLayoutInit must already have looked
        // them up.
        registerAndCheckOnline()
        bindCameraInfo()
    }

    /**
     * Called-after XML layout loaded into the activity,
     * update views or change the view here
     */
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
        nodeIpView = findViewById(R.id.cameraNodeIp)
        nodeIpLayout = findViewById(R.id.cameraNodeIpLayout)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.cameraRtsp -> {
                showRtspDialog()
            }
        }
    }

    override fun onDestroy() {
        // Unregistering stops later replies from posting to this activity's handler after it is
        // destroyed.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Marks this screen as current again whenever it returns to the foreground.
        Baby2PlusApp.setCurrentActivity(this)
    }
}
