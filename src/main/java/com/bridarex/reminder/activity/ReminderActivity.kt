/*
 * Shows and edits the settings of one reminder device. It reads the device id, name and type codes
 * from the launching intent, then fetches the device info from the server and fills the volume,
 * play duration, battery, working time, switch and ring list views from the reply. Each edit
 * (switch, volume, duration, working time) goes through sendCommandWithFallback, which changes its
 * view only after the device reports success and restores the switch on a failure. The
 * deviceOnline flag comes from the fetched reply or from an offline failure message; it drives
 * updateOnlineState, which restyles the page, and onClick, which refuses every edit while offline.
 * The info is fetched again on each onResume and on a selected SelectedFlag event, and finish
 * posts a refresh request on EventBus.
 */
package com.bridarex.reminder.activity

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.RingAdapter
import app.config.ServerConfig
import app.dialog.TimeRangeDialog
import app.picker.PickerDialogs
import app.reminder.KeyValueSlot
import app.reminder.SelectedFlag
import com.blankj.utilcode.util.BarUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gyf.immersionbar.ImmersionBar
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ActivityNavigator
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.JsonCallback
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.StringUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.util.DeviceStatusUtil
import com.bridarex.reminder.R
import com.bridarex.reminder.bean.ReminderDeviceInfoResBean
import com.bridarex.reminder.bean.ReminderRingBean
import com.bridarex.reminder.bean.ReminderSetOffBean
import com.bridarex.reminder.bean.ReminderSetPlayTimeBean
import com.bridarex.reminder.bean.ReminderSetVolumeBean
import com.bridarex.reminder.bean.ReminderWorkTimeBean
import okhttp3.Call
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import reminder.ReminderUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import java.io.IOException

/**
 * Acts as the click listener for the ring list rows through onItemClick, and for the setting rows
 * through onClick, which initView wires to this.
 */
class ReminderActivity : BaseActivity2(), BaseQuickAdapter.OnItemClickListener {
    private var deviceId: String? = null
    private var deviceNameView: TextView? = null
    private var deviceSwitchView: ImageView? = null
    private var voiceLayout: ConstraintLayout? = null
    private var voiceDetailView: TextView? = null
    private var timeLayout: ConstraintLayout? = null
    private var timeDetailView: TextView? = null
    private var deviceInfoLayout: ConstraintLayout? = null
    private var ringLayout: ConstraintLayout? = null
    private var infoDetailView: TextView? = null
    private var deviceStatusView: TextView? = null
    private var backgroundView: View? = null
    private var ringContentView: RecyclerView? = null
    private var ringArrowView: ImageView? = null
    private var voiceIconView: ImageView? = null
    private var voiceLabelView: TextView? = null
    private var timeIconView: ImageView? = null
    private var timeLabelView: TextView? = null
    private var infoIconView: ImageView? = null
    private var infoLabelView: TextView? = null
    private val ringList = ArrayList<ReminderRingBean>()
    /**
     * Stays false until a fetched reply says "on", so the page starts in offline styling.
     */
    private var deviceOnline: Boolean = false
    private var deviceMac: String? = null
    private var ringAdapter: RingAdapter? = null
    private var ringExpanded: Boolean = false
    private var remindSetView: TextView? = null
    private var reminderCenterLayout: LinearLayout? = null
    private var refreshing: Boolean = false
    /**
     * Holds the volume on the displayed scale, which is the device value divided by 3; for example
     * a stored 9 shows as 3.
     */
    private var volume: Int = 0
    /**
     * Holds the event types this device's type codes allow. Ring entries from the server whose
     * eventType is not in this list are dropped.
     */
    private val eventTypes = ArrayList<String>()
    private var playDuration: Int = 0
    /**
     * Holds 0 when the reminder is switched off; any other value counts as on.
     */
    private var deviceState: Int = 0
    /**
     * Holds the battery percentage, where 101 is shown as charging instead of a percentage.
     */
    private var electric: Int = 0
    private val deviceTypeList = ArrayList<Int>()

