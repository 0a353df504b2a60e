/*
 * Reports the result of a batch invite push. is_success 1 runs onSuccess, and 500713 calls
 * HttpUtils.openLoginPage. Network errors, exceptions and any other code show
 * HttpUtils.showNoNetToast. Every UI call goes through Main.
 */
package com.bridarex.vip.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.vip.data.Base
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 描述: 批量推送邀请消息的请求回调
 */
class InviteBatchPushMessageCallback(
    private val context: Context,
    private val onSuccess: () -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        MainScope().launch(Dispatchers.Main) {
            HttpUtils.showNoNetToast(context)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val body = response.body ?: return
            // The body is read and parsed here on the OkHttp callback thread, and only the
            // resulting dispatch is launched on Main.
            val bodyBase = Gson().fromJson(body.string(), Base::class.java)
            MainScope().launch(Dispatchers.Main) {
                // Gson returns null for an empty body, so bodyBase can be null, and null falls
                // through to the toast branch.
                when (bodyBase?.is_success) {
                    1 -> onSuccess.invoke()
                    500713 -> HttpUtils.openLoginPage()
                    else -> HttpUtils.showNoNetToast(context)
                }
            }
            body.close()
        } catch (e: Exception) {
            e.printStackTrace()
            MainScope().launch(Dispatchers.Main) {
                HttpUtils.showNoNetToast(context)
            }
        }
    }
}
