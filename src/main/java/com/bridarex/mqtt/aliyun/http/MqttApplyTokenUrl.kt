package com.bridarex.mqtt.aliyun.http

import urls.UrlUtils

/**
 * The URL is resolved once, when this object is first accessed.
 */
object MqttApplyTokenUrl {

    /** MQTT 申请 token 接口 URL */
    val applyTokenUrl: String = UrlUtils.doGetUrl("printer/api/mqtt/applyToken", 0)

}
