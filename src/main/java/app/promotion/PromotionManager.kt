/*
 * Calls three activity endpoints on the user server: claim, info and popup status. Each call posts
 * a JSON map and passes the reply to a private callback class. That class maps the reply's
 * is_success code: 500713 opens the login screen, and 1 hands parsed data to the caller's lambda.
 * For other codes, claim reports false, popup status shows an error-code toast, and info does
 * nothing. Claim and popup status need a user id stored under "USERUID"; without one they return
 * before sending, and the lambda is not called.
 */
package app.promotion

import android.content.Context

import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.NetUtils
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.HttpCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.promotion.R
import com.bridarex.promotion.data.PromotionData
import com.bridarex.promotion.data.PromotionInfo
import com.bridarex.promotion.data.PromotionInfoData

import app.config.ServerConfig

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

import okhttp3.Call

object PromotionManager {

    /**
     * A getter, so the server path is read again on every request.
     */
    private val baseUrl get() = ServerConfig.getServerPath("user", 0)

    /**
     * Both bounds are inclusive: for start 10:00:00, end 12:00:00 and network time 12:00:00,
     * inTime is true. The Android URL is preferred, and the iOS URL is used only when the Android
     * one is empty.
     */
    private fun notifyActivityState(data: PromotionInfoData, callBack: (Boolean, String, String) -> Unit) {
        val start = parseTime(data.startTime)
        val end = parseTime(data.endTime)
        val curr = NetUtils.getCurrentNetworkTime()
        val inTime = start <= curr && curr <= end
        val url = if (data.activityAndroidUrl.isEmpty()) data.activityIosUrl else data.activityAndroidUrl
        callBack.invoke(inTime, data.activityCode, url)
    }

    /**
     * 领取活动
     */
    fun claimActivity(context: Context, activityCode: String, onClaimStatus: (Boolean) -> Unit) {
        val index = "/api/activity/claim"
        val url = context
        val urls = baseUrl + index
        val token = SpUtils.getString(url, "USERUID")
        // With no stored user id, no request is sent and onClaimStatus is not called.
        if (token.isNullOrEmpty()) return
        val maps = hashMapOf<String, String>()
        maps["userId"] = token
        maps["activityCode"] = activityCode
        OkHttp3Utils.getInstance().postJson(urls, maps, false, ClaimCallback(context, onClaimStatus))
    }


    /**
     * 获取活动信息
     */
    fun fetchActivityInfo(context: Context, onShow: (Boolean, String, String) -> Unit) {
        val index = "/api/activity/info"
        val urls = baseUrl + index
        val maps = hashMapOf<String, String>()
        // Sends an empty map, so unlike the other two calls it needs no user id.
        OkHttp3Utils.getInstance().postJson(urls, maps, false, InfoCallback(context, onShow))
    }

    /**
     * 领取活动弹窗状态
     */
    fun fetchPopupStatus(context: Context, activityCode: String, onClaimStatus: (Int) -> Unit) {
        val index = "/api/activity/popup/status"
        val url = context
        val urls = baseUrl + index
        val token = SpUtils.getString(url, "USERUID")
        if (token.isNullOrEmpty()) return
        val maps = hashMapOf<String, String>()
        maps["userId"] = token
        maps["activityCode"] = activityCode
        OkHttp3Utils.getInstance().postJson(urls, maps, false, PopupStatusCallback(context, onClaimStatus))
    }

    /**
     * Reads the text in the device's default time zone; text that does not match the pattern makes
     * parse throw, which InfoCallback catches.
     */
    private fun parseTime(time: String): Long {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time)?.time ?: 0
    }

    private fun showToast(mContext: Context, msgResId: Int) {
        ToastUtil.showCenter(mContext, mContext.resources.getString(msgResId))
    }

    private fun openRouter(context: Context) {
        Router.jumpToLogin(context, true, true)
    }

    private class ClaimCallback(
        private val mContext: Context,
        private val onClaimStatus: (Boolean) -> Unit
    ) : HttpCallback<PromotionData?>() {
        override fun onFailure(call: Call, e: IOException) {
            showToast(mContext, R.string.failed_to_get_data)
        }

        override fun onResponse(data: PromotionData?) {
            if (data == null) {
                showToast(mContext, R.string.failed_to_get_data)
                return
            }
            when {
                500713 == data.is_success -> openRouter(mContext)
                // Claimed only when the data field is exactly "1"; for example "0" or "2" report
                // false.
                1 == data.is_success -> onClaimStatus(data.data == "1")
                else -> onClaimStatus.invoke(false)
            }
        }
    }

    private class InfoCallback(
        private val mContext: Context,
        private val onShow: (Boolean, String, String) -> Unit
    ) : HttpCallback<PromotionInfo?>() {
        override fun onFailure(call: Call, e: IOException) {

        }

        override fun onResponse(data: PromotionInfo?) {
            // On a null reply, as on a transport failure, onShow is not called.
            if (data == null) return
            when {
                500713 == data.is_success -> openRouter(mContext)
                1 == data.is_success -> {
                    try {
                        // If the times fail to parse, the exception is caught and onShow is not
                        // called.
                        notifyActivityState(data.data, onShow)
                    } catch (ex: Exception) {
                    }
                }
            }
        }
    }

    private class PopupStatusCallback(
        private val mContext: Context,
        private val onClaimStatus: (Int) -> Unit
    ) : HttpCallback<PromotionData?>() {
        override fun onFailure(call: Call, e: IOException) {
            showToast(mContext, R.string.failed_to_get_data)
        }

        override fun onResponse(data: PromotionData?) {
            if (data == null) {
                showToast(mContext, R.string.failed_to_get_data)
                return
            }
            when {
                500713 == data.is_success -> openRouter(mContext)
                1 == data.is_success -> {
                    try {
                        // For example, data "2" gives 2, while non-numeric text such as "abc"
                        // throws and yields 0.
                        onClaimStatus(data.data.toInt())
                    } catch (ex: Exception) {
                        onClaimStatus(0)
                    }
                }

                else -> ToastUtil.showErrorCode(mContext, data.is_success)
            }
        }
    }
}
