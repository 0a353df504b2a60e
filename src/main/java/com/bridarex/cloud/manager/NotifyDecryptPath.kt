/*
 * Passes a decrypted file path unchanged to the completion callback.
 */
package com.bridarex.cloud.manager

internal fun notifyDecryptPath(onComplete: (String) -> Unit, decryptPath: String) {
    onComplete(decryptPath)
}
