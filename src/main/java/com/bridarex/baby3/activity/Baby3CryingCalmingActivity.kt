/*
 * Shows and edits a baby device's cry-calming settings: calming on crying, the default song, music
 * appeasing, cry-detection sensitivity and the detection time window. Each user action becomes a
 * comma-separated text command that sendCommand passes to TencentIOT for Baby3App's product and
 * device. Device state flows the other way. On resume the screen registers commandCallback and
 * sends "GetAIMode". Any JSON that reaches the callback is stored through
 * Baby3App.updateDeviceData, and message 99 is posted to a main-looper handler, which calls
 * refreshFromData to repaint the views. onPause unregisters the callback and drops queued
 * messages. startTime and endTime are shared between refreshFromData, which parses them, and the
 * time picker, which reads and overwrites them.
 */
package com.bridarex.baby3.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.dialog2.WheelPickerDialog
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import listener.DialogActionListener
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.blankj.utilcode.util.StringUtils
import androidx.core.content.ContextCompat
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby3CryingCalmingActivity : BaseActivity2() {
    private var switchCrying: SwitchCompat? = null
    private var switchMusicAppeasing: SwitchCompat? = null
    private var defaultPlayLayout: LinearLayout? = null
    private var defaultPlayText: TextView? = null
    private var sensitivityLayout: RelativeLayout? = null
    private var sensitivityLabel: TextView? = null
    private var sensitivityValue: TextView? = null
    private var autoPlayLabel: TextView? = null
    private var musicAppeasingLabel: TextView? = null
    private var timeLayout: LinearLayout? = null
    private var timeLabel: TextView? = null
    private var timeValue: TextView? = null
    /**
     * "HH:MM" strings for the detection window. They stay null until refreshFromData finds a dash
     * in CRYDET_TIME or the picker is confirmed.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * Wheel positions for the time picker. showTimePicker recomputes them from startTime and
     * endTime each time the picker opens, and the picker overwrites them on confirm.
     */
    private var startIndex = 0
    private var endIndex = 0

    override fun getLayoutId(): Int = R.layout.baby3_activity_crying_calming

    /**
     * Binds the views once. Every clickable control except the back-to-main text and the title's
     * left view is routed to onClick through this activity as its listener.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        switchCrying = findViewById(R.id.switch_btn_crying)
        switchMusicAppeasing = findViewById(R.id.switch_music_appeasing)
        defaultPlayLayout = findViewById(R.id.change_default_play_layout)
        defaultPlayText = findViewById(R.id.change_default_play_tv)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityLabel = findViewById(R.id.tv_sensitivity)
        sensitivityValue = findViewById(R.id.baby_tv_sensitivity)
        autoPlayLabel = findViewById(R.id.tv_auto_play)
        musicAppeasingLabel = findViewById(R.id.tv_music_appeasing)
        timeLayout = findViewById(R.id.ll_time)
        timeLabel = findViewById(R.id.tv_time)
        timeValue = findViewById(R.id.tv_time_show)
        defaultPlayLayout?.setOnClickListener(this)
        switchCrying?.setOnClickListener(this)
        switchMusicAppeasing?.setOnClickListener(this)
        sensitivityLayout?.setOnClickListener(this)
        timeLayout?.setOnClickListener(this)
        findViewById<TextView>(R.id.backToMain).setOnClickListener { onBackToMainClick(it) }
        initTitleLayout()
        Baby3App.addActivity(this)
    }
    private fun initTitleLayout() {
        findViewById<TitleLayout>(R.id.titleLayout).setOnLeftViewClickListener { onTitleLeftClick(it) }
    }

    /**
     * Request code 1 and the "song_name" extra match the launch of Baby3CalmingMusicActivity in
     * onClick. The label always takes the chosen name, but a command is sent only while the crying
     * switch is checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (1 == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            val songName = data.getStringExtra("song_name")
            defaultPlayText!!.text = songName
            if (switchCrying!!.isChecked) {
                val trimmedText = defaultPlayText!!.text.toString().trim()
                // Maps the shown label to the command's song argument: the localized "auto" label
                // becomes auto, the "none" label becomes 0, and anything else is sent as the text
                // itself. For example, a song "Lullaby" gives "BABY_CRY_APPEASE,1,Lullaby".
                val commandParam = if (trimmedText == mContext.resources.getString(R.string.select_song_auto)) {
                    "1,auto"
                } else if (defaultPlayText!!.text.toString().trim() == mContext.resources.getString(R.string.select_song_none)) {
                    "1,0"
                } else {
                    "1,$trimmedText"
                }
                if (isOnline) {
                    sendCommand("BABY_CRY_APPEASE,$commandParam")
                } else {
                    ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.change_default_play_layout -> if (isOnline) {
                val bundle = Bundle()
                bundle.putString("song_name", defaultPlayText!!.text.toString().trim())
                ActivityNavigator.startActivityForResult(mContext, Baby3CalmingMusicActivity::class.java, bundle, 1)
            } else {
                ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
            }

            R.id.switch_btn_crying -> if (isOnline) {
                // SwitchCompat has already flipped its checked state when the click listener runs.
                // A switch that now reads unchecked therefore means the user is turning calming
                // off, so turningOff is true.
                onCryingToggled(!switchCrying!!.isChecked)
            } else {
                ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
            }

            R.id.switch_music_appeasing -> if (isOnline) {
                // isChecked is again the state just toggled to, and a null switch is treated as
                // on. When turning on with an empty song label, the code sends the calming command
                // with auto instead of MUSIC_APPEASING,1.
                if (switchMusicAppeasing == null || switchMusicAppeasing!!.isChecked) {
                    if (TextUtils.isEmpty(defaultPlayText!!.text.toString().trim())) {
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

            R.id.rl_sensitivity -> {
                val highText = mContext.resources.getString(R.string.doorbell_setting_high_sensitivity)
                val mediumText = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity)
                val lowText = mContext.resources.getString(R.string.doorbell_setting_low_sensitivity)
                val highDetail = mContext.resources.getString(R.string.baby_setting_cry01_meter)
                val mediumDetail = mContext.resources.getString(R.string.baby_setting_cry02_meter)
                val lowDetail = mContext.resources.getString(R.string.baby_setting_cry03_meter)
                // The dialog is given the current sensitivity label as its preselected value and
                // returns which as 1, 2 or 3 for high, medium or low.
                DialogFactory.getInstance().createThreeItemDialog(mContext, mContext.resources.getString(R.string.baby_sensitivity),
                    highText, mediumText, lowText, highDetail, mediumDetail, lowDetail, sensitivityValue!!.text.toString(),
                    resources.getString(R.string.Cancel), resources.getString(R.string.common_dialog_save)) { dialog, which ->
                    when (which) {
                        1 -> {
                            sensitivityValue!!.text = mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01)
                            // Device levels run opposite to the dialog order: high is 2, medium is
                            // 1 and low is 0. This is the same mapping refreshFromData reads back.
                            // Any other which value only dismisses the dialog.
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
                    dialog.dismiss()
                }.show()
            }

            R.id.ll_time -> showTimePicker()
            else -> {}
        }
    }

    /**
     * Every device write on this screen goes through here. The command string is a name followed
     * by comma-separated arguments, sent with the product and device names held by Baby3App.
     */
    private fun sendCommand(command: String) {
        TencentIOT.instance
            .sendCmdSync(Baby3App.productId, Baby3App.deviceName, command, 0)
    }

    private fun onBackToMainClick(view: View) {
        Baby3App.backToMain()
    }

    private fun onTitleLeftClick(view: View) {
        this@Baby3CryingCalmingActivity.finish()
    }

    private val isOnline: Boolean
        get() = true

    // Switching on is applied directly; switching off asks for confirmation first
    private fun onCryingToggled(turningOff: Boolean) {
        // Turning on: the song argument is encoded the same way as in onActivityResult, with flag
        // 1. The dependent controls are then enabled straight away, without waiting for the device
        // to report back.
        if (!turningOff) {
            val trimmedText = defaultPlayText!!.text.toString().trim()
            val autoText = mContext.resources.getString(R.string.select_song_auto)
            if (trimmedText != autoText) {
                val noneText = defaultPlayText!!.text.toString().trim()
                val noneString = mContext.resources.getString(R.string.select_song_none)
                if (noneText == noneString) {
                    sendCommand("BABY_CRY_APPEASE,1,0")
                } else {
                    val songName = defaultPlayText!!.text.toString().trim()
                    sendCommand("BABY_CRY_APPEASE,1,$songName")
                }
            } else {
                sendCommand("BABY_CRY_APPEASE,1,auto")
            }
            updateControlsEnabled(true)
            return
        }
        // Turning off: nothing is sent until the user confirms in the dialog.
        val tipsText = mContext.resources.getString(R.string.baby_dialog_crying_tips)
        val cancelText = mContext.resources.getString(R.string.Cancel)
        val confirmText = mContext.resources.getString(R.string.confirm)
        val confirmListener = object: DialogActionListener {
            override fun onCancel(dialog: Dialog) {
                dialog.dismiss()
                // This path runs only after the click left the switch unchecked, so cancelling
                // normally takes the else branch. That branch re-checks the switch and re-enables
                // the controls, undoing the visual toggle.
                if (switchCrying != null && switchCrying!!.isChecked) {
                    switchCrying!!.isChecked = false
                    updateControlsEnabled(false)
                } else {
                    switchCrying!!.isChecked = true
                    updateControlsEnabled(true)
                }
            }

            // Sends the same song encoding as switching on but with flag 0. For example, an auto
            // selection gives "BABY_CRY_APPEASE,0,auto". The dependent controls are then greyed
            // out.
            override fun onConfirm(dialog: Dialog) {
                dialog.dismiss()
                if (defaultPlayText!!.text.toString().trim() != mContext.resources.getString(R.string.select_song_auto)) {
                    if (defaultPlayText!!.text.toString().trim() == mContext.resources.getString(R.string.select_song_none)) {
                        sendCommand("BABY_CRY_APPEASE,0,0")
                    } else {
                        val songName = defaultPlayText!!.text.toString().trim()
                        sendCommand("BABY_CRY_APPEASE,0,$songName")
                    }
                } else {
                    sendCommand("BABY_CRY_APPEASE,0,auto")
                }
                updateControlsEnabled(false)
            }
        }
        CommonDialog.getOrCreate(mContext).setContentAndColor(tipsText, mContext.resources.getColor(R.color.basis_black, null)).setCancelTextAndColor(cancelText, mContext.resources.getColor(R.color.basis_gray, null)).setConfirmTextAndColor(confirmText, mContext.resources.getColor(R.color.color_remove, null)).setPersistent(false).setListener(confirmListener).show()
    }

    /**
     * Enables or disables the four controls that depend on calming being on, and swaps the music
     * switch drawable and label colours to match. Disabled views receive no clicks, so their
     * onClick branches are unreachable while calming is off.
     */
    private fun updateControlsEnabled(isEnabled: Boolean) {
        sensitivityLayout!!.isEnabled = isEnabled
        defaultPlayLayout!!.isEnabled = isEnabled
        switchMusicAppeasing!!.isEnabled = isEnabled
        timeLayout!!.isEnabled = isEnabled
        if (!isEnabled) {
            switchMusicAppeasing!!.buttonDrawable = resources.getDrawableForDensity(R.drawable.set_switch_disable, 0, null)
            sensitivityLabel!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            autoPlayLabel!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            musicAppeasingLabel!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            timeLabel!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        } else {
            switchMusicAppeasing!!.buttonDrawable = resources.getDrawableForDensity(R.drawable.set_switch, 0, null)
            sensitivityLabel!!.setTextColor(resources.getColor(R.color.basis_black, null))
            autoPlayLabel!!.setTextColor(resources.getColor(R.color.basis_black, null))
            musicAppeasingLabel!!.setTextColor(resources.getColor(R.color.basis_black, null))
            timeLabel!!.setTextColor(resources.getColor(R.color.basis_black, null))
        }
    }

    private fun refreshFromData() {
        // Returns without touching the views when Baby3App holds no device data yet. The fields
        // read below are the device's string values, where "1" means on.
        val data = Baby3App.data ?: return
        val defaultPlay = data.CRY_APPEASE
        val crying = data.APPEASE
        val cryDetectSense = data.CRY_DETECT_SENSE
        val musicAppeasing = data.MUSIC_APPEASING
        val cryDetectTime = data.CRYDET_TIME
        switchCrying!!.isChecked = TextUtils.equals("1", crying)
        updateControlsEnabled(TextUtils.equals("1", crying))
        switchMusicAppeasing!!.isChecked = "1" == musicAppeasing
        // Values "0", "1" and "2" map to low, medium and high. Any other value, including a
        // missing one, shows medium.
        when (cryDetectSense) {
            "0" -> sensitivityValue!!.text = mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01)
            "1" -> sensitivityValue!!.text = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
            "2" -> sensitivityValue!!.text = mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01)
            else -> sensitivityValue!!.text = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
        }
        // This is the inverse of the command encoding: the device values "auto" and "0" are shown
        // as the localized auto and none labels, and any other value is shown as the song name.
        if (defaultPlay == "auto") {
            defaultPlayText!!.text = mContext.resources.getString(R.string.select_song_auto)
        } else if (defaultPlay == "0") {
            defaultPlayText!!.text = mContext.resources.getString(R.string.select_song_none)
        } else {
            defaultPlayText!!.text = defaultPlay
        }
        // CRYDET_TIME is expected as "start-end". "24:00" is normalised to "00:00", so
        // "00:00-24:00" ends up with equal ends and shows as all day, while "08:00-20:00" is shown
        // unchanged. Without a dash the label reads all day, and startTime and endTime keep their
        // previous values.
        if (cryDetectTime.contains("-")) {
            startTime = cryDetectTime.substringBefore("-")
            endTime = cryDetectTime.substringAfter("-")
            if (startTime == "24:00") {
                startTime = "00:00"
            }
            if (endTime == "24:00") {
                endTime = "00:00"
            }
            if (startTime == endTime) {
                timeValue!!.text = mContext.resources.getString(R.string.timer_all_day)
            } else {
                timeValue!!.text = cryDetectTime
            }
        } else {
            timeValue!!.text = mContext.resources.getString(R.string.timer_all_day)
        }
    }

    private fun showTimePicker() {
        // The start index comes from indexOfHourMinute and the end index from indexOfTimeSlot. The
        // two wheels are also filled by two different helper lists.
        startIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        val timeListener = object: WheelPickerDialog.OnPickListener {
            override fun onCancel(dialog: Dialog) {
                dialog.dismiss()
            }

            override fun onConfirm(dialog: Dialog, leftData: String, rightData: String, leftIndex: Int, rightIndex: Int) {
                startIndex = leftIndex
                endIndex = rightIndex
                startTime = leftData
                endTime = rightData
                dialog.dismiss()
                // Equal ends, or exactly 00:00 to 24:00, show as all day. For example, "22:00" to
                // "06:00" shows "22:00-06:00".
                val timeText = if (startTime != endTime && (startTime != "00:00" || endTime != "24:00")) {
                    "$startTime-$endTime"
                } else {
                    mContext.resources.getString(R.string.timer_all_day)
                }
                timeValue!!.text = timeText
                // The command always carries the raw picked strings, even when the label reads all
                // day, as in "SET_CRYDET_TIME,00:00,24:00".
                sendCommand("SET_CRYDET_TIME,$startTime,$endTime")
            }
        }
        val title1 = StringUtils.getString(R.string.baby_work_time_start_time)
        val title2 = StringUtils.getString(R.string.baby_work_time_end_time)
        val titleColor = ContextCompat.getColor(mContext, R.color.dialog_title_color)
        val cancelText = StringUtils.getString(R.string.common_dialog_cancel)
        val cancelColor = ContextCompat.getColor(mContext, R.color.dialog_cancel_color)
        val confirmText = StringUtils.getString(R.string.common_dialog_confirm)
        val confirmColor = ContextCompat.getColor(mContext, R.color.dialog_confirm_color)
        val wheel1Data = DateTimeHelper.getTimeSlots()
        val wheel2Data = DateTimeHelper.getTimeSlotsCopy()
        WheelPickerDialog.create(mContext)
            .setTitles(title1, title2, titleColor)
            .setCancelButton(cancelText, cancelColor)
            .setConfirmButton(confirmText, confirmColor)
            .setData(wheel1Data, wheel2Data, startIndex, endIndex)
            .setListener(timeListener)
            .show(mContext)
    }

    /**
     * Only commandRequest does work here, and payloads that are not JSON are ignored. The view
     * refresh is not done in the callback; it is posted to the main-looper handler so the views
     * are changed on the main thread.
     */
    private val commandCallback = object: TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby3App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun avDataRecvHandle(channelName: String?, type: ByteArray?, timestamp: Int) {
        }

        override fun onDeviceMsgArrived(deviceName: String?, data: ByteArray?, length: Int) {
        }

        override fun onInfoSEI(channelName: String?) {
        }
    }

    private val handlerCallback = Handler.Callback { handleMessage(it) }
    /**
     * The handler is bound to the main looper, so handleMessage and refreshFromData run on the UI
     * thread whichever thread posted the message.
     */
    private val handler: Handler = Handler(Looper.getMainLooper(), handlerCallback)

    // 99: new device state arrived, refresh the settings shown
    private fun handleMessage(message: Message): Boolean {
        if (message.what == 99) {
            // cancelRequests runs before each refresh and is paired with attachRequests, which is
            // called when the callback is registered.
            cancelRequests()
            refreshFromData()
        }
        // Returning true marks every message as handled, so the Handler's own handleMessage is
        // never reached.
        return true
    }

    /**
     * Unregistering stops device updates while the screen is not in front. Clearing the queue
     * drops any pending 99 message, so no refresh runs after the pause.
     */
    override fun onPause() {
        super.onPause()
        TencentIOT.instance.unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs on every return to the screen, so the callback is registered again and fresh state is
     * requested each time.
     */
    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
        registerCommandCallback()
    }

    private fun registerCommandCallback() {
        // The callback is registered before GetAIMode is sent, so a reply that comes back through
        // commandRequest has a listener waiting for it.
        TencentIOT.instance.registerCallback(commandCallback)
        sendCommand("GetAIMode")
        attachRequests()
    }
}
