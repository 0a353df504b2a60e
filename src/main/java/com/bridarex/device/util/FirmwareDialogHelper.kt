/*
 * Asks the server for prompt-box entries for the phone number saved in SpUtils, at most once per
 * throttle window per device type, and reports each entry whose condition matches.
 * checkAndShowPrompt posts the request and records the request time. FirmwareUpdateCallback
 * receives the parsed FirmWareUpdateBean and hands its data to showMatchingPopups. That method
 * tests each entry against the firmware version, app version code, OS release, a server phone flag
 * or the device type. Each matching entry produces its own onShowDialog call, so one response can
 * trigger several dialogs.
 */
package com.bridarex.device.util

import app.config.ServerConfig

import android.content.Context
import android.os.Build
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.TimeUtils
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.FirmWareUpdateBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.HashMap

object FirmwareDialogHelper {
    fun checkAndShowPrompt(
        context: Context,
        deviceType: Int,
        babyVersion: String,
        deviceId: String,
        onShowDialog: (deviceId: String, title: String, watchCountdown: Int?, img: String) -> Unit
    ) {
        // The key includes the device type, so each type keeps its own last-request time and is
        // throttled on its own.
        val timeKey = "Device_${deviceType}_StartMills"
        val startMills = SpUtils.getLong(context, timeKey)
        val phone = SpUtils.getString(context, "PHONE")
        // The span is startMills minus now, in whole hours, so it is negative for past times; a
        // request 13 hours ago gives -13 and passes the check below.
        val time = TimeUtils.getTimeSpanByNow(startMills, 3600 * 1000)
        // at most one request every 12 hours per device type
        if (!phone.isNullOrEmpty() && time <= -12) {
            val url = ServerConfig.getServerPath("bind/prompt/box/getPromptBoxData", 0)
            val params = HashMap<String, String>()
            params["phone"] = phone

            OkHttp3Utils.getInstance()
                .postSigned(
                    url,
                    params,
                    FirmwareUpdateCallback(context, babyVersion, deviceType, deviceId, onShowDialog)
                )

            // The time is saved as soon as the request is posted, not when it succeeds, so a
            // failed request still starts a new window.
            SpUtils.putLong(context, timeKey, TimeUtils.getNowMills())
        }
    }

    /**
     * Dispatches on popupType, and any type other than 0 to 4 is ignored; deviceType arrives here
     * as a string so it can be compared with the server's fields.
     */
    private fun showMatchingPopups(
        context: Context,
        babyVersion: String,
        deviceType: String,
        deviceId: String,
        bean: FirmWareUpdateBean,
        onShowDialog: (deviceId: String, title: String, watchCountdown: Int?, img: String) -> Unit
    ) {
        for (item in bean.data) {
            when (item.popupType) {
                0 -> {
                    if (item.deviceType == deviceType) {
                        // Only the part before the first slash is used, so "125/3" is compared as
                        // 125; a value that is still not an integer makes checkCondition return
                        // false.
                        val currentVersion = if (babyVersion.contains("/")) {
                            babyVersion.substring(0 until babyVersion.indexOf("/"))
                        } else {
                            babyVersion
                        }
                        val ifCondition = item.ifcondition
                        val popupCondition = item.popupCondition
                        // The current version is the left operand: ifcondition "1" with current
                        // 120 and popupCondition "125" tests 120 < 125, which is true, so the
                        // dialog is shown.
                        if (checkCondition(ifCondition, currentVersion, popupCondition)) {
                            val watchCountdown: Int? = item.watchCountdown
                            onShowDialog(deviceId, item.title, watchCountdown, item.img)
                        }
                    }
                }
                1 -> {
                    val currentVersion = AppUtils.getAppVersionCode(context.packageName).toString()
                    try {
                        // popupCondition holds a JSON object here; bad JSON or a missing "android"
                        // key throws JSONException, and only this entry is skipped.
                        val android =
                            JSONObject(item.popupCondition).getString("android")
                        if (checkCondition(item.ifcondition, currentVersion, android)) {
                            val watchCountdown: Int? = item.watchCountdown
                            onShowDialog(deviceId, item.title, watchCountdown, item.img)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                2 -> {
                    try {
                        val android = JSONObject(item.popupCondition).getString("android")
                        // A release with dots, such as "8.1.0", cannot be parsed as an integer, so
                        // checkCondition returns false for it; a plain "13" is compared normally.
                        val currentVersion =
                            Build.VERSION.RELEASE
                        if (checkCondition(item.ifcondition, currentVersion, android)) {
                            val watchCountdown: Int? = item.watchCountdown
                            onShowDialog(deviceId, item.title, watchCountdown, item.img)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                3 -> {
                    // The phone match is decided by the server and only read here.
                    if (item.isMatchPhone) {
                        val watchCountdown: Int? = item.watchCountdown
                        onShowDialog(deviceId, item.title, watchCountdown, item.img)
                    }
                }
                4 -> {
                    val devices = item.popupCondition
                    // The device type must appear as a whole number in the condition text.
                    if (Regex("(?<!\\d)${Regex.escape(deviceType)}(?!\\d)").containsMatchIn(devices)) {
                        val watchCountdown: Int? = item.watchCountdown
                        onShowDialog(deviceId, item.title, watchCountdown, item.img)
                    }
                }
            }

        }
    }

    /**
     * Compares both versions as integers: 1 <, 2 <=, 3 >, 4 >=, 5 ==.
     * Any other condition or a parse failure gives false.
     */
    private fun checkCondition(
        ifCondition: String,
        oldVersion: String,
        newVersion: String
    ): Boolean {
        return try {
            when (ifCondition) {
                "1" -> {
                    oldVersion.toInt() < newVersion.toInt()
                }
                "2" -> {
                    oldVersion.toInt() <= newVersion.toInt()
                }
                "3" -> {
                    oldVersion.toInt() > newVersion.toInt()
                }
                "4" -> {
                    oldVersion.toInt() >= newVersion.toInt()
                }
                "5" -> {
                    oldVersion.toInt() == newVersion.toInt()
                }
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Carries the request arguments so the response can be matched against the same device;
     * deviceType is converted to a string only when the matching starts.
     */
    private class FirmwareUpdateCallback(
        private val context: Context,
        private val babyVersion: String,
        private val deviceType: Int,
        private val deviceId: String,
        private val onShowDialog: (deviceId: String, title: String, watchCountdown: Int?, img: String) -> Unit
    ) : JsonCallback<FirmWareUpdateBean>() {
        override fun onSuccess(bean: FirmWareUpdateBean?) {
            if (bean == null) return

            // 500713 sends the user to login, 1 with a non-empty data list runs the matching, and
            // any other code is ignored.
            when (bean.is_success) {
                500713 -> {
                    Router.jumpToLogin(context, true, true)
                }
                1 -> {
                    if (bean.data.isNotEmpty()) {
                        showMatchingPopups(
                            context,
                            babyVersion,
                            deviceType.toString(),
                            deviceId,
                            bean,
                            onShowDialog
                        )
                    }
                }
            }
        }

        override fun onError(call: Call, e: IOException) {

        }
    }
}
