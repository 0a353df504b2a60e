/*
 * Invokes onFailed directly, with no thread switch or cleanup.
 */
package com.bridarex.cloud.manager

private fun notifyEncryptVideoThumbFailed(onFailed: () -> Unit) {
    onFailed()
}
