/*
 * Holds the device event-code checks and the event-name sets offered per feature tier, and wraps
 * three signed POST requests about a device. Each request builds a one-off parameter map, posts it
 * through the shared OkHttp3Utils instance and passes the reply to a private JsonCallback
 * subclass. That subclass turns the response into a call of the caller's lambdas. Settings and
 * status requests can end with no callback at all when the request fails or the body is null,
 * whereas the route change always reports either success or failure.
 */
package com.bridarex.device.util

import com.bridarex.baselib.bean.BaseDataBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import app.config.ServerConfig
import java.io.IOException
import okhttp3.Call

object DeviceStatusUtil {


    // 事件code
    // 宝宝哭检测
    private const val CODE_BABY_CRYING = 9

    // 越界检测
    private const val CODE_OUT_OF_FENCE = 30

    // 深睡眠
    private const val CODE_SLEEP_DEEP = 3

    // 浅睡眠
    private const val CODE_SLEEP_LIGHT = 32

    // 苏醒检测
    private const val CODE_BABY_AWAKEN = 31

    // 面部遮挡
    private const val CODE_FACE_BOL_CK = 38

    // 鼻口鼻遮挡
    private const val CODE_MOUTH_NOSE_BLOCK = 34

    // 宝宝离床检测
    private const val CODE_BABY_OFFBED = 33

    // 掀被检测
    private const val CODE_QUILT_OFF = 37

    /**
     * Each larger set starts with these five names: extendedEvents adds three more, fullEvents
     * adds three further names on top of those, and babyOffbedEvents adds only the off-bed name to
     * the extended set.
     */
    @JvmField
    val basicEvents = arrayOf(
        "BabyCrying", "OutOfFence",
        "DeepSleep", "LightSleep", "BabyAwaken"
    )

    @JvmField
    val extendedEvents = arrayOf(
        "BabyCrying", "OutOfFence",
        "DeepSleep", "LightSleep", "BabyAwaken", "FaceBolck", "MouthNoseBlock",
        "HeadFaceBlock"
    )

    @JvmField
    val fullEvents = arrayOf(
        "BabyCrying", "OutOfFence",
        "DeepSleep", "LightSleep", "BabyAwaken", "FaceBolck", "MouthNoseBlock",
        "HeadFaceBlock",
        "Fever", "SpitUp", "QuiltOff"
    )

    @JvmField
    val babyOffbedEvents = arrayOf(
        "BabyCrying", "OutOfFence",
        "DeepSleep", "LightSleep", "BabyAwaken", "FaceBolck", "MouthNoseBlock",
        "HeadFaceBlock",
        "BabyOffbed"
    )

    /**
     * The getters return the shared array itself, so a caller that writes into it changes the set
     * every other caller sees.
     */
    fun getExtendedEvents(): Array<String> {
        return extendedEvents
    }

    fun getFullEvents(): Array<String> {
        return fullEvents
    }

    fun getBabyOffbedEvents(): Array<String> {
        return babyOffbedEvents
    }

    fun getBasicEvents(): Array<String> {
        return basicEvents
    }

    /**
     * Five codes count as urgent; the sleep, off-bed and quilt codes do not, and each has its own
     * check below.
     */
    fun isUrgentCode(code: Int): Boolean {
        return CODE_BABY_CRYING == code || CODE_OUT_OF_FENCE == code
                || CODE_MOUTH_NOSE_BLOCK == code || CODE_BABY_AWAKEN == code
                || CODE_FACE_BOL_CK == code
    }

    fun isOffbedCode(code: Int): Boolean {
        return CODE_BABY_OFFBED == code
    }

    fun isQuiltOffCode(code: Int): Boolean {
        return CODE_QUILT_OFF == code
    }

    fun isSleepCode(code: Int): Boolean {
        return CODE_SLEEP_DEEP == code || CODE_SLEEP_LIGHT == code
    }

    /**
     * onState receives is_success, data and an empty string; a network error or a null body
     * produces no call at all.
     */
    fun getSettings(deviceId: String, onState: (Int, String?, String?) -> Unit) {
        val url = ServerConfig.getServerPath("bind/baby/second/mainGetSettings", 0)
        val params = HashMap<String, String>()
        params["deviceId"] = deviceId
        OkHttp3Utils.getInstance().postSigned(url, params, SettingsCallback(onState))

    }

    fun getDeviceStatus(deviceId: String, onState: (Int, String?, String?) -> Unit) {
        val url = ServerConfig.getServerPath("getDeviceStatus", 3)
        val params = HashMap<String, String>()
        params["deviceId"] = deviceId
        // This request uses a different server index from the other two and passes false as the
        // extra flag.
        OkHttp3Utils.getInstance()
            .postSignedWithFlag(url, params, false, DeviceStatusCallback(onState))

    }

    fun changeOtaRoute(
        deviceName: String, productId: String, routeId: String,
        onSuccess: () -> Unit, onFailed: () -> Unit,
    ) {
        val url = ServerConfig.getServerPath("ota/tencent/changeRotue", 0)
        val params = HashMap<String, String>()
        params["deviceName"] = deviceName
        params["productId"] = productId
        params["routeId"] = routeId

        OkHttp3Utils.getInstance().postSigned(url, params, ChangeRouteCallback(onFailed, onSuccess))
    }


    private class SettingsCallback(val onState: (Int, String?, String?) -> Unit) :
        JsonCallback<BaseDataBean?>() {
        override fun onError(call: Call, exception: IOException) {
        }

        override fun onSuccess(response: BaseDataBean?) {
            if (response == null) {
                return
            }
            onState.invoke(response.is_success, response.data, "")
        }
    }

    private class DeviceStatusCallback(val onState: (Int, String?, String?) -> Unit) :
        JsonCallback<BaseDataBean?>() {
        override fun onError(call: Call, exception: IOException) {

        }

        override fun onSuccess(response: BaseDataBean?) {
            if (response == null) {
                return
            }
            // Only is_success values 1 and 0 reach onState; any other value is dropped without a
            // callback.
            if (1 == response.is_success
                || response.is_success == 0
            ) {
                // State 1 requires this exact message text and both data and datas to be
                // non-empty; anything else reports state 0 with whatever data came back.
                if ("device online" == response.msg
                    && !response.data.isNullOrEmpty()
                    && !response.datas.isNullOrEmpty()
                ) {
                    onState.invoke(1, response.data, response.datas)
                    return
                }
                onState.invoke(0, response.data, response.datas)
            }
        }
    }

    /**
     * The constructor takes failure first and success second, which matches the call in
     * changeOtaRoute; swapping the arguments there would invert the outcomes.
     */
    private class ChangeRouteCallback(
        private val onFailed: () -> Unit,
        private val onSucceeded: () -> Unit,
    ) : JsonCallback<BaseDataBean?>() {
        override fun onError(call: Call, exception: IOException) {
            onFailed.invoke()
        }

        /**
         * Every path calls exactly one of the two lambdas once: success only when is_success is 1,
         * and failure for a null body, any other value or an I/O error.
         */
        override fun onSuccess(v: BaseDataBean?) {
            if (v == null) {
                onFailed.invoke()
                return
            }

            if (v.is_success == 1) {
                onSucceeded.invoke()
            } else {
                onFailed.invoke()
            }
        }
    }
}
