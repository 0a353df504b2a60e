/*
 * Receives a device ID and its online result from an online check.
 */
package com.bridarex.mqtt.aliyun.magicbox

/**
 * MQTT设备在线状态检测回调
 */
interface MqttOnlineListener {
    fun onOnlineResult(mDeviceId: String, isOnline: Boolean)
}
