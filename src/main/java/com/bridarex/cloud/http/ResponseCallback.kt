/*
 * Turns an OkHttp response into a Result for a suspended caller: a non-2xx status, a missing body
 * or an unlisted is_success code resumes with failure, otherwise with the raw body text.
 */
package com.bridarex.cloud.http

import com.google.gson.Gson
import com.bridarex.cloud.data.Base
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

class ResponseCallback(
    private val continuation: CancellableContinuation<Result<String>>
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        continuation.resume(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the body after reading; a null body resumes with an IOException instead.
        response.body?.use { body ->
            val responseData = body.string()
            try {
                // The status is checked after body.string(), so the body is read before any error.
                if (!response.isSuccessful) {
                    throw IOException("HTTP Error: ${response.code}")
                }
                val base = Gson().fromJson(responseData, Base::class.java)
                when (base.is_success) {
                    // These codes, and 509800 below, pass on the unparsed body so each caller
                    // decodes its own type.
                    1, 60031, 500612 -> { continuation.resume(Result.success(responseData)) }
                    500713 -> { continuation.resume(Result.failure(HttpUtils.TokenExpiredException())) }
                    509800 -> { continuation.resume(Result.success(responseData)) }
                    else -> continuation.resume(Result.failure(IOException("Api Failed")))
                }
            } catch (exception: Exception) {
                // isActive keeps a cancelled or already resumed continuation from being resumed
                // again.
                if (continuation.isActive) {
                    continuation.resume(Result.failure(exception))
                }
            }
        } ?: continuation.resume(Result.failure(IOException("Response body is null")))
    }
}
