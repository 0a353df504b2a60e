/*
 * Requests url with params, parses the success body as an Account and passes its data list to
 * onSuccess; failures go to HttpUtils.handleFailure with context and onFailed.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.Account
import com.bridarex.cloud.data.AccountData

internal suspend fun changeAccount(
    url: String,
    params: HashMap<String, String>,
    onSuccess: (userList: List<AccountData>) -> Unit,
    context: Context,
    onFailed: () -> Unit
) {
    HttpUtils.request(url, params, true)
        .onSuccess { responseData ->
            val base = Gson().fromJson(responseData, Account::class.java)
            onSuccess(base.data)
        }.onFailure {
            HttpUtils.handleFailure(context, it, onFailed)
        }
}
