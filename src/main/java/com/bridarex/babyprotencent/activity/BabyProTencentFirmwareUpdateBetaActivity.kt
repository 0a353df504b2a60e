/*
 * Shows a beta firmware offer and lets the user request it from the device, then carries the
 * choice back to the calling screen. Device commands come in through deviceMsgCallback, which
 * forwards JSON to a main-thread handler; a BETA_REQUIRE reply sets the status to 1 and saves the
 * status and time in SPUtils, keyed by the camera's deviceId. onPostInit restores that status, and
 * refreshApplyButton maps it to the button state. The click listener then requests the beta, or,
 * for status 2, returns the deviceId and alpha_version with RESULT_OK. onLayoutInit must bind the
 * lateinit views before onPostInit or the handler uses them.
 */
package com.bridarex.babyprotencent.activity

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
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.babyprotencent.data.BabyProTencentData
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera

class BabyProTencentFirmwareUpdateBetaActivity : BaseActivity2() {

    /**
     * Taken from BabyProTencentApp in onPostInit; its deviceId keys both SPUtils entries, and
     * without it nothing is saved or restored.
     */
    private var camera: IOTCamera? = null
    /**
     * Read only from the launching extras and sent back unchanged in the result bundle.
     */
    private var deviceId: String? = null
    private var alphaVersion: String? = null
    /**
     * Drives both the button's look and what a click does: 0 lets the user request, 1 means
     * requested, 2 means allowed. It is restored from SPUtils in onPostInit and set to 1 by the
     * handler.
     */
    private var applyStatus: Int = 0

    private lateinit var titleLayout: TitleLayout
    private lateinit var alphaVersionText: TextView
    private lateinit var updateContentText: TextView
    private lateinit var applyButton: Button

