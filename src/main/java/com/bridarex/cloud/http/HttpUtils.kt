/*
 * Sends signed POST requests to the cloud album server and hands each answer to callbacks on the
 * main thread. request suspends until HttpResponseCallback sorts the reply by its is_success code,
 * resuming with either the raw JSON or a failure. The public functions build String-to-String
 * parameter maps, often with the current user's id, phone or avatar from AccountHelper, and pass
 * them to a handler that runs in a new Main-dispatcher coroutine. A handler parses accepted JSON
 * with Gson and calls onSuccess. A failure goes through handleFailure or showError: an expired
 * token opens sign-in, and anything else shows a toast.
 */
package com.bridarex.cloud.http

import android.content.Context

import app.config.ServerConfig

import com.google.gson.Gson
import com.bridarex.baselib.R
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.cloud.data.Account
import com.bridarex.cloud.data.AccountData
import com.bridarex.cloud.data.AlbumData
import com.bridarex.cloud.data.Base
import com.bridarex.cloud.data.CloudBackupData
import com.bridarex.cloud.data.CloudCheckData
import com.bridarex.cloud.data.DirList
import com.bridarex.cloud.data.InviteHistoryDetailData
import com.bridarex.cloud.data.MarvellousData
import com.bridarex.cloud.data.StorageData
import com.bridarex.cloud.data.VisitorData
import com.bridarex.cloud.manager.AccountHelper

import java.io.IOException
import java.util.HashMap

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

object HttpUtils {

    /**
     * Raised for is_success 500713: the token is no longer valid, so the user signs in again.
     */
    class TokenExpiredException : IOException("Token expired")

    /**
     * Posts params to url and resumes with the raw body of an accepted answer (see
     * HttpResponseCallback), or with the failure.
     */
    suspend fun request(url: String, params: HashMap<String, String>, showLoading: Boolean): Result<String> =
        suspendCancellableCoroutine { continuation ->
            OkHttp3Utils.getInstance().postSignedWithFlag(url, params, true, HttpResponseCallback(continuation))
        }

    /**
     * Shows the error first, then calls onFailed only when the failure is not a token expiry,
     * because in that case the user has already been sent to sign-in. For example, an
     * IOException("Api Failed") shows the no-network toast and then runs onFailed.
     */
    fun handleFailure(context: Context, e: Throwable, onFailed: () -> Unit) {
        showError(context, e)
        if (e !is TokenExpiredException) {
            onFailed()
        }
    }

    /**
     * An expired token opens the sign-in page; any other failure shows the no-network toast.
     */
    fun showError(context: Context, e: Throwable) {
        if (e is TokenExpiredException) {
            Router.jumpToLogin(context, true, true)
        } else {
            showNoNetToast(context)
        }
    }

    /**
     * Shown for every failure except token expiry, including server rejections ("Api Failed") and
     * HTTP error codes, not only for a lost connection.
     */
    fun showNoNetToast(context: Context) {
        ToastUtil.showDefault(context, context.getString(R.string.no_net))
    }

    /**
     * Shows the server's own text in the middle of the screen; copyToDir uses it for answers with
     * code 509800.
     */
    fun showMessage(context: Context, msg: String) {
        ToastUtil.showCenter(context, msg)
    }

    /**
     * Puts every cloud endpoint under "order/cloud/": for example "dir/list" becomes
     * getServerPath("order/cloud/dir/list", 0).
     */
    private fun cloudUrl(path: String): String = ServerConfig.getServerPath("order/cloud/$path", 0)

    /**
     * Each call creates its own scope on Dispatchers.Main, so the block, and any callbacks it
     * makes, run on the main thread.
     */
    private fun onMain(block: suspend () -> Unit) {
        CoroutineScope(Dispatchers.Main).launch { block() }
    }

    /**
     * The accounts whose drives the current user may open: the drives shared with it.
     */
    fun getAccountList(context: Context, onSuccess: (List<AccountData>) -> Unit, onFailed: () -> Unit) {
        // No onMain here because changeAccount launches its own coroutine; the user id comes from
        // AccountHelper, not from a parameter.
        changeAccount(cloudUrl("account/list"), hashMapOf("userId" to AccountHelper.getUserUid(context)), onSuccess, context, onFailed)
    }

