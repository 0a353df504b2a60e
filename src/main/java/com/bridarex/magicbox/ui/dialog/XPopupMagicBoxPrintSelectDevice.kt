/*
 * Lists the user's devices of type 201 from the local database in a bottom sheet, marks each one
 * online or offline, and passes a tapped online device to onSelected. onCreate loads the devices,
 * builds the adapter and click handler, and then starts one MQTT online check per device. Each
 * answer updates the shared online set and redraws the list. The click handler reads the same set,
 * so a row can be chosen only after its check has reported it online.
 */
package com.bridarex.magicbox.ui.dialog

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.database.DeviceDbUtils
import com.bridarex.magicbox.R
import com.bridarex.magicbox.data.DeviceData
import com.bridarex.mqtt.aliyun.magicbox.CheckMqttOnline
import com.bridarex.mqtt.aliyun.magicbox.MqttOnlineListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import device.connect.toDeviceData

/**
 * The user's magic boxes to print on, each marked online once it answers a report over MQTT; an
 * online box is chosen to print over MQTT (printMethodFlag 2). With closeOnSelect the sheet closes
 * on the choice.
 */
class XPopupMagicBoxPrintSelectDevice(
    context: Context,
    private val keepOpen: Boolean,
    private val onSelected: (DeviceData) -> Unit
) : BottomPopupView(context) {

    /**
     * Device ids last reported online. The set is empty until the first answer arrives, so every
     * row starts offline and none can be chosen.
     */
    private val online = HashSet<String>()

    override fun getImplLayoutId(): Int = R.layout.magic_box_print_select_device_popup

    override fun onCreate() {
        super.onCreate()
        // A null result becomes an empty list, which gives an empty sheet and starts no checks.
        // The click handler reads this list by adapter position.
        val devices = DeviceDbUtils.getDevices(context, 201).orEmpty().map { it.toDeviceData() }.toMutableList()
        val adapter = object : BaseQuickAdapter<DeviceData, BaseViewHolder>(R.layout.magic_box_print_select_device_item, devices) {
            override fun convert(helper: BaseViewHolder, item: DeviceData) {
                helper.setText(R.id.deviceNameTv, item.deviceName ?: context.getString(R.string.dev_default_name_magic_box))
                helper.setText(R.id.deviceStateTv, context.getString(if (online.contains(item.deviceId)) R.string.home_device_online else R.string.home_device_offline))
            }
        }
        adapter.setOnItemClickListener { _, _, position ->
            val device = devices[position]
            // A tap on an offline row does nothing: the sheet is not dismissed and onSelected is
            // not called.
            if (!online.contains(device.deviceId)) return@setOnItemClickListener
            device.printMethodFlag = 2
            // Dismissal happens before onSelected runs. With keepOpen true the sheet stays open,
            // and later taps can select again.
            if (!keepOpen) dismiss()
            onSelected(device)
        }
        findViewById<RecyclerView>(R.id.selectDeviceRv).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // The checks start after the adapter is attached, so every answer can redraw the list.
        devices.forEach { device ->
            CheckMqttOnline.checkMqttOnline(device.deviceId, false, mqttOnlineListener = object : MqttOnlineListener {
                override fun onOnlineResult(mDeviceId: String, isOnline: Boolean) {
                    // A later offline answer removes the id again, so a device can fall back to
                    // offline and stop being selectable.
                    if (isOnline) online.add(mDeviceId) else online.remove(mDeviceId)
                    adapter.notifyDataSetChanged()
                }
            })
        }
    }

    companion object {
        fun show(context: Context, keepOpen: Boolean, onSelected: (DeviceData) -> Unit): BasePopupView =
            XPopup.Builder(context).asCustom(XPopupMagicBoxPrintSelectDevice(context, keepOpen, onSelected)).show()
    }
}
