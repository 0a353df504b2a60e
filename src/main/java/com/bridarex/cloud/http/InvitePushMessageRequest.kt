/*
 * Sends an invite push message with a loading indicator; failures only reach HttpUtils.showError,
 * as there is no failure callback.
 */
package com.bridarex.cloud.http

import android.content.Context

internal suspend fun invitePushMessageRequest(url: String, params: HashMap<String, String>, onSuccess: () -> Unit, context: Context)
{
    /**
     * 邀请推送消息
     */
    HttpUtils.request(url, params, showLoading = true).onSuccess {
        onSuccess()
    }.onFailure {
        HttpUtils.showError(context, it)
    }
}
