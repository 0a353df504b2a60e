/*
 * Notification settings screen for a device. It has three switches that send on/off commands to
 * the device, a share-push switch saved on the server, and a time-range picker. Device commands
 * leave through sendCommand. Replies reach commandCallback, which stores them with
 * BabyProTencentApp.updateDeviceData and posts message 99 to the main-looper handler, and that
 * handler redraws every switch and the time text. The share switch goes through updatePushSwitch's
 * HTTP post instead and is flipped back whenever that request does not succeed. Views are bound in
 * onLayoutInit, the command callback is registered in onPostInit, and it is removed in onDestroy.
 */
package com.bridarex.babyprotencent.activity

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.bridarex.babyprotencent.R
import com.bridarex.babyprotencent.base.BabyProTencentApp
import com.bridarex.babyprotencent.bean.UpdateBean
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
import app.config.ServerConfig
import app.dialog2.WheelPickerDialog
import okhttp3.Call
import java.io.IOException
import java.util.HashMap

/**
 * 设置消息提醒
 */
class BabyProTencentSettingMessageNotifyActivity : BaseActivity2() {
    private var sleepSwitch: SwitchCompat? = null
    private var crySwitch: SwitchCompat? = null
    private var fenceSwitch: SwitchCompat? = null
    private var shareSwitch: SwitchCompat? = null
    private var camera: IOTCamera? = null
    /**
     * Share-push state as "1" or "0". It seeds shareSwitch on every redraw and is copied to
     * camera.pushSwitch after a successful server update.
     */
    private var pushSwitch: String? = null
    /**
     * Wheel positions used to open the picker on the current range; onConfirm overwrites them with
     * the chosen positions.
     */
    private var startIndex = 0
    private var endIndex = 0
    /**
     * Start and end of the notify window as "HH:mm". Both are "00:00" when the window is all day.
     */
    private var startTime: String? = null
    private var endTime: String? = null
    private var timeText: TextView? = null

