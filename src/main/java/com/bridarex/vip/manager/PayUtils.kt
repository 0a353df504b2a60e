/*
 * Starts an in-app payment through WeChat Pay or Alipay and reports whether it succeeded through
 * one shared callback. pay sends the order fields to HttpUtils, which creates an order on the
 * server; its success callback hands the returned order to wxPay or aliPay. aliPay reports the
 * Alipay result itself, while the WeChat result has to be passed in through notifyPayResult or
 * handlePayResult. setOnSuccess must run before any result is reported, because onSuccess is
 * lateinit.
 */
package com.bridarex.vip.manager

import android.app.Activity
import android.content.Context
import com.alipay.sdk.app.PayTask
import com.google.gson.Gson
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.vip.data.AliOrderData
import com.bridarex.vip.data.AliPayResult
import com.bridarex.vip.data.AlPayExtendInfo
import com.bridarex.vip.data.WXOrderData
import com.bridarex.vip.http.HttpUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object PayUtils {
    private fun aliPay(context: Activity, orderInfo: String) {
        // payV2 blocks until the Alipay flow finishes, so the whole call runs on Dispatchers.IO
        // and only the callback is moved to the main thread.
        MainScope().launch(Dispatchers.IO) {
            val alipay = PayTask(context)
            val result = alipay.payV2(orderInfo, true)
            // The raw result is a map of strings: result and extendInfo hold JSON that Gson turns
            // into typed objects, while resultStatus and memo are taken as plain strings.
            val data = Gson().fromJson(result["result"], AliOrderData::class.java)
            val extendInfoData = Gson().fromJson(result["extendInfo"], AlPayExtendInfo::class.java)
            val resultBean = AliPayResult()
            resultBean.resultStatus = result["resultStatus"]
            resultBean.result = data
            resultBean.memo = result["memo"]
            resultBean.extendInfo = extendInfoData

            // 回到主线程通知结果，"9000" 视为支付成功
            MainScope().launch(Dispatchers.Main) {
                onSuccess(resultBean.resultStatus == "9000")
            }
        }
    }

    fun pay(
        activity: Activity,
        payType: PayType,
        body: String,
        buyerUid: String,
        mcId: String,
        subjects: String,
        totalAmount: String,
        vipPhone: String,
        vipUid: String
    ) {
        // All seven fields go to the server as given and are the same for both payment types; only
        // the HttpUtils call that creates the order differs.
        val params = HashMap<String, String>()
        params["body"] = body
        params["buyerUid"] = buyerUid
        params["mcId"] = mcId
        params["subjects"] = subjects
        params["totalAmount"] = totalAmount
        params["vipPhone"] = vipPhone
        params["vipUid"] = vipUid

        when (payType) {
            PayType.WECHAT -> {
                HttpUtils.createWXPayment(
                    params,
                    { wxPay(activity, it) },
                    {
                        ToastUtil.showCenter(activity,"创建订单失败,请重新尝试")
                    })
            }

            PayType.ALIPAY -> {
                HttpUtils.createAliPayment(
                    params,
                    { aliPay(activity, it) },
                    {
                        ToastUtil.showCenter(activity,"创建订单失败,请重新尝试")
                    })
            }
        }
    }

    /**
     * Holds a single listener. Each setOnSuccess replaces the previous one, and reporting a result
     * before the first setOnSuccess throws UninitializedPropertyAccessException.
     */
    private lateinit var onSuccess: (Boolean) -> Unit

    fun setOnSuccess(onSuccess: (Boolean) -> Unit) {
        this.onSuccess = onSuccess
    }

    fun notifyPayResult(isSuccess: Boolean) {
        onSuccess(isSuccess)
    }

    /** The same as notifyPayResult, under the name WeChat's pay-result screen calls. */
    fun handlePayResult(isSuccess: Boolean) {
        notifyPayResult(isSuccess)
    }

    private fun wxPay(context: Context, data: WXOrderData) {
        MainScope().launch(Dispatchers.IO) {
            val api =
                WXAPIFactory.createWXAPI(context, data.appid, true)
            api.registerApp(data.appid)
            val req = PayReq().also {
                it.appId = data.appid
                it.partnerId = data.partnerid
                it.prepayId = data.prepayid
                // packageValue is the fixed string shown; every other field comes from the order
                // the server returned.
                it.packageValue = "Sign=WXPay"
                it.nonceStr = data.noncestr
                it.timeStamp = data.timestamp
                it.sign = data.sign
            }
            // This only sends the request and never calls onSuccess; the WeChat outcome has to be
            // reported through notifyPayResult or handlePayResult.
            api.sendReq(req)
        }
    }
}
