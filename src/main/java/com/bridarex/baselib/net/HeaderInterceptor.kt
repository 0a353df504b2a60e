/*
 * Adds fixed headers plus the stored token and user id to each outgoing request, then passes it
 * on. From the response it records the server time and any refreshed token. The token is kept in
 * shared preferences under "TOKEN", so a token saved here is sent with the next request. An
 * IOException from the rest of the chain becomes a synthetic JSON response instead of propagating.
 */
package com.bridarex.baselib.net

import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.LogUtils2
import com.bridarex.baselib.util.SpUtils
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.io.IOException

class HeaderInterceptor : Interceptor {

    /**
     * Uses the "Date" header and falls back to lowercase "date". If neither is present, the
     * non-null assertion throws. That exception, like any other here, is only logged, so the
     * response still reaches the caller.
     */
    private fun saveDateAndToken(response: Response) {
        try {
            val dataadd =
                if (response.header("Date") == null) {
                    "date"
                } else {
                    "Date"
                }
            NetUtils.parseServerDate(response.header(dataadd)!!)
            val token = response.header("token")
            // An empty or absent token header leaves the stored token unchanged.
            if (!token.isNullOrEmpty())
              SpUtils.put(Utils.getApp(), "TOKEN", token)
        } catch (e: Exception) {
            LogUtils2.debugTagged(
                "LoggingInterceptor",
                "缓存网络时间戳和token出现异常【" + e.message + "】"
            )
        }
    }

    private fun errorResponse(request: Request, e: IOException?): Response {
        LogUtils2.debugTagged(
            "LoggingInterceptor", "返回安全响应[" + request.url + "]: " + (if (e != null) e.message
                else "Unknown error")
        )

        // 根据错误类型返回不同提示消息
        val errorMessage = when {
            e?.message?.contains("timeout") == true -> "请求超时，请重试"
            e?.message?.contains("reset") == true -> "网络连接被重置"
            else -> "网络连接异常，请检查网络后重试"
        }

        // 返回Json格式的错误响应，便于客户端解析
        val errorJson = """{"code":504,"message":"$errorMessage","data":null}"""

        // The HTTP status is 200 and the failure code 504 sits in the JSON body, so callers
        // receive a normal response and must read its code field.
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(200) // 返回200让业务层处理错误码
            .message("OK")
            .body(
                errorJson.toResponseBody(
                    "application/json; charset=utf-8".toMediaType()
                )
            )
            .build()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val str = SpUtils.get(Utils.getApp(), "TOKEN")
        val userId = SpUtils.get(Utils.getApp(), "USERUID")
        var builder = chain.request().newBuilder()
        builder = builder.addHeader("token", str!!)
            .addHeader("lang", "cn")
            .addHeader("appType", "1")
            .addHeader("ua", "0")
        builder = builder.addHeader("secret", userId!!)
        val version: String = ScreenUtils.getAppVersionName()
        builder = builder.addHeader("version", version)
        val request = builder.build()
        val t1 = System.nanoTime()
        val response: Response
        return try {
            response = chain.proceed(request)
            // 缓存时间相关
           saveDateAndToken(response)
            response
        } catch (e: IOException) {
            // 返回安全响应而不是抛出异常
            errorResponse(request, e)
        }
    }

}
