/*
 * Requests url with params, running onSuccess on success and showing the error otherwise.
 */
package com.bridarex.cloud.http

import android.content.Context

internal suspend fun againInvite(url: String, params: HashMap<String, String>, onSuccess: () -> Unit, context: Context) {
    HttpUtils.request(url, params, true)
        .onSuccess {
            onSuccess()
        }.onFailure {
            HttpUtils.showError(context, it)
        }
}
