/*
 * Implements the screen that toggles a baby-monitor device's notification types and its daily
 * notification time window. onPostInit registers commandCallback with TencentIOT and sends
 * CHECK_ONLINE. JSON replies arriving in commandRequest are stored through
 * Baby2NewApp.updateDeviceData, then message 99 is posted to a main-looper handler, which reads
 * Baby2NewApp.data back and sets every switch and the time label. Most switch clicks send a
 * "NAME,1" or "NAME,0" command to the device, while the share switch posts to the server and rolls
 * itself back on failure. The time picker sends SET_NOTIFY_TIME, and onDestroy unregisters the
 * callback and drops pending messages.
 */
package com.bridarex.baby2new.activity

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.bridarex.baby2new.R
import com.bridarex.baby2new.base.Baby2NewApp
import com.bridarex.baby2new.bean.UpdateBean
import com.bridarex.baby2new.data.Baby2NewData
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.util.ToastUtil
import com.blankj.utilcode.util.StringUtils
import androidx.core.content.ContextCompat
import com.bridarex.baselib.util.JsonUtil
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.tencent_iot.TencentIOT
import com.bridarex.tencent_iot.device.IOTCamera

import app.dialog2.WheelPickerDialog

import app.config.ServerConfig

import java.io.IOException
import java.util.HashMap

import okhttp3.Call

class Baby2NewSettingMessageNotifyActivity : BaseActivity2() {

    private var switchSleep: SwitchCompat? = null
    private var switchCry: SwitchCompat? = null
    private var switchFence: SwitchCompat? = null
    private var switchShare: SwitchCompat? = null
    private var switchFaceOcclusion: SwitchCompat? = null
    private var switchTemp: SwitchCompat? = null
    private var switchGrowing: SwitchCompat? = null
    private var camera: IOTCamera? = null
    /**
     * Server-side share setting, "1" or "0", taken from the camera. It stays null when the
     * camera's value is empty, so the share switch then renders unchecked.
     */
    private var pushSwitch: String? = null


    //设置时间
    private var startTimeIndex = 0
    private var endTimeIndex = 0
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * startTime and endTime hold "HH:mm" strings. They stay null until the first device reply
     * (message 99) or a picker confirmation, and they seed the picker's initial wheel positions.
     */
    private var timeShowView: TextView? = null
    override fun getLayoutId(): Int {
        return R.layout.baby2new_activity_message_notify
    }

    override fun onPostInit() {
        super.onPostInit()
        camera = Baby2NewApp.camera
        val cameraLocal = camera


        // The !! throws if Baby2NewApp.camera has not been set before this screen opens.
        if (!TextUtils.isEmpty(cameraLocal!!.getPushSwitch())) {
            pushSwitch = camera!!.getPushSwitch()
        }


        // The callback is registered before CHECK_ONLINE is sent, so the device's reply to that
        // command reaches commandRequest and fills in the switches.
        TencentIOT.getInstance().registerCallback(commandCallback)

        sendCommand("CHECK_ONLINE")


    }

    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout = findViewById<TitleLayout>(R.id.titleLayout)

        switchCry = findViewById(R.id.switch_btn_cry)
        switchFence = findViewById(R.id.switch_btn_fence)
        switchSleep = findViewById(R.id.switch_btn_sleep)
        switchShare = findViewById(R.id.switch_btn_share)
        switchTemp = findViewById(R.id.switch_temp)
        switchGrowing = findViewById(R.id.switch_growing)
        switchFaceOcclusion = findViewById(R.id.face_occlusion)
        val llTime = findViewById<LinearLayout>(R.id.ll_time)
        timeShowView = findViewById(R.id.tv_time_show)

        switchCry?.setOnClickListener(this)
        switchFence?.setOnClickListener(this)
        switchSleep?.setOnClickListener(this)
        switchShare?.setOnClickListener(this)
        switchFaceOcclusion?.setOnClickListener(this)
        switchTemp?.setOnClickListener(this)
        switchGrowing?.setOnClickListener(this)
        llTime.setOnClickListener(this)

