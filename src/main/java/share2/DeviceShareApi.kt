/*
 * Wraps the device-sharing HTTP endpoints. Each public method builds a string-to-string parameter
 * map, resolves an endpoint URL through ServerConfig, and hands both to the OkHttp3Utils singleton
 * along with a private JsonCallback subclass. That subclass turns the library's result into a call
 * to the caller's onSuccess or onFailed lambda. In ten of the twelve callbacks, a null parsed body
 * calls showFailureToast instead of either lambda, so the caller hears nothing back. Every
 * callback sends an IOException to onFailed and drops the exception. The object keeps no state
 * between calls.
 */
package share2

import android.content.Context
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.BabyGetSettingsBean
import com.bridarex.baselib.net.NetUtils
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device_share.R
import com.bridarex.device_share.data.GetDeviceInfoData
import com.bridarex.device_share.data.ShareAccountListData
import com.bridarex.device_share.data.ShareHistoryData
import com.bridarex.device_share.data.ShareNewManageData
import com.bridarex.device_share.data.ShareToUserData
import com.bridarex.device_share.http.ShareUrl
import app.config.ServerConfig
import java.io.IOException
import okhttp3.Call

object DeviceShareApi {
    /** The object itself, for the callers that reach it as DeviceShareApi.instance. */
    val instance: DeviceShareApi get() = this


    /**
     * Sends the parsed ShareToUserData to onSuccess. A null body shows the failure toast and
     * returns without calling onSuccess or onFailed. An IOException calls onFailed without passing
     * the exception on, so callers cannot tell one network error from another.
     */
    private class CheckShareAccountCallback(
        private val context: Context,
        private val onSuccess: (ShareToUserData) -> Unit,
        private val onFailed: () -> Unit
    ) : JsonCallback<ShareToUserData>() {
        override fun onSuccess(data: ShareToUserData?) {
            if (data == null) {
                showFailureToast(context)
                return
            }
            onSuccess.invoke(data)
        }

        override fun onError(call: Call, e: IOException) {
            onFailed()
        }
    }

    /**
     * Follows the same null-body rule as CheckShareAccountCallback, for the BaseBean returned by
     * deleteShare. It does not inspect the bean's contents, so any non-null reply counts as
     * success here.
     */
    private class DeleteShareCallback(
        private val context: Context,
        private val onSuccess: (BaseBean) -> Unit,
        private val onFailed: () -> Unit
    ) : JsonCallback<BaseBean>() {
        override fun onSuccess(bean: BaseBean?) {
            if (bean == null) {
                showFailureToast(context)
                return
            }
            onSuccess.invoke(bean)
        }

        override fun onError(call: Call, e: IOException) {
            onFailed()
        }
    }

    /**
     * Serves getDeviceInfo: a non-null GetDeviceInfoData goes to onSuccess, a null body shows the
     * toast and calls neither lambda, and a transport error calls onFailed.
     */
    private class DeviceInfoCallback(
        private val context: Context,
        private val onSuccess: (GetDeviceInfoData) -> Unit,
        private val onFailed: () -> Unit
    ) : JsonCallback<GetDeviceInfoData>() {
        override fun onSuccess(data: GetDeviceInfoData?) {
            if (data == null) {
                showFailureToast(context)
                return
            }
            onSuccess.invoke(data)
        }

        override fun onError(call: Call, e: IOException) {
            onFailed()
        }
    }

    /**
     * Unlike the other callbacks, this one holds no Context and never shows a toast. It acts only
     * when the body is non-null, is_success equals 1 and data is non-empty. In every other reply
     * it returns without calling either lambda. For example, is_success 0, or is_success 1 with an
     * empty data string, calls neither onSuccess nor onFailed.
     */
    private class DeviceSettingsCallback(
        private val onSuccess: (String) -> Unit,
        private val onFailed: () -> Unit
    ) : JsonCallback<BabyGetSettingsBean>() {
        override fun onSuccess(bean: BabyGetSettingsBean?) {
            if (bean != null && 1 == bean.is_success) {
                if (bean.data.isNullOrEmpty()) {
                    return
                }
                // The cloudTime from the reply is saved through NetUtils.saveServerTime before
                // onSuccess runs, so the caller's lambda already sees the updated server time.
                val cloudTime = bean.cloudTime
                NetUtils.saveServerTime(cloudTime)
                onSuccess(bean.data ?: "")
            }
        }

        override fun onError(call: Call, e: IOException) {
            onFailed()
        }
    }

