/*
 * Removes a device from the current user over a chain of requests and then deletes its local
 * media. The public entry points attach the activity's request tracking. A shared device (type not
 * 0) gets the delete request at once, while type 0 first posts an unBindSubAccount push message
 * and sends the owner unbind once it answers. A successful owner unbind is followed by a signed
 * afterUnBind request. Both routes end in clearDeviceCacheAndNotify, and every failure lambda
 * passed in here cancels the activity's requests.
 */
package com.bridarex.device.util

import app.config.ServerConfig

import androidx.appcompat.app.AppCompatActivity
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.R
import com.bridarex.baselib.base.BaseActivity
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.AfterBindBean
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.SpUtils
import com.blankj.utilcode.util.TimeUtils
import com.bridarex.baselib.util.ToastUtil
import app.config.AppConstants
import app.reminder.EnabledSetting
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.util.HashMap
import okhttp3.Call

/**
 * 解绑设备共享网络请求和结果处理逻辑。
 */
object DeviceUnbindHelper {
    /**
     * 发送解绑或分享解绑请求，成功后根据类型继续后置解绑或清理缓存。
     */
    private fun sendUnbindRequest(
        activity: AppCompatActivity,
        type: Int,
        deviceType: Int,
        deviceId: String,
        isSelf: Boolean = false,
        onSuccess: (() -> Unit)? = null,
        onFailed: () -> Unit
    ) {
        // The same stored USERUID goes out as uId for shared devices but as userId for owner
        // unbinds, and only the owner call also carries deviceType.
        val uId = SpUtils.getString(activity, "USERUID")
        val params = HashMap<String, String>()
        var url: String? = null
        if (type != 0) {
            url = ServerConfig.getServerPath("bind/bind/delShareDevice", 0)
            params["deviceId"] = deviceId
            params["uId"] = uId
        } else {
            url = ServerConfig.getServerPath("bind/bind/unBabyBindDevice", 0)
            params["deviceId"] = deviceId
            params["deviceType"] = deviceType.toString()
            params["userId"] = uId
        }
        OkHttp3Utils.getInstance().post(url, params, UnbindDeviceCallback(onFailed, activity, type, deviceType, deviceId, isSelf, onSuccess))
    }

    private class UnbindDeviceCallback(
        private val onFailed: () -> Unit,
        private val activity: AppCompatActivity,
        private val type: Int,
        private val deviceType: Int,
        private val deviceId: String,
        private val isSelf: Boolean,
        private val onSuccess: (() -> Unit)?
    ) : JsonCallback<BaseBean>() {
        override fun onError(call: Call, e: IOException) {
            onFailed()
            ToastUtil.showDefault(activity, getStringFromRes(activity, R.string.doorbell_unbind_fail))
        }

        override fun onSuccess(bean: BaseBean?) {
            // onFailed runs first on every parsed response, success included, so the caller's
            // request cleanup always happens before the result is handled.
            onFailed()
            if (bean == null) {
                showToast(activity, R.string.failed_to_get_data)
                return
            }
            // 500713 sends the user to the login screen and stops, with no cache cleared.
            if (500713 == bean.is_success) {
                Router.jumpToLogin(activity, true, true)
                return
            }
            if (1 == bean.is_success) {
                // Type 0 still needs afterUnBind before local cleanup, while a shared device is
                // cleaned up at once. The activity is finished only after cleanup because
                // clearDeviceCacheAndNotify uses it for toasts and resources.
                if (type == 0) {
                    requestAfterUnbind(activity, deviceType, deviceId, isSelf, onSuccess)
                } else {
                    clearDeviceCacheAndNotify(activity, deviceType, deviceId, isSelf, onSuccess)
                    if (!isSelf) {
                        activity.finish()
                    }
                }
            } else {
                ToastUtil.showErrorCode(activity, bean.is_success)
            }
        }
    }

