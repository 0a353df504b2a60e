/*
 * Settings screen for a device's push notifications. It has on/off switches for sleep, fence, cry,
 * face block, temperature, growth and sharing, plus a time window for notifications. At start it
 * takes the shared camera from Baby4App, registers a TencentIOT command callback and sends
 * CHECK_ONLINE. JSON replies go into Baby4App.updateDeviceData, and refreshSwitches then redraws
 * the switches and time label from Baby4App.data on the main thread. Most switch taps send a
 * "NAME,1" or "NAME,0" device command, but the share switch posts to the server and is set back on
 * failure. The time picker's result is shown on screen and sent as SET_NOTIFY_TIME.
 */
package com.bridarex.baby4.activity

import android.app.Dialog
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.bridarex.baby4.R
import com.bridarex.baby4.base.Baby4App
import com.bridarex.baby3.bean.UpdateBean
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
import app.dialog2.WheelPickerDialog
import app.config.ServerConfig
import java.io.IOException
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call

/**
 * 消息-设置
 */
class Baby4SettingMessageNotifyActivity: BaseActivity2()  {
    /**
     * Switch views are bound in onLayoutInit and stay null until then, while onClick and
     * refreshSwitches dereference them with !!.
     */
    private var sleepSwitch: SwitchCompat? = null
    private var crySwitch: SwitchCompat? = null
    private var fenceSwitch: SwitchCompat? = null
    private var shareSwitch: SwitchCompat? = null
    private var faceBlockSwitch: SwitchCompat? = null
    private var tempSwitch: SwitchCompat? = null
    private var growthSwitch: SwitchCompat? = null

    /**
     * Taken from Baby4App.camera in onPostInit; sendShareSetting reads its deviceId, and a
     * successful share change writes pushSwitch back into it.
     */
    private var camera: IOTCamera? = null
    /**
     * Share state as "1" or "0". It is seeded from the camera only when that value is non-empty,
     * replaced after a successful server update, and read by refreshSwitches to check the share
     * switch.
     */
    private var pushSwitch: String? = null

    /**
     * Wheel positions for the picker's start and end columns; showTimePicker recomputes them from
     * startTime and endTime before each opening.
     */
    private var startIndex = 0
    private var endIndex = 0
    /**
     * Window bounds as "HH:MM" text, filled by refreshSwitches from the device's NOTIFY_TIME or by
     * a confirmed picker choice.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    private var timeText: TextView? = null

    companion object

    public override fun getLayoutId(): Int {
        return R.layout.baby4_activity_message_notify
    }

    /**
     * camera!! throws if Baby4App.camera has not been set before this screen starts.
     */
    override fun onPostInit() {
        super.onPostInit()
        this.camera = Baby4App.camera
        if (!TextUtils.isEmpty(this.camera!!.pushSwitch)) {
            pushSwitch = camera!!.pushSwitch
        }
        // Registering before CHECK_ONLINE is sent lets the callback receive the device's reply to
        // it.
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("CHECK_ONLINE")
    }

