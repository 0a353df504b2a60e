/*
 * Shows and edits a device's alert settings: six alert switches, a push switch and a busy time
 * range. onPostInit copies the camera's push flag, registers commandCallback with TencentIOT and
 * sends CHECK_ONLINE. Each JSON command that arrives is merged into Baby2PlusApp.data, and message
 * 99 is posted to a main-looper handler, which reads the cached fields back into the switches and
 * the time text. Most switch taps send a "NAME,1" or "NAME,0" command to the device. The push
 * switch instead posts to the server and reverts on failure, and the time picker sends
 * SET_NOTIFY_TIME. onDestroy unregisters the callback and drops queued messages.
 */
package com.bridarex.baby2plus.activity

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.config.ServerConfig
import com.bridarex.baby2plus.R
import com.bridarex.baby2plus.base.Baby2PlusApp
import com.bridarex.baby2plus.bean.UpdateBean
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.blankj.utilcode.util.StringUtils
import androidx.core.content.ContextCompat
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera
import okhttp3.Call
import app.dialog2.WheelPickerDialog
import java.io.IOException

/**
 * 说明: 消息提醒
 */
class Baby2PlusSettingMessageNotifyActivity : BaseActivity2() {
    companion object

    /**
     * Assigned in the init block and bound to the main looper. handlerCallback therefore changes
     * the views on the main thread, whichever thread posts message 99.
     */
    private val handler: Handler
    /**
     * Only message 99 does any work. It returns false in every case, so Handler's own
     * handleMessage still runs afterwards.
     */
    private val handlerCallback = Handler.Callback { msg ->
        if (msg.what == 99) {
            // When no device data is cached yet, the screen is left as it is.
            val device1 = Baby2PlusApp.data ?: return@Callback false
            // 哄睡提醒
            val sleepState = device1.SLEEP_NOTIFY
            // 围栏提醒
            val fenceState = device1.FENCE_NOTIFY
            // 安抚提醒
            val cryState = device1.APPEASE_NOTIFY
            // Face-block alert state.
            val faceState = device1.BLOCK_NOTIFY
            // 忙碌时间段
            var busyTimeData = device1.NOTIFY_TIME

            // 体温
            val temp = device1.TEMP_NOTIFY
            // growing
            val growing = device1.GROWTH_NOTIFY

            // A switch is on only when its field is exactly "1". Any other value, including null,
            // turns it off, because TextUtils.equals accepts nulls.
            sleepSwitch!!.isChecked = TextUtils.equals(sleepState, "1")
            fenceSwitch!!.isChecked = TextUtils.equals(fenceState, "1")
            crySwitch!!.isChecked = TextUtils.equals(cryState, "1")
            faceOcclusionSwitch!!.isChecked = TextUtils.equals(faceState, "1")
            tempSwitch!!.isChecked = TextUtils.equals(temp, "1")
            growingSwitch!!.isChecked = TextUtils.equals(growing, "1")
            // The push switch follows the pushSwitch field, set from the camera or by a successful
            // server call, not the cached device data.
            shareSwitch!!.isChecked = TextUtils.equals(pushSwitch, "1")

            // A missing value, or one without a dash such as "08:00", is shown as all day, and
            // both ends are reset to "00:00".
            if (TextUtils.isEmpty(busyTimeData) || !busyTimeData.contains("-")) {
                timeShowView!!.text = mContext.resources.getString(R.string.timer_all_day)
                startTime = "00:00"
                endTime = "00:00"
            } else {

                // Splits at the first dash. For example, "22:00-07:00" gives start "22:00" and end
                // "07:00".
                startTime = busyTimeData.substringBefore("-")

                endTime = busyTimeData.substringAfter("-")

                // "24:00" is folded to "00:00". "00:00-24:00" then has equal ends and is shown as
                // all day.
                if (startTime == "24:00") {
                    startTime = "00:00"
                }

                if (endTime == "24:00") {
                    endTime = "00:00"
                }

                if (startTime == endTime) {
                    timeShowView!!.text = mContext.resources.getString(R.string.timer_all_day)
                } else {
                    // Shows the raw stored text, not the normalized ends. "22:00-24:00" therefore
                    // still reads "22:00-24:00".
                    timeShowView!!.text = busyTimeData
                }
            }
        }
        false
    }