        // A click on the title bar closes the screen (see onClick).
        titleLayout.setOnClickListener(this)

    }

    private fun isDeviceOnline(): Boolean {
        return true
    }

    override fun onClick(v: View) {
        super.onClick(v)
        val id = v.id

        if (id == R.id.titleLayout) {
            finish()
        } else if (id == R.id.switch_btn_cry) {
            if (isDeviceOnline()) {
                // SwitchCompat toggles itself before the click listener runs, so isChecked is
                // already the new state, and that new state is what gets sent.
                if (switchCry!!.isChecked){
                    sendCommand("APPEASE_MSG_NOTIFY,1")
                }else{
                    sendCommand("APPEASE_MSG_NOTIFY,0")
                }
            } else {
                switchCry!!.isChecked = !switchCry!!.isChecked

                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (id == R.id.switch_btn_fence) {

            if (isDeviceOnline()) {
                if (switchFence!!.isChecked){
                    sendCommand("FENCE_MSG_NOTIFY,1")
                }else{
                    sendCommand("FENCE_MSG_NOTIFY,0")
                }
            } else {
                switchFence!!.isChecked = !switchFence!!.isChecked

                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (id == R.id.switch_btn_sleep) {
            if (isDeviceOnline()) {
                if (switchSleep!!.isChecked){
                    sendCommand("SLEEP_MSG_NOTIFY,1")
                }else{
                    sendCommand("SLEEP_MSG_NOTIFY,0")
                }
            } else {
                switchSleep!!.isChecked = !switchSleep!!.isChecked

                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (id == R.id.face_occlusion) {
            if (isDeviceOnline()) {
                if (switchFaceOcclusion!!.isChecked){
                    sendCommand("FACE_BLOCK_NOTIFY,1")
                }else{
                    sendCommand("FACE_BLOCK_NOTIFY,0")
                }
            } else {
                switchFaceOcclusion!!.isChecked = !switchFaceOcclusion!!.isChecked

                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }
        } else if (id == R.id.switch_btn_share) {
            if (isDeviceOnline()) {

                // "1"打开  "0"关闭
                if (switchShare!!.isChecked){
                    // Unlike the other switches, sharing is stored on the server through
                    // sendShareSetting rather than sent to the device.
                    sendShareSetting("1")
                }else{
                    sendShareSetting("0")
                }
            } else {
                switchShare!!.isChecked = !switchShare!!.isChecked

                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }
        }else if ( id == R.id.switch_temp){
            if (isDeviceOnline()) {
                // "1"打开  "0"关闭
                if (switchTemp!!.isChecked){
                     sendCommand("TEMP_ABNORM_NOTIFY,1")
                }else{
                    sendCommand("TEMP_ABNORM_NOTIFY,0")
                }
            } else {
                switchTemp!!.isChecked = !switchTemp!!.isChecked

                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }
        }else if ( id == R.id.switch_growing){
            if (isDeviceOnline()) {
                // "1"打开  "0"关闭
                if (switchGrowing!!.isChecked){
                    sendCommand("GROWTH_TIME_NOTIFY,1")
                }else{
                    sendCommand("GROWTH_TIME_NOTIFY,0")
                }
            } else {
                switchGrowing!!.isChecked = !switchGrowing!!.isChecked

                ToastUtil.showDefault(currentActivity, currentActivity.resources.getString(R.string.device_not_online_tips))
            }
        }else if(id == R.id.ll_time){
            showTimePicker()
        }
    }

    /**
     * Rolls the share switch back to its state before the click by setting the opposite of the
     * value that was attempted. For example, a failed attempt to turn sharing on (sw "1") leaves
     * the switch off.
     */
    private fun updateShareSwitch(sw: String) {
        if ("1" == sw) {

            switchShare!!.isChecked = false
        } else {

            switchShare!!.isChecked =true
        }
    }

    /**
     * Posts deviceId and the new pushSwitch to the server's settingDevice path. Any error, a null
     * body, or an is_success other than 1 reverts the switch through updateShareSwitch. Only
     * is_success 1 keeps the new state.
     */
    private fun sendShareSetting(sw: String) {
        val params = HashMap<String, String>()
        params["deviceId"] = camera!!.deviceId
        params["pushSwitch"] = sw
        val url = ServerConfig.getServerPath("bind/bind/settingDevice", 0)
        // The params map is flattened into a query string and then converted back into the body
        // map that post expects.
        val body = UrlParamUtil.toDataMap(UrlParamUtil.toQueryString(params))
        OkHttp3Utils.getInstance().post(url, body, object : JsonCallback<UpdateBean?>() {
            override fun onError(call: Call, e: IOException) {
                updateShareSwitch(sw)
                ToastUtil.showCenter(currentActivity, resources.getString(R.string.service_Fail))
            }
            override fun onSuccess(bean: UpdateBean?) {
                if (null == bean) {
                    updateShareSwitch(sw)
                    ToastUtil.showCenter(currentActivity, resources.getString(R.string.failed_to_get_data))
                    return
                }
                // For is_success 500713, the switch is reverted and Router.jumpToLogin is called
                // instead of showing a failure toast.
                if (500713 == bean.is_success) {

                    updateShareSwitch(sw)

                    Router.jumpToLogin(currentActivity, true, true)
                } else if (bean.is_success == 1) {
                    // On success, the value is written back to the camera object, so a later
                    // onPostInit reads the updated share state.
                    pushSwitch = sw
                    if (null != camera) {
                        camera!!.pushSwitch = pushSwitch!!
                    }
                } else {
                    updateShareSwitch(sw)

                    ToastUtil.showCenter(currentActivity, resources.getString(R.string.service_Fail))
                }
            }
        })
    }

    /**
     * Handles message 99 by copying the device data cached in Baby2NewApp onto the switches. Each
     * flag counts as on only when it equals "1", so null or any other value leaves the switch off.
     * The callback returns false in every case.
     */
    private val handlerCallback = Handler.Callback { msg ->
        when(msg.what){
            99->{

                val deviceDataBean:Baby2NewData? = Baby2NewApp.data


                // There is nothing to show until updateDeviceData has stored a reply.
                if (deviceDataBean == null){
                    return@Callback false
                }
                val sleep = deviceDataBean.SLEEP_NOTIFY
                val fence = deviceDataBean.FENCE_NOTIFY
                val cry = deviceDataBean.APPEASE_NOTIFY
                val faceOcclusion = deviceDataBean.BLOCK_NOTIFY
                val time = deviceDataBean.NOTIFY_TIME
                val temp = deviceDataBean.TEMP_NOTIFY
                val growing = deviceDataBean.GROWTH_NOTIFY



                switchSleep!!.isChecked = TextUtils.equals(sleep,"1")

                switchFence!!.isChecked = TextUtils.equals(fence,"1")

                switchCry!!.isChecked = TextUtils.equals(cry,"1")

                switchFaceOcclusion!!.isChecked = TextUtils.equals(faceOcclusion,"1")
                switchTemp!!.isChecked = TextUtils.equals(temp,"1")
                switchGrowing!!.isChecked = TextUtils.equals(growing,"1")
                switchShare!!.isChecked = TextUtils.equals(pushSwitch,"1")
                // A missing time, or one without "-", is treated as all day, and both ends are set
                // to "00:00".
                if (time.isNullOrEmpty() || !time!!.contains("-")){
                    timeShowView!!.text = currentActivity.resources.getString(R.string.timer_all_day)
                    startTime = "00:00";
                    endTime = "00:00";
                }else{
                    // For example, "08:00-20:00" gives startTime "08:00" and endTime "20:00" and
                    // is shown as-is. "00:00-24:00" normalizes its end to "00:00", which equals
                    // the start, so the all-day label is shown.
                    startTime = time!!.substringBefore("-");
                    endTime = time.substringAfter("-");
                    if (TextUtils.equals(startTime,"24:00")) startTime = "00:00"
                    if (TextUtils.equals(endTime,"24:00"))  endTime = "00:00"
                    if (TextUtils.equals(startTime, endTime)) {
                        timeShowView!!.text = currentActivity.resources.getString(R.string.timer_all_day)
                    } else {
                        timeShowView!!.text = time
                    }
                }




            }

        }


        false
    }
    /**
     * Bound to the main looper so switch and label updates run on the UI thread, whatever thread
     * commandRequest is called on.
     */
    private val handler = Handler(Looper.getMainLooper(), handlerCallback)

    private val commandCallback: TencentIOT.OnCommandCallback =object : TencentIOT.OnCommandCallback {
        override fun avDataRecvHandle(devId: String?, data: ByteArray?, taskid: Int) {
        }

        override fun commandRequest(id: String, requestCmd: String) {

            // Non-JSON replies are ignored. Only JSON is stored and triggers a UI refresh.
            if (JsonUtil.isJsonString(requestCmd)) {

                Baby2NewApp.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(devId: String?, payload: ByteArray?, playLoadLen: Int) {
        }

        override fun onInfoSEI(sei: String?) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        TencentIOT.getInstance().unregisterCallback(commandCallback)
        // Drops any queued message 99, so the handler does not touch this screen's views after it
        // is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        Baby2NewApp.setCurrentActivity(this)
    }

    private fun sendCommand(command: String) {
        // Sends the command string to the device identified by Baby2NewApp's productId and
        // deviceName.
        TencentIOT.getInstance().sendCmdSync(Baby2NewApp.productId, Baby2NewApp.deviceName, command, 0)
    }



    /**
     * Opens a two-wheel dialog with start times on the left and end times on the right, positioned
     * at the indexes of the current startTime and endTime.
     */
    private fun showTimePicker() {

        // 选择开始时间 startTimeIndex, endTimeIndex
        // 选择结束时间
        startTimeIndex = DateTimeHelper.indexOfHourMinute(startTime)
        // The end index comes from indexOfTimeSlot, while the start index uses indexOfHourMinute.
        // The two lists also come from different getters.
        endTimeIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        val startTimes: List<String> = DateTimeHelper.getTimeSlots()
        val endTimes: List<String> = DateTimeHelper.getTimeSlotsCopy()
        val pickerDialog: WheelPickerDialog = WheelPickerDialog.create(currentActivity)
            .setTitles(
                StringUtils.getString(R.string.baby_work_time_start_time),
                StringUtils.getString(R.string.baby_work_time_end_time),
                ContextCompat.getColor(currentActivity, R.color.dialog_title_color)
            )
            .setCancelButton(
                StringUtils.getString(R.string.common_dialog_cancel),
                ContextCompat.getColor(currentActivity, R.color.dialog_cancel_color)
            )
            .setConfirmButton(
                StringUtils.getString(R.string.common_dialog_confirm),
                ContextCompat.getColor(currentActivity, R.color.dialog_confirm_color)
            )
            .setData(startTimes, endTimes, startTimeIndex, endTimeIndex)
            .setListener(object : WheelPickerDialog.OnPickListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(
                    dialog: Dialog,
                    leftData: String, rightData: String,
                    leftIndex: Int, rightIndex: Int
                ) {
                    // The picked values replace the stored window immediately, before the device
                    // confirms anything.
                    startTimeIndex = leftIndex
                    endTimeIndex = rightIndex
                    startTime = leftData
                    endTime = rightData
                    dialog.dismiss()
                    val dailyTimeShow = String.format("%s-%s", startTime, endTime)
                    // Equal ends, or the pair "00:00" and "24:00", are shown as all day. Any other
                    // pair is shown as "start-end", for example "08:00-20:00".
                    if (TextUtils.equals(startTime, endTime) ||
                        TextUtils.equals(startTime, "00:00") && (TextUtils.equals(endTime, "24:00"))
                    ) {
                        timeShowView!!.text = currentActivity.resources.getString(R.string.timer_all_day)
                    } else {
                        timeShowView!!.text = dailyTimeShow
                    }

                    //发送自选时段存储
                    val command = "SET_NOTIFY_TIME," +  startTime + "," + endTime
                    sendCommand(command)

                }
            })

        pickerDialog.show(currentActivity)
    }
}
