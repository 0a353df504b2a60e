/*
 * Lets a user request the beta firmware for the current camera and shows that request's progress
 * on one button. onPostInit reads the device id, version and notes from the intent, and loads the
 * saved request status for the camera. The apply button sends a command to the device through
 * TencentIOT. The registered callback passes each JSON reply to a main-looper handler. That
 * handler records the request time and status in SPUtils under keys suffixed with the camera's
 * deviceId, then redraws the button. It relies on the views bound in onLayoutInit before
 * onPostInit uses them.
 */
package com.bridarex.baby2new.activity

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
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baby2new.data.Baby2NewData
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera

class Baby2NewFirmwareUpdateBetaActivity : BaseActivity2() {
    private lateinit var titleLayout: TitleLayout
    private lateinit var alphaVersionView: TextView
    private lateinit var updateContentView: TextView
    private lateinit var applyButton: Button

    private var deviceId: String? = null
    private var alphaVersion: String? = null
    /**
     * Request status for this camera: 0, 1 or 2 are handled explicitly, and any other value is
     * drawn like 0. It is read from the ApplyFirmwareStatus store at start and set to 1 when the
     * device confirms a request.
     */
    private var applyStatus = 0

    private var camera: IOTCamera? = null

    /**
     * Runs handleCommandMessage on the main thread, so the button and field changes in it never
     * run on the IOT callback's thread.
     */
    private val handler = Handler(Looper.getMainLooper()) { msg -> handleCommandMessage(msg) }

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(data: String?) {
        }

        override fun avDataRecvHandle(deviceId: String?, type: ByteArray?, len: Int) {
        }

        // Only replies that parse as JSON are forwarded, wrapped under the "data" key with what =
        // 99; handleCommandMessage checks that same tag.
        override fun commandRequest(id: String, cmd: String) {
            if (JsonUtil.isJsonString(cmd)) {
                val message = Message().apply {
                    what = 99
                    data = Bundle().apply {
                        putString("data", cmd)
                    }
                }
                handler.sendMessage(message)
            }
        }

