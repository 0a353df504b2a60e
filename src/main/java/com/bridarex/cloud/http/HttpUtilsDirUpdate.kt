/*
 * Same flow as deleteDirRequest: the response body is discarded, success runs onSuccess, and
 * failure goes to handleFailure with onFailed.
 */
package com.bridarex.cloud.http

import android.content.Context

internal suspend inline fun HttpUtils.dirUpdateRequest(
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
