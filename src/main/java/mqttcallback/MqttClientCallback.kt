/*
 * Callbacks for an MQTT client's events: a connection made, failed or lost, subscribe and publish
 * outcomes, and each message arriving on a topic as an MqttReceivedMessage with its QoS.
 */
package mqttcallback

import mqttmodel.MqttReceivedMessage

/** What AliyunMqttClientManager tells of its connection, subscriptions, messages and publishes. */
interface MqttClientCallback {
    fun onConnectSuccess()
    fun onConnectFailure(info: String, exception: Throwable?)
    fun onMessageArrived(topic: String, msg: MqttReceivedMessage)
    fun onDisconnected(reason: String)
    fun onSubscribeSuccess(topic: String)
    fun onSubscribeFailure(topic: String, errorMessage: String)
    fun onPublishSuccess(topic: String, messageId: Int)
    fun onPublishFailure(topic: String, message: String)
}
