/*
 * Coroutine exception handler for a coroutine context: an uncaught exception from a coroutine that
 * uses it is printed with its message and stack trace to standard error.
 */
package com.DalleNex.decoder.util

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class DecodeExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        System.err.println("解码H264视频出现异常 error:[${exception.message}]")
        exception.printStackTrace()
    }

}
