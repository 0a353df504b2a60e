package com.bridarex.mqtt.aliyun

import android.content.Context
import bi.j0_2
import bi.u0_2
import com.bridarex.baselib.base.BaseApplication
import com.bridarex.mqtt.aliyun.magicbox.AliyunMqtt
import kotlinx.coroutines.d_2

class AliyunMqttApplication : BaseApplication() {
    var mqttClient: AliyunMqtt? = null
    val scope: j0_2 = d_2.a(u0_2.b())

    companion object {
        private var instance: AliyunMqttApplication? = null

        fun getInstance(): AliyunMqttApplication =
            instance ?: synchronized(AliyunMqttApplication::class.java) {
                instance ?: AliyunMqttApplication().also { instance = it }
            }
    }

    fun initMqtt(context: Context, deviceIds: List<String>) {
        // The client is created only once and reused on later calls.
        if (mqttClient == null) {
            mqttClient = AliyunMqtt(context)
        }
        // Connects on every call, even when the client already existed, using the device IDs
        // given.
        mqttClient!!.connectWithCredentialsFromServer(deviceIds, true)
    }
}
