package com.bridarex.mqtt.aliyun.http

import com.bridarex.baselib.bean.BaseBean

import java.io.Serializable

/**
 * 获取 MQTT 临时凭证的 HTTP 响应结构封装。
 */
data class MqttCredRespData(
    val data: MqttCredData?     // data: 凭证数据
) : BaseBean(), Serializable
