/*
 * Parses a user-phone response and routes it to onSuccess, the login page or onFailed. It runs on
 * the caller's coroutine context, with no dispatcher switch.
 */
package com.bridarex.vip.http

import com.google.gson.Gson
import com.bridarex.vip.data.UserPhoneData
import com.bridarex.vip.data.UserPhoneInfo
import okhttp3.Response

suspend fun getPhoneByUserIdsOnResponse (response: Response, onSuccess: (List<UserPhoneInfo>) -> Unit, onFailed: () -> Unit) {
    try {
        // A null body returns without invoking either callback.
        val body = response.body ?: return
        // This blocking read happens on whatever dispatcher the caller uses.
        val jsonStr = body.string()
        val gson = Gson()
        val userPhone = gson.fromJson(jsonStr, UserPhoneData::class.java)
        when (userPhone.is_success) {
            1 -> { // 请求成功
                onSuccess(userPhone.data)
            }
            500713 -> { // Token 无效
                HttpUtils.openLoginPage()
            }
            else -> {
                onFailed()
            }
        }
        body.close()
    } catch (e: Exception) {
        // This also catches exceptions thrown by onSuccess.
        onFailed()
    }
}