    /**
     * Registered in onPostInit and removed in onDestroy. Only commandRequest acts; JSON payloads
     * are passed on under message code 0x63 and anything else is dropped.
     */
    private val deviceMsgCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                val msg = Message()
                msg.what = 0x63
                val bundle = Bundle()
                bundle.putString("data", requestCmd)
                msg.data = bundle
                // Posting to the main-looper handler lets the reply update the button and views on
                // the UI thread.
                handler.sendMessage(msg)
            }
        }

        override fun onInfoSEI(info: String?) {
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, length: Int) {
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, length: Int) {

        }
    }

    // Handles device command responses on the main thread
    private val handler = Handler(Looper.getMainLooper()) { msg: Message ->
        when (msg.what) {
            0x63 -> {
                msg.data.getString("data", "").apply {
                    val baseDataModel = Gson().fromJson(this, BabyProTencentData::class.java)
                    // The first component of the parsed model is matched against command names.
                    // Only BETA_REQUIRE changes state; any other value is ignored.
                    when (baseDataModel.component1()) {
                        "BETA_REQUIRE" -> {
                            applyStatus = 1
                            val currentTime = System.currentTimeMillis()
                            // The time is saved as a string and the status as an int, in two
                            // separate SPUtils stores. If camera is null, nothing is saved, but
                            // the in-memory status still becomes 1 until the screen is rebuilt.
                            camera?.let { cam ->
                                SPUtils.getInstance("ApplyFirmwareTime").put("ApplyFirmwareTime_${cam.deviceId}", currentTime.toString())
                                SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_${cam.deviceId}", applyStatus)
                            }
                            refreshApplyButton()
                            sendCommand("CHECK_ONLINE")
                        }
                        else -> {}
                    }
                }
            }
        }
        // Returning true marks the message as handled, so the Handler does no further processing.
        true
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar
            .with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in onPostInit, so the TencentIOT singleton no longer calls this
        // activity's callback once it is destroyed.
        TencentIOT.instance.unregisterCallback(deviceMsgCallback)
    }

    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this@BabyProTencentFirmwareUpdateBetaActivity)
    }

    override fun onPostInit() {
        super.onPostInit()

        camera = BabyProTencentApp.camera
        TencentIOT.instance.registerCallback(deviceMsgCallback)

        // A null intent reaches the elvis branch and finishes the activity. Missing extras finish
        // it too, and the return exits onPostInit early.
        intent?.let {
            val bundle = it.extras
            if (bundle == null) {
                ActivityNavigator.finishActivity(this@BabyProTencentFirmwareUpdateBetaActivity)
                return
            }
            deviceId = bundle.getString("deviceId", "")
            // The defaults apply only when a key is absent, so a missing version shows as "0"
            // instead of leaving the label blank.
            alphaVersion = bundle.getString("alpha_version", "0")
            var alphaVersionContent = bundle.getString("alpha_version_content", "0")

            if (!TextUtils.isEmpty(alphaVersion)) {
                alphaVersionText.text = "${resources.getString(R.string.baby_pro)} ${alphaVersion}"
            }
            if (!TextUtils.isEmpty(alphaVersionContent)) {
                // Turns each "| " separator into a line break, e.g. "Fix A| Fix B" becomes "Fix
                // A\nFix B".
                alphaVersionContent = if (alphaVersionContent!!.contains("| ")) {
                    alphaVersionContent.replace(
                        "| ",
                        "\n"
                    )
                } else {
                    alphaVersionContent
                }
                alphaVersionContent = if (alphaVersionContent!!.contains("| ")) {
                    alphaVersionContent.replace("| ", "\n")
                } else {
                    alphaVersionContent
                }
                updateContentText.text = alphaVersionContent
            }

            // With no camera, or no saved entry, the status stays 0 and the button offers a fresh
            // request.
            if (camera != null) {
                applyStatus = SPUtils.getInstance("ApplyFirmwareStatus").getInt("ApplyFirmwareStatus_${camera!!.deviceId}", 0)
            }
            refreshApplyButton()
        } ?: ActivityNavigator.finishActivity(this@BabyProTencentFirmwareUpdateBetaActivity)
    }

    /**
     * Status 1 after the one-day cooldown falls through to the final branch, so the button looks
     * and acts as it does for status 0 and allows a new request.
     */
    private fun refreshApplyButton() {
        if (applyStatus == 0) {
            // 请求命令
            applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha)
            applyButton.isEnabled = true
            applyButton.isClickable = true
            applyButton.isFocusable = true
            applyButton.alpha = 1.0f
        } else if (applyStatus == 1 && !isApplyCooldownOver()) {
            // 已申请，一天内按钮不可用
            applyButton.isEnabled = false
            applyButton.isClickable = false
            applyButton.isFocusable = false
            applyButton.alpha = 0.5f
            applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha_loading)
        } else if (applyStatus == 2) {
            // 已经允许 点击进去
            applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha_able)
            applyButton.isEnabled = true
            applyButton.isClickable = true
            applyButton.isFocusable = true
            applyButton.alpha = 1.0f
        } else {
            // 默认 请求命令
            applyButton.text = StringUtils.getString(R.string.apply_firmware_alpha)
            applyButton.isEnabled = true
            applyButton.isClickable = true
            applyButton.isFocusable = true
            applyButton.alpha = 1.0f
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.babyprotencent_activity_firmware_update_beta
    }

    override fun onLayoutInit() {
        super.onLayoutInit()

        titleLayout = findViewById(R.id.title)
        alphaVersionText = findViewById(R.id.tv_alpha_version)
        updateContentText = findViewById(R.id.tv_update_content)
        applyButton = findViewById(R.id.getBtn)

        initListeners()
    }

    private fun initListeners() {
        // Finishing without setResult gives the caller RESULT_CANCELED.
        titleLayout.setOnLeftViewClickListener {
            this@BabyProTencentFirmwareUpdateBetaActivity.finish()
        }
        // Clicks act only for status 0, or 1 after the cooldown, which send the request, and status
        // 2, which returns the choice to the caller.
        applyButton.setOnClickListener {
            if (applyStatus == 0 || (applyStatus == 1 && isApplyCooldownOver())) {
                sendCommand("BETA_REQUIRE")
            } else if (applyStatus == 2) {
                val bundle = Bundle()
                bundle.putString("deviceId", deviceId)
                bundle.putString("alpha_version", alphaVersion)
                val intent2 = intent
                // putExtras merges into the launching intent, so the caller gets its own extras
                // back, with deviceId and alpha_version overwritten.
                intent2.putExtras(bundle)
                setResult(RESULT_OK, intent2)
                ActivityNavigator.finishActivity(this@BabyProTencentFirmwareUpdateBetaActivity)
            }
        }
    }

    /**
     * 判断 当前时间 与 上次 申请时间的 间隔， 是否大于 1 天
     *
     * 如果 大于 1 天 则 返回 true , 否则（或没有记录）返回 false
     */
    private fun isApplyCooldownOver(): Boolean {
        val currentTime = System.currentTimeMillis()
        // Without a camera there is no stored time. The key is per camera device id and matches the
        // one written when BETA_REQUIRE is confirmed.
        val cam = camera ?: return false
        // The handler above is the only writer of this key in this class, and it stores
        // currentTimeMillis().toString(), so toLong can parse the value.
        var applyCacheTime = SPUtils.getInstance("ApplyFirmwareTime").getString("ApplyFirmwareTime_${cam.deviceId}")
        if (!TextUtils.isEmpty(applyCacheTime)) {
            val applyFirmwareTime = applyCacheTime!!.toLong()
            // Subtracting 1440 minutes (one day) means only a difference over a day counts as
            // over: 1441 gives 1, which returns true, while exactly 1440 gives 0, which returns
            // false.
            val minutes = DateTimeHelper.minuteDiff(currentTime, applyFirmwareTime) - 1440
            return minutes > 0
        } else {
            return false
        }
    }

    private fun sendCommand(command: String) {
        // Commands are addressed by the app-wide productId and deviceName, not by this screen's
        // deviceId extra.
        val model = BabyProTencentApp.productId
        val deviceId = BabyProTencentApp.deviceName
        // The return value is not used; this screen reacts only to JSON that later arrives through
        // commandRequest.
        TencentIOT.instance.sendCmdSync(model, deviceId, command, 0)
    }

}
