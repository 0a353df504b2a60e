/*
 * Parses an OkHttp response into a list of exchange records and reports the result on the main
 * thread. Transport errors, parse errors and any is_success other than 1 or 500713 call onFailed.
 * 500713 opens the login page and calls neither callback.
 */
package com.bridarex.vip.http

import com.google.gson.Gson
import com.bridarex.vip.data.ExchangeRecord
import com.bridarex.vip.data.ExchangeRecordData
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ExchangeRecordsCallback(
    private val onFailed: () -> Unit,
    private val onSuccess: (List<ExchangeRecordData>) -> Unit
)  : Callback{
    override fun onFailure(call: Call, e: IOException) {
        MainScope().launch(Dispatchers.Main) {
            onFailed()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        MainScope().launch(Dispatchers.Main) {
            try {
                // A null body ends the coroutine without calling either callback.
                val body = response.body ?: return@launch
                // Reading the body blocks, so it runs on the IO dispatcher. Execution then resumes
                // on Main before any callback runs.
                val jsonStr = withContext(Dispatchers.IO) { body.string() }
                val gson = Gson()
                val exchangeRecord = gson.fromJson(jsonStr, ExchangeRecord::class.java)
                when(exchangeRecord.is_success) {
                    1 -> { // 请求成功
                        onSuccess(exchangeRecord.data)
                    }
                    500713 -> { // Token 无效
                        HttpUtils.openLoginPage()
                    }
                    else -> {
                        onFailed()
                    }
                }
                body.close()
            } catch (e: Exception) {
                onFailed()
            }
        }
    }
}
