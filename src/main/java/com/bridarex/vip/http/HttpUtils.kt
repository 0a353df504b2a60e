/*
 * Wraps the server endpoints for VIP status, card exchange, orders, Alipay and WeChat payments,
 * shared accounts, invite pushes, activities and phone lookup. Each request method builds its URL
 * from baseUrl plus a path and fills a string map, often with the user id stored under "USERUID".
 * It then hands the request to OkHttp3Utils along with a Callback. Every callback declared here
 * parses the reply with Gson and branches on is_success. Code 1 is success, 500713 calls
 * openLoginPage, and any other code is a failure. The outcome is always reported through MainScope
 * on Dispatchers.Main, so caller lambdas and toasts run on the main thread.
 */
package com.bridarex.vip.http

import android.content.Context
import app.config.ServerConfig
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.R
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.vip.data.ActivityData
import com.bridarex.vip.data.AliOrderData
import com.bridarex.vip.data.Base
import com.bridarex.vip.data.ExchangeRecordData
import com.bridarex.vip.data.OrderListData
import com.bridarex.vip.data.ShareAccountData
import com.bridarex.vip.data.UserPhoneData
import com.bridarex.vip.data.UserPhoneInfo
import com.bridarex.vip.data.UserVip
import com.bridarex.vip.data.UserVipData
import com.bridarex.vip.data.VipCardInfo
import com.bridarex.vip.data.WXOrder
import com.bridarex.vip.data.WXOrderData
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

object HttpUtils {

    /**
     * A getter, not a stored value, so ServerConfig.baseUrl is read again on every request and a
     * changed server address applies to the next call.
     */
    private val baseUrl get() = ServerConfig.baseUrl

    /**
     * 获取VIP使用状态
     */
    fun getVipStatus(
        userId: String,
        onSuccess: (UserVipData?) -> Unit,
        onFailed: () -> Unit
    ) {
        // An empty userId returns before any request is made, and neither onSuccess nor onFailed
        // is called, so the caller gets no answer at all.
        if (userId.isEmpty()) {
            return
        }
        val url = baseUrl + "user/api/auth/v1/getUserVipTime"
        val map = HashMap<String, String>()
        map["userId"] = userId
        // The reply is handled by GetVipStatusCallback, which passes the parsed UserVipData,
        // possibly null, to onSuccess on the main thread.
        OkHttp3Utils.getInstance().getSignedWithFlag(url, map, true, GetVipStatusCallback(onFailed, onSuccess))
    }


    /**
     * 查询兑换记录
     */
    fun exchangeRecords(
        context: Context,
        onSuccess: (List<ExchangeRecordData>) -> Unit,
        onFailed: () -> Unit
    ) {
        val url = baseUrl + "order/card/findExchangeRecords"
        val map = HashMap<String, String>()
        // The stored user id is sent as read, with no emptiness check, unlike queryVipCardList.
        map["userId"] = SpUtils.getString(context, "USERUID")
        OkHttp3Utils.getInstance().postSignedWithFlag(url, map, true, ExchangeRecordsCallback(onFailed, onSuccess))
    }


    /**
     * 兑换优惠券
     */
    fun exchangeSecret(
        context: Context,
        cardNumber: String,
        onSuccess: () -> Unit,
        onFailed: (errorMsg: String?) -> Unit
    ) {
        val url = baseUrl + "order/card/exchangeSecret"
        val map = HashMap<String, String>()
        map["cardNumber"] = cardNumber
        // The request carries three fields: the card number from the caller, plus the phone and
        // user id read from SpUtils with the same context.
        map["phone"] = SpUtils.getString(context, "PHONE")
        map["userId"] = SpUtils.getString(context, "USERUID")
        OkHttp3Utils.getInstance().postSignedWithFlag(url, map, true, ExchangeSecretCallback(onFailed, onSuccess))
    }

    /**
     * 查询订单列表
     * onSuccess 订单列表 List<OrderListData>
     */
    fun queryPayList(
        context: Context,
        pageNum: String,
        pageSize: String,
        onSuccess: (List<OrderListData>?) -> Unit,
        onFailed: () -> Unit
    ) {
        // pageNum and pageSize are passed through as strings without any range check, so the
        // caller decides the paging values.
        val data = HashMap<String, String>()
        data["pageNum"] = pageNum
        data["pageSize"] = pageSize
        data["userId"] = SpUtils.getString(context, "USERUID")
        val url = baseUrl + "order/baby/order/record"
        OkHttp3Utils.getInstance().getSignedWithFlag(url, data, true, PayListCallback(onFailed, onSuccess))
    }


