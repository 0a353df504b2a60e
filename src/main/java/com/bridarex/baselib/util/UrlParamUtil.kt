package com.bridarex.baselib.util

import app.config.ServerConfig

import java.net.URLEncoder

object UrlParamUtil {

    /**
     * 将参数 Map 转换为 URL Query String（未加密）
     */
    fun toQueryString(params: Map<String, String>?): String {
        // Null or empty gives "", so buildRequestQuery then returns just "?".
        if (params.isNullOrEmpty()) return ""
        // Only values are URL-encoded, keys go as-is; an entry whose encoding throws is dropped
        // instead of failing the whole query.
        return params.entries.mapNotNull { (k, v) ->
            try {
                "$k=${URLEncoder.encode(v, "UTF-8")}"
            } catch (e: Exception) {
                null
            }
        }.joinToString("&")
    }

    /**
     * 构建单个网络请求的完整参数字符串
     */
    fun buildRequestQuery(
        originParam: Map<String, String>,
        power: Int,
        isolation: Boolean
    ): String {
        // With isolation the whole encoded query is passed to postBody and sent as one data
        // parameter.
        val finalParam = if (isolation) {
            val plainStr = toQueryString(originParam)
            "data=${ServerConfig.postToServer(plainStr, power)}"
        } else {
            toQueryString(originParam)
        }
        // The result always starts with "?", even with no parameters.
        return "?$finalParam"
    }

    /**
     * Always uses secretType 2.
     */
    fun toDataMap(
        plainStr: String
    ): Map<String, String> = wrapAsDataMap(
        plainStr,
        2,
    )

    /**
     * 通用加密封装
     */
    fun wrapAsDataMap(
        plainStr: String,
        secretType: Int,
    ): Map<String, String> {
        val encryptedData = ServerConfig.postToServer(
            plainStr,
            secretType,
        )
        return hashMapOf("data" to encryptedData)
    }

    /* =========  通用加密方法  ========= */
    fun encodeBody(
        plainStr: String?,
        power: Int,
        isolation: Boolean
    ): String {
        // A null body becomes "" in both branches.
        if (!isolation) return plainStr ?: ""
        return ServerConfig.postToServer(plainStr ?: "", power)
    }

    /**
     * 获取参数
     */
    fun encodeParams(
        originParam: Map<String, String>,
        power: Int,
        isolation: Boolean
    ): Map<String, String> {
        return if (isolation) wrapAsDataMap(toQueryString(originParam), power)
        else originParam
    }
}
