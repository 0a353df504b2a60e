/*
 * Maps the reply to a raw JSON post into a Boolean: true only for code 1, and false for other
 * codes and for transport errors, which also show a toast.
 */
package com.bridarex.smart_frame.utils

import androidx.appcompat.app.AppCompatActivity
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.smart_frame.data.SmartFrameBase
import java.io.IOException
import okhttp3.Call

class PostResultCallback(
    private val activity: AppCompatActivity,
    private val onResult: (Boolean) -> Unit
) : JsonCallback<SmartFrameBase>() {
    override fun onError(call: Call, e: IOException) {
        onResult(false)
        HttpUtils.showFailedToast(activity)
    }

    override fun onSuccess(p0: SmartFrameBase?) {
        // A null body shows the toast without calling onResult.
        if (p0 == null) {
            HttpUtils.showFailedToast(activity)
            return
        }
        when (p0.is_success) {
            500713 -> HttpUtils.navigateToLogin(activity)
            1 -> onResult(true)
            else -> onResult(false)
        }
    }
}
