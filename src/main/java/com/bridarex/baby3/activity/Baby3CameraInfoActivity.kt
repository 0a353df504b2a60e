/*
 * Shows the camera's model, Wi-Fi name and signal, firmware version, IP and MAC, all read from the
 * shared Baby3App.data. initData registers a command callback, sends CHECK_ONLINE, then fills the
 * views from data already stored. Each JSON reply updates that data and posts message 99 to a
 * main-thread handler, which rewrites the same fields. The callback stays registered from initData
 * until onDestroy.
 */
package com.bridarex.baby3.activity

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.TextView
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby3CameraInfoActivity : BaseActivity2() {
    private lateinit var cameraModel: TextView
    private lateinit var cameraWIFI: TextView
    private lateinit var cameraWIFIName: TextView
    private lateinit var cameraFirmware: TextView
    private lateinit var cameraIp: TextView
    private lateinit var cameraMAC: TextView
    private lateinit var mTittle: TitleLayout
    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_camera_info
    }

    override fun initData() {
        super.initData()
        registerCallback()
        // Uses views bound in onLayoutInit, so it needs that to have run first.
        initInfoViews()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        mTittle = findViewById(R.id.title)
        cameraModel = findViewById(R.id.cameraModel)
        cameraWIFI = findViewById(R.id.cameraWIFI)
        cameraWIFIName = findViewById(R.id.camera_wifi_name)
        cameraFirmware = findViewById(R.id.cameraFirmware)
        cameraIp = findViewById(R.id.cameraIp)
        cameraMAC = findViewById(R.id.cameraMAC)
    }

    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, so no more replies reach this destroyed screen's
        // handler.
        TencentIOT.getInstance().unregisterCallback(callback)
        super.onDestroy()
    }

    private fun registerCallback() {
        val iotClient = TencentIOT.getInstance()
        iotClient.registerCallback(callback)
        iotClient.sendCmdSync(
            Baby3App.productId,
            Baby3App.deviceName,
            "CHECK_ONLINE",
            0
        )
    }

    private fun initInfoViews() {
        mTittle.setOnLeftViewClickListener { onBackClick(it) }
        val shadowResponse = Baby3App.data
        // The !! throws if no device data was stored before this screen opened.
        var version = shadowResponse!!.VER
        // Only the text before the first slash is shown, e.g. "1.2.3/abc" is shown as "v1.2.3".
        if (version.contains("/")) {
            version = version.substringBefore("/")
        }
        cameraFirmware.text = "v$version"
        cameraIp.text = shadowResponse!!.IP_ADDR
        cameraModel.text = shadowResponse!!.CAMERA_MODEL
        cameraWIFIName.text = shadowResponse!!.WIFI_SSID
        cameraWIFI.text = shadowResponse!!.WIFI_SIGNAL
        cameraMAC.text = shadowResponse!!.MAC_ADDR
    }

    private fun onBackClick(v: View) {
        ActivityNavigator.finishActivity(this)
    }

    /**
     * Runs for each JSON reply with the same mapping as initInfoViews. It returns true, so every
     * message counts as handled.
     */
    private fun refreshView(msg: Message): Boolean {
        when (msg.what) {
            99 -> {
                dismissLoading()
                val shadowResponse = Baby3App.data
                cameraWIFI.text = shadowResponse!!.WIFI_SIGNAL
                cameraWIFIName.text = shadowResponse!!.WIFI_SSID
                var version = shadowResponse!!.VER
                if (version.contains("/")) {
                    version = version.substringBefore("/")
                }
                cameraFirmware.text = "v$version"
                cameraIp.text = shadowResponse!!.IP_ADDR
                cameraModel.text = shadowResponse!!.CAMERA_MODEL
                cameraMAC.text = shadowResponse!!.MAC_ADDR
            }
        }
        return true
    }

    private val mHandler =
        Handler(Looper.getMainLooper()) { msg: Message -> refreshView(msg) }

    private val callback: TencentIOT.OnCommandCallback =
        object : TencentIOT.OnCommandCallback {
            override fun commandRequest(id: String, requestCmd: String) {
                // Non-JSON replies are dropped. The shared data is updated before posting, so
                // refreshView reads the new values on the main thread.
                if (JsonUtil.isJsonString(requestCmd)) {
                    Baby3App.updateDeviceData(requestCmd)
                    mHandler.sendEmptyMessage(99)
                }
            }

            // These stream and message callbacks are unused on this screen.
            override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {}
            override fun onInfoSEI(info: String?) {}
            override fun avDataRecvHandle(id: String?, data: ByteArray?, i: Int) {}
        }
}
