/*
 * Reports a list of VipCardInfo, or a failure, to callbacks on the main thread. Each OkHttp
 * callback launches a coroutine in a new MainScope; onResponse moves both the body read and the
 * Gson parse to Dispatchers.IO, then branches on is_success back on the main thread.
 */
package com.bridarex.vip.http

import com.google.gson.Gson
import com.bridarex.vip.data.VipCardData
import com.bridarex.vip.data.VipCardInfo
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class VipCardListCallback(
    private val onFailed:() -> Unit,
    private val onSuccess:(cards:List<VipCardInfo>) -> Unit
): Callback {
    override fun onFailure(call: Call, e: IOException) {
        MainScope().launch(Dispatchers.Main){
            onFailed()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        MainScope().launch(Dispatchers.Main){
            try {
                // A null body returns with no callback called.
                val body = response.body ?: return@launch
                val bodyString = withContext(Dispatchers.IO) { body.string() }
                val cards = withContext(Dispatchers.IO) { Gson().fromJson(
                    bodyString,
                    VipCardData::class.java
                ) }
                when(cards.is_success){
                    1 -> onSuccess(cards.data)
                    // The code 500713 calls HttpUtils.openLoginPage() and neither callback.
                    500713 -> HttpUtils.openLoginPage()
                    else -> onFailed()
                }
                body.close()
            }catch (e: java.lang.Exception){
                e.printStackTrace()
                // Exceptions thrown inside onSuccess also land here and trigger onFailed.
                onFailed()
            }
        }
    }
}