    private var camera: IOTCamera? = null
    /**
     * "1" or "0" for the push switch. It stays null when the camera has no value, so message 99
     * shows the switch off.
     */
    private var pushSwitch: String? = null

    private fun isDeviceOnline(): Boolean {
        // 在线状态不做检测，始终视为在线
        return true
    }

    /**
     * Only commands accepted by JsonUtil are merged into the cached data. The screen is then
     * refreshed through message 99.
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby2PlusApp.updateDeviceData(requestCmd)
                // Views are never touched here. The refresh is handed to the main-looper handler.
                handler.sendEmptyMessage(99)
            }
        }

        // Stream, raw-message and SEI callbacks are ignored on this screen.
        override fun avDataRecvHandle(productId: String?, data: ByteArray?, len: Int) {}

        override fun onDeviceMsgArrived(productId: String?, data: ByteArray?, len: Int) {}

        override fun onInfoSEI(string: String?) {}
    }

    /**
     * Reverts the push switch after a failed request. data is the value that was asked for, and
     * the switch is set to its opposite: a failed "1" leaves the switch off, a failed "0" leaves
     * it on.
     */
    private fun updateShareSwitch(data: String?) {
        shareSwitch!!.isChecked = "1" != data
    }

    /**
     * Sends deviceId and pushSwitch to the settingDevice endpoint. camera must already be set by
     * onPostInit, or the !! throws.
     */
    private fun updatePushSwitch(data: String) {
        val params: MutableMap<String, String> = HashMap()
        params["deviceId"] = camera!!.getDeviceId()
        params["pushSwitch"] = data
        val url = ServerConfig.getServerPath("bind/bind/settingDevice", 0)

        // The query string is wrapped by toDataMap (encrypted as its data parameter) into the
        // request body.
        val securityParams = UrlParamUtil.toQueryString(params)

        val body = UrlParamUtil.toDataMap(securityParams)

        OkHttp3Utils.getInstance()
            .post(url, body, object : JsonCallback<UpdateBean?>() {
                override fun onSuccess(updateBean: UpdateBean?) {
                    if (updateBean == null) {
                        updateShareSwitch(data)
                        ToastUtil.showCenter(
                            mContext,
                            resources.getString(R.string.failed_to_get_data)
                        )

                    } else {
                        // A result code of 500713 reverts the switch and sends the user to the
                        // login screen through Router.jumpToLogin.
                        if (500713 == updateBean.is_success) {
                            updateShareSwitch(data)
                            Router.jumpToLogin(mContext, true, true)
                        } else if (updateBean.is_success == 1) {
                            // Only code 1 keeps the new value. It is stored here and on the shared
                            // IOTCamera object that onPostInit reads pushSwitch from.
                            pushSwitch = data
                            if (camera != null) {
                                camera!!.pushSwitch = pushSwitch!!
                            }
                        } else {
                            updateShareSwitch(data)
                            ToastUtil.showCenter(
                                mContext,
                                resources.getString(R.string.service_Fail)
                            )
                        }
                    }
                }

                // On a transport failure the switch is reverted and a message is shown.
                override fun onError(call: Call, e: IOException) {
                    updateShareSwitch(data)
                    ToastUtil.showCenter(
                        mContext,
                        resources.getString(R.string.service_Fail)
                    )
                }
            })
    }


    /**
     * 提醒时间段显示
     */
    private var timeShowView: TextView? = null
    /**
     * Wheel positions for the two pickers. They are recomputed from startTime and endTime each
     * time the picker opens.
     */
    private var startTimeIndex: Int = 0
    private var endTimeIndex: Int = 0
    /**
     * "HH:mm" strings. They are null until message 99 or the picker sets them.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    private var shareSwitch: SwitchCompat? = null
    private var crySwitch: SwitchCompat? = null
    private var fenceSwitch: SwitchCompat? = null
    private var sleepSwitch: SwitchCompat? = null
    private var faceOcclusionSwitch: SwitchCompat? = null
    private var tempSwitch: SwitchCompat? = null
    private var growingSwitch: SwitchCompat? = null

    /**
     * Sends a text command to the device named by Baby2PlusApp.productId and deviceName. No result
     * is read here. The switches change only when a command comes back through commandCallback.
     */
    private fun sendCmdSync(cmd: String) {
        TencentIOT.getInstance().sendCmdSync(
            Baby2PlusApp.productId,
            Baby2PlusApp.deviceName, cmd,
            0
        )

    }

