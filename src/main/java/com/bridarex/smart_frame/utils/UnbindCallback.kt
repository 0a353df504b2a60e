/*
 * Reports a device unbind through onSucceeded on code 1, and through onFailed plus a failure toast
 * on a transport error, an empty reply or any other code. Code 500713 opens login with neither
 * lambda called.
 */
package com.bridarex.smart_frame.utils

import androidx.appcompat.app.AppCompatActivity
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.util.JsonCallback
import java.io.IOException
import okhttp3.Call

class UnbindCallback(
    private val onFailed: () -> Unit,
    private val activity: AppCompatActivity,
    private val onSucceeded: () -> Unit
) : JsonCallback<BaseBean>() {
    /**
     * This override takes a nullable Call and IOException, unlike the sibling callbacks; neither
     * is used.
     */
    override fun onError(call: Call?, e: IOException?) {
        onFailed()
        HttpUtils.showFailedToast(activity)
    }

    override fun onSuccess(p0: BaseBean?) {
        if (p0 == null) {
            onFailed()
            HttpUtils.showFailedToast(activity)
            return
        }
        when (p0.is_success) {
            500713 -> HttpUtils.navigateToLogin(activity)
            1 -> onSucceeded()
            else -> {
                onFailed()
                HttpUtils.showFailedToast(activity)
            }
        }
    }
}
