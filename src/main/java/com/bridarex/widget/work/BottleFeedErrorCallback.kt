/*
 * Resumes the waiting coroutine with a failure; the new plain Exception keeps only the original
 * error's message.
 */
package com.bridarex.widget.work

import kotlinx.coroutines.CancellableContinuation

/**
 * 瓶喂失败回调
 */
class BottleFeedErrorCallback(
    private val continuation: CancellableContinuation<String>
) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        continuation.resumeWith(Result.failure(Exception(error.message)))
    }
}
