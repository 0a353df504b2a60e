/*
 * Requests url with params and reads the success body as Base, branching on is_success: 1 calls
 * onSuccess, 509800 shows base.msg, and any other code calls neither callback nor onFailed.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.Base

internal suspend fun copyToDir(
    url: String,
    params: HashMap<String, String>,
    onSuccess: () -> Unit,
    context: Context,
    onFailed: () -> Unit
) {
    HttpUtils.request(url, params, true)
        .onSuccess { result ->
            val base = Gson().fromJson(result, Base::class.java)
            when (base.is_success) {
                1 -> { onSuccess() }
                509800 -> { HttpUtils.showMessage(context, base.msg) }
            }
        }.onFailure {
            HttpUtils.handleFailure(context, it, onFailed)
        }
}
