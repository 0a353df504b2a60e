/*
 * Reports device access and intercom events to the server, and fetches a device's access record
 * list, both through signed OkHttp posts. accessDevice throttles reports with an MMKV timestamp
 * kept per device and commit type. It then reads the user id and phone from SpUtils on an IO
 * coroutine and passes them to uploadAccessLog, which picks the endpoint from the remarks value.
 * fetchAccessRecords posts the device id, and AccessRecordCallback routes the reply to the
 * caller's success or failed lambda. Both callbacks call Router.jumpToLogin when the result code
 * is 500713.
 */
package com.bridarex.device.util

import com.bridarex.baselib.util.ScreenUtils

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import com.bridarex.baselib.R
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device.data.AccessRecord
import com.tencent.mmkv.MMKV
import app.config.ServerConfig
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.launch
import okhttp3.Call

object DeviceAccessUtils {
    /**
     * commitType is also sent as remarks; only the default value "accessDevice" selects the
     * connectSave endpoint, and any other string goes to intercomSave.
     */
    fun accessDevice(
        activity: AppCompatActivity,
        deviceId: String,
        deviceType: Int,
        originalUid: String,
        commitType: String = "accessDevice",
    ) {
        // The key joins the device id and commit type, so each pair is throttled on its own; for
        // example, device "A1" with the default type uses "access_device_tag_A1_accessDevice".
        val eventId = "access_device_tag_${deviceId}_${commitType}"
        // With no stored value, the default of 0 makes the gap huge, so the first report for a key
        // always passes.
        val lastTime = MMKV.defaultMMKV().decodeLong(eventId)
        val currentTime = System.currentTimeMillis()
        // 同一设备同一类型一分钟内只上报一次
        if (currentTime - lastTime < 60 * 1000) {
            return
        }
        // The timestamp is saved before the upload starts, so a failed upload still blocks reports
        // for a minute: a report at 0 ms blocks a call at 59,999 ms and allows one at 60,000 ms.
        MMKV.defaultMMKV().encode(eventId, currentTime)
        // lifecycleScope ties the coroutine to the activity, so SpUtils is not read once the
        // activity is destroyed.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val userId = SpUtils.getString(activity, "USERUID")
            val phone = SpUtils.getString(activity, "PHONE")
            uploadAccessLog(activity, deviceId, deviceType.toString(), originalUid, userId!!, phone!!, commitType)
        }
    }

    //上报接入门铃等日志
    private fun uploadAccessLog(
        activity: AppCompatActivity,
        deviceId: String,
        deviceType: String,
        originalUid: String,
        userId: String,
        phone: String,
        remarks: String,
    ) {
        val path = if (remarks == "accessDevice") {
            "event/operation/log/connectSave"
        } else {
            "event/operation/log/intercomSave"
        }
        val url = ServerConfig.baseUrl + path
        val params = HashMap<String, String>()
        params["deviceId"] = deviceId
        params["deviceType"] = deviceType
        params["originalUid"] = originalUid
        // originalPhone is always sent as an empty string; the caller's phone goes in "phone".
        params["originalPhone"] = ""
        params["phone"] = phone
        params["userId"] = userId
        params["model"] = ScreenUtils.getDeviceInfo()
        params["appVersion"] = "${ScreenUtils.getAppVersionName()}(${ScreenUtils.getAppVersionCode()})"
        params["remarks"] = remarks
        // The pattern and the device's default time zone make the client-side createTime, e.g.
        // "2024-01-05 09:30:00" style text.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        val formattedDate = formatter.format(Date(System.currentTimeMillis()))
        params["createTime"] = formattedDate
        OkHttp3Utils.getInstance().postSigned(url, params, AccessLogCallback(activity))
    }

    /**
     * Network errors are ignored, and any result code other than 500713 has no effect, so a failed
     * upload is silent.
     */
    private class AccessLogCallback(private val activity: AppCompatActivity) : JsonCallback<BaseBean>() {
        override fun onError(call: Call, e: IOException) {
        }

        override fun onSuccess(m: BaseBean?) {
            if (m == null) {
                return
            }
            if (500713 == m.is_success) {
                Router.jumpToLogin(activity, true, true)
            }
        }
    }

    //获取设备对应的记录列表
    fun fetchAccessRecords(activity: AppCompatActivity, deviceId: String, success: (AccessRecord) -> Unit, failed: () -> Unit) {
        // The reply is handled by AccessRecordCallback, which calls exactly one of success or
        // failed unless the body is null or the code is 500713.
        val url = ServerConfig.baseUrl + "event/operation/log/getRecordLists"
        val params = HashMap<String, String>()
        params["deviceId"] = deviceId
        OkHttp3Utils.getInstance().postSigned(url, params, AccessRecordCallback(activity, success, failed))
    }

    /**
     * failed runs after a load-failed toast on network errors and on any code other than 1 or
     * 500713; a null body calls neither lambda.
     */
    private class AccessRecordCallback(
        private val activity: AppCompatActivity,
        private val success: (AccessRecord) -> Unit,
        private val failed: () -> Unit,
    ) : JsonCallback<AccessRecord>() {
        override fun onError(call: Call, e: IOException) {
            showLoadFailedToast(activity)
            failed()
        }

        override fun onSuccess(m: AccessRecord?) {
            if (m == null) {
                return
            }
            if (500713 == m.`is_success`) {
                Router.jumpToLogin(activity, true, true)
            } else if (1 == m.`is_success`) {
                success(m)
            } else {
                showLoadFailedToast(activity)
                failed()
            }
        }
    }

    /**
     * Shared by both failure paths of AccessRecordCallback, so they show the same centred message.
     */
    private fun showLoadFailedToast(context: Context) {
        ToastUtil.showCenter(context, context.resources.getString(R.string.failed_to_get_data))
    }
}
