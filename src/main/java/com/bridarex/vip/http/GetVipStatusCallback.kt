/*
 * Maps the VIP status response to one of three outcomes on the main thread. onSuccess gets data
 * when is_success is 1, and code 500713 calls HttpUtils.openLoginPage. Any other code, or any
 * exception while reading or parsing, runs onFailed.
 */
package com.bridarex.vip.http

import com.google.gson.Gson
import com.bridarex.vip.data.UserVip
import com.bridarex.vip.data.UserVipData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 描述: 获取会员状态的请求回调
 */
class GetVipStatusCallback(private val onFailed: () -> Unit, private val onSuccess: (UserVipData) -> Unit) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        MainScope().launch(Dispatchers.Main) {
            onFailed.invoke()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        MainScope().launch(Dispatchers.Main) {
            try {
                // When there is no body, the coroutine returns without calling either handler.
                val body = response.body ?: return@launch
                // body.string() blocks while reading, so it runs on the IO dispatcher and the
                // result comes back to the Main coroutine.
                val bodyString = withContext(Dispatchers.IO) { body.string() }
                val userVip = Gson().fromJson(bodyString, UserVip::class.java)
                when (userVip.is_success) {
                    1 -> onSuccess.invoke(userVip.data)
                    500713 -> HttpUtils.openLoginPage()
                    else -> onFailed.invoke()
                }
                body.close()
            } catch (e: Exception) {
                e.printStackTrace()
                onFailed.invoke()
            }
        }
    }
}
