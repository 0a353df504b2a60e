/*
 * Lets the user set up a device's automatic crying-soothing feature and mirrors the device's
 * current settings on screen. On resume the screen registers a TencentIOT command callback, sends
 * GetAIMode and shows a loading state. Each JSON command that arrives is stored through
 * Baby4App.updateDeviceData, and then loadSettings redraws the switches, sensitivity, default song
 * and time range from Baby4App.data. User actions go the other way: they build comma-separated
 * command strings and send them with sendCommand. The callback is removed in onPause, so device
 * updates reach the screen only while it is in the foreground.
 */
package com.bridarex.baby4.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.dialog.CommonDialog
import com.bridarex.baselib.util.DialogFactory
import com.blankj.utilcode.util.StringUtils
import androidx.core.content.ContextCompat
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listener.DialogActionListener
import app.dialog2.WheelPickerDialog

class Baby4CryingCalmingActivity : BaseActivity2() {

    private var switchCrying: SwitchCompat? = null        // 自动哄哭开关
    private var switchMusicAppeasing: SwitchCompat? = null  // 伴奏模式开关
    private var sensitivityLayout: RelativeLayout? = null
    private var sensitivityTitle: TextView? = null
    private var autoPlayText: TextView? = null
    private var musicAppeasingText: TextView? = null
    private var defaultPlayText: TextView? = null
    private var sensitivityValue: TextView? = null
    private var timeShowText: TextView? = null
    private var timeText: TextView? = null
    /**
     * Holds the start of the detection window as an "HH:mm" string, set by loadSettings from the
     * device value or by the time picker; it stays null until one of them runs.
     */
    private var startTime: String? = null
    /**
     * Holds the end of the detection window; loadSettings rewrites "24:00" to "00:00", but the
     * picker may store "24:00" as chosen.
     */
    private var endTime: String? = null
    /**
     * Wheel positions for the time picker, recomputed from startTime and endTime each time the
     * picker opens.
     */
    private var startIndex = 0
    private var endIndex = 0
    private var timeLayout: LinearLayout? = null
    private var defaultPlayLayout: LinearLayout? = null
    /**
     * Receives the chosen song back from Baby4CalmingMusicActivity under the "song_name" extra.
     */
    private var songPickerLauncher: ActivityResultLauncher<Intent>? = null


