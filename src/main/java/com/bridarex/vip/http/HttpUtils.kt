package com.bridarex.vip.http

import android.content.Context

import com.google.gson.Gson
import com.bridarex.vip.data.Base
import com.bridarex.vip.data.UserPhoneInfo
import com.bridarex.vip.data.UserPhoneInfos
import com.bridarex.vip.data.UserVip
import com.bridarex.vip.data.UserVipData

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Each callback parses the JSON body into its own type, then dispatches on is_success. Caller
 * callbacks and redirects are posted to Dispatchers.Main.
 */
object HttpUtils {

    /**
     * 获取用户会员状态
     */
    class GetVipStatusCallback(private val onFailed: () -> Unit, private val onSuccess: (data: UserVipData?) -> Unit) : Callback {
        /**
         * OkHttp calls onFailure on its own thread, so onFailed is posted to the main thread.
         */
        override fun onFailure(call: Call, e: IOException) {
            MainScope().launch(Dispatchers.Main) {
                onFailed()
            }
        }

        override fun onResponse(call: Call, response: Response) {
            MainScope().launch(Dispatchers.Main) {
                try {
                    // With a null body, neither onSuccess nor onFailed is called.
                    val body = response.body ?: return@launch
                    // string() consumes the body, so it can be read only once.
                    val json = body.string()
                    val result = Gson().fromJson(json, UserVip::class.java)
                    // Only 1 counts as success. 500713 calls redirectToLogin without calling
                    // onFailed, and any other code fails.
                    when (result.is_success) {
                        1 -> {
                            onSuccess(result.data)
                        }

                        500713 -> {
                            redirectToLogin()
                        }

                        else -> {
                            onFailed()
                        }
                    }
                    body.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    onFailed()
                }
            }
        }
    }

    /**
     * 根据用户ID获取手机号码
     */
    class GetPhoneByUserIdsCallback(private val onFailed: () -> Unit, private val onSuccess: (data: MutableList<UserPhoneInfo?>?) -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            MainScope().launch(Dispatchers.Main) {
                onFailed()
            }
        }

        override fun onResponse(call: Call, response: Response) {
            MainScope().launch(Dispatchers.Main) {
                try {
                    // With a null body, neither onSuccess nor onFailed is called.
                    val body = response.body ?: return@launch
                    val json = body.string()
                    val result = Gson().fromJson(json, UserPhoneInfos::class.java)
                    when (result.is_success) {
                        1 -> {
                            onSuccess(result.data)
                        }

                        500713 -> {
                            redirectToLogin()
                        }

                        else -> {
                            onFailed()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    onFailed()
                }
            }
        }
    }

    /**
     * Parsing runs on the OkHttp thread and only the dispatch is posted to the main thread.
     * Failures go to handleFailure(context) rather than a caller lambda.
     */
    class InviteBitchFriendsCallback(private val context: Context, private val onSuccess: () -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            MainScope().launch(Dispatchers.Main) {
                handleFailure(context)
            }
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                // With a null body, this returns without calling onSuccess or handleFailure.
                val body = response.body ?: return
                val json = body.string()
                val result = Gson().fromJson(json, Base::class.java)
                MainScope().launch(Dispatchers.Main) {
                    when (result.is_success) {
                        1 -> {
                            onSuccess()
                        }

                        500713 -> {
                            redirectToLogin()
                        }

                        else -> {
                            handleFailure(context)
                        }
                    }
                }
                // result is already parsed, so closing here does not affect the posted dispatch.
                body.close()
            } catch (e: Exception) {
                e.printStackTrace()
                MainScope().launch(Dispatchers.Main) {
                    handleFailure(context)
                }
            }
        }
    }

    class InviteBatchPushMessageCallback(private val context: Context, private val onSuccess: () -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            MainScope().launch(Dispatchers.Main) {
                handleFailure(context)
            }
        }

        /**
         * Same flow as InviteBitchFriendsCallback: parse here, dispatch on the main thread.
         */
        override fun onResponse(call: Call, response: Response) {
            try {
                val body = response.body ?: return
                val json = body.string()
                val result = Gson().fromJson(json, Base::class.java)
                MainScope().launch(Dispatchers.Main) {
                    when (result.is_success) {
                        1 -> {
                            onSuccess()
                        }

                        500713 -> {
                            redirectToLogin()
                        }

                        else -> {
                            handleFailure(context)
                        }
                    }
                }
                body.close()
            } catch (e: Exception) {
                e.printStackTrace()
                MainScope().launch(Dispatchers.Main) {
                    handleFailure(context)
                }
            }
        }
    }

}
