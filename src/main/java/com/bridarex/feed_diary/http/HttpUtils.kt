/*
 * Sends signed GET and POST requests to an order endpoint built from ServerConfig.baseUrl plus a
 * type path, and flattens a RecordData into the string parameters those requests carry. Both
 * senders read the response body on the OkHttp callback thread, then post parsing and every
 * callback to the main looper. A body whose is_success equals 500713 opens the login route instead
 * of reaching onSuccess; any other body is handed back as the raw string. After a successful POST,
 * widget refresh broadcasts follow, chosen from the babyId and id parameters and the type path.
 */
package com.bridarex.feed_diary.http

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.config.ServerConfig
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.feed_diary.data.DiaryBaseData
import com.bridarex.feed_diary.data.RecordData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

object HttpUtils {
    /**
     * This is a getter, so the URL is rebuilt from ServerConfig.baseUrl on every request rather
     * than fixed at first use.
     */
    private val orderUrl get() = ServerConfig.baseUrl + "order"

    /**
     * Only non-empty fields are copied, so blank fields are left out of the request instead of
     * being sent as empty values. For example, a record with just babyId and type set yields a
     * two-entry map, and its keys match the RecordData property names.
     */
    fun toParams(recordData: RecordData): HashMap<String, String> {
        val map = java.util.HashMap<String, String>()
        if (recordData.userId.isNotEmpty()) {
            map["userId"] = recordData.userId
        }
        if (recordData.lastUpdateUserId.isNotEmpty()) {
            map["lastUpdateUserId"] = recordData.lastUpdateUserId
        }
        if (recordData.mId.isNotEmpty()) {
            map["mId"] = recordData.mId
        }
        if (recordData.babyId.isNotEmpty()) {
            map["babyId"] = recordData.babyId
        }
        if (recordData.type.isNotEmpty()) {
            map["type"] = recordData.type
        }
        if (recordData.startTime.isNotEmpty()) {
            map["startTime"] = recordData.startTime
        }
        if (recordData.endTime.isNotEmpty()) {
            map["endTime"] = recordData.endTime
        }
        if (recordData.babyFood.isNotEmpty()) {
            map["babyFood"] = recordData.babyFood
        }
        if (recordData.value.isNotEmpty()) {
            map["value"] = recordData.value
        }
        if (recordData.leftDuration.isNotEmpty()) {
            map["leftDuration"] = recordData.leftDuration
        }
        if (recordData.rightDuration.isNotEmpty()) {
            map["rightDuration"] = recordData.rightDuration
        }
        if (recordData.shape.isNotEmpty()) {
            map["shape"] = recordData.shape
        }
        if (recordData.diapersState.isNotEmpty()) {
            map["diapersState"] = recordData.diapersState
        }
        if (recordData.shitColor.isNotEmpty()) {
            map["shitColor"] = recordData.shitColor
        }
        if (recordData.shitSize.isNotEmpty()) {
            map["shitSize"] = recordData.shitSize
        }
        if (recordData.temperature.isNotEmpty()) {
            map["temperature"] = recordData.temperature
        }
        if (recordData.urinationColor.isNotEmpty()) {
            map["urinationColor"] = recordData.urinationColor
        }
        if (recordData.height.isNotEmpty()) {
            map["height"] = recordData.height
        }
        if (recordData.weight.isNotEmpty()) {
            map["weight"] = recordData.weight
        }
        if (recordData.title.isNotEmpty()) {
            map["title"] = recordData.title
        }
        if (recordData.img.isNotEmpty()) {
            map["img"] = recordData.img
        }
        if (recordData.remarks.isNotEmpty()) {
            map["remarks"] = recordData.remarks
        }
        return map
    }

