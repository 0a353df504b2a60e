/*
 * Wraps the app's signed HTTP calls for the diary's warm-media records and liked-time data. Each
 * method builds a string parameter map, sends it through OkHttp3Utils and passes the outcome to
 * caller lambdas. The four order-service calls are POSTs whose replies arrive already parsed into
 * a bean, and they accept a reply only when is_success equals 1. The two event-service calls are
 * GETs that read and parse the raw body themselves. The user id comes from SpUtils under the key
 * USERUID for every call except the delete, and every caller callback runs on the main thread
 * through a new MainScope coroutine.
 */
package com.bridarex.time_diary.http

import android.content.Context
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseDataBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.time_diary.data.LikeData
import com.bridarex.time_diary.data.LikeMaterialData
import com.bridarex.time_diary.data.ObmeTixBean
import com.bridarex.time_diary.data.ObmeTixVideoHistoryBean
import app.config.ServerConfig
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import diary.LocalMediaManager

object HttpUtils {
    /**
     * Returns the object itself, so callers can reach the same single object in an instance style.
     */
    val instance: HttpUtils get() = this

    /**
     * Both base URLs are joined once, when the object is first initialised, so later changes to
     * ServerConfig.baseUrl do not reach these values.
     */
    private val orderUrl = ServerConfig.baseUrl + "order"
    private val eventUrl = ServerConfig.baseUrl + "event"

    fun getObmeTixList(context: Context?, isVideo: Boolean, onSuccess: (list: MutableList<ObmeTixBean.DataBean>) -> Unit) {
        val url = orderUrl + "/warm/findWarmVideo"
        val userId = SpUtils.getString(context, "USERUID")
        val params = hashMapOf<String, String>()
        // The server receives one comma-joined string: for user id u1 and shared ids u2 the value
        // is "u1,u2".
        params["userIds"] = "$userId,${LocalMediaManager.sharedOriginalUids}"
        params["warmVO"] = if (isVideo) "video" else "pic"
        OkHttp3Utils.getInstance().postSignedWithFlag(url, params, true, object : BaseCallback<ObmeTixBean>() {
            override fun onError(call: Call, e: IOException) {
                // nothing
            }

            override fun onSuccess(bean: ObmeTixBean?) {
                // Only a reply with is_success equal to 1 and a non-null data list reaches
                // onSuccess, and the caller gets a new MutableList copied from that data.
                if (bean != null && bean.is_success == 1) {
                    MainScope().launch(Dispatchers.Main) {
                        val list = bean.data
                        list?.let {
                            onSuccess(it.toMutableList())
                        }
                    }
                }
            }
        })
    }

    fun getObmeTixHistory(context: Context?, type: Int, isVideo: Boolean, onSuccess: (isEmpty: Boolean) -> Unit) {
        val url = orderUrl + "/warm/findHistoryVideo"
        val userId = SpUtils.getString(context, "USERUID")
        val params = hashMapOf<String, String>()
        params["createId"] = userId
        params["type"] = type.toString()
        params["warmVO"] = if (isVideo) "video" else "pic"
        OkHttp3Utils.getInstance().postSignedWithFlag(url, params, true, object : BaseCallback<ObmeTixVideoHistoryBean>() {
            override fun onError(call: Call, e: IOException) {
                // nothing
            }

            override fun onSuccess(bean: ObmeTixVideoHistoryBean?) {

                // onSuccess runs for every parsed reply here. isEmpty stays true when the bean is
                // null, is_success is not 1, or the data list is null or empty, and it becomes
                // false only for a successful reply with at least one entry.
                MainScope().launch(Dispatchers.Main) {
                    var isEmpty = true
                    if (bean != null && bean.is_success == 1) {
                        val list = bean.data
                        if (list != null && !list.isEmpty()) {
                            isEmpty = false
                        }
                    }
                    onSuccess(isEmpty)
                }
            }
        })
    }

    fun uploadObmeTixVideo(context: Context?, cover: String?, type: Int, video: String?, pic: String?, onSuccess: () -> Unit, onFailed: () -> Unit) {
        val url = orderUrl + "/warm/saveWarmVideo"
        val userId = SpUtils.getString(context, "USERUID")
        // The map allows null values because cover comes straight from the nullable argument and
        // is put into the map even when it is null.
        val params = hashMapOf<String, String?>()
        params["cover"] = cover
        params["createId"] = userId
        params["createTime"] = ScreenUtils.getCurrentDateTime()
        params["type"] = type.toString()
        // A secondary account posts under sharedOriginalUids and the main account under its own
        // id, while createId is always the current user.
        params["userIds"] = if (!LocalMediaManager.isMainAccount()) LocalMediaManager.sharedOriginalUids else userId
        if (!video.isNullOrEmpty()) {
            params["video"] = video
            params["warmVO"] = "video"
        }
        // This check runs after the video check. When both are non-empty, both fields are sent and
        // warmVO ends as "pic"; when neither is set, warmVO is left out.
        if (!pic.isNullOrEmpty()) {
            params["pic"] = pic
            params["warmVO"] = "pic"
        }
        OkHttp3Utils.getInstance().postSignedWithFlag(url, params, true, object : BaseCallback<BaseDataBean>() {
            override fun onError(call: Call, e: IOException) {
                MainScope().launch(Dispatchers.Main) {
                    onFailed.invoke()
                }
            }

            override fun onSuccess(bean: BaseDataBean?) {
                // onSuccess fires only when is_success is 1, while onFailed is tied to transport
                // errors reported through onError.
                if (bean != null && bean.is_success == 1) {
                    MainScope().launch(Dispatchers.Main) {
                        onSuccess.invoke()
                    }
                }
            }
        })
    }

