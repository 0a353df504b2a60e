/*
 * Settings screen for a baby monitor's crying-response features: the cry-triggered appeasement
 * switch, the music-appeasing switch, the song to play, detection sensitivity and the daily
 * detection time window. User actions become comma-separated text commands, which sendCommand
 * hands to TencentIOT.sendCmdSync. Device state flows the other way. commandCallback stores each
 * JSON report in Baby2PlusApp and posts message 99 to a main-looper handler, and that handler
 * calls updateFromData to redraw the switches, labels and time text. onResume registers the
 * callback and asks for state with GetAIMode, while onPause unregisters it and drops pending
 * messages, so refreshes only happen while the screen is in the foreground.
 */
package com.bridarex.baby2plus.activity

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
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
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
import app.dialog2.WheelPickerDialog
import listener.DialogActionListener

/**
 * Views are kept as nullable fields that onLayoutInit fills in, and the many !! accesses below
 * depend on that having run first.
 */
class Baby2PlusCryingCalmingActivity : BaseActivity2() {
    private var cryingSwitch: SwitchCompat? = null
    private var musicAppeasingSwitch: SwitchCompat? = null
    private var sensitivityLayout: RelativeLayout? = null
    private var sensitivityLabel: TextView? = null
    private var autoPlayLabel: TextView? = null
    private var musicAppeasingLabel: TextView? = null
    private var defaultPlayText: TextView? = null
    private var sensitivityValue: TextView? = null
    private var timeShowText: TextView? = null
    private var timeLabel: TextView? = null
    /**
     * Bounds of the detection window as "HH:MM" text. They are set from the device report in
     * updateFromData or from the time picker, and stay null until one of those happens; a device
     * value of 24:00 is stored as 00:00.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * Wheel positions for the two bounds. They are recomputed from startTime and endTime each time
     * the picker opens, and overwritten when the user confirms.
     */
    private var startTimeIndex = 0
    private var endTimeIndex = 0
    private var timeLayout: LinearLayout? = null
    private var defaultPlayLayout: LinearLayout? = null

    /**
     * Receives device messages; only commandRequest acts on them, and the audio/video and info
     * hooks are empty.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onInfoSEI(id: String?) {
        }

        override fun avDataRecvHandle(id: String?, data: ByteArray?, type: Int) {
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, type: Int) {
        }

        // Payloads that are not JSON are dropped. A JSON payload is merged into the shared device
        // data, and the refresh is posted as message 99 to the main-looper handler, so view
        // updates run on the main thread whatever thread delivers this call.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }
    }

    /**
     * Every command-sending action checks this gate, and because it returns true those actions
     * always go on to send.
     */
    private fun isDeviceOnline(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_crying_calming
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        cryingSwitch = findViewById(R.id.switch_btn_crying)
        musicAppeasingSwitch = findViewById(R.id.switch_music_appeasing)
        defaultPlayLayout = findViewById(R.id.change_default_play_layout)
        defaultPlayText = findViewById(R.id.change_default_play_tv)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityLabel = findViewById(R.id.tv_sensitivity)
        sensitivityValue = findViewById(R.id.baby_tv_sensitivity)
        autoPlayLabel = findViewById(R.id.tv_auto_play)
        musicAppeasingLabel = findViewById(R.id.tv_music_appeasing)
        timeLayout = findViewById(R.id.ll_time)
        timeLabel = findViewById(R.id.tv_time)
        timeShowText = findViewById(R.id.tv_time_show)
        defaultPlayLayout?.setOnClickListener(this)
        cryingSwitch?.setOnClickListener(this)
        musicAppeasingSwitch?.setOnClickListener(this)
        sensitivityLayout?.setOnClickListener(this)
        timeLayout?.setOnClickListener(this)
        val backToMain = findViewById<TextView>(R.id.backToMain)
        backToMain.setOnClickListener { goToMainPage(it) }
        initTitleBar()
        Baby2PlusApp.addActivity(this)
    }

