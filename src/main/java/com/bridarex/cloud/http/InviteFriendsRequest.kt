/*
 * Sends a friend invitation with a loading indicator, then maps the server's is_success code to a
 * localized message, which goes to onSuccess along with that code.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.R
import com.bridarex.cloud.data.Visitor

internal suspend fun inviteFriendsRequest(url: String, params: HashMap<String, String>,
                           onSuccess: (Int, String) -> Unit, context: Context, onFailed: () -> Unit)
{
    /**
     * 邀请好友
     */
    HttpUtils.request(url, params, showLoading = true).onSuccess {
        val visitor = Gson().fromJson(it, Visitor::class.java)
        // Only codes 1, 60031 and 500612 produce a callback; any other code calls neither
        // onSuccess nor onFailed.
        when (visitor.is_success) {
            1 -> onSuccess(1, context.getString(R.string.cloud_visit_success))
            60031 -> onSuccess(60031, context.getString(R.string.cloud_visited))
            500612 -> onSuccess(500612, context.getString(R.string.cloud_visit_failed))
            else -> {}
        }
    }.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
