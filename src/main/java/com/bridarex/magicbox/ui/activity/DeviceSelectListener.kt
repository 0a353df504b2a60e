/*
 * Listens for MQTT online results and selects a known device once it reports online.
 */
package com.bridarex.magicbox.ui.activity

import com.bridarex.magicbox.data.DeviceData
import com.bridarex.mqtt.aliyun.magicbox.MqttOnlineListener

internal class DeviceSelectListener(
    private val devices: List<DeviceData>,
    private val activity: MagicBoxPrintPreviewActivity
) : MqttOnlineListener {
    override fun onOnlineResult(deviceId: String, isOnline: Boolean) {
        // Results for unknown ids or offline devices are ignored.
        devices.find { it.deviceId == deviceId }?.let {
            if (isOnline)
                activity.selectDevice(it, 2)
        }
    }
}
