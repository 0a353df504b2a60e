/*
 * Posts params to url, calling onSuccess without reading the reply, or passing a failure and
 * onFailed to HttpUtils.handleFailure.
 */
package com.bridarex.cloud.http

import android.content.Context

suspend fun postLocalAlbum(
    url: String,
    params: HashMap<String, String>,
    onSuccess: () -> Unit,
    context: Context,
    onFailed: () -> Unit
) {

    val result = HttpUtils.request(url, params, true)
    if (result.isSuccess) {
        onSuccess.invoke()
    }
    result.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)

    }

}