    /**
     * One page of userId's files grouped by day: type 0 the collection, 2 the folder dirId, 8 every
     * file, 9 the recycle bin.
     */
    fun getAlbum(
        context: Context,
        userId: String,
        pageNum: Int,
        type: Int,
        dirId: String = "",
        onSuccess: (AlbumData) -> Unit,
        onFailed: () -> Unit
    ) {
        // All values travel as strings, since the map is String to String. dirId defaults to ""
        // and is still sent as mcdId when type is not 2.
        val params = hashMapOf("userId" to userId, "pageNum" to pageNum.toString(), "type" to type.toString(), "mcdId" to dirId)
        onMain { getAlbumRequest(cloudUrl("album/list"), params, onSuccess, context, onFailed) }
    }

    /**
     * Sends only the user id, with no paging.
     */
    fun getByYear(context: Context, userId: String, onSuccess: (StorageData) -> Unit, onFailed: () -> Unit) {
        onMain { getByYearRequest(cloudUrl("album/byYear"), hashMapOf("userId" to userId), onSuccess, context, onFailed) }
    }

    fun getByType(context: Context, userId: String, pageNum: Int, dataType: Int, onSuccess: (AlbumData) -> Unit, onFailed: () -> Unit) {
        // pageNum and dataType are sent as their decimal strings; for example page 3 of dataType 1
        // sends "3" and "1".
        val params = hashMapOf("userId" to userId, "pageNum" to pageNum.toString(), "dataType" to dataType.toString())
        onMain { getByTypeRequest(cloudUrl("album/byType"), params, onSuccess, context, onFailed) }
    }

    fun getByMonth(
        context: Context,
        userId: String,
        pageNum: Int,
        dataType: Int,
        sourceType: Int,
        yearMonth: String,
        onSuccess: (AlbumData) -> Unit,
        onFailed: () -> Unit
    ) {
        // yearMonth is passed through exactly as the caller formatted it.
        val params = hashMapOf(
            "userId" to userId, "pageNum" to pageNum.toString(), "dataType" to dataType.toString(),
            "sourceType" to sourceType.toString(), "yearMonth" to yearMonth
        )
        onMain { getByMonthRequest(cloudUrl("album/byMonth"), params, onSuccess, context, onFailed) }
    }

    /**
     * The current user's folders, pageSize to a page.
     */
    fun dirList(context: Context, pageSize: Int, pageNum: Int, onSuccess: (DirList) -> Unit, onFailed: () -> Unit) {
        // The user comes from AccountHelper, so this lists only the signed-in user's folders.
        val params = hashMapOf("userId" to AccountHelper.getUserUid(context), "pageSize" to pageSize.toString(), "pageNum" to pageNum.toString())
        onMain { dirListRequest(cloudUrl("dir/list"), params, onSuccess, context, onFailed) }
    }

    fun createDir(context: Context, name: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        // Calls the createDir overload below that takes a url: Kotlin picks it because its first
        // argument is a String, not a Context.
        createDir(cloudUrl("dir/create"), hashMapOf("userId" to AccountHelper.getUserUid(context), "name" to name), onSuccess, context, onFailed)
    }

    fun renameDir(context: Context, name: String, dirId: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        // The folder is named by mcdId, the key every folder call here uses for dirId.
        val params = hashMapOf("userId" to AccountHelper.getUserUid(context), "mcdId" to dirId, "name" to name)
        onMain { dirUpdateRequest(cloudUrl("dir/update"), params, onSuccess, context, onFailed) }
    }

    fun deleteDir(context: Context, dirId: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        // Any accepted answer counts as success; the body is not read.
        val params = hashMapOf("userId" to AccountHelper.getUserUid(context), "mcdId" to dirId)
        onMain { deleteDirRequest(cloudUrl("dir/delete"), params, onSuccess, context, onFailed) }
    }

    /**
     * Puts the files of cloudIds (comma separated) into the folder dirId: type 0 moves them out of
     * the folders they were in, 1 copies them.
     */
    fun addAlbums(context: Context, dirId: String, type: Int, cloudIds: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        // copyToDir launches its own coroutine; a 509800 answer shows the server's message instead
        // of calling onSuccess.
        val params = hashMapOf("userId" to AccountHelper.getUserUid(context), "mcdId" to dirId, "type" to type.toString(), "cloudIds" to cloudIds)
        copyToDir(cloudUrl("dir/addFiles"), params, onSuccess, context, onFailed)
    }

    /**
     * Moves the files of cloudIds (comma separated) to the recycle bin.
     */
    fun putRecycleBin(context: Context, cloudIds: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        // cloudIds is passed through as given, so the caller does the comma joining.
        val params = hashMapOf("userId" to AccountHelper.getUserUid(context), "cloudIds" to cloudIds)
        onMain { putRecycleBinRequest(cloudUrl("file/recycle"), params, onSuccess, context, onFailed) }
    }

