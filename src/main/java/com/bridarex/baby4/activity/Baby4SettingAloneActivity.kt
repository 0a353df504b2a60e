/*
 * Standalone sleep-care settings screen for a device that it talks to through the IoT client
 * singleton. On each resume it registers commandCallback and sends page and AI-mode queries, and
 * it unregisters the callback on pause. Incoming JSON replies update Baby4App's shared device
 * data, after which refreshState redraws the AI-mode badge, the sleep-tracking switch and the
 * crying-calm text on the main thread. User actions send text commands through sendCmd, addressed
 * by Baby4App's product id and device name.
 */
package com.bridarex.baby4.activity

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Baby4SettingAloneActivity : BaseActivity2() {

    private var cryLayout: RelativeLayout? = null
    private var cryText: TextView? = null
    private var usingText: TextView? = null
    private var sleepSwitch: SwitchCompat? = null
    private var deviceId: String? = null

    override fun getLayoutId(): Int {
        return R.layout.baby4_activity_alone_setting
    }

    override fun onLayoutInit() {
        super.onLayoutInit()

        val titleLayout = findViewById<TitleLayout>(R.id.tl_setting)
        titleLayout.setOnLeftViewClickListener { onBackClick(it) }
        titleLayout.setOnRightViewClickListener { onRightClick(it) }

        cryLayout = findViewById(R.id.rl_cry)
        cryText = findViewById(R.id.tv_cry)
        sleepSwitch = findViewById(R.id.switch_btn_sleep)
        usingText = findViewById(R.id.using)

        findViewById<TextView>(R.id.tv_sleep_tips).run {
            // OR-ing in the underline flag keeps the paint's other flags while underlining the
            // tips link.
            paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener { onSleepTipsClick(it) }
        }

        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            onBackToMainClick(it)
        }

        Baby4App.addActivity(this)

        bindClickListeners()
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume, so replies reach this screen only between
        // resume and pause.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
        // The callback is registered before the commands below are sent, so their replies can
        // reach commandCallback.
        TencentIOT.getInstance().registerCallback(commandCallback)
        deviceId = Baby4App.deviceId
        // The value 3 here matches the mode sent by onAiModeClick and the curAIMode check in
        // refreshState.
        sendCmd("AIModePage,3")
        sendCmd("GetAIMode")
        attachRequests()
    }

    private fun refreshState() {
        cancelRequests()
        // If there is no device data yet, no view is touched.
        val deviceData  = Baby4App.data?:return
        usingText?.let {
            // A curAIMode of "3" shows the "using" style; any other value shows the "use" style,
            // whose click sends "SetAIMode,3".
            if ("3" == deviceData.curAIMode) {
                it.text = getStringRes(R.string.babypro2_setting_sleep_using)
                it.background = getDrawableRes(R.drawable.baby4_smart_using_shape)
                it.setTextColor(getColorRes(R.color.baby4_mode_using))
            } else {
                it.text = getStringRes(R.string.babypro2_setting_sleep_use)
                it.background = getDrawableRes(R.drawable.baby4_smart_use_shape)
                it.setTextColor(getColorRes(R.color.white))
            }
        }
        // When the latest data answers a SetAIMode request, only the badge is refreshed and the
        // switch and crying text keep their state.
        if ("SetAIMode" == deviceData.REQUEST_CMD) {
            return
        }
        // Only the exact string "1" counts as on: SLEEP_TRACKING "1" checks the switch, while "0"
        // or null clears it; APPEASE works the same way for the crying text.
        sleepSwitch?.isChecked = "1" == deviceData.SLEEP_TRACKING
        cryText?.text = getStringRes(
            if ("1" == deviceData.APPEASE) R.string.baby_have_setting
            else R.string.baby_not_setting
        )
    }

    private fun bindClickListeners() {
        cryLayout!!.setOnClickListener { onCryingClick(it) }
        sleepSwitch!!.setOnClickListener { onSleepSwitchClick(it) }
        usingText!!.setOnClickListener { onAiModeClick(it) }
    }

    fun onBackClick(view: View) {
        finish()
    }

    fun onRightClick(view: View) {
        X5WebLauncher.openUrl(
            this, "https://www.vendor.example/baby-plus-app/baby-plus-sleep-room-care.html"
        )
    }

    fun onCryingClick(view: View) {
        ActivityNavigator.startActivity(this, Baby4CryingCalmingActivity::class.java, null)
    }

    fun onSleepSwitchClick(view: View) {
        if (isOnline()) {
            // By the time the click listener runs, the switch has already toggled, so isChecked is
            // the new state: turning it on sends "SLEEP_TRACKING,1".
            val cmd = "SLEEP_TRACKING,${if (sleepSwitch!!.isChecked) 1 else 0}"
            sendCmd(cmd)
        } else {
            // This reverses the toggle the click already applied, so the switch shows its previous
            // state.
            sleepSwitch!!.isChecked = !sleepSwitch!!.isChecked
            ToastUtil.showDefault(this, getStringRes(R.string.device_not_online_tips))
        }
    }

    fun onAiModeClick(view: View) {
        sendCmd("SetAIMode,3")
    }

    fun onSleepTipsClick(view: View) {
        X5WebLauncher.openSleepTips(currentActivity)
    }

    private fun onBackToMainClick(view: View) {
        Baby4App.backToMain()
    }

    private fun getColorRes(id: Int): Int {
        // Passing a null theme resolves the colour without theme attributes.
        return resources.getColor(id, null)
    }

    private fun getStringRes(res: Int): String {
        return resources.getString(res)
    }

    private fun getDrawableRes(res: Int): Drawable {
        // A density of 0 asks for the drawable at the device's own density.
        return resources.getDrawableForDensity(res, 0, null)
    }

    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            // Payloads that are not JSON are dropped without updating data or UI.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                // Refresh UI
                lifecycleScope.launch(context = Dispatchers.Main) {
                    refreshState()
                }
            }
        }

        // Audio/video data, SEI info and raw device messages are not used by this screen.
        override fun avDataRecvHandle(p0: String?, p1: ByteArray?, p2: Int) {}

        override fun onInfoSEI(p0: String?) {}

        override fun onDeviceMsgArrived(p0: String?, p1: ByteArray?, p2: Int) {}
    }

    private fun sendCmd(cmd: String) {
        if (!isOnline()) return
        // The command is addressed by Baby4App's product id and device name, not by the deviceId
        // field.
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.productId, Baby4App.deviceName, cmd, 0
        )
    }

    // The device is always treated as online
    private fun isOnline(): Boolean {
        return true
    }

}
