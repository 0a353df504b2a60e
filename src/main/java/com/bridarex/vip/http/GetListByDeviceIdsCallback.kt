/*
 * Parses a share-account list on the thread that calls onResponse, then switches to the main
 * thread only to deliver it. There is no failure callback: transport errors, parse errors and
 * unrecognised codes all show the no-network toast instead.
 */
package com.bridarex.vip.http

import android.content.Context
import com.google.gson.Gson
import com.bridarex.vip.data.ShareAccount
import com.bridarex.vip.data.ShareAccountData
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class GetListByDeviceIdsCallback(
    private val context: Context,
    private val onSuccess: (List<ShareAccountData>) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The stack trace is printed before switching threads, and a toast is then posted on Main.
        e.printStackTrace()
        MainScope().launch(Dispatchers.Main) {
            HttpUtils.showNoNetToast(context)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val shareAccount: ShareAccount
            // A null body returns without showing a toast or calling onSuccess.
            val body = response.body ?: return
            // Unlike the other callbacks, the body is read and parsed here on the calling thread,
            // not inside a coroutine.
            val jsonStr = body.string()
            val gson = Gson()
            shareAccount = gson.fromJson(jsonStr, ShareAccount::class.java)
            MainScope().launch(Dispatchers.Main) {
                when (shareAccount.is_success) {
                    1 -> { // 请求成功
                        onSuccess(shareAccount.data)
                    }
                    500713 -> { // Token 无效
                        HttpUtils.openLoginPage()
                    }
                    else -> {
                        HttpUtils.showNoNetToast(context)
                    }
                }
            }
            // Runs right after launching, usually before the main-thread block executes. This is
            // fine because shareAccount is already parsed.
            body.close()
        } catch (e: Exception) {
            e.printStackTrace()
            MainScope().launch(Dispatchers.Main) {
                HttpUtils.showNoNetToast(context)
            }
        }
    }

}
