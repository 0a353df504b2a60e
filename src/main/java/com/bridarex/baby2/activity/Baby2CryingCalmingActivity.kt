/*
 * Lets the user view and change a device's cry-calming settings: the main calming switch, music
 * calming, cry-detection sensitivity, the song played and the daily time window for detection. On
 * resume it registers a TencentIOT command callback and sends GetAIMode. Each reply that is JSON
 * is stored through Baby2App.updateDeviceData, and a message 99 on a main-looper handler then
 * redraws the screen from Baby2App.data. User edits go out as comma-separated command strings
 * through sendCommand, and the on-screen song label is read back to build later commands. onPause
 * unregisters the callback and drops queued messages, so replies arriving while paused are not
 * applied to the screen.
 */
package com.bridarex.baby2.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import listener.DialogActionListener
import app.dialog2.WheelPickerDialog
import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

/**
 * Views are looked up in onLayoutInit, so every method below that dereferences them with !! relies
 * on that having run first.
 */
class Baby2CryingCalmingActivity : BaseActivity2() {
    var switchCrying: SwitchCompat? = null
    var switchMusicAppeasing: SwitchCompat? = null
    var sensitivityLayout: RelativeLayout? = null
    var sensitivityLabel: TextView? = null
    var autoPlayText: TextView? = null
    var musicAppeasingText: TextView? = null
    var defaultPlayText: TextView? = null
    var sensitivityValue: TextView? = null
    var timeValueText: TextView? = null
    var timeLabel: TextView? = null
    /**
     * Start and end of the detection window as HH:MM strings, filled from device data in
     * updateUiFromData or from the picker; a 24:00 from the device is stored as 00:00.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * Wheel positions of startTime and endTime, recomputed from those strings each time the picker
     * opens and overwritten by the picked positions on confirm.
     */
    private var startIndex = 0
    private var endIndex = 0
    var timeLayout: LinearLayout? = null
    var defaultPlayLayout: LinearLayout? = null

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_crying_calming
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        switchCrying = findViewById(R.id.switch_btn_crying)
        switchMusicAppeasing = findViewById(R.id.switch_music_appeasing)
        defaultPlayLayout = findViewById(R.id.change_default_play_layout)
        defaultPlayText = findViewById(R.id.change_default_play_tv)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityLabel = findViewById(R.id.tv_sensitivity)
        sensitivityValue = findViewById(R.id.baby_tv_sensitivity)
        autoPlayText = findViewById(R.id.tv_auto_play)
        musicAppeasingText = findViewById(R.id.tv_music_appeasing)
        timeLayout = findViewById(R.id.ll_time)
        timeLabel = findViewById(R.id.tv_time)
        timeValueText = findViewById(R.id.tv_time_show)
        
        // Set click listeners
        defaultPlayLayout?.setOnClickListener(this)
        switchCrying?.setOnClickListener(this)
        switchMusicAppeasing?.setOnClickListener(this)
        sensitivityLayout?.setOnClickListener(this)
        timeLayout?.setOnClickListener(this)
        
