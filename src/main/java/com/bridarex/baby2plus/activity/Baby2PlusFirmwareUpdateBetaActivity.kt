/*
 * Shows a beta firmware version with its release notes and lets the user apply for it on the
 * camera over TencentIOT. onLayoutInit binds the views, and onPostInit reads the intent extras,
 * registers commandCallback and restores the apply status saved for the camera. A click sends
 * BETA_REQUIRE. The device's JSON reply is posted to a main-looper handler, which marks the
 * request pending, saves the time and status, refreshes the button and sends CHECK_ONLINE. In
 * status 2 a click instead returns deviceId and the version to the caller as the activity result.
 */
package com.bridarex.baby2plus.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.data.Baby2PlusData
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera

class Baby2PlusFirmwareUpdateBetaActivity : BaseActivity2() {
    var titleLayout: TitleLayout? = null
    var tvAlphaVersion: TextView? = null
    var tvUpdateContent: TextView? = null
    var applyButton: Button? = null

    // 传递的参数
    var deviceId: String? = null
    /**
     * Shown in tvAlphaVersion and returned to the caller in status 2; it is "0" when the extra is
     * absent.
     */
    var alphaVersion: String? = null

    // 0 未申请，1 申请中，2 申请成功
    var applyStatus = 0

    /**
     * Taken from Baby2PlusApp in onPostInit. While it is null, no status or time is read or saved,
     * and isCooldownExpired returns false.
     */
    var camera: IOTCamera? = null

    // 指令回调
    val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(devName: String?, buf: ByteArray?, type: Int) {}

        override fun onDeviceMsgArrived(devName: String?, toByteArray: ByteArray?, ret: Int) {}

