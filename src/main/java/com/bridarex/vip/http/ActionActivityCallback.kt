/*
 * Turns an OkHttp reply into a call of one of two no-argument callbacks, run on the main thread
 * through a new MainScope; the body is read before the coroutine starts, then parsed with Gson as
 * Activity and branched on is_success.
 */
package com.bridarex.vip.http

import com.google.gson.Gson
import com.bridarex.vip.data.Activity
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ActionActivityCallback(
    private val onFailed:() -> Unit,
    private val onSuccess:() -> Unit
): Callback {
    override fun onFailure(call: Call, e: IOException) {
        MainScope().launch(Dispatchers.Main){
            onFailed()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // A read error is held in the Result and rethrown by getOrThrow into the catch, which
        // calls onFailed.
        val read = runCatching { response.body?.use { it.string() } }
        MainScope().launch(Dispatchers.Main){
            try {
                // A null body calls no callback at all.
                read.getOrThrow()?.run {
                    val body = this
                    val activity = Gson().fromJson(body, Activity::class.java)
                    when(activity.is_success){
                        1 -> onSuccess()
                        500713 -> HttpUtils.openLoginPage()
                        else -> onFailed()
                    }
                }
            } catch (e:java.lang.Exception){
                onFailed()
            }
        }
    }
}
