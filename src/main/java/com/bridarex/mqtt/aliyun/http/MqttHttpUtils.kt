/*
 * Posts the printer cmd topics as a form request to get temporary MQTT credentials. getMqttCreds
 * joins the output of buildTopics for each serial, then returns the Gson-parsed body only when the
 * HTTP status and ResponseChecker both report success. Any other outcome, including a thrown
 * exception, gives null.
 */
package com.bridarex.mqtt.aliyun.http

import com.blankj.utilcode.util.GsonUtils
import network.ApiClient
import response.ResponseChecker

import java.util.LinkedHashMap

/**
 * MQTT HTTP 请求工具类。
 */
object MqttHttpUtils {

    /**
     * 构造打印机 Topic 字符串（cmd 通道）。
     */
    fun buildTopics(sn: String): String {
        // Each serial yields three topics, for request, response and report.
        val topicRequest = "printer/$sn/cmd/request"
        val topicResponse = "printer/$sn/cmd/response"
        val topicEvent = "printer/$sn/cmd/report"
        return "$topicRequest,$topicResponse,$topicEvent"
    }

    /** 向服务端获取阿里云 MQTT 临时凭证。 */
    suspend fun getMqttCreds(sns: List<String>): MqttCredRespData? {
        // For example, ["A","B"] gives six comma-joined topics with no trailing comma, and an
        // empty list leaves deviceId empty.
        var deviceId = ""
        for (i in sns.indices) {
            deviceId += buildTopics(sns[i])
            if (i < sns.size - 1) {
                deviceId += ","
            }
        }
        val url =
            MqttApplyTokenUrl.applyTokenUrl

        val params = LinkedHashMap<String, Any>()
        params["deviceId"] = deviceId
        // Asks for read and write access lasting 900 seconds.
        params["expireSeconds"] = "900"
        params["actions"] = "R,W"
        return try {
            val response = ApiClient.postForm(url, params)
            if (response.isSuccessful()) {
                // If parsing returns null, the !! throws, and the catch below turns that into
                // null.
                val respDate = GsonUtils.fromJson(response.body, MqttCredRespData::class.java)!!
                if (ResponseChecker.isSuccess(respDate)) {
                    respDate
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
