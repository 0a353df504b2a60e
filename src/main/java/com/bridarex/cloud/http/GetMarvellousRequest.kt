/*
 * Fetches the material list without a loading indicator, decoding the response with Gson as
 * Marvellous and giving onSuccess just its data.
 */
package com.bridarex.cloud.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.cloud.data.Marvellous
import com.bridarex.cloud.data.MarvellousData

internal suspend fun getMarvellousRequest(url: String, params: HashMap<String, String>, onSuccess: (MarvellousData) -> Unit,
                            context: Context, onFailed: () -> Unit)
{
    /**
     * 获取素材列表
     */
    HttpUtils.request(url, params, showLoading = false).onSuccess {
        // A parse error thrown inside this onSuccess block escapes to the caller and skips the
        // failure branch.
        onSuccess(Gson().fromJson(it, Marvellous::class.java).data)
    }.onFailure {
        HttpUtils.handleFailure(context, it, onFailed)
    }
}
