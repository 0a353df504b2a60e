package com.bridarex.baselib.net

import com.bridarex.baselib.base.BaseApplication
import com.bridarex.baselib.util.ScreenUtils
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class CacheInterceptor internal constructor() : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        request = if (ScreenUtils.isNetworkConnected(BaseApplication.getContext())) {
            // 如果有网络就从网络中获取
            request.newBuilder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()
        } else {
            // 如果没有网络就从缓存中读取
            request.newBuilder()
                .cacheControl(CacheControl.FORCE_CACHE)
                .build()
        }
        val proceed = chain.proceed(request)
        // Connectivity is checked a second time, so the response headers follow the state after
        // the call, which may differ from the state used for the request.
        val response: Response = if (ScreenUtils.isNetworkConnected(BaseApplication.getContext())) {
            /**
             * 有网络时，设置缓存超时时间为1小时
             */
            proceed.newBuilder()
                .removeHeader("Pragma")
                .header("Cache-Control",
                    "public, max-age=" + 3600)
                .build()
        } else {
            /**
             * 无网络时，设置超时为1天
             */
            proceed.newBuilder()
                .removeHeader("Pragma")
                .header("Cache-Control",
                    "public, only-if-cached, max-stale=" + 86400)
                .build()
        }
        return response
    }


}