    /**
     * The activity itself is the click listener for every switch, the time row and the title bar,
     * so all taps arrive in onClick keyed by view id.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)
        crySwitch = findViewById(R.id.switch_btn_cry)
        fenceSwitch = findViewById(R.id.switch_btn_fence)
        sleepSwitch = findViewById(R.id.switch_btn_sleep)
        shareSwitch = findViewById(R.id.switch_btn_share)
        tempSwitch = findViewById(R.id.switch_temp)
        growthSwitch = findViewById(R.id.switch_growing)
        faceBlockSwitch = findViewById(R.id.face_occlusion)
        val llTime = findViewById<LinearLayout>(R.id.ll_time)
        timeText = findViewById(R.id.tv_time_show)

        crySwitch?.setOnClickListener(this)
        fenceSwitch?.setOnClickListener(this)
        sleepSwitch?.setOnClickListener(this)
        shareSwitch?.setOnClickListener(this)
        faceBlockSwitch?.setOnClickListener(this)
        tempSwitch?.setOnClickListener(this)
        growthSwitch?.setOnClickListener(this)
        llTime.setOnClickListener(this)
        titleLayout.setOnClickListener(this)
    }

    /**
     * A SwitchCompat flips its own checked state before the click listener runs, so isChecked
     * already holds the user's new choice. For example, turning cry on gives true and sends
     * "APPEASE_MSG_NOTIFY,1". In each offline branch the switch is flipped back to undo the tap,
     * and a toast is shown.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        val id = v.id
        when (id) {
            R.id.titleLayout -> finish()
            R.id.switch_btn_cry -> {
                if (isDeviceOnline) {
                    if (crySwitch!!.isChecked) {
                        sendCommand("APPEASE_MSG_NOTIFY,1")
                    } else {
                        sendCommand("APPEASE_MSG_NOTIFY,0")
                    }
                } else {
                    crySwitch!!.isChecked = !crySwitch!!.isChecked
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_btn_fence -> {
                if (isDeviceOnline) {
                    if (fenceSwitch!!.isChecked) {
                        sendCommand("FENCE_MSG_NOTIFY,1")
                    } else {
                        sendCommand("FENCE_MSG_NOTIFY,0")
                    }
                } else {
                    fenceSwitch!!.isChecked = !fenceSwitch!!.isChecked
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_btn_sleep -> {
                if (isDeviceOnline) {
                    if (sleepSwitch!!.isChecked) {
                        sendCommand("SLEEP_MSG_NOTIFY,1")
                    } else {
                        sendCommand("SLEEP_MSG_NOTIFY,0")
                    }
                } else {
                    sleepSwitch!!.isChecked = !sleepSwitch!!.isChecked
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.face_occlusion -> if (isDeviceOnline) {
                if (faceBlockSwitch!!.isChecked) {
                    sendCommand("FACE_BLOCK_NOTIFY,1")
                } else {
                    sendCommand("FACE_BLOCK_NOTIFY,0")
                }
            } else {
                faceBlockSwitch!!.isChecked = !faceBlockSwitch!!.isChecked
                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }
            // Sharing is kept on the server rather than the device, so this switch uses an HTTP
            // request instead of a device command.
            R.id.switch_btn_share -> {
                if (isDeviceOnline) {
                    if (shareSwitch!!.isChecked) {
                        sendShareSetting("1")
                    } else {
                        sendShareSetting("0")
                    }
                } else {
                    shareSwitch!!.isChecked = !shareSwitch!!.isChecked
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_temp -> {
                if (isDeviceOnline) {
                    if (tempSwitch!!.isChecked) {
                        sendCommand("TEMP_ABNORM_NOTIFY,1")
                    } else {
                        sendCommand("TEMP_ABNORM_NOTIFY,0")
                    }
                } else {
                    tempSwitch!!.isChecked = !tempSwitch!!.isChecked
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_growing -> {
                if (isDeviceOnline) {
                    if (growthSwitch!!.isChecked) {
                        sendCommand("GROWTH_TIME_NOTIFY,1")
                    } else {
                        sendCommand("GROWTH_TIME_NOTIFY,0")
                    }
                } else {
                    growthSwitch!!.isChecked = !growthSwitch!!.isChecked
                    ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
                }
            }
            // Opens the two-wheel start/end picker; the chosen window is sent from its confirm
            // handler.
            R.id.ll_time -> showTimePicker()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the singleton from calling back into this destroyed screen and its views.
        TencentIOT.getInstance().unregisterCallback(commandCallback)
    }

    /**
     * Only commandRequest is handled; stream, SEI and raw message callbacks are left empty.
     */
    private val commandCallback: TencentIOT.OnCommandCallback = object : TencentIOT.OnCommandCallback {
        override fun onDeviceMsgArrived(qualityReport: String?, data: ByteArray?, len: Int) {}
        override fun commandRequest(id: String, requestCmd: String) {
            // Non-JSON payloads are ignored, so only a JSON reply updates the shared device data
            // and triggers a redraw.
            if (JsonUtil.isJsonString(requestCmd)) {
                Baby4App.updateDeviceData(requestCmd)
                // The redraw touches views and so runs on the main dispatcher; lifecycleScope
                // cancels it once the activity is destroyed.
                lifecycleScope.launch(Dispatchers.Main){
                    refreshSwitches()
                }
            }
        }

        override fun avDataRecvHandle(codecType: String?, data: ByteArray?, len: Int) {}
        override fun onInfoSEI(sei: String?) {}
    }
    private val isDeviceOnline: Boolean
        get() {
            return true
        }

