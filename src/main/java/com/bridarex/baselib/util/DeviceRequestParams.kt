/*
 * Builds request fields and signing strings for device-related server calls. Most methods fill a
 * fresh HashMap and either return it as request parameters or pass it to
 * UrlParamUtil.toQueryString to get a string used for signing. The two fetch methods post to bind
 * endpoints through OkHttp3Utils and hand the response to a private callback class. That callback
 * unescapes a JSON string embedded in the response's data field, parses it with Gson and reports
 * one value through the caller's lambda.
 */
package com.bridarex.baselib.util

import android.text.TextUtils
import app.config.ServerConfig
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.bridarex.baselib.bean.P2PData
import com.bridarex.baselib.bean.P2PInfoData
import com.bridarex.baselib.bean.TencentDeviceData
import com.bridarex.baselib.net.OkHttp3Utils
import okhttp3.Call
import java.io.IOException

/**
 * 设备相关接口请求参数封装
 */
object DeviceRequestParams {

    /** 签名串：deviceId, babyIds */
    @JvmStatic
    fun signBabyIds(deviceId: String, babyIds: String): String {
        // HashMap keeps no key order, so any fixed ordering in the signing string has to come from
        // toQueryString.
        val map: MutableMap<String, String> = HashMap()
        map["deviceId"] = deviceId
        map["babyIds"] = babyIds
        return UrlParamUtil.toQueryString(map)
    }


    /** 分页拉取设备 */
    @JvmStatic
    fun buildPagedDeviceParams(
        pageNum: Int,
        pageSize: Int,
        userId: String,
        deviceId: String
    ): Map<String, String> {
        val map: MutableMap<String, String> = HashMap()
        map["pageNum"] = pageNum.toString()
        map["pageSize"] = pageSize.toString()
        map["userId"] = userId
        // An empty deviceId leaves the key out entirely instead of sending it with an empty value.
        if (!TextUtils.isEmpty(deviceId)) {
            map["deviceId"] = deviceId
        }
        // Fixed at "2" here and in buildPagedDeviceIdsParams, while signDeviceTypeOne sends "1".
        map["type"] = "2"
        return map
    }

    /** 按设备 ID 列表分页拉取设备 */
    @JvmStatic
    fun buildPagedDeviceIdsParams(
        pageNum: Int,
        pageSize: Int,
        userId: String,
        deviceIds: String
    ): Map<String, String> {
        val map: MutableMap<String, String> = HashMap()
        map["pageNum"] = pageNum.toString()
        map["pageSize"] = pageSize.toString()
        map["userId"] = userId
        map["deviceIds"] = deviceIds
        map["type"] = "2"
        return map
    }

    /** 按设备与用户分页拉取 */
    @JvmStatic
    fun signPagedQuery(deviceId: String, pageNum: String, pageSize: String, userId: String): String {
        val map: MutableMap<String, String> = HashMap()
        map["deviceId"] = deviceId
        map["pageNum"] = pageNum
        map["pageSize"] = pageSize
        map["userId"] = userId
        return UrlParamUtil.toQueryString(map)
    }

    /**
     * The single deviceId is sent under the plural key deviceIds, and unlike
     * buildPagedDeviceIdsParams no type field is added.
     */
    @JvmStatic
    fun buildPagedDeviceMap(
        pageNum: Int,
        pageSize: Int,
        userId: String,
        deviceId: String
    ): Map<String, String> {
        val map: MutableMap<String, String> = HashMap()
        map["pageNum"] = pageNum.toString()
        map["pageSize"] = pageSize.toString()
        map["userId"] = userId
        map["deviceIds"] = deviceId
        return map
    }

    @JvmStatic
    fun signDeviceType(deviceType: String): String {
        val map: MutableMap<String, String> = HashMap()
        map["deviceType"] = deviceType
        return UrlParamUtil.toQueryString(map)
    }

    /**
     * Gives the same string as signDevice for the same deviceId.
     */
    @JvmStatic
    fun signDeviceId(deviceId: String): String {
        val map: MutableMap<String, String> = HashMap()
        map["deviceId"] = deviceId
        return UrlParamUtil.toQueryString(map)
    }

    /** 签名串：deviceId, eventIds */
    @JvmStatic
    fun signEventIds(deviceId: String, eventIds: String): String {
        // Gives the same string as signEventQuery for the same arguments.
        val map: MutableMap<String, String> = HashMap()
        map["deviceId"] = deviceId
        map["eventIds"] = eventIds
        return UrlParamUtil.toQueryString(map)
    }

    /** 签名串：仅 deviceId */
    @JvmStatic
    fun signDevice(deviceId: String): String {
        val map: MutableMap<String, String> = HashMap()
        map["deviceId"] = deviceId
        return UrlParamUtil.toQueryString(map)
    }

    /** 签名串：deviceId, eventIds */
    @JvmStatic
    fun signEventQuery(deviceId: String, eventIds: String): String {
        val map: MutableMap<String, String> = HashMap()
        map["deviceId"] = deviceId
        map["eventIds"] = eventIds
        return UrlParamUtil.toQueryString(map)
    }

    /** 分页签名（含 deviceId、number、page、userId） */
    @JvmStatic
    fun signNumberPage(deviceId: String, number: String, page: String, userId: String): String {
        val map: MutableMap<String, String> = HashMap()
        map["deviceId"] = deviceId
        map["number"] = number
        map["page"] = page
        map["userId"] = userId
        return UrlParamUtil.toQueryString(map)
    }

