/*
 * Fetches year-grouped data with no loading indicator. Unlike the month and type requests, it
 * decodes the success body as Storage and passes its StorageData to onSuccess, and failures go to
 * handleFailure.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.Storage
import com.bridarex.cloud.data.StorageData

internal suspend fun getByYearRequest(
    url: String,
    params: HashMap<String, String>,
    onSuccess: (data: StorageData) -> Unit,
    context: Context,
    onFailed: () -> Unit,
) {
    val result = HttpUtils.request(url, params, showLoading = false)
    result.onSuccess {
        // If this Gson parse throws, the exception leaves the onSuccess block, so neither callback
        // runs.
        onSuccess(Gson().fromJson(it, Storage::class.java).data)
    }
    result.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