    fun recoverFile(context: Context, cloudIds: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        // Same parameters as putRecycleBin, sent to the recover endpoint.
        val params = hashMapOf("userId" to AccountHelper.getUserUid(context), "cloudIds" to cloudIds)
        onMain { recoverRequest(cloudUrl("file/recover"), params, onSuccess, context, onFailed) }
    }

    /**
     * Deletes the files of cloudIds for good.
     */
    fun deleteFile(context: Context, cloudIds: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        // delete calls onSuccess for any accepted code, which includes 60031, 500612 and 509800 as
        // well as 1.
        delete(cloudUrl("file/delete"), hashMapOf("userId" to AccountHelper.getUserUid(context), "cloudIds" to cloudIds), onSuccess, context, onFailed)
    }

    /**
     * The moments userId liked, by day.
     */
    fun loadMarvellous(context: Context, userId: String, pageNum: Int, onSuccess: (MarvellousData) -> Unit, onFailed: () -> Unit) {
        // The userId is passed in rather than read from AccountHelper, so this can load another
        // account's likes.
        val params = hashMapOf("userId" to userId, "pageNum" to pageNum.toString())
        onMain { getLikeListRequest(cloudUrl("marvellous/like"), params, onSuccess, context, onFailed) }
    }

    /**
     * The moments a device recorded, by day: mediaType 0 pictures, 1 videos.
     */
    fun loadMarvellousByDevice(
        context: Context,
        userId: String,
        deviceId: String,
        pageNum: Int,
        mediaType: Int,
        subType: Int,
        onSuccess: (MarvellousData) -> Unit,
        onFailed: () -> Unit
    ) {
        // mediaType and subType are sent as strings; for example pictures on page 1 send mediaType
        // "0" and pageNum "1".
        val params = hashMapOf(
            "userId" to userId, "deviceId" to deviceId, "pageNum" to pageNum.toString(),
            "mediaType" to mediaType.toString(), "subType" to subType.toString()
        )
        onMain { getMarvellousRequest(cloudUrl("marvellous/device"), params, onSuccess, context, onFailed) }
    }

    /**
     * Copies a device's moments (babyIds) into userId's drive on the server side.
     */
    fun backupCloudFiles(
        context: Context,
        userId: String,
        deviceId: String,
        babyIds: List<String>,
        isBackground: Boolean,
        onSuccess: (CloudBackupData) -> Unit,
        onFailure: () -> Unit
    ) {
        // babyIds are joined with commas: ["a","b"] becomes "a,b", and an empty list sends "".
        val params = hashMapOf("userId" to userId, "deviceId" to deviceId, "babyIds" to babyIds.joinToString(","))
        onMain { postCloudFilesRequest(cloudUrl("file/backup"), params, onSuccess, context, onFailure) }
    }

    /**
     * Records files already uploaded to OSS (their object names) in userId's drive.
     */
    fun saveCloudFiles(
        context: Context,
        userId: String,
        urls: List<String>,
        isBackground: Boolean,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        // Object names are joined the same way: ["x.jpg","y.jpg"] becomes "x.jpg,y.jpg".
        val params = hashMapOf("userId" to userId, "urls" to urls.joinToString(","))
        onMain { postLocalAlbumRequest(cloudUrl("file/save"), params, onSuccess, context, onFailure) }
    }

    /**
     * The people the current user's drive is shared with, and the invitations it sent.
     */
    fun getVisitors(context: Context, onSuccess: (List<VisitorData>) -> Unit, onFailed: () -> Unit) {
        // The owner is sent as puid, the key all visitor calls use for the current user.
        onMain { visitorManagerRequest(cloudUrl("visitor/list"), hashMapOf("puid" to AccountHelper.getUserUid(context)), onSuccess, context, onFailed) }
    }

    /**
     * Invites phone to see the current user's drive; onSuccess gets the server's code and its
     * message.
     */
    fun inviteVisitor(context: Context, phone: String, shareName: String, onSuccess: (Int, String) -> Unit, onFailed: () -> Unit) {
        // Besides the invitee's phone, this sends the inviter's own phone and avatar from
        // AccountHelper.
        val params = hashMapOf(
            "puid" to AccountHelper.getUserUid(context), "pphone" to AccountHelper.getPhone(context),
            "pimg" to AccountHelper.getAvatar(context), "phone" to phone, "shareName" to shareName
        )
        onMain { inviteFriendsRequest(cloudUrl("visitor/invite"), params, onSuccess, context, onFailed) }
    }