        // Only JSON payloads are forwarded. The payload goes into a Bundle under "data" and is
        // posted to the main-looper handler, so the button changes run on the main thread.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                val message = Message()
                message.what = 0x63
                val bundle = Bundle()
                bundle.putString("data", requestCmd)
                message.data = bundle
                handler.sendMessage(message)
            }
        }

        override fun onInfoSEI(seiInfo: String?) {}
    }

    private val handler = Handler(Looper.getMainLooper(), { msg ->
        when (msg.what) {
            0x63 -> {
                val cmd = msg.data.getString("data", "")
                val data = Gson().fromJson(cmd, Baby2PlusData::class.java)
                // Destructuring takes component1() of Baby2PlusData, which is compared here as the
                // command type.
                val (cmdType) = data
                if ("BETA_REQUIRE" == cmdType) {
                    applyStatus = 1
                    val time = System.currentTimeMillis()
                    // Time and status are stored per camera deviceId, so each device keeps its own
                    // cooldown. They are stored only when camera is set in onPostInit.
                    camera?.let {
                        SPUtils.getInstance("ApplyFirmwareTime").put("ApplyFirmwareTime_${it.deviceId}", time.toString())
                        SPUtils.getInstance("ApplyFirmwareStatus").put("ApplyFirmwareStatus_${it.deviceId}", applyStatus)
                    }
                    updateApplyButton()

                    sendCommand("CHECK_ONLINE")
                }

            }
            else -> {}
        }

        // Returning true marks the message as handled.
        return@Handler true
    })

    /**
     * Maps applyStatus to the button's text and state, and needs onLayoutInit to have set
     * applyButton. Status 1 with an expired cooldown, and any unknown value, fall to the else
     * branch, which re-enables the apply button so that a new request can be sent.
     */
    private fun updateApplyButton() {
        when {
            0 == applyStatus -> {
                applyButton!!.text = StringUtils.getString(R.string.apply_firmware_alpha)
                applyButton!!.isEnabled = true
                applyButton!!.isClickable = true
                applyButton!!.isFocusable = true
                applyButton!!.alpha = 1f
            }

            1 == applyStatus && !isCooldownExpired() -> {
                applyButton!!.isEnabled = false
                applyButton!!.isClickable = false
                applyButton!!.isFocusable = false
                applyButton!!.alpha = 0.5f
                applyButton!!.text = StringUtils.getString(R.string.apply_firmware_alpha_loading)
            }

            2 == applyStatus -> {
                applyButton!!.text = StringUtils.getString(R.string.apply_firmware_alpha_able)
                applyButton!!.isEnabled = true
                applyButton!!.isClickable = true
                applyButton!!.isFocusable = true
                applyButton!!.alpha = 1f
            }

            else -> {
                applyButton!!.isEnabled = true
                applyButton!!.isClickable = true
                applyButton!!.isFocusable = true
                applyButton!!.alpha = 1f
                applyButton!!.text = StringUtils.getString(R.string.apply_firmware_alpha)
            }
        }

    }

    private fun initListeners() {
        titleLayout!!.setOnLeftViewClickListener(::onLeftViewClick)
        applyButton!!.setOnClickListener(::onApplyClick)
    }

    fun onLeftViewClick(view: View) {
        finish()
    }

    fun onApplyClick(view: View) {
        // Mirrors the enabled states in updateApplyButton: a new BETA_REQUIRE goes out for status
        // 0 or for a pending request whose cooldown is over. A pending request still inside the
        // cooldown does nothing.
        if (0 == applyStatus || (1 == applyStatus && isCooldownExpired())) {
            sendCommand("BETA_REQUIRE")
        } else if (2 == applyStatus) {
            // 进入升级
            val bundle = Bundle()
            bundle.putString("deviceId", deviceId)
            bundle.putString("alpha_version", alphaVersion)
            // The extras are added to this activity's own intent, which is then returned as the
            // RESULT_OK data.
            intent.putExtras(bundle)
            setResult(RESULT_OK, intent)
            ActivityNavigator.finishActivity(this)
        }
    }


    /**
     * 上次申请是否已超过冷却时间
     */
    private fun isCooldownExpired(): Boolean {
        val currentTime = System.currentTimeMillis()
        val path = SPUtils.getInstance("ApplyFirmwareTime")
        // Without a camera or a saved time, the cooldown counts as not expired.
        val cameraId = camera?.deviceId ?: return false
        val firmwareCdTime = path.getString("ApplyFirmwareTime_$cameraId")
        return if (TextUtils.isEmpty(firmwareCdTime)) {
            false
        } else {
            // The stored string is the millisecond time written by the handler. A minute
            // difference of 1500 gives 60, so the cooldown is over, while exactly 1440 gives 0, so
            // it is not.
            val resultTime = DateTimeHelper.minuteDiff(
                currentTime,
                firmwareCdTime!!.toLong()
            ) - 24 * 60

            // 如果大于1440，说明冷却时间已过
            resultTime > 0
        }
    }


    private fun sendCommand(command: String) {
        val instance = TencentIOT.getInstance()
        // Goes to the product and device set in Baby2PlusApp, not to deviceId from the extras. The
        // return value is ignored, and any reply arrives through commandCallback.
        instance.sendCmdSync(
            Baby2PlusApp.productId,
            Baby2PlusApp.deviceName,
            command,
            0
        )
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_firmware_update_beta
    }

    override fun onPostInit() {
        super.onPostInit()
        camera = Baby2PlusApp.camera
        // Registered before the extras are checked, so it is in place even when the activity
        // finishes at once; onDestroy removes it.
        TencentIOT.getInstance().registerCallback(commandCallback)

        val intent = intent ?: run {
            ActivityNavigator.finishActivity(this)
            return
        }

        val bundle = intent.extras ?: run {
            ActivityNavigator.finishActivity(this)
            return
        }

        // Missing extras fall back to defaults: an empty deviceId, and "0" for both the version
        // and the notes.
        deviceId = bundle.getString("deviceId", "")
        alphaVersion = bundle.getString("alpha_version", "0")
        var alphaVersionContent = bundle.getString("alpha_version_content", "0")

        if (!TextUtils.isEmpty(alphaVersion)) {
            tvAlphaVersion!!.text = "${resources.getString(R.string.baby_pro2)} $alphaVersion"
        }

        if (!TextUtils.isEmpty(alphaVersionContent)) {

            // 将 "| " 替换为换行
            if (alphaVersionContent!!.contains("| ")) {
                // replace swaps every "| " in one pass, so each separator in the notes becomes a
                // line break.
                alphaVersionContent = alphaVersionContent.replace("| ", "\n")
            }

            if (alphaVersionContent!!.contains("| ")) {
                alphaVersionContent = alphaVersionContent.replace("| ", "\n")
            }

            tvUpdateContent!!.text = alphaVersionContent
        }

        if (camera != null) {
            // The saved status outlasts this screen, so a pending or granted request is shown
            // again on return; with nothing saved, the status stays 0.
            applyStatus =
                SPUtils.getInstance("ApplyFirmwareStatus").getInt("ApplyFirmwareStatus_${camera!!.deviceId}", 0)
        }

        updateApplyButton()
    }

    override fun applyImmersionBar() {
        super.applyImmersionBar()
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F7)
            .statusBarDarkFont(true)
            .init()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        titleLayout = findViewById(R.id.title)
        tvAlphaVersion = findViewById(R.id.tv_alpha_version)
        tvUpdateContent = findViewById(R.id.tv_update_content)
        applyButton = findViewById(R.id.getBtn)
        initListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        // Records this screen as the app's current activity each time it comes back to the
        // foreground.
        Baby2PlusApp.setCurrentActivity(this)
    }
}