    /**
     * No user id is read here: warmId alone picks the record, and warmVO tells the server which
     * media kind it is.
     */
    fun deleteObmeTixVideo(warmId: String, isVideo: Boolean, onSuccess: () -> Unit, onFailed: () -> Unit) {
        val url = orderUrl + "/warm/delWarmVideoById"
        val params = hashMapOf<String, String>()
        params["warmId"] = warmId
        params["warmVO"] = if (isVideo) "video" else "pic"
        OkHttp3Utils.getInstance().postSignedWithFlag(url, params, true, object : BaseCallback<BaseDataBean>() {
            override fun onError(call: Call, e: IOException) {
                MainScope().launch(Dispatchers.Main) {
                    onFailed.invoke()
                }
            }

            override fun onSuccess(bean: BaseDataBean?) {
                if (bean != null && bean.is_success == 1) {
                    MainScope().launch(Dispatchers.Main) {
                        onSuccess.invoke()
                    }
                }
            }
        })
    }

    /**
     * The time argument defaults to an empty string, which is still sent as a parameter.
     */
    fun requestTimeDiaryRecord(context: Context, pageNum: Int, pageSize: Int, time: String = "", onResponse: (baseData: LikeData) -> Unit, onFailure: () -> Unit) {
        val userId = SpUtils.getString(context, "USERUID")
        val url = eventUrl + "/pic/v2/getUserLikeData"
        val params = hashMapOf<String, String>()
        params["userId"] = userId
        params["pageNum"] = pageNum.toString()
        params["pageSize"] = kotlin.math.min(pageSize, 2).toString()
        params["time"] = time
        OkHttp3Utils.getInstance().getSignedWithFlag(url, params, true, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                MainScope().launch(Dispatchers.Main) {
                    onFailure.invoke()
                }
            }

            // The raw response is handled here instead of through BaseCallback. The body text is
            // read on the IO dispatcher, parsing happens on the main thread, and use closes the
            // body afterwards.
            override fun onResponse(call: Call, response: Response) {
                MainScope().launch(Dispatchers.Main) {
                    response.body?.use {
                        try {
                            val json = withContext(Dispatchers.IO) { it.string() }
                            // The JSON is parsed twice. The first pass, as TimeDiaryBaseData, only
                            // inspects is_success: when it is 500713 the user is sent to the login
                            // screen and no caller callback runs. Otherwise the same text is
                            // parsed again as LikeData.
                            val baseData = Gson().fromJson(json, TimeDiaryBaseData::class.java)
                            if (baseData.is_success == 500713) {
                                Router.jumpToLogin(Utils.getApp(), true, true)
                            } else {
                                val result = Gson().fromJson(json, LikeData::class.java)
                                onResponse.invoke(result)
                            }
                        } catch (e: Exception) {
                            // Any exception while reading or parsing, including malformed JSON, is
                            // reported through onFailure.
                            onFailure.invoke()
                        }
                    }
                }
            }
        })
    }

    fun requestObmeTixMaterial(context: Context, startTime: String, dataType: Int, onResponse: (baseData: LikeMaterialData?) -> Unit) {
        val userId = SpUtils.getString(context, "USERUID")
        val url = eventUrl + "/pic/getLikeTimeData"
        val params = hashMapOf<String, String>()
        params["userId"] = userId
        params["startTime"] = startTime
        params["dataType"] = dataType.toString()
        OkHttp3Utils.getInstance().getSignedWithFlag(url, params, true, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                MainScope().launch(Dispatchers.Main) {
                    // This method has no separate failure callback, so both transport failures and
                    // parse failures reach the caller as a null result.
                    onResponse.invoke(null)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                MainScope().launch(Dispatchers.Main) {
                    response.body?.use {
                        try {
                            val json = withContext(Dispatchers.IO) { it.string() }
                            // The same login check as in requestTimeDiaryRecord applies: code
                            // 500713 opens the login screen and leaves onResponse uncalled.
                            val baseData = Gson().fromJson(json, TimeDiaryBaseData::class.java)
                            if (baseData.is_success == 500713) {
                                Router.jumpToLogin(Utils.getApp(), true, true)
                            } else {
                                val result = Gson().fromJson(json, LikeMaterialData::class.java)
                                onResponse.invoke(result)
                            }
                        } catch (e: Exception) {
                            onResponse.invoke(null)
                        }
                    }
                }
            }
        })
    }


}
