/*
 * Fetches the liked material list with no loading indicator; Gson parses the response into
 * Marvellous, and only its data field reaches onSuccess.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.Marvellous
import com.bridarex.cloud.data.MarvellousData

internal suspend fun getLikeListRequest(url: String, params: HashMap<String, String>,
                          onSuccess: (MarvellousData) -> Unit, context: Context, onFailed: () -> Unit)
{
    /**
     * 获取用户喜欢的素材列表
     */
    HttpUtils.request(url, params, showLoading = false).onSuccess {
        onSuccess(Gson().fromJson(it, Marvellous::class.java).data)
    }.onFailure {
        // onFailed is handed to handleFailure and is not called directly here.
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
