/*
 * Lets the user request a beta firmware for the camera in Baby2App.camera and, once allowed, hands
 * the version back to the calling screen. onLayoutInit binds the views. Then onPostInit registers
 * a TencentIOT command callback, fills the version text from intent extras and loads the saved
 * request status for that camera. Clicking the button in status 0 sends BETA_REQUIRE. When the
 * device echoes that command, the callback forwards it through a main-thread Handler, which
 * records status 1 and the request time with SPUtils and sends CHECK_ONLINE. updateButtonState
 * maps firmwareStatus to the button's text and enabled look, and turns a request older than 24
 * hours back into status 0.
 */
package com.bridarex.baby2.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.widget.Button
import android.widget.TextView
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.data.Baby2Data
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera

class Baby2FirmwareUpdateBetaActivity : BaseActivity2() {

    private lateinit var titleLayout: TitleLayout
    private lateinit var alphaVersionView: TextView
    private lateinit var updateContentView: TextView
    private lateinit var applyButton: Button

    /**
     * Set from the "deviceId" extra and returned unchanged in the result bundle. The saved status
     * and time keys use camera.deviceId instead.
     */
    lateinit var deviceId: String
    /**
     * Defaults to "0" both here and when the "alpha_version" extra is absent.
     */
    var alphaVersion: String = "0"
    /**
     * Taken once from Baby2App.camera in onPostInit. When it is null, no status is loaded or saved
     * and the request time reads as absent.
     */
    private var camera: IOTCamera? = null

    // 设备端发回版本状况:0:未申请，1:申请中，2:申请可升级
    private var firmwareStatus = 0

    override fun getLayoutId(): Int = R.layout.baby2_activity_firmware_update_beta

