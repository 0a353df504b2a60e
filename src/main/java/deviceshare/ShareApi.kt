/*
 * Wraps each device-sharing server endpoint in a function that builds a string parameter map,
 * resolves the URL through ServerConfig and sends it with the shared OkHttp3Utils instance, mostly
 * as a signed POST. Several calls read the current user id from SpUtils under "USERUID" instead of
 * taking it as an argument. Each request gets its own nested BaseCallback subclass, which passes a
 * parsed body to the caller's success lambda and an IOException to the failure lambda. In most of
 * these callbacks a null parsed body goes to showLoadError instead, and neither caller lambda
 * runs.
 */
package deviceshare

import android.content.Context
import app.config.ServerConfig
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.BabyGetSettingsBean
import com.bridarex.baselib.net.NetUtils
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.BaseCallback
import com.bridarex.baselib.util.DateTimeHelper
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.device_share.R
import com.bridarex.device_share.data.GetDeviceInfoData
import com.bridarex.device_share.data.ShareAccountListData
import com.bridarex.device_share.data.ShareHistoryData
import com.bridarex.device_share.data.ShareNewManageData
import com.bridarex.device_share.data.ShareToUserData
import com.bridarex.device_share.http.ShareUrl
import okhttp3.Call
import java.io.IOException

/**
 * Holds no state of its own, so every call builds a fresh map and callback and calls can be made
 * in any order without one request depending on another.
 */
object ShareApi {

    // request share manage data
    fun getShareManage(
        context: Context,
        deviceId: String,
        onSuccess: (ShareNewManageData) -> Unit,
        onFailed: () -> Unit
    ) {
        val url = ServerConfig.getServerPath(ShareUrl.SHARE_MANAGE.type, 0)
        val params = hashMapOf<String, String>()
        params["deviceId"] = deviceId
        // ManageCallback sends a null body to showLoadError, not to onFailed, so onFailed fires
        // only for an IOException from the transport.
        OkHttp3Utils.getInstance()
            .postSigned(url, params, ManageCallback(context, onSuccess, onFailed))
    }

    // request share account list
    fun getShareAccountList(
        context: Context,
        onSuccess: (ShareAccountListData) -> Unit,
        onFailed: () -> Unit
    ) {
        // The user id comes from local storage, so the list is fetched for whichever user id was
        // last saved there, not for any id the caller passes.
        val userId = SpUtils.getString(context, "USERUID").toString()
        val url = ServerConfig.getServerPath(ShareUrl.SHARE_ACCOUNT_LIST.type, 0)
        val params = hashMapOf<String, String>()
        params["userId"] = userId
        // This is the only call that goes through request with an explicit Method.POST instead of
        // postSigned.
        OkHttp3Utils.getInstance()
            .request(OkHttp3Utils.Method.POST, url, params, AccountListCallback(context, onSuccess, onFailed))
    }


    //get share history
    fun getShareHistory(
        context: Context,
        pageNum: Int,
        onSuccess: (ShareHistoryData) -> Unit,
        onFailed: () -> Unit
    ) {
        val userId = SpUtils.getString(context, "USERUID").toString()
        // The page size is fixed, so pageNum 3 is sent as pageNum "3" and pageSize "10"; callers
        // can change only the page.
        val pageSize = 10
        val params = hashMapOf<String, String>()
        params["pageNum"] = pageNum.toString()
        params["pageSize"] = pageSize.toString()
        params["userId"] = userId
        // The URL is built with getBodyFromServer rather than getServerPath, and getSigned makes
        // this the only GET among these endpoints.
        val url = ServerConfig.getBodyFromServer(ShareUrl.SHARE_HISTORY.type, 0)
        OkHttp3Utils.getInstance().getSigned(
            url,
            params,
            ShareHistoryCallback(context, onSuccess, onFailed)
        )
    }