    /**
     * 创建阿里支付
     * onSuccess 阿里支付结果
     */
    fun createAliPayment(
        params: HashMap<String, String>,
        onSuccess: (result: String) -> Unit,
        onFailed: () -> Unit
    ) {
        val url = baseUrl + "order/alipay/createPayment"
        // This request and createWXPayment use an inline callback rather than a named class, but
        // the threading and is_success branches are the same.
        OkHttp3Utils.getInstance().postSignedWithFlag(url, params, true, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // onFailure runs on an OkHttp thread, so onFailed is posted to the main thread
                // like every other outcome.
                MainScope().launch(Dispatchers.Main) {
                    onFailed()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                MainScope().launch(Dispatchers.Main) {
                    try {
                        // A null body ends the coroutine here, before the is_success branches, so
                        // neither callback is called.
                        val resp = response.body ?: return@launch
                        // body.string() blocks while it reads the stream, so it runs on
                        // Dispatchers.IO and the coroutine then resumes on Main for parsing and
                        // dispatch.
                        val data = withContext(Dispatchers.IO) { resp.string() }
                        // Malformed JSON makes Gson throw, and the catch below turns that into
                        // onFailed.
                        val info = Gson().fromJson<AliOrderData>(data, AliOrderData::class.java)
                        // is_success gives the server status code. 1 passes info.data to
                        // onSuccess, 500713 opens the login page without calling either callback,
                        // and any other code calls onFailed.
                        when (info.is_success) {
                            1 -> {
                                onSuccess(info.data)
                            }
                            500713 -> {
                                openLoginPage()
                            }
                            else -> {
                                onFailed()
                            }
                        }
                        // The body is closed only after the chosen callback has returned, because
                        // an exception thrown before this point goes straight to the catch block.
                        resp.close()
                    } catch (e: Exception) {
                        onFailed()
                    }
                }
            }
        })
    }

    /**
     * 创建微信支付
     * onSuccess 微信支付结果
     */
    fun createWXPayment(
        params: HashMap<String, String>,
        onSuccess: (result: WXOrderData) -> Unit,
        onFailed: () -> Unit
    ) {
        val url = baseUrl + "order/wx/pay/create"
        OkHttp3Utils.getInstance().postSignedWithFlag(url, params, true, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                MainScope().launch(Dispatchers.Main) {
                    onFailed()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                MainScope().launch(Dispatchers.Main) {
                    try {
                        // A null body returns without calling either callback, the same as in
                        // createAliPayment.
                        val resp = response.body ?: return@launch
                        val data = withContext(Dispatchers.IO) { resp.string() }
                        // The reply is parsed as WXOrder, and on success only its data field, a
                        // WXOrderData, reaches onSuccess.
                        val info = Gson().fromJson<WXOrder>(data, WXOrder::class.java)
                        // 1 passes info.data on, 500713 opens the login page with no callback, and
                        // any other code calls onFailed.
                        when (info.is_success) {
                            1 -> {
                                onSuccess(info.data)
                            }
                            500713 -> {
                                openLoginPage()
                            }
                            else -> {
                                onFailed()
                            }
                        }
                        resp.close()
                    } catch (e: Exception) {
                        onFailed()
                    }
                }
            }
        })
    }

    /**
     * 查询VIP卡列表
     * onSuccess VIP卡列表 List<VipCardInfo>
     */
    fun queryVipCardList(
        context: Context,
        onSuccess: (List<VipCardInfo>) -> Unit,
        onFailed: () -> Unit
    ) {
        // The URL is built before the user id check, but nothing is sent when that check fails.
        val url = baseUrl + "order/memberCard/list"
        val userId = SpUtils.getString(context, "USERUID")
        // A null or empty stored user id returns silently, so neither onSuccess nor onFailed is
        // called. getVipCards inherits this behaviour.
        if (userId.isNullOrEmpty()) {
            return
        }
        val data = HashMap<String, String>()
        data["userId"] = userId
        OkHttp3Utils.getInstance().getSignedWithFlag(url, data, true, VipCardListCallback(onFailed, onSuccess))
    }

    /** The same list of plans, under the name Home calls for its renew dialog. */
    fun getVipCards(context: Context, onSuccess: (List<VipCardInfo>) -> Unit, onFailed: () -> Unit) =
        queryVipCardList(context, onSuccess, onFailed)


    /**
     * 批量获取共享账号
     * onSuccess 共享账号列表 List<ShareAccountData>
     */
    fun getListByDeviceIds(
        context: Context,
        deviceIds: String,
        onSuccess: (List<ShareAccountData>) -> Unit
    ) {
        // deviceIds is sent as one string, and the user id goes under the key "uId" rather than
        // "userId".
        val url = baseUrl + "bind/bind/getLittleByDeviceIds"
        val data = HashMap<String, String>()
        data["deviceIds"] = deviceIds
        data["uId"] = SpUtils.getString(context, "USERUID")
        // This method takes no failure lambda, because ListByDeviceIdsCallback receives the
        // context instead of an onFailed callback.
        OkHttp3Utils.getInstance().postSignedWithFlag(url, data, true, ListByDeviceIdsCallback(context, onSuccess))
    }

    /**
     * 批量发送推送消息
     * onSuccess 发送通知成功回调
     */
    fun inviteBatchPushMessage(context: Context, phones: String, onSuccess: () -> Unit) {
        val url = baseUrl + "push/jpush/inviteBatchPushMessage"
        val data = HashMap<String, String>()
        data["phones"] = phones
        // eventType is fixed, so every push sent through this method is tagged "cloudAlbumInvite".
        data["eventType"] = "cloudAlbumInvite"
        // Failures are reported by InviteBatchPushMessageCallback as the no-net toast, not through
        // a caller lambda.
        OkHttp3Utils.getInstance().postSignedWithFlag(url, data, true, InviteBatchPushMessageCallback(context, onSuccess))
    }


    /**
     * 邀请好友
     * onSuccess 邀请好友成功回调
     */
    fun inviteBitchFriends(context: Context, inviteVos: String, onSuccess: () -> Unit) {
        val url = baseUrl + "bind/bind/inviteBitchFriends"
        // postRawAsync sends inviteVos as the raw request body instead of a parameter map, so the
        // caller must supply the complete body string.
        OkHttp3Utils.getInstance().postRawAsync(url, inviteVos, true, InviteBitchFriendsCallback(context, onSuccess))
    }

    /**
     * 查询展示活动
     */
    fun queryShowActivity(
        context: Context,
        onSuccess: (data: ActivityData) -> Unit,
        onFailed: () -> Unit
    ) {
        val url = baseUrl + "user/activity/showActivity"
        val data = HashMap<String, String>()
        data["userId"] = SpUtils.getString(context, "USERUID")
        OkHttp3Utils.getInstance().postSignedWithFlag(url, data, true, ShowActivityCallback(onFailed, onSuccess))
    }

    /**
     * Sends the stored user id together with maId to the actionActivity endpoint. The result is
     * reported by ActionActivityCallback, whose onSuccess takes no data.
     */
    fun queryActionActivity(
        context: Context,
        maId: String,
        onSuccess: () -> Unit,
        onFailed: () -> Unit
    ) {
        val url = baseUrl + "user/activity/actionActivity"
        val data = HashMap<String, String>()
        data["userId"] = SpUtils.getString(context, "USERUID")
        data["maId"] = maId
        OkHttp3Utils.getInstance().postSignedWithFlag(url, data, true, ActionActivityCallback(onFailed, onSuccess))
    }

    /**
     * 查询用户号码
     */
    fun getPhoneByUserIds(
        userIds: String,
        onSuccess: (data: List<UserPhoneInfo>) -> Unit,
        onFailed: () -> Unit
    ) {
        // This is a GET request, and every id is packed into the single userIds parameter.
        val url = baseUrl + "user/api/auth/v1/getPhoneByUserIds"
        val data = HashMap<String, String>()
        data["userIds"] = userIds
        OkHttp3Utils.getInstance().getSignedWithFlag(url, data, true, GetPhoneByUserIdsCallback(onFailed, onSuccess))
    }

    /**
     * Uses the application context from Utils.getApp(), so the callbacks can open the login page
     * without holding an Activity.
     */
    fun openLoginPage() {
        Router.jumpToLogin(Utils.getApp(), true, true)
    }

    fun showNoNetToast(context: Context) {
        // The message comes from the baselib string R.string.no_net, looked up through the
        // caller's context.
        ToastUtil.showDefault(context, context.getString(R.string.no_net))
    }


    /**
     * 获取用户会员状态
     */
    class GetVipStatusCallback(private val onFailed: () -> Unit, private val onSuccess: (data: UserVipData?) -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // Network errors reach onFailed on the main thread, not on the OkHttp thread that
            // reported them.
            MainScope().launch(Dispatchers.Main) {
                onFailed()
            }
        }

        override fun onResponse(call: Call, response: Response) {
            MainScope().launch(Dispatchers.Main) {
                try {
                    // A null body returns without calling onFailed, so the caller hears nothing
                    // back.
                    val body = response.body ?: return@launch
                    val json = withContext(Dispatchers.IO) { body.string() }
                    // The reply is parsed as UserVip, and its data field, which may be null, goes
                    // to onSuccess unchanged.
                    val result = Gson().fromJson(json, UserVip::class.java)
                    // Only 1 counts as success. 500713 calls openLoginPage without calling
                    // onFailed, and any other code fails.
                    when (result.is_success) {
                        1 -> {
                            onSuccess(result.data)
                        }

                        500713 -> {
                            openLoginPage()
                        }

                        else -> {
                            onFailed()
                        }
                    }
                    body.close()
                } catch (e: Exception) {
                    // Read or parse errors are logged and then reported through onFailed.
                    e.printStackTrace()
                    onFailed()
                }
            }
        }
    }

    /**
     * 根据用户ID获取手机号码
     */
    class GetPhoneByUserIdsCallback(private val onFailed: () -> Unit, private val onSuccess: (data: List<UserPhoneInfo>) -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            MainScope().launch(Dispatchers.Main) {
                onFailed()
            }
        }

        override fun onResponse(call: Call, response: Response) {
            MainScope().launch(Dispatchers.Main) {
                try {
                    // A null body returns without calling either callback.
                    val body = response.body ?: return@launch
                    val json = withContext(Dispatchers.IO) { body.string() }
                    // The reply is parsed as UserPhoneData, and on code 1 its data list is passed
                    // straight to onSuccess.
                    val result = Gson().fromJson(json, UserPhoneData::class.java)
                    // The same three-way branch applies here: 1 succeeds, 500713 goes to login,
                    // and any other code calls onFailed.
                    when (result.is_success) {
                        1 -> {
                            onSuccess(result.data)
                        }

                        500713 -> {
                            openLoginPage()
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
     * Failures go to showNoNetToast(context) rather than a caller lambda.
     */
    class InviteBitchFriendsCallback(private val context: Context, private val onSuccess: () -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // The exception is logged on the OkHttp thread, and only the toast is posted to the
            // main thread.
            e.printStackTrace()
            MainScope().launch(Dispatchers.Main) {
                showNoNetToast(context)
            }
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                // A null body returns at once, with no toast and no onSuccess.
                val body = response.body ?: return
                val json = body.string()
                // Gson returns null for an empty body, so result is nullable. For example, a reply
                // of "" gives a null result, which matches neither 1 nor 500713 and shows the
                // no-net toast.
                val result = Gson().fromJson(json, Base::class.java)
                MainScope().launch(Dispatchers.Main) {
                    when (result?.is_success) {
                        1 -> {
                            onSuccess()
                        }

                        500713 -> {
                            openLoginPage()
                        }

                        else -> {
                            showNoNetToast(context)
                        }
                    }
                }
                // Closing the body right after launch is fine, because the coroutine uses only the
                // already parsed result and never the stream.
                body.close()
            } catch (e: Exception) {
                e.printStackTrace()
                // If body.string() or the Gson parse throws, the user sees the same no-net toast
                // as for a network failure.
                MainScope().launch(Dispatchers.Main) {
                    showNoNetToast(context)
                }
            }
        }
    }

    /**
     * Handles invite push replies in the same way as InviteBitchFriendsCallback. It reads and
     * parses on the OkHttp thread and posts only the dispatch to the main thread, and every
     * failure shows the no-net toast.
     */
    class InviteBatchPushMessageCallback(private val context: Context, private val onSuccess: () -> Unit) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            MainScope().launch(Dispatchers.Main) {
                showNoNetToast(context)
            }
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                val body = response.body ?: return
                val json = body.string()
                // A null parse result, such as from an empty body, falls through to the else
                // branch below and shows the toast.
                val result = Gson().fromJson(json, Base::class.java)
                MainScope().launch(Dispatchers.Main) {
                    when (result?.is_success) {
                        1 -> {
                            onSuccess()
                        }

                        500713 -> {
                            openLoginPage()
                        }

                        else -> {
                            showNoNetToast(context)
                        }
                    }
                }
                // The stream is closed here while the posted coroutine still holds the parsed
                // result, so onSuccess never needs the body.
                body.close()
            } catch (e: Exception) {
                e.printStackTrace()
                MainScope().launch(Dispatchers.Main) {
                    showNoNetToast(context)
                }
            }
        }
    }

}
