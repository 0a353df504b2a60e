/*
 * Decides which event names count for a device type and sends three server requests: main
 * settings, online status and route change. Each request builds a small form map, posts it through
 * the shared OkHttp3Utils instance and hands the parsed BaseDataBean to a private JsonCallback,
 * which turns it into plain lambda calls for the caller. Each event check pairs fixed device type
 * codes with one array below, and both must match.
 */
package com.bridarex.device.util

import app.config.ServerConfig

import com.bridarex.baselib.bean.BaseDataBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import java.io.IOException
import java.util.HashMap
import okhttp3.Call

/**
 * 设备状态查询与事件判定逻辑。
 */
object DeviceStatusHelper {
    /**
     * The first eight names here are also the first eight of EXTENDED_EVENTS and OFFBED_EVENTS,
     * and the first five match BASIC_EVENTS.
     */
    @JvmField
    val FACE_EVENTS = arrayOf("BabyCrying", "OutOfFence", "DeepSleep", "LightSleep", "BabyAwaken", "FaceBolck", "MouthNoseBlock", "HeadFaceBlock")

    @JvmField
    val BASIC_EVENTS = arrayOf("BabyCrying", "OutOfFence", "DeepSleep", "LightSleep", "BabyAwaken")

    @JvmField
    val EXTENDED_EVENTS = arrayOf("BabyCrying", "OutOfFence", "DeepSleep", "LightSleep", "BabyAwaken", "FaceBolck", "MouthNoseBlock", "HeadFaceBlock", "Fever", "SpitUp", "QuiltOff")

    @JvmField
    val OFFBED_EVENTS = arrayOf("BabyCrying", "OutOfFence", "DeepSleep", "LightSleep", "BabyAwaken", "FaceBolck", "MouthNoseBlock", "HeadFaceBlock", "BabyOffbed")

    /**
     * True only if the type is 9, 30, 31 or 34 and the name is in FACE_EVENTS. Matching is exact
     * and case-sensitive, so isFaceBlockEvent(30, "Fever") is false because Fever appears only in
     * EXTENDED_EVENTS.
     */
    fun isFaceBlockEvent(deviceType: Int, event: String): Boolean {
        return (9 == deviceType || 30 == deviceType || 34 == deviceType || 31 == deviceType) && FACE_EVENTS.contains(event)
    }

    fun isExtendedEvent(deviceType: Int, event: String): Boolean {
        return 33 == deviceType && EXTENDED_EVENTS.contains(event)
    }

    fun isOffbedEvent(deviceType: Int, event: String): Boolean {
        return 37 == deviceType && OFFBED_EVENTS.contains(event)
    }

    fun isBasicEvent(deviceType: Int, event: String): Boolean {
        return (3 == deviceType || 32 == deviceType) && BASIC_EVENTS.contains(event)
    }

    fun fetchMainSettings(deviceId: String, onState: (Int, String?, String?) -> Unit) {
        val url = ServerConfig.getServerPath("bind/baby/second/mainGetSettings", 0)
        val params = HashMap<String, String>()
        params["deviceId"] = deviceId
        OkHttp3Utils.getInstance().post(url, params, SettingsCallback(onState))
    }

    private class SettingsCallback(
        private val onState: (Int, String?, String?) -> Unit
    ) : JsonCallback<BaseDataBean>() {
        override fun onError(call: Call, e: IOException) {

        }

        override fun onSuccess(bean: BaseDataBean?) {
            if (bean == null) {
                return
            }
            // The raw is_success code is passed on unchanged, unlike fetchDeviceStatus, which
            // reduces it to 1 or 0.
            onState(bean.is_success, bean.data, "")
        }
    }

    fun fetchDeviceStatus(deviceId: String, onState: (Int, String?, String?) -> Unit) {
        val url = ServerConfig.getServerPath("getDeviceStatus", 3)
        val params = HashMap<String, String>()
        params["deviceId"] = deviceId
        OkHttp3Utils.getInstance().postSignedWithFlag(url, params, false, OnlineStatusCallback(onState))
    }

    private class OnlineStatusCallback(
        private val onState: (Int, String?, String?) -> Unit
    ) : JsonCallback<BaseDataBean>() {
        override fun onError(call: Call, e: IOException) {

        }

        override fun onSuccess(bean: BaseDataBean?) {
            if (bean == null) {
                return
            }
            // Only codes 1 and 0 reach onState, and any other code is dropped. The first argument
            // is 1 only when msg is exactly "device online" and both data and datas are non-empty.
            // For example, code 0 with msg "device online" and an empty datas gives onState(0,
            // data, datas).
            if (1 == bean.is_success || bean.is_success == 0) {
                if ("device online" == bean.msg) {
                    if (!bean.data.isNullOrEmpty() && !bean.datas.isNullOrEmpty()) {
                        onState(1, bean.data, bean.datas)
                        return
                    }
                }
                onState(0, bean.data, bean.datas)
            }
        }

    }

    fun changeRoute(deviceName: String, productId: String, routeId: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        val url = ServerConfig.getServerPath("ota/tencent/changeRotue", 0)
        val params = HashMap<String, String>()
        params["deviceName"] = deviceName
        params["productId"] = productId
        params["routeId"] = routeId
        // RouteChangeCallback takes onFailed before onSuccess, the reverse of this method's
        // parameters, so swapping them here would invert the outcomes.
        OkHttp3Utils.getInstance().post(url, params, RouteChangeCallback(onFailed, onSuccess))
    }

    private class RouteChangeCallback(
        private val onFailed: () -> Unit,
        private val onSuccess: () -> Unit
    ) : JsonCallback<BaseDataBean>() {
        override fun onError(call: Call, e: IOException) {
            onFailed()
        }

        /**
         * Exactly one lambda runs per request: onSuccess only for is_success 1, and onFailed for
         * an I/O error, a null bean or any other code.
         */
        override fun onSuccess(bean: BaseDataBean?) {
            if (bean == null) {
                onFailed()
                return
            }
            if (1 == bean.is_success) {
                onSuccess()
            } else {
                onFailed()
            }
        }

    }
}