    private var ssid: String? = null

    private var workingTimeLayout: ConstraintLayout? = null
    private var workingTimeLabelView: TextView? = null
    private var workingTimeDetailView: TextView? = null
    /**
     * Hold the picker positions for the working-time start and end, found from startTime and
     * endTime when the picker opens.
     */
    private var startIndex = 0
    private var endIndex = 0
    private var startTime: String? = null
    private var endTime: String? = null
    /**
     * Holds the raw "start-end" working-time string from the server, for example "08:00-12:00".
     */
    private var workTime: String? = null
    override fun getLayoutId(): Int {
        return R.layout.reminder_activity_reminder
    }

    /**
     * Returns true so that the base class delivers EventBus events, which receiveIOCtrlMessage
     * below depends on.
     */
    public override fun needEventBus(): Boolean = true

    override fun initData() {
        super.initData()
        // Applies the offline styling before any reply arrives. This needs initView to have bound
        // the views already, because updateOnlineState dereferences them with !!.
        updateOnlineState()
        intent.extras?.let { b ->
            deviceId = b.getString("deviceId")
            // The type codes must be copied before loadEventTypes runs below, since that method
            // builds eventTypes from them.
            val list = b.getIntegerArrayList("deviceTypeList")
            list?.forEach {
                deviceTypeList.add(it)
            }
            // A missing or empty name falls back to the generic reminder string.
            deviceNameView!!.text =
                b.getString("deviceName")
                    ?.takeIf { it.isNotEmpty() }
                    ?: StringUtils.getString(R.string.reminder)
        }

        loadEventTypes()
        // Binds an adapter to the still-empty ringList so the list view has one before the first
        // fetch finishes.
        initRingList()
    }