    fun reInviteVisitor(context: Context, fid: String, onSuccess: () -> Unit) {
        // againInvite has no onFailed; a failure only shows the error, and an expired token still
        // opens sign-in.
        againInvite(cloudUrl("visitor/reInvite"), hashMapOf("puid" to AccountHelper.getUserUid(context), "fid" to fid), onSuccess, context)
    }

    /**
     * Stops sharing the drive with the visitor fid.
     */
    fun cancelVisitor(context: Context, fid: String, onSuccess: () -> Unit, onFailed: () -> Unit) {
        // authVisit calls onSuccess on any accepted answer without reading its body.
        authVisit(cloudUrl("visitor/cancel"), hashMapOf("puid" to AccountHelper.getUserUid(context), "fid" to fid), onSuccess, context, onFailed)
    }

    /**
     * The invitations to see other accounts' drives that the current user received: status is an
     * InviteMsgType (NEW: not yet answered, ALL). Failures only show the error.
     */
    fun getInviteList(context: Context, status: Int, onSuccess: (List<InviteHistoryDetailData>) -> Unit) {
        // Invitations are looked up by the current user's phone, not by its uid, since they were
        // sent to a phone number.
        val params = hashMapOf("phone" to AccountHelper.getPhone(context), "status" to status.toString())
        onMain { findInviteMsgRequest(cloudUrl("visitor/inviteMsg"), params, onSuccess, context) }
    }

    /** The same list, under the name the message notice screen calls. */
    fun getInviteMsgList(context: Context, status: Int, onSuccess: (List<InviteHistoryDetailData>) -> Unit) =
        getInviteList(context, status, onSuccess)

    /** Answers the invitation fid with an InviteType (ACCEPT or REFUSE). */
    fun respondInvite(context: Context, fid: String, status: Int, onSuccess: () -> Unit) {
        // fid and the InviteType go as strings; there is no failure callback, so errors only reach
        // showError.
        againInvite(cloudUrl("visitor/answer"), hashMapOf("fid" to fid, "status" to status.toString()), onSuccess, context)
    }

    /** The same answer, under the name Home calls. */
    fun handleInvite(context: Context, fid: String, status: Int, onSuccess: () -> Unit) =
        respondInvite(context, fid, status, onSuccess)

    /**
     * Tells the invited phones, by push, that they are invited.
     */
    fun pushInvite(context: Context, phones: String, onSuccess: () -> Unit) {
        val params = hashMapOf("phones" to phones, "eventType" to "cloudAlbumInvite")
        // This endpoint sits outside "order/cloud/", so it builds its path directly; eventType is
        // always "cloudAlbumInvite".
        onMain { invitePushMessageRequest(ServerConfig.getServerPath("push/jpush/inviteBatchPushMessage", 0), params, onSuccess, context) }
    }

