package com.bridarex.baselib.scope

import java.io.Serializable

/**
 * 统一的 HTTP 响应数据类
 */
data class HttpResponse(
    val code: Int,
    val body: String,
    val isSuccessful: Boolean
) : Serializable