    /**
     * Start and end use different index helpers and different slot lists. The end list can hold
     * values such as "24:00" that message 99 folds away.
     */
    private fun showTimePicker() {
        startTimeIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endTimeIndex = DateTimeHelper.indexOfTimeSlot(endTime)

        val build = WheelPickerDialog.create(mContext)
            .setTitles(
                StringUtils.getString(R.string.baby_work_time_start_time),
                StringUtils.getString(R.string.baby_work_time_end_time),
                ContextCompat.getColor(mContext, R.color.dialog_title_color)
            )
            .setCancelButton(
                StringUtils.getString(R.string.common_dialog_cancel),
                ContextCompat.getColor(mContext, R.color.dialog_cancel_color)
            )
            .setConfirmButton(
                StringUtils.getString(R.string.common_dialog_confirm),
                ContextCompat.getColor(mContext, R.color.dialog_confirm_color)
            )

        val startTimes = DateTimeHelper.getTimeSlots()
        val endTimes = DateTimeHelper.getTimeSlotsCopy()
        val dialog = build.setData(startTimes, endTimes, startTimeIndex, endTimeIndex).setListener(object :
            WheelPickerDialog.OnPickListener {
            override fun onCancel(dialog: Dialog) {
                dialog.dismiss()
            }

            // The picked strings are kept as they are. Choosing "00:00" and "24:00" stores "24:00"
            // as endTime, unlike message 99.
            override fun onConfirm(dialog: Dialog, leftData: String, rightData: String, pos1: Int, pos2: Int) {
                startTimeIndex = pos1
                endTimeIndex = pos2
                startTime = leftData
                endTime = rightData
                dialog.dismiss()

                val time = String.format("%s-%s", startTime, endTime)

                // Either equal ends, or exactly "00:00" to "24:00", shows all day. For example,
                // "22:00" and "07:00" shows "22:00-07:00".
                if (startTime == endTime || startTime == "00:00" && endTime == "24:00") {
                    timeShowView!!.text = mContext.resources.getString(R.string.timer_all_day)
                } else {
                    timeShowView!!.text = time
                }

                // Example command: "SET_NOTIFY_TIME,22:00,07:00". It is sent on every confirm,
                // even when the range is unchanged. The label above is updated before the device
                // answers.
                val cmd = "SET_NOTIFY_TIME," + startTime + "," + endTime
                sendCmdSync(cmd)
            }

        })

        dialog.show(mContext)
    }


    override fun getLayoutId(): Int {
        return R.layout.baby2plus_activity_message_notify
    }

    /**
     * Throws if Baby2PlusApp.camera is null. The callback is registered before CHECK_ONLINE is
     * sent, so any command arriving in reply reaches commandCallback.
     */
    override fun onPostInit() {
        super.onPostInit()
        camera = Baby2PlusApp.camera
        // An empty camera value leaves pushSwitch unchanged rather than clearing it.
        if (!TextUtils.isEmpty(camera!!.pushSwitch)) {
            pushSwitch = camera!!.pushSwitch
        }
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCmdSync("CHECK_ONLINE")
    }