    /**
     * Uses alphaVersionView, updateContentView and applyButton, so onLayoutInit must have bound
     * them first, or the lateinit access throws.
     */
    override fun onPostInit() {
        super.onPostInit()
        camera = Baby2App.camera
        // Registered before the extras check, so the callback stays registered even when the
        // screen finishes early. onDestroy removes it.
        TencentIOT.getInstance().registerCallback(commandCallback)

        val intent = intent
        if (intent == null) {
            ActivityNavigator.finishActivity(this@Baby2FirmwareUpdateBetaActivity)
            return
        }
        val bundle = intent.extras
        if (bundle == null) {
            ActivityNavigator.finishActivity(this@Baby2FirmwareUpdateBetaActivity)
            return
        }

        deviceId = bundle.getString("deviceId", "")
        alphaVersion = bundle.getString("alpha_version", "0")
        var alphaVersionContent = bundle.getString("alpha_version_content", "0")

        if (!TextUtils.isEmpty(alphaVersion)) {
            alphaVersionView.text = "${resources.getString(R.string.baby_pro2)} ${alphaVersion}"
        }
        if (!TextUtils.isEmpty(alphaVersionContent)) {
            if (alphaVersionContent.contains("| ")) {
                alphaVersionContent = alphaVersionContent.replace("| ", "\n")
            }
            if (alphaVersionContent.contains("| ")) {
                alphaVersionContent = alphaVersionContent.replace("| ", "\n")

            }
            updateContentView.text = alphaVersionContent
        }
        // The status is stored per camera under "ApplyFirmwareStatus_" plus the camera's deviceId,
        // and defaults to 0 (can apply) when nothing is saved.
        if (camera != null) {
            val sp = SPUtils.getInstance("ApplyFirmwareStatus")
            firmwareStatus = sp.getInt("ApplyFirmwareStatus_${camera!!.deviceId}", 0)
        }

        updateButtonState()
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true).init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.title)
        alphaVersionView = findViewById(R.id.tv_alpha_version)
        updateContentView = findViewById(R.id.tv_update_content)
        applyButton = findViewById(R.id.getBtn)
        initListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops commandRequest from posting to this activity's handler after the
        // activity is gone.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
    }

    private fun initListeners() {
        titleLayout.setOnLeftViewClickListener {
            finish()
        }

        // Status 1 (request pending) falls to the empty else branch, and updateButtonState also
        // disables the button in that state.
        applyButton.setOnClickListener {
            when (firmwareStatus) {
                0 -> {
                    sendCommand("BETA_REQUIRE")
                }
                2 -> {
                    // 固件申请可以更新
                    val bundle = Bundle().apply {
                        this.putString("deviceId",deviceId)
                        this.putString("alpha_version",alphaVersion)
                    }
                    // Reuses the launching intent with deviceId and alpha_version added, so the
                    // caller receives both along with RESULT_OK.
                    val intent = intent.apply { this.putExtras(bundle) }
                    setResult(Activity.RESULT_OK,intent)
                    ActivityNavigator.finishActivity(this@Baby2FirmwareUpdateBetaActivity)
                }
                else -> {}
            }
        }
    }

    /**
     * 判断存储申请固件时间是否超24h
     */
    private fun isApplyTimeExpired(): Boolean {
        val timeCurrent = System.currentTimeMillis()
        val sp = SPUtils.getInstance("ApplyFirmwareTime")
        // Without a camera there is no stored request time to read.
        val timeStrRec = camera?.let { sp.getString("ApplyFirmwareTime_${it.deviceId}") }
        var over24h: Boolean
        // A missing saved time, or a missing camera, counts as not expired. Example: a request
        // saved 25 hours ago gives a difference of 1500, and 1500 - 1440 = 60 > 0, so it has
        // expired. Exactly 24 hours gives 0, which is not expired.
        over24h = if (TextUtils.isEmpty(timeStrRec)) {
            false
        } else {
            val sub = DateTimeHelper.minuteDiff(timeCurrent, timeStrRec!!.toLong())
            (sub - 24 * 60) > 0
        }
        return over24h

    }


    /**
     * Runs on the main looper, so the preference writes and button changes happen on the UI thread
     * whatever thread calls commandRequest. It returns true for every message, marking each one
     * handled.
     */
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback {
        when (it?.what) {
            99 -> {
                val data = it.data
                val json = data.getString("data", "")
                // Only the REQUEST_CMD field is read. A reply echoing BETA_REQUIRE is taken as the
                // device accepting the request.
                val cmd = Gson().fromJson(json, Baby2Data::class.java).REQUEST_CMD
                if ("BETA_REQUIRE" == cmd) {
                    firmwareStatus = 1
                    if (camera != null) {
                        // The time is saved as a millisecond string, which is the form
                        // isApplyTimeExpired later parses with toLong.
                        val timeMillis = System.currentTimeMillis()
                        val sp = SPUtils.getInstance("ApplyFirmwareTime")
                        sp.put("ApplyFirmwareTime_${camera!!.deviceId}", timeMillis.toString())
                        val spReq = SPUtils.getInstance("ApplyFirmwareStatus")
                        spReq.put("ApplyFirmwareStatus_${camera!!.deviceId}", firmwareStatus)
                    }
                    updateButtonState()
                    sendCommand("CHECK_ONLINE")
                }
            }
            else -> {}
        }
        true
    })

    private val commandCallback: TencentIOT.OnCommandCallback = object :
        TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {

        }

        override fun commandRequest(id: String, requestCmd: String) {
            // Payloads that are not JSON are dropped here, so the handler only parses strings that
            // JsonUtil accepts as JSON.
            if (JsonUtil.isJsonString(requestCmd)) {
                val msg = Message()
                // 99 is the only what value the handler acts on.
                msg.what = 99
                val bundle = Bundle()
                bundle.putString("data", requestCmd)
                msg.data = bundle
                handler.sendMessage(msg)
            }
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {

        }

        override fun onInfoSEI(info: String?) {

        }

    }

    @SuppressLint("NewApi")
    private fun sendCommand(command: String) {
        // Commands go to the device named by Baby2App.productId and deviceName, not to the
        // deviceId extra.
        val productId = Baby2App.productId
        val deviceName = Baby2App.deviceName
        TencentIOT.getInstance().sendCmdSync(
            productId,
            deviceName,
            command,
            0
        )
    }

    /**
     * Status 0, status 2 and any unknown value all leave the button enabled at full opacity and
     * differ only in text. Status 1 disables the button at half opacity unless the request has
     * expired.
     */
    fun updateButtonState() {

        when (firmwareStatus) {
            0 -> {
                // 能申请
                applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha)
                applyButton.isEnabled = true
                applyButton.isClickable = true
                applyButton.isFocusable = true
                applyButton.alpha = 1.0f
            }
            1 -> {
                if (!isApplyTimeExpired()) {
                    // 申请中，按钮不可用
                    applyButton.isEnabled = false
                    applyButton.isClickable = false
                    applyButton.isFocusable = false
                    applyButton.alpha = 0.5f
                    applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha_loading)

                } else {
                    // 变为0可申请状态
                    firmwareStatus = 0
                    applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha)
                    applyButton.isEnabled = true
                    applyButton.isClickable = true
                    applyButton.isFocusable = true
                    applyButton.alpha = 1.0f
                }
            }
            2 -> {
                //能升级
                applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha_able)
                applyButton.isEnabled = true
                applyButton.isClickable = true
                applyButton.isFocusable = true
                applyButton.alpha = 1.0f
            }
            else -> {
                // 能申请
                applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha)
                applyButton.isEnabled = true
                applyButton.isClickable = true
                applyButton.isFocusable = true
                applyButton.alpha = 1.0f
            }
        }
    }
}
