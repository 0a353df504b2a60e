/*
 * Shows and edits one device's notification settings: ten switches and a notify-time window. Taps
 * on nine of the switches send "KEY,1" or "KEY,0" commands to the device through TencentIOT. The
 * share switch instead posts pushSwitch to the server and, on success, stores it on the camera.
 * Device replies arrive in commandCallback, are merged into Baby3App's cached data, and message 99
 * on a main-looper handler redraws every switch and the time label from that cache. The redraw
 * dereferences the views with !!, so it relies on onLayoutInit having bound them before any reply
 * is handled.
 */
package com.bridarex.baby3.activity

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.config.ServerConfig
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baby3.R
import com.bridarex.baby3.base.Baby3App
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
import okhttp3.Call
import app.dialog2.WheelPickerDialog
import java.io.IOException

/**
 * Builds on BaseActivity2, which supplies mContext, the layout hook and the click dispatch that
 * onClick overrides; setOnClickListener(this) relies on that.
 */
class Baby3SettingMessageNotifyActivity :BaseActivity2() {

    private var sleepSwitch:SwitchCompat?=null
    private var appeaseSwitch:SwitchCompat?=null
    private var fenceSwitch:SwitchCompat?=null

    /**
     * Unlike the other switches, this one mirrors pushSwitch and is saved to the server rather
     * than sent to the device.
     */
    private var shareSwitch:SwitchCompat?=null

    private var blockSwitch:SwitchCompat?=null


    //吐奶提醒
    private var spitSwitch:SwitchCompat?=null

    //被子盖住提醒
    private var quiltCoverSwitch:SwitchCompat?=null

    //体温异常提醒
    private var bodyTempSwitch:SwitchCompat?=null

    //温度异常提醒
    private var tempSwitch:SwitchCompat?=null

    //孕育培育时间
    private var growthSwitch:SwitchCompat?=null

    /**
     * Taken from Baby3App.camera in onPostInit; it supplies deviceId for the server request and
     * holds the cached push switch.
     */
    private var camera:IOTCamera?=null

    /**
     * Routes every message posted to handler into handleMessage.
     */
    private val handlerCallback=Handler.Callback{ message->
        handleMessage(message = message)
    }

    /**
     * "1" means on; stays null until the camera reports a non-empty value or a save succeeds, and
     * null shows the share switch as off.
     */
    private var pushSwitch:String?=null

    /**
     * Bound to the main looper, so the redraw in handleMessage runs on the main thread whichever
     * thread calls sendEmptyMessage.
     */
    private val handler= Handler(Looper.getMainLooper(),handlerCallback)

    /**
     * Message 99 is the only case handled: it copies the cached device flags onto the switches and
     * rebuilds startTime, endTime and the time label. Any other what value is ignored.
     */
    private fun handleMessage(message: Message):Boolean{
        when(message.what){
            99->{
                // With no cached data yet, nothing is redrawn.
                val data=Baby3App.data?:return false
                // A switch is on only when its cached value is exactly "1"; null, "0" or any other
                // string turns it off.
                sleepSwitch!!.isChecked= TextUtils.equals(data.SLEEP_NOTIFY,"1")
                fenceSwitch!!.isChecked=TextUtils.equals(data.FENCE_NOTIFY,"1")
                appeaseSwitch!!.isChecked=TextUtils.equals(data.APPEASE_NOTIFY,"1")
                blockSwitch!!.isChecked=TextUtils.equals(data.BLOCK_NOTIFY,"1")
                spitSwitch!!.isChecked= TextUtils.equals(data.SPIT_NOTIFY,"1")
                quiltCoverSwitch!!.isChecked=TextUtils.equals(data.QUILT_COVER_NOTIFY,"1")
                bodyTempSwitch!!.isChecked=TextUtils.equals(data.BODY_TEMP_NOTIFY,"1")
                tempSwitch!!.isChecked=TextUtils.equals(data.TEMP_NOTIFY,"1")
                growthSwitch!!.isChecked=TextUtils.equals(data.GROWTH_NOTIFY,"1")
                shareSwitch!!.isChecked=TextUtils.equals(pushSwitch,"1")
                // NOTIFY_TIME is read as "start-end". For example, "22:00-07:00" gives startTime
                // "22:00" and endTime "07:00", and the label shows "22:00-07:00".
                if(!TextUtils.isEmpty(data.NOTIFY_TIME)&&data.NOTIFY_TIME.contains("-")){
                    startTime=data.NOTIFY_TIME.substringBefore("-")
                    endTime=data.NOTIFY_TIME.substringAfter("-")
                    // "24:00" is folded into "00:00", so "00:00-24:00" ends with both ends equal
                    // and is shown as all day.
                    if(startTime=="24:00"){
                        startTime="00:00"
                    }
                    if(endTime=="24:00"){
                        endTime="00:00"
                    }
                    if(startTime==endTime){
                        timeTextView!!.text= mContext.resources.getString(R.string.timer_all_day)
                    }else{
                        // The raw cached string is shown, so "08:00-24:00" is displayed as is even
                        // though endTime is now "00:00".
                        timeTextView!!.text= data.NOTIFY_TIME
                    }
                }else{
                    // A missing or dash-less value is treated as all day, and both ends are reset
                    // to "00:00" so the picker has a starting point.
                    timeTextView!!.text= mContext.resources.getString(R.string.timer_all_day)
                    startTime="00:00"
                    endTime="00:00"
                }
            }
        }
        // Returning false lets Handler's own handleMessage run as well; this class does not
        // override it.
        return false
    }

