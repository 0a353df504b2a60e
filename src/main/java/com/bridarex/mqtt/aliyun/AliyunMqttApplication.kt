/*
 * Holds one lazily created MQTT client and an IO-dispatcher coroutine scope. initMqtt creates the
 * client on first use and then connects it for the given device ids.
 */
package com.bridarex.mqtt.aliyun

import android.content.Context
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.mqtt.aliyun.magicbox.AliyunMqtt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class AliyunMqttApplication : BaseApplication() {
    var mqttClient: AliyunMqtt? = null
    val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    companion object {
        private var instance: AliyunMqttApplication? = null

        // Double-checked locking makes concurrent first calls share one object; this method
        // constructs that object itself and is the only place that sets instance.
        fun getInstance(): AliyunMqttApplication =
            instance ?: synchronized(AliyunMqttApplication::class.java) {
                instance ?: AliyunMqttApplication().also { instance = it }
            }
    }

    fun initMqtt(context: Context, deviceIds: List<String>) {
        if (mqttClient == null) {
            mqttClient = AliyunMqtt(context)
        }
        // Later calls reuse the existing client and connect it again each time.
        mqttClient!!.connectWithCredentialsFromServer(deviceIds, true)
    }
}
