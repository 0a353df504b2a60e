/*
 * Delivers the cloud album list from a SmartFrameAlbum reply. Code 1 passes p0.data to onResult
 * and other codes call onFailed without a toast. A transport error shows a toast and calls
 * onFailed, and 500713 opens login.
 */
package com.bridarex.smart_frame.utils

import androidx.appcompat.app.AppCompatActivity
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.smart_frame.data.SmartFrameAlbum
import com.bridarex.smart_frame.data.SmartFrameAlbumData
import java.io.IOException
import okhttp3.Call

class ImagesCallback(
    private val activity: AppCompatActivity,
    private val onResult: (List<SmartFrameAlbumData>) -> Unit,
    private val onFailed: () -> Unit
) : JsonCallback<SmartFrameAlbum>() {
    override fun onError(call: Call, e: IOException) {
        HttpUtils.showFailedToast(activity)
        onFailed()
    }

    override fun onSuccess(p0: SmartFrameAlbum?) {
        // A null body shows the toast but calls neither lambda.
        if (p0 == null) {
            HttpUtils.showFailedToast(activity)
            return
        }
        when (p0.is_success) {
            500713 -> HttpUtils.navigateToLogin(activity)
            1 -> onResult(p0.data)
            else -> onFailed()
        }
    }
}
