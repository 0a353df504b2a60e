/*
 * Sends a request with false as the third argument and parses the reply into Album.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.Album
import com.bridarex.cloud.data.AlbumData

/**
 * onSuccess is crossinline because it runs inside a lambda, and onFailed is noinline because it is
 * passed on to handleFailure as a value.
 */
internal suspend inline fun HttpUtils.getAlbumRequest(
    url: String,
    params: HashMap<String, String>,
    crossinline onSuccess: (AlbumData) -> Unit,
    context: Context,
    noinline onFailed: () -> Unit
) {
    request(url, params, false).onSuccess { json ->
        val albumData = Gson().fromJson(json, Album::class.java)
        // Only the inner AlbumData reaches the caller, not the Album wrapper.
        onSuccess(albumData.data)
    }.onFailure { e ->
        handleFailure(context, e, onFailed)
    }
}
