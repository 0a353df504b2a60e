package com.bridarex.baselib.util

import java.io.IOException
import okhttp3.Call

/**
 * JsonCallback under the name some screens give it: parses the JSON answer into T and calls back
 * on the main thread. Screens that handle a failed transport in onFailure leave onError empty.
 */
abstract class BaseCallback<T> : JsonCallback<T>() {
    override fun onError(call: Call, e: IOException) {}
}
