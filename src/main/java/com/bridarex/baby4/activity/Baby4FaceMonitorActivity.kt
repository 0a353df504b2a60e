/*
 * Lets the user configure the paired device's cover-warning feature: whether monitoring runs at
 * all times or only during sleep periods, which cover types raise a warning, and how far apart
 * pushes are spaced. The screen is drawn from the cached device data in Baby4App.data through
 * refreshBlockState. Each tap updates the views at once and sends a plain-text command through
 * TencentIOT.sendCmdSync. While the screen is resumed, a registered callback accepts JSON replies,
 * merges them into Baby4App and repaints on the main thread. This means the device's reported
 * state overwrites the local edits.
 */
package com.bridarex.baby4.activity

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.SpanUtils
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.SensitivityBean
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.DialogFactory
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import listener.DialogActionListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.ArrayList

class Baby4FaceMonitorActivity : BaseActivity2() {


    override fun getLayoutId(): Int {
        return R.layout.baby4_activity_face_monitor
    }

    override fun onPostInit() {
        super.onPostInit()

        // Clearing first keeps repeated calls from stacking duplicate entries. The index order
        // here must match the positions handled in onClick's interval dialog, which send 3, 10 and
        // 20.
        sensitivityList.clear()
        val interval1 = SensitivityBean("3" + getString(R.string.time_unit_minute), "")
        val interval2 = SensitivityBean("10" + getString(R.string.time_unit_minute), "")
        val interval3 = SensitivityBean("20" + getString(R.string.time_unit_minute), "")
        sensitivityList.add(interval1)
        sensitivityList.add(interval2)
        sensitivityList.add(interval3)
        // Paints the cached device state right away, before any reply to the GetAIMode request
        // sent in onResume arrives.
        refreshBlockState()
    }

