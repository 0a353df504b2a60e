/*
 * Works like getAlbumRequest, without a loading indicator: the success body is decoded as Album
 * and its AlbumData is handed to onSuccess, while a failed Result goes to handleFailure.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.Album
import com.bridarex.cloud.data.AlbumData

internal suspend fun getByMonthRequest(
    url: String,
    params: HashMap<String, String>,
    onSuccess: (data: AlbumData) -> Unit,
    context: Context,
    onFailed: () -> Unit,
) {
    val result = HttpUtils.request(url, params, showLoading = false)
    result.onSuccess {
        // The month-grouped response has the same Album shape, so it reuses that class for
        // decoding.
        onSuccess(Gson().fromJson(it, Album::class.java).data)
    }
    result.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
