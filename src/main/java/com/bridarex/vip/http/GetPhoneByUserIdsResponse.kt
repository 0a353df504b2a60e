/*
 * Parses the response body as UserPhoneData and dispatches on is_success: 1 delivers the phone
 * list, 500713 opens the login page, and other codes or exceptions call onFailed.
 */
package com.bridarex.vip.http

import com.google.gson.Gson
import com.bridarex.vip.data.UserPhoneData
import com.bridarex.vip.data.UserPhoneInfo
import okhttp3.Response

fun getPhoneByUserIdsResponse(
    response: Response,
    onSuccess: (List<UserPhoneInfo>) -> Unit,
    onFailed: () -> Unit
) {
    try {
        // A null body returns silently and calls neither callback.
        val body = response.body ?: return
        val json = body.string()
        val userPhone = Gson().fromJson(json, UserPhoneData::class.java)
        when (userPhone.is_success) {
            1 -> onSuccess(userPhone.data)
            500713 -> HttpUtils.openLoginPage()
            else -> onFailed()
        }
        body.close()
    } catch (e: Exception) {
        onFailed()
    }
}
