/*
 * Reports the outcome of a secret exchange on the main thread. It mirrors the exchange-records
 * callback, except that success carries no data and failures may carry a message.
 */
package com.bridarex.vip.http

import com.google.gson.Gson
import com.bridarex.vip.data.Secret
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ExchangeSecretCallback(
    private val onFailed: (msg: String?) -> Unit,
    private val onSuccess: () -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        MainScope().launch(Dispatchers.Main) {
            onFailed(null)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        MainScope().launch(Dispatchers.Main) {
            try {
                // A null body finishes silently: neither onSuccess nor onFailed runs.
                val body = response.body ?: return@launch
                // body.string() is blocking, so it is read on the IO dispatcher and the rest
                // continues on Main.
                val jsonStr = withContext(Dispatchers.IO) { body.string() }
                val gson = Gson()
                val secret = gson.fromJson(jsonStr, Secret::class.java)
                when(secret.is_success) {
                    1 -> { // 请求成功
                        onSuccess()
                    }
                    500713 -> { // Token 无效
                        HttpUtils.openLoginPage()
                    }
                    else -> { // 失败
                        // Only this branch passes the server's msg. Transport errors and caught
                        // exceptions pass null.
                        onFailed(secret.msg)
                    }
                }
                body.close()
            } catch (e: Exception) {
                onFailed(null)
            }
        }
    }
}