    private fun requestAfterUnbind(
        activity: AppCompatActivity,
        deviceType: Int,
        deviceId: String,
        isSelf: Boolean,
        onSuccess: (() -> Unit)?
    ) {
        val params = HashMap<String, String>()
        params["deviceId"] = deviceId
        // Selects the server path variant. deviceType 22 or any type accepted by
        // ServerConfig.isGroupOne gives 2, and all others give 3, so deviceType 22 requests
        // getServerPath("afterUnBind", 2).
        val type = if (22 == deviceType || ServerConfig.isGroupOne(deviceType)) {
            2
        } else {
            3
        }
        OkHttp3Utils.getInstance().getSigned(ServerConfig.getServerPath("afterUnBind", type), params,
            AfterUnbindCallback(activity, deviceType, deviceId, isSelf, onSuccess)
        )
    }

    private class AfterUnbindCallback(
        private val activity: AppCompatActivity,
        private val deviceType: Int,
        private val deviceId: String,
        private val isSelf: Boolean,
        private val onSuccess: (() -> Unit)?
    ) : JsonCallback<AfterBindBean>() {
        /**
         * The device is already unbound on the server, so a failure here still clears the caches.
         */
        override fun onError(call: Call, e: IOException) {
            clearDeviceCacheAndNotify(activity, deviceType, deviceId, isSelf, onSuccess)
            if (!isSelf) {
                activity.finish()
            }
        }

        override fun onSuccess(bean: AfterBindBean?) {
            // A null bean only shows a toast, and an is_succcess other than 1 does nothing, so in
            // both cases the files stay and the activity stays open.
            if (bean == null) {
                showToast(activity, R.string.failed_to_get_data)
                return
            }
            if (1 == bean.is_succcess) {
                clearDeviceCacheAndNotify(activity, deviceType, deviceId, isSelf, onSuccess)
                if (!isSelf) {
                    activity.finish()
                }
            }
        }
    }

    private fun getStringFromRes(activity: AppCompatActivity, res: Int): String {
        return activity.resources.getString(res)
    }

    /**
     * Runs only after the server has accepted the unbind. Each folder is base/uId/deviceId; for
     * example, uId u1 and deviceId d9 give picturePath + "/u1/d9", so only this device's media for
     * the current user is removed. The thumbnail folder is located by SimThumbnailUtils from
     * deviceType and deviceId.
     */
    private fun clearDeviceCacheAndNotify(
        activity: AppCompatActivity,
        deviceType: Int,
        deviceId: String,
        isSelf: Boolean,
        onSuccess: (() -> Unit)?
    ) {
        val uId = SpUtils.getString(activity, "USERUID")
        val dir = SimThumbnailUtils.getThumbnailDir(activity, deviceType, deviceId)
        FileUtils.delete(dir)
        FileUtils.delete(AppConstants.picturePath + "/" + uId + "/" + deviceId)
        FileUtils.delete(AppConstants.videoPath + "/" + uId + "/" + deviceId)
        FileUtils.delete(AppConstants.snapshotPath + "/" + uId + "/" + deviceId)
        FileUtils.delete(AppConstants.recordPath + "/" + uId + "/" + deviceId)
        FileUtils.delete(AppConstants.alarmPicturePath + "/" + uId + "/" + deviceId)
        FileUtils.delete(AppConstants.alarmVideoPath + "/" + uId + "/" + deviceId)
        FileUtils.delete(AppConstants.cloudPicturePath + "/" + uId + "/" + deviceId)
        FileUtils.delete(AppConstants.cloudVideoPath + "/" + uId + "/" + deviceId)
        FileUtils.delete(AppConstants.downloadPath + "/" + uId + "/" + deviceId)
        FileUtils.delete(AppConstants.cachePath + "/" + uId + "/" + deviceId)
        ToastUtil.showDefault(activity, getStringFromRes(activity, R.string.doorbell_unbind_successful))
        // When isSelf is false, EnabledSetting(false) is posted and the main activity opened. When
        // true, only onSuccess runs, and it may be null.
        if (!isSelf) {
            EventBus.getDefault().post(EnabledSetting(false))
            ARouter.getInstance().build("/app/MainActivity")
                .navigation()
        } else {
            onSuccess?.invoke()
        }
    }

    private fun showToast(activity: AppCompatActivity, res: Int) {
        ToastUtil.showCenter(activity, getStringFromRes(activity, res))
    }

    /**
     * Like the other finish helpers, this only cancels the activity's requests, undoing
     * attachRequests from the entry points, and does not close the activity.
     */
    fun finishActivity2Unbind(activity: BaseActivity2) {
        activity.cancelRequests()
    }

