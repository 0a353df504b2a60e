/*
 * Parses an OkHttp reply into an OrderList and hands its inner order list to onSuccess. It calls
 * onFailed on a transport error, a parse error or any is_success other than 1 and 500713. Both
 * callbacks run in a coroutine on Dispatchers.IO, so UI work in them needs its own switch to the
 * main thread.
 */
package com.bridarex.vip.http

import com.google.gson.Gson
import com.bridarex.vip.data.OrderList
import com.bridarex.vip.data.OrderListData
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class QueryPayListCallback(private val onFailed: () -> Unit, private val onSuccess: (List<OrderListData>?) -> Unit) : Callback {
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
                val orderList = Gson().fromJson(content, OrderList::class.java)
                when (orderList.is_success) {
                    1 -> {
                        // A missing outer data object makes this nested read throw, so the catch
                        // reports failure instead of success.
                        onSuccess.invoke(orderList.data.data)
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