    /**
     * Of these hooks, only commandRequest acts; the audio/video, device-message and SEI hooks
     * ignore their input.
     */
    private val commandCallback=object :TencentIOT.OnCommandCallback{
        override fun avDataRecvHandle(id: String?, data: ByteArray?, len: Int) {

        }

        // Only commands that pass JsonUtil validation update the cache and trigger a redraw
        // through message 99.
        override fun commandRequest(id: String, requestCmd: String) {
            if(JsonUtil.isJsonString(requestCmd)){
                Baby3App.updateDeviceData(requestCmd)
                handler.sendEmptyMessage(99)
            }
        }

        override fun onDeviceMsgArrived(id: String?, data: ByteArray?, len: Int) {

        }

        override fun onInfoSEI(info: String?) {

        }
    }

    override fun getLayoutId(): Int {
        return R.layout.baby3_activity_message_notify
    }

    /**
     * Takes the shared camera, seeds pushSwitch from it, then starts listening and asks the device
     * for its state.
     */
    override fun onPostInit() {
        super.onPostInit()
        camera= Baby3App.camera
        // camera!! throws if Baby3App.camera is null, so this screen needs a camera set before it
        // opens. An empty push switch leaves pushSwitch null.
        if(!TextUtils.isEmpty(camera!!.getPushSwitch())){
            pushSwitch=camera!!.getPushSwitch()
        }
        // The callback is registered before CHECK_ONLINE is sent, so the reply to that command can
        // reach commandRequest and trigger the first redraw.
        TencentIOT.getInstance().registerCallback(commandCallback)
        sendCommand("CHECK_ONLINE")
    }

    override fun applyImmersionBar() {
        ImmersionBar.with(this).statusBarColor(R.color.color_F7).statusBarDarkFont(true).navigationBarColor(R.color.white).navigationBarDarkIcon(true).autoDarkModeEnable(true,0.2f).init()
    }

