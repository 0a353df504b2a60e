package com.bridarex.mqtt.aliyun.http

import java.io.Serializable

/**
 * 阿里云 MQTT 临时凭证 HTTP 响应数据模型。
 */
data class MqttCredData(
    val clientId: String,       // clientId: MQTT ClientId
    val expireTime: String,     // 凭证过期时间
    val resources: String,      // 授权资源
    val userName: String,       // MQTT 用户名
    val actions: String,        // 授权操作
    val token: String           // MQTT token
) : Serializable
