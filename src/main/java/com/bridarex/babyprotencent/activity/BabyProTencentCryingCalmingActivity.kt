/*
 * Shows and edits the cry-detection and soothing settings of one device reached through
 * TencentIOT. Each time the screen resumes it registers commandCallback, sends "GetAIMode" and
 * shows a loading state; a JSON reply is stored with BabyProTencentApp.updateDeviceData, and
 * message 99 is posted to a main-looper handler, which dismisses loading and lets refreshSettings
 * copy BabyProTencentApp.data into the switches and labels. User actions build comma-separated
 * command strings and send them through sendCommand. onPause unregisters the callback and drops
 * pending messages, so registration always pairs with resume and pause.
 */
package com.bridarex.babyprotencent.activity

import android.annotation.SuppressLint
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
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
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
import listener.DialogActionListener
import app.dialog2.WheelPickerDialog

class BabyProTencentCryingCalmingActivity : BaseActivity2(){
    override fun getLayoutId(): Int {
        return R.layout.babyprotencent_activity_crying_calming
    }

    private var switchCrying: SwitchCompat? = null
    private var switchMusicAppeasing: SwitchCompat? = null
    private var changeDefaultPlayLayout: LinearLayout? = null
    private var changeDefaultPlayTv: TextView? = null
    private var rlSensitivity: RelativeLayout? = null
    private var tvSensitivity: TextView? = null
    private var tvAutoPlay: TextView? = null
    private var tvMusicAppeasing: TextView? = null
    private var babyTvSensitivity: TextView? = null
    private var llTime: LinearLayout? = null
    private var tvTime: TextView? = null
    private var tvTimeShow: TextView? = null
    /**
     * Work-time window as "HH:MM" strings, filled by refreshSettings from CRYDET_TIME or by the
     * time picker; both stay null until one of them runs.
     */
    private var startTime:String? = null
    private var endTime:String? = null
    /**
     * Wheel positions for the picker, recomputed from startTime and endTime each time it opens,
     * then overwritten by the confirmed selection.
     */
    private var startIndex:Int = 0
    private var endIndex:Int = 0

    @SuppressLint("Recycle")
    override fun onLayoutInit() {
        super.onLayoutInit()
        switchCrying = findViewById(R.id.switch_btn_crying)
        switchMusicAppeasing = findViewById(R.id.switch_music_appeasing)
        changeDefaultPlayLayout = findViewById(R.id.change_default_play_layout)
        changeDefaultPlayTv = findViewById(R.id.change_default_play_tv)
        rlSensitivity = findViewById(R.id.rl_sensitivity)
        tvSensitivity = findViewById(R.id.tv_sensitivity)
        babyTvSensitivity = findViewById(R.id.baby_tv_sensitivity)
        tvAutoPlay = findViewById(R.id.tv_auto_play)
        tvMusicAppeasing = findViewById(R.id.tv_music_appeasing)
        llTime = findViewById(R.id.ll_time)
        tvTime = findViewById(R.id.tv_time)
        tvTimeShow = findViewById(R.id.tv_time_show)

        // Passing this routes every click to onClick, which switches on the view id.
        changeDefaultPlayLayout?.setOnClickListener(this)
        switchMusicAppeasing?.setOnClickListener(this)
        switchCrying?.setOnClickListener(this)
        rlSensitivity?.setOnClickListener(this)
        llTime?.setOnClickListener(this)
        setupTitleLayout()

        BabyProTencentApp.addActivity(this)
    }

    private fun setupTitleLayout() {
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        titleLayout.setOnLeftViewClickListener { finish() }
    }


    /**
     * Every command goes to the device named by BabyProTencentApp.productId and deviceName; the
     * return value of sendCmdSync is not used, so this screen learns new device state only from
     * commandCallback.
     */
    private fun sendCommand(cmd:String){
        TencentIOT.getInstance().sendCmdSync(BabyProTencentApp.productId, BabyProTencentApp.deviceName,cmd, 0)
    }

    private fun isOnline():Boolean{
        return true
    }


