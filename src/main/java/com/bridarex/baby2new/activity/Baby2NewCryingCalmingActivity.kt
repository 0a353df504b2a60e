/*
 * A settings screen for a device's crying detection and soothing. It shows the settings held in
 * Baby2NewApp.data and turns user actions into comma-separated command strings sent through
 * TencentIOT. On resume it registers commandCallback and sends "GetAIMode". Each JSON reply is
 * stored with Baby2NewApp.updateDeviceData, and message 99 is posted to a main-looper handler,
 * which calls refreshUi. On pause the callback is unregistered and queued messages are dropped.
 * Song choice goes through Baby2NewCalmingMusicActivity with request code 1. The startTime and
 * endTime strings are shared between refreshUi, the time picker and the SET_CRYDET_TIME command.
 */
package com.bridarex.baby2new.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import listener.DialogActionListener
import app.dialog2.WheelPickerDialog
import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DialogFactory
import com.blankj.utilcode.util.StringUtils
import androidx.core.content.ContextCompat
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT

class Baby2NewCryingCalmingActivity : BaseActivity2() {
    private var switchCrying: SwitchCompat? = null
    private var switchMusicAppeasing: SwitchCompat? = null
    private var sensitivityLayout: RelativeLayout? = null
    private var sensitivityText: TextView? = null
    private var autoPlayText: TextView? = null
    private var musicAppeasingText: TextView? = null
    private var defaultPlayText: TextView? = null
    private var sensitivityValueText: TextView? = null
    private var timeShowText: TextView?=null

    private var timeText:TextView?=null
    /**
     * Hold "HH:mm" strings. They are filled by refreshUi from CRYDET_TIME or by the picker's
     * confirm, and stay null until one of those runs. showTimeRangePicker turns them into the
     * wheels' starting indices.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * Wheel positions for the time picker. They are recomputed from startTime and endTime each
     * time the picker opens and overwritten on confirm.
     */
    private var startTimeIndex: Int = 0
    private var endTimeIndex: Int = 0
    private var timeLayout:LinearLayout?=null
    private var defaultPlayLayout: LinearLayout? = null

    override fun getLayoutId(): Int {
        return R.layout.baby2new_activity_crying_calming
    }

    /**
     * Looks up the views and sends clicks on five of them to onClick, with this activity as the
     * listener. The activity is also registered with Baby2NewApp so that backToMain can act on it.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        switchCrying = findViewById(R.id.switch_btn_crying)
        switchMusicAppeasing = findViewById(R.id.switch_music_appeasing)
        defaultPlayLayout = findViewById(R.id.change_default_play_layout)
        defaultPlayText = findViewById(R.id.change_default_play_tv)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityText = findViewById(R.id.tv_sensitivity)
        sensitivityValueText = findViewById(R.id.baby_tv_sensitivity)
        autoPlayText = findViewById(R.id.tv_auto_play)
        musicAppeasingText = findViewById(R.id.tv_music_appeasing)
        timeLayout = findViewById(R.id.ll_time)
        timeText = findViewById(R.id.tv_time)
        timeShowText = findViewById(R.id.tv_time_show)

        defaultPlayLayout?.setOnClickListener(this)
        switchCrying?.setOnClickListener(this)
        switchMusicAppeasing?.setOnClickListener(this)
        sensitivityLayout?.setOnClickListener(this)
        timeLayout?.setOnClickListener(this)

        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby2NewApp.backToMain()
        }

        initTitleLayout()
        Baby2NewApp.addActivity(this)
    }

    /**
     * Request code 1 matches the one passed when the song-picker row is clicked. The returned
     * title is always shown, but a command is sent only while the crying switch is checked. For
     * example, a returned "Lullaby" sends "BABY_CRY_APPEASE,1,Lullaby".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (1 == requestCode && Activity.RESULT_OK == resultCode) {
            if (data != null) {
                val songName = data.getStringExtra("song_name")
                defaultPlayText!!.text = songName
                if (switchCrying!!.isChecked) {
                    var commandType = ""
                    // Maps the localized labels back to device codes: the auto label becomes
                    // "auto" and the none label becomes "0". This is the reverse of refreshUi's
                    // CRY_APPEASE mapping, so the two must stay in step.
                    if (defaultPlayText!!.text.toString().trim { it <= ' ' } ==mContext.resources.getString(R.string.select_song_auto)){
                        commandType ="BABY_CRY_APPEASE,1,auto"
                    }else if (defaultPlayText!!.text.toString().trim { it <= ' ' } ==mContext.resources.getString(R.string.select_song_none)){
                        commandType = "BABY_CRY_APPEASE,1,0"
                    }else{
                        commandType = "BABY_CRY_APPEASE,1,${defaultPlayText!!.text.toString().trim { it <= ' ' }}"
                    }
                    if (isDeviceOnline()) {
                        sendCommand(commandType)
                    } else {
                        ToastUtil.showDefault(
                            mContext, mContext.resources.getString(
                                R.string.device_not_online_tips
                            )
                        )
                    }

                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * The callback is registered before "GetAIMode" is sent, so the device's reply can reach
     * commandRequest.
     */
    private fun refreshSettings() {
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("GetAIMode")
        attachRequests()
    }