        // Back to main button
        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby2App.backToMain()
        }
        
        // Setup title layout
        setupTitleLayout()
        
        // Register this activity with Baby2App
        Baby2App.addActivity(this)
    }
    
    private fun setupTitleLayout() {
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener {
            finish()
        }
    }

    /**
     * Message 99 is the only one acted on: commandCallback posts it after new device data is
     * stored, and it runs cancelRequests and then updateUiFromData. Returning true marks every
     * message as handled.
     */
    private val handlerCallback = Handler.Callback { msg ->
        if (msg.what == 99) {
            cancelRequests()
            updateUiFromData()
        }
        true
    }

    /**
     * Bound to the main looper, so updateUiFromData, which touches views, runs on the UI thread
     * whatever thread the TencentIOT callback arrives on.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(deviceId: String?) {
        }

        override fun avDataRecvHandle(deviceId: String?, data: ByteArray?, len: Int) {
        }

        // Only payloads that JsonUtil accepts as JSON are stored in Baby2App and trigger a redraw;
        // other strings are dropped without notice.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(deviceId: String?, data: ByteArray?, len: Int) {
        }
    }

    /**
     * Every setting change goes through here as a comma-separated string such as
     * CRY_DETECT_SENSE,2, addressed to the device named by Baby2App.productId and
     * Baby2App.deviceName.
     */
    private fun sendCommand(command: String) {
        TencentIOT.instance.sendCmdSync(Baby2App.productId, Baby2App.deviceName, command, 0)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with registerCallback in onResume, so the callback is registered only while the
        // activity is resumed; removing all handler messages also discards a pending 99 so the
        // screen is not redrawn while paused.
        TencentIOT.instance.unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby2App.setCurrentActivity(this)
        initCallbacksAndQuery()
    }

    /**
     * Runs on every resume and registers for replies before sending GetAIMode, so the answer to
     * that query cannot arrive before the callback is in place.
     */
    private fun initCallbacksAndQuery() {
        TencentIOT.instance.registerCallback(commandCallback)
        sendCommand("GetAIMode")
        attachRequests()
    }

    private fun isDeviceOnline(): Boolean {
        return true
    }

    /**
     * Greys out or restores the settings that depend on cry calming, and swaps the music switch
     * drawable between set_switch and set_switch_disable. switchCrying itself is not disabled
     * here, so the user can always turn the feature back on.
     */
    fun setControlsEnabled(enabled: Boolean) {
        sensitivityLayout!!.isEnabled = enabled
        defaultPlayLayout!!.isEnabled = enabled
        switchMusicAppeasing!!.isEnabled = enabled
        timeLayout!!.isEnabled = enabled
        if (!enabled) {
            switchMusicAppeasing!!.buttonDrawable = resources.getDrawableForDensity(R.drawable.set_switch_disable, 0, null)
            sensitivityLabel!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            autoPlayText!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            musicAppeasingText!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            timeLabel!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        } else {
            switchMusicAppeasing!!.buttonDrawable = resources.getDrawableForDensity(R.drawable.set_switch, 0, null)
            sensitivityLabel!!.setTextColor(resources.getColor(R.color.basis_black, null))
            autoPlayText!!.setTextColor(resources.getColor(R.color.basis_black, null))
            musicAppeasingText!!.setTextColor(resources.getColor(R.color.basis_black, null))
            timeLabel!!.setTextColor(resources.getColor(R.color.basis_black, null))
        }
    }

    /**
     * Redraws the screen from Baby2App.data and does nothing if it is null. Device values are
     * strings: "1" means on for APPEASE and MUSIC_APPEASING, and any other value means off.
     */
    fun updateUiFromData() {
        val data = Baby2App.data ?: return
        
        // Get data from Baby2Data
        val songSetting = data.CRY_APPEASE
        val cryingSwitch = data.APPEASE
        val sensitivity = data.CRY_DETECT_SENSE
        val musicAppeasingSwitch = data.MUSIC_APPEASING
        val timeRange = data.CRYDET_TIME

        // Update UI based on data
        switchCrying!!.isChecked = TextUtils.equals("1", cryingSwitch)
        // The dependent rows follow the main switch, so with APPEASE not equal to "1" they are
        // disabled and greyed.
        setControlsEnabled(TextUtils.equals("1", cryingSwitch))
        switchMusicAppeasing!!.isChecked = ("1" == musicAppeasingSwitch)
        
        // Device sensitivity codes map 0 to low, 1 to medium and 2 to high; an unknown or missing
        // code is shown as medium.
        when (sensitivity) {
            "0" -> sensitivityValue!!.text = mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01)
            "1" -> sensitivityValue!!.text = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
            "2" -> sensitivityValue!!.text = mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01)
            else -> sensitivityValue!!.text = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
        }
        
        // CRY_APPEASE is "auto", "0" for no song, or a song name shown as is; onSwitchToggled and
        // onActivityResult reverse this by comparing the label against the same two localized
        // strings.
        if (songSetting == "auto") {
            defaultPlayText!!.text = mContext.resources.getString(R.string.select_song_auto)
        } else if (songSetting == "0") {
            defaultPlayText!!.text = mContext.resources.getString(R.string.select_song_none)
        } else {
            defaultPlayText!!.text = songSetting
        }
        
        // For "00:00-24:00" the end becomes 00:00, equals the start, and the label reads all day.
        // Without a hyphen the label also reads all day, and startTime and endTime keep whatever
        // they held before.
        if (timeRange.contains("-")) {
            startTime = timeRange.substringBefore("-")
            endTime = timeRange.substringAfter("-")
            if (startTime == "24:00") {
                startTime = "00:00"
            }
            if (endTime == "24:00") {
                endTime = "00:00"
            }
            if (startTime == endTime) {
                timeValueText!!.text = mContext.resources.getString(R.string.timer_all_day)
            } else {
                // The label shows the string as received, so "08:00-24:00" is displayed unchanged
                // while endTime is cached as 00:00.
                timeValueText!!.text = timeRange
            }
        } else {
            timeValueText!!.text = mContext.resources.getString(R.string.timer_all_day)
        }
    }

    /**
     * The base class sees the click first; then the five settings rows are told apart by view id.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.change_default_play_layout -> {
                if (isDeviceOnline()) {
                    val bundle = Bundle()
                    val songName = defaultPlayText!!.text.toString().trim()
                    bundle.putString("song_name", songName)
                    mContext.startActivityForResult(Intent(mContext, Baby2CalmingMusicActivity::class.java).putExtras(bundle), 1)
                } else {
                    ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_btn_crying -> {
                if (isDeviceOnline()) {
                    // SwitchCompat toggles its checked state before the click listener runs, so
                    // negating isChecked passes the state the switch had before the tap: false
                    // means the user is turning calming on.
                    onSwitchToggled(!switchCrying!!.isChecked)
                } else {
                    ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_music_appeasing -> {
                if (isDeviceOnline()) {
                    // isChecked is already the new state here, and a null switch counts as on.
                    // Turning music on with an empty song label sends BABY_CRY_APPEASE,1,auto
                    // instead of MUSIC_APPEASING,1.
                    if (switchMusicAppeasing?.isChecked != false) {
                        val musicName = defaultPlayText!!.text.toString().trim()
                        if (TextUtils.isEmpty(musicName)) {
                            sendCommand("BABY_CRY_APPEASE,1,auto")
                        } else {
                            sendCommand("MUSIC_APPEASING,1")
                        }
                    } else {
                        sendCommand("MUSIC_APPEASING,0")
                    }
                } else {
                    ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.rl_sensitivity -> {
                // Dialog rows run high, medium, low, so row 1 sends device code 2 and row 3 sends
                // 0, the reverse order of the codes read in updateUiFromData. The label changes
                // before the device answers, and a later data reply redraws it from device values.
                // Any other index only dismisses the dialog.
                val choiceDialogUtil = DialogFactory.getInstance()
                val title = mContext.resources.getString(R.string.baby_sensitivity)
                val highText = mContext.resources.getString(R.string.doorbell_setting_high_sensitivity)
                val midText = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity)
                val lowText = mContext.resources.getString(R.string.doorbell_setting_low_sensitivity)
                val highDescription = mContext.resources.getString(R.string.baby_setting_cry01_meter)
                val midDescription = mContext.resources.getString(R.string.baby_setting_cry02_meter)
                val lowDescription = mContext.resources.getString(R.string.baby_setting_cry03_meter)
                val currentValue = sensitivityValue!!.text.toString()
                val cancelText = resources.getString(R.string.Cancel)
                val confirmText = resources.getString(R.string.common_dialog_save)
                
                choiceDialogUtil.createThreeItemDialog(mContext, title, highText, midText, lowText, highDescription, midDescription, lowDescription, currentValue, cancelText, confirmText) { _dialogView, _selectedIndex ->
                    when (_selectedIndex) {
                        1 -> {
                            sensitivityValue!!.text = mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01)
                            sendCommand("CRY_DETECT_SENSE,2")
                        }
                        2 -> {
                            sensitivityValue!!.text = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                            sendCommand("CRY_DETECT_SENSE,1")
                        }
                        3 -> {
                            sensitivityValue!!.text = mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01)
                            sendCommand("CRY_DETECT_SENSE,0")
                        }
                    }
                    _dialogView.dismiss()
                }.show()
            }
            R.id.ll_time -> {
                showTimeRangePicker()
            }
        }
    }

    /**
     * isChecked is the switch state before the tap. Turning on sends BABY_CRY_APPEASE,1 with the
     * current song at once; turning off asks for confirmation first, and only onConfirm sends the
     * 0 form.
     */
    fun onSwitchToggled(isChecked: Boolean) {
        if (!isChecked) {
            val songName = defaultPlayText!!.text.toString().trim()
            // The label is mapped back to the device value: the auto string becomes auto, the none
            // string becomes 0, and any other text is sent as the song name, for example
            // BABY_CRY_APPEASE,1,Rain.
            if (songName != mContext.resources.getString(R.string.select_song_auto)) {
                if (songName == mContext.resources.getString(R.string.select_song_none)) {
                    sendCommand("BABY_CRY_APPEASE,1,0")
                } else {
                    sendCommand("BABY_CRY_APPEASE,1,$songName")
                }
            } else {
                sendCommand("BABY_CRY_APPEASE,1,auto")
            }
            setControlsEnabled(true)
        } else {
            val dialogMessage = mContext.resources.getString(R.string.baby_dialog_crying_tips)
            val cancelText = mContext.resources.getString(R.string.Cancel)
            val confirmText = mContext.resources.getString(R.string.confirm)
            
            CommonDialog.getOrCreate(mContext)
                .setTitleAndColor(dialogMessage, mContext.resources.getColor(R.color.basis_black, null))
                .setCancelTextAndColor(cancelText, mContext.resources.getColor(R.color.basis_gray, null))
                .setConfirmTextAndColor(confirmText, mContext.resources.getColor(R.color.color_remove, null))
                .setPersistent(false)
                .setListener(object : DialogActionListener {
                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                        // Cancel undoes the tap: the switch was already toggled off, so it is
                        // normally unchecked here and is set back to checked with its controls
                        // enabled.
                        if (switchCrying?.isChecked == true) {
                            switchCrying!!.isChecked = false
                            setControlsEnabled(false)
                        } else {
                            switchCrying!!.isChecked = true
                            setControlsEnabled(true)
                        }
                    }

                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        val songName = defaultPlayText!!.text.toString().trim()
                        if (songName != mContext.resources.getString(R.string.select_song_auto)) {
                            if (songName == mContext.resources.getString(R.string.select_song_none)) {
                                sendCommand("BABY_CRY_APPEASE,0,0")
                            } else {
                                sendCommand("BABY_CRY_APPEASE,0,$songName")
                            }
                        } else {
                            sendCommand("BABY_CRY_APPEASE,0,auto")
                        }
                        setControlsEnabled(false)
                    }
                })
                .show()
        }
    }

    fun showTimeRangePicker() {
        // The pickers open at the cached times, so the wheels start from the last device data or
        // the last confirmed pick.
        startIndex = DateTimeHelper.indexOfTimeSlot(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        
        val wheelPickerDialog = WheelPickerDialog.create(mContext)
            .setTitles(StringUtils.getString(R.string.baby_work_time_start_time), 
                      StringUtils.getString(R.string.baby_work_time_end_time), 
                      ColorUtils.getColor(R.color.dialog_title_color))
            .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel), 
                            ColorUtils.getColor(R.color.dialog_cancel_color))
            .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm), 
                             ColorUtils.getColor(R.color.dialog_confirm_color))
        
        val startTimes = DateTimeHelper.getTimeSlots()
        val endTimes = DateTimeHelper.getTimeSlotsCopy()
        wheelPickerDialog.setData(startTimes, endTimes, startIndex, endIndex)
            .setListener(object : WheelPickerDialog.OnPickListener {
                // The picked times replace the cache and the label before the command goes out;
                // equal start and end, or 00:00 to 24:00, both display as all day.
                override fun onConfirm(dialog: Dialog, leftData: String, rightData: String, leftIndex: Int, rightIndex: Int) {
                    this@Baby2CryingCalmingActivity.startIndex = leftIndex
                    this@Baby2CryingCalmingActivity.endIndex = rightIndex
                    startTime = leftData
                    endTime = rightData
                    dialog.dismiss()
                    val timeRange = "$startTime-$endTime"
                    if (startTime == endTime || (startTime == "00:00" && endTime == "24:00")) {
                        timeValueText!!.text = mContext.resources.getString(R.string.timer_all_day)
                    } else {
                        timeValueText!!.text = timeRange
                    }
                    // The device takes the two times comma-separated, while the label uses a
                    // hyphen: picking 22:00 and 06:00 shows 22:00-06:00 and sends
                    // SET_CRYDET_TIME,22:00,06:00.
                    val sendTime = "$startTime,$endTime"
                    sendCommand("SET_CRYDET_TIME,$sendTime")
                }

                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }
            }).show(mContext)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 matches the song picker launch in onClick.
        // A missing extra leaves the label empty.
        if (1 == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            val songName = data.getStringExtra("song_name")
            defaultPlayText!!.text = songName
            // With calming off only the label changes; the chosen song reaches the device later,
            // when onSwitchToggled turns calming on and reads the same label.
            if (switchCrying!!.isChecked) {
                val currentSongName = defaultPlayText!!.text.toString().trim()
                // Same label-to-value mapping as in onSwitchToggled, applied to the label just
                // set, so picking the auto entry sends BABY_CRY_APPEASE,1,auto.
                val commandToSend = if (currentSongName != mContext.resources.getString(R.string.select_song_auto)) {
                    if (currentSongName == mContext.resources.getString(R.string.select_song_none)) {
                        "BABY_CRY_APPEASE,1,0"
                    } else {
                        "BABY_CRY_APPEASE,1,$currentSongName"
                    }
                } else {
                    "BABY_CRY_APPEASE,1,auto"
                }
                if (isDeviceOnline()) {
                    sendCommand(commandToSend)
                } else {
                    ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
