/*
 * Base MQTT callback whose four hooks default to no-ops, so subclasses override only what they
 * need.
 */
package com.bridarex.mqtt.aliyun.magicbox

/**
 * MQTT回调适配器
 */
abstract class MqttCallbackAdapter {
    open fun onStart() {}

    open fun onStatusChange(deviceId: String, topic: String, isOnline: Boolean, isSuccess: Boolean) {}

    open fun onDevReport(deviceId: String, topic: String, payload: String) {}

    open fun onMessage(deviceId: String, topic: String, payload: String) {}
}
