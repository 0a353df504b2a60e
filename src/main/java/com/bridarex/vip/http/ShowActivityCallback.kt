package com.bridarex.vip.http

import com.google.gson.Gson
import com.bridarex.vip.data.ActivityData
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class ShowActivityCallback(
    private val onFailed:() -> Unit,
    private val onSuccess:(activityData: ActivityData) -> Unit
): Callback {
    override fun onFailure(call: Call, e: IOException) {
        MainScope().launch(Dispatchers.Main){
            onFailed()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        MainScope().launch(Dispatchers.Main){
            try {
                // A null body returns before any callback runs.
                val body = response.body ?: return@launch
                val bodyStr = withContext(Dispatchers.IO) { body.string() }
                val jsonObj = JSONObject(bodyStr)
                // getInt throws when "is_success" is missing or not numeric, which ends in
                // onFailed.
                when(jsonObj.getInt("is_success")){
                    // The "id" test looks for an "id" key in "data" parsed as a JSON object; data
                    // that is not a JSON object takes the plain-string branch.
                    1 -> {
                        // Without an "id" key in "data", "data" is taken as a plain string
                        val factData = if (
                            !runCatching { JSONObject(jsonObj.getString("data")).has("id") }.getOrDefault(false)
                        ) ActivityData("", 0, "", "", jsonObj.getString("data"), "")
                            else Gson().fromJson(jsonObj.getString("data"), ActivityData::class.java)
                        // In the plain-string branch the text fills the fifth constructor field;
                        // the others are empty or 0.
                        onSuccess(factData)
                    }
                    500713 -> HttpUtils.openLoginPage()
                    else -> onFailed()
                }
                body.close()
            } catch (e: Exception) {
                onFailed()
            }
        }
    }
}
