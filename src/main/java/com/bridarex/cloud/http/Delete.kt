/*
 * Requests url with params and ignores the success body, calling onSuccess; any failure goes to
 * HttpUtils.handleFailure with onFailed.
 */
package com.bridarex.cloud.http

import android.content.Context

internal suspend fun delete(
    url: String,
    params: HashMap<String, String>,
    onSuccess: () -> Unit,
    context: Context,
    onFailed: () -> Unit
) {
    HttpUtils.request(url, params, true)
        .onSuccess {
            onSuccess()
        }.onFailure {
            HttpUtils.handleFailure(context, it, onFailed)
        }
}
