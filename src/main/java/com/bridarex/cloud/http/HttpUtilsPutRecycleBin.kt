/*
 * Sends params to url; success calls onSuccess, ignoring the reply, and a failure goes with
 * onFailed to HttpUtils.handleFailure.
 */
package com.bridarex.cloud.http

import android.content.Context

suspend fun putRecycleBin(
    url: String, params: HashMap<String, String>,
    onSuccess: () -> Unit, context: Context, onFailed: () -> Unit
) {

    val result = HttpUtils.request(url, params, true)
    if (result.isSuccess) {
        onSuccess.invoke()
    }
    result.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)

    }

}