    /**
     * Serves getShareInfo with the same parsed type and the same rules as DeviceInfoCallback: a
     * null body means toast and no lambda, and an IOException means onFailed.
     */
    private class ShareInfoCallback(
        private val context: Context,
        private val onSuccess: (GetDeviceInfoData) -> Unit,
        private val onFailed: () -> Unit
    ) : JsonCallback<GetDeviceInfoData>() {
        override fun onSuccess(data: GetDeviceInfoData?) {
            if (data == null) {
                showFailureToast(context)
                return
            }
            onSuccess.invoke(data)
        }

        override fun onError(call: Call, e: IOException) {
            onFailed()
        }
    }

    /**
     * Calls onSuccess for any reply, including a null body, because the bean is never read. Only
     * an IOException reaches onFailed.
     */
    private class PushUnbindCallback(
        private val onSuccess: () -> Unit,
        private val onFailed: () -> Unit
    ) : JsonCallback<BaseBean>() {
        override fun onSuccess(bean: BaseBean?) {
            onSuccess()
        }

        override fun onError(call: Call, e: IOException) {
            onFailed()
        }
    }

    /**
     * Serves saveShareHistory. A non-null BaseBean reaches onSuccess unexamined, and a null one
     * shows the toast and calls neither lambda.
     */
    private class SaveHistoryCallback(
        private val context: Context,
        private val onSuccess: (BaseBean) -> Unit,
        private val onFailed: () -> Unit
    ) : JsonCallback<BaseBean>() {

        override fun onSuccess(bean: BaseBean?) {
            if (bean == null) {
                showFailureToast(context)
                return
            }
            onSuccess.invoke(bean)
        }

        override fun onError(call: Call, e: IOException) {
            onFailed()
        }
    }

    /**
     * Serves setShareDevice with the same null-body toast rule. The bean is passed on untouched,
     * so callers must check its fields themselves.
     */
    private class SetShareDeviceCallback(
        private val context: Context,
        private val onSuccess: (BaseBean) -> Unit,
        private val onFailed: () -> Unit
    ) : JsonCallback<BaseBean>() {

        override fun onSuccess(bean: BaseBean?) {
            if (bean == null) {
                showFailureToast(context)
                return
            }
            onSuccess.invoke(bean)
        }

        override fun onError(call: Call, e: IOException) {
            onFailed()
        }
    }

    /**
     * Serves setSharePermission, with a null body showing the toast and an IOException calling
     * onFailed.
     */
    private class SetSharePermissionCallback(
        private val context: Context,
        private val onSuccess: (BaseBean) -> Unit,
        private val onFailed: () -> Unit
    ) : JsonCallback<BaseBean>() {

        override fun onSuccess(bean: BaseBean?) {
            if (bean == null) {
                showFailureToast(context)
                return
            }
            onSuccess.invoke(bean)
        }

        override fun onError(call: Call, e: IOException) {
            onFailed()
        }
    }

    /**
     * Serves getShareAccountList, which goes through request(Method.POST, ...) rather than post.
     * The null-body and error handling match the other callbacks.
     */
    private class ShareAccountListCallback(
        private val context: Context,
        private val onSuccess: (ShareAccountListData) -> Unit,
        private val onFailed: () -> Unit
    ) : JsonCallback<ShareAccountListData>() {
        override fun onSuccess(data: ShareAccountListData?) {
            if (data == null) {
                showFailureToast(context)
                return
            }
            onSuccess.invoke(data)
        }

        override fun onError(call: Call, e: IOException) {
            onFailed()
        }

    }

    /**
     * Serves getShareHistory, the one request sent with getSigned. A null ShareHistoryData shows
     * the toast and calls neither lambda.
     */
    private class ShareHistoryCallback(
        private val context: Context,
        private val onSuccess: (ShareHistoryData) -> Unit,
        private val onFailed: () -> Unit
    ) : JsonCallback<ShareHistoryData>() {
        override fun onSuccess(data: ShareHistoryData?) {
            if (data == null) {
                showFailureToast(context)
                return
            }
            onSuccess.invoke(data)
        }

        override fun onError(call: Call, e: IOException) {
            onFailed()
        }
    }