    /**
     * Binds every switch and the time row to fields; the ids must exist in
     * baby3_activity_message_notify, or the !! uses later throw.
     */
    override fun onLayoutInit() {
        super.onLayoutInit()
        val titleLayout=findViewById<TitleLayout>(R.id.titleLayout)
        appeaseSwitch=findViewById(R.id.switch_btn_cry)
        fenceSwitch=findViewById(R.id.switch_btn_fence)
        sleepSwitch=findViewById(R.id.switch_btn_sleep)
        shareSwitch=findViewById(R.id.switch_btn_share)
        spitSwitch=findViewById(R.id.switch_spilt_monitor)
        quiltCoverSwitch=findViewById(R.id.switch_quilt_cover)
        bodyTempSwitch=findViewById(R.id.switch_body_temp)
        tempSwitch=findViewById(R.id.switch_temp)
        growthSwitch=findViewById(R.id.switch_growing)
        blockSwitch=findViewById(R.id.face_occlusion)

        val timeLayout=findViewById<LinearLayout>(R.id.ll_time)
        timeTextView=findViewById(R.id.tv_time_show)

        // Every switch, the time row and the title bar route taps to onClick below.
        appeaseSwitch?.setOnClickListener(this)
        fenceSwitch?.setOnClickListener(this)
        sleepSwitch?.setOnClickListener(this)
        shareSwitch?.setOnClickListener(this)
        blockSwitch?.setOnClickListener(this)

        spitSwitch?.setOnClickListener(this)
        quiltCoverSwitch?.setOnClickListener(this)
        bodyTempSwitch?.setOnClickListener(this)
        tempSwitch?.setOnClickListener(this)
        growthSwitch?.setOnClickListener(this)

        timeLayout.setOnClickListener(this)
        titleLayout.setOnClickListener(this)

    }

    /**
     * For a SwitchCompat, the click has already toggled isChecked when this runs. A checked switch
     * therefore sends ",1" and an unchecked one ",0". For example, turning the sleep switch on
     * sends "SLEEP_MSG_NOTIFY,1".
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when(v.id){
            // A tap anywhere on the title bar closes the screen.
            R.id.titleLayout->{
                finish()
            }
            R.id.switch_btn_cry->{
                if(isOnline()){
                    if(appeaseSwitch!!.isChecked){
                        sendCommand(s="APPEASE_MSG_NOTIFY,1")
                    }else{
                        sendCommand(s="APPEASE_MSG_NOTIFY,0")
                    }
                }else{
                    // Undoes the toggle the click already applied, so the switch keeps showing the
                    // last known device state.
                    appeaseSwitch!!.isChecked=!appeaseSwitch!!.isChecked
                    ToastUtil.showDefault(mContext,mContext.resources.getString(R.string.device_not_online_tips))
                }

            }
            R.id.switch_btn_fence->{
                if(isOnline()){
                    if(fenceSwitch!!.isChecked){
                        sendCommand(s="FENCE_MSG_NOTIFY,1")
                    }else{
                        sendCommand(s="FENCE_MSG_NOTIFY,0")
                    }
                }else{
                    fenceSwitch!!.isChecked=!fenceSwitch!!.isChecked
                    ToastUtil.showDefault(mContext,mContext.resources.getString(R.string.device_not_online_tips))
                }

            }
            R.id.switch_btn_sleep->{
                if(isOnline()){
                    if(sleepSwitch!!.isChecked){
                        sendCommand(s="SLEEP_MSG_NOTIFY,1")
                    }else{
                        sendCommand(s="SLEEP_MSG_NOTIFY,0")
                    }
                }else{
                    sleepSwitch!!.isChecked=!sleepSwitch!!.isChecked
                    ToastUtil.showDefault(mContext,mContext.resources.getString(R.string.device_not_online_tips))
                }

            }

            R.id.face_occlusion->{
                if(isOnline()){
                    if(blockSwitch!!.isChecked){
                        sendCommand(s="FACE_BLOCK_NOTIFY,1")
                    }else{
                        sendCommand(s="FACE_BLOCK_NOTIFY,0")
                    }
                }else{
                    blockSwitch!!.isChecked=!blockSwitch!!.isChecked
                    ToastUtil.showDefault(mContext,mContext.resources.getString(R.string.device_not_online_tips))
                }
            }

            // The share switch goes through saveShareSetting, which reverts it itself if the
            // request fails.
            R.id.switch_btn_share->{
                if(isOnline()){
                    if(shareSwitch!!.isChecked){
                        saveShareSetting("1")
                    }else{
                        saveShareSetting("0")
                    }
                }else{
                    shareSwitch!!.isChecked=!shareSwitch!!.isChecked
                    ToastUtil.showDefault(mContext,mContext.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_spilt_monitor->{
                if(isOnline()){
                    if(spitSwitch!!.isChecked){
                        sendCommand(s="SPIT_MSG_NOTIFY,1")
                    }else{
                        sendCommand(s="SPIT_MSG_NOTIFY,0")
                    }
                }else{
                    spitSwitch!!.isChecked=!spitSwitch!!.isChecked
                    ToastUtil.showDefault(mContext,mContext.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_quilt_cover->{
                if(isOnline()){
                    if(quiltCoverSwitch!!.isChecked){
                        sendCommand(s="QUILT_COVER_MSG_NOTIFY,1")
                    }else{
                        sendCommand(s="QUILT_COVER_MSG_NOTIFY,0")
                    }
                }else{
                    quiltCoverSwitch!!.isChecked=!quiltCoverSwitch!!.isChecked
                    ToastUtil.showDefault(mContext,mContext.resources.getString(R.string.device_not_online_tips))
                }

            }
            R.id.switch_body_temp->{
                if(isOnline()){
                    if(bodyTempSwitch!!.isChecked){
                        sendCommand(s="BODY_TEMP_MSG_NOTIFY,1")
                    }else{
                        sendCommand(s="BODY_TEMP_MSG_NOTIFY,0")
                    }
                }else{
                    bodyTempSwitch!!.isChecked=!bodyTempSwitch!!.isChecked
                    ToastUtil.showDefault(mContext,mContext.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.switch_temp->{
                if(isOnline()){
                    if(tempSwitch!!.isChecked){
                        sendCommand(s="TEMP_ABNORM_NOTIFY,1")
                    }else{
                        sendCommand(s="TEMP_ABNORM_NOTIFY,0")
                    }
                }else{
                    tempSwitch!!.isChecked=!tempSwitch!!.isChecked
                    ToastUtil.showDefault(mContext,mContext.resources.getString(R.string.device_not_online_tips))
                }


            }
            R.id.switch_growing->{
                if(isOnline()){
                    if(growthSwitch!!.isChecked){
                        sendCommand(s="GROWTH_TIME_NOTIFY,1")
                    }else{
                        sendCommand(s="GROWTH_TIME_NOTIFY,0")
                    }
                }else{
                    growthSwitch!!.isChecked=!growthSwitch!!.isChecked
                    ToastUtil.showDefault(mContext,mContext.resources.getString(R.string.device_not_online_tips))
                }
            }
            R.id.ll_time->{
                //时间设置
                showTimePicker()
            }
        }
    }

    /**
     * The label for the notify window; handleMessage and the picker's confirm both write it.
     */
    private var timeTextView:TextView?=null