    /**
     * Binds the views that message 99 and onClick dereference with !!. Those paths fail if they
     * run before this method.
     */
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
        val layoutTime = findViewById<LinearLayout>(R.id.ll_time)
        timeShowView = findViewById(R.id.tv_time_show)
        crySwitch?.setOnClickListener(this)
        fenceSwitch?.setOnClickListener(this)
        sleepSwitch?.setOnClickListener(this)
        shareSwitch?.setOnClickListener(this)
        faceOcclusionSwitch?.setOnClickListener(this)
        tempSwitch?.setOnClickListener(this)
        growingSwitch?.setOnClickListener(this)
        layoutTime.setOnClickListener(this)
        titleLayout.setOnClickListener(this)
    }


    /**
     * SwitchCompat toggles itself before the click reaches here, so isChecked is already the new
     * state. On sends "1" and off sends "0". The offline branches flip the switch back.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            // Tapping the title bar closes the screen.
            R.id.titleLayout -> finish()

            R.id.switch_btn_cry ->
                if (isDeviceOnline()) {
                    if (crySwitch!!.isChecked) {
                        sendCmdSync("APPEASE_MSG_NOTIFY,1")
                    } else {
                        sendCmdSync("APPEASE_MSG_NOTIFY,0")
                    }
                } else {
                    crySwitch!!.isChecked = !crySwitch!!.isChecked
                    ToastUtil.showDefault(
                        mContext,
                        mContext.resources.getString(R.string.device_not_online_tips)
                    )
                }

            R.id.switch_btn_fence ->
                if (isDeviceOnline()) {
                    if (fenceSwitch!!.isChecked) {
                        sendCmdSync("FENCE_MSG_NOTIFY,1")
                    } else {
                        sendCmdSync("FENCE_MSG_NOTIFY,0")
                    }
                } else {
                    fenceSwitch!!.isChecked = !fenceSwitch!!.isChecked
                    ToastUtil.showDefault(
                        mContext,
                        mContext.resources.getString(R.string.device_not_online_tips)
                    )
                }

            R.id.switch_btn_sleep ->
                if (isDeviceOnline()) {
                    if (sleepSwitch!!.isChecked) {
                        sendCmdSync("SLEEP_MSG_NOTIFY,1")
                    } else {
                        sendCmdSync("SLEEP_MSG_NOTIFY,0")
                    }
                } else {
                    sleepSwitch!!.isChecked = !sleepSwitch!!.isChecked
                    ToastUtil.showDefault(
                        mContext,
                        mContext.resources.getString(R.string.device_not_online_tips)
                    )
                }
            R.id.face_occlusion -> if (isDeviceOnline()) {
                if (faceOcclusionSwitch!!.isChecked) {
                    sendCmdSync("FACE_BLOCK_NOTIFY,1")
                } else {
                    sendCmdSync("FACE_BLOCK_NOTIFY,0")
                }
            } else {
                faceOcclusionSwitch!!.isChecked = !faceOcclusionSwitch!!.isChecked
                ToastUtil.showDefault(
                    mContext,
                    mContext.resources.getString(R.string.device_not_online_tips)
                )
            }
            // Unlike the other switches, this one goes to the server through updatePushSwitch, not
            // to the device.
            R.id.switch_btn_share -> if (isDeviceOnline()) {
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

            R.id.switch_temp -> if (isDeviceOnline()) {
                if (tempSwitch!!.isChecked) {
                    sendCmdSync("TEMP_ABNORM_NOTIFY,1")
                } else {
                    sendCmdSync("TEMP_ABNORM_NOTIFY,0")
                }
            } else {
                tempSwitch!!.isChecked = !tempSwitch!!.isChecked
                ToastUtil.showDefault(
                    mContext,
                    mContext.resources.getString(R.string.device_not_online_tips)
                )
            }

            R.id.switch_growing -> if (isDeviceOnline()) {
                if (growingSwitch!!.isChecked) {
                    sendCmdSync("GROWTH_TIME_NOTIFY,1")
                } else {
                    sendCmdSync("GROWTH_TIME_NOTIFY,0")
                }
            } else {
                growingSwitch!!.isChecked = !growingSwitch!!.isChecked
                ToastUtil.showDefault(
                    mContext,
                    mContext.resources.getString(R.string.device_not_online_tips)
                )
            }

            // Tapping the time row opens the range picker.
            R.id.ll_time -> {
                showTimePicker()
            }
        }


    }

    /**
     * Unregistering stops new message 99 posts. Clearing the handler drops any already queued, so
     * views are not touched after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // Registers this activity with Baby2PlusApp on every resume, not only on first start.
        Baby2PlusApp.setCurrentActivity(this)
    }


    /**
     * This block must stay after handlerCallback. Kotlin runs initializers in declaration order,
     * so an earlier block would pass a null callback to Handler.
     */
    init {
        handler = Handler(Looper.getMainLooper(), handlerCallback)
    }
}
