/*
 * Asks a device to report over the shared MQTT client, then tells the listener on the main context
 * whether it counts as online. All work runs in one IO-dispatched scope. A missing or disconnected
 * client gives false at once. Otherwise a temporary callback is registered, the report command is
 * sent, and the callback is removed after the timeout.
 */
package com.bridarex.mqtt.aliyun.magicbox

import com.blankj.utilcode.util.GsonUtils
import com.bridarex.mqtt.aliyun.AliyunMqttApplication
import com.bridarex.mqtt.aliyun.magicbox.model.CmdRespReport
import coroutine.withMainContext
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * 检查MQTT设备在线状态
 */
object CheckMqttOnline {
    private val scope = CoroutineScope(Dispatchers.IO)

    // 检测设备是否在线
    fun checkMqttOnline(mDeviceId: String, isDelayCheck: Boolean, timeoutMs: Long = 20000, mqttOnlineListener: MqttOnlineListener) {
        scope.launch {
            if (isDelayCheck) {
                delay(1.seconds)
            }

            val mqtt = AliyunMqttApplication.getInstance().mqttClient
            if (mqtt == null) {
                withMainContext {
                    mqttOnlineListener.onOnlineResult(mDeviceId, false)
                }
                return@launch
            }
            // A reconnect is requested, but this check still reports offline rather than waiting
            // for it.
            if (!mqtt.isConnected()) {
                mqtt.reconnectIfNeeded()

                withMainContext {
                    mqttOnlineListener.onOnlineResult(mDeviceId, false)
                }
                return@launch
            }
            val isOnline = AtomicBoolean(false)
            val callback = object : MqttCallbackAdapter() {
                override fun onDevReport(deviceId: String, topic: String, payload: String) {
                    // Only reports whose device ID matches count; wifi above zero means online, so
                    // wifi 0 gives false.
                    if (mDeviceId == deviceId) {
                        val report = GsonUtils.fromJson(payload, CmdRespReport::class.java)
                        isOnline.set(report.wifi > 0)

                        scope.launch {
                            withMainContext {
                                mqttOnlineListener.onOnlineResult(mDeviceId, isOnline.get())
                            }
                        }
                    }
                }
            }
            // The callback is added before the command is sent so that an early report is not
            // missed.
            mqtt.addListener(callback)
            mqtt.sendReportCommand(mDeviceId)
            // Waits the full timeout even after a report arrives; with the default that is 20000
            // ms.
            delay(timeoutMs)

            mqtt.removeListener(callback)
            // False is sent here only if no matching report set the flag to true.
            if (!isOnline.get()) {
                withMainContext {
                    mqttOnlineListener.onOnlineResult(mDeviceId, false)
                }
            }
        }
    }
}
