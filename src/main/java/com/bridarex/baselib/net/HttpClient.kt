/*
 * Wraps one shared OkHttpClient behind a lazily created singleton and offers asynchronous GET,
 * JSON POST and form POST helpers. Each helper builds a Request, obtains the client through
 * getClient, enqueues the call and reports results through the caller's Callback. The client runs
 * HeaderInterceptor at application level and CacheInterceptor at network level, so every call gets
 * the common headers and cache directives.
 */
package com.bridarex.baselib.net

import com.bridarex.baselib.util.UrlParamUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.Proxy
import java.util.concurrent.TimeUnit

class HttpClient private constructor() {

    /**
     * doGet
     */
    fun get(
        url: String,
        callback: Callback
    ): Call? {
        var call: Call? = null
        try {
            val request: Request = Request.Builder()
                .url(url)
                .build()
            // If building or enqueuing the request throws, for example on a malformed URL, the
            // exception is swallowed and null or the unstarted call is returned.
            call = getClient().newCall(request)
            call.enqueue(callback)
        } catch (e: Exception) {
            // 请求失败时返回 null
        }
        return call
    }


    /**
     * 统一client，复用同一个 OkHttpClient
     */
     @Synchronized
     fun getClient(): OkHttpClient {
        sharedClient?.let {
            return it
        }
         val client = OkHttpClient.Builder()
             .proxy(Proxy.NO_PROXY)
             .connectTimeout(30, TimeUnit.SECONDS)
             .writeTimeout(30, TimeUnit.SECONDS)
             .readTimeout(30, TimeUnit.SECONDS)
             .retryOnConnectionFailure(true) //错误重连
             .addInterceptor(HeaderInterceptor()) //添加request的统一头部
             .addNetworkInterceptor(CacheInterceptor())
             .build()
        sharedClient = client
        return client
     }


    /**
     * post json
     */
    fun postJson(
        url: String,
        json: String?,
        isEncrypt:Boolean,
        callback: Callback
    ): Call {
        // Unlike get and postForm, exceptions here are not caught and reach the caller. The body
        // is first passed through UrlParamUtil.encodeBody with 2 and the isEncrypt flag.
        val params_json = UrlParamUtil.encodeBody(json, 2, isEncrypt)
        val MEDIA_TYPE_JSON =  "application/json; charset=utf-8".toMediaType()
        val requestBody = params_json.toRequestBody(MEDIA_TYPE_JSON)
        val request: Request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()
        val call = getClient().newCall(request)
        call.enqueue(callback)
        return call
    }

    /**
     * doPost
     */
    fun postForm(
        url: String,
        param: Map<String, String>,
        callback: Callback
    ): Call? {
        var call: Call? = null
        try {
            val client = getClient()
            val formBody: FormBody.Builder = FormBody.Builder()
            // Each map entry becomes one form field, added in the map's iteration order.
            for (key in param.keys) {
                formBody.add(key, param[key].toString())
            }
            val request: Request = Request.Builder()
                .url(url)
                .post(formBody.build())
                .build()
             call = client.newCall(request)
            call.enqueue(callback)
        } catch (e: Exception) {
            // 请求失败时返回 null
        }
        return call
    }

    companion object {
        private var  sharedClient: OkHttpClient? = null

        /**
         * 懒加载单例
         */
        val instance: HttpClient by lazy { HttpClient() }
    }
}
