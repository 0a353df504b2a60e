/*
 * Builds request parameters either as a plain URL query or, when isolation is set, as that query
 * passed through ServerConfig.postToServer with the power or secret type and sent under the single
 * key data.
 */
package com.bridarex.baselib.util

import app.config.ServerConfig

import java.net.URLEncoder

object UrlParamUtil {

    /**
     * 将参数 Map 转换为 URL Query String（未加密）
     */
    @JvmStatic
    fun toQueryString(params: Map<String, String>?): String {
        if (params.isNullOrEmpty()) return ""
        // Values are URL-encoded as UTF-8 but keys are not, so {"q":"a b"} gives "q=a+b"; an entry
        // whose encoding throws is left out.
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
    @JvmStatic
    fun buildRequestQuery(
        originParam: Map<String, String>,
        power: Int,
        isolation: Boolean
    ): String {
        val finalParam = if (isolation) {
            val plainStr = toQueryString(originParam)
            "data=${ServerConfig.postToServer(plainStr, power)}"
        } else {
            toQueryString(originParam)
        }
        // The result always starts with "?", so empty parameters without isolation give just "?".
        return "?$finalParam"
    }

    /**
     * The string overload always uses secret type 2; the map overload first turns its map into a
     * query string.
     */
    @JvmStatic
    fun toDataMap(
        plainStr: String
    ): MutableMap<String, String> = wrapAsDataMap(
        plainStr,
        2,
    )

    /** The request map of a parameter map: its query string, wrapped as toDataMap wraps it. */
    @JvmStatic
    fun toDataMap(params: Map<String, String>): MutableMap<String, String> = toDataMap(toQueryString(params))

    /**
     * 通用加密封装
     */
    @JvmStatic
    fun wrapAsDataMap(
        plainStr: String,
        secretType: Int,
    ): MutableMap<String, String> {
        val encryptedData = ServerConfig.postToServer(
            plainStr,
            secretType,
        )
        // The returned map is mutable and holds only the data key.
        return hashMapOf("data" to encryptedData)
    }

    /* =========  通用加密方法  ========= */
    @JvmStatic
    fun encodeBody(
        plainStr: String?,
        power: Int,
        isolation: Boolean
    ): String {
        // A null body becomes "" on both paths.
        if (!isolation) return plainStr ?: ""
        return ServerConfig.postToServer(plainStr ?: "", power)
    }

    /**
     * 获取参数
     */
    @JvmStatic
    fun encodeParams(
        originParam: Map<String, String>,
        power: Int,
        isolation: Boolean
    ): Map<String, String> {
        // Without isolation the passed map itself is returned.
        return if (isolation) wrapAsDataMap(toQueryString(originParam), power)
        else originParam
    }
}
