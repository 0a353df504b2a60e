/*
 * Shows a beta firmware version with its release notes and lets the user request beta access from
 * the device over Tencent IoT. The apply status (0, 1 after a request, 2) and the request time are
 * stored in SharedPreferences, keyed by the camera's deviceId, so they persist across visits. A
 * click sends BETA_REQUIRE, and the device's JSON reply comes back through commandCallback. The
 * reply is handled on the main thread, stores status 1 and refreshes the button. In status 2 a
 * click returns deviceId and alpha version to the caller as RESULT_OK; the callback lives from
 * onLayoutInit until onDestroy.
 */
package com.bridarex.baby4.activity

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baby4.data.Baby4Data
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Baby4FirmwareUpdateBetaActivity : BaseActivity2() {

    private var titleLayout: TitleLayout? = null
    private var alphaVersionView: TextView? = null
    private var updateContentView: TextView? = null
    private var applyButton: Button? = null

    private var deviceId: String? = null
    private var alphaVersion: String? = null
    /**
     * 0 means not yet requested, 1 means the device acknowledged a request, 2 makes a click return
     * the result to the caller; any other value is drawn like 0.
     */
    private var applyStatus = 0
    private var camera: IOTCamera? = null

    private fun handleBetaRequire(jsonString: String) {
        val response = Gson().fromJson(jsonString, Baby4Data::class.java).REQUEST_CMD
        if ("BETA_REQUIRE" == response) {
            applyStatus = 1
            val timeMs = System.currentTimeMillis()
            // Stored per camera, keyed by camera.deviceId rather than the deviceId extra; with no
            // camera nothing is saved and the status lives only in this instance.
            camera?.let { cam ->
                SPUtils.getInstance("ApplyFirmwareTime").put(
                    "ApplyFirmwareTime_" + cam.deviceId,
                    timeMs.toString()
                )
                SPUtils.getInstance("ApplyFirmwareStatus").put(
                    "ApplyFirmwareStatus_" + cam.deviceId,
                    applyStatus
                )
            }
            updateApplyButton()
            // Sent only after a BETA_REQUIRE reply, right after the button is switched to the
            // loading state.
            sendCommand("CHECK_ONLINE")
        }
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        camera = Baby4App.camera
        // Registered before the intent checks, so an early finish still reaches onDestroy, which
        // unregisters it.
        TencentIOT.getInstance().registerCallback(commandCallback)
        val intent = intent ?: run {
            ActivityNavigator.finishActivity(this)
            return
        }
        val bundle = intent.extras ?: run {
            ActivityNavigator.finishActivity(this)
            return
        }
        deviceId = bundle.getString("deviceId", "")
        alphaVersion = bundle.getString("alpha_version", "0")
        var updateContent = bundle.getString("alpha_version_content", "0")
        // Assumes initView has already bound the views, since the !! calls throw on null.
        if (!TextUtils.isEmpty(alphaVersion)) {
            alphaVersionView!!.text = resources.getString(R.string.baby_pro2) + " " + alphaVersion
        }
        if (!TextUtils.isEmpty(updateContent)) {
            // Turns each "| " separator in the notes into a line break.
            if (updateContent!!.contains("| ")) {
                updateContent = updateContent.replace("| ", "\n")
            }
            if (updateContent.contains("| ")) {
                updateContent = updateContent.replace("| ", "\n")
            }
            updateContentView!!.text = updateContent
        }
        // Restores a status saved earlier for this camera, so a pending request still shows as
        // loading; without a camera the status stays 0.
        camera?.let { iotCamera ->
            applyStatus = SPUtils.getInstance("ApplyFirmwareStatus")
                .getInt("ApplyFirmwareStatus_" + iotCamera.deviceId, 0)
        }
        updateApplyButton()
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).init()
    }

    override fun initView() {
        super.initView()
        titleLayout = findViewById(R.id.title)
        alphaVersionView = findViewById(R.id.tv_alpha_version)
        updateContentView = findViewById(R.id.tv_update_content)
        applyButton = findViewById(R.id.getBtn)
        bindListeners()
    }

    override fun getLayoutResId(): Int {
        return R.layout.baby4_activity_firmware_update_beta
    }

    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(sei: String?) {}

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                // Non-JSON payloads are ignored, and handling is moved to the main thread because
                // it updates the button.
                lifecycleScope.launch(Dispatchers.Main) { handleBetaRequire(requestCmd) }
            }
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {}

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {}
    }

    private fun bindListeners() {
        titleLayout!!.setOnLeftViewClickListener { view -> onTitleLeftClick(view) }
        applyButton!!.setOnClickListener { view -> onApplyClick(view) }
    }

    fun onTitleLeftClick(view: View?) {
        finish()
    }

    private fun updateApplyButton() {
        when {
            applyStatus == 0 -> {
                applyButton!!.text = StringUtils.getString(R.string.apply_firmware_alpha)
                applyButton!!.isEnabled = true
                applyButton!!.isClickable = true
                applyButton!!.isFocusable = true
                applyButton!!.alpha = 1f
            }
            // Status 1 past the timeout falls through to the else branch, which re-enables the
            // button so the request can be sent again.
            applyStatus == 1 && !isApplyTimeout -> {
                applyButton!!.isEnabled = false
                applyButton!!.isClickable = false
                applyButton!!.isFocusable = false
                applyButton!!.alpha = 0.5f
                applyButton!!.text = StringUtils.getString(R.string.apply_firmware_alpha_loading)
            }
            applyStatus == 2 -> {
                applyButton!!.text = StringUtils.getString(R.string.apply_firmware_alpha_able)
                applyButton!!.isEnabled = true
                applyButton!!.isClickable = true
                applyButton!!.isFocusable = true
                applyButton!!.alpha = 1f
            }
            else -> {
                applyButton!!.text = StringUtils.getString(R.string.apply_firmware_alpha)
                applyButton!!.isEnabled = true
                applyButton!!.isClickable = true
                applyButton!!.isFocusable = true
                applyButton!!.alpha = 1f
            }
        }
    }

    private fun sendCommand(command: String) {
        // Uses the app-wide product id and device name, not this screen's deviceId extra.
        TencentIOT.getInstance().sendCmdSync(Baby4App.productId, Baby4App.deviceName, command, 0)
    }

    fun onApplyClick(view: View?) {
        // Status 1 sends a new request only once the pending one has timed out.
        if (applyStatus == 0 || (applyStatus == 1 && isApplyTimeout)) {
            sendCommand("BETA_REQUIRE")
        } else if (2 == applyStatus) {
            val data = Bundle()
            data.putString("deviceId", deviceId)
            data.putString("alpha_version", alphaVersion)
            // Reuses the launching intent, so the caller gets its original extras plus deviceId
            // and alpha_version.
            val intent = intent
            intent.putExtras(data)
            setResult(Activity.RESULT_OK, intent)
            ActivityNavigator.finishActivity(this)
        }
    }

    // True once more than a day (in minutes) has passed since the beta was requested
    private val isApplyTimeout: Boolean
        get() {
            // Reads the epoch-millis string saved by handleBetaRequire. For example, a difference
            // of 1441 minutes counts as a timeout, while exactly 1440 does not. No camera or no
            // stored time counts as no timeout.
            val timeMs = System.currentTimeMillis()
            val cam = camera ?: return false
            val timeString = SPUtils.getInstance("ApplyFirmwareTime")
                .getString("ApplyFirmwareTime_" + cam.deviceId)
            return if (!TextUtils.isEmpty(timeString)) {
                val minutes = DateTimeHelper.minuteDiff(timeMs, timeString!!.toLong())
                (minutes - 24 * 60) > 0
            } else {
                false
            }
        }

    override fun onResume() {
        super.onResume()
        // Marks this screen as the app's current activity each time it comes back to the
        // foreground.
        Baby4App.setCurrentActivity(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onLayoutInit so a finished screen no longer receives
        // device replies.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }
}
