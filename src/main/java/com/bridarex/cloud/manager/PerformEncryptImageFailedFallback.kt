/*
 * Calls onFailed with no thread switch or cleanup of its own.
 */
package com.bridarex.cloud.manager

private fun notifyEncryptImageFailedFallback(onFailed: () -> Unit) {
    onFailed()
}
