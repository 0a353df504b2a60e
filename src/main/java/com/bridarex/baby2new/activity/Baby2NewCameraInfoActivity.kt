/*
 * Shows the camera's model, Wi-Fi name and signal, firmware version, and IP and MAC addresses, and
 * offers its RTSP address in a dialog that can copy it. onPostInit registers commandCallback and
 * sends CHECK_ONLINE, then fills the views at once from the cached Baby2NewApp.data. A JSON reply
 * updates that shared data and posts message 99. The main-thread handler then cancels pending
 * requests and fills the views again with the same formatting. The callback stays registered until
 * onDestroy.
 */
package com.bridarex.baby2new.activity

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby2NewCameraInfoActivity : BaseActivity2() {

    private lateinit var titleLayout: TitleLayout
    private lateinit var cameraModelView: TextView
    private lateinit var wifiSignalView: TextView
    private lateinit var firmwareView: TextView
    private lateinit var ipView: TextView
    private lateinit var macView: TextView
    private lateinit var rtspView: TextView
    private lateinit var wifiNameView: TextView

    /**
     * Only commands that pass JsonUtil.isJsonString update the shared device data. Views are
     * refreshed only through message 99 on the main-looper handler, never from this callback
     * directly.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(eventName: String?, userData: ByteArray?, avData: Int) {}

        override fun onDeviceMsgArrived(eventName: String?, userData: ByteArray?, avData: Int) {}

        override fun onInfoSEI(info: String?) {}
    }

    /**
     * Runs on the main looper so it may touch views. It acts only on message 99 and reports every
     * message as handled. Baby2NewApp.data is read with !!, so a null value throws here.
     */
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback {msg ->
        if (msg.what == 99) {
            cancelRequests()


            // 设置数据到UI
            val d = Baby2NewApp.data!!
            // Shows only what follows the first underscore, so "LEVEL_3" becomes "3". A value
            // without an underscore is shown whole.
            wifiSignalView.text = if (d.WIFI_SIGNAL.contains("_")) d.WIFI_SIGNAL.substring(d.WIFI_SIGNAL.indexOf("_") + 1) else d.WIFI_SIGNAL
            wifiNameView.text = d.WIFI_SSID

            val ver = d.VER
            // substringAfter keeps the text after the first slash: "A/1.2/b" shows "v1.2/b", and
            // "1.2" shows "v1.2".
            if (ver.contains("/")) {
                firmwareView.text = "v${ver.substringAfter("/")}"
            } else {
                firmwareView.text = "v${ver}"
            }

            ipView.text = d.IP_ADDR
            cameraModelView.text = d.CAMERA_MODEL
            macView.text = d.MAC_ADDR
        }
        true
    })

    /**
     * Registering before sending lets the reply to CHECK_ONLINE reach commandCallback, which is
     * the only path that posts message 99.
     */
    private fun checkOnline() {
        val iot = TencentIOT.getInstance()
        iot.registerCallback(commandCallback)

        iot.sendCmdSync(Baby2NewApp.productId, Baby2NewApp.deviceName, "CHECK_ONLINE", 0)
    }

    /**
     * Shows the cached data without waiting for the device's reply, using the same formatting as
     * message 99. A click on the RTSP row goes to onClick, which opens the address dialog.
     */
    private fun updateInfo() {
        titleLayout.setOnLeftViewClickListener { onBackClick(it) }
        rtspView.setOnClickListener(this)

        val d = Baby2NewApp.data!!
        val ver = d.VER
        val str = if (ver.contains("/")) ver.substringAfter("/") else ver
        firmwareView.text = "v$str"
        ipView.text = d.IP_ADDR
        cameraModelView.text = d.CAMERA_MODEL
        wifiNameView.text = d.WIFI_SSID
        wifiSignalView.text = if (d.WIFI_SIGNAL.contains("_")) d.WIFI_SIGNAL.substring(d.WIFI_SIGNAL.indexOf("_") + 1) else d.WIFI_SIGNAL
        macView.text = d.MAC_ADDR
    }

    private fun onBackClick(view: View) {
        ActivityNavigator.finishActivity(this)
    }

    /**
     * Builds a centered dialog 85 percent of the screen wide (1080 px gives 918) that touches
     * outside cannot close. It reuses a rename layout, putting the RTSP title and RTSP_ADDR into
     * its title and name fields.
     */
    private fun showRtspDialog() {
        val containerDialog = Dialog(this, R.style.BaseDialogFullStyle)
        val contentView = View.inflate(this, R.layout.baby2new_dialog_camera_info, null)
        containerDialog.setContentView(contentView)
        containerDialog.setCanceledOnTouchOutside(false)
        val dialogWindow = containerDialog.window
        val layoutParams = dialogWindow!!.attributes
        dialogWindow.setGravity(Gravity.CENTER)
        val screenWidth = ScreenUtils.getScreenWidth(mContext)
        layoutParams.width = (screenWidth * 0.85).toInt()
        dialogWindow.attributes = layoutParams

        val cameraNameText = contentView.findViewById<TextView>(R.id.et_camera_name)
        val titleText = contentView.findViewById<TextView>(R.id.tv_modify_camera_name_title)
        val cancelBtn = contentView.findViewById<View>(R.id.tv_modify_camera_name_cancel)
        val confirmBtn = contentView.findViewById<View>(R.id.tv_modify_camera_name_confirm)
        val copyBtn = contentView.findViewById<TextView>(R.id.copy_btn)

        titleText.text = getString(R.string.baby_camera_rtsp)
        cameraNameText.text = Baby2NewApp.data!!.RTSP_ADDR
        containerDialog.show()

        // Cancel and confirm both only dismiss the dialog. Copy reads whatever the name field
        // holds at the time of the click.
        cancelBtn.setOnClickListener { onCancelDialogClick(containerDialog, it) }
        confirmBtn.setOnClickListener { onConfirmDialogClick(containerDialog, it) }
        copyBtn.setOnClickListener { onCopyClick(this@Baby2NewCameraInfoActivity, cameraNameText, it) }
    }

    private fun onCancelDialogClick(dialog: Dialog?, v: View) {
        dialog?.dismiss()
    }

    private fun onConfirmDialogClick(dialog: Dialog?, v: View) {
        dialog?.dismiss()
    }

    override fun getLayoutId(): Int = R.layout.baby2new_activity_camera_info

    override fun onPostInit() {
        super.onPostInit()
        checkOnline()
        updateInfo()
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
     * Finishes through ActivityNavigator before the default back handling runs.
     */
    override fun onBackPressed() {
        ActivityNavigator.finishActivity(this)
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.cameraRtsp) {
            showRtspDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
    }

    /**
     * Unregistering here stops later device replies from reaching commandCallback once the screen
     * is destroyed.
     */
    override fun onDestroy() {
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        super.onDestroy()
    }

    /**
     * When the field is empty, nothing is copied and no toast appears. Otherwise its text goes to
     * the clipboard and a success toast confirms it.
     */
    private fun onCopyClick(activity: Baby2NewCameraInfoActivity, text: TextView, v: View) {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (!TextUtils.isEmpty(text.text)) {
            cm.setText(text.text)
            ToastUtil.showDefault(activity, activity.resources.getString(R.string.copy_success))
        }
    }

}
