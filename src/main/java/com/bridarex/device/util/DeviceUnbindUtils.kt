/*
 * Unbinds a device from the current account with up to three chained server calls, then clears the
 * device's local data. The entry points unbindDeviceFromBase, for BaseActivity, and unbindDevice,
 * for BaseActivity2, show a loading indicator and branch on remarks. A nonzero value goes straight
 * to requestUnbind against delShareDevice; zero first sends an unBindSubAccount push and only then
 * calls unBabyBindDevice. When that call returns code 1, remarks zero adds an afterUnBind request
 * whose callback runs cleanUpAfterUnbind, while nonzero remarks clean up at once. The onDismiss
 * lambda passed down the chain is what hides the loading indicator.
 */
package com.bridarex.device.util

import app.dialog.LoadingManager
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.FileUtils
import com.bridarex.baselib.R
import com.bridarex.baselib.base.BaseActivity
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.AfterBindBean
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SimThumbnailUtils
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import app.config.AppConstants
import app.config.ServerConfig
import com.alibaba.android.arouter.launcher.ARouter
import java.io.IOException
import java.util.HashMap
import okhttp3.Call
import app.reminder.EnabledSetting
import org.greenrobot.eventbus.EventBus

object DeviceUnbindUtils {
    /**
     * This entry point passes no isChild or listener, so on success cleanup uses isChild false: it
     * posts EnabledSetting(false), opens the main screen and finishes the activity.
     */
    fun unbindDeviceFromBase(mActivity: BaseActivity, remarks: Int, deviceType: Int, deviceId: String?) {
        // A null or empty id returns before the loading indicator is shown, so nothing needs
        // hiding.
        if (deviceId == null || deviceId.length == 0) {
            return
        }
        LoadingManager.show(mActivity)
        if (remarks != 0) {
            requestUnbind(mActivity, remarks, deviceType, deviceId) {
                finishActivity(mActivity)
            }
            return
        }
        // If the push fails, only the loading indicator is hidden and no unbind request is sent; a
        // push reply of any content counts as success.
        sendUnbindPush(deviceId, {
            unbindDeviceAndFinish(mActivity, remarks, deviceType, deviceId)
        }, {
            finishActivity(mActivity)
        })
    }

    /**
     * Same flow as unbindDeviceFromBase, but the loading indicator is hidden through
     * dismissLoading, and isChild and the listener are carried through to cleanup.
     */
    fun unbindDevice(
        mActivity: BaseActivity2,
        remarks: Int,
        deviceType: Int,
        deviceId: String?,
        isChild: Boolean = false,
        unbindSuccessListener: (() -> Unit)? = null,
    ) {
        if (deviceId == null || deviceId.length == 0) {
            return
        }
        LoadingManager.show(mActivity)
        if (remarks != 0) {
            requestUnbind(mActivity, remarks, deviceType, deviceId, isChild, unbindSuccessListener) {
                refreshActivity(mActivity)
            }
            return
        }
        sendUnbindPush(deviceId, {
            unbindDeviceWithRefresh(mActivity, remarks, deviceType, deviceId, isChild, unbindSuccessListener)
        }, {
            refreshActivity(mActivity)
        })
    }

    /** 发送推送消息 */
    private fun sendUnbindPush(deviceId: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
        // The push carries an empty userId; only the device id, event time and event type identify
        // it.
        val url = ServerConfig.getServerPath("/push/jpush/pushMessage", 0)
        val date = DateTimeHelper.formatDateTime(System.currentTimeMillis())
        val params = HashMap<String, String>()
        params["deviceId"] = deviceId
        params["eventTime"] = date
        params["eventType"] = "unBindSubAccount"
        params["userId"] = ""
        OkHttp3Utils.getInstance().postSigned(url, params, PushCallback(onSuccess, onFailure))
    }