    /**
     * Every command goes to the device named by Baby2NewApp.productId and deviceName. The result
     * of sendCmdSync is not checked, and the UI changes only when a reply arrives through
     * commandCallback.
     */
    private fun sendCommand(commandStr: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby2NewApp.productId,
            Baby2NewApp.deviceName,
            commandStr,
            0
        )
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.change_default_play_layout -> {
                if (isDeviceOnline()) {
                    val bundle = Bundle()
                    bundle.putString("song_name", defaultPlayText!!.text.toString().trim { it <= ' ' })
                    ActivityNavigator.startActivityForResult(
                        mContext,
                        Baby2NewCalmingMusicActivity::class.java,
                        bundle,
                        1
                    )
                } else {
                    ToastUtil.showDefault(
                        mContext, mContext.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }

            }

            // SwitchCompat toggles itself before its click listener runs, so !isChecked is the
            // state before the tap. Turning the switch on passes false, which sends enable
            // directly. Turning it off passes true, which asks for confirmation first.
            R.id.switch_btn_crying -> {
                if (isDeviceOnline()) {
                    onCryingSwitchChanged(!switchCrying!!.isChecked)
                } else {
                    ToastUtil.showDefault(
                        mContext, mContext.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }

            R.id.switch_music_appeasing -> {
                if (isDeviceOnline()) {
                    // isChecked is already the new state here. A null switch is also treated as
                    // on. If no song is shown, the appease command with "auto" is sent instead of
                    // MUSIC_APPEASING,1.
                    if (switchMusicAppeasing==null || switchMusicAppeasing!!.isChecked) {
                        if (TextUtils.isEmpty(defaultPlayText!!.text.toString().trim { it <= ' ' })){
                            val commandType = "BABY_CRY_APPEASE,1,auto"
                            sendCommand(commandType)
                            return
                        }
                        val commandType = "MUSIC_APPEASING,1"
                        sendCommand(commandType)
                    } else {
                        val commandType = "MUSIC_APPEASING,0"
                        sendCommand(commandType)
                    }

                } else {
                    ToastUtil.showDefault(
                        mContext, mContext.resources.getString(
                            R.string.device_not_online_tips
                        )
                    )
                }
            }

            // Unlike the other rows, this one is not gated by isDeviceOnline.
            R.id.rl_sensitivity -> {
                DialogFactory.getInstance().createThreeItemDialog(
                    mContext,
                    mContext.resources.getString(R.string.baby_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_high_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_low_sensitivity),
                    mContext.resources.getString(R.string.baby_setting_cry01_meter),
                    mContext.resources.getString(R.string.baby_setting_cry02_meter),
                    mContext.resources.getString(R.string.baby_setting_cry03_meter),
                    sensitivityValueText!!.text.toString(),
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.common_dialog_save)
                ) { dialog, type ->
                    when (type) {
                        // Dialog choices 1, 2 and 3 (high, medium, low) map to CRY_DETECT_SENSE
                        // values 2, 1 and 0, the reverse of refreshUi's mapping. The label is
                        // updated at once rather than waiting for a reply, and any other type only
                        // dismisses the dialog.
                        1 -> {
                            sensitivityValueText!!.text =
                                mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01)
                            sendCommand("CRY_DETECT_SENSE,2")
                        }

                        2 -> {
                            sensitivityValueText!!.text =
                                mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                            sendCommand("CRY_DETECT_SENSE,1")
                        }

                        3 -> {
                            sensitivityValueText!!.text =
                                mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01)
                            sendCommand("CRY_DETECT_SENSE,0")
                        }
                    }
                    dialog.dismiss()
                }.show()
            }

