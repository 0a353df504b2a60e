/*
 * Binds the home device rows. Each row shows a device's name, type icon, online state and battery,
 * and holds a delete panel that starts hidden. Bound holders are cached by position so
 * showDeleteButton and hideAllDeleteButtons can toggle that panel on rows already bound, and
 * selectedPosition lets S restore the panel when a row is rebound. Tapping a row reaches the
 * live-video callback through requestDelete. The panel's confirm button fires the delete callback.
 * For type 7, the switch sends a reminder setting, and the reply updates the entity and the device
 * database.
 */
package app.home.ui

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.reminder.HomePageReminderSet
import com.blankj.utilcode.util.f_2
import com.blankj.utilcode.util.x_2
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cn.aiothd.R
import com.bridarex.reminder.bean.ReminderSetOffBean
import g5.b_2
import g5.c_2

/**
 * 设备列表适配器
 */
class DeviceListAdapter(datas: List<DeviceInfoEntity>) : b_2<DeviceInfoEntity, c_2>(
    R.layout.item_home_parts, datas
) {
    /// 链接删除回调
    private var onDeleteListener: ((position:Int)->Unit)? = null

    /// 链接跳转模块回调
    private var liveVideoListener: ((position:Int, permissionStatus:Int)->Unit)? = null

    /// 当前选中删除按钮的位置
    private var selectedPosition = -1

    /// 缓存各位置的 ViewHolder，用于隐藏删除按钮
    private val holders = HashMap<Int, c_2>()

    /// 设备状态字段
    private var statusText: String? = null

    /**
     * 重写基类的方法，实现 item 的绑定数据
     *
     * @param helper        ViewHolder
     * @param deviceInfoEntity 内容
     */
    override fun S(helper: c_2, deviceInfoEntity: DeviceInfoEntity) {
        // Each bind overwrites the entry for its position. The map therefore keeps the last holder
        // bound at each position, including holders of rows that are no longer shown.
        holders[helper.l()] = helper

        // 按屏幕宽度设置 16:9 的高度
        if (y_3 != null) {
            // A 16dp margin is removed from each side before the 9:16 ratio is applied. For
            // example, 1080 minus 2 × 48 gives 984, and 984 × 9 / 16 gives 553 after integer
            // division.
            val windowWidth = x_2.e() - ScreenUtils.dpToPx(y_3, 16f) * 2
            val layoutParams = helper.itemView.layoutParams
            layoutParams.height = windowWidth * 9 / 16
        }

        val deviceTypeIv = helper.T<ImageView>(R.id.deviceTypeIv)
        val devicestatueTv = helper.T<TextView>(R.id.deviceStatueTv)
        val deviceTypeTv = helper.T<TextView>(R.id.deviceTypeTv)
        val switchBtn = helper.T<SwitchCompat>(R.id.switchBtn)
        val layoutPosition = helper.l()

        deviceTypeTv.text = deviceInfoEntity.deviceName
        // Only types 7 and 6 set statusText. Any other type shows no online/offline prefix.
        statusText = ""
        // Types 7 and 6 share the online rule reminderState == 1: the name text is black when
        // online and grey when not. Only type 7 shows the reminder switch.
        if (deviceInfoEntity.deviceType == 7) {
            // 在线状态
            val status = deviceInfoEntity.reminderState == 1

            // 提醒开关状态
            val settingState = deviceInfoEntity.remindSwitchState
            deviceTypeIv.setImageResource(R.drawable.home_remind)
            switchBtn.visibility = View.VISIBLE
            if (status) {
                // 在线
                deviceTypeTv.setTextColor(
                    y_3.resources.getColor(
                        R.color.black, null
                    )
                )
            } else {
                // 不在线
                deviceTypeTv.setTextColor(
                    y_3.resources.getColor(
                        R.color.basis_gray, null
                    )
                )
            }

            // 提醒开关：settingState=0是关 1是开
            switchBtn.isChecked = (settingState != 0)

            // 点击开关
            switchBtn.setOnClickListener {
                // While the device is offline the click sends nothing. Otherwise isChecked already
                // holds the toggled state, so sendType is 1 for on and 0 for off.
                if (status) {
                    val sendMsg: String = deviceInfoEntity.deviceId
                    val sendType: Int = if (switchBtn.isChecked) 1 else 0
                    sendRemindSwitch(deviceInfoEntity, sendType, sendMsg)
                }
            }

            val online = if (status) y_3.resources.getString(R.string.home_device_online) else y_3.resources.getString(
                    R.string.home_device_offline
                )
            statusText = "$online | "
        } else if (deviceInfoEntity.deviceType == 6) {
            val status = deviceInfoEntity.reminderState == 1
            deviceTypeIv.setImageResource(R.drawable.home_screen)
            switchBtn.visibility = View.GONE

            if (status) {
                // 在线
                deviceTypeTv.setTextColor(
                    y_3.resources.getColor(
                        R.color.black, null
                    )
                )
            } else {
                // 不在线
                deviceTypeTv.setTextColor(
                    y_3.resources.getColor(
                        R.color.basis_gray, null
                    )
                )
            }

            val online = if (status) y_3.resources.getString(R.string.home_device_online) else y_3.resources.getString(
                    R.string.home_device_offline
                )
            statusText = "$online | "
        }

        // 充电电量
        var statusStr = ""
        // A battery value of 101 shows the charging text instead of a percentage. Any other value
        // gets a percent sign, so an online type 7 device at 57 shows the online string, then " |
        // ", then "57%".
        if (101 == deviceInfoEntity.reminderBattery) {
            statusStr = "充电中"
            devicestatueTv.text = "$statusText$statusStr"
        } else {
            statusStr = deviceInfoEntity.reminderBattery.toString() + "%"
            devicestatueTv.text = "$statusText$statusStr"
        }

        // The delete panel is visible only on the row whose position equals selectedPosition, so a
        // rebound row keeps the right state.
        helper.X(
            R.id.rl_device_delete,
            layoutPosition == selectedPosition
        )

        /*跳转直播*/
        f_2.b(helper.T<View>(R.id.parentLayout)) {
            // 当前条目的删除按钮显示时不响应点击
            if (selectedPosition != layoutPosition || helper.T<View>(R.id.rl_device_delete).visibility != View.VISIBLE) {
                // Despite its name, requestDelete deletes nothing. It checks the bounds and the
                // network, closes any delete panel, and passes the position and permissionStatus
                // to the live-video callback.
                requestDelete(deviceInfoEntity, layoutPosition)
            }
        }
        helper.R(R.id.parentLayout)

        /*取消删除*/
        f_2.b(helper.T<View>(R.id.device_delete_cancel)) {
            hideAllDeleteButtons()
        }

        /*确认删除*/
        f_2.b(helper.T<View>(R.id.device_delete)) {
            // Sends the position captured when this row was last bound. The adapter itself removes
            // no item.
            onDeleteListener?.invoke(layoutPosition)
        }
    }

    /**
     * 隐藏所有的删除按钮
     */
    fun hideAllDeleteButtons() {
        val entries: Set<MutableMap.MutableEntry<Int, c_2>> =
            holders.entries
        // Only holders cached in the map are reached. Resetting selectedPosition keeps every panel
        // hidden on later binds.
        for ((_, value) in entries) {
            value.X(R.id.rl_device_delete, false)
        }
        selectedPosition = -1
    }

    /**
     * 处理item的点击事件
     *
     * @param deviceInfoEntity
     * @param position
     */
    private fun requestDelete(deviceInfoEntity: DeviceInfoEntity, position: Int) {
        // Stops when the position captured at bind time is not below W().size.
        if (position >= W().size) {
            return
        }
        if (!ScreenUtils.isNetworkConnected(y_3)) {
            ToastUtil.showDefault(
                y_3, y_3.resources.getString(R.string.no_net)
            )
            return
        }
        hideAllDeleteButtons()
        liveVideoListener?.invoke(position, deviceInfoEntity.permissionStatus)
    }

    /**
     * 显示指定位置的删除按钮
     *
     * @param position
     */
    fun showDeleteButton(position: Int) {
        // selectedPosition is set first so that a later rebind of that row also shows its panel.
        // Every cached panel is hidden, and then only the holder cached under the same key is
        // shown. If no holder is cached there, nothing shows until S binds that row.
        selectedPosition = position
        val entries: Set<MutableMap.MutableEntry<Int, c_2>> =
            holders.entries
        for ((_, value) in entries) {
            value.X(R.id.rl_device_delete, false)
        }
        val entrySet: Set<MutableMap.MutableEntry<Int, c_2>> =
            holders.entries
        for ((key, value) in entrySet) {
            if (key == position) {
                value.X(R.id.rl_device_delete, true)
                break
            }
        }
    }

    /**
     * 设置设备提醒
     */
    private fun sendRemindSetting(
        deviceInfoEntity: DeviceInfoEntity,
        sendMsg: String,
        bean: Any?,
        settingState: String
    ) {
        // On is_success 1, the state becomes 0 if settingState is "0" and 1 otherwise. On a
        // failure with a message, a toast is shown and the state is set opposite to the value
        // sent. On a failure with no message, the state is kept. In every reply case the entity is
        // then saved.
        HomePageReminderSet.sendSetting(y_3, sendMsg, bean,
            { baseBean: BaseBean ->
                if (baseBean.is_success == 1) {
                    deviceInfoEntity.remindSwitchState = if (("0" != settingState)) 1 else 0
                } else {
                    if (!TextUtils.isEmpty(baseBean.message)) {
                        ToastUtil.showDefault(y_3, baseBean.message)
                        deviceInfoEntity.remindSwitchState =
                            if (("0" == settingState)) 1 else 0
                    }
                }
                DeviceDbUtils.updateDevice(y_3, deviceInfoEntity)
            }) {
            // The second lambda sets the state opposite to the value sent (for example, "1" gives
            // 0) and saves the entity.
            deviceInfoEntity.remindSwitchState = if (("0" == settingState)) 1 else 0
            DeviceDbUtils.updateDevice(y_3, deviceInfoEntity)
        }
    }

    /**
     * 设置删除回调
     */
    fun setOnDeleteListener(onDeleteListener: (position:Int)->Unit) {
        this.onDeleteListener = onDeleteListener
    }

    /**
     * 设置直播跳转接口
     */
    fun setOnLiveVideoListener(liveVideoListener: (position:Int, permissionStatus:Int)->Unit) {
        this.liveVideoListener = liveVideoListener
    }

    /**
     * 发送提醒开关设置
     */
    private fun sendRemindSwitch(
        deviceInfoEntity: DeviceInfoEntity,
        sendType: Int,
        sendMsg: String
    ) {
        // Nothing is sent when the device id is empty. Otherwise the message carries 7, "basicSet"
        // and the switch value, and that value as a string drives the state update in
        // sendRemindSetting.
        if (sendMsg.isNotEmpty()) {
            val message = ReminderSetOffBean(7, "basicSet", sendType, null)
            sendRemindSetting(deviceInfoEntity, sendMsg, message, sendType.toString())
        }
    }
}
