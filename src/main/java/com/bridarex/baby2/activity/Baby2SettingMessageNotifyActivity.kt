/*
 * Shows and edits a device's message-notification settings: seven switches, plus a daily time
 * window for notifications. Device-side settings travel as text commands through TencentIOT.
 * Replies arrive in commandCallback, are stored through Baby2App.updateDeviceData, and are then
 * applied to the views by posting message 99 to a main-looper handler. The share switch is the one
 * exception: it is saved to the server over HTTP and kept in pushSwitch rather than in the device
 * data. onPostInit registers the callback before sending CHECK_ONLINE, so the reply that fills the
 * screen has a listener.
 */
package com.bridarex.baby2.activity

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.baby2.R
import com.bridarex.baby2.base.Baby2App
import com.bridarex.baby2.bean.UpdateBean
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera

import app.dialog2.WheelPickerDialog

import app.config.ServerConfig

import java.io.IOException

import okhttp3.Call

class Baby2SettingMessageNotifyActivity : BaseActivity2() {

    private var crySwitch: SwitchCompat? = null
    private var fenceSwitch: SwitchCompat? = null
    private var sleepSwitch: SwitchCompat? = null
    private var shareSwitch: SwitchCompat? = null
    private var faceOcclusionSwitch: SwitchCompat? = null
    private var tempSwitch: SwitchCompat? = null
    private var growingSwitch: SwitchCompat? = null
    private var camera: IOTCamera? = null
    /**
     * Server-side share flag, "1" or "0". It is shown on shareSwitch instead of being read from
     * Baby2App.data, and it changes only after the server confirms an update.
     */
    private var pushSwitch: String? = null

    /**
     * Positions in DateTimeHelper's time-slot list that preselect the picker wheels. They are
     * recomputed from startTime and endTime each time the picker opens.
     */
    private var startIndex = 0
    private var endIndex = 0
    /**
     * Window bounds as "HH:MM" strings. They are filled from NOTIFY_TIME or by the picker, and
     * both become "00:00" when the device reports no window.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    private var timeShowView: TextView? = null

    // The device is always treated as online here
    private fun isDeviceOnline(): Boolean {
        return true
    }

    /**
     * Only commandRequest reacts. Any JSON reply is stored app-wide, and message 99 is posted so
     * the views are updated on the main thread; replies that are not JSON are ignored.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(tedId: String?, typeBytes: ByteArray?, size: Int) {}
        override fun onInfoSEI(sei: String?) {}
        override fun onDeviceMsgArrived(tedId: String?, payload: ByteArray?, len: Int) {}
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }
    }

    // Message 99 refreshes the switches from the latest device data
    private val handlerCallback = Handler.Callback { msg ->
        if (msg.what == 99) {
            // Without stored device data the refresh is skipped and the views keep their current
            // state.
            val parsedCmd = Baby2App.data ?: return@Callback false

            val sleep_push_switch = parsedCmd.SLEEP_NOTIFY
            val fence_push_switch = parsedCmd.FENCE_NOTIFY
            val cry_push_switch = parsedCmd.APPEASE_NOTIFY
            val face_occlusion_switch = parsedCmd.BLOCK_NOTIFY
            val push_time_view = parsedCmd.NOTIFY_TIME
            val temp_push_switch = parsedCmd.TEMP_NOTIFY
            val growing_push_switch = parsedCmd.GROWTH_NOTIFY
            // A switch is checked only when its field is exactly "1". Null, "0" or any other value
            // leaves it unchecked.
            sleepSwitch!!.isChecked = TextUtils.equals(sleep_push_switch, "1")
            crySwitch!!.isChecked = TextUtils.equals(cry_push_switch, "1")
            fenceSwitch!!.isChecked = TextUtils.equals(fence_push_switch, "1")
            faceOcclusionSwitch!!.isChecked = TextUtils.equals(face_occlusion_switch, "1")
            tempSwitch!!.isChecked = TextUtils.equals(temp_push_switch, "1")
            growingSwitch!!.isChecked = TextUtils.equals(growing_push_switch, "1")
            shareSwitch!!.isChecked = TextUtils.equals(pushSwitch, "1")
            // NOTIFY_TIME is split at its first "-". For example, "22:00-07:00" gives start 22:00
            // and end 07:00, and the raw string is shown as the label.
            if (!TextUtils.isEmpty(push_time_view) && push_time_view!!.contains("-")) {
                startTime = push_time_view.substringBefore("-")
                endTime = push_time_view.substringAfter("-")
                // Mapping 24:00 to 00:00 makes "00:00-24:00" produce two equal bounds, so it gets
                // the all-day label. Equal bounds are the representation of a whole day.
                if (startTime == "24:00") {
                    startTime = "00:00"
                }
                if (endTime == "24:00") {
                    endTime = "00:00"
                }
                if (startTime == endTime) {
                    timeShowView!!.text = mContext.resources.getString(R.string.timer_all_day)
                } else {
                    timeShowView!!.text = push_time_view
                }
            } else {
                timeShowView!!.text = mContext.resources.getString(R.string.timer_all_day)

                // 开始时间与结束时间为24小时制
                startTime = "00:00"
                endTime = "00:00"
            }
        }
        // Returning false leaves the message unconsumed, so Handler's own handleMessage still runs
        // after this callback.
        false
    }

    /**
     * Bound to the main looper because commandRequest may be called off the UI thread, and the
     * switches must be changed on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    /**
     * Used to undo a failed toggle: the switch is set to the opposite of the requested value. A
     * failed request for "1" leaves the switch unchecked.
     */
    fun setShareSwitchChecked(pushswitch: String?) {
        shareSwitch!!.isChecked = !(("1" == pushswitch))
    }

