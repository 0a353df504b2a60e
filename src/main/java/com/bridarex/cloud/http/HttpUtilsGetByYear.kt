/*
 * Sends a request with false as the third argument, parses the JSON reply into Storage and passes
 * its data field to onSuccess, and sends failures to handleFailure.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.Storage
import com.bridarex.cloud.data.StorageData

internal suspend inline fun HttpUtils.getByYearRequest(
    url: String,
    params: HashMap<String, String>,
    crossinline onSuccess: (StorageData) -> Unit,
    context: Context,
    noinline onFailed: () -> Unit
) {
    request(url, params, false).onSuccess { json ->
        val storageData = Gson().fromJson(json, Storage::class.java)
        onSuccess(storageData.data)
    }.onFailure { e ->
        handleFailure(context, e, onFailed)
    }
}