    /** 发送解绑请求 */
    fun requestUnbind(
        mActivity: AppCompatActivity,
        remarks: Int,
        deviceType: Int,
        deviceId: String,
        isChild: Boolean = false,
        unbindSuccessListener: (() -> Unit)? = null,
        onDismiss: () -> Unit,
    ) {
        // remarks picks both the endpoint and the parameter names: delShareDevice gets "uId",
        // while unBabyBindDevice gets "userId" plus deviceType.
        val userId = SpUtils.getString(mActivity, "USERUID")
        var url = ""
        val params = HashMap<String, String>()
        if (remarks != 0) {
            url = ServerConfig.getServerPath("bind/bind/delShareDevice", 0)
            params["deviceId"] = deviceId
            params["uId"] = userId
        } else {
            url = ServerConfig.getServerPath("bind/bind/unBabyBindDevice", 0)
            params["deviceId"] = deviceId
            params["deviceType"] = deviceType.toString()
            params["userId"] = userId
        }
        // UnbindCallback keeps every argument so that the success path can continue to afterUnBind
        // or cleanup without the caller.
        OkHttp3Utils.getInstance().postSigned(url,
            params,
            UnbindCallback(onDismiss,
                mActivity,
                remarks,
                deviceType,
                deviceId,
                isChild,
                unbindSuccessListener))
    }

    /** 推送回调 */
    private class PushCallback(private val onSuccess: () -> Unit, private val onFailure: () -> Unit) : JsonCallback<BaseBean>() {
        override fun onError(call: Call, e: IOException) {
            onFailure()
        }

        /**
         * Runs whatever the body holds, including null or an error code, so the unbind step
         * follows any HTTP reply.
         */
        override fun onSuccess(m: BaseBean?) {
            onSuccess()
        }
    }

    /** 解绑回调 */
    private class UnbindCallback(
        private val onDismiss: () -> Unit,
        private val activity: AppCompatActivity,
        private val remarks: Int,
        private val deviceType: Int,
        private val deviceId: String,
        private val isChild: Boolean,
        private val unbindSuccessListener: (() -> Unit)?,
    ) : JsonCallback<BaseBean>() {
        /**
         * A network error only hides the indicator and shows the unbind-failed toast; nothing is
         * retried or deleted.
         */
        override fun onError(call: Call, e: IOException) {
            onDismiss()
            ToastUtil.showBottom2(activity, getStringRes(activity, R.string.doorbell_unbind_fail))
        }

        override fun onSuccess(m: BaseBean?) {
            // onDismiss runs before the body is checked, so the indicator is hidden on every
            // reply.
            onDismiss()
            if (m == null) {
                showToastMessage(activity, R.string.failed_to_get_data)
                return
            }
            if (500713 == m.`is_success`) {
                Router.jumpToLogin(activity, true, true)
            } else if (1 == m.`is_success`) {
                // With remarks zero, cleanup waits for a further afterUnBind call; otherwise local
                // data is deleted at once and the activity finishes unless isChild.
                if (remarks == 0) {
                    requestAfterUnbind(activity, deviceType, deviceId, isChild, unbindSuccessListener)
                } else {
                    cleanUpAfterUnbind(activity, deviceType, deviceId, isChild, unbindSuccessListener)
                    if (!isChild) {
                        activity.finish()
                    }
                }
            } else {
                // Any other code is shown through showErrorCode, and the device's local files are
                // kept.
                ToastUtil.showErrorCode(activity, m.`is_success`)
            }
        }
    }

    /**
     * Used as the onDismiss for BaseActivity2 callers.
     */
    private fun refreshActivity(activity: BaseActivity2) {
        activity.dismissLoading()
    }

    /**
     * Used as the onDismiss for BaseActivity callers; it only hides LoadingManager and leaves the
     * activity open.
     */
    private fun finishActivity(activity: BaseActivity) {
        LoadingManager.hide()
    }

    private fun unbindDeviceWithRefresh(
        activity: BaseActivity2,
        remarks: Int,
        deviceType: Int,
        deviceId: String,
        isChild: Boolean,
        unbindSuccessListener: (() -> Unit)?,
    ) {
        requestUnbind(activity, remarks, deviceType, deviceId, isChild, unbindSuccessListener) {
            refreshActivity(activity)
        }
    }

    private fun unbindDeviceAndFinish(activity: BaseActivity, remarks: Int, deviceType: Int, deviceId: String) {
        requestUnbind(activity, remarks, deviceType, deviceId) {
            finishActivity(activity)
        }
    }

    private fun getStringRes(activity: AppCompatActivity, resId: Int): String {
        return activity.resources.getString(resId)
    }

