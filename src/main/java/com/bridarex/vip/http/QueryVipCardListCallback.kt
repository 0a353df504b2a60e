/*
 * Parses an OkHttp reply into VipCardData and passes its card list to onSuccess when is_success is
 * 1. Other codes call onFailed, except 500713, which opens the login page instead, and a null body
 * calls nothing. All callbacks run on Dispatchers.IO, not the main thread.
 */
package com.bridarex.vip.http

import com.google.gson.Gson
import com.bridarex.vip.data.VipCardData
import com.bridarex.vip.data.VipCardInfo
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class QueryVipCardListCallback(private val onFailed: () -> Unit, private val onSuccess: (List<VipCardInfo>) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        MainScope().launch(Dispatchers.IO) {
            onFailed.invoke()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        MainScope().launch(Dispatchers.IO) {
            try {
                val body = response.body ?: return@launch
                val content = body.string()
                val dataList = Gson().fromJson(content, VipCardData::class.java)
                when (dataList.is_success) {
                    1 -> {
                        // Any exception thrown inside onSuccess lands in the catch below, so
                        // onFailed can run after onSuccess already did.
                        onSuccess.invoke(dataList.data)
                    }
                    500713 -> {
                        HttpUtils.openLoginPage()
                    }
                    else -> {
                        onFailed.invoke()
                    }
                }
                body.close()
            } catch (e: Exception) {
                e.printStackTrace()
                onFailed.invoke()
            }
        }
    }


}
