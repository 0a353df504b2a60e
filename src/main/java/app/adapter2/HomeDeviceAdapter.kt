/*
 * Binds each device entity into a fixed-aspect card that shows its name, online state and battery.
 * Reminder devices also get a switch that sends the new setting and records the outcome in the
 * local database. Every bound holder is cached by position in helperMap, so clearSelection and
 * selectPosition can flip the delete overlay on rows without a rebind. selectedPosition decides
 * whether a freshly bound row shows that overlay. Debounced taps on the card, the cancel button
 * and the delete button go to requestDelete, clearSelection and the delete callback, and the card
 * is also registered for long clicks.
 */
package app.adapter2

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.blankj.utilcode.util.ClickUtils
import com.blankj.utilcode.util.ScreenUtils as UtilScreenUtils
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cn.aiothd.R
import com.bridarex.reminder.bean.ReminderSetOffBean
import reminder.ReminderUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.util.HashMap

class HomeDeviceAdapter(deviceInfoEntities: List<DeviceInfoEntity?>) :
    BaseQuickAdapter<DeviceInfoEntity, BaseViewHolder>(R.layout.item_home_parts, deviceInfoEntities) {
    
    /**
     * Shared across binds: convert resets it to empty each time and fills it only for device types
     * 6 and 7, so other types show the battery text alone.
     */
    private var statusPrefix: String? = null
    private var onDeleteListener: ((Int) -> Unit)? = null
    private var liveVideoJumpListener: ((Int, Int) -> Unit)? = null
    /**
     * -1 means no row shows the delete overlay; any other value is compared with each row's layout
     * position at bind time and in selectPosition.
     */
    private var selectedPosition: Int = -1
    private val helperMap = HashMap<Int, BaseViewHolder>()

    override fun convert(helper: BaseViewHolder, deviceInfoEntity: DeviceInfoEntity) {
        // Holders are kept by the helper.layoutPosition key so clearSelection and selectPosition can reach
        // rows after binding. A later bind with the same key replaces the earlier holder.
        helperMap[helper.layoutPosition] = helper
        if (mContext != null) {
            // Card height is 9/16 of the screen width minus 16dp on each side; if dpToPx gives
            // 48px on a 1080px screen, width is 1080 - 96 = 984 and height 984 * 9 / 16 = 553
            // after integer division.
            val width = UtilScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(mContext, 16f) * 2
            helper.itemView.layoutParams.height = width * 9 / 16
        }
        
        val deviceTypeIv = helper.getView<ImageView>(R.id.deviceTypeIv)
        val deviceStatueTv = helper.getView<TextView>(R.id.deviceStatueTv)
        val deviceTypeTv = helper.getView<TextView>(R.id.deviceTypeTv)
        val switchBtn = helper.getView<SwitchCompat>(R.id.switchBtn)
        // Captured once here, so every click lambda below reports the position from this bind, not
        // the holder's position when clicked.
        val layoutPosition = helper.layoutPosition

        deviceTypeTv.text = deviceInfoEntity.deviceName
        statusPrefix = ""
        if (deviceInfoEntity.deviceType == 7) {
            // Only reminderState 1 counts as online; every other value, including 0, is shown as
            // offline with gray text.
            val isOnline = deviceInfoEntity.reminderState == 1
            val remindSwitchState = deviceInfoEntity.remindSwitchState
            deviceTypeIv.setImageResource(R.drawable.home_remind)
            switchBtn.visibility = View.VISIBLE
            if (isOnline) {
                deviceTypeTv.setTextColor(mContext.resources.getColor(R.color.black, null))
            } else {
                deviceTypeTv.setTextColor(mContext.resources.getColor(R.color.basis_gray, null))
            }
            // Any nonzero stored state shows the switch as checked.
            switchBtn.isChecked= (remindSwitchState != 0)
            switchBtn.setOnClickListener(
                View.OnClickListener { v: View? ->
                    if (isOnline) {
                        // Reads the entity's state at click time and requests the opposite: 0
                        // becomes 1 and anything else becomes 0. Offline devices ignore the tap
                        // and send nothing.
                        val state = if (deviceInfoEntity.remindSwitchState == 0) 1 else 0
                        updateRemindSetting(deviceInfoEntity, state, deviceInfoEntity.deviceId)
                    }
                }
            )
            statusPrefix = (if (isOnline) mContext.resources.getString(R.string.home_device_online) else mContext.resources.getString(
                R.string.home_device_offline
            )) + " | "
        } else if (deviceInfoEntity.deviceType == 6) {
            val i3 = if (deviceInfoEntity.reminderState == 1) 1 else 0
            deviceTypeIv.setImageResource(R.drawable.home_screen)
            switchBtn.visibility = View.GONE
            if (i3 != 0) {
                deviceTypeTv.setTextColor(mContext.resources.getColor(R.color.black, null))
            } else {
                deviceTypeTv.setTextColor(mContext.resources.getColor(R.color.basis_gray, null))
            }
            statusPrefix =
                (if (i3 != 0) mContext.resources.getString(R.string.home_device_online) else mContext.resources.getString(
                    R.string.home_device_offline
                )) + " | "
        }
        // A battery value of 101 shows a fixed text instead of a percentage; any other value, for
        // example 80, renders as the prefix plus "80%".
        if (101 == deviceInfoEntity.reminderBattery) {
            deviceStatueTv.text = statusPrefix + "充电中"
        } else {
            deviceStatueTv.text = statusPrefix + deviceInfoEntity.reminderBattery + "%"
        }
        // Only the row whose position equals selectedPosition gets the delete overlay on bind;
        // with -1 no row matches.
        helper.setGone(R.id.rl_device_delete, layoutPosition == selectedPosition)
        ClickUtils.applySingleDebouncing(helper.getView<View>(R.id.parentLayout)) { v: View? ->
            if (selectedPosition == layoutPosition && helper.getView<View>(R.id.rl_device_delete).visibility == View.VISIBLE) {
                return@applySingleDebouncing
            }
            requestDelete(deviceInfoEntity, layoutPosition)
        }
        // Long clicks go to the child long-click listener the caller sets on the adapter, not to
        // code in this class.
        helper.addOnLongClickListener(R.id.parentLayout)
        ClickUtils.applySingleDebouncing(helper.getView<View>(R.id.device_delete_cancel)) { v: View? ->
            clearSelection()
        }
        // Passes the bind-time position to the delete callback; nothing is removed from data here.
        ClickUtils.applySingleDebouncing(helper.getView<View>(R.id.device_delete)) { v: View? ->
            onDeleteListener?.invoke(layoutPosition)
        }
    }

    /**
     * 清理已选取设备
     */
    fun clearSelection() {
        // Only rows bound at least once are in helperMap, so rows bound later rely on the
        // selectedPosition check in convert.
        for ((key, value) in helperMap) {
            value.setGone(R.id.rl_device_delete, false)
        }
        selectedPosition = -1
    }

    /**
     * 联网时清除选中状态并回调跳转
     * @param deviceInfoEntity 设备信息
     * @param position 当前点击位置
     */
    fun requestDelete(deviceInfoEntity: DeviceInfoEntity, position: Int) {
        // Positions at or beyond the list size are dropped before any network check.
        if (position >= data.size) return

        // Without a connection the user gets a toast and the current selection stays as it is.
        if (!ScreenUtils.isNetworkConnected(mContext)) {
            ToastUtil.showBottom2(mContext, mContext.resources.getString(R.string.no_net))
            return

        } else {
            clearSelection()
            // The jump callback receives the position and the entity's permissionStatus; nothing
            // happens if no listener was set.
            liveVideoJumpListener?.invoke(position, deviceInfoEntity.permissionStatus)
        }
    }

    /**
     * 只显示指定位置的删除布局
     * @param position 要显示删除布局的位置
     */
    fun selectPosition(position: Int) {
        selectedPosition = position
        // Every cached overlay is hidden first, so at most one stays shown once this method
        // returns.
        for ((key, value) in helperMap) {
            value.setGone(R.id.rl_device_delete, false)
        }
        helperMap.forEach { (key, value) ->
            if (key == position) {
                value.setGone(R.id.rl_device_delete, true)
                // This only ends the current lambda call; the remaining entries are still visited
                // but cannot match because map keys are unique.
                return@forEach
            }
        }
    }

    /**
     * 发送设备数据
     * @param deviceInfoEntity 设备信息
     * @param imei 设备id
     * @param bean 设备配置信息
     * @param size 开关目标值
     */
    fun sendRemindRequest(
        deviceInfoEntity: DeviceInfoEntity,
        imei: String, bean: Any?, size: String
    ) {
        // size is the string form of the requested state; with size "1", success stores 1 and a
        // rejection carrying a message stores 0.
        ReminderUtils.sendDeviceData(
            mContext,
            imei,
            bean,
            { bean: BaseBean ->
                if (bean.is_success == 1) {
                    deviceInfoEntity.remindSwitchState = if ("0" == size) 0 else 1
                } else {
                    // A rejection without a message leaves remindSwitchState as it was, but the
                    // entity is still written back below.
                    if (!TextUtils.isEmpty(bean.message)) {
                        ToastUtil.showBottom2(mContext, bean.message)
                        deviceInfoEntity.remindSwitchState = if ("0" == size) 1 else 0
                    }
                }
                DeviceDbUtils.update(mContext, deviceInfoEntity)
            },
            {
                // This second callback sets the state to the opposite of size and persists it.
                deviceInfoEntity.remindSwitchState = if ("0" == size) 1 else 0
                DeviceDbUtils.update(mContext, deviceInfoEntity)
            })
    }

    fun setOnDeleteListener(onDeleteListener: (Int) -> Unit) {
        this.onDeleteListener = onDeleteListener
    }

    fun setLiveVideoJumpListener(jumpToLiveVideo: (Int, Int) -> Unit) {
        liveVideoJumpListener = jumpToLiveVideo
    }

    fun updateRemindSetting(deviceInfoEntity: DeviceInfoEntity, value: Int, deviceId: String) {
        // An empty deviceId sends no request and leaves the entity unchanged.
        if (deviceId.isNotEmpty()) {
            val bean = ReminderSetOffBean(7, "basicSet", value, null)
            sendRemindRequest(deviceInfoEntity, deviceId, bean, value.toString())
        }
    }
}
