/*
 * Sends two user-service requests through the shared OkHttp3Utils client: an SMS verification code
 * request and a login. Each one reports its outcome through lambdas that the caller passes in.
 * Each method builds a string parameter map and posts it. In the OkHttp callback, it then starts a
 * coroutine on Dispatchers.IO from a new MainScope, so the caller's lambdas run on a background
 * thread, not the main thread. sendVerify parses the reply itself, while login hands the raw body
 * text to the caller to parse.
 */
package com.bridarex.login_auth.http

import android.content.Context
import app.config.ServerConfig
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.login_auth.R
import com.bridarex.login_auth.data.Captcha
import com.bridarex.login_auth.data.Send
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object HttpUtils {

    /**
     * Every endpoint is appended to this prefix, so sendVerify posts to ServerConfig.baseUrl
     * followed by user/sms/sendVerify.
     */
    private val baseUrl: String = ServerConfig.baseUrl + "user/"

    private fun navigateToLogin() {
        // Uses the application context from Utils.getApp(), so no Activity is needed to start the
        // jump.
        Router.jumpToLogin(Utils.getApp(), true, true)
    }

    fun sendVerify(
        context: Context,
        phone: String?,
        type: Int,
        captcha: Captcha,
        onSuccess: () -> Unit,
        onFailed: (errorMessage: String) -> Unit
    ) {
        val url = "${baseUrl}sms/sendVerify"
        // Null captcha fields and a null phone are sent as empty strings, so all seven keys are
        // always present.
        val params = HashMap<String, String>().apply {
            put("lotNumber", captcha.lot_number ?: "")
            put("captchaId", captcha.captcha_id ?: "")
            put("captchaOutput", captcha.captcha_output ?: "")
            put("passToken", captcha.pass_token ?: "")
            put("genTime", captcha.gen_time ?: "")
            put("phone", phone ?: "")
            put("type", type.toString())
        }

        OkHttp3Utils.getInstance().postWithParams(url, params, 1, true, object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                MainScope().launch(Dispatchers.IO) {
                    // The caller gets a localized generic message, not the IOException text.
                    onFailed.invoke(
                        context.resources.getString(R.string.failed_to_get_data)
                    )
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                MainScope().launch(Dispatchers.IO) {
                    try {
                        // A null body ends the coroutine without calling either lambda.
                        val body = response.body ?: return@launch
                        val result = Gson().fromJson(body.string(), Send::class.java)
                        // 500713 sends the user back to login
                        if (500713 == result.`is_success`) {
                            // For this code, neither onSuccess nor onFailed is called.
                            navigateToLogin()
                        } else if (1 == result.`is_success`) {
                            onSuccess.invoke()
                        } else {
                            // Any is_success value other than 500713 or 1 passes the server's msg
                            // to onFailed.
                            onFailed.invoke(result.msg)
                        }
                        body.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        onFailed.invoke(
                            context.resources.getString(R.string.failed_to_get_data)
                        )
                    }
                }
            }
        })
    }

    fun login(
        context: Context,
        phone: String,
        pwd: String,
        pushToken: String,
        code: String,
        onSuccess: (String) -> Unit,
        onFailed: () -> Unit
    ) {
        val url = "${baseUrl}api/auth/v1/v2/login"
        val params = HashMap<String, String>().apply {
            put("phone", phone)
            put("pwd", pwd)
            put("phoneType", "0")
            put("channel", "oss")
            // An empty push token or code leaves that key out of the request rather than sending
            // it empty.
            if (pushToken.isNotEmpty()) put("registerId", pushToken)
            if (code.isNotEmpty()) put("code", code)
            // Device model and Android ID are sent on every login.
            put("model", ScreenUtils.getDeviceInfo())
            put("uniqueDevice", ScreenUtils.getAndroidId(context))
        }

        OkHttp3Utils.getInstance().postWithParams(url, params, 1, true, object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                MainScope().launch(Dispatchers.IO) {
                    onFailed.invoke()
                }
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // With a null body, neither onSuccess nor onFailed is called.
                response.body?.let {
                    MainScope().launch(Dispatchers.IO) {
                        // Only an IOException while reading the body counts as failure; the body
                        // is closed first, then onFailed runs.
                        val text = try {
                            it.string()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            it.close()
                            onFailed.invoke()
                            return@launch
                        }
                        // Any readable body goes to onSuccess whatever the server reported, so the
                        // caller must check the text for error replies.
                        onSuccess.invoke(text)
                        it.close()
                    }
                }
            }
        })
    }

}
