/*
 * Sends one request to the given URL through HttpUtils, then runs onSuccess with no data, or
 * passes the error and onFailed to HttpUtils.handleFailure.
 */
package com.bridarex.cloud.http

import android.content.Context

suspend inline fun recoverRequest(
    url:String,
    params: HashMap<String,String>,
    crossinline onSuccess: () -> Unit,
    context: Context, noinline onFailed: () -> Unit
){
    var httpUtil = HttpUtils
    val result = httpUtil.request(url, params, true)
    result.onSuccess {
        onSuccess()
    }.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
