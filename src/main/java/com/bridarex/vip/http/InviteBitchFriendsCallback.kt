/*
 * Handles the invite-friends response with the same outcome mapping as the batch push callback. 1
 * runs onSuccess, and 500713 calls HttpUtils.openLoginPage. Every other code, IOException or parse
 * exception shows HttpUtils.showNoNetToast, always posted to the main thread.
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
 * 描述: 邀请好友的请求回调
 */
class InviteBitchFriendsCallback(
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
            // The body is read to a string on the calling OkHttp thread before any coroutine
            // starts.
            val bodyBase = Gson().fromJson(body.string(), Base::class.java)
            MainScope().launch(Dispatchers.Main) {
                when (bodyBase?.is_success) {
                    1 -> onSuccess.invoke()
                    500713 -> HttpUtils.openLoginPage()
                    else -> HttpUtils.showNoNetToast(context)
                }
            }
            // Closing here, before the launched block runs, is possible because that block only
            // reads the already parsed bodyBase.
            body.close()
        } catch (e: Exception) {
            e.printStackTrace()
            MainScope().launch(Dispatchers.Main) {
                HttpUtils.showNoNetToast(context)
            }
        }
    }
}