            R.id.ll_time -> {
                showTimeRangePicker()
            }
        }
    }

    // Message 99: device data was updated by a command response
    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            99 -> {
                dismissLoading()
                refreshUi()
            }

        }
        return true
    }

    // The online check is not performed; the device is always treated as online
    private fun isDeviceOnline(): Boolean {
        return true
    }

    /**
     * Enables or dims the four controls that depend on the crying switch. The crying switch itself
     * stays enabled so the feature can be turned back on. When disabled, the music switch gets the
     * disabled drawable and the labels turn gray; when enabled, they return to black.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        sensitivityLayout!!.isEnabled = enabled
        defaultPlayLayout!!.isEnabled = enabled
        switchMusicAppeasing!!.isEnabled = enabled
        timeLayout!!.isEnabled = enabled
        if (!enabled) {
            switchMusicAppeasing!!.setButtonDrawable(
                resources.getDrawableForDensity(
                    R.drawable.set_switch_disable,
                    TypedValue.DENSITY_DEFAULT,
                    null
                )
            )
            sensitivityText!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            autoPlayText!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            musicAppeasingText!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            timeText!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        } else {
            switchMusicAppeasing!!.setButtonDrawable(
                resources.getDrawableForDensity(
                    R.drawable.set_switch,
                    TypedValue.DENSITY_DEFAULT,
                    null
                )
            )
            sensitivityText!!.setTextColor(resources.getColor(R.color.basis_black, null))
            autoPlayText!!.setTextColor(resources.getColor(R.color.basis_black, null))
            musicAppeasingText!!.setTextColor(resources.getColor(R.color.basis_black, null))
            timeText!!.setTextColor(resources.getColor(R.color.basis_black, null))

        }
    }

    /**
     * Returns without touching any view when Baby2NewApp.data is null, for example before the
     * first reply. Otherwise it overwrites every control from the stored device values, so local
     * edits last only until the next reply.
     */
    private fun refreshUi() {
        val settings = Baby2NewApp.data ?: return
        val defaultSong = settings.CRY_APPEASE
        val cryingEnabled = settings.APPEASE
        val sensitivity = settings.CRY_DETECT_SENSE
        val appeaseMusicSwitch = settings.MUSIC_APPEASING
        val alarmTime = settings.CRYDET_TIME
        switchCrying!!.isChecked = TextUtils.equals("1", cryingEnabled)
        // Uses the same "1" test as the switch, so the dependent controls always follow the crying
        // switch.
        setControlsEnabled(TextUtils.equals("1", cryingEnabled))
        switchMusicAppeasing!!.isChecked = ("1"==appeaseMusicSwitch)
        // Device values "0", "1" and "2" mean low, medium and high. Any other value, including
        // empty, is shown as medium.
        when(sensitivity){
            "0"  ->{
                sensitivityValueText!!.text = mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01)
            }
            "1" -> {
                sensitivityValueText!!.text = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
            }
            "2" ->{
                sensitivityValueText!!.text = mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01)
            }else ->{
                sensitivityValueText!!.text = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
        }
        }

        // "auto" and "0" are device codes shown as localized labels. Any other value is shown as a
        // song title, including an empty one.
        if (defaultSong == "auto"){
            defaultPlayText!!.text = mContext.resources.getString(R.string.select_song_auto)
        }else if (defaultSong == "0"){
            defaultPlayText!!.text = mContext.resources.getString(R.string.select_song_none)
        }else{
            defaultPlayText!!.text = defaultSong
        }

        // For example, "22:00-06:00" sets start to "22:00" and end to "06:00" and is shown as is.
        // "00:00-24:00" normalizes the end to "00:00", matches the start and shows the all-day
        // label. The raw text is displayed, so "08:00-24:00" shows "24:00" while endTime holds
        // "00:00".
        if (alarmTime.contains("-")) {
            startTime = alarmTime.substringBefore("-")
            endTime = alarmTime.substringAfter("-")
            if (startTime == "24:00") {
                startTime = "00:00";
            }
            if (endTime == "24:00") {
                endTime = "00:00";
            }
            if (startTime == endTime) {
                timeShowText!!.text = mContext.resources.getString(R.string.timer_all_day)
            }else{
                timeShowText!!.text = alarmTime
            }
        }else{
            timeShowText!!.text = mContext.resources.getString(R.string.timer_all_day)
        }
    }

    /**
     * The parameter is the switch state before the tap. false, meaning it was off and is now on,
     * sends BABY_CRY_APPEASE with flag 1 at once. true, meaning it is now off, only sends flag 0
     * after the user confirms.
     */
    private fun onCryingSwitchChanged(enabled: Boolean) {
        if (!enabled) {
            var tempType = ""
            if (defaultPlayText!!.text.toString().trim { it <= ' ' } ==mContext.resources.getString(R.string.select_song_auto)){
                tempType = "BABY_CRY_APPEASE,1,auto"
            }else if (defaultPlayText!!.text.toString().trim { it <= ' ' } ==mContext.resources.getString(R.string.select_song_none)){
                tempType = "BABY_CRY_APPEASE,1,0"
            }
            else{
                tempType = "BABY_CRY_APPEASE,1,${defaultPlayText!!.text.toString().trim { it <= ' ' }}"
            }
            sendCommand(tempType)
            setControlsEnabled(true)
        } else {
            val msgTitle = mContext.resources.getString(R.string.baby_dialog_crying_tips)
            val promptLeft =
                mContext.resources.getString(R.string.Cancel)
            val promptRight =
                mContext.resources.getString(R.string.confirm)
            CommonDialog.getOrCreate(mContext)
                .setContentAndColor(
                    msgTitle,
                    mContext.resources.getColor(R.color.basis_black, null)
                )
                .setCancelTextAndColor(
                    promptLeft,
                    mContext.resources.getColor(R.color.basis_gray, null)
                )
                .setConfirmTextAndColor(
                    promptRight,
                    mContext.resources.getColor(R.color.color_remove, null)
                ).setPersistent(true).setListener(object : DialogActionListener {
                    // When the user cancels, the switch is already unchecked from the tap. The
                    // else branch therefore puts it back on and re-enables the controls, so the UI
                    // again matches the device.
                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                        if (switchCrying != null && switchCrying!!.isChecked) {
                            switchCrying!!.isChecked = false
                            setControlsEnabled(false)
                        }else{
                            switchCrying!!.isChecked = true
                            setControlsEnabled(true)
                        }
                    }

                    // Sends flag 0 together with the current song code, so turning the feature off
                    // keeps the chosen song, for example "BABY_CRY_APPEASE,0,auto".
                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        var commandRemove = ""
                        if (defaultPlayText!!.text.toString().trim { it <= ' ' } ==mContext.resources.getString(R.string.select_song_auto)){
                            commandRemove = "BABY_CRY_APPEASE,0,auto"
                        }else if (defaultPlayText!!.text.toString().trim { it <= ' ' } ==mContext.resources.getString(R.string.select_song_none)){
                            commandRemove = "BABY_CRY_APPEASE,0,0"
                        }
                        else{
                            commandRemove = "BABY_CRY_APPEASE,0,${defaultPlayText!!.text.toString().trim { it <= ' ' }}"
                        }
                        sendCommand(commandRemove)
                        setControlsEnabled(false)
                    }
                }).show()
        }
    }

    /**
     * Shows the start/end time picker for the crying detection period.
     */
    private fun showTimeRangePicker() {
        // The two wheels use different DateTimeHelper lookups and lists: getTimeSlots on the left
        // and getTimeSlotsCopy on the right. Each wheel must be given an index into its own list.
        startTimeIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endTimeIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        val wheelPickerDialog = WheelPickerDialog.create(mContext
        ).setTitles(
            StringUtils.getString(R.string.baby_work_time_start_time),
            StringUtils.getString(R.string.baby_work_time_end_time),
            ContextCompat.getColor(mContext, R.color.dialog_title_color)
        ).setCancelButton(
            StringUtils.getString(R.string.common_dialog_cancel),
            ContextCompat.getColor(mContext, R.color.dialog_cancel_color)
        ).setConfirmButton(
            StringUtils.getString(R.string.common_dialog_confirm),
            ContextCompat.getColor(mContext, R.color.dialog_confirm_color)
        ).setData(
            DateTimeHelper.getTimeSlots(),
            DateTimeHelper.getTimeSlotsCopy(),
            startTimeIndex,
            endTimeIndex
        ).setListener(object : WheelPickerDialog.OnPickListener {
            override fun onCancel(dialog: Dialog) {
                dialog.dismiss()
            }

            override fun onConfirm(
                dialog: Dialog,
                leftData: String,
                rightData: String,
                startIndex: Int,
                endIndex: Int
            ) {
                startTimeIndex = startIndex
                endTimeIndex = endIndex
                startTime = leftData
                endTime = rightData
                dialog.dismiss()
                val showTimeStr: String = startTime + "-" + endTime

                // The label reads all day when start equals end or the range is 00:00 to 24:00.
                // The command still carries the picked values, for example
                // "SET_CRYDET_TIME,00:00,24:00". Otherwise "21:00" and "07:00" show "21:00-07:00"
                // and send "SET_CRYDET_TIME,21:00,07:00". The label uses "-" while the command
                // uses ",".
                if (startTime != endTime && !(startTime == "00:00" && endTime == "24:00")) {
                    timeShowText!!.text = showTimeStr
                } else {
                    timeShowText!!.text = mContext.resources.getString(R.string.timer_all_day)
                }
                val tempType  = "SET_CRYDET_TIME," + startTime + "," + endTime
                sendCommand(tempType)
            }
        })
        wheelPickerDialog.show(mContext)
    }

    private fun initTitleLayout() {
        val layout = findViewById<TitleLayout>(R.id.titleLayout)
        layout.setOnLeftViewClickListener {
            finish()
        }
    }

    /**
     * Removing all callbacks and messages drops any queued 99 message, so refreshUi does not run
     * while paused. Because onResume registers again and re-requests, each return to the
     * foreground reloads the settings.
     */
    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // Registration happens in onResume rather than onCreate, so every resume, including a
        // return from the song picker, resends "GetAIMode".
        Baby2NewApp.setCurrentActivity(this)
        refreshSettings()
    }
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(s: String?, bytes: ByteArray?, i: Int) {}
        override fun onDeviceMsgArrived(s: String?, bytes: ByteArray?, i: Int) {}
        override fun onInfoSEI(s: String?) {}
        // Only commandRequest acts, and replies that are not JSON are ignored. The view update is
        // posted to the main-looper handler instead of being done here, so refreshUi works on
        // views on the main thread whatever thread the callback runs on.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2NewApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }
    }

    private val messageCallback = Handler.Callback { msg ->
        handleMessage(msg)
    }

    /**
     * Kotlin initializes properties in declaration order, so messageCallback must be declared
     * above this line. Otherwise the Handler would be built with a null callback.
     */
    private val handler = Handler(Looper.getMainLooper(), messageCallback)

}
