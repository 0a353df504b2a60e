/*
 * Turns an OkHttp reply for an activity action into one of two no-argument callbacks, running both
 * on an IO worker rather than the main thread. The body is parsed into Activity and its is_success
 * code picks the outcome. Transport errors and parse errors both end in onFailed.
 */
package com.bridarex.vip.http

import com.google.gson.Gson
import com.bridarex.vip.data.Activity
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class QueryActionActivityCallback(private val onFailed: () -> Unit, private val onSuccess: () -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        MainScope().launch(Dispatchers.IO) {
            onFailed.invoke()
        }
    }

    /**
     * A null body returns early with neither callback run, and code 500713 only opens the login
     * page.
     */
    override fun onResponse(call: Call, response: Response) {
        MainScope().launch(Dispatchers.IO) {
            try {
                val body = response.body ?: return@launch
                val content = body.string()
                val result = Gson().fromJson(content, Activity::class.java)
                when (result.is_success) {
                    1 -> {
                        onSuccess.invoke()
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
                onFailed.invoke()
            }
        }
    }
}
