/*
 * Sends a request and ignores its response body; on success it runs onSuccess, and on failure it
 * passes the error and onFailed to handleFailure.
 */
package com.bridarex.cloud.http

import android.content.Context

internal suspend inline fun HttpUtils.deleteDirRequest(
    url: String,
    params: HashMap<String, String>,
    crossinline onSuccess: () -> Unit,
    context: Context,
    noinline onFailed: () -> Unit
) {
    request(url, params, true).onSuccess { _ ->
        onSuccess()
    }.onFailure { e ->
        handleFailure(context, e, onFailed)
    }
}