    @SuppressLint("UseCompatLoadingForDrawables", "UseCompatLoadingForColorStateLists", "SetTextI18n")
    private fun applyEnabledState(enabled: Boolean) {
        rlSensitivity!!.isEnabled = enabled
        changeDefaultPlayLayout!!.isEnabled = enabled
        switchMusicAppeasing!!.isEnabled = enabled
        llTime!!.isEnabled = enabled
        if (!enabled){
            // A density of 0 makes getDrawableForDensity use the current configuration's density,
            // so this acts like a plain drawable lookup.
            switchMusicAppeasing!!.buttonDrawable = resources.getDrawableForDensity(R.drawable.set_switch_disable, 0,null)
            tvSensitivity!!.setTextColor(resources.getColor(R.color.basis_gray,null))
            tvAutoPlay!!.setTextColor(resources.getColor(R.color.basis_gray,null))
            tvMusicAppeasing!!.setTextColor(resources.getColor(R.color.basis_gray,null))
            tvTime!!.setTextColor(resources.getColor(R.color.basis_gray,null))
        }else{
            switchMusicAppeasing!!.buttonDrawable = resources.getDrawableForDensity(R.drawable.set_switch, 0,null)
            tvSensitivity!!.setTextColor(resources.getColor(R.color.basis_black,null))
            tvAutoPlay!!.setTextColor(resources.getColor(R.color.basis_black,null))
            tvMusicAppeasing!!.setTextColor(resources.getColor(R.color.basis_black,null))
            tvTime!!.setTextColor(resources.getColor(R.color.basis_black,null))
        }
    }