    override fun onLayoutInit() {
        super.onLayoutInit()

        val perlMonitorLayout: TitleLayout = findViewById(R.id.titleLayout)
        alwaysLayout = findViewById(R.id.alwaysLayout)
        alwaysCheck = findViewById(R.id.alwaysCheck)
        sleepLayout = findViewById(R.id.sleepLayout)
        sleepCheck = findViewById(R.id.sleepCheck)
        mouthNorseCoverWarnLayout = findViewById(R.id.mouthNorseCoverWarnLayout)
        mouthNorseCoverWarnSwitch = findViewById(R.id.mouthNorseCoverWarnSwitch)
        faceCoverWarnLayout = findViewById(R.id.faceCoverWarnLayout)
        faceCoverWarnSwitch = findViewById(R.id.faceCoverWarnSwitch)
        pushIntervalLayout = findViewById(R.id.pushIntervalLayout)
        pushIntervalText = findViewById(R.id.pushInterval)
        alwaysTitle = findViewById(R.id.alwaysTitle)
        sleepTitle = findViewById(R.id.sleepTitle)
        mouthNorseCoverWarnTitle = findViewById(R.id.mouthNorseCoverWarnTitle)
        faceCoverWarnTitle = findViewById(R.id.faceCoverWarnTitle)
        pushIntervalTitle = findViewById(R.id.pushIntervalTitle)
        mouthNorseCoverWarnTips = findViewById(R.id.mouthNorseCoverWarnTips)
        faceCoverWarnTips = findViewById(R.id.faceCoverWarnTips)
        // In SpanUtils, a style setter applies to the text appended just before it. Only the
        // detection-distance fragment is tinted, and the text around it keeps the default colour.
        SpanUtils.with(mouthNorseCoverWarnTips)
            .append(resources.getString(R.string.mouth_norse_warn_tips1))
            .append(resources.getString(R.string.detection_distance_tips))
            .setForegroundColor(Color.parseColor("#FFEB8E8E"))
            .append(resources.getString(R.string.mouth_norse_warn_tips2)).create()
        SpanUtils.with(faceCoverWarnTips)
            .append(resources.getString(R.string.face_cover_warn_tips1))
            .append(resources.getString(R.string.detection_distance_tips))
            .setForegroundColor(Color.parseColor("#FFEB8E8E"))
            .append(resources.getString(R.string.face_cover_warn_tips2)).create()

        perlMonitorLayout.setOnClickListener(this)
        findViewById<TextView>(R.id.backToMain).setOnClickListener(::onBackToMainClick)
        // Registers this screen with Baby4App, which also handles the backToMain link set up just
        // above.
        Baby4App.addActivity(this)
        alwaysLayout?.setOnClickListener(this)
        sleepLayout?.setOnClickListener(this)
        mouthNorseCoverWarnLayout?.setOnClickListener(this)
        faceCoverWarnLayout?.setOnClickListener(this)
        pushIntervalLayout?.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.titleLayout -> {
                onBackPressedDispatcher.onBackPressed()
            }
            R.id.alwaysLayout -> {
                // The checkboxes change before the device answers. If the device reports a
                // different BLOCK_MODE later, commandRequest repaints and overrides this local
                // choice.
                setMonitorMode(0) // 0：全时间点 1.睡眠时段
                sendCommand("SET_BLOCK_MODE,0")
            }
            R.id.sleepLayout -> {
                // With no cached device data, the tap is ignored and the sleep-tracking state
                // can't be checked.
                val baby4Data = Baby4App.data ?: return
                // Sleep-period mode is chosen directly only when sleep tracking is not "0".
                // Otherwise the user is offered to turn tracking on first.
                if (baby4Data.SLEEP_TRACKING == "0") {
                    showSleepBlockDialog()
                } else {
                    setMonitorMode(1) // 0：全时间点 1.睡眠时段
                    sendCommand("SET_BLOCK_MODE,1")
                }
            }
            R.id.mouthNorseCoverWarnLayout -> {
                // The row, not the switch, gets the click, so the switch is flipped here. It must
                // flip before sendBlockType, because that method reads both switches to build the
                // combined value.
                mouthNorseCoverWarnSwitch?.let { it.isChecked = !it.isChecked }
                sendBlockType()
            }
            R.id.faceCoverWarnLayout -> {
                faceCoverWarnSwitch?.let { it.isChecked = !it.isChecked }
                sendBlockType()
            }
            R.id.pushIntervalLayout -> {
                // The current label is passed as the preselected entry. It matches a list title
                // because refreshBlockState builds the label the same way (value plus the minute
                // unit). A position outside 0..2 only dismisses the dialog, leaving the text
                // unchanged and sending nothing.
                DialogFactory.getInstance()
                    .createSensitivityDialog(
                        this,
                        getString(R.string.push_interval),
                        sensitivityList,
                        pushIntervalText?.text.toString(),
                        resources.getString(R.string.Cancel),
                        resources.getString(R.string.remind_light_save)
                    ) { dialog, pos ->
                        when (pos) {
                            0 -> {
                                pushIntervalText?.text = sensitivityList[0].title
                                sendCommand("SET_BLOCK_CD,3")
                            }
                            1 -> {
                                pushIntervalText?.text = sensitivityList[1].title
                                sendCommand("SET_BLOCK_CD,10")
                            }
                            2 -> {
                                pushIntervalText?.text = sensitivityList[2].title
                                sendCommand("SET_BLOCK_CD,20")
                            }
                        }
                        dialog.dismiss()
                    }.show()
            }
        }
    }

    /**
     * Encodes the two switches into one value: mouth/nose adds 1 and face adds 2. For example,
     * mouth on and face off gives 1, and both on gives 3. A switch that is null counts as off.
     */
    private fun sendBlockType() {
        var type: Int
        if (mouthNorseCoverWarnSwitch?.isChecked == true && faceCoverWarnSwitch?.isChecked == true) {
            // 同时开启
            type = 3
        } else if (mouthNorseCoverWarnSwitch?.isChecked == true && faceCoverWarnSwitch?.isChecked != true) {
            // 仅开启口鼻遮挡
            type = 1
        } else if (mouthNorseCoverWarnSwitch?.isChecked != true && faceCoverWarnSwitch?.isChecked == true) {
            // 仅开启面部遮挡
            type = 2
        } else {
            // 关闭
            type = 0
        }
        sendCommand("SET_BLOCK_TYPE,$type")
    }

    /**
     * On confirm, sleep tracking is enabled first, without waiting for a response. Then
     * sleep-period mode is selected and sent, the same as a direct tap on the sleep row.
     */
    private fun showSleepBlockDialog() {
        // 提示开启
        val openTipsDialog = CommonDialog.getOrCreate(this).setContentWithGravity(
            getString(R.string.open_sleep_block_tips),
            getColor(R.color.basis_black), Gravity.START
        ).setCancelText(getString(R.string.Cancel))
            .setConfirmTextAndColor(getString(R.string.open_sleep_block), getColor(R.color.growth_tips_color))
            .setPersistent(false)
            .setListener(object : DialogActionListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog) {
                    sendCommand("SLEEP_TRACKING,1", false)
                    setMonitorMode(1)
                    sendCommand("SET_BLOCK_MODE,1")
                    dialog.dismiss()
                }
            })
        openTipsDialog.show()
    }

    private var alwaysLayout: RelativeLayout? = null
    private var alwaysCheck: CheckBox? = null
    private var sleepLayout: RelativeLayout? = null
    private var sleepCheck: CheckBox? = null
    private var mouthNorseCoverWarnLayout: RelativeLayout? = null
    private var mouthNorseCoverWarnSwitch: SwitchCompat? = null
    private var faceCoverWarnLayout: RelativeLayout? = null
    private var faceCoverWarnSwitch: SwitchCompat? = null
    private var pushIntervalLayout: RelativeLayout? = null

    private var pushIntervalText: TextView? = null
    private var alwaysTitle: TextView? = null
    private var sleepTitle: TextView? = null
    private var mouthNorseCoverWarnTips: TextView? = null
    private var faceCoverWarnTips: TextView? = null
    private var mouthNorseCoverWarnTitle: TextView? = null
    private var faceCoverWarnTitle: TextView? = null
    private var pushIntervalTitle: TextView? = null
    /**
     * Holds exactly the three interval choices built in onPostInit. Only the title is filled in,
     * and it is used both as the dialog label and as the displayed text.
     */
    private val sensitivityList: MutableList<SensitivityBean> = ArrayList<SensitivityBean>()


    override fun onDestroy() {
        super.onDestroy()
        sensitivityList.clear()
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with the registration in onResume, so device replies are not
        // handled while the screen is in the background.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        Baby4App.setCurrentActivity(this)
        // The callback is registered before GetAIMode is sent, so the reply to that request is not
        // missed.
        attachRequests()
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("GetAIMode")
    }

    /**
     * cancelRequests runs before the early return, so it also runs when no data is cached.
     * BLOCK_MODE "0" means all times, and any other value, including an empty one, selects sleep
     * periods.
     */
    private fun refreshBlockState() {
        cancelRequests()
        val baby4Data = Baby4App.data ?: return
        if (baby4Data.BLOCK_MODE == "0") {
            setMonitorMode(0) // 0：全时间点 1.睡眠时段
        } else {
            setMonitorMode(1)
        }

        // Values "0" to "2" match the encoding in sendBlockType. Any other value, unknown ones
        // included, turns both switches on.
        when (baby4Data.BLOCK_TYPE) {
            "0" -> {
                mouthNorseCoverWarnSwitch?.isChecked = false
                faceCoverWarnSwitch?.isChecked = false
            }
            "1" -> {
                mouthNorseCoverWarnSwitch?.isChecked = true
                faceCoverWarnSwitch?.isChecked = false
            }
            "2" -> {
                mouthNorseCoverWarnSwitch?.isChecked = false
                faceCoverWarnSwitch?.isChecked = true
            }
            else -> {
                mouthNorseCoverWarnSwitch?.isChecked = true
                faceCoverWarnSwitch?.isChecked = true
            }
        }

        // For example, BLOCK_CD "10" shows as "10" followed by the minute unit, the same string as
        // the second interval title.
        pushIntervalText?.text = baby4Data.BLOCK_CD + getString(R.string.time_unit_minute)

        // Sleep-period mode is selected while sleep tracking is not "1", so the feature is
        // inactive. The option rows are disabled and greyed out, and the sleep title turns red
        // with a suffix. Because setMonitorMode ran above, the red here overrides its highlight
        // colour. The else branch restores the text but leaves setMonitorMode's colour.
        if (baby4Data.SLEEP_TRACKING != "1" && baby4Data.BLOCK_MODE != "0") {
            mouthNorseCoverWarnLayout?.isEnabled = false
            faceCoverWarnLayout?.isEnabled = false
            pushIntervalLayout?.isEnabled = false
            mouthNorseCoverWarnTitle?.setTextColor(getColor(R.color.basis_gray))
            faceCoverWarnTitle?.setTextColor(getColor(R.color.basis_gray))
            pushIntervalTitle?.setTextColor(getColor(R.color.basis_gray))
            sleepTitle?.let {
                it.setTextColor(getColor(R.color.doorbell_red))
                it.text = getString(R.string.sleep_monitor) + getString(R.string.invaliding)
            }
        } else {
            mouthNorseCoverWarnLayout?.isEnabled = true
            faceCoverWarnLayout?.isEnabled = true
            pushIntervalLayout?.isEnabled = true
            mouthNorseCoverWarnTitle?.setTextColor(getColor(R.color.basis_black))
            faceCoverWarnTitle?.setTextColor(getColor(R.color.basis_black))
            pushIntervalTitle?.setTextColor(getColor(R.color.basis_black))
            sleepTitle?.text = getString(R.string.sleep_monitor)
        }

    }

    /**
     * Any mode other than 0 is treated as sleep periods. The checkboxes are set in pairs, so
     * exactly one of them stays checked.
     */
    private fun setMonitorMode(mode: Int) {
        if (mode == 0) {
            // 全时间点
            alwaysCheck?.isChecked = true
            sleepCheck?.isChecked = false
            alwaysTitle?.setTextColor(getColor(R.color.growth_tips_color))
            sleepTitle?.setTextColor(getColor(R.color.basis_black))
        } else {
            alwaysCheck?.isChecked = false
            sleepCheck?.isChecked = true
            alwaysTitle?.setTextColor(getColor(R.color.basis_black))
            sleepTitle?.setTextColor(getColor(R.color.growth_tips_color))
        }

    }

    /**
     * Commands go to the device named by Baby4App's productId and deviceName. By default a
     * response is requested, and the showSleepBlockDialog confirm path is the only caller that
     * passes false.
     */
    fun sendCommand(command: String, needResp: Boolean = true) {
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.productId,
            Baby4App.deviceName,
            command,
            0,
            needResp
        )
    }

    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(info: String?) {
            // nothing to do
        }

        // Only payloads that pass the JSON check are merged, and anything else is dropped. The
        // repaint is launched on Dispatchers.Main, so view changes happen on the main thread
        // whatever thread delivers the callback. Because of lifecycleScope, it is dropped once the
        // activity is destroyed.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                lifecycleScope.launch(Dispatchers.Main) {
                    refreshBlockState()
                }
            }
        }

        override fun onDeviceMsgArrived(Id: String?, msg: ByteArray?, len: Int) {
            // nothing to do
        }

        override fun avDataRecvHandle(Id: String?, data: ByteArray?, size: Int) {
            // nothing to do
        }
    }

    /**
     * Used as a method reference for the backToMain text view, and its view argument is unused.
     */
    private fun onBackToMainClick(view: View) {
        Baby4App.backToMain()
    }
}
