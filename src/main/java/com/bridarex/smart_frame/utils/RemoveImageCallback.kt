/*
 * Reports whether a cloud album image removal succeeded. Code 1 gives true and any other code
 * false; a transport error gives a toast and false, and 500713 opens login with no answer.
 */
package com.bridarex.smart_frame.utils

import androidx.appcompat.app.AppCompatActivity
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.util.JsonCallback
import java.io.IOException
import okhttp3.Call

class RemoveImageCallback(
    private val activity: AppCompatActivity,
    private val onResult: (Boolean) -> Unit
) : JsonCallback<BaseBean>() {
    override fun onError(call: Call, e: IOException) {
        HttpUtils.showFailedToast(activity)
        onResult(false)
    }

    override fun onSuccess(p0: BaseBean?) {
        // A null body only shows the failure toast.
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