    fun finishBaseActivityUnbind(activity: BaseActivity) {
        activity.cancelRequests()
    }

    fun finishActivity2Share(activity: BaseActivity2) {
        activity.cancelRequests()
    }

    /**
     * Skips the push step; unbindDevice calls it with type 0 only after the push message has
     * answered.
     */
    fun unbindWithFallback(activity: BaseActivity2, type: Int, deviceType: Int, deviceId: String, isSelf: Boolean = false, onSuccess: (() -> Unit)? = null) {
        sendUnbindRequest(activity, type, deviceType, deviceId, isSelf, onSuccess) {
            finishActivity2Share(activity)
        }
    }

    /**
     * 统一调用解绑链路，兼容独占设备和共享设备两种入口。
     */
    fun unbindDevice(mActivity: BaseActivity2, type: Int, deviceType: Int, deviceId: String?, isSelf: Boolean = false, onSuccess: (() -> Unit)? = null) {
        // A null or empty id returns before attachRequests, so nothing needs cancelling.
        if (deviceId == null || deviceId.isEmpty()) {
            return
        }
        mActivity.attachRequests()
        if (type != 0) {
            sendUnbindRequest(mActivity, type, deviceType, deviceId, isSelf, onSuccess) {
                finishActivity2Unbind(mActivity)
            }
        } else {
            // The push must answer before the owner unbind is sent; a push I/O error only cancels
            // requests, so no unbind request goes out.
            pushUnbindMessage(deviceId, {
                unbindWithFallback(mActivity, type, deviceType, deviceId, isSelf, onSuccess)
            }, {
                finishActivity2Unbind(mActivity)
            })
        }
    }

    /**
     * 推送成功后发起解绑请求。
     */
    private fun unbindSharedDeviceBase(activity: BaseActivity, type: Int, deviceType: Int, deviceId: String) {
        // isSelf is fixed to false and onSuccess to null, so success always posts
        // EnabledSetting(false), opens the main activity and finishes this one.
        sendUnbindRequest(activity, type, deviceType, deviceId, false, null) {
            finishBaseActivityShare(activity)
        }
    }

    fun finishBaseActivityShare(activity: BaseActivity) {
        activity.cancelRequests()
    }

    /**
     * BaseActivity 版的解绑入口，语义与 BaseActivity2 一致。
     */
    fun unbindDeviceFromActivity(mActivity: BaseActivity, type: Int, deviceType: Int, deviceId: String?) {
        // Same flow as unbindDevice for a BaseActivity, but without isSelf or onSuccess, so a
        // successful unbind always leaves the screen.
        if (deviceId == null || deviceId.isEmpty()) {
            return
        }
        mActivity.attachRequests()
        if (type != 0) {
            sendUnbindRequest(mActivity, type, deviceType, deviceId) {
                finishBaseActivityUnbind(mActivity)
            }
        } else {
            pushUnbindMessage(deviceId, {
                unbindSharedDeviceBase(mActivity, type, deviceType, deviceId)
            }, {
                onBaseUnbindFinished(mActivity)
            })
        }
    }

    fun onBaseUnbindFinished(activity: BaseActivity) {
        activity.cancelRequests()
    }

    /**
     * 解绑前先推送 unBindSubAccount 消息，成功后再继续解绑。
     */
    private fun pushUnbindMessage(deviceId: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        val url = ServerConfig.getServerPath("/push/jpush/pushMessage", 0)
        // eventTime is the current time in TimeUtils' default string format.
        val nowDate = TimeUtils.millis2String(System.currentTimeMillis())
        val params = HashMap<String, String>()
        params["deviceId"] = deviceId
        params["eventTime"] = nowDate
        params["eventType"] = "unBindSubAccount"
        params["userId"] = ""
        OkHttp3Utils.getInstance().post(url, params, PushMessageCallback(onSuccess, onFailed))
    }

    private class PushMessageCallback(
        private val onSuccess: () -> Unit,
        private val onFailed: () -> Unit
    ) : JsonCallback<BaseBean>() {
        override fun onError(call: Call, e: IOException) {
            onFailed()
        }

        override fun onSuccess(bean: BaseBean?) {
            // Any parsed response continues the unbind, even a null bean or a non-success code;
            // only an I/O error takes onFailed.
            onSuccess()
        }
    }
}
