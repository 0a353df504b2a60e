/*
 * Requests url with params, decodes the success body as CloudCheckData and hands its string list
 * to onSuccess; on failure HttpUtils.handleFailure receives context and onFailed.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.CloudCheckData

internal suspend fun checkCloudFiles(
    url: String,
    params: HashMap<String, String>,
    onSuccess: (list: List<String>) -> Unit,
    context: Context, onFailed: () -> Unit
) {
    HttpUtils.request(url, params, true)
        .onSuccess { result ->
            onSuccess(Gson().fromJson(result, CloudCheckData::class.java).data)
        }.onFailure {
            HttpUtils.handleFailure(context, it, onFailed)
        }
}