    /**
     * Wheel positions passed to the picker; they are recomputed from startTime and endTime each
     * time it opens.
     */
    private var startTimeIndex = 0

    private var endTimeIndex = 0

    /**
     * Window ends as "HH:MM" strings; null until message 99 or the picker fills them.
     */
    private var startTime:String?=null

    private var endTime:String?=null

    private fun isOnline():Boolean{
        return true
    }

    /**
     * Restores the share switch to the state before the failed change. A failed attempt to save
     * "1" unchecks it, and a failed attempt to save "0" (or any other value) checks it.
     */
    private fun updateShareSwitch(status:String){
        if(!TextUtils.equals(status,"1")){
            shareSwitch!!.isChecked=true
        }else{
            shareSwitch!!.isChecked=false
        }
    }

    /**
     * Posts deviceId and the new pushSwitch value to the bind/settingDevice endpoint. The switch
     * already shows the new state, and only is_success == 1 keeps it.
     */
    private fun saveShareSetting(status:String){
        val params=HashMap<String,String>()
        params["deviceId"]=camera!!.deviceId
        params["pushSwitch"]=status
        val url=ServerConfig.getServerPath("bind/bind/settingDevice", 0)
        // The params are turned into a query string and then into the map that OkHttp3Utils posts.
        val body= UrlParamUtil.toDataMap(UrlParamUtil.toQueryString(params))

        OkHttp3Utils.getInstance().post(url,body,object :JsonCallback<UpdateBean>(){
            // A network failure reverts the switch and shows the service-failure toast.
            override fun onError(call: Call, e: IOException) {
                updateShareSwitch(status=status)
                ToastUtil.showCenter(mContext,resources.getString(R.string.service_Fail))
            }

            override fun onSuccess(updateBean: UpdateBean?) {
                // No parsed body is treated as a failure: the switch is reverted and the
                // failed-to-get-data toast is shown.
                if(updateBean==null){
                    updateShareSwitch(status=status)
                    ToastUtil.showCenter(mContext,resources.getString(R.string.failed_to_get_data))
                    return
                }
                // This result code reverts the switch and sends the user to the login screen.
                if(500713==updateBean?.is_success){
                    updateShareSwitch(status=status)
                    Router.jumpToLogin(mContext,true,true)
                }else if(updateBean?.is_success==1){
                    // On success, the new value is kept here and on the camera, so onPostInit
                    // reads it the next time this screen opens.
                    pushSwitch=status
                    if(camera!=null){
                        camera!!.setPushSwitch(pushSwitch!!)
                    }

                }else{
                    updateShareSwitch(status=status)
                    ToastUtil.showCenter(mContext,resources.getString(R.string.service_Fail))
                }
            }

        })

    }

