/*
 * Sends a request, parses the JSON reply with Gson into InviteHistoryData and passes its data list
 * to onSuccess.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.InviteHistoryData
import com.bridarex.cloud.data.InviteHistoryDetailData

internal suspend inline fun HttpUtils.findInviteMsgRequest(
    url: String,
    params: HashMap<String, String>,
    crossinline onSuccess: (List<InviteHistoryDetailData>) -> Unit,
    context: Context
) {
    request(url, params, true).onSuccess { json ->
        val inviteHistoryData = Gson().fromJson(json, InviteHistoryData::class.java)
        onSuccess(inviteHistoryData.data)
    }.onFailure { e ->
        showError(context, e)
    }
}