    /** 解绑后请求 */
    private fun requestAfterUnbind(
        activity: AppCompatActivity,
        deviceType: Int,
        deviceId: String,
        isChild: Boolean,
        unbindSuccessListener: (() -> Unit)?,
    ) {
        val params = HashMap<String, String>()
        params["deviceId"] = deviceId
        // Version 3 is the default; device type 22, or any type for which isGroupTwo is true, uses
        // 2, e.g. type 22 gives getServerPath("afterUnBind", 2).
        var version = 3
        if (22 == deviceType || ServerConfig.isGroupTwo(deviceType)) {
            version = 2
        }
        val url = ServerConfig.getServerPath("afterUnBind", version)
        // This request is sent with postAsync rather than the postSigned used by the earlier
        // steps.
        OkHttp3Utils.getInstance().postAsync(url, params, AfterUnbindCallback(activity, deviceType, deviceId, isChild, unbindSuccessListener))
    }

    private fun showToastMessage(activity: AppCompatActivity, resId: Int) {
        ToastUtil.showCenter(activity, getStringRes(activity, resId))
    }

    private fun cleanUpAfterUnbind(
        activity: AppCompatActivity,
        deviceType: Int,
        deviceId: String,
        isChild: Boolean,
        unbindSuccessListener: (() -> Unit)?,
    ) {
        // Each removed path is the base dir, then the user id, then the device id, e.g. user "u1"
        // and device "d9" give faceDir + "/u1/d9"; the thumbnail dir comes from SimThumbnailUtils
        // instead.
        val userId = SpUtils.getString(activity, "USERUID")
        val thumbnailDir = SimThumbnailUtils.getThumbnailDir(activity, deviceType, deviceId)
        FileUtils.delete(thumbnailDir)
        FileUtils.delete(AppConstants.faceDir + "/" + userId + "/" + deviceId)
        FileUtils.delete(AppConstants.videoDir + "/" + userId + "/" + deviceId)
        FileUtils.delete(AppConstants.photoDir + "/" + userId + "/" + deviceId)
        FileUtils.delete(AppConstants.voiceDir + "/" + userId + "/" + deviceId)
        FileUtils.delete(AppConstants.coverDir + "/" + userId + "/" + deviceId)
        FileUtils.delete(AppConstants.docDir + "/" + userId + "/" + deviceId)
        FileUtils.delete(AppConstants.cacheDir + "/" + userId + "/" + deviceId)
        FileUtils.delete(AppConstants.tempDir + "/" + userId + "/" + deviceId)
        FileUtils.delete(AppConstants.logDir + "/" + userId + "/" + deviceId)
        FileUtils.delete(AppConstants.exportDir + "/" + userId + "/" + deviceId)

        // The success toast follows the deletes, whatever FileUtils.delete returned for each path.
        ToastUtil.showBottom2(activity, getStringRes(activity, R.string.doorbell_unbind_successful))
        // Top-level unbinds notify EventBus subscribers and open /app/MainActivity; the listener
        // runs only when isChild is true, and the callers finish the activity only when it is
        // false.
        if (!isChild) {
            EventBus.getDefault().post(EnabledSetting(false))
            ARouter.getInstance().build("/app/MainActivity").navigation()
        } else if (unbindSuccessListener != null) {
            unbindSuccessListener()
        }
    }

    /** 解绑后回调 */
    private class AfterUnbindCallback(
        private val activity: AppCompatActivity,
        private val deviceType: Int,
        private val deviceId: String,
        private val isChild: Boolean,
        private val unbindSuccessListener: (() -> Unit)?,
    ) : JsonCallback<AfterBindBean>() {
        /**
         * The device is already unbound on the server, so a failure here still runs cleanup.
         */
        override fun onError(call: Call, e: IOException) {
            cleanUpAfterUnbind(activity, deviceType, deviceId, isChild, unbindSuccessListener)
            if (!isChild) {
                activity.finish()
            }
        }

        override fun onSuccess(m: AfterBindBean?) {
            // A null body shows a toast and skips cleanup; the loading indicator was already
            // hidden by UnbindCallback.
            if (m == null) {
                showToastMessage(activity, R.string.failed_to_get_data)
                return
            }
            // Any is_succcess value other than 1 does nothing, leaving local files in place and
            // the activity open.
            if (1 == m.is_succcess) {
                cleanUpAfterUnbind(activity, deviceType, deviceId, isChild, unbindSuccessListener)
                if (!isChild) {
                    activity.finish()
                }
            }
        }
    }
}
