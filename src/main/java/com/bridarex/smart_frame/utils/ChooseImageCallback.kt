/*
 * Turns the server reply to a library-image choose request into a Boolean for the caller. Code
 * 500713 opens login instead, and a transport error shows a failure toast before reporting false.
 */
package com.bridarex.smart_frame.utils

import androidx.appcompat.app.AppCompatActivity
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.util.JsonCallback
import java.io.IOException
import okhttp3.Call

class ChooseImageCallback(
    private val activity: AppCompatActivity,
    private val onResult: (Boolean) -> Unit
) : JsonCallback<BaseBean>() {
    override fun onError(call: Call, e: IOException) {
        HttpUtils.showFailedToast(activity)
        onResult(false)
    }

    override fun onSuccess(p0: BaseBean?) {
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
