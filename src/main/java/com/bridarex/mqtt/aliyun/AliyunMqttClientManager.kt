/*
 * Keeps a single Paho MqttClient behind getInstance. Connect, subscribe, publish and
 * connection-lost events go to whichever MqttClientCallback was set last, and events are dropped
 * while none is set. Subscribe and publish work only after connect has stored a client. Before
 * that, the null client throws inside their try blocks and the failure goes to the callback.
 * connect and disconnect are synchronized with each other, but subscribe, publish and
 * getConnectionState read client without the lock.
 */
package com.bridarex.mqtt.aliyun

import android.content.Context
import mqttcallback.MqttClientCallback
import mqttmodel.MqttConnectConfig
import mqttmodel.MqttCredentials
import mqttmodel.MqttReceivedMessage
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The one MQTT connection of the app (Eclipse Paho): connects with the temporary credentials,
 * subscribes, publishes and hands what happens to one MqttClientCallback. The broker is
 * tcp://serverHost:1883, or the address of the setting mqtt.server when that is set (the start
 * command and the tests point it at the broker on this machine).
 */
class AliyunMqttClientManager private constructor() {

    /** Whether the client is connected, and whether a connect is under way. */
    class ConnectionState(val isConnected: Boolean, private val connecting: Boolean) {
        fun isConnecting(): Boolean = connecting
    }

    private var client: MqttClient? = null
    private var callback: MqttClientCallback? = null
    /**
     * Volatile so that getConnectionState, which takes no lock, sees changes made inside connect.
     */
    @Volatile private var connecting = false

    fun init(context: Context) {
        // Paho keeps its in-flight messages in memory: nothing of the context is needed.
    }

    fun setCallback(callback: MqttClientCallback) {
        this.callback = callback
    }

    /**
     * Both values are read separately, so the snapshot is not atomic.
     */
    fun getConnectionState(): ConnectionState = ConnectionState(client?.isConnected == true, connecting)

    @Synchronized
    fun connect(config: MqttConnectConfig, credentials: MqttCredentials): Result<Unit> {
        if (connecting) return Result.failure(IllegalStateException("Already connecting"))
        // An already connected client returns success without using the new config or credentials
        // and without calling onConnectSuccess again.
        if (client?.isConnected == true) return Result.success(Unit)
        connecting = true
        var created: MqttClient? = null
        return try {
            val server = System.getProperty("mqtt.server") ?: "tcp://${config.serverHost}:1883"
            val mqtt = MqttClient(server, config.clientId, MemoryPersistence())
            created = mqtt
            mqtt.setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String) {}

                override fun connectionLost(cause: Throwable?) {
                    // A null cause, or one without a message, is reported as "connection lost".
                    callback?.onDisconnected(cause?.message ?: "connection lost")
                }

                override fun messageArrived(topic: String, message: MqttMessage) {
                    callback?.onMessageArrived(topic, MqttReceivedMessage(message.payload, message.qos))
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
            val options = MqttConnectOptions().apply {
                userName = credentials.userName
                password = credentials.password.toCharArray()
                // The timeout is divided by 1000 with integer division, so 1500 becomes 1 and
                // anything under 1000 becomes 0.
                connectionTimeout = config.connectionTimeout / 1000
                keepAliveInterval = config.keepAliveInterval
                isCleanSession = config.isCleanSession
            }
            mqtt.connect(options)
            // client is assigned only after connect returns, so a failed connect never replaces
            // the stored client.
            client = mqtt
            connecting = false
            callback?.onConnectSuccess()
            Result.success(Unit)
        } catch (e: Exception) {
            connecting = false
            // If the failure came before client was assigned, the new client is closed. If
            // onConnectSuccess threw after assignment, client and created are the same object, so
            // the connected client stays.
            if (client !== created) runCatching { created?.close() }
            callback?.onConnectFailure(e.message ?: e.toString(), e)
            Result.failure(e)
        }
    }

    fun subscribe(topic: String, qos: Int = 1) {
        try {
            // A null client throws here, and the exception is caught and reported as
            // onSubscribeFailure.
            client!!.subscribe(topic, qos)
            callback?.onSubscribeSuccess(topic)
        } catch (e: Exception) {
            callback?.onSubscribeFailure(topic, e.message ?: e.toString())
        }
    }

    /** Publishes payload; the result is the message id. */
    fun publish(topic: String, payload: String, qos: Int, retained: Boolean): Result<Int> = try {
        val message = MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply {
            this.qos = qos
            isRetained = retained
        }
        client!!.publish(topic, message)
        callback?.onPublishSuccess(topic, message.id)
        // The result carries message.id as it reads after publish has returned.
        Result.success(message.id)
    } catch (e: Exception) {
        callback?.onPublishFailure(topic, e.message ?: e.toString())
        Result.failure(e)
    }

    @Synchronized
    fun disconnect() {
        val mqtt = client ?: return
        // client is cleared first, so the manager holds no client even if disconnect throws. close
        // still runs in finally, and the exception then propagates.
        client = null
        try {
            if (mqtt.isConnected) mqtt.disconnect()
        } finally {
            mqtt.close()
        }
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so every caller gets the same instance.
         */
        private val shared by lazy { AliyunMqttClientManager() }

        fun getInstance(): AliyunMqttClientManager = shared
    }
}