    private fun initTitleBar() {
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener { view -> finishOnTitleLeft(view) }
    }

    private fun finishOnTitleLeft(view: View) {
        finish()
    }

    private fun goToMainPage(v: View?) {
        Baby2PlusApp.backToMain()
    }

    /**
     * Handles the song picker started from onClick with request code 1. The returned song name is
     * always shown, but the choice is pushed to the device only when cry appeasement is on. The
     * auto label maps to "BABY_CRY_APPEASE,1,auto" and the none label to "BABY_CRY_APPEASE,1,0";
     * any other text is sent as is, so a song called Lullaby gives "BABY_CRY_APPEASE,1,Lullaby".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (1 == requestCode && Activity.RESULT_OK == resultCode && data != null) {
            val name = data.getStringExtra("song_name")
            defaultPlayText!!.setText(name)
            if (cryingSwitch!!.isChecked) {
                val cmd: String
                val autoText = mContext.resources.getString(R.string.select_song_auto)
                val defaultPlayText1 = defaultPlayText!!.text.toString().trim { it <= ' ' }
                if (defaultPlayText1 == autoText) {
                    cmd = "BABY_CRY_APPEASE,1,auto"
                } else {
                    val noneText = mContext.resources.getString(R.string.select_song_none)
                    val defaultPlayText2 = defaultPlayText!!.text.toString().trim { it <= ' ' }
                    cmd = if (defaultPlayText2 == noneText) {
                        "BABY_CRY_APPEASE,1,0"
                    } else {
                        "BABY_CRY_APPEASE,1," + defaultPlayText2
                    }
                }
                if (isDeviceOnline()) {
                    sendCommand(cmd)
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
            R.id.change_default_play_layout -> {
                if (!isDeviceOnline()) {
                    ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                    return
                }
                // The picker receives the currently shown song under song_name, and request code 1
                // routes its result back to onActivityResult.
                val bundle = Bundle()
                val playText = defaultPlayText!!.text.toString().trim { it <= ' ' }
                bundle.putString("song_name", playText)
                ActivityNavigator.startActivityForResult(
                    mContext,
                    Baby2PlusCalmingMusicActivity::class.java,
                    bundle,
                    1
                )
            }

            // CompoundButton has already toggled isChecked when the click listener runs, so
            // !isChecked is the state before the tap; true means the user just switched
            // appeasement off.
            R.id.switch_btn_crying -> {
                if (isDeviceOnline()) {
                    onCryingSwitchChanged(!cryingSwitch!!.isChecked)
                } else {
                    ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                }
            }

            // Here isChecked is already the new state. Turning music on sends MUSIC_APPEASING,1,
            // except that with no song label shown it sends BABY_CRY_APPEASE,1,auto instead.
            // Turning it off sends MUSIC_APPEASING,0.
            R.id.switch_music_appeasing -> {
                if (isDeviceOnline()) {
                    if (musicAppeasingSwitch == null || musicAppeasingSwitch!!.isChecked) {
                        val text = defaultPlayText!!.text.toString().trim { it <= ' ' }
                        if (TextUtils.isEmpty(text)) {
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

            // Offers high, medium and low with their distance hints and passes the current
            // sensitivity label along; the chosen position goes to onSensitivitySelected.
            R.id.rl_sensitivity -> {
                val dialog2 = DialogFactory.getInstance()
                dialog2.createThreeItemDialog(
                    mContext,
                    mContext.resources.getString(R.string.baby_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_high_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_low_sensitivity),
                    mContext.resources.getString(R.string.baby_setting_cry01_meter),
                    mContext.resources.getString(R.string.baby_setting_cry02_meter),
                    mContext.resources.getString(R.string.baby_setting_cry03_meter),
                    sensitivityValue!!.text.toString(),
                    resources.getString(R.string.Cancel),
                    resources.getString(R.string.common_dialog_save)
                ) { dialog, checkedItemPosition ->
                    onSensitivitySelected(dialog, checkedItemPosition)
                }.show()
            }

            R.id.ll_time -> {
                showTimePicker()
            }
        }
    }

    /**
     * Receives the switch state from before the tap. If appeasement was on, the switch now reads
     * off and a persistent dialog appears. Because the switch is already unchecked, confirm sets
     * it back on and re-enables the controls without sending anything, while cancel sends
     * BABY_CRY_APPEASE,0 with the song and greys the controls out. If appeasement was off, it is
     * turned on at once with BABY_CRY_APPEASE,1 and the song.
     */
    private fun onCryingSwitchChanged(newState: Boolean) {
        if (newState) {
            val content = mContext.resources.getString(R.string.baby_dialog_crying_tips)
            val cancel = mContext.resources.getString(R.string.Cancel)
            val confirm = mContext.resources.getString(R.string.confirm)
            CommonDialog.getOrCreate(mContext)
                .setContentAndColor(content, mContext.resources.getColor(R.color.basis_black, null))
                .setCancelTextAndColor(cancel, mContext.resources.getColor(R.color.basis_gray, null))
                .setConfirmTextAndColor(confirm, mContext.resources.getColor(R.color.color_remove, null))
                .setPersistent(true)
                .setListener(object : DialogActionListener {
                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        if (cryingSwitch != null && cryingSwitch!!.isChecked) {
                            cryingSwitch!!.setChecked(false)
                            applyEnabledState(false)
                        } else {
                            cryingSwitch!!.setChecked(true)
                            applyEnabledState(true)
                        }
                    }

                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                        var cmd: String? = null
                        // Same song mapping as in onActivityResult, with flag 0: auto stays auto,
                        // the none label becomes 0, and any other label is sent as its text.
                        if (defaultPlayText!!.text.toString().trim { it <= ' ' } != mContext.resources.getString(R.string.select_song_auto)) {
                            if (defaultPlayText!!.text.toString().trim { it <= ' ' } == mContext.resources.getString(R.string.select_song_none)) {
                                cmd = "BABY_CRY_APPEASE,0,0"
                            } else {
                                cmd = "BABY_CRY_APPEASE,0," + defaultPlayText!!.text.toString().trim { it <= ' ' }
                            }
                        } else {
                            cmd = "BABY_CRY_APPEASE,0,auto"
                        }
                        sendCommand(cmd!!)
                        applyEnabledState(false)
                    }
                }).show()
        } else {
            // Switch was off: turn appeasement on with the shown song, mapped as in
            // onActivityResult.
            var cmd: String?
            if (defaultPlayText!!.text.toString().trim { it <= ' ' } == mContext.resources.getString(R.string.select_song_auto)) {
                cmd = "BABY_CRY_APPEASE,1,auto"
            } else if (defaultPlayText!!.text.toString().trim { it <= ' ' } == mContext.resources.getString(R.string.select_song_none)) {
                cmd = "BABY_CRY_APPEASE,1,0"
            } else {
                cmd = "BABY_CRY_APPEASE,1," + defaultPlayText!!.text.toString().trim { it <= ' ' }
            }
            sendCommand(cmd!!)
            applyEnabledState(true)
        }
    }

    /**
     * Position 1 (high) sends CRY_DETECT_SENSE,2, position 2 (medium) sends 1 and position 3 (low)
     * sends 0, so higher sensitivity sends a larger value. Any other position only dismisses the
     * dialog.
     */
    private fun onSensitivitySelected(dialog: Dialog, index: Int) {
        when (index) {
            1 -> {
                sensitivityValue!!.setText(mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01))
                sendCommand("CRY_DETECT_SENSE,2")
            }
            2 -> {
                sensitivityValue!!.setText(mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01))
                sendCommand("CRY_DETECT_SENSE,1")
            }
            3 -> {
                sensitivityValue!!.setText(mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01))
                sendCommand("CRY_DETECT_SENSE,0")
            }
        }
        dialog.dismiss()
    }

    private fun showTimePicker() {
        // Turns the stored bounds into wheel positions; start and end are looked up with different
        // DateTimeHelper functions.
        startTimeIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endTimeIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        val builder = WheelPickerDialog.create(mContext)
            .setTitles(
                StringUtils.getString(R.string.baby_work_time_start_time), StringUtils.getString(R.string.baby_work_time_end_time),
                ContextCompat.getColor(mContext, R.color.dialog_title_color)
            )
            .setCancelButton(
                StringUtils.getString(R.string.common_dialog_cancel), ContextCompat.getColor(
                    mContext,
                    R.color.dialog_cancel_color
                )
            )
            .setConfirmButton(
                StringUtils.getString(R.string.common_dialog_confirm), ContextCompat.getColor(
                    mContext,
                    R.color.dialog_confirm_color
                )
            )
        // The start wheel uses getTimeSlots and the end wheel uses getTimeSlotsCopy, each opened
        // at the index computed above.
        val picker = builder.setData(DateTimeHelper.getTimeSlots(), DateTimeHelper.getTimeSlotsCopy(), startTimeIndex, endTimeIndex)
            .setListener(object : WheelPickerDialog.OnPickListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                // The parameter names shadow the index fields, hence the this@ qualification when
                // the picked values are stored.
                override fun onConfirm(
                    dialog: Dialog,
                    startTimeStr: String,
                    endTimeStr: String,
                    startTimeIndex: Int,
                    endTimeIndex: Int
                ) {
                    this@Baby2PlusCryingCalmingActivity.startTimeIndex = startTimeIndex
                    this@Baby2PlusCryingCalmingActivity.endTimeIndex = endTimeIndex
                    this@Baby2PlusCryingCalmingActivity.startTime = startTimeStr
                    this@Baby2PlusCryingCalmingActivity.endTime = endTimeStr
                    dialog.dismiss()
                    // Equal bounds, or 00:00 to 24:00, are shown as all day. Otherwise, picking
                    // 08:00 and 20:00 shows "08:00-20:00" and sends "SET_CRYDET_TIME,08:00,20:00".
                    val displayTime = "$startTime-$endTime"
                    if (startTime == endTime || startTime == "00:00" && endTime == "24:00") {
                        timeShowText!!.setText(mContext.resources.getString(R.string.timer_all_day))
                    } else {
                        timeShowText!!.setText(displayTime)
                    }
                    val cmd = "SET_CRYDET_TIME,$startTime,$endTime"
                    sendCommand(cmd)
                }
            })
        picker.show(mContext)
    }

    /**
     * Every command leaves through here, addressed to the device whose productId and deviceName
     * Baby2PlusApp's companion holds.
     */
    private fun sendCommand(cmd: String) {
        val iot = TencentIOT.getInstance()
        val data = Baby2PlusApp.Companion
        iot.sendCmdSync(data.productId, data.deviceName, cmd, 0)
    }

    /**
     * Enables or greys out the controls that depend on cry appeasement: the sensitivity row, the
     * song row, the music switch and the time row. It also swaps the music switch artwork and sets
     * four label colours. The appeasement switch itself is not touched, so it stays clickable.
     */
    private fun applyEnabledState(enabled: Boolean) {
        sensitivityLayout!!.setEnabled(enabled)
        defaultPlayLayout!!.setEnabled(enabled)
        musicAppeasingSwitch!!.setEnabled(enabled)
        timeLayout!!.setEnabled(enabled)
        if (!enabled) {
            musicAppeasingSwitch!!.setButtonDrawable(
                this.resources.getDrawableForDensity(
                    R.drawable.set_switch_disable,
                    0,
                    null
                )
            )
            sensitivityLabel!!.setTextColor(this.resources.getColor(R.color.basis_gray, null))
            autoPlayLabel!!.setTextColor(this.resources.getColor(R.color.basis_gray, null))
            musicAppeasingLabel!!.setTextColor(this.resources.getColor(R.color.basis_gray, null))
            timeLabel!!.setTextColor(this.resources.getColor(R.color.basis_gray, null))
        } else {
            musicAppeasingSwitch!!.setButtonDrawable(
                this.resources.getDrawableForDensity(
                    R.drawable.set_switch,
                    0,
                    null
                )
            )
            sensitivityLabel!!.setTextColor(this.resources.getColor(R.color.basis_black, null))
            autoPlayLabel!!.setTextColor(this.resources.getColor(R.color.basis_black, null))
            musicAppeasingLabel!!.setTextColor(this.resources.getColor(R.color.basis_black, null))
            timeLabel!!.setTextColor(this.resources.getColor(R.color.basis_black, null))
        }
    }

    // Message 99 is posted when the device has reported a new state
    private fun handleRefreshMessage(msg: Message): Boolean {
        // Only message 99 triggers a refresh, but returning true marks every message as handled,
        // including any other what value.
        when (msg.what) {
            99 -> {
                cancelRequests()
                updateFromData()
            }
        }
        return true
    }

    /**
     * Redraws the screen from the last stored device report, or returns early if no report has
     * been stored yet.
     */
    private fun updateFromData() {
        val data = Baby2PlusApp.data ?: return
        val p40 = data.CRY_APPEASE
        val p44 = data.APPEASE
        val p62 = data.CRY_DETECT_SENSE
        val p64 = data.MUSIC_APPEASING
        val p83 = data.CRYDET_TIME
        // The main switch and the enabled state follow APPEASE, not CRY_APPEASE; CRY_APPEASE only
        // supplies the song.
        cryingSwitch!!.setChecked(TextUtils.equals("1", p44))
        applyEnabledState(TextUtils.equals("1", p44))
        musicAppeasingSwitch!!.setChecked("1" == p64)
        // Device values 0, 1 and 2 show as low, medium and high; any other value, null included,
        // shows medium.
        when (p62) {
            "0" -> sensitivityValue!!.setText(mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01))
            "1" -> sensitivityValue!!.setText(mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01))
            "2" -> sensitivityValue!!.setText(mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01))
            else -> sensitivityValue!!.setText(mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01))
        }
        // The values auto and 0 are shown as the localised auto and none labels, which the sending
        // paths above map back to auto and 0.
        if (p40 == "auto") {
            defaultPlayText!!.setText(mContext.resources.getString(R.string.select_song_auto))
        } else if (p40 == "0") {
            defaultPlayText!!.setText(mContext.resources.getString(R.string.select_song_none))
        } else {
            defaultPlayText!!.setText(p40)
        }
        // CRYDET_TIME is read as start-end, and a bound of 24:00 is stored as 00:00. So
        // 00:00-24:00 becomes two equal bounds and shows as all day. Other values are displayed as
        // raw text: 22:00-24:00 is shown as is, while endTime becomes 00:00. Without a dash the
        // screen shows all day and the stored bounds keep their previous values.
        if (p83.contains("-")) {
            startTime = p83.substringBefore("-")
            endTime = p83.substringAfter("-")
            if (startTime == "24:00") {
                startTime = "00:00"
            }
            if (endTime == "24:00") {
                endTime = "00:00"
            }
            if (startTime == endTime) {
                timeShowText!!.setText(mContext.resources.getString(R.string.timer_all_day))
            } else {
                timeShowText!!.setText(p83)
            }
        } else {
            timeShowText!!.setText(mContext.resources.getString(R.string.timer_all_day))
        }
    }

    /**
     * The callback is registered before GetAIMode is sent, so reports that follow the query reach
     * commandCallback.
     */
    private fun startDeviceSync() {
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("GetAIMode")
        attachRequests()
    }

    /**
     * Unregistering and clearing the handler stops queued refreshes from touching the views after
     * the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby2PlusApp.setCurrentActivity(this)
        startDeviceSync()
    }

    /**
     * The handler runs on the main looper, so handleRefreshMessage always executes on the UI
     * thread. It is declared after commandCallback, which only reads it when a command arrives,
     * and by then initialisation has finished.
     */
    private val handlerCallback: Handler.Callback = Handler.Callback { msg -> handleRefreshMessage(msg) }
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)
}