    private fun refreshSettings() {
        // Does nothing until a device reply has been stored, leaving the layout defaults on
        // screen.
        val deviceDeta = BabyProTencentApp.data?: return
        val deviceCrying = deviceDeta.CRY_APPEASE
        val deviceAutoStatus = deviceDeta.APPEASE
        val devSen = deviceDeta.CRY_DETECT_SENSE
        val devMusicAppeasing = deviceDeta.MUSIC_APPEASING
        val deviceTimeStatus = deviceDeta.CRYDET_TIME

        // The switch reflects APPEASE, while CRY_APPEASE only supplies the song label below.
        switchCrying!!.isChecked = "1" == deviceAutoStatus
        applyEnabledState("1" == deviceAutoStatus)
        switchMusicAppeasing!!.isChecked = "1" == devMusicAppeasing
        // Device codes map 0 to low, 1 to medium and 2 to high; any other value, including a
        // missing one, shows medium.
        when(devSen){
            "0" -> babyTvSensitivity!!.text = mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01)
            "1" -> babyTvSensitivity!!.text = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
            "2" -> babyTvSensitivity!!.text = mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01)
            else -> babyTvSensitivity!!.text = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
        }
        // "auto" and "0" are protocol tokens shown as localized labels; any other value is shown
        // as the song name itself.
        when(deviceCrying){
            "auto" -> changeDefaultPlayTv!!.text = mContext.resources.getString(R.string.select_song_auto)
            "0" -> changeDefaultPlayTv!!.text = mContext.resources.getString(R.string.select_song_none)
            else -> changeDefaultPlayTv!!.text = deviceCrying
        }
        // CRYDET_TIME is "start-end"; without a dash it counts as all day and leaves startTime and
        // endTime unchanged. "08:00-20:00" sets start "08:00" and end "20:00" and shows the raw
        // string, while "24:00-00:00" normalizes both to "00:00" and shows all day.
        if (!deviceTimeStatus.contains("-")) tvTimeShow!!.text = mContext.resources.getString(R.string.timer_all_day) else{
            startTime= deviceTimeStatus.substringBefore("-")
            endTime= deviceTimeStatus.substringAfter("-")
            if (startTime == "24:00") startTime = "00:00"
            if (endTime == "24:00") endTime = "00:00"
            if (startTime == endTime) tvTimeShow!!.text = mContext.resources.getString(R.string.timer_all_day) else tvTimeShow!!.text = deviceTimeStatus
        }
    }

    /**
     * Request code 1 matches the song picker launched from onClick. Android delivers this before
     * onResume, so the label set here is later replaced when the fresh GetAIMode reply refreshes
     * the screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (1 == requestCode && RESULT_OK == resultCode) {
            // 返回数据存在时，显示返回数据
            if (null != data) {
                // A result without "song_name" leaves the label empty.
                val bundle = data.getStringExtra("song_name")
                changeDefaultPlayTv!!.text = bundle
                // With detection off only the label changes; nothing is sent to the device.
                if (switchCrying!!.isChecked){
                    // Turns the shown label back into the protocol token: the auto label becomes
                    // "auto", the none label becomes "0", and anything else is sent as is, so a
                    // song named Rain gives "BABY_CRY_APPEASE,1,Rain". updateCryingSwitch uses the
                    // same mapping.
                    val cmd: String = if (changeDefaultPlayTv!!.text.toString().trim { it <= ' ' } == mContext.resources.getString(R.string.select_song_auto)){
                        "BABY_CRY_APPEASE,1,auto"
                    }else if (changeDefaultPlayTv!!.text.toString().trim { it <= ' ' } == mContext.resources.getString(R.string.select_song_none)){
                        "BABY_CRY_APPEASE,1,0"
                    }else{
                        "BABY_CRY_APPEASE,1,${changeDefaultPlayTv!!.text.toString().trim { it <= ' ' }}"
                    }
                    if (isOnline()){
                        sendCommand(cmd)
                    }else{
                        ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    @SuppressLint("SetTextI18n")
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.change_default_play_layout -> {
                if (isOnline()){
                    val bundle = Bundle()
                    // The current label goes to the picker under the same "song_name" key that the
                    // result is read from.
                    bundle.putString("song_name",changeDefaultPlayTv!!.text.toString().trim { it <= ' ' })
                    ActivityNavigator.startActivityForResult(mContext, BabyProTencentCalmingMusicActivity::class.java,bundle,1)
                }else{
                    ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_btn_crying -> {
                if (isOnline()){
                    // SwitchCompat flips its checked state before click listeners run, so
                    // !isChecked is true exactly when the user has just switched detection off.
                    updateCryingSwitch(!switchCrying!!.isChecked)
                }else{
                    ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_music_appeasing -> {
                if (isOnline()){
                    if (switchMusicAppeasing == null || switchMusicAppeasing!!.isChecked){
                        // With no song label shown, enabling music soothing sends the cry-appease
                        // command with "auto" instead of "MUSIC_APPEASING,1".
                        if (TextUtils.isEmpty(changeDefaultPlayTv!!.text.toString().trim { it <= ' ' })){
                            sendCommand("BABY_CRY_APPEASE,1,auto")
                        }else{
                            sendCommand("MUSIC_APPEASING,1")
                        }
                    }else{
                        sendCommand("MUSIC_APPEASING,0")
                    }
                }else{
                    ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.rl_sensitivity -> {
                DialogFactory.getInstance()
                    .createThreeItemDialog(
                        mContext,
                        mContext.resources.getString(R.string.baby_sensitivity),
                        mContext.resources.getString(R.string.doorbell_setting_high_sensitivity),
                        mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity),
                        mContext.resources.getString(R.string.doorbell_setting_low_sensitivity),
                        mContext.resources.getString(R.string.baby_setting_cry01_meter),
                        mContext.resources.getString(R.string.baby_setting_cry02_meter),
                        mContext.resources.getString(R.string.baby_setting_cry03_meter),
                        babyTvSensitivity!!.text.toString(),
                        resources.getString(R.string.Cancel),
                        resources.getString(R.string.common_dialog_save)
                    ) { dialog, which ->
                        when (which) {
                            // Dialog items run high, medium, low, so which 1 sends device code 2
                            // and which 3 sends 0, the reverse of the item order but the same
                            // mapping refreshSettings reads back.
                            1 -> {
                                babyTvSensitivity!!.text = mContext.resources.getString(R.string.doorbell_setting_high_sensitivity01)
                                sendCommand("CRY_DETECT_SENSE,2")
                            }

                            2 -> {
                                babyTvSensitivity!!.text = mContext.resources.getString(R.string.doorbell_setting_medium_sensitivity01)
                                sendCommand("CRY_DETECT_SENSE,1")
                            }

                            3 -> {
                                babyTvSensitivity!!.text = mContext.resources.getString(R.string.doorbell_setting_low_sensitivity01)
                                sendCommand("CRY_DETECT_SENSE,0")
                            }
                        }
                        // Runs for every which value, so any other value closes the dialog without
                        // sending anything.
                        dialog.dismiss()
                    }.show()
            }
            R.id.ll_time -> {
                showTimePicker()
            }
        }
    }

    // Turning crying detection off asks for confirmation first; turning it on sends the command directly
    private fun updateCryingSwitch(turnOff: Boolean) {
        if (turnOff) {
            val title = mContext.resources.getString(R.string.baby_dialog_crying_tips)
            val cancel = mContext.resources.getString(R.string.Cancel)
            val realWhite = mContext.resources.getString(R.string.confirm)

            // The switch has already flipped off before this dialog opens, so both dialog outcomes
            // have to set the final state themselves.
            CommonDialog.getOrCreate(mContext)
                .setContentAndColor(
                    title, mContext.resources.getColor(
                        R.color
                            .basis_black,null
                    )
                )
                .setCancelTextAndColor(cancel, mContext.resources.getColor(R.color.basis_gray,null))
                .setConfirmTextAndColor(
                    realWhite,
                    mContext.resources.getColor(R.color.color_remove,null)
                )
                .setPersistent(true)
                .setListener(object : DialogActionListener {
                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                        // Inverts whatever the switch shows; since the click already turned it
                        // off, cancelling turns it back on and re-enables the dependent controls
                        // without sending any command.
                        if (switchCrying != null && switchCrying!!.isChecked) {
                            switchCrying!!.isChecked = false
                            applyEnabledState(false)
                        } else {
                            switchCrying!!.isChecked = true
                            applyEnabledState(true)
                        }
                    }

                    override fun onConfirm(dialog: Dialog) {
                        dialog.dismiss()
                        // Turning off still sends the current song token with state 0, so the
                        // device keeps the song choice, e.g. "BABY_CRY_APPEASE,0,auto".
                        val cmd: String = if (changeDefaultPlayTv!!.text.toString().trim { it <= ' ' } == mContext.resources.getString(R.string.select_song_auto)){
                            "BABY_CRY_APPEASE,0,auto"
                        }else if (changeDefaultPlayTv!!.text.toString().trim { it <= ' ' } == mContext.resources.getString(R.string.select_song_none)){
                            "BABY_CRY_APPEASE,0,0"
                        }else{
                            "BABY_CRY_APPEASE,0,${changeDefaultPlayTv!!.text.toString().trim { it <= ' ' }}"
                        }
                        sendCommand(cmd)
                        applyEnabledState(false)
                    }
                })
                .show()
        } else {
            // Turning on needs no confirmation and sends state 1 with the same song token mapping.
            val cmd: String = if (changeDefaultPlayTv!!.text.toString().trim { it <= ' ' } == mContext.resources.getString(R.string.select_song_auto)){
                "BABY_CRY_APPEASE,1,auto"
            }else if (changeDefaultPlayTv!!.text.toString().trim { it <= ' ' } == mContext.resources.getString(R.string.select_song_none)){
                "BABY_CRY_APPEASE,1,0"
            }else{
                "BABY_CRY_APPEASE,1,${changeDefaultPlayTv!!.text.toString().trim { it <= ' ' }}"
            }
            sendCommand(cmd)
            applyEnabledState(true)
        }
    }

    private fun showTimePicker() {
        // Start and end positions come from different DateTimeHelper lookups, matching the two
        // different lists given to setData below.
        startIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)

        WheelPickerDialog
            .create(mContext)
            .setTitles(StringUtils.getString(R.string.baby_work_time_start_time),StringUtils.getString(R.string.baby_work_time_end_time),ContextCompat.getColor(mContext,R.color.dialog_title_color))
            .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel),ContextCompat.getColor(mContext,R.color.dialog_cancel_color))
            .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm),ContextCompat.getColor(mContext,R.color.dialog_confirm_color))
            .setData(
                DateTimeHelper.getTimeSlots(),
                DateTimeHelper.getTimeSlotsCopy(),startIndex,endIndex)
            .setListener(object : WheelPickerDialog.OnPickListener {
                @SuppressLint("SetTextI18n")
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                @SuppressLint("SetTextI18n")
                override fun onConfirm(
                    dialog: Dialog,
                    leftData: String,
                    rightData: String,
                    leftIndex: Int,
                    rightIndex: Int
                ) {
                    // The confirmed labels replace the stored window, so the next opening starts
                    // from them until a device refresh overwrites them.
                    startIndex = leftIndex
                    endIndex = rightIndex
                    startTime = leftData
                    endTime = rightData
                    dialog.dismiss()
                    // The label updates at once, before the device answers; the next
                    // refreshSettings replaces it with whatever the device reports.
                    val showTime = "$startTime-$endTime"
                    // Equal times, or "00:00" to "24:00", show the all-day label, but the command
                    // always carries the raw picks, e.g. "SET_CRYDET_TIME,08:00,20:00".
                    if(startTime == endTime || (startTime == "00:00" && endTime == "24:00")){
                        tvTimeShow!!.text = mContext.resources.getString(R.string.timer_all_day)
                    }else{
                        tvTimeShow!!.text = showTime
                    }
                    val cmd = "SET_CRYDET_TIME,$startTime,$endTime"
                    sendCommand(cmd)
                }
            })
            .show(mContext)
    }

    override fun onPause() {
        super.onPause()
        // Removing pending messages stops a reply that arrived just before pausing from running
        // refreshSettings on a paused screen.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        BabyProTencentApp.setCurrentActivity(this)
        // Runs on every resume, including the return from the song picker, so the screen always
        // re-reads device state.
        registerCommandCallback()
    }


    private fun registerCommandCallback(){
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("GetAIMode")
        // Loading stays visible until a JSON reply arrives through commandCallback and message 99
        // is handled.
        showLoading()
    }

    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {}
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {}
        override fun onInfoSEI(info: String?) {}
        // Replies that are not JSON are ignored; view work is handed to the main-looper handler
        // rather than done on the calling thread.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)){
                BabyProTencentApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }
    }

    // 99: a device response has been stored, refresh the views
    private val messageCallback = Handler.Callback { msg ->
        if (msg.what == 99) {
            dismissLoading()
            refreshSettings()
        }
        // Returning true marks every message as handled, including ones other than 99.
        true
    }

    /**
     * Kotlin initializes properties in declaration order, so messageCallback must stay above this
     * line or the Handler would receive null.
     */
    private val handler = Handler(Looper.getMainLooper(), messageCallback)
}
