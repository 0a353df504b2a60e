/*
 * Lists smart-frame devices as cards. Each bind shows the device name and asks HttpUtils for the
 * device's current status. When the reply arrives, it fills the battery text, the battery icon and
 * the last update time. Replies are cached per position in attributesMap, and the media, message
 * and live-video callbacks receive that cached string. Bound holders are kept in helperMap by
 * position, so showDeleteButton and hideAllDeleteButtons can toggle the delete panel on rows
 * already on screen. selectedPosition makes later binds agree with that choice. The host sets the
 * callbacks; any left null makes its click do nothing.
 */
package app.adapter2

import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ClickUtils
import com.google.gson.Gson
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cn.aiothd.R
import com.bridarex.smart_frame.data.DeviceDataInfo
import com.bridarex.smart_frame.utils.DeviceUtils
import com.bridarex.smart_frame.utils.HttpUtils
import display.DisplayModeHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import resource.ResourceUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DeviceListAdapter3(@JvmField val activity: AppCompatActivity, deviceInfoEntities: List<DeviceInfoEntity>) :
    BaseQuickAdapter<DeviceInfoEntity, BaseViewHolder>(R.layout.item_home_smart_frame, deviceInfoEntities) {

    // 外部传入的回调
    @JvmField
    var onDeleteListener: ((position: Int) -> Unit)? = null
    @JvmField
    var onMediaListener: ((position: Int, attrs: String?) -> Unit)? = null
    @JvmField
    var onMsgListener: ((position: Int, attrs: String?) -> Unit)? = null
    @JvmField
    var jumpToLiveVideoListener: ((position: Int, attrs: String?) -> Unit)? = null


    /**
     * Holders keyed by the layout position at the time of their last bind; this class adds entries
     * and never removes them.
     */
    @JvmField
    val helperMap: MutableMap<Int, BaseViewHolder> = hashMapOf()

    /**
     * Unescaped deviceAttributes per position, filled only when a status reply arrives; a lookup
     * before that returns null.
     */
    @JvmField
    val attributesMap = hashMapOf<Int, String?>()

    /**
     * Position whose delete panel is showing, or -1 when none is.
     */
    @JvmField
    var selectedPosition = -1

    override fun convert(helper: BaseViewHolder, deviceInfoEntity: DeviceInfoEntity) {
        // position is captured once here, so every listener set below reports the position from
        // this bind.
        val position = helper.layoutPosition
        helperMap[position] = helper
        val deviceStatueTv = helper.getView<AppCompatTextView>(R.id.deviceStatueTv)
        val deviceInfoView = helper.getView<AppCompatTextView>(R.id.deviceInfoView)
        val lastTimeView = helper.getView<AppCompatTextView>(R.id.lastTimeView)
        val deviceFrameLayout = helper.getView<RelativeLayout>(R.id.deviceFrameLayout)
        val params = deviceFrameLayout.layoutParams as ConstraintLayout.LayoutParams
        // The "h," prefix makes ConstraintLayout derive the height from the width, using 300:114
        // in elderly mode and 341:114 otherwise.
        params.dimensionRatio = if(DisplayModeHelper.isElderlyMode()) "h,300:114" else "h,341:114"
        deviceFrameLayout.layoutParams = params
        val deviceMediaLayout = helper.getView<RelativeLayout>(R.id.deviceMediaLayout)
        val deviceMsgLayout = helper.getView<RelativeLayout>(R.id.deviceMsgLayout)

        deviceMediaLayout.setOnClickListener {
            onMediaListener?.invoke(position,attributesMap[position])
        }
        deviceMsgLayout.setOnClickListener {
            onMsgListener?.invoke(position,attributesMap[position])
        }

        deviceInfoView.text = deviceInfoEntity.deviceName

        val deviceId = deviceInfoEntity.deviceId
        HttpUtils.getDeviceStatus(activity, deviceId) { instance ->
            var deviceDataInfo: DeviceDataInfo? = null
            try {
                // A backslash followed by a quote becomes a plain quote, and a null attribute
                // string becomes empty. The string is cached before parsing, so it is kept even
                // when Gson fails.
                val attrs= instance.deviceAttributes?.replace("\\\"", "\"") ?: ""
                attributesMap[position] = attrs
                val gson = Gson()
                deviceDataInfo = gson.fromJson(attrs, DeviceDataInfo::class.java)
            } catch (e: Exception) {
                // Unparsable attributes leave the device info empty
            }
            // bindDevice runs before the position check, so it still happens when the holder has
            // since been reused for another row.
            DeviceUtils.bindDevice(instance.deviceId, deviceDataInfo?.bt_mac ?: "")
            // The holder may now show another row; its views are left alone then.
            if (helper.layoutPosition != position) return@getDeviceStatus
            val builder = StringBuilder()
            // Charging "1" and "2" each get a fixed text. Otherwise a battery below 10, including
            // a missing or non-numeric value read as 0, gets another fixed text, while "35" gives
            // "35%". The icon uses 0..10 for its low band, so "10" shows "10%" next to the low
            // icon.
            if(deviceDataInfo?.charging=="1"){
                builder.append("\u5145\u7535\u4e2d")
            }else if(deviceDataInfo?.charging=="2"){
                builder.append("100%")
            } else {
                val battery = deviceDataInfo?.battery?.toIntOrNull() ?: 0
                if(battery < 10){
                    builder.append("\u7535\u91cf\u4f4e")
                } else {
                    builder.append(deviceDataInfo?.battery + "%")
                }
            }
            deviceStatueTv.text = builder.toString()
            setBatteryDrawable(
                deviceStatueTv,
                getBatteryIconRes(deviceDataInfo?.battery ?: "0", deviceDataInfo?.charging)
            )
            try {
                // A null bindTimeLast falls back to the current time; a value that is not a number
                // throws, and the catch clears the text.
                val updateTimeMills = instance.bindTimeLast?.padStart(13, '0')
                    ?.toLong() ?: System.currentTimeMillis()

                val calendar = Calendar.getInstance().apply {
                    timeInMillis = updateTimeMills
                }
                val formattedDate = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(calendar.time)
                lastTimeView.text = ResourceUtils.getString(R.string.smart_frame_update_time) + formattedDate
            } catch (e: Exception) {
                lastTimeView.text  = ""
            }
        }

        // The share marker appears for any permissionStatus other than 0.
        helper.setVisible(R.id.shareView,deviceInfoEntity.permissionStatus != 0)
        // Rebinding restores the delete panel for the selected row, even when showDeleteButton
        // found no cached holder for it.
        helper.setVisible(R.id.rl_device_delete,position == selectedPosition)

        ClickUtils.applySingleDebouncing(helper.getView<View>(R.id.parentLayout)) {
            // A tap opens live video unless this row is the selected one and its delete panel is
            // visible.
            if(selectedPosition != position || helper.getView<View>(R.id.rl_device_delete).visibility != View.VISIBLE)
                tryJumpToLiveVideo(position)
        }
        // Long clicks on the card go to the adapter's item-child long-click listener, not to a
        // handler in this class.
        helper.addOnLongClickListener(R.id.parentLayout)
        ClickUtils.applySingleDebouncing(helper.getView<View>(R.id.device_delete_cancel)) {
            hideAllDeleteButtons()
        }

        ClickUtils.applySingleDebouncing(helper.getView<View>(R.id.device_delete)) {
            onDeleteListener?.invoke(position)
        }

    }


    /**
     * Hides the panel on every cached holder, then clears the selection.
     */
    fun hideAllDeleteButtons() {
        helperMap.forEach { (_, holder) ->
            holder.setVisible(R.id.rl_device_delete, false)
        }
        selectedPosition = -1
    }

    /**
     * 根据电源类型和电量获取对应的图标
     * @param battery 电量值，如 "20", "50"
     * @param charging 充电状态，"1"=充电, "2"=充满
     * @return 图标资源 ID
     */
    fun getBatteryIconRes(battery: String, charging: String?): Int {
        // Charging "2" gives the full icon whatever the battery is. Otherwise the value, read as 0
        // when not numeric, picks a band. With charging "1", "15" gives charge_20; with no
        // charging flag, "85" gives battery_100.
        return when {
            // 满电状态
            charging == "2" -> R.drawable.smart_frame_icon_charge_100
            // 充电状态
            charging == "1" -> {
                when (battery.toIntOrNull() ?: 0) {
                    in 0..10 -> R.drawable.smart_frame_icon_charge_low
                    in 11..20 -> R.drawable.smart_frame_icon_charge_20
                    in 21..50 -> R.drawable.smart_frame_icon_charge_50
                    in 51..80 -> R.drawable.smart_frame_icon_charge_80
                    else -> R.drawable.smart_frame_icon_charge_100
                }
            }
            // 电池供电
            else -> {
                when (battery.toIntOrNull() ?: 0) {
                    in 0..10 -> R.drawable.smart_frame_icon_battery_low
                    in 11..20 -> R.drawable.smart_frame_icon_battery_20
                    in 21..50 -> R.drawable.smart_frame_icon_battery_50
                    in 51..80 -> R.drawable.smart_frame_icon_battery_80
                    else -> R.drawable.smart_frame_icon_battery_100
                }
            }
        }
    }

    // 尝试跳转到直播视频
    fun tryJumpToLiveVideo(position: Int) {
        // A position at or past the end of data is ignored without a toast.
        if (position >= data.size) {
            return
        }
        if (!ScreenUtils.isNetworkConnected(mContext)) {
            ToastUtil.showBottom2(mContext, ResourceUtils.getString(R.string.no_net))
            return
        }
        hideAllDeleteButtons()
        // The attributes argument is null when no status reply has been cached for this position.
        jumpToLiveVideoListener?.invoke(position, attributesMap[position])
    }

    // 显示删除按钮并隐藏其他设备的删除按钮
    fun showDeleteButton(position: Int) {
        // The selection is stored first, so a row bound later still shows the panel through the
        // check in convert.
        selectedPosition = position
        
        // 先隐藏所有设备的删除按钮
        helperMap.forEach { (_, holder) ->
            holder.setVisible(R.id.rl_device_delete, false)
        }
        
        // 再显示当前设备的删除按钮
        helperMap.forEach { (p, holder) ->
            if (p == position) {
                holder.setVisible(R.id.rl_device_delete, true)
                return@forEach
            }
        }
    }

    // 删除功能：设置删除回调
    fun setOnDeleteListener(onDelete: (position: Int) -> Unit) {
        this.onDeleteListener = onDelete
    }

    // 媒体与消息：设置对应回调
    fun setOnMediaAndMsgListeners(onMedia: (position: Int,attrs: String?) -> Unit,
                                  onMsg: (position: Int,attrs: String?) -> Unit) {
        this.onMediaListener = onMedia
        this.onMsgListener = onMsg
    }

    // 跳转到直播视频：设置跳转到直播视频回调
    fun setJumpToLiveVideoListener(jumpToLiveVideo: (position: Int, attrs: String?) -> Unit) {
        this.jumpToLiveVideoListener = jumpToLiveVideo
    }

    /**
     * 设置 TextView 左侧的 drawable
     */
    fun setBatteryDrawable(textView: AppCompatTextView, iconRes: Int) {
        // Only the left drawable is set, at its intrinsic size; the top, right and bottom
        // drawables are cleared.
        textView.setCompoundDrawablesWithIntrinsicBounds(
            ResourceUtils.getDrawable(iconRes),
            null,
            null,
            null
        )
    }

    companion object
}
