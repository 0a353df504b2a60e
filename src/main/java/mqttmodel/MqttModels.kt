package mqttmodel

import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale

/** Where and how AliyunMqttClientManager connects. */
data class MqttConnectConfig(
    val serverHost: String,
    val clientId: String,
    val connectionTimeout: Int,
    val keepAliveInterval: Int,
    val qos: Int,
    val isCleanSession: Boolean
)

/** The temporary sign-in the vendor API hands out for the device topics (MqttHttpUtils). */
data class MqttCredentials(
    val userName: String,
    val token: String,
    val password: String,
    val clientId: String,
    val expireTime: String
) {
    /** Past expireTime (epoch milliseconds, or "yyyy-MM-dd HH:mm:ss"); an unreadable time counts as expired. */
    fun isExpired(): Boolean {
        val millis = expireTime.toLongOrNull()
            ?: runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expireTime)?.time }.getOrNull()
            ?: return true
        return System.currentTimeMillis() >= millis
    }
}

/** A message received on a subscribed topic. */
class MqttReceivedMessage(private val payload: ByteArray, val qos: Int) {
    fun getPayload(): String = String(payload, StandardCharsets.UTF_8)
}
