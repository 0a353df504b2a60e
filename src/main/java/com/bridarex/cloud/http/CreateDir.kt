/*
 * Requests url with params, calling onSuccess without reading the body; failures go to
 * HttpUtils.handleFailure with context and onFailed.
 */
package com.bridarex.cloud.http

import android.content.Context

/**
 * 创建文件夹
 */
internal suspend fun createDir(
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
