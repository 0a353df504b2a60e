/*
 * Shows the sleep-care feature rows (crying, fence, sleep detection, face cover, regional privacy)
 * with their on/off status, and each row opens its own settings page. In onResume the screen
 * registers a TencentIOT command callback, then sends "AIModePage,0" and "GetAIMode". Each JSON
 * reply is merged into Baby4App's shared device data, and refreshUi then redraws the rows from
 * Baby4App.data on the main thread. The callback is removed in onPause, so status only updates
 * while the screen is in the foreground. Tapping usingText sends "SetAIMode,0", and the button
 * restyles only when a reply comes back.
 */
package com.bridarex.baby4.activity

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.X5WebLauncher
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Baby4SettingSleepActivity : BaseActivity2() {

    private companion object {
        const val SLEEP_CARE_PAGE_URL = "https://www.vendor.example/baby-plus-app/baby-plus-sleep-care.html"
    }

    var cryLayout: RelativeLayout? = null
    var fenceLayout: RelativeLayout? = null
    var sleepCheckLayout: RelativeLayout? = null
    var rppLayout: RelativeLayout? = null
    var faceCoverLayout: RelativeLayout? = null
    var cryText: TextView? = null
    var fenceText: TextView? = null
    var sleepCheckText: TextView? = null
    var rppText: TextView? = null
    var usingText: TextView? = null
    var faceCoverText: TextView? = null
    var sleepDetectionTipsText: TextView? = null
    var modeTipsView: TextView? = null

    /**
     * Only commandRequest reacts. Payloads that are not JSON are dropped. Valid replies update the
     * shared data first, and then the view refresh is moved onto Dispatchers.Main through the
     * activity's lifecycleScope.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(id: String?, data: ByteArray?, timestamp: Int) {}

        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                lifecycleScope.launch(Dispatchers.Main) {
                    refreshUi()
                }
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, timestamp: Int) {}

        override fun onInfoSEI(sei: String?) {}
    }

    override fun getLayoutId(): Int = R.layout.baby4_activity_sleep_setting

    override fun onLayoutInit() {
        super.onLayoutInit()
        findViewById<TitleLayout>(R.id.tl_setting).apply {
            setOnLeftViewClickListener { finish() }
            setOnRightViewClickListener {
                X5WebLauncher.openUrl(this@Baby4SettingSleepActivity, SLEEP_CARE_PAGE_URL)
            }
        }

        cryLayout = findViewById(R.id.rl_cry)
        cryText = findViewById(R.id.tv_cry)
        fenceLayout = findViewById(R.id.rl_fence)
        fenceText = findViewById(R.id.tv_fence)
        sleepCheckLayout = findViewById(R.id.rl_sleep_check_new)
        sleepCheckText = findViewById(R.id.tv_sleep_check_new)
        faceCoverLayout = findViewById(R.id.faceCoverLayout)
        faceCoverText = findViewById(R.id.faceCoverShow)
        sleepDetectionTipsText = findViewById(R.id.sleepDetectionTips)
        rppLayout = findViewById(R.id.rl_rpp)
        rppText = findViewById(R.id.tv_rpp)

        // refreshUi never writes rppText, so this row keeps an empty status text.
        rppText?.text = ""
        usingText = findViewById(R.id.using)
        modeTipsView = findViewById(R.id.modeTips)
        findViewById<TextView>(R.id.tv_sleep_tips).apply {
            setOnClickListener {
                X5WebLauncher.openSleepTips(currentActivity)
            }
            // OR-ing in the underline flag keeps the paint flags that are already set.
            paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
        }
        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby4App.backToMain()
        }

        Baby4App.addActivity(this)

        cryLayout!!.setOnClickListener {
            openPage(Baby4CryingCalmingActivity::class.java)
        }

        // Taps are ignored until some device data has been received. The fence page is opened with
        // a "mode" extra of "0".
        fenceLayout!!.setOnClickListener {
            if (Baby4App.data == null) {
                return@setOnClickListener
            }
            val bundle = Bundle().apply {
                putString("mode", "0")
            }
            openPage(Baby4VirtualFenceActivity::class.java, bundle)
        }

        sleepCheckLayout!!.setOnClickListener {
            openPage(Baby4SleepDetectionActivity::class.java)
        }
        faceCoverLayout!!.setOnClickListener {
            openPage(Baby4FaceMonitorActivity::class.java)
        }
        rppLayout!!.setOnClickListener {
            openPage(Baby4RegionalPrivacyProtectionActivity::class.java)
        }
        // Only the command is sent here. The "using" styling changes when refreshUi sees the
        // device report curAIMode "0".
        usingText!!.setOnClickListener {
            sendCmd("SetAIMode,0")
        }
    }

    /**
     * Starts cls through ActivityNavigator, passing bundle as extras when given.
     */
    fun openPage(cls: Class<*>, bundle: Bundle? = null) {
        ActivityNavigator.startActivity(this, cls, bundle)
    }

    override fun onPause() {
        super.onPause()
        TencentIOT.instance.unregisterCallback(commandCallback)
    }

    /**
     * cancelRequests is called before anything else. Nothing is redrawn until Baby4App.data
     * exists.
     */
    private fun refreshUi() {
        cancelRequests()

        val data = Baby4App.data ?: return

        usingText?.also { view ->
            if ("0" == data.curAIMode) {
                view.text = getStringById(R.string.babypro2_setting_sleep_using)
                view.background = getDrawableById(R.drawable.baby4_smart_using_shape)
                view.setTextColor(getColorById(R.color.baby4_mode_using))
            } else {
                view.text = getStringById(R.string.babypro2_setting_sleep_use)
                view.background = getDrawableById(R.drawable.baby4_smart_use_shape)
                view.setTextColor(getColorById(R.color.white))
            }
        }

        // A reply to SetAIMode refreshes only the mode button, and the feature rows keep their
        // previous text.
        if ("SetAIMode" == data.REQUEST_CMD) {
            return
        }

        // Each flag maps "1" to baby_have_setting and any other value to baby_not_setting. For
        // example, FENCE "1" gives have-setting, while "0" or "" gives not-setting.
        val settingTxt = getStringById(
            if ("1" == data.FENCE) {
                R.string.baby_have_setting
            } else {
                R.string.baby_not_setting
            }
        )

        fenceText?.text = settingTxt

        sleepCheckText?.text = getStringById(
            if ("1" == data.SLEEP_TRACKING) {
                R.string.baby_have_setting
            } else {
                R.string.baby_not_setting
            }
        )

        cryText?.text = getStringById(
            if ("1" == data.APPEASE) {
                R.string.baby_have_setting
            } else {
                R.string.baby_not_setting
            }
        )

        // An empty BLOCK_MODE hides both the face-cover row and the mode tips, and picks the
        // open-sleep tip instead of the deep-sleep tip.
        faceCoverLayout?.setVisibility(
            if (data.BLOCK_MODE.isEmpty()) View.GONE else View.VISIBLE
        )

        modeTipsView?.setVisibility(
            if (data.BLOCK_MODE.isEmpty()) View.GONE else View.VISIBLE
        )

        sleepDetectionTipsText?.text = getStringById(
            if (data.BLOCK_MODE.isEmpty()) {
                R.string.babypro2_setting_open_sleep
            } else {
                R.string.set_deep_sleep_tips
            }
        )

        // BLOCK_MODE "0" shows always-monitor. "1" shows sleep-monitor only when SLEEP_TRACKING is
        // "1", and otherwise shows invalid in red. Any other value leaves the previous text
        // unchanged.
        if (data.BLOCK_MODE == "0") {
            faceCoverText?.text = getStringById(R.string.always_monitor)
            faceCoverText?.setTextColor(getColorById(R.color.basis_gray))
        } else if (data.BLOCK_MODE == "1") {
            if (data.SLEEP_TRACKING == "1") {
                faceCoverText?.text = getStringById(R.string.sleep_monitor)
                faceCoverText?.setTextColor(getColorById(R.color.basis_gray))
            } else {
                faceCoverText?.text = getStringById(R.string.invalid)
                faceCoverText?.setTextColor(getColorById(R.color.doorbell_red))
            }
        }

        // This check runs after the BLOCK_MODE branch and overwrites it. For example, BLOCK_MODE
        // "1", SLEEP_TRACKING "0" and BLOCK_TYPE "0" end with the gray close text, not the red
        // invalid text.
        if (data.BLOCK_TYPE == "0") {
            faceCoverText?.text = getStringById(R.string.baby_setting_sens_close)
            faceCoverText?.setTextColor(getColorById(R.color.basis_gray))
        }
    }

    private fun getColorById(id: Int): Int {
        // A null theme resolves the colour without theme attributes.
        return resources.getColor(id, null)
    }

    private fun getStringById(id: Int): String {
        return resources.getString(id)
    }

    private fun getDrawableById(id: Int): Drawable {
        // A density of 0 makes Resources use the density from the current configuration.
        return resources.getDrawableForDensity(id, 0, null)
    }

    /**
     * The callback is registered before the two commands are sent, so replies to them reach
     * refreshUi.
     */
    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
        attachRequests()
        TencentIOT.instance.registerCallback(commandCallback)
        sendCmd("AIModePage,0")
        sendCmd("GetAIMode")
    }

    /**
     * isConnected returns true in every case, so each command is sent. The product id and device
     * name come from Baby4App.
     */
    private fun sendCmd(cmd: String) {
        if (!isConnected()) {
            return
        }
        TencentIOT.instance.sendCmdSync(
            Baby4App.productId,
            Baby4App.deviceName,
            cmd,
            0
        )
    }

    private fun isConnected(): Boolean = true
}
