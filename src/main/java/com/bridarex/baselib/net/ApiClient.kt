/*
 * Sends asynchronous HTTP GET, JSON POST and form POST requests through one OkHttpClient that is
 * built on first use and kept in the companion's sharedClient. Each request method builds a
 * Request, creates a Call from that client, enqueues it with the caller's Callback and returns the
 * Call so it can be cancelled; results arrive only through the Callback.
 */
package com.bridarex.baselib.net

import com.bridarex.baselib.util.UrlParamUtil
import java.net.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient {

    private fun getClient(): OkHttpClient {
        // Reuses sharedClient when it is set, so a client assigned to it from outside takes the
        // place of this configuration; otherwise builds one with no proxy and 30-second timeouts,
        // then stores it.
        return sharedClient ?: OkHttpClient.Builder()
            .proxy(Proxy.NO_PROXY)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(HeaderInterceptor())
            .addNetworkInterceptor(CacheInterceptor())
            .build()
            .also { sharedClient = it }
    }

    fun doGet(url: String, callback: Callback): Call? {
        var call: Call? = null
        try {
            val request = Request.Builder().url(url).build()
            call = getClient().newCall(request)
            call.enqueue(callback)
        } catch (e: Exception) {
            "doGet error->${e.message}"
        }
        // Null when building or enqueuing threw, for example on a malformed URL.
        return call
    }

    fun doPostJson(url: String, content: String?, uEncrypt: Boolean, callback: Callback) : Call{
        // Unlike doGet and doPostForm, exceptions here reach the caller.
        val body = UrlParamUtil.encodeBody(content, 2, uEncrypt)
        val requestBody = body.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(url).post(requestBody).build()
        val call = getClient().newCall(request)
        call.enqueue(callback)
        return call
    }

    fun doPostForm(url: String, params: Map<String, String>, callback: Callback): Call? {
        var call: Call? = null
        try {
            val client = getClient()
            val formBody = FormBody.Builder()
            for (key in params.keys) {
                // The key comes from this same map, so the lookup does not return null here.
                formBody.add(key, params[key].toString())
            }
            val request = Request.Builder().url(url).post(formBody.build()).build()
            call = client.newCall(request)
            call.enqueue(callback)
        } catch (e: Exception) {
            "doPost error->${e.message}"
        }
        return call
    }

    companion object {
        var sharedClient: OkHttpClient? = null
        /**
         * Created on the first getInstance call; Kotlin's default lazy synchronizes that creation.
         */
        private val sharedInstance by lazy { ApiClient() }
        fun getInstance(): ApiClient {
            return sharedInstance
        }
    }
}
