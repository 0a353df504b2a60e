/*
 * Syncs the local album list with a loading indicator and ignores the response body; on failure,
 * onFailed is passed to handleFailure.
 */
package com.bridarex.cloud.http

import android.content.Context

internal suspend fun postLocalAlbumRequest(url: String, params: HashMap<String, String>,
                             onSuccess: () -> Unit, context: Context, onFailed: () -> Unit)
{
    /**
     * 同步本地相册列表
     */
    HttpUtils.request(url, params, showLoading = true).onSuccess {
        onSuccess()
    }.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
