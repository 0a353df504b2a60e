package com.bridarex.cloud.http

import android.content.Context

/**
 * Sends the push message; failures use [HttpUtils.showError] without a callback.
 */
suspend fun invitePushMessage(
    url: String,
    params: HashMap<String, String>,
    onSuccess: () -> Unit,
    context: Context
) {

    // The body is ignored, and a failure gives the caller no callback.
    val result = HttpUtils.request(url, params, true)
    if (result.isSuccess) {
      onSuccess.invoke()
    }
    result.onFailure {
        HttpUtils.showError(context, it)

    }
}
