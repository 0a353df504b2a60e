/*
 * Binds each scanned BLE box to a row showing its name and a label for its link state.
 */
package com.bridarex.magicbox.ui.adapter

import android.annotation.SuppressLint
import com.bridarex.magicbox.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import device.connect.BluetoothConnectData

/** The boxes a BLE scan found, each with its link state (0 not connected, 1 connecting, 2 connected). */
class BluetoothDeviceAdapter(list: MutableList<BluetoothConnectData>) :
    BaseQuickAdapter<BluetoothConnectData, BaseViewHolder>(R.layout.magic_box_bluetooth_device_item, list) {

    /**
     * Silences lint's Bluetooth permission warning for reading device.name.
     */
    @SuppressLint("MissingPermission")
    override fun convert(holder: BaseViewHolder, item: BluetoothConnectData) {
        val result = item.scanResult
        // The scan record's advertised name comes first, then the device's own name, and otherwise
        // the label is empty.
        holder.setText(R.id.deviceNameTv, result?.scanRecord?.deviceName ?: result?.device?.name ?: "")
        holder.setText(
            R.id.connectStatusTv, when (item.connectStatus) {
                // Any status other than 1 or 2 shows the connect label.
                1 -> R.string.magic_box_blue_connecting
                2 -> R.string.magic_box_blue_connected
                else -> R.string.magic_box_blue_connect
            }.let { mContext.getString(it) }
        )
    }
}