    /**
     * 返回数据统一处理
     */
    private val messageCallback = Handler.Callback { msg ->
        if (msg.what == 99) {
            // Returning before any device data has been stored leaves the views as they are.
            val data = BabyProTencentApp.data ?: return@Callback false

            val sleep = data.SLEEP_NOTIFY
            val fence = data.FENCE_NOTIFY
            val cry = data.APPEASE_NOTIFY
            val time = data.NOTIFY_TIME
            // A switch is on only when its field equals "1"; null or any other value turns it off.
            // The non-null asserts rely on onLayoutInit having bound the views.
            sleepSwitch!!.isChecked = TextUtils.equals(sleep, "1")
            fenceSwitch!!.isChecked = TextUtils.equals(fence, "1")
            crySwitch!!.isChecked = TextUtils.equals(cry, "1")
            // This switch comes from the local pushSwitch field, not from the device data.
            shareSwitch!!.isChecked = TextUtils.equals(pushSwitch, "1")

            // NOTIFY_TIME is split at its first dash. For example, "22:00-07:00" gives start
            // "22:00" and end "07:00".
            if (!TextUtils.isEmpty(time) && time!!.contains("-")) {
                startTime = time.substringBefore("-")
                endTime = time.substringAfter("-")
                // "24:00" is stored as "00:00", so "00:00-24:00" becomes equal start and end and
                // is shown as all day.
                startTime = if (startTime == "24:00") "00:00" else startTime
                endTime = if (endTime == "24:00") "00:00" else endTime
                // When the times differ, the raw reply string is shown, not the normalized one.
                timeText!!.text = if (startTime == endTime) mContext.resources.getString(R.string.timer_all_day) else time
            } else {
                // A missing value, or one without a dash, is treated as all day. Both ends are
                // reset so the picker opens at midnight.
                timeText!!.text = mContext.resources.getString(R.string.timer_all_day)
                startTime = "00:00"
                endTime = "00:00"
            }

        }
        false
    }
    private val handler = Handler(Looper.getMainLooper(), messageCallback)
    /**
     * 命令回调监听
     */
    private val commandCallback = object : TencentIOT.OnCommandCallback {
        // Only JSON payloads are stored. The redraw is posted as message 99 so that view changes
        // run on the main looper.
        override fun commandRequest(id: String, requestCmd: String) {
            if (JsonUtil.isJsonString(requestCmd)) {
                BabyProTencentApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(deviceId: String?, data: ByteArray?, channelId: Int) {}

        override fun onInfoSEI(sei: String?) {}

        override fun avDataRecvHandle(s: String?, bytes: ByteArray?, i: Int) {}
    }

    override fun getLayoutId(): Int {
        return R.layout.babyprotencent_activity_message_notify
    }

    override fun onPostInit() {
        super.onPostInit()
        camera = BabyProTencentApp.camera
        // The camera's value is taken only when it is non-empty; otherwise pushSwitch stays null
        // and the share switch shows off.
        if (!TextUtils.isEmpty(camera!!.pushSwitch)) {
            pushSwitch = camera!!.pushSwitch
        }
        // 注册监听
        TencentIOT.instance.registerCallback(commandCallback)
        sendCommand("CHECK_ONLINE") // 检测在线
    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val layoutTitle = findViewById<TitleLayout>(R.id.titleLayout)
        crySwitch = findViewById(R.id.switch_btn_cry)
        fenceSwitch = findViewById(R.id.switch_btn_fence)
        sleepSwitch = findViewById(R.id.switch_btn_sleep)
        shareSwitch = findViewById(R.id.switch_btn_share)
        val llTime = findViewById<LinearLayout>(R.id.ll_time)
        timeText = findViewById(R.id.tv_time_show)
        crySwitch?.setOnClickListener(this)
        fenceSwitch?.setOnClickListener(this)
        sleepSwitch?.setOnClickListener(this)
        shareSwitch?.setOnClickListener(this)
        llTime.setOnClickListener(this)
        layoutTitle.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.titleLayout) {
            finish()
        } else if (v.id == R.id.switch_btn_cry) {// 哭声
            // The switch has already toggled when onClick runs, so isChecked is the state the user
            // asked for, and it is sent as 1 or 0.
            if (isDeviceOnline) {
                if (crySwitch!!.isChecked) {
                    sendCommand("APPEASE_MSG_NOTIFY,1")
                } else {
                    sendCommand("APPEASE_MSG_NOTIFY,0")
                }
            } else {
                crySwitch!!.isChecked = !crySwitch!!.isChecked
                ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
            }
        } else if (v.id == R.id.switch_btn_fence) {// 电子围栏
            if (isDeviceOnline) {
                if (fenceSwitch!!.isChecked) {
                    sendCommand("FENCE_MSG_NOTIFY,1")
                } else {
                    sendCommand("FENCE_MSG_NOTIFY,0")
                }
            } else {
                fenceSwitch!!.isChecked = !fenceSwitch!!.isChecked
                ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
            }
        } else if (v.id == R.id.switch_btn_sleep) {// 睡眠质量
            if (isDeviceOnline) {
                if (sleepSwitch!!.isChecked) {
                    sendCommand("SLEEP_MSG_NOTIFY,1")
                } else {
                    sendCommand("SLEEP_MSG_NOTIFY,0")
                }
            } else {
                sleepSwitch!!.isChecked = !sleepSwitch!!.isChecked
                ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
            }
        } else if (v.id == R.id.switch_btn_share) {// 设备分享推送
            if (isDeviceOnline) {
                if (shareSwitch!!.isChecked) {
                    updatePushSwitch("1")
                } else {
                    updatePushSwitch("0")
                }
            } else {
                shareSwitch!!.isChecked = !shareSwitch!!.isChecked
                ToastUtil.showDefault(mContext, mContext.resources.getString(R.string.device_not_online_tips))
            }
        } else if (v.id == R.id.ll_time) {
            showTimePicker()
        }
    }

    /**
     * 设备是否在线
     */
    private val isDeviceOnline: Boolean
        get() = true

    /**
     * Sets the switch opposite to the requested state, undoing the user's toggle. For example, a
     * failed request for "1" leaves the switch off.
     */
    private fun setShareSwitchChecked(state: String) {
        shareSwitch!!.isChecked = "1" != state
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering the callback and dropping pending 99 messages stop late replies from
        // touching this screen's views after it is destroyed.
        TencentIOT.instance.unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        // Marks this screen as the app's current activity each time it comes to the foreground.
        BabyProTencentApp.setCurrentActivity(this)
    }

    /**
     * 更新推送开关状态
     */
    private fun updatePushSwitch(pushSwitch: String) {
        // The device id and the requested state are encoded into a query string, turned back into
        // a map, and posted to the device-setting endpoint.
        val params: MutableMap<String, String> = HashMap()
        params["deviceId"] = camera!!.deviceId
        params["pushSwitch"] = pushSwitch

        val url = ServerConfig.getServerPath("bind/bind/settingDevice", 0)
        val requestBody = UrlParamUtil.toDataMap(UrlParamUtil.toQueryString(params))
        OkHttp3Utils.getInstance().post(url, requestBody, object : JsonCallback<UpdateBean?>() {
            override fun onSuccess(data: UpdateBean?) {
                // A null body counts as a failure: the switch is reverted and an error toast is
                // shown.
                if (null == data) {
                    setShareSwitchChecked(pushSwitch)
                    ToastUtil.showCenter(mContext, resources.getString(R.string.failed_to_get_data))
                } else {
                    // The code 500713 reverts the switch and routes the user to the login screen.
                    if (data.is_success == 500713) {
                        setShareSwitchChecked(pushSwitch)
                        Router.jumpToLogin(mContext, true, true)
                    } else if (data.is_success == 1) {
                        this@BabyProTencentSettingMessageNotifyActivity.pushSwitch = pushSwitch
                        if (camera != null) {
                            camera!!.pushSwitch = this@BabyProTencentSettingMessageNotifyActivity.pushSwitch!!
                        }
                    } else {
                        setShareSwitchChecked(pushSwitch)
                        ToastUtil.showCenter(mContext, resources.getString(R.string.service_Fail))
                    }
                }
            }

            // A network failure reverts the switch in the same way as a server rejection.
            override fun onError(call: Call, e: IOException) {
                setShareSwitchChecked(pushSwitch)
                ToastUtil.showCenter(mContext, resources.getString(R.string.service_Fail))
            }
        })
    }

    private fun sendCommand(str: String) {
        TencentIOT.instance.sendCmdSync(BabyProTencentApp.productId, BabyProTencentApp.deviceName, str, 0)
    }

    private fun showTimePicker() {
        // The start and end indexes are looked up with different helpers; each one opens its wheel
        // on the stored time.
        startIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        WheelPickerDialog.create(mContext) // 可选自定义文案与颜色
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
            .setData(DateTimeHelper.getTimeSlots(), DateTimeHelper.getTimeSlotsCopy(), startIndex, endIndex)
            .setListener(object : WheelPickerDialog.OnPickListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                // The chosen strings and positions replace the stored range before the label is
                // updated and the command is sent.
                override fun onConfirm(dialog: Dialog, leftData: String, rightData: String, leftIndex: Int, rightIndex: Int) {
                    startIndex = leftIndex
                    endIndex = rightIndex
                    startTime = leftData
                    endTime = rightData
                    dialog.dismiss()
                    val desc = String.format("%s-%s", startTime, endTime)
                    // Equal times, or "00:00" to "24:00", show the all-day label. "22:00" to
                    // "07:00" shows "22:00-07:00".
                    if (startTime == endTime || (startTime == "00:00" && endTime == "24:00")) {
                        timeText!!.text = mContext.resources.getString(R.string.timer_all_day)
                    } else {
                        timeText!!.text = desc
                    }
                    // The range is sent as it was picked, for example
                    // "SET_NOTIFY_TIME,00:00,24:00". The device's later reply is what refreshes
                    // the switches through message 99.
                    val str = "SET_NOTIFY_TIME,${startTime},${endTime}"
                    sendCommand(str)
                }
            })
            .show(mContext)
    }

    companion object
}
