/*
 * Wraps a shared MQTT client manager to send JSON commands to printers and to receive their
 * responses and reports. Callers register MqttCallbackAdapter listeners, register devices and call
 * connectWithCredentialsFromServer, which fetches credentials over HTTP, connects with bounded
 * retries and replaces the tracked device list. After a connection succeeds, the installed
 * callback subscribes each tracked device's response and report topics. It then routes incoming
 * messages to the listeners by topic suffix. The device list, the subscribed-topic set, the cached
 * credentials and the reconnecting flag are shared between caller threads and coroutines on the IO
 * scope, and disconnects or failures lead back into the same connect method.
 */
package com.bridarex.mqtt.aliyun.magicbox

import android.content.Context
import android.util.Log

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.mqtt.aliyun.AliyunMqttClientManager
import com.bridarex.mqtt.aliyun.http.MqttHttpUtils
import com.bridarex.mqtt.aliyun.magicbox.model.CmdReqOta
import com.bridarex.mqtt.aliyun.magicbox.model.CmdReqPrint
import com.bridarex.mqtt.aliyun.magicbox.model.CmdReqReport
import com.bridarex.mqtt.aliyun.magicbox.model.CmdReqUnbind

import coroutine.runInScope

import mqttcallback.MqttClientCallback
import mqttmodel.MqttConnectConfig
import mqttmodel.MqttCredentials
import mqttmodel.MqttReceivedMessage

import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 阿里云 IoT MQTT 客户端封装工具类
 * 提供设备控制命令的构造和发送功能
 */
class AliyunMqtt(private val context: Context) {
    companion object

    // 添加ota命令
    fun sendOtaCommand(deviceId: String, url: String, hw: String): String {
        // Each send method follows the same steps: build the command with a cmd_id made of its
        // name plus a six-digit time suffix, serialize it with Gson, publish it to the device's
        // request topic, and return the id so the caller can match a later response. The method
        // does not wait for delivery or for any reply.
        val command = CmdReqOta(
            cmd = "UPGRADE",
            cmd_id = "UPGRADE-${generateCmdSuffix()}",
            ota_url = url,
            hw = hw
        )
        val payload = GsonUtils.toJson(command)
        // Publish failures are only logged, so the id is returned even when nothing was sent.
        sendCommand(deviceId, payload)
        return command.cmd_id
    }

    // 添加打印命令
    fun sendPrintCommand(deviceId: String, imageId: String): String {
        val command = CmdReqPrint(
            cmd = "PRINT",
            cmd_id = "PRINT-${generateCmdSuffix()}",
            id = imageId
        )
        val payload = GsonUtils.toJson(command)
        sendCommand(deviceId, payload)
        return command.cmd_id
    }

    // 添加上报命令
    fun sendReportCommand(deviceId: String): String {
        val command = CmdReqReport(
            cmd = "REPORT",
            cmd_id = "REPORT-${generateCmdSuffix()}"
        )
        val payload = GsonUtils.toJson(command)
        sendCommand(deviceId, payload)
        return command.cmd_id
    }

    // 添加解绑命令
    fun sendUnbindCommand(deviceId: String): String {
        val command = CmdReqUnbind(
            cmd = "UNBIND",
            cmd_id = "UNBIND-${generateCmdSuffix()}"
        )
        val payload = GsonUtils.toJson(command)
        sendCommand(deviceId, payload)
        return command.cmd_id
    }

    // ==================== 私有辅助方法 ====================


