/*
 * Settings screen for the device. It shows values from SmartFrameApp.deviceDataInfo and sends the
 * user's changes through SmartFrameApp.sendCommand. initData binds the current value and then
 * observes later ones, and every update goes through bindInfo. bindInfo also caches the parsed
 * wake-up interval and validity hours that the time picker starts from. Volume and auto-images
 * changes go out as commands. Renaming uses Router with resultLauncher and reads the new name from
 * the result extras. The device-info, share and instruction rows open other screens.
 */
package com.bridarex.smart_frame.activity

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.device.x5web.WebActivity
import com.bridarex.device_share.activity.DeviceShareManageActivity
import com.bridarex.smart_frame.R
import com.bridarex.smart_frame.base.SmartFrameApp
import com.bridarex.smart_frame.data.DeviceDataInfo
import com.bridarex.smart_frame.utils.CmdType
import resource.ResourceUtils

class SmartFrameSettingActivity : BaseActivity2() {

    private var timerLayout: RelativeLayout? = null
    private var validTimeLayout: RelativeLayout? = null
    private var deviceNameView: AppCompatTextView? = null
    private var timerView: AppCompatTextView? = null
    private var validTimeView: AppCompatTextView? = null
    private var volumeBar: SeekBar? = null
    private var volumeView: AppCompatTextView? = null
    private var firmwareView: AppCompatTextView? = null
    private var imagesAutoSwitch: SwitchCompat? = null
    private var shareLayout: RelativeLayout? = null

    private var deviceInfo: DeviceDataInfo? = null
    /**
     * This is the value the picker receives for the wake-up interval. bindInfo replaces it and
     * falls back to 4 when the device value is null or not an integer.
     */
    private var wakeupInterval = 1
    /**
     * This is the value the picker receives for voice validity. bindInfo falls back to 12 when the
     * device value is null or not an integer.
     */
    private var validHours = 12

    /**
     * The launcher is assigned in initView and used by onDeviceNameClick, so it must exist before
     * any rename click.
     */
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>

    override fun getLayoutResId(): Int = R.layout.smart_frame_activity_setting