    /**
     * Every device command goes through here, addressed to the device named by Baby3App.productId
     * and Baby3App.deviceName.
     */
    private fun sendCommand(s:String){
        TencentIOT.getInstance().sendCmdSync(Baby3App.productId, Baby3App.deviceName, s, 0)
    }

    private fun showTimePicker(){
        // The picker opens at the wheel positions DateTimeHelper derives from the current startTime and
        // endTime.
        startTimeIndex = DateTimeHelper.indexOfHourMinute(startTime)
        endTimeIndex = DateTimeHelper.indexOfTimeSlot(endTime)
        WheelPickerDialog
            .create(mContext)
            .setTitles(
                StringUtils.getString(R.string.baby_work_time_start_time),
                StringUtils.getString(R.string.baby_work_time_end_time),
                ContextCompat.getColor(mContext, R.color.dialog_title_color)
            )
            .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel), ContextCompat.getColor(mContext, R.color.dialog_cancel_color))
            .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm), ContextCompat.getColor(mContext, R.color.dialog_confirm_color))
            .setData(DateTimeHelper.getTimeSlots(), DateTimeHelper.getTimeSlotsCopy(), startTimeIndex, endTimeIndex)
            .setListener(object :WheelPickerDialog.OnPickListener{
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                // Stores the chosen ends and indexes, updates the label, then sends the new window
                // to the device. The label changes before any device reply.
                override fun onConfirm(
                    dialog: Dialog,
                    leftData: String,
                    rightData: String,
                    leftIndex: Int,
                    rightIndex: Int
                ) {
                    startTimeIndex = leftIndex
                    endTimeIndex=rightIndex
                    startTime = leftData
                    endTime = rightData
                    dialog.dismiss()
                    // For example, picking 22:00 and 07:00 builds "22:00-07:00" for the label.
                    val waringTime = java.lang.String.format("%s-%s", startTime, endTime)
                    // && binds tighter than ||, so the window is all day when both ends are equal
                    // or when it runs exactly from "00:00" to "24:00".
                    if (TextUtils.equals(startTime, endTime) || TextUtils.equals(startTime, "00:00") && TextUtils.equals(
                            endTime,
                            "24:00"
                        )
                    ) {
                        timeTextView!!.text = mContext.resources.getString(R.string.timer_all_day)
                    } else {
                        timeTextView!!.text = waringTime
                    }
                    // The device receives, for example, "SET_NOTIFY_TIME,22:00,07:00", with the
                    // ends exactly as the wheels returned them.
                    val command= "SET_NOTIFY_TIME,${startTime},${endTime}"
                    sendCommand(s=command)
                }

            })
            .show(mContext)
    }


    /**
     * Unregistering stops replies from reaching this screen after it closes. Clearing the handler
     * drops a pending message 99 so it cannot touch the released views.
     */
    override fun onDestroy() {
        super.onDestroy()
        TencentIOT.getInstance().unregisterCallback(commandCallback)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Marks this screen as Baby3App's current activity each time it comes to the front.
     */
    override fun onResume() {
        super.onResume()
        Baby3App.setCurrentActivity(this)
    }

    companion object
}
