/*
 * Handles the liked-data GET as a plain OkHttp Callback. It parses the body into LikeData with
 * Gson itself and reports only through its two lambdas, with no toast. Login is opened through
 * Router with the application context, as the class holds no activity.
 */
package com.bridarex.smart_frame.utils

import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.bridarex.baselib.base.Router
import com.bridarex.smart_frame.data.LikeAllData
import com.bridarex.smart_frame.data.LikeData
import java.io.IOException
import okhttp3.Callback
import okhttp3.Call
import okhttp3.Response

class LikeDataCallback(
    private val onFailed: () -> Unit,
    private val onSucceeded: (data: LikeAllData) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        onFailed()
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the body afterwards; if the response has no body, neither lambda runs.
        response.body?.use { responseBody ->
            try {
                val res = responseBody.string()
                val data = Gson().fromJson(res, LikeData::class.java)
                // Code 1 passes data.data to onSucceeded; 500713 jumps to login; any other code
                // calls onFailed.
                when (data.is_success) {
                    500713 -> Router.jumpToLogin(Utils.getApp(), true, true)
                    1 -> onSucceeded(data.data)
                    else -> onFailed()
                }
            } catch (e: Exception) {
                // Any throw in the block ends in onFailed. That covers a Gson parse error, a null
                // result from empty input, and an exception raised by onSucceeded itself.
                e.printStackTrace()
                onFailed()
            }
        }
    }
}