    /**
     * Serves getShareManage, passing the parsed ShareNewManageData to onSuccess, or showing the
     * toast when the body is null.
     */
    private class ShareManageCallback(
        private val context: Context,
        private val onSuccess: (ShareNewManageData) -> Unit,
        private val onFailed: () -> Unit
    ) : JsonCallback<ShareNewManageData>() {
        override fun onSuccess(data: ShareNewManageData?) {
            if (data == null) {
                showFailureToast(context)
                return
            }
            onSuccess.invoke(data)
        }

        override fun onError(call: Call, e: IOException) {
            onFailed()
        }
    }

    /**
     * Posts the account and deviceId exactly as given, with no emptiness check here. The reply is
     * handled by CheckShareAccountCallback.
     */
    fun checkShareAccount(
        context: Context,
        shareAccount: String,
        deviceId: String,
        onSuccess: (ShareToUserData) -> Unit,
        onFailed: () -> Unit
    ) {
        val url = ServerConfig.getServerPath(ShareUrl.CHECK_SHARE_ACCOUNT.type, 0)
        val map = HashMap<String, String>()
        map["account"] = shareAccount
        map["deviceId"] = deviceId
        OkHttp3Utils.getInstance().post(url, map, CheckShareAccountCallback(context, onSuccess, onFailed))
    }

    /**
     * The uId argument is sent under the key shareUid. The uId field instead carries the value
     * stored under USERUID in SpUtils, so the caller passes the other account's id here, not its
     * own.
     */
    fun deleteShare(
        context: Context,
        uId: String,
        deviceId: String,
        onSuccess: (BaseBean) -> Unit,
        onFailed: () -> Unit
    ) {
        val userId = SpUtils.getString(context, "USERUID")
        val url = ServerConfig.getServerPath(ShareUrl.DEL_SHARE.type, 0)
        val map = HashMap<String, String>()
        map["uId"] = userId
        map["shareUid"] = uId
        map["deviceId"] = deviceId
        OkHttp3Utils.getInstance().post(url, map, DeleteShareCallback(context, onSuccess, onFailed))
    }

