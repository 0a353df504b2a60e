package com.bridarex.cloud.http

import android.content.Context

internal suspend fun delete(
    url: String,
    params: HashMap<String, String>,
    onSuccess: () -> Unit,
    context: Context,
    onFailed: () -> Unit
) {
    // As in createDir, the body is ignored on success and failures reach handleFailure with
    // onFailed.
    HttpUtils.instance.requestPost(url, params, onMainThread = true)
        .onSuccess {
            onSuccess()
        }.onFailure {
            HttpUtils.instance.handleFailure(context, it, onFailed)
        }
}
