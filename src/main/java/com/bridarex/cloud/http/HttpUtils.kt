package com.bridarex.cloud.http

import android.content.Context

import com.google.gson.Gson
import com.bridarex.cloud.data.Account
import com.bridarex.cloud.data.AccountData
import com.bridarex.cloud.data.Base
import com.bridarex.cloud.data.CloudCheckData

import java.io.IOException
import java.util.HashMap

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

object HttpUtils {

    fun changeAccount(
        url: String,
        params: HashMap<String, String>,
        onSuccess: (list: List<AccountData>) -> Unit,
        context: Context,
        onFailed: () -> Unit
    ) {
        // The callbacks are invoked on the main dispatcher, so they can update UI directly.
        CoroutineScope(Dispatchers.Main).launch {
            // A Result is either success or failure, so exactly one of the two branches below
            // runs.
            request(url, params, true).let { result ->
                if (result.isSuccess) {
                    val json = result.getOrThrow()
                    val results = Gson().fromJson(json, Account::class.java)
                    onSuccess(results.data)
                }
                result.exceptionOrNull()?.let { e ->
                    handleFailure(context, e, onFailed)
                }
            }
        }
    }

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
                    // Any is_success other than 1 or 509800 reaches neither onSuccess nor
                    // onFailed.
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
     * There is no onFailed here, so failures only go through showError.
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
        override fun onFailure(call: Call, e: IOException) {
            continuation.resume(Result.failure(e))
        }

        override fun onResponse(call: Call, response: Response) {
            // A null body skips this block and resumes with a failure instead, so a response never
            // leaves the caller suspended.
            response.body?.use { responseBody ->
                val json = responseBody.string()
                try {
                    if (response.isSuccessful) {
                        val isSuccess = Gson().fromJson(json, Base::class.java).is_success
                        // Codes 1, 60031 and 500612 all resolve as success with the raw body, so
                        // callers get the JSON but not which of these codes came back.
                        if (isSuccess == 1 || isSuccess == 60031 || isSuccess == 500612) {
                            continuation.resume(Result.success(json))
                        } else if (isSuccess == 500713) {
                            // 500713 is turned into a TokenExpiredException so the failure
                            // handlers can tell it apart from the generic "Api Failed"
                            // IOException.
                            continuation.resume(Result.failure(TokenExpiredException()))
                        } else if (isSuccess == 509800) {
                            // 509800 also resolves as success. copyToDir then shows its msg
                            // instead of calling onSuccess, while authVisit, delete and createDir
                            // call onSuccess for it as for any accepted code.
                            continuation.resume(Result.success(json))
                        } else {
                            continuation.resume(Result.failure(IOException("Api Failed")))
                        }
                    } else {
                        // Thrown so that the catch below reports a non-2xx status as a failed
                        // Result carrying the code, e.g. "HTTP Error: 404".
                        throw IOException("HTTP Error: ${response.code}")
                    }
                } catch (e: Exception) {
                    // This also catches Gson parse errors and the non-2xx exception below. It
                    // resumes only while the continuation is still active.
                    if (continuation.isActive) continuation.resume(Result.failure(e))
                }
            } ?: continuation.resume(Result.failure(IOException("Response body is null")))
        }
    }
}