    private suspend fun getCredentialsFromServer(deviceIds: List<String>): MqttCredentials? =
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher. A null response, or a response without data, yields null,
            // which the retry loop in connectWithCredentialsFromServer counts as a failed attempt.
            val resp = MqttHttpUtils.getMqttCreds(deviceIds)
            val data = resp?.data
            if (data != null) {
                // The token is passed both as given and, in the third argument, with an "RW|"
                // prefix. expireTime is kept so that isExpired() can later decide whether cached
                // credentials may be reused.
                MqttCredentials(
                    data.userName,
                    data.token,
                    "RW|${data.token}",
                    data.clientId,
                    data.expireTime
                )
            } else {
                null
            }
        }

    /**
     * The manager is obtained from getInstance(), and every connect, subscribe and publish in this
     * class goes through it.
     */
    private val clientManager = AliyunMqttClientManager.getInstance()
    /**
     * Every background job here runs in this one scope on the IO dispatcher, including reconnect
     * loops, delayed retries and per-device subscribe polling.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // 回调列表（允许动态订阅/退订）
    private val listeners = CopyOnWriteArrayList<MqttCallbackAdapter>()

    // 已订阅主题集合
    private val subscribedTopics = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Cached between attempts. It is cleared when a refresh is requested or after a failed
     * attempt, and otherwise reused until isExpired() reports true.
     */
    private var credentials: MqttCredentials? = null
    /**
     * Holds the devices whose topics are subscribed after each successful connect.
     * connectWithCredentialsFromServer replaces its contents and subscribeToTopicsForDevice
     * appends to it; the copy-on-write list lets callbacks iterate it while other threads change
     * it.
     */
    private var deviceIds: CopyOnWriteArrayList<String> = CopyOnWriteArrayList()
    /**
     * Set while a retry loop in connectWithCredentialsFromServer runs. The connect method and the
     * failure and disconnect callbacks return early while it is true, so they do not start another
     * loop.
     */
    @Volatile private var reconnecting: Boolean = false

    /**
     * 统一发布方法，收口所有业务发送
     * @param topic MQTT 主题
     * @param payload 消息内容
     * @param qos QoS 等级，默认 1
     */
    private fun publish(topic: String, payload: String, qos: Int = 1) {
        // Messages are published with the retained flag off. The Result is inspected only for
        // logging, and nothing is returned to the caller.
        val result = clientManager.publish(topic, payload, qos, false)
        result
            .onSuccess { messageId ->
                LogUtils.d("消息已发送，MessageId: $messageId, topic=$topic, payload=$payload")
            }
            .onFailure { error ->
                LogUtils.d("发送失败: ${error.message}")
            }
    }

    /**
     * 发送命令到指定设备
     * @param deviceId 设备ID
     * @param payload JSON 格式的命令数据
     */
    private fun sendCommand(deviceId: String, payload: String) {
        // A device id "ABC" gives the topic "printer/ABC/cmd/request". Replies are expected on the
        // matching response and report topics subscribed below.
        val topic = "printer/$deviceId/cmd/request"
        publish(topic, payload)
    }

    /**
     * 订阅指定设备的响应主题
     * @param deviceId 设备ID
     */
    private fun subscribeDeviceTopics(deviceId: String) {
        // 订阅设备响应主题
        val responseTopic = "printer/$deviceId/cmd/response"
        val reportTopic = "printer/$deviceId/cmd/report"
        // Each topic is added to the set before subscribing, so repeated calls, such as one from
        // the connect callback and one from the per-device poll, do not subscribe it again.
        // onSubscribeFailure removes the topic so that a later call can retry it.
        if (!subscribedTopics.contains(responseTopic)) {
            subscribedTopics.add(responseTopic)
            clientManager.subscribe(responseTopic, qos = 1)
            LogUtils.d("订阅设备命令响应主题：$responseTopic")
        }
        if (!subscribedTopics.contains(reportTopic)) {
            subscribedTopics.add(reportTopic)
            clientManager.subscribe(reportTopic, qos = 1)
            LogUtils.d("订阅设备报告主题：$reportTopic")
        }
    }

    // 设置回调函数
    private var callbacksSetUp = false

    /**
     * Installs the callback on the client manager once. Paths that disconnect the client reset
     * callbacksSetUp to false, so the next connect attempt installs a fresh callback object.
     */
    private fun setupMqttCallbacks() {
        if (callbacksSetUp) return
        callbacksSetUp = true
        clientManager.setCallback(object : MqttClientCallback {
            override fun onConnectSuccess() {
                // Listeners hear about the connection first. Subscribing every tracked device then
                // happens on the IO scope, and subscribeDeviceTopics skips topics already in the
                // set.
                listeners.forEach { cb -> cb.onStart() }
                scope.launch {
                    runInScope {
                        deviceIds.forEach { subscribeDeviceTopics(it) }
                    }
                }
            }

            override fun onConnectFailure(info: String, exception: Throwable?) {
                LogUtils.d("阿里云 IoT 连接失败：$info")

                // 防止重复触发重连
                if (reconnecting) return

                // 如果SDK报"已连接客户机"，不触发重连
                if (info.contains("已连接客户机")) {
                    return
                }

                // 检查SDK是否正在连接
                if (!clientManager.getConnectionState().isConnecting()) {
                    // This failure path passes a copy of the device list and always asks for new
                    // credentials rather than reusing the cached ones.
                    val currentDevices = deviceIds.toList()
                    connectWithCredentialsFromServer(currentDevices, refreshCredentials = true)
                }
            }

            override fun onMessageArrived(topic: String, msg: MqttReceivedMessage) {
                val message = msg.getPayload()
                // Topics are routed by their fixed prefix and suffix, and any other topic is
                // ignored. The device id is what remains after both parts are removed, so
                // "printer/ABC/cmd/response" yields "ABC".
                if (topic.startsWith("printer/") && topic.endsWith("/cmd/response")) {
                    LogUtils.d("收到设备订阅的response响应消息: $message")
                    val deviceId = topic
                        .replace("printer/", "")
                        .replace("/cmd/response", "")

                    listeners.forEach { cb -> cb.onMessage(deviceId, topic, message) }
                } else if (topic.startsWith("printer/") && topic.endsWith("/cmd/report")) {
                    LogUtils.d("收到设备订阅的report响应消息: $message")
                    val deviceId = topic
                        .replace("printer/", "")
                        .replace("/cmd/report", "")
                    // Report topics go to onDevReport instead of onMessage, with the device id
                    // taken the same way.
                    listeners.forEach { cb -> cb.onDevReport(deviceId, topic, message) }
                }
            }

            override fun onDisconnected(reason: String) {
                LogUtils.d("阿里云 IoT 连接断开：$reason")
                // The device list is copied after the 5 s wait, so devices added during the wait
                // are included in this retry.
                scope.launch {
                    // 延迟5秒再重连
                    delay(5000)
                    val snapshot = deviceIds.toList()
                    // 防止重复触发重连
                    if (reconnecting) return@launch
                    // 确保SDK没有正在连接
                    if (!clientManager.getConnectionState().isConnecting()) {
                        // If the tracked list is empty, connectWithCredentialsFromServer returns
                        // without doing anything.
                        connectWithCredentialsFromServer(snapshot, refreshCredentials = true)
                    } else {
                        Log.w("AliyunMqtt", "SDK 正在自动重连，不手动干预")
                    }
                }
            }

            override fun onSubscribeSuccess(topic: String) {
                LogUtils.d("订阅成功: $topic")
                if (topic.startsWith("printer/") && topic.endsWith("/cmd/response")) {
                    val deviceId = topic
                        .replace("printer/", "")
                        .replace("/cmd/response", "")
                    // Status is reported per topic: a response topic sends true, false and a
                    // report topic sends false, true, so a listener gets two calls per fully
                    // subscribed device.
                    listeners.forEach { cb -> cb.onStatusChange(deviceId, topic, true, false) }
                } else if (topic.startsWith("printer/") && topic.endsWith("/cmd/report")) {
                    val deviceId = topic
                        .replace("printer/", "")
                        .replace("/cmd/report", "")
                    listeners.forEach { cb -> cb.onStatusChange(deviceId, topic, false, true) }
                }
            }

            override fun onPublishFailure(topic: String, message: String) {}
            override fun onPublishSuccess(topic: String, messageId: Int) {}
            override fun onSubscribeFailure(topic: String, errorMessage: String) {
                LogUtils.d("订阅失败 $topic: $errorMessage")
                // Dropping the topic from the set lets the next subscribeDeviceTopics call, such
                // as after the next successful connect, try it again.
                subscribedTopics.remove(topic)
            }
        })
    }

    // 单设备订阅动作：连接后订阅该设备的主题
    fun subscribeToTopicsForDevice(deviceId: String) {
        // Only a device not yet tracked starts a job. The job checks once per second until the
        // client is connected, then subscribes the device's topics and ends. If no connection
        // comes, it keeps polling while the scope stays active.
        if (!deviceIds.contains(deviceId)) {
            deviceIds.add(deviceId)
            scope.launch {
                runInScope {
                    while (isActive) {
                        if (isConnected()) {
                            subscribeDeviceTopics(deviceId)
                            break
                        }
                        delay(1000)
                    }
                }
            }
        }
    }

    // 添加回调监听
    fun addListener(callback: MqttCallbackAdapter) {
        // A listener already in the list is not added twice, so each event reaches it once.
        if (!listeners.contains(callback)) listeners.add(callback)
    }

    // 移除回调监听
    fun removeListener(callback: MqttCallbackAdapter) {
        listeners.remove(callback)
    }

    // 获取凭证并建立连接（幂等）
    fun connectWithCredentialsFromServer(deviceIds: List<String>, refreshCredentials: Boolean) {
        // 确保Token 不为空
        val token = SpUtils.getString(Utils.getApp(), "TOKEN")
        // Without a stored "TOKEN" value nothing happens, and no retry is scheduled.
        if (token.isNullOrEmpty())
            return

        // 先检查SDK是否正在连接
        if (clientManager.getConnectionState().isConnecting()) {
            return
        }
        // Calls made while the SDK is connecting or while a retry loop runs are dropped, not
        // queued.
        if (reconnecting) return

        // 确定要连接的设备列表
        val effectiveDeviceIds = deviceIds.toList().ifEmpty { this.deviceIds.toList() }
        // An empty argument falls back to the tracked list, so reconnect paths can pass the
        // current list. If both are empty, there is nothing to connect for.
        if (effectiveDeviceIds.isEmpty()) return

        // 如果SDK已连接，检查设备列表是否变更
        if (isConnected()) {
            // When already connected, the sets are compared without order, so ["A","B"] and
            // ["B","A"] count as unchanged. A changed set disconnects, resets topic and callback
            // state, then falls through to a full connect. An unchanged set only refetches
            // credentials when asked; they are stored for the next connect and not applied to the
            // live session.
            val newSet = effectiveDeviceIds.toSet()
            val oldSet = this.deviceIds.toSet()
            if (newSet != oldSet && newSet.isNotEmpty()) {
                // 设备列表变了，需要断开重连
                LogUtils.d("设备列表变更(old=${oldSet.size} new=${newSet.size})，断开重连以更新 topics 授权")
                try { clientManager.disconnect() } catch (_: Exception) {}
                subscribedTopics.clear()
                callbacksSetUp = false
            } else {
                // 只需要刷新凭证
                if (refreshCredentials) {
                    scope.launch { credentials = getCredentialsFromServer(effectiveDeviceIds) }
                }
                return
            }
        }

        // 更新内部状态
        this.deviceIds.clear()
        // The tracked list is replaced, not merged, so devices left out of effectiveDeviceIds are
        // not subscribed after this connect.
        this.deviceIds.addAll(effectiveDeviceIds)
        // Clearing the set makes onConnectSuccess subscribe every topic again on the new session.
        subscribedTopics.clear()

        scope.launch {
            // The flag is checked again inside the coroutine because another loop may have started
            // between the earlier check and this launch.
            if (reconnecting) return@launch
            reconnecting = true
            val maxRetries = 3
            try {
                var retryCount = 0
                var consecutiveAlreadyConnecting = 0
                val baseDelayMs = 2000L

                while (retryCount < maxRetries) {
                    try {
                        // Cached credentials are reused only on a first attempt without refresh,
                        // and only while not expired. Later attempts always fetch new ones.
                        if (refreshCredentials || retryCount > 0) {
                            credentials = null
                        }
                        if (credentials == null || credentials!!.isExpired()) {
                            credentials = getCredentialsFromServer(effectiveDeviceIds)
                        }
                        if (credentials == null) {
                            retryCount++
                            LogUtils.d("获取凭证失败，第 $retryCount 次尝试")
                            // Waits grow with the attempt count: 2000 ms after the first failure,
                            // 4000 ms after the second, and none after the third, when the loop
                            // ends.
                            if (retryCount < maxRetries) delay(baseDelayMs * retryCount)
                            continue
                        }

                        clientManager.init(context)

                        // The client id comes from the first device only: ["ABC","DEF"] gives
                        // "GID_PRINTER@@@printer/ABC".
                        val config = MqttConnectConfig(
                            serverHost = "mqtt-instance.example",
                            clientId = buildGroupId(effectiveDeviceIds),
                            connectionTimeout = 30000,
                            keepAliveInterval = 60,
                            qos = 1,
                            isCleanSession = true
                        )

                        // Callbacks are installed before connecting so that the success callback
                        // can subscribe topics. The flag makes this a no-op unless a disconnect
                        // has reset it.
                        setupMqttCallbacks()

                        // 单次连接调用
                        val result = clientManager.connect(config, credentials!!)

                        // Success ends the retries, and subscribing is left to onConnectSuccess.
                        if (result.isSuccess) {
                            // 连接成功
                            break
                        }

                        val errorMsg = result.exceptionOrNull()?.message ?: ""

                        // 检查是否是连接中状态
                        if (errorMsg.contains("Already connecting")) {
                            // The first two consecutive "Already connecting" errors do not use up
                            // a retry; each waits 2000 ms and tries again. The third in a row
                            // disconnects the client, resets topic and callback state, and then
                            // counts as a failed attempt.
                            consecutiveAlreadyConnecting++
                            if (consecutiveAlreadyConnecting < maxRetries) {
                                LogUtils.d("连接进行中，等待 ${baseDelayMs}ms 后重试")
                                delay(baseDelayMs)
                                continue
                            }
                            // 连续连接状态，强制销毁
                            LogUtils.d("连接状态卡住(${consecutiveAlreadyConnecting} 次)，强制销毁后重试")
                            try { clientManager.disconnect() } catch (_: Exception) {}
                            subscribedTopics.clear()
                            callbacksSetUp = false
                            delay(500)
                        } else if (errorMsg.contains("已连接客户机")) {
                            // "已连接客户机" → 销毁后重连
                            try { clientManager.disconnect() } catch (_: Exception) {}
                            subscribedTopics.clear()
                            callbacksSetUp = false
                            delay(500)
                        } else {
                            LogUtils.d("连接失败：$errorMsg")
                        }

                        // Reaching this point means the attempt failed, so the "Already
                        // connecting" streak restarts and the next attempt fetches new
                        // credentials.
                        consecutiveAlreadyConnecting = 0
                        retryCount++
                        credentials = null
                        if (retryCount < maxRetries) delay(baseDelayMs * retryCount)
                    } catch (e: Exception) {
                        // Any exception thrown during an attempt counts as a failed attempt, with
                        // the same growing wait and a fresh credential fetch.
                        retryCount++
                        credentials = null
                        if (retryCount < maxRetries) delay(baseDelayMs * retryCount)
                    }
                }
            } finally {
                // The flag is cleared whether the loop succeeded, ran out of retries or threw, so
                // later calls are not blocked.
                reconnecting = false
            }
            // After three failed attempts, the whole cycle repeats every 60 seconds with the
            // current device list. The call may return early if another trigger is connecting or
            // running a loop by then.
            if (!isConnected()) {
                // 自动重连：60秒（1分钟）后再次尝试连接
                LogUtils.d("重试 $maxRetries 次后仍未连接成功，60s 后再次尝试")
                delay(60_000) // 60秒
                // 重新调用连接方法，刷新凭证和设备列表
                connectWithCredentialsFromServer(this@AliyunMqtt.deviceIds.toList(), refreshCredentials = true)
            }
        }
    }

    // 检测是否需要重连
    fun reconnectIfNeeded() {
        // 先检查SDK是否正在连接
        if (!isConnected() && !clientManager.getConnectionState().isConnecting()) {
            // Does nothing while connected or connecting. Otherwise it reconnects with the tracked
            // devices and fresh credentials.
            connectWithCredentialsFromServer(deviceIds.toList(), refreshCredentials = true)
        }
    }
    /**
     * 构建 GroupId
     * @param deviceIds 设备ID列表
     */
    private fun buildGroupId(deviceIds: List<String>): String {
        // An empty list gives "GID_PRINTER@@@printer/unknown".
        val mainId = deviceIds.firstOrNull() ?: "unknown"
        return "GID_PRINTER@@@printer/$mainId"
    }

    /**
     * 生成命令 ID 后缀（时间戳后6位）
     */
    private fun generateCmdSuffix(): String {
        // Uses the last six digits of the millisecond clock, so a time of 1700000123456 gives
        // "123456".
        return System.currentTimeMillis().toString().takeLast(6)
    }

    /**
     * 检查 MQTT 连接状态
     * @return 是否已连接
     */
    fun isConnected(): Boolean {
        // Reads the manager's current state on each call, so the result reflects the connection
        // only at that moment.
        return clientManager.getConnectionState().isConnected
    }
}
