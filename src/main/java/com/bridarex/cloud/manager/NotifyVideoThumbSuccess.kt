/*
 * Forwards the remote, cache and encrypted thumbnail paths to the success callback, in that order.
 */
package com.bridarex.cloud.manager

internal fun notifyVideoThumbSuccess(
    onSuccess: (String, String, String) -> Unit,
    remotePath: String,
    cachePath: String,
    cacheThumbEncryptPath: String,
) {
    onSuccess(remotePath, cachePath, cacheThumbEncryptPath)
}
