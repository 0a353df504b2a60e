/*
 * Requests url with params and runs onSuccess on success; failures go to HttpUtils.handleFailure
 * along with onFailed.
 */
package com.bridarex.cloud.http

import android.content.Context

internal suspend fun authVisit(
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