    /**
     * Parses the accepted body as Account and gives its data list to onSuccess; failures go
     * through handleFailure.
     */
    fun changeAccount(
        url: String,
        params: HashMap<String, String>,
        onSuccess: (list: List<AccountData>) -> Unit,
        context: Context,
        onFailed: () -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            request(url, params, true).let { result ->
                if (result.isSuccess) {
                    val json = result.getOrThrow()
                    val results = Gson().fromJson(json, Account::class.java)
                    onSuccess(results.data)
                }
                // A Result is either a success or a failure, so exactly one of the two branches
                // runs.
                result.exceptionOrNull()?.let { e ->
                    handleFailure(context, e, onFailed)
                }
            }
        }
    }

    /**
     * Parses the body as CloudCheckData and passes its data, a list of names, to onSuccess.
     */
    fun checkCloudFiles(
        url: String,
        params: HashMap<String, String>,
        onSuccess: (names: List<String>) -> Unit,
        context: Context,
        onFailed: () -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            request(url, params, true).let { result ->
                if (result.isSuccess) {
                    val json = result.getOrThrow()
                    val results = Gson().fromJson(json, CloudCheckData::class.java)
                    onSuccess(results.data)
                }
                result.exceptionOrNull()?.let { e ->
                    handleFailure(context, e, onFailed)
                }
            }
        }
    }

    fun copyToDir(
        url: String,
        params: HashMap<String, String>,
        onSuccess: () -> Unit,
        context: Context,
        onFailed: () -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            request(url, params, true).let { result ->
                if (result.isSuccess) {
                    val json = result.getOrThrow()
                    val results = Gson().fromJson(json, Base::class.java)
                    // Only code 1 reaches onSuccess and only 509800 shows the message. The other
                    // accepted codes, 60031 and 500612, call neither onSuccess nor onFailed.
                    when (results.is_success) {
                        1 -> onSuccess()
                        509800 -> showMessage(context, results.msg)
                    }
                }
                result.exceptionOrNull()?.let { e ->
                    handleFailure(context, e, onFailed)
                }
            }
        }
    }

    /**
     * Used by cancelVisitor. Success means only that request accepted the code.
     */
    fun authVisit(
        url: String,
        params: HashMap<String, String>,
        onSuccess: () -> Unit,
        context: Context,
        onFailed: () -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            request(url, params, true).let { result ->
                if (result.isSuccess) {
                    onSuccess()
                }
                result.exceptionOrNull()?.let { e ->
                    handleFailure(context, e, onFailed)
                }
            }
        }
    }

    /**
     * Same flow as authVisit, used by deleteFile.
     */
    fun delete(
        url: String,
        params: HashMap<String, String>,
        onSuccess: () -> Unit,
        context: Context,
        onFailed: () -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            request(url, params, true).let { result ->
                if (result.isSuccess) {
                    onSuccess()
                }
                result.exceptionOrNull()?.let { e ->
                    handleFailure(context, e, onFailed)
                }
            }
        }
    }

    /**
     * Same flow as authVisit; the folder name is already in params.
     */
    fun createDir(
        url: String,
        params: HashMap<String, String>,
        onSuccess: () -> Unit,
        context: Context,
        onFailed: () -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            request(url, params, true).let { result ->
                if (result.isSuccess) {
                    onSuccess()
                }
                result.exceptionOrNull()?.let { e ->
                    handleFailure(context, e, onFailed)
                }
            }
        }
    }

    /**
     * Shared by reInviteVisitor and respondInvite. It takes no onFailed and reports failures only
     * through showError.
     */
    fun againInvite(
        url: String,
        params: HashMap<String, String>,
        onSuccess: () -> Unit,
        context: Context
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            request(url, params, true).let { result ->
                if (result.isSuccess) {
                    onSuccess()
                }
                result.exceptionOrNull()?.let { e ->
                    showError(context, e)
                }
            }
        }
    }

    // Failures are delivered as a failed Result rather than as an exception
    class HttpResponseCallback(val continuation: CancellableContinuation<Result<String>>) : Callback {
        /**
         * OkHttp calls this for transport errors such as a timeout or a refused connection; the
         * error becomes a failed Result instead of being thrown into the suspended caller.
         */
        override fun onFailure(call: Call, e: IOException) {
            continuation.resume(Result.failure(e))
        }

        override fun onResponse(call: Call, response: Response) {
            // use closes the body after reading. The lambda ends in the try/catch, which yields
            // Unit, so the elvis branch runs only when the body itself is null.
            response.body?.use { responseBody ->
                val json = responseBody.string()
                try {
                    // A non-2xx status throws here and the catch below turns it into a failure; a
                    // 404, for example, gives "HTTP Error: 404".
                    if (response.isSuccessful) {
                        // The body is parsed once only to read is_success; callers parse the same
                        // JSON again into their own types. Malformed JSON throws and is caught
                        // below.
                        val isSuccess = Gson().fromJson(json, Base::class.java).is_success
                        // Codes 1, 60031 and 500612 all count as accepted and resume with the raw
                        // JSON.
                        if (isSuccess == 1 || isSuccess == 60031 || isSuccess == 500612) {
                            continuation.resume(Result.success(json))
                        } else if (isSuccess == 500713) {
                            continuation.resume(Result.failure(TokenExpiredException()))
                        } else if (isSuccess == 509800) {
                            continuation.resume(Result.success(json))
                        } else {
                            continuation.resume(Result.failure(IOException("Api Failed")))
                        }
                    } else {
                        throw IOException("HTTP Error: ${response.code}")
                    }
                } catch (e: Exception) {
                    // Resuming a continuation that is cancelled or already resumed would throw;
                    // the isActive check drops the result in that case.
                    if (continuation.isActive) continuation.resume(Result.failure(e))
                }
            } ?: continuation.resume(Result.failure(IOException("Response body is null")))
        }
    }
}
