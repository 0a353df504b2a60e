/*
 * Reads the activity to show from an OkHttp reply, giving onSuccess an ActivityData or calling
 * onFailed on transport errors, thrown exceptions and unknown codes. The reply is read with
 * org.json first because its data field can be a JSON object or a plain string, and only the
 * object form goes through Gson.
 */
package com.bridarex.vip.http

import com.google.gson.Gson
import com.bridarex.vip.data.ActivityData
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class QueryShowActivityCallback(private val onFailed: () -> Unit, private val onSuccess: (ActivityData) -> Unit) : Callback {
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
                // A missing or non-integer is_success, or a missing data key, throws JSONException
                // here or below and ends in onFailed.
                val result = JSONObject(content)
                when (result.getInt("is_success")) {
                    // Only an "id" key in data parsed as a JSON object counts. Without one,
                    // data's raw string, e.g. "", fills the fifth ActivityData field.
                    1 -> {
                        //data 是json格式，返回数据为空则为空字符串{“data”：“”}
                        val showActivity = if (!runCatching { JSONObject(result.getString("data")).has("id") }.getOrDefault(false)) ActivityData("", 0, "", "", result.getString("data"),"") else
                            Gson().fromJson<ActivityData>(result.getString("data"), ActivityData::class.java)
                        onSuccess.invoke(showActivity)
                    }
                    // Code 500713 opens the login page and runs neither callback, like a null body
                    // at the top.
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
