/*
 * Resumes the waiting coroutine successfully, passing the received JSON string through unchanged.
 */
package com.bridarex.widget.work

import kotlinx.coroutines.CancellableContinuation

/**
 * 瓶喂成功回调
 */
class BottleFeedSuccessCallback(
    private val continuation: CancellableContinuation<String>
) : (String) -> Unit {
    override fun invoke(json: String) {
        continuation.resumeWith(Result.success(json))
    }
}
