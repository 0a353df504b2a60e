/*
 * Fetches album data with no loading indicator, decodes the success body as Album with Gson, and
 * passes its data field to onSuccess. Failures go to handleFailure with onFailed.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.Album
import com.bridarex.cloud.data.AlbumData

internal suspend fun getAlbumRequest(
    url: String,
    params: HashMap<String, String>,
    onSuccess: (data: AlbumData) -> Unit,
    context: Context,
    onFailed: () -> Unit,
) {
    val result = HttpUtils.request(url, params, showLoading = false)
    result.onSuccess {
        // Gson errors raised here are not routed to onFailed, because the failure block sees only
        // a failed request Result.
        onSuccess(Gson().fromJson(it, Album::class.java).data)
    }
    result.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
