/*
 * Fetches from url, parses the reply as Marvellous and passes its data to onSuccess; a failed
 * Result goes to HttpUtils.handleFailure with onFailed instead.
 */
package com.bridarex.cloud.http

import android.content.Context

import com.google.gson.Gson
import com.bridarex.cloud.data.Marvellous
import com.bridarex.cloud.data.MarvellousData

/**
 * Loads the marvellous data and passes it to [onSuccess]; failures go to [HttpUtils.handleFailure].
 */
suspend fun getMarvellous(
    url: String,
    params: HashMap<String, String>,
    onSuccess: (MarvellousData) -> Unit,
    context: Context,
    onFailed: () -> Unit
) {
    val result = HttpUtils.request(url, params, false)
    if (result.isSuccess) {
        // getOrThrow cannot throw after the isSuccess check, and only the inner data reaches
        // onSuccess.
        val data = Gson().fromJson(result.getOrThrow(), Marvellous::class.java)
        onSuccess.invoke(data.data)
    }
    result.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
