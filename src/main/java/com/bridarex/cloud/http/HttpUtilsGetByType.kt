/*
 * Follows the same steps as getAlbumRequest: it calls request with false, parses Album with Gson,
 * passes its data to onSuccess and sends failures to handleFailure.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.Album
import com.bridarex.cloud.data.AlbumData

internal suspend inline fun HttpUtils.getByTypeRequest(
    url: String,
    params: HashMap<String, String>,
    crossinline onSuccess: (AlbumData) -> Unit,
    context: Context,
    noinline onFailed: () -> Unit
) {
    request(url, params, false).onSuccess { json ->
        val albumData = Gson().fromJson(json, Album::class.java)
        onSuccess(albumData.data)
    }.onFailure { e ->
        handleFailure(context, e, onFailed)
    }
}