    /**
     * Same shape as signNumberPage, but fmId takes the place of userId.
     */
    @JvmStatic
    fun signFmPage(deviceId: String, number: String, page: String, fmId: String): String {
        val map: MutableMap<String, String> = HashMap()
        map["deviceId"] = deviceId
        map["number"] = number
        map["page"] = page
        map["fmId"] = fmId
        return UrlParamUtil.toQueryString(map)
    }

    @JvmStatic
    fun signFindDate(deviceId: String, findDate: String, deviceType: String, pageNum: String): String {
        val map: MutableMap<String, String> = HashMap()
        map["deviceId"] = deviceId
        map["findDate"] = findDate
        map["deviceType"] = deviceType
        map["pageNum"] = pageNum
        // The page size is fixed at "10" whatever the caller wants, so only pageNum selects which
        // slice comes back.
        map["pageSize"] = "10"
        return UrlParamUtil.toQueryString(map)
    }

    @JvmStatic
    fun signDeviceTypeOne(deviceId: String): String {
        val map: MutableMap<String, String> = HashMap()
        map["deviceId"] = deviceId
        map["type"] = "1"
        return UrlParamUtil.toQueryString(map)
    }

    /** P2P 连接参数 */
    @JvmStatic
    fun fetchP2pInfo(deviceName: String, productId: String, onResult: (String) -> Unit) {
        val map = HashMap<String, String>()
        map["deviceName"] = deviceName
        map["productId"] = productId
        // The secret comes from the stored "USERUID" preference, read through the application
        // context.
        map["secret"] = SpUtils.getString(Utils.getApp(), "USERUID")
        val param = UrlParamUtil.toQueryString(map)
        // The query string is turned back into the posted parameters by UrlParamUtil.toDataMap,
        // whereas fetchTencentDeviceStatus posts its raw map through postSigned.
        val params = UrlParamUtil.toDataMap(param)
        val url = ServerConfig.getServerPath("bind/bind/getScP2pInfo", 0)
        // Returns at once, and the P2P value reaches onResult later from P2PInfoCallback.
        OkHttp3Utils.getInstance().postAsync(url, params, P2PInfoCallback(onResult))
    }

    /** 腾讯设备在线状态（业务字段 online） */
    @JvmStatic
    fun fetchTencentDeviceStatus(deviceName: String, productId: String, onState: (Int) -> Unit) {
        val map = HashMap<String, String>()
        map["deviceName"] = deviceName
        map["productId"] = productId
        val url = ServerConfig.getServerPath("bind/bind/getTencentDeviceStatus", 0)
        OkHttp3Utils.getInstance().postSigned(url, map, TencentStatusCallback(onState))
    }

    /** 签名串：userId */
    @JvmStatic
    fun signUserId(userId: String): String {
        val map: MutableMap<String, String> = HashMap()
        map["userId"] = userId
        return UrlParamUtil.toQueryString(map)
    }

    /** 请求参数：userId, liveId */
    @JvmStatic
    fun buildLiveParams(userId: String, ueId: String): Map<String, String> {
        // The ueId argument is sent under the key liveId, while buildUeParams sends the same
        // argument under ueId.
        val map: MutableMap<String, String> = HashMap()
        map["userId"] = userId
        map["liveId"] = ueId
        return map
    }

    @JvmStatic
    fun buildUeParams(userId: String, ueId: String): Map<String, String> {
        val map: MutableMap<String, String> = HashMap()
        map["userId"] = userId
        map["ueId"] = ueId
        return map
    }

    /**
     * On a network error onResult gets "". On a successful reply with is_success 1 it gets the
     * extracted Value, or "" if any level is null. On any other reply, only a toast is shown and
     * onResult is never called.
     */
    private class P2PInfoCallback(private val onResult: (String) -> Unit) :
        JsonCallback<P2PInfoData>() {
        override fun onError(call: Call, e: IOException) {
            onResult("")
        }

        override fun onSuccess(data: P2PInfoData?) {
            if (data != null && data.is_success == 1) {
                // data 字段是被转义后嵌入的 JSON 字符串，先去掉转义再解析
                val json =
                    data.data?.replace("\\", "")?.replace("\"{", "{")?.replace("}\"", "}") ?: ""
                // An empty or null payload returns without calling onResult, so the caller gets no
                // result at all.
                if (json.isEmpty()) return
                val value =
                    Gson().fromJson(json, P2PData::class.java).Data?._sys_xp2p_info?.Value ?: ""
                onResult(value)
            } else {
                // This one server message is replaced by a generic retry prompt. Every other
                // message, including a null msg when data itself is null, is shown as it stands.
                if (data?.msg == "请勿重复验证签名") {
                    ToastUtil.showCenter(Utils.getApp(), "获取数据失败，请退出重试")
                } else {
                    ToastUtil.showCenter(Utils.getApp(), data?.msg)
                }
            }
        }
    }

    /**
     * Reports -1 on a network error. Unlike P2PInfoCallback, it parses the payload without
     * checking is_success.
     */
    private class TencentStatusCallback(private val onState: (Int) -> Unit) :
        JsonCallback<P2PInfoData>() {
        override fun onError(call: Call, e: IOException) {
            onState(-1)
        }

        override fun onSuccess(data: P2PInfoData?) {
            // data 字段是被转义后嵌入的 JSON 字符串，先去掉转义再解析
            val json =
                data?.data?.replace("\\", "")?.replace("\"{", "{")?.replace("}\"", "}") ?: ""
            // Same as the P2P callback: an empty or missing payload ends here, and onState is not
            // called.
            if (json.isEmpty()) return
            // Gson.fromJson throws if the unescaped text is not valid JSON, so onState is then not
            // reached.
            val status = Gson().fromJson(json, TencentDeviceData::class.java).Online
            onState(status)
        }
    }
}