        override fun onDeviceMsgArrived(deviceName: String?, data: ByteArray?, len: Int) {
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2new_activity_firmware_update_beta
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).init()
    }

    override fun onPostInit() {
        super.onPostInit()
        camera = Baby2NewApp.camera

        // Registered before the extras check, so an early finish still reaches onDestroy, which
        // unregisters it.
        TencentIOT.getInstance().registerCallback(commandCallback)
        val extras = intent?.extras ?: run {
            ActivityNavigator.finishActivity(this)
            return
        }

        // Missing keys fall back to an empty device id and version "0"; a version of "0" is still
        // shown, because only an empty string is skipped.
        deviceId = extras.getString("deviceId", "")
        alphaVersion = extras.getString("alpha_version", "0")

        var alphaVersionContent = extras.getString("alpha_version_content", "0")

        if (!TextUtils.isEmpty(alphaVersion)) {
            alphaVersionView.text = "${resources.getString(R.string.baby_pro2)} $alphaVersion"
        }
        if (!TextUtils.isEmpty(alphaVersionContent)) {
            // Turns each "| " separator into a line break so the notes display one item per line.
            if (alphaVersionContent.contains("| ")) {
                alphaVersionContent = alphaVersionContent.replace("| ", "\n")
            }
            if (alphaVersionContent.contains("| ")) {
                alphaVersionContent = alphaVersionContent.replace("| ", "\n")
            }
            updateContentView.text = alphaVersionContent
        }

        // Without a camera the status stays 0, so the button offers a fresh request.
        if (null != camera) {
            applyStatus = SPUtils.getInstance("ApplyFirmwareStatus").getInt("ApplyFirmwareStatus_" + camera?.deviceId, 0)
        }
        updateApplyButton()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.title)

        alphaVersionView = findViewById(R.id.tv_alpha_version)
        updateContentView = findViewById(R.id.tv_update_content)
        applyButton = findViewById<Button>(R.id.getBtn)

        bindClickListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)

    }

    private fun updateApplyButton() {
        when {
            applyStatus == 0 -> {
                applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha)
                applyButton.isEnabled = true
                applyButton.isClickable = true
                applyButton.isFocusable = true
                applyButton.alpha = 1.0f
            }

            // Status 1 locks the button only while a day has not passed since the saved request
            // time. After that the status falls through to the else branch, and the button
            // re-enables with the normal apply text.
            applyStatus == 1 && !isReapplyAllowed() -> {
                applyButton.isEnabled = false
                applyButton.isClickable = false
                applyButton.isFocusable = false
                applyButton.alpha = 0.5f
                applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha_loading)
            }

            applyStatus == 2 -> {
                applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha_able)
                applyButton.isEnabled = true
                applyButton.isClickable = true
                applyButton.isFocusable = true
                applyButton.alpha = 1.0f
            }

            else -> {
                applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha)
                applyButton.isEnabled = true
                applyButton.isClickable = true
                applyButton.isFocusable = true
                applyButton.alpha = 1.0f
            }
        }
    }

    private fun bindClickListeners() {
        titleLayout.setOnLeftViewClickListener { finish() }
        applyButton.setOnClickListener {
            when (applyStatus) {
                // A pending request (status 1) can be resent, because the button is only clickable
                // here once reapplying is allowed.
                0, 1 -> {
                    sendCommand("BETA_REQUIRE")
                }

                // Returns the device id and beta version to the caller with RESULT_OK and closes
                // this screen.
                2 -> {
                    val bundle = Bundle().apply {
                        putString("deviceId", deviceId)
                        putString("alpha_version", alphaVersion)
                    }
                    intent.putExtras(bundle)
                    setResult(RESULT_OK, intent)
                    ActivityNavigator.finishActivity(this)
                }
            }
        }
    }

    private fun handleCommandMessage(msg: Message): Boolean {
        if (msg.what == 99) {
            val data = msg.data.getString("data", "")
            val command = Gson().fromJson(data, Baby2NewData::class.java)
            // component1 is compared with the command that was sent. A match marks the request as
            // pending (status 1) and stores the current time as a millisecond string, which
            // isReapplyAllowed later parses.
            if ("BETA_REQUIRE" == command.component1()) {
                applyStatus = 1
                camera?.let { cam ->
                    SPUtils.getInstance("ApplyFirmwareTime")
                        .put("ApplyFirmwareTime_" + cam.deviceId, System.currentTimeMillis().toString())
                    SPUtils.getInstance("ApplyFirmwareStatus")
                        .put("ApplyFirmwareStatus_" + cam.deviceId, applyStatus)
                }
                updateApplyButton()
                // After confirming the request, the device is asked for CHECK_ONLINE.
                sendCommand("CHECK_ONLINE")
            }
        }
        // Returns true for every message, so the handler treats all of them as consumed.
        return true
    }

    // True once more than a day (1440 minutes) has passed since the last application
    private fun isReapplyAllowed(): Boolean {
        val currentTime = System.currentTimeMillis()
        // With no camera or no saved time, reapplying is refused, so a status-1 button stays
        // locked.
        val cam = camera ?: return false
        val lastApplyTimeStr = SPUtils.getInstance("ApplyFirmwareTime").getString("ApplyFirmwareTime_" + cam.deviceId)
        return if (TextUtils.isEmpty(lastApplyTimeStr)) false
        else {
            val lastApplyTime = lastApplyTimeStr.toLong()
            // For example, a request saved 1441 minutes ago gives 1441 - 1440 = 1 > 0, so this is
            // true; at exactly 1440 minutes it is still false.
            DateTimeHelper.minuteDiff(currentTime, lastApplyTime) - 1440 > 0
        }
    }

    /**
     * Sends the command to the product and device names held by Baby2NewApp, not to deviceId from
     * the intent. The reply comes back through commandCallback.
     */
    private fun sendCommand(command: String) {
        val app = Baby2NewApp
        TencentIOT.getInstance().sendCmdSync(app.productId, app.deviceName, command, 0)
    }
}
