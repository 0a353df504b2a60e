package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.InviteHistoryData
import com.bridarex.cloud.data.InviteHistoryDetailData

internal suspend fun findInviteMsgRequest(
    url: String,
    params: HashMap<String, String>,
    onSuccess: (data: List<InviteHistoryDetailData>) -> Unit,
    context: Context,
) {
    val result = HttpUtils.request(url, params, showLoading = true)
    result.onSuccess {
        onSuccess(Gson().fromJson(it, InviteHistoryData::class.java).data)
    }
    result.onFailure {
        // There is no failure callback, so on failure the caller is never notified; only
        // showError runs.
        HttpUtils.showError(context, it)
    }
}