    /**
     * Device-to-screen path. Only payloads that JsonUtil accepts as JSON are applied, so any other
     * command text is ignored.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                // Updates the shared Baby4App.data first, because loadSettings reads its values
                // from there rather than from requestCmd.
                Baby4App.updateDeviceData(requestCmd)
                // The callback may arrive off the main thread, so the view refresh is moved to
                // Dispatchers.Main; lifecycleScope drops the refresh once the activity is
                // destroyed.
                lifecycleScope.launch(Dispatchers.Main) { loadSettings() }
            }
        }

        override fun onInfoSEI(info: String?) {}

        override fun onDeviceMsgArrived(id: String?, bytes: ByteArray?, index: Int) {}

        override fun avDataRecvHandle(id: String?, bytes: ByteArray?, index: Int) {}
    }


    override fun getLayoutId(): Int = R.layout.baby4_activity_crying_calming

    override fun onLayoutInit() {
        super.onLayoutInit()
        // Registered during layout set-up, ahead of any click, because the Activity Result API
        // does not allow registration after the activity has started.
        songPickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val data: Intent? = result.data
            if (data != null) {
                // A result without data or without the extra leaves the current song text and the
                // device unchanged.
                val name = data.getStringExtra("song_name")
                if (name != null) {
                    defaultPlayText!!.text = name
                    // The new choice is pushed to the device only while automatic soothing is on;
                    // otherwise it is only shown and is sent later with the next on/off command.
                    if (switchCrying!!.isChecked()) {
                        val text = defaultPlayText!!.text.toString()
                        val command: String
                        // The displayed text decides the third field, so the localized labels act
                        // as markers: the "auto" label sends auto, the "none" label sends 0, and
                        // any other name is sent as is. For example, a song named Rain gives
                        // "BABY_CRY_APPEASE,1,Rain".
                        if (text.trim { it <= ' ' } != mContext.resources.getString(R.string.select_song_auto)) {
                            if (defaultPlayText!!.text.toString().trim { it <= ' ' } == mContext.resources.getString(
                                    R.string.select_song_none
                                )
                            ) {
                                command = "BABY_CRY_APPEASE,1,0"
                            } else {
                                command =
                                    "BABY_CRY_APPEASE,1,".plus(name)
                            }
                        } else {
                            command = "BABY_CRY_APPEASE,1,auto"
                        }
                        if (isDeviceOnline()) {
                            this.sendCommand(command)
                        } else {
                            ToastUtil.showDefault(
                                mContext,
                                mContext.resources
                                    .getString(R.string.device_not_online_tips)
                            )
                        }
                    }
                }
            }
        }
        switchCrying = findViewById(R.id.switch_btn_crying)
        switchMusicAppeasing = findViewById(R.id.switch_music_appeasing)
        defaultPlayLayout = findViewById(R.id.change_default_play_layout)
        defaultPlayText = findViewById(R.id.change_default_play_tv)
        sensitivityLayout = findViewById(R.id.rl_sensitivity)
        sensitivityTitle = findViewById(R.id.tv_sensitivity)
        sensitivityValue = findViewById(R.id.baby_tv_sensitivity)
        autoPlayText = findViewById(R.id.tv_auto_play)
        musicAppeasingText = findViewById(R.id.tv_music_appeasing)
        timeLayout = findViewById(R.id.ll_time)
        timeText = findViewById(R.id.tv_time)
        timeShowText = findViewById(R.id.tv_time_show)

        // The activity is the single click listener, and onClick tells these views apart by their
        // view id.
        defaultPlayLayout?.setOnClickListener(this)
        switchCrying?.setOnClickListener(this)
        switchMusicAppeasing?.setOnClickListener(this)
        sensitivityLayout?.setOnClickListener(this)
        timeLayout?.setOnClickListener(this)

        findViewById<TextView>(R.id.backToMain).setOnClickListener {
            Baby4App.backToMain()
        }

        initTitleBar()
        // Registers the activity with Baby4App, which also serves the backToMain button above.
        Baby4App.addActivity(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        val id = v.getId()
        // Sends the currently shown song name, trimmed, so the picker can start from the existing
        // choice.
        if (id == R.id.change_default_play_layout) {
            if (isDeviceOnline()) {
                val bundle = Bundle()
                bundle.putString(
                    "song_name",
                    defaultPlayText?.text.toString().trim { it <= ' ' })
                val intent = Intent(this, Baby4CalmingMusicActivity::class.java)
                intent.putExtras(bundle)
                songPickerLauncher?.launch(intent)
            } else {
                ToastUtil.showDefault(
                    mContext,
                    mContext.resources.getString(R.string.device_not_online_tips)
                )
            }
        } else if (id == R.id.switch_btn_crying) {
            if (isDeviceOnline()) {
                // By the time the click is delivered, the switch has already flipped its checked
                // state. A switch the user just turned off passes true, which opens the
                // confirmation dialog. A switch the user just turned on passes false, which sends
                // the enable command at once.
                toggleCryingAppease(!switchCrying!!.isChecked())
            } else {
                ToastUtil.showDefault(
                    mContext,
                    mContext.resources.getString(R.string.device_not_online_tips)
                )
            }
        } else if (id == R.id.switch_music_appeasing) {
            if (isDeviceOnline()) {
                // The widget has already toggled here too, so a checked switch means the user
                // turned accompaniment on. With an empty song text the code sends the
                // crying-soothe command with auto instead of MUSIC_APPEASING,1.
                if (switchMusicAppeasing == null || switchMusicAppeasing!!.isChecked()) {
                    if (TextUtils.isEmpty(defaultPlayText!!.text.toString().trim { it <= ' ' })) {
                        this.sendCommand("BABY_CRY_APPEASE,1,auto")
                    } else {
                        this.sendCommand("MUSIC_APPEASING,1")
                    }
                } else {
                    this.sendCommand("MUSIC_APPEASING,0")
                }
            } else {
                ToastUtil.showDefault(
                    mContext,
                    mContext.resources.getString(R.string.device_not_online_tips)
                )
            }
        } else if (id == R.id.rl_sensitivity) {
            // The three choices are listed high, medium, then low. The current label is passed in
            // so the dialog can show the current selection.
            val dialog = DialogFactory.getInstance()
                .createThreeItemDialog(
                    mContext,
                    mContext.resources.getString(R.string.baby_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_high_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity),
                    mContext.resources.getString(R.string.doorbell_setting_low_sensitivity),
                    mContext.resources
                        .getString(R.string.baby_setting_cry01_meter), mContext.resources
                        .getString(R.string.baby_setting_cry02_meter),
                    mContext.resources.getString(R.string.baby_setting_cry03_meter),
                    sensitivityValue!!.text.toString(), resources.getString(R.string.Cancel),
                    resources.getString(R.string.common_dialog_save)
                ) { dialog, which ->
                    when (which) {
                        // The dialog position and the device value run in opposite directions:
                        // position 1 (high) sends 2, position 2 (medium) sends 1, and position 3
                        // (low) sends 0. This matches the mapping loadSettings uses when reading
                        // CRY_DETECT_SENSE back.
                        1 -> {
                            sensitivityValue!!.text =
                                mContext.resources
                                    .getString(R.string.doorbell_setting_high_sensitivity01)
                            // The label is changed before the device confirms, so the screen shows
                            // the new value even if the command does not take effect.
                            this.sendCommand("CRY_DETECT_SENSE,2")
                        }

                        2 -> {
                            sensitivityValue!!.text =
                                mContext.resources
                                    .getString(R.string.doorbell_setting_medium_sensitivity01)
                            this.sendCommand("CRY_DETECT_SENSE,1")
                        }

                        3 -> {
                            sensitivityValue!!.text = mContext.resources
                                .getString(R.string.doorbell_setting_low_sensitivity01)
                            this.sendCommand("CRY_DETECT_SENSE,0")
                        }

                        else -> {}
                    }
                    // Any other position, such as cancel, only closes the dialog without sending
                    // anything.
                    dialog.dismiss()
                }
            dialog.show()
        } else if (id == R.id.ll_time) {
            showTimeRangePicker()
        }
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the registration in onResume, so no device command updates views while
        // the screen is paused.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    override fun onResume() {
        super.onResume()
        // Records this activity as the current one in Baby4App each time it returns to the
        // foreground.
        Baby4App.setCurrentActivity(this)
        registerCallbackAndQuery()
    }

    private fun initTitleBar() {
        findViewById<TitleLayout>(R.id.titleLayout)
            .setOnLeftViewClickListener {
                onBackPressedDispatcher.onBackPressed()
            }
    }

    private fun registerCallbackAndQuery() {
        // The callback is registered before the query is sent, so the reply to GetAIMode can be
        // caught by commandCallback.
        TencentIOT.getInstance().registerCallback(this.commandCallback)
        this.sendCommand(
            "GetAIMode"
        )
        // The loading state is cleared only by loadSettings, that is, after a JSON reply has
        // arrived through the callback.
        showLoading()
    }

    private fun isDeviceOnline(): Boolean {
        return true
    }

    private fun sendCommand(command: String) {
        // Every setting change goes through here to the device identified by Baby4App.productId
        // and deviceName. The method does not read any reply; the device state comes back later
        // through commandCallback.
        TencentIOT.getInstance().sendCmdSync(
            Baby4App.productId,
            Baby4App.deviceName,
            command,
            0
        )
    }

    /**
     * Greys out the dependent settings while automatic soothing is off. The crying switch itself
     * is not in this list, so it stays usable and the user can turn the feature back on.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        sensitivityLayout!!.isEnabled = enabled
        defaultPlayLayout!!.isEnabled = enabled
        switchMusicAppeasing!!.isEnabled = enabled
        timeLayout!!.isEnabled = enabled

        if (!enabled) {
            // Swaps the switch drawable as well as the enabled flag, because the disabled look
            // comes from a separate drawable. A density of 0 makes Resources use the current
            // configuration's density.
            switchMusicAppeasing!!.setButtonDrawable(
                resources.getDrawableForDensity(
                    R.drawable.set_switch_disable,
                    0,
                    null
                )
            )
            sensitivityTitle!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            autoPlayText!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            musicAppeasingText!!.setTextColor(resources.getColor(R.color.basis_gray, null))
            timeText!!.setTextColor(resources.getColor(R.color.basis_gray, null))
        } else {
            switchMusicAppeasing!!.setButtonDrawable(
                resources.getDrawableForDensity(
                    R.drawable.set_switch,
                    0,
                    null
                )
            )
            sensitivityTitle!!.setTextColor(resources.getColor(R.color.basis_black, null))
            autoPlayText!!.setTextColor(resources.getColor(R.color.basis_black, null))
            musicAppeasingText!!.setTextColor(resources.getColor(R.color.basis_black, null))
            timeText!!.setTextColor(resources.getColor(R.color.basis_black, null))
        }
    }

    private fun loadSettings() {
        // Hides the loading state before the null check, so a missing Baby4App.data still clears
        // the loading indicator.
        hideLoading()
        val data = Baby4App.data
        if (data == null) return
        val appease = data.APPEASE
        var cryAppease = data.CRY_APPEASE
        val cryDetectSense = data.CRY_DETECT_SENSE
        val musicAppeasing = data.MUSIC_APPEASING
        val crydetTime = data.CRYDET_TIME

        // 自动哄哭开关
        switchCrying!!.setChecked(TextUtils.equals("1", appease))
        // Whether the dependent controls are enabled follows the device's APPEASE value; any value
        // other than "1" counts as off.
        setControlsEnabled(TextUtils.equals("1", appease))

        // 伴奏模式开关
        switchMusicAppeasing!!.setChecked("1" == musicAppeasing)

        // 灵敏度
        when (cryDetectSense) {
            "0" -> sensitivityValue!!.setText(
                resources.getString(
                    R.string.doorbell_setting_low_sensitivity01
                )
            )

            "1" -> sensitivityValue!!.setText(
                resources.getString(
                    R.string.doorbell_setting_medium_sensitivity01
                )
            )

            "2" -> sensitivityValue!!.setText(
                resources.getString(
                    R.string.doorbell_setting_high_sensitivity01
                )
            )

            else -> sensitivityValue!!.setText(
                resources.getString(
                    R.string.doorbell_setting_medium_sensitivity01
                )
            )
        }

        // 默认播放音乐
        defaultPlayText!!.setText(
            if ((cryAppease == "auto"))
                resources.getString(R.string.select_song_auto)
            else
                (if (cryAppease == "0")
                    resources.getString(R.string.select_song_none)
                else
                    cryAppease)
        )

        // 时间段
        if (crydetTime.contains("-")) {
            startTime = crydetTime.substringBefore("-")
            endTime = crydetTime.substringAfter("-")
            // "24:00" is changed to "00:00" so that a window such as "00:00-24:00" is seen as
            // start equal to end and shown as all day. A window such as "22:00-24:00" gives 22:00
            // and 00:00, which differ, so the raw text "22:00-24:00" is shown.
            if ((startTime == "24:00")) startTime = "00:00"
            if ((endTime == "24:00")) endTime = "00:00"
            if ((startTime == endTime)) timeShowText!!.setText(
                mContext.resources
                    .getString(R.string.timer_all_day)
            )
            else timeShowText!!.setText(crydetTime)
        } else {
            // A value without a dash is shown as all day, and startTime and endTime keep whatever
            // they held before.
            timeShowText!!.setText(
                mContext.resources
                    .getString(R.string.timer_all_day)
            )
        }
    }

    /**
     * 自动哄哭开关手动切换逻辑。
     */
    private fun toggleCryingAppease(shouldEnable: Boolean) {
        // A true argument means the user turned the switch off. The code asks for confirmation
        // and, on confirm, sends the command with 0 as its second field. A false argument sends
        // the command with 1 straight away.
        if (shouldEnable) {
            CommonDialog.getOrCreate(mContext)
                .setContentAndColor(
                    mContext
                        .resources.getString(R.string.baby_dialog_crying_tips),
                    mContext.resources.getColor(R.color.basis_black, null)
                )
                .setCancelTextAndColor(
                    mContext.resources.getString(R.string.Cancel),
                    mContext.resources.getColor(R.color.basis_gray, null)
                )
                .setConfirmTextAndColor(
                    mContext.resources.getString(R.string.confirm),
                    mContext.resources.getColor(R.color.color_remove, null)
                )
                .setPersistent(false)
                .setListener(object : DialogActionListener {
                    // On cancel, the switch is flipped back and the controls are set to match, so
                    // a dismissed confirmation leaves the switch showing on again.
                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                        if (getCryingSwitch(this@Baby4CryingCalmingActivity) != null && getCryingSwitch(
                                this@Baby4CryingCalmingActivity
                            )!!.isChecked()
                        ) {
                            getCryingSwitch(this@Baby4CryingCalmingActivity)!!.setChecked(false)
                            applyControlsEnabled(this@Baby4CryingCalmingActivity, false)
                        } else {
                            getCryingSwitch(this@Baby4CryingCalmingActivity)!!.setChecked(true)
                            applyControlsEnabled(this@Baby4CryingCalmingActivity, true)
                        }
                    }

                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        val command: String
                        // Builds the third field from the shown song text in the same way as the
                        // enable path, but with 0 as the second field. For example, the auto label
                        // gives "BABY_CRY_APPEASE,0,auto".
                        if (getDefaultPlayText(this@Baby4CryingCalmingActivity)!!.text.toString()
                                .trim { it <= ' ' } != getContextActivity(
                                this@Baby4CryingCalmingActivity
                            ).resources.getString(R.string.select_song_auto)
                        ) {
                            if (getDefaultPlayText(this@Baby4CryingCalmingActivity)!!.text.toString()
                                    .trim { it <= ' ' } == getContextActivity(
                                    this@Baby4CryingCalmingActivity
                                ).resources.getString(R.string.select_song_none)
                            ) {
                                command = "BABY_CRY_APPEASE,0,0"
                            } else {
                                command =
                                    "BABY_CRY_APPEASE,0," + getDefaultPlayText(this@Baby4CryingCalmingActivity)!!.text.toString()
                                        .trim { it <= ' ' }
                            }
                        } else {
                            command = "BABY_CRY_APPEASE,0,auto"
                        }
                        sendCommandFor(this@Baby4CryingCalmingActivity, command)
                        // The controls are greyed out right after sending, without waiting for the
                        // device to echo the new state.
                        applyControlsEnabled(this@Baby4CryingCalmingActivity, false)
                    }
                })
                .show()
        } else {
            val command: String
            if (defaultPlayText!!.text.toString().trim { it <= ' ' } != mContext.resources
                    .getString(R.string.select_song_auto)
            ) {
                if (defaultPlayText!!.text.toString().trim { it <= ' ' } == mContext.resources
                        .getString(R.string.select_song_none)
                ) {
                    command = "BABY_CRY_APPEASE,1,0"
                } else {
                    // For example, a song named Rain gives "BABY_CRY_APPEASE,1,Rain", and the
                    // dependent controls are enabled straight away.
                    command = "BABY_CRY_APPEASE,1,${defaultPlayText!!.text.toString().trim { it <= ' ' }}"
                }
            } else {
                command = "BABY_CRY_APPEASE,1,auto"
            }
            this.sendCommand(command)
            setControlsEnabled(true)
        }
    }

    /**
     * 哄哭检测时间段选择。
     */
    private fun showTimeRangePicker() {
        // Turns the stored times into wheel positions so the picker opens on the current window.
        // The start and end are looked up with different DateTimeHelper methods over the two slot
        // lists passed to setData.
        startIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        WheelPickerDialog
            .create(mContext)
            .setTitles(
                StringUtils.getString(R.string.baby_work_time_start_time),
                StringUtils.getString(R.string.baby_work_time_end_time),
                ContextCompat.getColor(
                    mContext,
                    R.color.dialog_title_color
                )
            )
            .setCancelButton(
                StringUtils.getString(R.string.common_dialog_cancel),
                ContextCompat.getColor(mContext, R.color.dialog_cancel_color)
            )
            .setConfirmButton(
                StringUtils.getString(R.string.common_dialog_confirm),
                ContextCompat.getColor(mContext, R.color.dialog_confirm_color)
            )
            .setData(
                DateTimeHelper.getTimeSlots(),
                DateTimeHelper.getTimeSlotsCopy(),
                startIndex,
                endIndex
            )
            .setListener(object : WheelPickerDialog.OnPickListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(
                    dialog: Dialog,
                    leftData: String,
                    rightData: String,
                    leftIndex: Int,
                    rightIndex: Int
                ) {
                    // The indexes and times are stored first, so the text and command built below,
                    // and the next opening of the picker, use the chosen window.
                    setStartIndex(
                        this@Baby4CryingCalmingActivity,
                        leftIndex
                    )
                    setEndIndex(
                        this@Baby4CryingCalmingActivity,
                        rightIndex
                    )
                    setStartTime(this@Baby4CryingCalmingActivity, leftData)
                    setEndTime(this@Baby4CryingCalmingActivity, rightData)
                    dialog.dismiss()
                    val time =
                        getStartTime(this@Baby4CryingCalmingActivity) + "-" + getEndTime(
                            this@Baby4CryingCalmingActivity
                        )
                    // Start equal to end, or exactly 00:00 to 24:00, is shown as all day; anything
                    // else is shown as "start-end", for example "08:00-20:00". The all-day check
                    // runs on the picker strings, so an end of "24:00" is compared as chosen.
                    if ((getStartTime(this@Baby4CryingCalmingActivity) != getEndTime(this@Baby4CryingCalmingActivity) && !((getStartTime(
                            this@Baby4CryingCalmingActivity
                        ) == "00:00") && (getEndTime(this@Baby4CryingCalmingActivity) == "24:00")))
                    ) {
                        getTimeShowText(this@Baby4CryingCalmingActivity)!!.text =
                            time
                    } else {
                        getTimeShowText(this@Baby4CryingCalmingActivity)!!.text =
                            getContextActivity(
                                this@Baby4CryingCalmingActivity
                            ).resources.getString(R.string.timer_all_day)
                    }
                    // The device gets both ends as separate fields whatever the screen shows, for
                    // example "SET_CRYDET_TIME,08:00,20:00" or "SET_CRYDET_TIME,00:00,24:00".
                    val command =
                        "SET_CRYDET_TIME," + getStartTime(
                            this@Baby4CryingCalmingActivity
                        ) + "," + getEndTime(
                            this@Baby4CryingCalmingActivity
                        )
                    sendCommandFor(this@Baby4CryingCalmingActivity, command)
                }
            })
            .show(mContext)
    }

    /**
     * The anonymous dialog listeners above call these helpers, passing the activity explicitly, to
     * read and write its private views, times and indexes, and to send commands through the
     * instance methods.
     */
    companion object {
        /**
         * 应用控制项启用状态。
         */
        private fun applyControlsEnabled(target: Baby4CryingCalmingActivity, enabled: Boolean) {
            target.setControlsEnabled(enabled)
        }

        /**
         * 发送命令到设备。
         */
        private fun sendCommandFor(target: Baby4CryingCalmingActivity, command: String) {
            target.sendCommand(command)
        }

        /**
         * 获取默认播放文本控件。
         */
        private fun getDefaultPlayText(target: Baby4CryingCalmingActivity): TextView? {
            return target.defaultPlayText
        }

        /**
         * 获取 Activity 上下文。
         */
        private fun getContextActivity(target: Baby4CryingCalmingActivity): BaseActivity2 {
            return target.mContext
        }

        /**
         * 获取结束时间文本。
         */
        private fun getEndTime(target: Baby4CryingCalmingActivity): String? {
            return target.endTime
        }

        /**
         * 获取开始时间文本。
         */
        private fun getStartTime(target: Baby4CryingCalmingActivity): String? {
            return target.startTime
        }

        /**
         * 获取自动哄哭开关。
         */
        private fun getCryingSwitch(target: Baby4CryingCalmingActivity): SwitchCompat? {
            return target.switchCrying
        }

        /**
         * 获取时间展示控件。
         */
        private fun getTimeShowText(target: Baby4CryingCalmingActivity): TextView? {
            return target.timeShowText
        }

        /**
         * 设置结束时间文本。
         */
        private fun setEndTime(target: Baby4CryingCalmingActivity, endTime: String) {
            target.endTime = endTime
        }

        /**
         * 设置开始时间文本。
         */
        private fun setStartTime(target: Baby4CryingCalmingActivity, startTime: String) {
            target.startTime = startTime
        }

        /**
         * 设置结束时间索引。
         */
        private fun setEndIndex(target: Baby4CryingCalmingActivity, index: Int) {
            target.endIndex = index
        }

        /**
         * 设置开始时间索引。
         */
        private fun setStartIndex(target: Baby4CryingCalmingActivity, index: Int) {
            target.startIndex = index
        }
    }
}
