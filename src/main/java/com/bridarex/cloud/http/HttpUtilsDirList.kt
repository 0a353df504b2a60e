/*
 * Sends a request, parses the JSON reply with Gson into Dir and hands its data field to onSuccess.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.Dir
import com.bridarex.cloud.data.DirList

internal suspend inline fun HttpUtils.dirListRequest(
    url: String,
    params: HashMap<String, String>,
    crossinline onSuccess: (DirList) -> Unit,
    context: Context,
    noinline onFailed: () -> Unit
) {
    request(url, params, true).onSuccess { json ->
        val dir = Gson().fromJson(json, Dir::class.java)
        onSuccess(dir.data)
    }.onFailure { e ->
        handleFailure(context, e, onFailed)
    }
}
