/*
 * OkHttp callback that turns a share-account list response into UI actions. A transport failure,
 * an unparseable body or an unrecognised is_success code shows the no-network toast, 1 hands the
 * account list to onSuccess, and 500713 opens the login page.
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

class ListByDeviceIdsCallback(
    private val context: Context,
    private val onSuccess: (List<ShareAccountData>) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        // OkHttp calls this off the main thread, so the toast is posted to Main.
        MainScope().launch(Dispatchers.Main) {
            HttpUtils.showNoNetToast(context)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // A null body returns with no toast and no callback.
            val body = response.body ?: return
            val json = body.string()
            val shareAccount = Gson().fromJson(json, ShareAccount::class.java)
                ?: throw IOException("Empty response body")
            MainScope().launch(Dispatchers.Main) {
                when (shareAccount.is_success) {
                    1 -> onSuccess(shareAccount.data)
                    ListByDeviceIdsCallback.IS_SUCCESS_ERROR -> HttpUtils.openLoginPage()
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

    companion object {
        /**
         * The is_success value that sends the user to the login page.
         */
        private const val IS_SUCCESS_ERROR = 500713
    }
}
