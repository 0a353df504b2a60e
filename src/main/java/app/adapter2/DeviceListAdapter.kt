/*
 * Lists devices, each with an online indicator and a delete panel. convert binds the name, the
 * online state and the delete buttons, and records each holder by position and in boundHolders.
 * Online state lives in onlineStatusMap, keyed by device id. setOnlineStatus updates that map and
 * triggers a partial rebind with the "setOnlineStatus" payload, which onBindViewHolder routes to
 * bindOnlineStatus alone. Only one row at a time is in delete mode, tracked in deleteModePosition:
 * showDeleteButton sets it and toggles the panels on the bound holders, hideAllDeleteButtons
 * resets it to -1, and full binds show the panel only on the matching row.
 */
package app.adapter2

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import com.hjq.shape.view.ShapeView
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.cn.aiothd.R
import resource.ResourceUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class DeviceListAdapter(list: MutableList<DeviceInfoEntity>) : BaseQuickAdapter<DeviceInfoEntity, BaseViewHolder>(R.layout.home_magicbox_fragment_device_list_item, list) {
    /**
     * Receives the position captured at bind time when a row's delete button is tapped.
     */
    private var onDeleteListener: ((Int) -> Unit)? = null
    /**
     * Holds the holder last bound at each layout position.
     */
    private val deviceHolders = hashMapOf<Int, BaseViewHolder>()
    /**
     * A holder is appended on its first bind only, so each holder appears once.
     */
    private val boundHolders = mutableListOf<BaseViewHolder>()
    /**
     * -1 means no row is in delete mode.
     */
    private var deleteModePosition: Int = -1
    /**
     * Device ids never reported here are shown as offline by bindOnlineStatus.
     */
    private var onlineStatusMap = mutableMapOf<String, Boolean>()

    override fun convert(holder: BaseViewHolder?, item: DeviceInfoEntity?) {
        if (holder == null || item == null) return
        // This bind-time position is captured by the delete click listener below.
        val position = holder.layoutPosition
        deviceHolders[position] = holder
        if (!boundHolders.contains(holder)) boundHolders.add(holder)
        val onlineStatus: ShapeView = holder.getView(R.id.onlineStatus)
        val deviceNameTv: TextView = holder.getView(R.id.deviceNameTv)
        // 设置跑马灯效果
        deviceNameTv.isSelected = true
        deviceNameTv.text = item.deviceName ?: ResourceUtils.getString(R.string.dev_default_name_magic_box)
        //设备在线状态
        bindOnlineStatus(holder, position)
        val deleteButton: View = holder.getView(R.id.device_delete)
        val deleteCancelButton: View = holder.getView(R.id.device_delete_cancel)
        // A recycled holder gets its panel state back from deleteModePosition on every full bind.
        holder.setVisible(R.id.rl_device_delete, position == deleteModePosition)

        deleteButton.setOnClickListener {
            onDeleteListener?.invoke(position)
        }
        deleteCancelButton.setOnClickListener {
            hideAllDeleteButtons()
        }

        // Long presses on the row root go to the adapter's item child long-click listener, where a
        // caller can call showDeleteButton.
        holder.addOnLongClickListener(R.id.rl_device_root)
    }

    fun hideAllDeleteButtons() {
        boundHolders.forEach { boundHolder ->
            boundHolder.setVisible(R.id.rl_device_delete, false) // 隐藏删除按钮
        }
        deleteModePosition = -1 // 重置删除模式位置
    }

    fun isDeleteShown(position: Int): Boolean {
        return deleteModePosition == position
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: List<Any>) {
        // A non-empty payload skips convert, so only the indicator and the name text change, and
        // an unknown payload changes nothing. Example: setOnlineStatus("A", true) with device A at
        // index 2 calls notifyItemChanged(2, "setOnlineStatus"), which arrives here and runs
        // bindOnlineStatus(holder, 2).
        if (payloads.isNotEmpty()) {
            // 如果 payloads 不为空，处理在线状态刷新
            when (payloads[0]) {
                "setOnlineStatus" -> bindOnlineStatus(holder, position)
            }
        } else {
            // 否则调用父类的 onBindViewHolder 方法
            super.onBindViewHolder(holder, position)
        }
    }

    fun showDeleteButton(position: Int) {
        deleteModePosition = position
        // Hiding every panel first means at most one bound row shows its panel. find then reveals
        // the panel on the holder whose current layout position matches, if that row is bound.
        boundHolders.forEach { boundHolder ->
            boundHolder.setVisible(R.id.rl_device_delete, false) // 隐藏所有删除按钮
        }
        boundHolders.find { it.layoutPosition == position }?.let { holder ->
            holder.setVisible(R.id.rl_device_delete, true) // 显示当前项的删除按钮
        }
    }

    fun setOnDeleteListener(onDelete: (Int) -> Unit) {
        onDeleteListener = onDelete
    }

    fun setOnlineStatus(deviceId: String, isOnline: Boolean) {
        onlineStatusMap[deviceId] = isOnline
        // 找到对应的位置并刷新，但只更新负载中的在线状态
        val position = data.indexOfFirst { it.deviceId == deviceId }
        // An unknown device id is still stored, but nothing refreshes until that row is next
        // bound.
        if (position != -1) {
            // 使用负载更新方法
            notifyItemChanged(position, "setOnlineStatus")
        }
    }


    @SuppressLint("SetTextI18n")
    fun bindOnlineStatus(holder: BaseViewHolder, position: Int) {
        val onlineStatus: ShapeView = holder.getView(R.id.onlineStatus)
        val deviceNameTv: TextView = holder.getView(R.id.deviceNameTv)
        // 设置跑马灯效果
        deviceNameTv.isSelected = true
        // position indexes data directly, so it must be in range for the current list.
        deviceNameTv.text = data[position].deviceName ?: ResourceUtils.getString(R.string.dev_default_name_magic_box)
        val isOnline = onlineStatusMap[data[position].deviceId]
        // Both branches show the indicator. A null entry gets the offline color and the offline
        // label.
        if (isOnline != null) {
            onlineStatus.visibility = View.VISIBLE
            onlineStatus.shapeDrawableBuilder.setSolidColor(if (isOnline) ResourceUtils.getColor(R.color.color_dev_online) else ResourceUtils.getColor(R.color.color_dev_offline)).intoBackground()
            deviceNameTv.text = "${ResourceUtils.getString(if (isOnline) R.string.home_device_online else R.string.home_device_offline)} | ${data[position].deviceName ?: ResourceUtils.getString(R.string.dev_default_name_magic_box)}"
        } else {
            onlineStatus.visibility = View.VISIBLE
            onlineStatus.shapeDrawableBuilder.setSolidColor(ResourceUtils.getColor(R.color.color_dev_offline)).intoBackground()
            deviceNameTv.text = "${ResourceUtils.getString(R.string.home_device_offline)} | ${data[position].deviceName ?: ResourceUtils.getString(R.string.dev_default_name_magic_box)}"
        }
    }
}
