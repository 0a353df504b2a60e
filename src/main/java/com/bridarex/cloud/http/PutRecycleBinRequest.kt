/*
 * Requests a move into the recycle bin while a loading indicator shows; success carries no data,
 * and on failure onFailed goes to HttpUtils.handleFailure.
 */
package com.bridarex.cloud.http

import android.content.Context

internal suspend fun putRecycleBinRequest(url: String, params: HashMap<String, String>,
                            onSuccess: () -> Unit, context: Context, onFailed: () -> Unit)
{
    /**
     * 移入回收站
     */
    HttpUtils.request(url, params, showLoading = true).onSuccess {
        onSuccess()
    }.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
