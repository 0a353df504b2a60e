/*
 * Delivers one AlbumLibData page, of which only data.rows reaches onResult on code 1. Other codes
 * call onFailed without a toast, transport errors toast and call onFailed, and 500713 opens login.
 */
package com.bridarex.smart_frame.utils

import androidx.appcompat.app.AppCompatActivity
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.smart_frame.data.AlbumLibData
import com.bridarex.smart_frame.data.SmartFrameAlbumData
import java.io.IOException
import okhttp3.Call

class LibraryImagesCallback(
    private val activity: AppCompatActivity,
    private val onResult: (List<SmartFrameAlbumData>) -> Unit,
    private val onFailed: () -> Unit
) : JsonCallback<AlbumLibData>() {
    override fun onError(call: Call, e: IOException) {
        HttpUtils.showFailedToast(activity)
        onFailed()
    }

    override fun onSuccess(p0: AlbumLibData?) {
        // An empty reply shows the toast without calling onResult or onFailed.
        if (p0 == null) {
            HttpUtils.showFailedToast(activity)
            return
        }
        when (p0.is_success) {
            500713 -> HttpUtils.navigateToLogin(activity)
            1 -> {
                onResult(p0.data.rows)
            }

            else -> onFailed()
        }
    }
}
