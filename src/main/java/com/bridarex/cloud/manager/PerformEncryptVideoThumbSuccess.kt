/*
 * Passes the remote path, the plain cache path and the encrypted thumbnail path to onSuccess, in
 * that order.
 */
package com.bridarex.cloud.manager

private fun notifyEncryptVideoThumbSuccess(
    onSuccess: (String, String, String) -> Unit,
    remotePath: String,
    cachePath: String,
    cacheThumbEncryptPath: String,
) {
    onSuccess(remotePath, cachePath, cacheThumbEncryptPath)
}
