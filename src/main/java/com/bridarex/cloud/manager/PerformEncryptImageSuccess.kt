/*
 * Forwards the remote path and both encrypted cache paths to onSuccess, in that order.
 */
package com.bridarex.cloud.manager

private fun notifyEncryptImageSuccess(
    onSuccess: (String, String, String) -> Unit,
    remotePath: String,
    cacheEncryptPath: String,
    cacheThumbEncryptPath: String,
) {
    onSuccess(remotePath, cacheEncryptPath, cacheThumbEncryptPath)
}
