package com.bridarex.baselib.util

import java.io.IOException
import okhttp3.Call

/**
 * JsonCallback for screens that take the parsed answer in onResponse or onSuccess (on the main
 * thread) and handle a failed transport themselves in onFailure (on the network thread).
 */
abstract class HttpCallback<T> : JsonCallback<T>() {

    open fun onResponse(bean: T) {}

    override fun onSuccess(t: T) = onResponse(t)

    override fun onError(call: Call, e: IOException) {}
}