    /**
     * Casts the context to BaseActivity2, cancels its requests, then shows the failed_to_get_data
     * string centered. Any exception is caught and discarded: a null context, a context that is
     * not a BaseActivity2, or a throw from cancelRequests. In each case the toast is skipped, and
     * so is the cancel if the cast fails.
     */
    fun showFailureToast(context: Context?) {
        try {
            (context as BaseActivity2).cancelRequests()
            ToastUtil.showCenter(context, context.resources.getString(R.string.failed_to_get_data))
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Takes no ids from the caller. It sends the stored USERUID value as userId and showBind fixed
     * to "0", and the reply goes to DeviceInfoCallback.
     */
    fun getDeviceInfo(
        context: Context,
        onSuccess: (GetDeviceInfoData) -> Unit,
        onFailed: () -> Unit
    ) {
        val userId = SpUtils.getString(context, "USERUID").toString()
        val url = ServerConfig.getServerPath(ShareUrl.GET_DEVICE_INFO.type, 0)
        val map = HashMap<String, String>()
        map["showBind"] = "0"
        map["userId"] = userId
        OkHttp3Utils.getInstance().post(url, map, DeviceInfoCallback(context, onSuccess, onFailed))
    }

    /**
     * Returns without calling either lambda when either id is null or empty, so the caller must
     * not wait for a callback in that case. After this check, Kotlin smart-casts both ids to
     * String so they can go into the map.
     */
    fun getDeviceSettings(
        deviceId: String?,
        uId: String?,
        onSuccess: (String) -> Unit,
        onFailed: () -> Unit
    ) {
        if (deviceId.isNullOrEmpty() || uId.isNullOrEmpty()) {
            return
        }
        val map = HashMap<String, String>()
        map["deviceId"] = deviceId
        map["uId"] = uId
        // The endpoint path is a literal here, not a ShareUrl constant like most of the other
        // methods use.
        val url = ServerConfig.getServerPath("bind/bind/getSettingsByDeviceId", 0)
        OkHttp3Utils.getInstance().post(url, map, DeviceSettingsCallback(onSuccess, onFailed))
    }

    fun getShareInfo(
        context: Context,
        onSuccess: (GetDeviceInfoData) -> Unit,
        onFailed: () -> Unit
    ) {
        val userId = SpUtils.getString(context, "USERUID").toString()
        val url = ServerConfig.getServerPath(ShareUrl.GET_SHARE_INFO.type, 0)
        val map = HashMap<String, String>()
        map["uId"] = userId
        OkHttp3Utils.getInstance().post(url, map, ShareInfoCallback(context, onSuccess, onFailed))
    }

    /**
     * Like getDeviceSettings, it returns silently when either id is null or empty. Otherwise it
     * posts a notice with eventType fixed to "unBindSubAccount".
     */
    fun pushUnbindNotice(
        userId: String?,
        deviceId: String?,
        onSuccess: () -> Unit,
        onFailed: () -> Unit
    ) {
        if (deviceId.isNullOrEmpty() || userId.isNullOrEmpty()) {
            return
        }
        val url = ServerConfig.getServerPath("/push/jpush/pushMessage", 0)
        val map = HashMap<String, String>()
        map["deviceId"] = deviceId
        // eventTime is the device's own clock at send time, formatted by DateTimeHelper.
        map["eventTime"] = DateTimeHelper.formatDateTime(System.currentTimeMillis())
        map["eventType"] = "unBindSubAccount"
        map["userId"] = userId
        OkHttp3Utils.getInstance().post(url, map, PushUnbindCallback(onSuccess, onFailed))
    }

    /**
     * Sends the stored USERUID value as userId. deviceType goes as its decimal text, so 3 becomes
     * "3", and shareTime goes unchanged in whatever format the caller built it.
     */
    fun saveShareHistory(
        context: Context,
        account: String,
        deviceName: String,
        deviceType: Int,
        shareTime: String,
        onSuccess: (BaseBean) -> Unit,
        onFailed: () -> Unit
    ) {
        val userId = SpUtils.getString(context, "USERUID").toString()
        val url = ServerConfig.getServerPath(ShareUrl.SAVE_HISTORY.type, 0)
        val map = HashMap<String, String>()
        map["deviceName"] = deviceName
        map["account"] = account
        map["userId"] = userId
        map["logoUrl"] = "sssssss"
        map["deviceType"] = deviceType.toString()
        map["shareTime"] = shareTime
        OkHttp3Utils.getInstance().post(url, map, SaveHistoryCallback(context, onSuccess, onFailed))
    }

    /**
     * Always sends uId (the stored USERUID value), deviceId, permissionStatus, shareUid,
     * bindTimeLast, phone and shareName. The four optional permissions are added only when
     * non-null, and settings only when non-empty. For example, permissionAudio = 1 and
     * permissionReview = null produce permissionAudio="1" and no permissionReview key at all.
     */
    fun setShareDevice(
        context: Context,
        shareUid: String,
        account: String,
        deviceId: String,
        permissionStatus: Int,
        permissionAudio: Int?,
        permissionReview: Int?,
        permissionControl: Int?,
        permissionPush: Int?,
        settings: String?,
        shareName: String?,
        onSuccess: (BaseBean) -> Unit,
        onFailed: () -> Unit
    ) {
        val userId = SpUtils.getString(context, "USERUID").toString()
        val url = ServerConfig.getServerPath(ShareUrl.SET_SHARE_DEVICE.type, 0)
        val map = HashMap<String, String>()
        map["uId"] = userId
        map["deviceId"] = deviceId
        map["permissionStatus"] = permissionStatus.toString()
        map["shareUid"] = shareUid
        // bindTimeLast is the raw epoch-millisecond count at call time, written as decimal text.
        // It is not formatted like eventTime in pushUnbindNotice.
        map["bindTimeLast"] = System.currentTimeMillis().toString()
        // The account argument goes out under the key phone.
        map["phone"] = account
        if (permissionAudio != null) {
            map["permissionAudio"] = permissionAudio.toString()
        }
        if (permissionReview != null) {
            map["permissionReview"] = permissionReview.toString()
        }
        if (permissionControl != null) {
            map["permissionControl"] = permissionControl.toString()
        }
        if (permissionPush != null) {
            map["permissionPush"] = permissionPush.toString()
        }
        if (!settings.isNullOrEmpty()) {
            map["settings"] = settings
        }
        // A null shareName is sent as an empty string rather than left out, so this key is always
        // present.
        if (shareName != null) {
            map["shareName"] = shareName
        } else {
            map["shareName"] = ""
        }
        OkHttp3Utils.getInstance().post(url, map, SetShareDeviceCallback(context, onSuccess, onFailed))
    }

    /**
     * Unlike setShareDevice, every permission is required and always sent, and settings is sent
     * even when empty. The uId key carries the shareUid argument rather than the stored USERUID
     * value.
     */
    fun setSharePermission(
        context: Context,
        shareUid: String,
        deviceId: String,
        shareName: String?,
        permissionStatus: Int,
        permissionAudio: Int,
        permissionReview: Int,
        permissionControl: Int,
        permissionPush: Int,
        settings: String,
        onSuccess: (BaseBean) -> Unit,
        onFailed: () -> Unit
    ) {
        val url = ServerConfig.getServerPath(ShareUrl.SET_SHARE_DEVICE_PERMISSION.type, 0)
        val map = HashMap<String, String>()
        map["uId"] = shareUid
        map["deviceId"] = deviceId
        // Applies the same rule as setShareDevice: a null shareName becomes an empty string, so
        // the key is always present.
        if (shareName != null) {
            map["shareName"] = shareName
        } else {
            map["shareName"] = ""
        }
        map["permissionStatus"] = permissionStatus.toString()
        map["permissionAudio"] = permissionAudio.toString()
        map["permissionReview"] = permissionReview.toString()
        map["permissionControl"] = permissionControl.toString()
        map["permissionPush"] = permissionPush.toString()
        map["settings"] = settings
        OkHttp3Utils.getInstance().post(url, map, SetSharePermissionCallback(context, onSuccess, onFailed))
    }

    /**
     * Sends only the stored USERUID value as userId. It uses the generic request call with
     * Method.POST where most methods use post.
     */
    fun getShareAccountList(
        context: Context,
        onSuccess: (ShareAccountListData) -> Unit,
        onFailed: () -> Unit
    ) {
        val userId = SpUtils.getString(context, "USERUID").toString()
        val url = ServerConfig.getServerPath(ShareUrl.SHARE_ACCOUNT_LIST.type, 0)
        val map = HashMap<String, String>()
        map["userId"] = userId
        OkHttp3Utils.getInstance().request(
            OkHttp3Utils.Method.POST,
            url, map, ShareAccountListCallback(context, onSuccess, onFailed)
        )
    }

    /**
     * pageNum is sent unchanged as text, with no range check here. pageSize is fixed at "10", so a
     * caller wanting another page size must change this line.
     */
    fun getShareHistory(
        context: Context,
        pageNum: Int,
        onSuccess: (ShareHistoryData) -> Unit,
        onFailed: () -> Unit
    ) {
        val userId = SpUtils.getString(context, "USERUID").toString()
        val map = HashMap<String, String>()
        map["pageNum"] = pageNum.toString()
        map["pageSize"] = "10"
        map["userId"] = userId
        // This endpoint is built with getBodyFromServer and sent through getSigned, unlike the others,
        // which use getServerPath and post.
        val url = ServerConfig.getBodyFromServer(ShareUrl.SHARE_HISTORY.type, "", 0)
        OkHttp3Utils.getInstance().getSigned(url, map, ShareHistoryCallback(context, onSuccess, onFailed))
    }

    /**
     * Sends only deviceId, with no stored user id. The reply is handled by ShareManageCallback
     * under the usual null-body rule.
     */
    fun getShareManage(
        context: Context,
        deviceId: String,
        onSuccess: (ShareNewManageData) -> Unit,
        onFailed: () -> Unit
    ) {
        val url = ServerConfig.getServerPath(ShareUrl.SHARE_MANAGE.type, 0)
        val map = HashMap<String, String>()
        map["deviceId"] = deviceId
        OkHttp3Utils.getInstance().post(url, map, ShareManageCallback(context, onSuccess, onFailed))
    }
}
