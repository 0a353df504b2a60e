/*
 * Wraps an OkHttp Callback around two lambdas. A network failure, or the failure branch of
 * getPhoneByUserIdsResponse, runs onFailed. A list from that helper runs onSuccess. Each handler
 * is posted to the main thread.
 */
package com.bridarex.vip.http

import com.bridarex.vip.data.UserPhoneInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class GetPhoneByUserIdsCallback(
    private val onFailed: () -> Unit,
    private val onSuccess: (List<UserPhoneInfo>) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        MainScope().launch(Dispatchers.Main) {
            onFailed.invoke()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The response goes to getPhoneByUserIdsResponse, and each of its two results is
        // relaunched on Main because OkHttp calls this method on its own thread.
        getPhoneByUserIdsResponse(response, { list ->
            MainScope().launch(Dispatchers.Main) { onSuccess.invoke(list) }
        }, {
            MainScope().launch(Dispatchers.Main) { onFailed.invoke() }
        })
    }

}
