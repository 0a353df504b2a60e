package com.bridarex.cloud.http

import android.content.Context

import com.google.gson.Gson
import com.bridarex.cloud.R
import com.bridarex.cloud.data.Visitor

/**
 * Sends the invitation and reports the server's status code with a matching message to [onSuccess].
 */
suspend fun inviteFriends(
    url: String,
    params: HashMap<String, String>,
    onSuccess: (Int, String) -> Unit,
    context: Context,
    onFailed: () -> Unit
) {
    val result = HttpUtils.request(url, params, true)
    if (result.isSuccess) {
        val data = Gson().fromJson(result.getOrThrow(), Visitor::class.java)
        // Other status codes are ignored
        when (data.`is_success`) {
            1 -> onSuccess(1, context.getString(R.string.cloud_visit_success))
            60031 -> onSuccess(60031, context.getString(R.string.cloud_visited))
            500612 -> onSuccess(500612, context.getString(R.string.cloud_visit_failed))
        }
    }
    // On an unrecognised code neither onSuccess nor onFailed runs, so callers get no signal.
    result.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
