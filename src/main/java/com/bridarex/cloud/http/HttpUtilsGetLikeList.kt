package com.bridarex.cloud.http

import android.content.Context

import com.google.gson.Gson
import com.bridarex.cloud.data.Marvellous
import com.bridarex.cloud.data.MarvellousData

/**
 * Loads the like list and passes its data to [onSuccess]; failures go to [HttpUtils.handleFailure].
 */
suspend fun getLikeList(
    url: String,
    params: HashMap<String, String>,
    onSuccess: (MarvellousData) -> Unit,
    context: Context,
    onFailed: () -> Unit
) {
    // getOrThrow cannot throw after the isSuccess check; a Gson parse error still propagates to
    // the caller rather than reaching onFailed.
    val result = HttpUtils.request(url, params, false)
    if (result.isSuccess) {
        val data = Gson().fromJson(result.getOrThrow(), Marvellous::class.java)
        onSuccess.invoke(data.data)
    }
    // Runs only on a failed request, so this path and onSuccess never both fire.
    result.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
