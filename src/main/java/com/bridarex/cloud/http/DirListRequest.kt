/*
 * Fetches a directory listing with the loading indicator shown, decodes the success body as Dir
 * with Gson, and passes its data field to onSuccess. Failures go to handleFailure with onFailed.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.Dir
import com.bridarex.cloud.data.DirList

internal suspend fun dirListRequest(
    url: String,
    params: HashMap<String, String>,
    onSuccess: (data: DirList) -> Unit,
    context: Context,
    onFailed: () -> Unit,
) {
    val result = HttpUtils.request(url, params, showLoading = true)
    result.onSuccess {
        // A parse exception thrown here escapes the onSuccess block and propagates to the caller
        // instead of reaching handleFailure.
        val data = Gson().fromJson(it, Dir::class.java)
        onSuccess(data.data)
    }
    result.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