    // set device permission function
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
        val params = hashMapOf<String, String>()
        params["uId"] = shareUid
        params["deviceId"] = deviceId
        // A null shareName is sent as an empty string, so the "shareName" key is always present in
        // the request.
        params["shareName"] = shareName ?: ""
        // Every permission flag is sent as its decimal string, such as 1 becoming "1", and unlike
        // setShareDevice no key is ever left out.
        params["permissionStatus"] = permissionStatus.toString()
        params["permissionAudio"] = permissionAudio.toString()
        params["permissionReview"] = permissionReview.toString()
        params["permissionControl"] = permissionControl.toString()
        params["permissionPush"] = permissionPush.toString()
        params["settings"] = settings
        OkHttp3Utils.getInstance()
            .postSigned(url, params, SetPermissionCallback(context, onSuccess, onFailed))
    }

    // set share device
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
        // The stored user id goes out as "uId" and the caller's shareUid as "shareUid", so the
        // request carries both ids.
        val uId = SpUtils.getString(context, "USERUID").toString()
        val url = ServerConfig.getServerPath(ShareUrl.SET_SHARE_DEVICE.type, 0)
        val params = hashMapOf<String, String>()
        params["uId"] = uId
        params["deviceId"] = deviceId
        params["permissionStatus"] = "$permissionStatus"
        params["shareUid"] = shareUid
        // The timestamp is epoch milliseconds taken when the call is made, not a value from the
        // caller.
        params["bindTimeLast"] = "${System.currentTimeMillis()}"
        // The account argument is sent under the key "phone".
        params["phone"] = account
        // Null permissions are left out of the map rather than sent as defaults. With
        // permissionAudio null and permissionReview 1, the map has permissionReview "1" and no
        // permissionAudio key.
        if (permissionAudio != null) {
            params["permissionAudio"] = "$permissionAudio"
        }
        if (permissionReview != null) {
            params["permissionReview"] = "$permissionReview"
        }
        if (permissionControl != null) {
            params["permissionControl"] = "$permissionControl"
        }
        if (permissionPush != null) {
            params["permissionPush"] = "$permissionPush"
        }
        // Settings are left out when null or empty, so an empty string never reaches the server
        // under "settings".
        if (!settings.isNullOrEmpty()) {
            params["settings"] = settings
        }
        // shareName is always sent, as an empty string when null.
        params["shareName"] = "${shareName ?: ""}"
        OkHttp3Utils.getInstance()
            .postSigned(url, params, SetShareDeviceCallback(context, onSuccess, onFailed))
    }

    // save share history
    fun saveShareHistory(
        context: Context,
        account: String,
        deviceName: String,
        deviceType: Int,
        shareTime: String,
        onSuccess: (BaseBean) -> Unit,
        onFailed: () -> Unit
    ) {
        val uId = SpUtils.getString(context, "USERUID").toString()
        val url = ServerConfig.getServerPath(ShareUrl.SAVE_HISTORY.type, 0)
        val params = hashMapOf<String, String>()
        params["deviceName"] = deviceName
        params["account"] = account
        params["userId"] = uId
        // logoUrl is a fixed literal and does not depend on any argument.
        params["logoUrl"] = "sssssss"
        params["deviceType"] = "$deviceType"
        // shareTime is sent exactly as given, so the caller must format it.
        params["shareTime"] = shareTime
        OkHttp3Utils.getInstance()
            .postSigned(url, params, SaveHistoryCallback(context, onSuccess, onFailed))
    }

    // push unbind subAccount
    fun pushUnbindSubAccount(userId: String?, deviceId: String?, onSuccess: () -> Unit, onFailed: () -> Unit) {
        // If either id is null or empty, the function returns without a request and neither
        // onSuccess nor onFailed runs.
        if (!deviceId.isNullOrEmpty() && !userId.isNullOrEmpty()) {
            // The path is a literal here instead of a ShareUrl entry.
            val url = ServerConfig.getServerPath("/push/jpush/pushMessage", 0)
            val params = hashMapOf<String, String>()
            params["deviceId"] = "$deviceId"
            // eventTime is the current time formatted by DateTimeHelper when the call is made.
            params["eventTime"] = DateTimeHelper.formatDateTime(System.currentTimeMillis())
            params["eventType"] = "unBindSubAccount"
            params["userId"] = "$userId"
            OkHttp3Utils.getInstance()
                .postSigned(url, params, UnbindPushCallback(onSuccess, onFailed))
        }
    }

    // get baby bind settings
    fun getBindSettings(deviceId: String?, userId: String?, onSuccess: (String) -> Unit, onFailed: () -> Unit) {
        // Null or empty ids end the call silently. No request is sent and no callback runs.
        if (deviceId.isNullOrEmpty() || userId.isNullOrEmpty()) {
            return
        }
        val params = hashMapOf<String, String>()
        params["deviceId"] = "$deviceId"
        params["uId"] = "$userId"
        // This path is also a literal, written without a leading slash.
        val url = ServerConfig.getServerPath("bind/bind/getSettingsByDeviceId", 0)
        OkHttp3Utils.getInstance()
            .postSigned(url, params, BindSettingsCallback(onSuccess, onFailed))
    }

    // get share info
    fun getShareInfo(context: Context, onSuccess: (GetDeviceInfoData) -> Unit, onFailed: () -> Unit) {
        val userId = SpUtils.getString(context, "USERUID").toString()
        val url = ServerConfig.getServerPath(ShareUrl.GET_SHARE_INFO.type, 0)
        val params = hashMapOf<String, String>()
        // The stored user id is sent under "uId", while getDeviceInfo sends the same value under
        // "userId".
        params["uId"] = userId
        OkHttp3Utils.getInstance()
            .postSigned(url, params, ShareInfoCallback(context, onSuccess, onFailed))
    }

    // get device info
    fun getDeviceInfo(context: Context, onSuccess: (GetDeviceInfoData) -> Unit, onFailed: () -> Unit) {
        val userId = SpUtils.getString(context, "USERUID").toString()
        val url = ServerConfig.getServerPath(ShareUrl.GET_DEVICE_INFO.type, 0)
        val params = hashMapOf<String, String>()
        // showBind is always sent as "0"; the caller cannot change it.
        params["showBind"] = "0"
        params["userId"] = userId
        OkHttp3Utils.getInstance()
            .postSigned(url, params, DeviceInfoCallback(context, onSuccess, onFailed))
    }

    // check share account
    fun checkShareAccount(
        context: Context,
        shareAccount: String,
        deviceId: String,
        onSuccess: (ShareToUserData) -> Unit,
        onFailed: () -> Unit
    ) {
        // No stored user id is sent here; the request carries only the account being checked and
        // the device id.
        val url = ServerConfig.getServerPath(ShareUrl.CHECK_SHARE_ACCOUNT.type, 0)
        val params = hashMapOf<String, String>()
        params["account"] = shareAccount
        params["deviceId"] = deviceId
        OkHttp3Utils.getInstance()
            .postSigned(url, params, CheckAccountCallback(context, onSuccess, onFailed))
    }

    // delete share function
    fun deleteShare(context: Context, uId: String, deviceId: String, onSuccess: (BaseBean) -> Unit, onFailed: () -> Unit) {
        val userId = SpUtils.getString(context, "USERUID")
        val url = ServerConfig.getServerPath(ShareUrl.DEL_SHARE.type, 0)
        val params = hashMapOf<String, String>()
        // The names cross over: the stored user id goes out as "uId" and the uId argument goes out
        // as "shareUid".
        params["uId"] = userId
        params["shareUid"] = uId
        params["deviceId"] = deviceId
        OkHttp3Utils.getInstance()
            .postSigned(url, params, DeleteShareCallback(context, onSuccess, onFailed))
    }

    // hides the loading state and shows a load-failure toast
    private fun showLoadError(context: Context) {
        // The cast needs context to be a BaseActivity2. Any other Context throws, the catch
        // swallows it, and the toast is skipped along with the dismiss.
        try {
            (context as BaseActivity2).dismissLoading()
            ToastUtil.showCenter(
                context,
                context.resources.getString(R.string.failed_to_get_data)
            )
        } catch (ignore: Exception) {
            // The exception message is read and discarded, so failures here leave no trace.
            ignore.message
        }
    }

    /**
     * Runs when the account check finishes and hands a non-null ShareToUserData to the caller.
     */
    class CheckAccountCallback(private val context: Context, private val successListener: (ShareToUserData) -> Unit, private val failureListener: () -> Unit): BaseCallback<ShareToUserData>() {
        override fun onSuccess(t: ShareToUserData?) {
            // A null body shows the load-error toast and does not invoke either listener, so the
            // caller is not told.
            if (null == t) {
                showLoadError(context)
            } else {
                successListener.invoke(t)
            }
        }

        /**
         * Only transport IOExceptions reach failureListener.
         */
        override fun onError(call: Call, e: IOException) {
            failureListener.invoke()
        }
    }

    /**
     * Completes deleteShare. A null BaseBean is treated as a load error, not as a failure.
     */
    class DeleteShareCallback(private val context: Context, private val successListener: (BaseBean) -> Unit, private val failureListener: () -> Unit): BaseCallback<BaseBean>() {
        override fun onSuccess(t: BaseBean?) {
            if (null == t) {
                showLoadError(context)
            } else {
                successListener.invoke(t)
            }
        }

        override fun onError(call: Call, e: IOException) {
            failureListener.invoke()
        }

    }

    /**
     * Serves getDeviceInfo. It has the same null handling as ShareInfoCallback and yields the same
     * data type.
     */
    class DeviceInfoCallback(private val context: Context, private val successListener: (GetDeviceInfoData) -> Unit, private val failureListener: () -> Unit): BaseCallback<GetDeviceInfoData>() {
        override fun onSuccess(t: GetDeviceInfoData?) {
            if (null == t) {
                showLoadError(context)
            } else {
                successListener.invoke(t)
            }
        }

        override fun onError(call: Call, e: IOException) {
            failureListener.invoke()
        }

    }

    /**
     * Serves getShareInfo, which returns GetDeviceInfoData like getDeviceInfo.
     */
    class ShareInfoCallback(private val context: Context, private val successListener: (GetDeviceInfoData) -> Unit, private val failureListener: () -> Unit): BaseCallback<GetDeviceInfoData>() {
        override fun onSuccess(t: GetDeviceInfoData?) {
            if (null == t) {
                showLoadError(context)
            } else {
                successListener.invoke(t)
            }
        }

        override fun onError(call: Call, e: IOException) {
            failureListener.invoke()
        }

    }

    /**
     * Takes no Context, so it never shows a toast. success runs only when is_success is 1 and data
     * is non-empty.
     */
    class BindSettingsCallback(private val successListener: (String) -> Unit, private val failureListener: () -> Unit): BaseCallback<BabyGetSettingsBean>() {
        override fun onSuccess(t: BabyGetSettingsBean?) {
            // A null body, an is_success other than 1, or empty data leads to no callback at all,
            // so the caller hears only of IOExceptions.
            if (t != null && 1 == t.is_success) {
                if (!t.data.isNullOrEmpty()) {
                    // The server's cloudTime is saved through NetUtils before data is handed on,
                    // and only on this success path.
                    NetUtils.saveServerTime(t.cloudTime)
                    successListener.invoke(t.data ?: "")
                }
            }
        }

        override fun onError(call: Call, e: IOException) {
            failureListener.invoke()
        }

    }

    class UnbindPushCallback(private val successListener: () -> Unit, private val failureListener: () -> Unit): BaseCallback<BaseBean>() {

        override fun onSuccess(t: BaseBean?) {
            // success is called for any body, including null, without checking its contents.
            successListener.invoke()
        }

        override fun onError(call: Call, e: IOException) {
            failureListener.invoke()
        }
    }

    /**
     * Completes saveShareHistory and passes the raw BaseBean on, leaving any checks of its fields
     * to the caller.
     */
    class SaveHistoryCallback(private val context: Context, private val successListener: (BaseBean) -> Unit, private val failureListener: () -> Unit): BaseCallback<BaseBean>() {

        override fun onSuccess(t: BaseBean?) {
            if (null == t) {
                showLoadError(context)
            } else {
                successListener.invoke(t)
            }
        }

        override fun onError(call: Call, e: IOException) {
            failureListener.invoke()
        }

    }

    /**
     * Completes setShareDevice. A null body gives the toast, and anything else goes to
     * successListener unchecked.
     */
    class SetShareDeviceCallback(private val context: Context, private val successListener: (BaseBean) -> Unit, private val failureListener: () -> Unit): BaseCallback<BaseBean>() {

        override fun onSuccess(t: BaseBean?) {
            if (null == t) {
                showLoadError(context)
            } else {
                successListener.invoke(t)
            }
        }

        override fun onError(call: Call, e: IOException) {
            failureListener.invoke()
        }

    }

    /**
     * Completes setSharePermission with the same null-to-toast rule as the other context-holding
     * callbacks.
     */
    class SetPermissionCallback(private val context: Context, private val successListener: (BaseBean) -> Unit, private val failureListener: () -> Unit): BaseCallback<BaseBean>() {

        override fun onSuccess(t: BaseBean?) {
            if (null == t) {
                showLoadError(context)
            } else {
                successListener.invoke(t)
            }
        }

        override fun onError(call: Call, e: IOException) {
            failureListener.invoke()
        }

    }

    /**
     * Completes getShareAccountList, whose request went through request rather than postSigned.
     */
    class AccountListCallback(private val context: Context, private val successListener: (ShareAccountListData) -> Unit, private val failureListener: () -> Unit): BaseCallback<ShareAccountListData>() {

        override fun onSuccess(t: ShareAccountListData?) {
            if (null == t) {
                showLoadError(context)
            } else {
                successListener.invoke(t)
            }
        }

        override fun onError(call: Call, e: IOException) {
            failureListener.invoke()
        }

    }

    /**
     * Completes getShareManage and passes ShareNewManageData on without looking inside it.
     */
    class ManageCallback(private val context: Context, private val successListener: (ShareNewManageData) -> Unit, private val failureListener: () -> Unit): BaseCallback<ShareNewManageData>() {

        override fun onSuccess(t: ShareNewManageData?) {
            if (null == t) {
                showLoadError(context)
            } else {
                successListener.invoke(t)
            }
        }

        override fun onError(call: Call, e: IOException) {
            failureListener.invoke()
        }

    }

    /**
     * Completes the paged history GET. Each page arrives through its own callback instance, so
     * pages are not merged here.
     */
    class ShareHistoryCallback(private val context: Context, private val successListener: (ShareHistoryData) -> Unit, private val failureListener: () -> Unit): BaseCallback<ShareHistoryData>() {
        override fun onSuccess(t: ShareHistoryData?) {
            if (null == t) {
                showLoadError(context)
            } else {
                successListener.invoke(t)
            }
        }

        override fun onError(call: Call, e: IOException) {
            failureListener.invoke()
        }


    }
}