    fun sendGet(
        type: String,
        params: HashMap<String, String>,
        onSuccess: (String) -> Unit,
        onFailure: (Exception) -> Unit,
        onTokenExpire: (() -> Unit)? = null
    ) {
        // Appending the empty string adds nothing, and type is joined straight onto orderUrl, so a
        // path such as "/feed/baby/..." must supply its own leading slash.
        OkHttp3Utils.getInstance().getSignedWithFlag(orderUrl + "" + type, params, true, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Callbacks are posted to the main thread, where the callers touch their views.
                Handler(Looper.getMainLooper()).post {
                    onFailure(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, off the main thread; use() closes it once it has been read.
                val body = runCatching { response.body?.use { it.string() } }
                Handler(Looper.getMainLooper()).post {
                    try {
                        // getOrThrow rethrows a body read error here so the catch below reports
                        // it. A null body skips the let block, so neither onSuccess nor onFailure
                        // runs.
                        body.getOrThrow()?.let { responseString ->
                            val diaryBaseData =
                                Gson().fromJson(responseString, DiaryBaseData::class.java)
                            // When is_success equals 500713, the login route opens and
                            // onTokenExpire, if given, runs in place of onSuccess. Any other value
                            // still goes to onSuccess with the raw body.
                            if (diaryBaseData.is_success == 500713) {
                                Router.jumpToLogin(Utils.getApp(), true, true)
                                onTokenExpire?.invoke()
                            } else {
                                onSuccess(responseString)
                            }
                        }
                    } catch (e: Exception) {
                        // Gson parse errors and exceptions thrown by onSuccess itself also land
                        // here and are reported through onFailure.
                        e.printStackTrace()
                        onFailure(e)
                    }
                }
            }
        })
    }

    /**
     * Follows the same flow as sendGet but has no onTokenExpire hook; context is needed only for
     * the widget broadcasts sent after success.
     */
    fun sendPost(
        context: Context,
        type: String,
        params: HashMap<String, String>,
        onSuccess: (String) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        OkHttp3Utils.getInstance()
            .postSignedWithFlag(orderUrl + "" + type, params, true, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Handler(Looper.getMainLooper()).post {
                        onFailure(e)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val body = runCatching { response.body?.use { it.string() } }
                    Handler(Looper.getMainLooper()).post {
                        try {
                            body.getOrThrow()?.let { responseString ->
                                val diaryBaseData =
                                    Gson().fromJson(responseString, DiaryBaseData::class.java)
                                // On 500713 only the login route runs, and none of the caller's
                                // callbacks is invoked.
                                if (diaryBaseData.is_success == 500713) {
                                    Router.jumpToLogin(Utils.getApp(), true, true)
                                } else {
                                    onSuccess(responseString)
                                    // 立即刷新状态数据
                                    val babyId = params["babyId"]
                                    // The feed refresh is broadcast only when the request carried
                                    // a non-empty babyId parameter.
                                    if (!babyId.isNullOrEmpty()) {
                                        sendWidgetBroadcast(context, babyId ?: "", "com.bridarex.widget.ACTION_REFRESH_FEED")
                                    }
                                    // 刷新宝宝信息
                                    if (type.startsWith("/feed/baby/")) {
                                        // For "/feed/baby/" paths the baby refresh is sent even
                                        // without an id parameter, carrying an empty babyId extra.
                                        // Both broadcasts can fire for one request.
                                        val editedBabyId = params["id"] ?: ""
                                        sendWidgetBroadcast(context, editedBabyId, "com.bridarex.widget.ACTION_REFRESH_BABY")
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Failures from parsing, onSuccess or a broadcast all end here, so
                            // onFailure can follow an onSuccess call that already ran.
                            e.printStackTrace()
                            onFailure(e)
                        }
                    }
                }
            })
    }

    /**
     * 发送带有宝宝 ID 的广播，以便 Widget 可以刷新特定宝宝的数据
     */
    private fun sendWidgetBroadcast(context: Context, babyId: String, action: String) {
        val intent = Intent()
        intent.action = action
        // The explicit component limits delivery to the NavigationWidget class inside this app's
        // own package.
        intent.component = ComponentName(context.packageName, "com.bridarex.widget.provider.NavigationWidget")
        intent.putExtra("babyId", babyId)
        context.sendBroadcast(intent)
    }
}