    /**
     * Sends a raw command such as "SLEEP_MSG_NOTIFY,1" to the current device. Any reply comes back
     * through commandCallback, not through a return value.
     */
    private fun sendCommand(command: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby2App.productId,
            Baby2App.deviceName,
            command, 0
        )
    }

    /**
     * The switch has already moved by the time this is called. Every failure path calls
     * setShareSwitchChecked to move it back, and only a success result changes pushSwitch and the
     * camera's copy.
     */
    private fun updatePushSwitch(pushswitch: String) {
        var params: MutableMap<String, String> = HashMap()
        params["deviceId"] = camera!!.getDeviceId()
        params["pushSwitch"] = pushswitch
        val okURL = ServerConfig.getServerPath("bind/bind/settingDevice", 0)
        // The parameters are turned into a query string and then back into a map before posting.
        val requestParams: Map<String, String> = UrlParamUtil.toDataMap(UrlParamUtil.toQueryString(params))
        OkHttp3Utils.getInstance().post(okURL, requestParams, object : JsonCallback<UpdateBean?>() {
            override fun onError(call: Call, e: IOException) {
                setShareSwitchChecked(pushswitch)
                ToastUtil.showCenter(
                    mContext,
                    resources.getString(R.string.failed_to_get_data)
                )
            }

            override fun onSuccess(info: UpdateBean?) {
                if (info == null) {
                    setShareSwitchChecked(pushswitch)
                    ToastUtil.showCenter(
                        mContext,
                        resources.getString(R.string.failed_to_get_data)
                    )
                } else {
                    // The result code 500713 sends the user to the login screen after the toggle
                    // is reverted.
                    if (500713 == info.is_success) {
                        setShareSwitchChecked(pushswitch)
                        Router.jumpToLogin(mContext, true, true)
                    } else if (info.is_success == 1) {
                        pushSwitch = pushswitch
                        if (camera != null) {
                            camera!!.setPushSwitch(pushSwitch!!)
                        }
                    } else {
                        setShareSwitchChecked(pushswitch)
                        ToastUtil.showCenter(
                            mContext,
                            resources.getString(R.string.service_Fail)
                        )
                    }
                }
            }
        })
    }

    private fun showTimePicker() {
        // The current bounds become wheel positions, so the picker opens on the window now in
        // effect.
        startIndex = DateTimeHelper.indexOfTimeSlot(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        WheelPickerDialog.create(
            mContext
        )
            .setTitles(
                StringUtils.getString(R.string.baby_work_time_start_time),
                StringUtils.getString(R.string.baby_work_time_end_time),
                ColorUtils.getColor(R.color.dialog_title_color)
            )
            .setCancelButton(
                StringUtils.getString(R.string.common_dialog_cancel),
                ColorUtils.getColor(R.color.dialog_cancel_color)
            )
            .setConfirmButton(
                StringUtils.getString(R.string.common_dialog_confirm),
                ColorUtils.getColor(R.color.dialog_confirm_color)
            )
            .setData(DateTimeHelper.getTimeSlots(), DateTimeHelper.getTimeSlotsCopy(), startIndex, endIndex)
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
                    startIndex = leftIndex
                    endIndex = rightIndex
                    startTime = leftData
                    endTime = rightData
                    dialog.dismiss()
                    // For example, a choice of 22:00 and 07:00 gives the label "22:00-07:00" and
                    // the command "SET_NOTIFY_TIME,22:00,07:00".
                    val time = String.format("%s-%s", startTime, endTime)

                    // 开始时间与结束时间为24小时制
                    if (startTime == endTime || (startTime == "00:00" && endTime == "24:00")) {
                        timeShowView!!.text = mContext.resources.getString(R.string.timer_all_day)
                    } else {
                        timeShowView!!.text = time
                    }
                    // The view is updated before the device replies. A later message 99 rewrites
                    // the label from whatever NOTIFY_TIME the device reports.
                    val cmd = "SET_NOTIFY_TIME,$startTime,$endTime"
                    sendCommand(cmd)
                }
            })
            .show(mContext)
    }

    override fun getLayoutId(): Int {
        return R.layout.baby2_activity_message_notify
    }

    override fun onPostInit() {
        super.onPostInit()

        // Baby2App.camera must be set before this screen opens, because it is dereferenced without
        // a check. An empty stored push switch leaves pushSwitch null, and that reads as
        // unchecked.
        camera = Baby2App.camera
        if (!TextUtils.isEmpty(camera!!.getPushSwitch())) {
            pushSwitch = camera!!.getPushSwitch()
        }
        // Registering before CHECK_ONLINE is sent ensures the device's reply reaches
        // commandRequest and fills in the switches.
        TencentIOT.getInstance().registerCallback(commandCallback)

        sendCommand("CHECK_ONLINE")
    }

    override fun onLayoutInit() {
        super.onLayoutInit()

        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        crySwitch = findViewById(R.id.switch_btn_cry)
        fenceSwitch = findViewById(R.id.switch_btn_fence)
        sleepSwitch = findViewById(R.id.switch_btn_sleep)
        shareSwitch = findViewById(R.id.switch_btn_share)
        tempSwitch = findViewById(R.id.switch_temp)
        growingSwitch = findViewById(R.id.switch_growing)
        faceOcclusionSwitch = findViewById(R.id.face_occlusion)
        val bodyShowLayout = findViewById<LinearLayout>(R.id.ll_time)
        timeShowView = findViewById(R.id.tv_time_show)

        // The activity handles all clicks itself in onClick, dispatching on the view id.
        crySwitch?.setOnClickListener(this)
        fenceSwitch?.setOnClickListener(this)
        sleepSwitch?.setOnClickListener(this)
        shareSwitch?.setOnClickListener(this)
        faceOcclusionSwitch?.setOnClickListener(this)
        tempSwitch?.setOnClickListener(this)
        growingSwitch?.setOnClickListener(this)
        bodyShowLayout.setOnClickListener(this)
        titleLayout.setOnClickListener(this)
    }

    /**
     * A SwitchCompat has already toggled when its click listener runs, so isChecked here is the
     * value the user just chose, and it is sent as "1" or "0".
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.titleLayout -> finish()
            R.id.switch_btn_cry -> {
                if (isDeviceOnline()) {
                    if (crySwitch!!.isChecked) {
                        sendCommand("APPEASE_MSG_NOTIFY,1")
                    } else {
                        sendCommand("APPEASE_MSG_NOTIFY,0")
                    }
                } else {
                    // Inverting isChecked undoes the toggle the click just made, so the switch
                    // keeps showing the device's state.
                    crySwitch!!.isChecked = !crySwitch!!.isChecked
                    ToastUtil.showDefault(
                        mContext,
                        mContext.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
            R.id.switch_btn_fence -> {
                if (isDeviceOnline()) {
                    if (fenceSwitch!!.isChecked) {
                        sendCommand("FENCE_MSG_NOTIFY,1")
                    } else {
                        sendCommand("FENCE_MSG_NOTIFY,0")
                    }
                } else {
                    fenceSwitch!!.isChecked = !fenceSwitch!!.isChecked
                    ToastUtil.showDefault(
                        mContext,
                        mContext.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
            R.id.switch_btn_sleep -> {
                if (isDeviceOnline()) {
                    if (sleepSwitch!!.isChecked) {
                        sendCommand("SLEEP_MSG_NOTIFY,1")
                    } else {
                        sendCommand("SLEEP_MSG_NOTIFY,0")
                    }
                } else {
                    sleepSwitch!!.isChecked = !sleepSwitch!!.isChecked
                    ToastUtil.showDefault(
                        mContext,
                        mContext.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
            R.id.face_occlusion -> {
                if (isDeviceOnline()) {
                    if (faceOcclusionSwitch!!.isChecked) {
                        sendCommand("FACE_BLOCK_NOTIFY,1")
                    } else {
                        sendCommand("FACE_BLOCK_NOTIFY,0")
                    }
                } else {
                    faceOcclusionSwitch!!.isChecked = !faceOcclusionSwitch!!.isChecked
                    ToastUtil.showDefault(
                        mContext,
                        mContext.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
            // Unlike the other switches, the share switch goes to the server through
            // updatePushSwitch instead of sending a device command.
            R.id.switch_btn_share -> {
                if (isDeviceOnline()) {
                    if (shareSwitch!!.isChecked) {
                        updatePushSwitch("1")
                    } else {
                        updatePushSwitch("0")
                    }
                } else {
                    shareSwitch!!.isChecked = !shareSwitch!!.isChecked
                    ToastUtil.showDefault(
                        mContext,
                        mContext.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
            R.id.switch_temp -> {
                if (isDeviceOnline()) {
                    if (tempSwitch!!.isChecked) {
                        sendCommand("TEMP_ABNORM_NOTIFY,1")
                    } else {
                        sendCommand("TEMP_ABNORM_NOTIFY,0")
                    }
                } else {
                    tempSwitch!!.isChecked = !tempSwitch!!.isChecked
                    ToastUtil.showDefault(
                        mContext,
                        mContext.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
            R.id.switch_growing -> {
                if (isDeviceOnline()) {
                    if (growingSwitch!!.isChecked) {
                        sendCommand("GROWTH_TIME_NOTIFY,1")
                    } else {
                        sendCommand("GROWTH_TIME_NOTIFY,0")
                    }
                } else {
                    growingSwitch!!.isChecked = !growingSwitch!!.isChecked
                    ToastUtil.showDefault(
                        mContext,
                        mContext.resources.getString(R.string.device_not_online_tips)
                    )
                }
            }
            // Tapping the time row opens the two-wheel picker for the start and end of the
            // notification window.
            R.id.ll_time -> {
                showTimePicker()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregistering and clearing queued messages stops a late reply or a pending message 99
        // from touching views after the activity is gone.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // The activity registers itself as the app's current activity each time it returns to the
        // foreground.
        Baby2App.setCurrentActivity(this)
    }

    companion object
}
