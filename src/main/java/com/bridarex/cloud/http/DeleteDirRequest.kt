/*
 * Sends the request with the loading indicator shown and hands the Result to exactly one path:
 * onSuccess with no payload, or failure handling.
 */
package com.bridarex.cloud.http

import android.content.Context

internal suspend fun deleteDirRequest(
    url: String,
    params: HashMap<String, String>,
    onSuccess: () -> Unit,
    context: Context,
    onFailed: () -> Unit,
) {
    val result = HttpUtils.request(url, params, showLoading = true)
    result.onSuccess {
        onSuccess()
    }
    result.onFailure {
        // context is used only here, so it matters only when the request fails.
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