    /**
     * 获取设备信息
     * */
    private fun fetchDeviceInfo() {
        // With no device id there is nothing to ask for, so no request is sent and the page keeps
        // its current state.
        if (deviceId.isNullOrEmpty()) return
        val url = ServerConfig.getServerPath("message/getDeviceInfo", 259)
        val params: MutableMap<String, String> = HashMap()
        params["deviceId"] = deviceId!!
        OkHttp3Utils.getInstance().postSigned(url, params, object : JsonCallback<ReminderDeviceInfoResBean?>() {
            override fun onError(call: Call, e: IOException) {
                ToastUtil.showCenter(this@ReminderActivity, resources.getString(R.string.failed_to_get_data))
            }

            override fun onSuccess(bean: ReminderDeviceInfoResBean?) {
               if (bean == null) {
                   ToastUtil.showCenter(this@ReminderActivity, resources.getString(R.string.failed_to_get_data));
                   return;
               }
               // 500713 sends the user to login; 1 is success; any other code is ignored without a
               // message.
               if (500713 == bean.is_success) {
                   Router.jumpToLogin(this@ReminderActivity, true, true);
               } else if (1 == bean.is_success) {
                   // Any deviceState other than the exact string "on", including null data, marks
                   // the device offline.
                   deviceOnline = "on" == bean.data?.deviceState;
                   // A missing electric value keeps the previous reading instead of resetting it
                   // to 0.
                   electric = bean.data?.electric ?: electric;

                   infoDetailView!!.text = StringBuilder().also { electricSb ->
                       if (101 != electric) {
                           electricSb.append(electric)
                           electricSb.append("%")
                       } else {
                           electricSb.append(getString(R.string.reminder_charging))
                       }
                   }.toString()

                   // 这里表示已有的配置
                   val configModel = bean.data?.reminderConfigModel;
                   if (configModel != null) {
                       // Integer division: a device volume of 10 shows as 3. showVolumePicker
                       // multiplies by 3 on the way back.
                       volume = configModel.volume/3
                       playDuration = configModel.playDuration
                       deviceState = configModel.state
                       if (deviceSwitchView != null) {
                           deviceSwitchView!!.setImageResource(if (deviceState == 0) R.drawable.reminder_off else R.drawable.reminder_on)
                       }
                       if (voiceDetailView != null) {
                           voiceDetailView!!.text = volume.toString()
                       }
                       if (timeDetailView != null) {
                           timeDetailView!!.text = "${playDuration}s"
                       }
                       // The mac and ssid are only overwritten by non-empty values, so an earlier
                       // reading survives an empty field; openDeviceInfo shows them.
                       if (!configModel.mac.isNullOrEmpty()) {
                           deviceMac = configModel.mac;
                       }

                       if (!configModel.ssid.isNullOrEmpty()) {
                           ssid = configModel.ssid;
                       }

                       workTime = configModel.workTime

                       // Hides the working-time row when no value is stored. Otherwise it sets the
                       // raw text first and lets showWorkingTimeText replace it with the all-day
                       // text when start equals end.
                       if (workTime.isNullOrEmpty()) {
                           workingTimeLayout?.visibility = View.GONE
                       } else {
                           workingTimeLayout?.visibility = View.VISIBLE
                           workingTimeDetailView?.text = workTime
                           showWorkingTimeText();
                       }

                       val settings = configModel.seting
                       // An empty value clears the ring list and applies the online styling from
                       // this reply before returning.
                       if (settings.isNullOrEmpty()) {
                           // initRingList must run again after clearing, because reloadDevice
                           // discards the adapter before each fetch.
                           ringList.clear()
                           initRingList()
                           updateOnlineState()
                           return
                       }
                       val listType =
                           object : TypeToken<List<ReminderRingBean?>?>() {}.type
                       // The list is cleared before parsing so that repeated fetches do not stack
                       // duplicate entries.
                       ringList.clear()
                       val old = Gson().fromJson<List<ReminderRingBean>>(
                           settings,
                           listType
                       )
                       if (old != null) {
                           // Keeps only the rings whose eventType belongs to this device's allowed
                           // types, as loaded by loadEventTypes.
                           val filtered = old.filter { eventTypes.contains(it.eventType) }
                           val tempList = filtered.filter { it !in ringList }
                           ringList.addAll(tempList)
                       }
                       // Rebinds a fresh adapter over the refilled list. initRingList keeps the
                       // current expanded or collapsed state.
                       initRingList()
                   }
                   // 控制显示判断
                   updateOnlineState()
               }

            }
        })
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        // The status bar is transparent with light icons, which is why initView pushes the title
        // bar down by the status bar height.
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.color_F7)
            .navigationBarDarkIcon(true)
            .init()
    }

    /**
     * Creates a new RingAdapter over the shared ringList and attaches it and this click listener
     * to the list view. Calling setRingExpanded with the negated flag keeps the current state: if
     * ringExpanded is false, passing true collapses the list and leaves the flag false; if it is
     * true, passing false expands the list and leaves it true.
     */
    private fun initRingList() {
        ringAdapter = RingAdapter(ringList)
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        ringContentView!!.layoutManager = layoutManager
        ringContentView!!.adapter = ringAdapter
        ringAdapter!!.setOnItemClickListener(this)
        setRingExpanded(!ringExpanded)
    }

    /**
     * Opens the ring editor with the tapped entry's fields as extras. musicNum is passed as a
     * string, and the other values keep their own types.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, v: View, position: Int) {
        val bundle = Bundle()
        bundle.putString("musicNum", ringList[position].musicNum.toString())
        bundle.putString("eventName", ringList[position].eventType)
        bundle.putString("color", ringList[position].ledColour)
        bundle.putInt("state", ringList[position].state)
        bundle.putInt("ledState", ringList[position].ledState)
        bundle.putInt("everBright", ringList[position].everBright)
        bundle.putString("deviceId", deviceId)

        ActivityNavigator.startActivity(this, ReminderRingSetActivity::class.java, bundle)
    }

    override fun initView() {
        super.initView()
        val titleLayout = findViewById<ConstraintLayout>(R.id.titleLayout)
        val layoutParams = titleLayout.layoutParams as ViewGroup.MarginLayoutParams
        // The status bar is transparent, so the title needs this top margin to sit below it.
        layoutParams.topMargin = BarUtils.getStatusBarHeight()
        titleLayout.layoutParams = layoutParams
        val backIcon = findViewById<View>(R.id.iv_back)
        backgroundView = findViewById(R.id.view_bg)
        deviceNameView = findViewById(R.id.tv_device_name)
        deviceStatusView = findViewById(R.id.tv_device_status)
        deviceSwitchView = findViewById(R.id.iv_device_switch)
        voiceLayout = findViewById(R.id.cl_voice)
        voiceDetailView = findViewById(R.id.tv_voice_detail)

        timeLayout = findViewById(R.id.cl_time)
        timeDetailView = findViewById(R.id.tv_time_detail)

        deviceInfoLayout = findViewById(R.id.cl_device_info)
        infoDetailView = findViewById(R.id.tv_info_detail)

        ringLayout = findViewById(R.id.cl_ring)
        ringArrowView = findViewById(R.id.iv_ring_arrow)

        ringContentView = findViewById(R.id.rl_ring_content)

        voiceIconView = findViewById(R.id.iv_voice)
        voiceLabelView = findViewById(R.id.tv_voice)
        timeIconView = findViewById(R.id.iv_time)
        timeLabelView = findViewById(R.id.tv_time)
        infoIconView = findViewById(R.id.iv_info)
        infoLabelView = findViewById(R.id.tv_info)
        remindSetView = findViewById(R.id.tv_remind_set)
        reminderCenterLayout = findViewById(R.id.ll_reminder_center)

        workingTimeLayout = findViewById(R.id.cl_working_time)
        workingTimeLabelView = findViewById(R.id.tv_remind_working_time)
        workingTimeDetailView = findViewById(R.id.tv_remind_working_time_detail)

        deviceSwitchView?.setOnClickListener(this);
        // Back goes straight to finish without passing through onClick, so it works while the
        // device is offline.
        backIcon.setOnClickListener { v: View? -> finish() }
        // Every other clickable row is routed to onClick, which checks the online state first.
        ringLayout?.setOnClickListener(this)
        voiceLayout?.setOnClickListener(this)
        timeLayout?.setOnClickListener(this)
        deviceInfoLayout?.setOnClickListener(this)
        workingTimeLayout?.setOnClickListener(this)
    }

    /**
     * The argument names the current state rather than the wanted one: true collapses the list
     * (down arrow, ringExpanded set to false), and false expands it (up arrow, ringExpanded set to
     * true). onClick passes ringExpanded itself, so each tap flips the list.
     */
    private fun setRingExpanded(expanded: Boolean) {
        if (expanded) {
            ringArrowView!!.setImageResource(R.drawable.reminder_ring_down)
            ringExpanded = false
            ringContentView!!.visibility = View.GONE
        } else {
            ringArrowView!!.setImageResource(R.drawable.reminder_ring_up)
            ringExpanded = true
            ringContentView!!.visibility = View.VISIBLE
        }
    }

    private fun reloadDevice() {
        // Drops the current adapter; the fetch below creates a new one through initRingList when
        // the reply has a config model.
        ringAdapter = null
        refreshing = true
        fetchDeviceInfo()
    }

    override fun finish() {
        // Tells subscribers that this device's data may have changed, before the activity closes.
        EventBus.getDefault().post(KeyValueSlot("NeedRefresh", null))
        super.finish()
    }


    override fun isImmersiveEnabled(): Boolean {
        return true
    }

    /**
     * 公共发送封装 + 成功/失败回退
     */
    private fun sendCommandWithFallback(deviceId: String?, setBean: Any?, op: Int, param: String?) {


        // The op argument selects what a reply updates: 1 sets the volume text, 2 sets the
        // duration text with an "s" suffix, 3 sets the switch image and deviceState from param
        // ("0" means off), and 4 has no branch. Nothing changes in the UI before the command is
        // sent, so the success branch is what shows the new value.
        ReminderUtils.sendDeviceData(this , deviceId , setBean , { bean->
            if (bean!!.is_success == 1) {
                if (op == 1) {
                    this.voiceDetailView!!.text = param
                } else if (op == 2) {
                    this.timeDetailView!!.text = param + "s"
                } else if (op == 3) {
                    if ("0" == param) {
                        this.deviceSwitchView!!.setImageResource(R.drawable.reminder_off)
                        this.deviceState = 0
                    } else {
                        this.deviceSwitchView!!.setImageResource(R.drawable.reminder_on)
                        this.deviceState = 1
                    }
                }
            } else {
                // A failed reply is acted on only when it carries a message. For op 3 the switch
                // is then set to the opposite of the requested state, which is the state it had
                // before.
                if (!TextUtils.isEmpty(bean.message)) {
                    ToastUtil.showBottom2(this, bean.message)
                    if (op == 3) {
                        if ("0" == param) {
                            this.deviceSwitchView!!.setImageResource(R.drawable.reminder_on)
                            this.deviceState = 1
                        } else {
                            this.deviceSwitchView!!.setImageResource(R.drawable.reminder_off)
                            this.deviceState = 0
                        }
                    }
                    // A failed reply whose message contains the offline text also flips the page
                    // to offline styling, without waiting for a new fetch.
                    if (bean.is_success == 0) {
                        val msg = bean.message
                        if (msg.contains("离线")) {
                            deviceOnline = false
                            updateOnlineState()
                        }
                    }
                }
            }
        }, {
            // 失败也回退
            if (op == 3) {
                if ("0" == param) {
                    deviceSwitchView!!.setImageResource(R.drawable.reminder_on)
                    deviceState = 1
                } else {
                    deviceSwitchView!!.setImageResource(R.drawable.reminder_off)
                    deviceState = 0
                }
            }
        })
    }

    /**
     * Normalizes "24:00" at either end to "00:00", so that "00:00-24:00" becomes equal ends and
     * shows the all-day text. It also leaves startTime and endTime set for showWorkTimePicker. A
     * value without "-" keeps whatever text fetchDeviceInfo already put in the view.
     */
    fun showWorkingTimeText() {
        if (!TextUtils.isEmpty(workTime)) {
            if (workTime!!.contains("-")) {
                startTime = workTime!!.substringBefore("-")
                endTime = workTime!!.substringAfter("-")

                if (startTime == "24:00") {
                    startTime = "00:00"
                }

                if (endTime == "24:00") {
                    endTime = "00:00"
                }

                if (startTime == endTime) {
                    workingTimeDetailView!!.text = resources.getString(R.string.timer_all_day);
                } else {
                    workingTimeDetailView!!.text = workTime;
                }
            }
        }
    }

    /**
     * 更新在离线状态
     */
    fun updateOnlineState() {
        // Both branches restyle the same set of views, swapping the blue and black resources for
        // the gray ones. Density 0 asks the resources for the device's own density.
        setStatusBar()
        val context = this;
        if (deviceOnline) {
            backgroundView!!.background =
                context.resources.getDrawableForDensity(R.drawable.reminder_bg_blue, 0, null)
            deviceStatusView!!.text = context.resources.getString(R.string.reminder_device_online)

            var drawable: Drawable? = context.resources.getDrawableForDensity(
                R.drawable.reminder_record_point_shape_online,
                0,
                null
            )
            if (drawable != null) {
                drawable.setBounds(
                    0,
                    0,
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight
                ) // 这一步必须要做,否则不会显示.
                deviceStatusView!!.setCompoundDrawables(drawable, null, null, null)
            }

            voiceIconView!!.setImageDrawable(context.resources.getDrawableForDensity(R.drawable.reminder_voice_blue, 0, null))
            voiceLabelView!!.setTextColor(context.resources.getColor(R.color.basis_black, null))
            timeIconView!!.setImageDrawable(context.resources.getDrawableForDensity(R.drawable.reminder_ring_blue, 0, null))
            timeLabelView!!.setTextColor(context.resources.getColor(R.color.basis_black, null))
            infoIconView!!.setImageDrawable(context.resources.getDrawableForDensity(R.drawable.reminder_info_blue, 0, null))
            infoLabelView!!.setTextColor(context.resources.getColor(R.color.basis_black, null))
            remindSetView!!.setTextColor(context.resources.getColor(R.color.basis_black, null))

            drawable = context.resources.getDrawableForDensity(R.drawable.reminder_set_blue, 0, null)
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                remindSetView!!.setCompoundDrawables(drawable, null, null, null)
            }

            workingTimeLabelView!!.setTextColor(context.resources.getColor(R.color.basis_black, null))
            drawable = context.resources.getDrawableForDensity(R.drawable.reminder_time_bule, 0, null)
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                workingTimeLabelView!!.setCompoundDrawables(drawable, null, null, null)
            }

            // Online shows the switch from deviceState. The offline branch below forces the off
            // image without changing deviceState, so coming back online restores the real state.
            if (deviceState == 0) {
                deviceSwitchView!!.setImageResource(R.drawable.reminder_off)
            } else {
                deviceSwitchView!!.setImageResource(R.drawable.reminder_on)
            }

            // Only the online branch re-enables these views. The offline branch disables just the
            // working-time row, and onClick blocks the rest while deviceOnline is false.
            deviceSwitchView!!.isEnabled = true
            reminderCenterLayout!!.isEnabled = true
            ringLayout!!.isEnabled = true
            voiceLayout!!.isEnabled = true
            timeLayout!!.isEnabled = true
            deviceInfoLayout!!.isEnabled = true
            workingTimeLayout!!.isEnabled = true
        } else {
            backgroundView!!.background =context.resources.getDrawableForDensity(R.drawable.reminder_bg_gray, 0, null)
            deviceStatusView!!.text = context.resources.getString(R.string.reminder_device_offline)

            var drawable: Drawable? = context.resources.getDrawableForDensity(R.drawable.reminder_record_point_shape, 0, null)
            if (drawable != null) {
                drawable.setBounds(
                    0,
                    0,
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight
                ) // 这一步必须要做,否则不会显示.
                deviceStatusView!!.setCompoundDrawables(drawable, null, null, null)
            }

            voiceIconView!!.setImageDrawable(context.resources.getDrawableForDensity(R.drawable.reminder_voice_gray, 0, null))
            voiceLabelView!!.setTextColor(context.resources.getColor(R.color.basis_gray, null))
            timeIconView!!.setImageDrawable(context.resources.getDrawableForDensity(R.drawable.reminder_ring_gray, 0, null))
            timeLabelView!!.setTextColor(context.resources.getColor(R.color.basis_gray, null))
            infoIconView!!.setImageDrawable(context.resources.getDrawableForDensity(R.drawable.reminder_info_gray, 0, null))
            infoLabelView!!.setTextColor(context.resources.getColor(R.color.basis_gray, null))
            remindSetView!!.setTextColor(context.resources.getColor(R.color.basis_gray, null))

            drawable = context.resources.getDrawableForDensity(R.drawable.reminder_set_gray, 0, null)
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                remindSetView!!.setCompoundDrawables(drawable, null, null, null)
            }

            workingTimeLabelView!!.setTextColor(context.resources.getColor(R.color.basis_gray, null))
            drawable = context.resources.getDrawableForDensity(R.drawable.reminder_time_gray, 0, null)
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                workingTimeLabelView!!.setCompoundDrawables(drawable, null, null, null)
            }

            workingTimeLayout!!.isEnabled = false

            deviceSwitchView!!.setImageResource(R.drawable.reminder_off)
            // Passing true collapses the ring list whenever the device goes offline.
            setRingExpanded(true)
        }
    }

    /**
     * v is the wanted state (0 off, 1 on), sent as a basicSet command for device type 7. The
     * string form is what op 3 compares against "0".
     */
    fun toggleSwitch(v: Int) {
        val setOffBean = ReminderSetOffBean(7, "basicSet", v, null)
        sendCommandWithFallback(deviceId, setOffBean, 3, v.toString())
    }

    fun openDeviceInfo() {
        // The battery value is passed as its raw number, so a charging device shows 101 here.
        PickerDialogs.getInstance().showDeviceInfo(this , ssid, deviceMac, electric.toString());
    }

    private fun showWorkTimePicker() {
        // The start and end indexes come from two different DateTimeHelper lookups over the
        // current startTime and endTime, which stay null until showWorkingTimeText has parsed a
        // "-" value.
        startIndex = DateTimeHelper.indexOfTimeSlot(startTime)
        endIndex = DateTimeHelper.indexOfHourMinute(endTime)

        val dialog = TimeRangeDialog.create(this)
            .setTitles(StringUtils.getString(R.string.baby_work_time_start_time), StringUtils.getString(R.string.baby_work_time_end_time), ColorUtils.getColor(R.color.dialog_title_color))
            .setCancelButton(StringUtils.getString(R.string.common_dialog_cancel), ColorUtils.getColor(R.color.dialog_cancel_color))
            .setConfirmButton(StringUtils.getString(R.string.common_dialog_confirm), ColorUtils.getColor(R.color.dialog_confirm_color))

            .setData(DateTimeHelper.getTimeSlots(), DateTimeHelper.getTimeSlotsCopy(), startIndex, endIndex)
            .setListener(object : TimeRangeDialog.OnTimeRangeSetListener {
                override fun onCancel(dialog: Dialog) {
                    dialog.dismiss()
                }

                override fun onConfirm(dialog: Dialog, leftData: String, rightData: String, leftIndex: Int, rightIndex: Int) {
                    // 第一个选择是起始时间 第二个选择结束时间 例如 08:00 - 12:00
                    startIndex = leftIndex
                    endIndex = rightIndex
                    startTime = leftData
                    endTime = rightData

                    dialog.dismiss()
                    // For example, picking 08:00 and 12:00 sends "08:00-12:00".
                    val workingTimeSlots = String.format("%s-%s", startTime, endTime)

                    // Equal ends, or the full 00:00 to 24:00 span, are shown as all day, matching
                    // what showWorkingTimeText shows for a stored value.
                    if (startTime == endTime || (startTime == "00:00" && endTime == "24:00")) {
                        workingTimeDetailView!!.text = resources.getString(R.string.timer_all_day)
                    } else {
                        workingTimeDetailView!!.text = workingTimeSlots
                    }

                    val setWorkTimeBean = ReminderWorkTimeBean()
                    setWorkTimeBean.cmd = "basicSet"
                    setWorkTimeBean.deviceType = 7
                    setWorkTimeBean.workTime = workingTimeSlots
                    // The detail text is already set above. op 4 has no branch in
                    // sendCommandWithFallback, so a reply can only show a toast or mark the device
                    // offline.
                    sendCommandWithFallback(deviceId, setWorkTimeBean, 4, "")
                }
            })
        dialog.show(this)
    }

    fun showTimeDialog() {
        // 原始文本
        val rawDetail = timeDetailView!!.text.toString()

        // 去掉首尾空白字符
        val timeDetail = rawDetail.trim { it <= ' ' }

        // This needs the duration text in the "<number>s" form written by fetchDeviceInfo or
        // sendCommandWithFallback; for example "30s" becomes 30. Text that is not a number makes
        // toInt throw.
        val formatString = timeDetail.replace("s", "")
        val format = formatString.toInt()

        PickerDialogs.getInstance().showPlayDurationPicker(this, format) { text ->
            if (text.length > 0) {
                val timeSetBean = ReminderSetPlayTimeBean(7, "basicSet", text.toInt());
                sendCommandWithFallback(deviceId, timeSetBean, 2, text);
            }
        };
    }


    override fun onClick(v: View) {
        super.onClick(v)
        val id = v.id

        // Every routed row, including the ring list toggle, is blocked with a toast while the
        // device is offline.
        if (!deviceOnline) {
            val msg: String = getString(R.string.reminder_offline)
            ToastUtil.showBottom2(this , msg)
            return
        }

        if (id == R.id.iv_device_switch) {
            // Any state other than 1 counts as off, so a tap asks for on.
            toggleSwitch(if (1 == deviceState) 0 else 1)
        } else if (id == R.id.cl_voice) {
            showVolumePicker();
        } else if (id == R.id.cl_time) {
            showTimeDialog();
        } else if (id == R.id.cl_device_info) {
            openDeviceInfo();
        } else if (id == R.id.cl_ring) {
            setRingExpanded(ringExpanded);
        } else if (id == R.id.cl_working_time) {
            showWorkTimePicker()
        }
    }

    private fun showVolumePicker() {
        val pickerDialogs = PickerDialogs.getInstance()
        val volumeDetailText = voiceDetailView!!.text.toString();


        // 去掉首尾空白字符
        val volumeDetailStr = volumeDetailText.trim { it <= ' ' }

        // This needs a plain integer in the volume text, as written by fetchDeviceInfo or by a
        // successful op 1. Anything else makes toInt throw.
        val format = volumeDetailStr.toInt() ;

        pickerDialogs.showVolumePicker(this, format) { volumeText ->
            val setVolumeBean = ReminderSetVolumeBean();
            setVolumeBean.cmd = "basicSet";
            setVolumeBean.deviceType = 7;
            // Converts back to the device scale; for example picking 4 sends 12. The text shows
            // the picked value only after success.
            setVolumeBean.volume = volumeText * 3
            sendCommandWithFallback(deviceId, setVolumeBean, 1, volumeText.toString());
        };
    }


    override fun onResume() {
        super.onResume()
        // Fetches again every time the page returns to the front, for example after editing a ring
        // in ReminderRingSetActivity.
        reloadDevice()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun receiveIOCtrlMessage(message: SelectedFlag?) {
        // A null message or one not marked selected is ignored.
        if (message?.selected == true) {
            reloadDevice();
        }
    }

    private fun loadEventTypes() {
        // The set merges the event groups of all type codes without duplicates; for example two
        // codes that share the same group add its events once. The result is appended to
        // eventTypes, which is never cleared, so this should run once per activity, as initData
        // does.
        val eventTypeList = HashSet<String>()
        for (v in deviceTypeList) {
            if (DeviceStatusUtil.isSleepCode(v)) {
                eventTypeList.addAll(DeviceStatusUtil.getBasicEvents())
            }
            if (DeviceStatusUtil.isUrgentCode(v)) {
                eventTypeList.addAll(DeviceStatusUtil.getExtendedEvents())
            }
            if (DeviceStatusUtil.isOffbedCode(v)) {
                eventTypeList.addAll(DeviceStatusUtil.getFullEvents())
            }
            if (DeviceStatusUtil.isQuiltOffCode(v)) {
                eventTypeList.addAll(DeviceStatusUtil.getBabyOffbedEvents())
            }
        }
        eventTypes.addAll(eventTypeList)
    }


}
