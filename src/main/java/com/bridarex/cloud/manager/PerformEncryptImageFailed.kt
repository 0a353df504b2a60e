/*
 * Invokes onFailed directly, on whatever thread the caller is using.
 */
package com.bridarex.cloud.manager

private fun notifyEncryptImageFailed(onFailed: () -> Unit) {
    onFailed()
}
