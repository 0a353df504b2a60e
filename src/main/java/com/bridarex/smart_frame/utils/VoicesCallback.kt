/*
 * Filters the voice list from a SmartFrameVoice reply down to recent items before handing it to
 * onResult, treating duration as a window in hours. Transport errors show a toast and call
 * onFailed, and other codes call onFailed. Code 500713 opens login, and a null body only shows the
 * toast.
 */
package com.bridarex.smart_frame.utils

import androidx.appcompat.app.AppCompatActivity
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.smart_frame.data.SmartFrameVoice
import com.bridarex.smart_frame.data.SmartFrameVoiceData
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import okhttp3.Call

class VoicesCallback(
    private val activity: AppCompatActivity,
    private val onResult: (List<SmartFrameVoiceData>) -> Unit,
    private val onFailed: () -> Unit,
    private val duration: Int
) : JsonCallback<SmartFrameVoice>() {
    override fun onError(call: Call, e: IOException) {
        HttpUtils.showFailedToast(activity)
        onFailed()
    }

    override fun onSuccess(p0: SmartFrameVoice?) {
        if (p0 == null) {
            HttpUtils.showFailedToast(activity)
            return
        }
        when (p0.is_success) {
            500713 -> HttpUtils.navigateToLogin(activity)
            1 -> {
                // keep only voices uploaded less than `duration` hours ago
                val list = mutableListOf<SmartFrameVoiceData>()
                p0.data.forEach { data ->
                    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                    // uploadTime must match yyyy-MM-dd HH:mm:ss; otherwise parse throws out of
                    // onSuccess and onResult is not called.
                    val dateTime = LocalDateTime.parse(data.uploadTime, formatter)
                    val now = LocalDateTime.now()
                    // With duration 12, a voice uploaded at 09:00 is kept until 21:00 the same
                    // day. At exactly 21:00, isAfter is false and the voice is dropped.
                    val isAfter = dateTime.plusHours(duration.toLong()).isAfter(now)
                    if (isAfter)
                        list += data
                }
                onResult(list)
            }

            else -> onFailed()
        }
    }
}