    override fun initData() {
        super.initData()
        SmartFrameApp.deviceDataInfo.value?.let { bindInfo(it) }
        SmartFrameApp.deviceDataInfo.observe(this) { refreshInfo(it) }
        // The share row is visible only when deviceType is 0. If shareLayout has not been found
        // yet, the safe call changes nothing.
        shareLayout?.visibility = if (SmartFrameApp.deviceType == 0) View.VISIBLE else View.GONE
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarColor(R.color.color_F6)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.color_F6)
            .navigationBarDarkIcon(true)
            .autoDarkModeEnable(true, 0.2f)
            .init()
    }

    override fun initView() {
        super.initView()
        // The Activity Result API requires registration before the activity is started, so the
        // launcher is registered here rather than when the user clicks.
        resultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            this::onDeviceNameResult
        )

        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            onBackClicked(it)
        }

        volumeBar = findViewById(R.id.volumeBar)
        volumeView = findViewById(R.id.volumeView)
        volumeBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress changes during a drag are ignored, so each drag sends a single VOL command,
            // from onStopTrackingTouch.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = Unit

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                volumeView?.text = "${seekBar.progress}"
                // The volume level is passed in the interval argument.
                SmartFrameApp.sendCommand(mContext, CmdType.VOL, interval = seekBar.progress)
            }
        })

        timerLayout = findViewById(R.id.timerLayout)
        validTimeLayout = findViewById(R.id.validTimeLayout)
        deviceNameView = findViewById(R.id.deviceNameView)
        timerView = findViewById(R.id.timerView)
        validTimeView = findViewById(R.id.validTimeView)
        firmwareView = findViewById(R.id.firmwareVersion)
        imagesAutoSwitch = findViewById(R.id.imagesAutoSwitch)

        timerLayout?.setOnClickListener { onTimerClick(it) }
        validTimeLayout?.setOnClickListener { onValidTimeClick(it) }
        findViewById<RelativeLayout>(R.id.deviceInfoLayout)?.setOnClickListener { onDeviceInfoClick(it) }
        // shareLayout is kept as a field so that initData can set its visibility.
        shareLayout = findViewById<RelativeLayout>(R.id.shareLayout)?.apply {
            setOnClickListener { onShareClick(it) }
        }
        imagesAutoSwitch?.setOnClickListener { onImagesAutoSwitchClick(it) }
        findViewById<RelativeLayout>(R.id.imagesAutoLayout)?.setOnClickListener {
            onImagesAutoRowClick(it)
        }
        findViewById<RelativeLayout>(R.id.deviceNameLayout)?.setOnClickListener {
            onDeviceNameClick(it)
        }
        findViewById<RelativeLayout>(R.id.instructionLayout)?.setOnClickListener {
            onInstructionClick(it)
        }
    }

    fun isNeedLogin(): Boolean = false

    private fun refreshInfo(info: DeviceDataInfo?) {
        info?.let { bindInfo(it) }
    }

    private fun onDeviceNameResult(result: ActivityResult) {
        // A result with no data or no extras leaves the name unchanged. If the "deviceName" key is
        // missing, an empty string is stored and shown.
        result.data?.extras?.let {
            SmartFrameApp.deviceName = it.getString("deviceName", "")
            deviceNameView?.text = SmartFrameApp.deviceName
        }
    }

    private fun onBackClicked(view: View) {
        finish()
    }

    private fun onTimerClick(view: View) {
        requestTimerUpdate()
    }

    private fun onValidTimeClick(view: View) {
        showValuePicker(false)
    }

    private fun onDeviceInfoClick(view: View) {
        ActivityNavigator.startActivity(this, SmartFrameDeviceInfoActivity::class.java, null)
    }

    private fun onShareClick(view: View) {
        ActivityNavigator.startActivity(this, DeviceShareManageActivity::class.java, null)
    }

    private fun onImagesAutoSwitchClick(view: View) {
        // The switch has already toggled itself when this click arrives, so its current isChecked
        // is the new state to send.
        SmartFrameApp.sendCommand(this, CmdType.IMAGES_AUTO, enableOnline = imagesAutoSwitch?.isChecked == true)
    }

    private fun onImagesAutoRowClick(view: View) {
        // The row flips the switch in code and then sends the new state. Setting isChecked does
        // not fire the switch's click listener, so only one command goes out.
        imagesAutoSwitch?.apply { isChecked = !isChecked }
        SmartFrameApp.sendCommand(this, CmdType.IMAGES_AUTO, enableOnline = imagesAutoSwitch?.isChecked == true)
    }

    private fun onDeviceNameClick(view: View) {
        Router.navigateToRenameDevice(
            this,
            202,
            ResourceUtils.getString(R.string.device_name),
            SmartFrameApp.deviceId,
            SmartFrameApp.deviceName,
            "",
            resultLauncher
        )
    }

    private fun onInstructionClick(view: View) {
        WebActivity.start(
            this,
            "https://www.vendor.example/ai-album-user-guide.html"
        )
    }

    private fun bindInfo(info: DeviceDataInfo) {
        deviceInfo = info
        // A null value gives 4, and a non-numeric string makes toInt throw, which the catch also
        // turns into 4. For example, "6" gives 6 and "6h" gives 4.
        wakeupInterval = try {
            info.wakeup_interval?.toInt() ?: 4
        } catch (_: Exception) {
            4
        }
        validHours = try {
            info.voice_validity?.toInt() ?: 12
        } catch (_: Exception) {
            12
        }

        timerView?.text = "" + wakeupInterval.toString() + ResourceUtils.getString(R.string.time_unit_hour)
        validTimeView?.text = "" + validHours.toString() + ResourceUtils.getString(R.string.time_unit_hour)
        // The seek bar falls back to 0 when the volume is missing or not numeric, while the label
        // shows the raw string.
        volumeBar?.progress = info.speaker_volume?.toIntOrNull() ?: 0
        volumeView?.text = info.speaker_volume
        firmwareView?.text = "" + "v" + info.version
        // Only the exact string "1" turns the switch on.
        imagesAutoSwitch?.isChecked = info.images_auto == "1"
        deviceNameView?.text = SmartFrameApp.deviceName
    }

    /**
     * The default argument makes the timer row edit the wake-up interval. The validity row calls
     * showValuePicker(false) directly.
     */
    private fun requestTimerUpdate(isWakeupInterval: Boolean = true) {
        showValuePicker(isWakeupInterval)
    }

    private fun showValuePicker(isWakeupInterval: Boolean) {
        val current = if (isWakeupInterval) wakeupInterval else validHours
        // The cached value for the chosen field is passed in, and the callback keeps the same flag
        // so the picked value goes back to that field.
        SmartFrameApp.showTimePicker(this, current, isWakeupInterval) { value ->
            applyPickedValue(isWakeupInterval, value)
        }
    }

    /**
     * Only the cached field and its label are updated here, so the next picker opens at the value
     * just picked.
     */
    private fun applyPickedValue(isWakeupInterval: Boolean, value: Int) {
        if (isWakeupInterval) {
            wakeupInterval = value
            timerView?.text = "" + value.toString() + ResourceUtils.getString(R.string.time_unit_hour)
        } else {
            validHours = value
            validTimeView?.text = "" + value.toString() + ResourceUtils.getString(R.string.time_unit_hour)
        }
    }
}
