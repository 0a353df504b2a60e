/*
 * Unwraps a SmartDeviceInfo reply and hands its data to onSuccess only when is_success is 1 and
 * data is present. Code 500713 opens login. Every other outcome ends in a failure toast, and the
 * caller is not notified.
 */
package com.bridarex.smart_frame.utils

import androidx.appcompat.app.AppCompatActivity
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.smart_frame.data.SmartDeviceInfo
import com.bridarex.smart_frame.data.SmartDeviceInfoData
import java.io.IOException
import okhttp3.Call

class DeviceInfoCallback(
    private val activity: AppCompatActivity,
    private val onSuccess: (SmartDeviceInfoData) -> Unit
) : JsonCallback<SmartDeviceInfo>() {
    override fun onError(call: Call, e: IOException) {
        HttpUtils.showFailedToast(activity)
    }

    override fun onSuccess(p0: SmartDeviceInfo?) {
        if (p0 == null) {
            HttpUtils.showFailedToast(activity)
            return
        }
        when (p0.is_success) {
            500713 -> HttpUtils.navigateToLogin(activity)
            // Both checks must pass before onSuccess runs, because the lambda takes a non-null
            // SmartDeviceInfoData.
            1 -> {
                val data = p0.data
                if (data == null) {
                    HttpUtils.showFailedToast(activity)
                } else {
                    onSuccess(data)
                }
            }

            else -> HttpUtils.showFailedToast(activity)
        }
    }
}