    /**
     * Takes the value that was sent and checks the switch to its opposite, undoing the tap.
     * Sending "1" leaves the switch unchecked, and sending "0" leaves it checked.
     */
    private fun setShareSwitchChecked(pushSwitch: String) {
        shareSwitch!!.isChecked = !TextUtils.equals("1", pushSwitch)
    }

    /**
     * Targets the device named by Baby4App's productId and deviceName, so those must be set before
     * any command is sent.
     */
    private fun sendCommand(cmd:String) {
        val value = Baby4App
        TencentIOT.getInstance().sendCmdSync(value.productId, value.deviceName, cmd, 0)
    }



    /**
     * Posts deviceId and the requested pushSwitch to the settingDevice path; the map is turned
     * into a query string, then into the request body map.
     */
    private fun sendShareSetting(pushSwitch: String) {
        val params: MutableMap<String, String> = HashMap()
        params["deviceId"] = camera!!.deviceId
        params["pushSwitch"] = pushSwitch
        val url = ServerConfig.getServerPath("bind/bind/settingDevice", 0)
        val body = UrlParamUtil.toDataMap(UrlParamUtil.toQueryString(params))
        OkHttp3Utils.getInstance().post(url, body, object : JsonCallback<UpdateBean?>() {
            // A network failure reverts the switch and shows a message.
            override fun onError(call: Call, e: IOException) {
                setShareSwitchChecked(pushSwitch)
                ToastUtil.showCenter(currentActivity, resources.getString(R.string.service_Fail))
            }

            override fun onSuccess(data: UpdateBean?) {
                // A null body, the 500713 code and any is_success other than 1 all undo the
                // switch. The 500713 case also sends the user to the login screen.
                if (data == null) {
                    setShareSwitchChecked(pushSwitch)
                    ToastUtil.showCenter(currentActivity, resources.getString(R.string.failed_to_get_data))
                } else if (500713 == data.is_success) {
                    setShareSwitchChecked(pushSwitch)
                    Router.jumpToLogin(currentActivity, true, true)
                } else if (data.is_success == 1) {
                    // Only on is_success == 1 is the new value kept, in both this screen and the
                    // shared camera, so later redraws and screens see it.
                    this@Baby4SettingMessageNotifyActivity.pushSwitch = pushSwitch
                    if (camera != null) {
                        camera!!.pushSwitch = this@Baby4SettingMessageNotifyActivity.pushSwitch!!
                    }
                } else {
                    setShareSwitchChecked(pushSwitch)
                    ToastUtil.showCenter(currentActivity, resources.getString(R.string.service_Fail))
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Makes this screen Baby4App's current activity each time it comes to the front.
        Baby4App.setCurrentActivity(this)
    }

    private fun refreshSwitches() {
        // Returns without touching any view until the device has sent data.
        val setting = Baby4App.data?: return
        val SLEEP_NOTIFY = setting.SLEEP_NOTIFY // sleep
        val FENCE_NOTIFY = setting.FENCE_NOTIFY // fence
        val APPEASE_NOTIFY = setting.APPEASE_NOTIFY // cry
        val BLOCK_NOTIFY = setting.BLOCK_NOTIFY
        val NOTIFY_TIME = setting.NOTIFY_TIME // time
        val TEMP_NOTIFY = setting.TEMP_NOTIFY
        val GROWTH_NOTIFY = setting.GROWTH_NOTIFY

        // A device flag counts as on only when it is exactly "1"; null, empty or any other value
        // unchecks the switch.
        sleepSwitch!!.setChecked(TextUtils.equals(SLEEP_NOTIFY, "1"))
        fenceSwitch!!.setChecked(TextUtils.equals(FENCE_NOTIFY, "1"))
        crySwitch!!.setChecked(TextUtils.equals(APPEASE_NOTIFY, "1"))
        faceBlockSwitch!!.setChecked(TextUtils.equals(BLOCK_NOTIFY, "1"))
        tempSwitch!!.setChecked(TextUtils.equals(TEMP_NOTIFY, "1"))
        growthSwitch!!.setChecked(TextUtils.equals(GROWTH_NOTIFY, "1"))
        // Sharing comes from this screen's pushSwitch, not from the device data.
        shareSwitch!!.setChecked(TextUtils.equals(pushSwitch, "1"))

        // NOTIFY_TIME is split at its first "-", so "08:00-20:00" gives start "08:00" and end
        // "20:00" and is shown as written. "24:00" becomes "00:00", so "00:00-24:00" gives equal
        // bounds and is labelled all day. Missing or dash-free values also show all day and reset
        // both bounds to "00:00".
        if (!TextUtils.isEmpty(NOTIFY_TIME) && NOTIFY_TIME.contains("-")) {
            startTime = NOTIFY_TIME.substringBefore("-")
            endTime = NOTIFY_TIME.substringAfter("-")
            if ("24:00" == startTime) {
                startTime = "00:00"
            }
            if ("24:00" == endTime) {
                endTime = "00:00"
            }
            if (startTime == endTime) {
                timeText!!.text = currentActivity.resources.getString(R.string.timer_all_day)
            } else {
                timeText!!.text = NOTIFY_TIME
            }
        } else {
            timeText!!.text = currentActivity.resources.getString(R.string.timer_all_day)
            startTime = "00:00"
            endTime = "00:00"
        }
    }
    /**
     * The start and end positions come from two different DateTimeHelper lookups, and the wheels
     * are filled from getTimeSlots and getTimeSlotsCopy respectively.
     */
    private fun showTimePicker() {
        startIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        WheelPickerDialog
                .create(currentActivity)
                .setTitles(
                        StringUtils.getString(R.string.baby_work_time_start_time),
                        StringUtils.getString(R.string.baby_work_time_end_time),
                        ContextCompat.getColor(currentActivity, R.color.dialog_title_color)
                )
                .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel), ContextCompat.getColor(currentActivity, R.color.dialog_cancel_color))
                .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm), ContextCompat.getColor(currentActivity, R.color.dialog_confirm_color))
                .setData(DateTimeHelper.getTimeSlots(), DateTimeHelper.getTimeSlotsCopy(), startIndex, endIndex)
                .setListener(object : WheelPickerDialog.OnPickListener {
                    override fun onCancel(dialog: Dialog) {
                        dialog.dismiss()
                    }

                    // Picked values replace the stored bounds and wheel positions, and the label
                    // and command are built from them. The shared device data is not updated here,
                    // so the label holds until the next device reply redraws it.
                    override fun onConfirm(dialog: Dialog, leftData: String, rightData: String, leftIndex: Int, rightIndex: Int) {
                        startIndex = leftIndex
                        endIndex = rightIndex
                        startTime = leftData
                        endTime = rightData
                        dialog.dismiss()
                        val time = String.format("%s-%s", startTime, endTime)
                        // Equal bounds, or "00:00" to "24:00", are labelled all day; otherwise the
                        // text is start-end, for example "22:00-07:00".
                        if (startTime != endTime && !("00:00" == startTime && "24:00" == endTime)) {
                            timeText!!.text = time
                        } else {
                            timeText!!.text = currentActivity.resources.getString(R.string.timer_all_day)
                        }
                        // The picked strings go to the device unchanged; for example, 00:00 to
                        // 24:00 is sent as "SET_NOTIFY_TIME,00:00,24:00" without turning 24:00
                        // into 00:00.
                        val cmd = "SET_NOTIFY_TIME,$startTime,$endTime"
                        sendCommand(cmd)
                    }
                })
                .show(currentActivity)
    }
}
