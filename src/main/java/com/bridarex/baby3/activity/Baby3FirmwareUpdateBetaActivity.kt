/*
 * Shows a beta firmware offer for the current camera and lets the user request it over the Tencent
 * IoT command channel. onPostInit reads the intent extras and the saved request status into views
 * that onLayoutInit must already have bound. A click sends BETA_REQUIRE. The device's JSON reply
 * arrives through commandCallback and is passed to handler on the main looper, which sets status
 * 1, saves it with a timestamp under the camera's deviceId and redraws the button. applyStatus is
 * the state that both the click handler and updateApplyButton branch on.
 */
package com.bridarex.baby3.activity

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
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baby3.data.Baby3Data
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera

class Baby3FirmwareUpdateBetaActivity : BaseActivity2() {

    private lateinit var titleLayout: TitleLayout
    private lateinit var alphaVersionView: TextView
    private lateinit var updateContentView: TextView
    private lateinit var applyButton: Button

    private var deviceId = ""
    private var alphaVersion = ""
    /**
     * Request state restored per camera from preferences; 0 is the default when nothing is stored,
     * 1 is set when the device answers BETA_REQUIRE, and 2 makes a click return a result.
     */
    private var applyStatus = 0
    private var camera: IOTCamera? = null

    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_firmware_update_beta
    }

    override fun onPostInit() {
        super.onPostInit()

        camera = Baby3App.camera
        // Registered here and removed in onDestroy; the callback reads handler, which is already
        // initialised by the time any reply can arrive.
        TencentIOT.getInstance().registerCallback(commandCallback)

        intent?.extras?.let {
            deviceId = it.getString("deviceId", "")
            // A missing key yields "0", so the emptiness check below only skips an explicitly
            // empty value.
            alphaVersion = it.getString("alpha_version", "0")
            var alphaVersionContent = it.getString("alpha_version_content", "0")

            if (!TextUtils.isEmpty(alphaVersion)) {
                alphaVersionView.text = "${resources.getString(R.string.baby3)} $alphaVersion"
            }

            if (!TextUtils.isEmpty(alphaVersionContent)) {
                // Separator sequences in the notes become line breaks so each item shows on its
                // own line.
                if (alphaVersionContent.contains("| ")) {
                    alphaVersionContent = alphaVersionContent.replace("| ", "\n")
                }
                if (alphaVersionContent.contains("| ")) {
                    alphaVersionContent = alphaVersionContent.replace("| ", "\n")
                }

                updateContentView.text = alphaVersionContent
            }
        } ?: run {
            ActivityNavigator.finishActivity(this)
            return
        }

        // The status is keyed by the camera's deviceId, not by the deviceId extra; with no camera
        // it stays 0.
        camera?.let {
            applyStatus = SPUtils
                .getInstance("ApplyFirmwareStatus")
                .getInt("ApplyFirmwareStatus_${it.deviceId}", 0)
        }
        updateApplyButton()
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.title)
        alphaVersionView = findViewById(R.id.tv_alpha_version)
        updateContentView = findViewById(R.id.tv_update_content)
        applyButton = findViewById(R.id.getBtn)
        bindListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
    }

    private fun bindListeners() {
        titleLayout.setOnLeftViewClickListener { finish() }
        applyButton.setOnClickListener {
            // Status 0, and 1 once the button is enabled again after the cooldown, sends a request
            // and only status 2 returns a result. Any other status ignores the click.
            when (applyStatus) {
                0, 1 -> sendCommand("BETA_REQUIRE")
                2 -> {
                    val data = Bundle().apply {
                        putString("deviceId", deviceId)
                        putString("alpha_version", alphaVersion)
                    }
                    // The launching intent is reused to carry deviceId and alpha_version back to
                    // the caller with RESULT_OK.
                    intent.putExtras(data)
                    setResult(RESULT_OK, intent)
                    ActivityNavigator.finishActivity(this)
                }
            }
        }
    }

    // True once more than a day (in minutes) has passed since the last apply request
    private fun isApplyCooldownPassed(): Boolean {
        val currentTime = System.currentTimeMillis()
        // With no camera or no stored time there is nothing to measure from, so the cooldown
        // counts as not passed.
        val cam = camera ?: return false
        val lastApplyTime = SPUtils
            .getInstance("ApplyFirmwareTime")
            .getString("ApplyFirmwareTime_${cam.deviceId}")
        if (!TextUtils.isEmpty(lastApplyTime)) {
            val diffMinutes = DateTimeHelper.minuteDiff(currentTime, lastApplyTime!!.toLong())
            // If minuteDiff reports 1441, then 1441 - 1440 > 0 and this returns true; exactly 1440
            // minutes returns false.
            if (diffMinutes - 24 * 60 > 0) {
                return true
            }
        }
        return false
    }

    private fun updateApplyButton() {
        when {
            applyStatus == 0 -> {
                applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha)
                applyButton.isEnabled = true
                applyButton.isClickable = true
                applyButton.isFocusable = true
                applyButton.alpha = 1f
            }
            // Status 1 disables the button only while the cooldown is running; once it has passed,
            // status 1 falls through to else and the button is enabled with the apply text again,
            // which is what lets the click handler resend.
            applyStatus == 1 && !isApplyCooldownPassed() -> {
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
                applyButton.alpha = 1f
            }
            else -> {
                applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha)
                applyButton.isEnabled = true
                applyButton.isClickable = true
                applyButton.isFocusable = true
                applyButton.alpha = 1f
            }
        }
    }

    /**
     * Sends the command to the device named by Baby3App's productId and deviceName; any reply
     * comes back through commandCallback, not here.
     */
    private fun sendCommand(command: String) {
        val tencentIOT = TencentIOT.getInstance()
        val productId = Baby3App.productId
        val deviceName = Baby3App.deviceName
        tencentIOT.sendCmdSync(productId, deviceName, command, 0)
    }

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Only JSON payloads are forwarded; handing them to handler makes the parsing and view
            // updates run on the main looper, whatever thread calls this.
            if (JsonUtil.isJsonString(requestCmd)) {
                val message = Message()
                // This what value must match the one handler checks, or the message is dropped.
                message.what = 99
                val bundle = Bundle()
                bundle.putString("data", requestCmd)
                message.data = bundle

                handler.sendMessage(message)
            }
        }

        override fun onInfoSEI(id: String?) {

        }

        override fun avDataRecvHandle(id: String?, avBuf: ByteArray?, nType: Int) {

        }

        override fun onDeviceMsgArrived(id: String?, recvBuf: ByteArray?, sendSeq: Int) {

        }
    }

    private val handler = Handler(Looper.getMainLooper(), Handler.Callback {
        when (it.what) {
            99 -> {
                val data = it.data.getString("data", "")
                // component1 is Baby3Data's first property; only a BETA_REQUIRE reply changes
                // state, and other replies are ignored.
                val kData = Gson().fromJson(data, Baby3Data::class.java)
                if ("BETA_REQUIRE" == kData.component1()) {
                    applyStatus = 1
                    val time = System.currentTimeMillis()
                    camera?.let { cam ->
                        SPUtils.getInstance("ApplyFirmwareTime")
                            .put("ApplyFirmwareTime_${cam.deviceId}", time.toString())
                        SPUtils.getInstance("ApplyFirmwareStatus")
                            .put("ApplyFirmwareStatus_${cam.deviceId}", applyStatus)
                    }
                    updateApplyButton()

                    // After the request is marked, a CHECK_ONLINE command follows over the same
                    // channel.
                    sendCommand("CHECK_ONLINE")
                }
            }
        }
        // Returning true marks every message as handled, including unknown what values.
        return@Callback true
    })
}
