/*
 * Delivers a parsed order list, or a failure, to callbacks on the main thread. Each OkHttp
 * callback starts a coroutine in a new MainScope; onResponse reads the body on Dispatchers.IO,
 * parses it with Gson as OrderList and branches on is_success, passing data.data to onSuccess.
 */
package com.bridarex.vip.http

import com.google.gson.Gson
import com.bridarex.vip.data.OrderList
import com.bridarex.vip.data.OrderListData
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PayListCallback(
    private val onFailed:() -> Unit,
    private val onSuccess:(datas:List<OrderListData>?) -> Unit
): Callback {
    override fun onFailure(call: Call, e: IOException) {
        MainScope().launch(Dispatchers.Main){
            onFailed()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        MainScope().launch(Dispatchers.Main){
            try {
                // A null body ends the coroutine with no callback called.
                val body = response.body ?: return@launch
                val bodyStr = withContext(Dispatchers.IO) { body.string() }
                val orderLists = Gson().fromJson(bodyStr, OrderList::class.java)
                when(orderLists.is_success){
                    1 -> onSuccess(orderLists.data.data)
                    500713 -> HttpUtils.openLoginPage()
                    else -> onFailed()
                }
                body.close()
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception from reading, parsing or the callbacks themselves ends here in
                // onFailed.
                onFailed()
            }
        }
    }
}
