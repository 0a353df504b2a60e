/*
 * Resumes the waiting coroutine successfully, passing the received JSON string through unchanged.
 */
package com.bridarex.widget.work

import kotlinx.coroutines.CancellableContinuation

/**
 * 宝宝辅食成功回调
 */
class BabyFoodSuccessCallback(
    private val continuation: CancellableContinuation<String>
) : (String) -> Unit {
    override fun invoke(json: String) {
        continuation.resumeWith(Result.success(json))
    }
}
